/**
 * One line of a menu page. Type 0 is a command, 1 a label and 3 a link to another page. The text
 * comes from the text table, or from value when textId is -1; a link keeps its page in value.
 */
public final class MenuItem {
  public int type;

  public int textId;

  public Object value;

  public int style;

  public int action;

  public int keyPosition;

  public int font = 2;

  public String[] choices;

  public int choice;

  public MenuItem(int type, int textId) {
    this(type, textId, null);
  }

  public MenuItem(int type, int textId, Object value) {
    this.type = type;
    this.textId = textId;
    this.value = value;
  }

  public String getText() {
    // With textId -1 the value is the text, so it must then be a String.
    String text = textId >= 0 ? GameCanvasBase.texts[textId] : (String) value;
    if (choices != null) {
      // choice must index into choices.
      text = text + ": " + choices[choice];
    }
    return text;
  }

  public int getWidth() {
    return TextRenderer.stringWidth(font, getText());
  }

  public int getHeight() {
    // Four pixels of padding above the font's line height.
    return TextRenderer.lineHeight(font) + 4;
  }
}
