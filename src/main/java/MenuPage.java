import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of menu items stacked from top and centred on centerX. Up and down move the selection
 * over the items that are not labels, and the page scrolls to keep it above maxHeight (-1: the
 * page height less the soft key line). Its listener gets the items that fire.
 */
public final class MenuPage {
  /**
   * Indexed by MenuItem.style; style 1 is white, for the dark pause cover.
   */
  private static final int[] styleColors = {0x402010, 0xFFFFFF, 0x903010, 0x102080};

  public Vector items = new Vector();

  public int flags;

  public int anchor;

  public int centerX;

  public int top = 54;

  public int width;

  public int height;

  public int maxHeight;

  public int itemOffset;

  public int selectedIndex;

  public MenuItem leftKey;

  public MenuItem rightKey;

  public MenuItem volumeItem;

  public GameCanvasBase listener;

  private int[] itemTops = new int[0];

  public MenuPage(int width, int height, int selectedIndex, int maxHeight) {
    this.width = width;
    this.height = height;
    this.selectedIndex = selectedIndex;
    this.maxHeight = maxHeight;
    // Centred on the page width: a page 6 pixels narrower than a 240 screen centres at 117, not
    // 120.
    centerX = width >> 1;
  }

  public void layout() {
    // Must run again after items are added, as paint walks only the laid out items.
    itemTops = new int[items.size()];
    int y = top;
    for (int i = 0; i < itemTops.length; i++) {
      itemTops[i] = y;
      y += item(i).getHeight();
    }
    // A label cannot be selected, so the selection moves down to the next item that can.
    if (selectedIndex >= 0 && selectedIndex < itemTops.length && item(selectedIndex).type == 1) {
      moveSelection(1);
    }
  }

  public void addItem(MenuItem item) {
    items.addElement(item);
  }

  public void addCommand(MenuItem item, int action) {
    item.action = action;
    addItem(item);
  }

  public void addText(int font, String text) {
    addTextBlock(font, text, 0);
  }

  /**
   * Wraps the text to the page width, one label a line; a newline always starts a new line.
   */
  public void addTextBlock(int font, String text, int style) {
    StringBuffer line = new StringBuffer();
    int start = 0;
    // start reaches the length only after a trailing space or newline; the empty word then adds at
    // most a space.
    while (start <= text.length()) {
      int end = text.indexOf(' ', start);
      int newline = text.indexOf('\n', start);
      // A newline before the next space ends the word there.
      if (end < 0 || newline >= 0 && newline < end) {
        end = newline;
      }
      if (end < 0) {
        end = text.length();
      }
      String word = text.substring(start, end);
      // The first word of a line never wraps, so a word wider than the page gets a line of its
      // own; width - 16 leaves 8 pixels a side.
      if (line.length() > 0
          && TextRenderer.stringWidth(font, line.toString() + " " + word) > width - 16) {
        addLine(font, line, style);
      }
      if (line.length() > 0) {
        line.append(' ');
      }
      line.append(word);
      // A newline closes the line even when it is empty, so "\n\n" gives a blank label.
      if (end < text.length() && text.charAt(end) == '\n') {
        addLine(font, line, style);
      }
      start = end + 1;
    }
    if (line.length() > 0) {
      addLine(font, line, style);
    }
  }

  private void addLine(int font, StringBuffer line, int style) {
    MenuItem item = new MenuItem(1, -1, line.toString());
    item.font = font;
    item.style = style;
    addItem(item);
    line.setLength(0);
  }

  private MenuItem item(int i) {
    return (MenuItem) items.elementAt(i);
  }

  private MenuItem selectedItem() {
    if (selectedIndex < 0 || selectedIndex >= items.size() || item(selectedIndex).type == 1) {
      return null;
    }
    return item(selectedIndex);
  }

  private void moveSelection(int step) {
    for (int i = 1; i <= items.size(); i++) {
      // Adding items.size() * i keeps the sum non-negative for step -1: at 0 of 4, (0 - 1 + 4) % 4
      // = 3. If every item is a label the selection stays.
      int next = (selectedIndex + step * i + items.size() * i) % items.size();
      if (item(next).type != 1) {
        selectedIndex = next;
        return;
      }
    }
  }

  private void fire(MenuItem item) {
    if (item != null && listener != null) {
      listener.onCommand(item, this);
    }
  }

  /**
   * The right soft key fires rightKey; select and the left soft key fire the selected item, or
   * leftKey when nothing can be selected; left and right step a choice item.
   */
  public void keyPressed(int code) {
    int bit = GameCanvasBase.keyBit(code);
    MenuItem selected = selectedItem();
    if (code == -7) {
      fire(rightKey);
    } else if (code == -6 || bit == 8) {
      // With nothing selectable, select and the left soft key fire leftKey instead.
      fire(selected != null ? selected : leftKey);
    } else if (selected != null && (bit == 16 || bit == 32)) {
      moveSelection(bit == 16 ? -1 : 1);
    } else if (selected != null && selected.choices != null && (bit == 4 || bit == 2)) {
      int count = selected.choices.length;
      // count - 1 steps back without going negative: choice 0 of 4 goes to 3.
      selected.choice = (selected.choice + (bit == 4 ? count - 1 : 1)) % count;
      fire(selected);
    }
  }

  public void paint(Graphics g) {
    // 24 pixels at the bottom are kept for the soft key labels.
    int limit = maxHeight < 0 ? height - 24 : maxHeight;
    int shift = 0;
    if (selectedIndex >= 0 && selectedIndex < itemTops.length) {
      // Scrolls just enough to bring the selected item's bottom to the limit: bottom 310 with
      // limit 296 shifts by 14.
      int bottom = itemTops[selectedIndex] + item(selectedIndex).getHeight() + itemOffset;
      if (bottom > limit) {
        shift = bottom - limit;
      }
    }

    for (int i = 0; i < itemTops.length; i++) {
      MenuItem item = item(i);
      int y = itemTops[i] + itemOffset - shift;
      // Items pushed above the page top by the scroll are not drawn.
      if (y < top + itemOffset - 1) {
        continue;
      }
      // The origin is the item's centre line at its bottom edge.
      g.translate(centerX - g.getTranslateX(), y + item.getHeight() - g.getTranslateY());
      listener.paintItemHighlight(g, i, this, item, i == selectedIndex && item.type != 1);
      g.setColor(styleColors[item.style]);
      // 2 - height puts the text 2 pixels below the item's top edge.
      TextRenderer.drawString(item.font, item.getText(), 0, 2 - item.getHeight(), anchor);
    }
    // Back to the screen origin, which paintKey draws in.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    paintKey(leftKey);
    paintKey(rightKey);
  }

  private void paintKey(MenuItem key) {
    if (key != null) {
      boolean left = key.keyPosition == 10;
      GameScreen.graphics.setColor(0xFFFFFF);
      // 36 is BOTTOM | LEFT and 40 BOTTOM | RIGHT; keyPosition 10 means the left key.
      TextRenderer.drawString(1, key.getText(), left ? 2 : GameCanvasBase.screenWidth - 2,
          GameCanvasBase.screenHeight - 1, left ? 36 : 40);
    }
  }
}
