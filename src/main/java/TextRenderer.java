import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the phone's fonts: 0 large bold, 1 small, 2 medium. Text gets a dark shadow so
 * that it reads on any background, in the colour the graphics holds.
 */
public final class TextRenderer {
  private static final Font[] fonts = {
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
  };

  /**
   * font must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException.
   */
  public static int lineHeight(int font) {
    return fonts[font].getHeight();
  }

  public static int stringWidth(int font, String text) {
    return fonts[font].stringWidth(text);
  }

  public static void drawString(int font, String text, int x, int y, int anchor) {
    Graphics g = GameScreen.graphics;
    int color = g.getColor();
    g.setFont(fonts[font]);
    g.setColor(0x202020);
    // The shadow goes first, one pixel down and right, so the text drawn next in the caller's
    // restored colour lies over it.
    g.drawString(text, x + 1, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }
}
