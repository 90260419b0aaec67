import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Animated sprites. The templates in sprites are read from "/spr"; each animation is a list of
 * frames, a frame being a texture and its offset. A texture is a flat rectangle in four tints (0
 * plain, 1 highlighted, 2 second colour, 3 both), made into images only while a live sprite uses
 * it.
 */
public final class Sprite {
  public static Sprite[] sprites;

  private static short[] textureWidths;

  private static short[] textureHeights;

  private static int[][] textureColors;

  private static Image[][] textureImages;

  private static boolean[] live;

  public int id;

  public int x;

  public int y;

  public int transform;

  public int tint;

  public int animation;

  public int frame;

  private byte[][] frames;

  private boolean[] loops;

  public Sprite() {
  }

  /**
   * A live sprite made from a template; its textures get images at the next loadImages.
   */
  public Sprite(Sprite template) {
    id = template.id;
    frames = template.frames;
    loops = template.loops;
    // The flag is per template, so it stays set until release even after this sprite is dropped.
    live[id] = true;
  }

  public static void initTextures(int count) {
    textureWidths = new short[count];
    textureHeights = new short[count];
    textureColors = new int[count][4];
    textureImages = new Image[count][];
  }

  public static void readTextures(DataInputStream stream) throws IOException {
    for (int i = 0; i < textureWidths.length; i++) {
      textureWidths[i] = stream.readShort();
      textureHeights[i] = stream.readShort();
      for (int tint = 0; tint < 4; tint++) {
        textureColors[i][tint] = stream.readInt();
      }
    }
  }

  public static void initSprites(int count) {
    sprites = new Sprite[count];
    live = new boolean[count];
  }

  /**
   * A template: the animation count, then for each animation its frame count (plus 128 for one
   * that loops) and for each frame the texture and the x and y offsets, a byte each.
   */
  public void read(DataInputStream stream) throws IOException {
    frames = new byte[stream.readByte()][];
    loops = new boolean[frames.length];
    for (int i = 0; i < frames.length; i++) {
      int count = stream.readByte();
      // A set top bit reads as a negative byte and means the animation loops; & 0x7F gives the
      // frame count, so 130 is a looping 2-frame animation.
      loops[i] = count < 0;
      frames[i] = new byte[(count & 0x7F) * 3];
      stream.readFully(frames[i]);
    }
  }

  /**
   * Makes the images of the textures that live sprites use and drops the others.
   */
  public static void loadImages() {
    boolean[] used = new boolean[textureWidths.length];
    for (int i = 0; i < sprites.length; i++) {
      if (live[i] && sprites[i] != null) {
        for (int a = 0; a < sprites[i].frames.length; a++) {
          for (int f = 0; f < sprites[i].frames[a].length; f += 3) {
            // Texture ids are signed bytes, so a used texture must be 0 to 127.
            used[sprites[i].frames[a][f]] = true;
          }
        }
      }
    }
    for (int t = 0; t < used.length; t++) {
      if (!used[t]) {
        // The images of unused textures are dropped; they are rebuilt if a sprite needs them
        // again.
        textureImages[t] = null;
      } else if (textureImages[t] == null) {
        textureImages[t] = new Image[4];
        for (int tint = 0; tint < 4; tint++) {
          int color = textureColors[t][tint];
          textureImages[t][tint] = GMIDlet.createPlaceholder(textureWidths[t], textureHeights[t],
              color, 0xFF000000 | (color & 0xFEFEFE) >> 1);
        }
      }
    }
  }

  public static void release(int id) {
    live[id] = false;
  }

  public void setAnimation(int animation) {
    this.animation = animation;
    frame = 0;
  }

  public void setFrame(int animation, int frame) {
    this.animation = animation;
    this.frame = frame;
  }

  /**
   * One tick. After the last frame has been shown the animation starts over; one that does not
   * loop has ended, and PlayField hears of it.
   */
  public void nextFrame() {
    // Pre-increment: with 4 frames the ticks show 1, 2, 3, then wrap to 0.
    if (++frame * 3 < frames[animation].length) {
      return;
    }
    frame = 0;
    if (!loops[animation]) {
      // A non-looping animation is also back at frame 0 when PlayField hears of its end.
      PlayField.onAnimEnd(this);
    }
  }

  public void reset() {
    animation = 0;
    frame = 0;
  }

  private int texture() {
    return frames[animation][frame * 3];
  }

  public int getFrameWidth() {
    return textureWidths[texture()];
  }

  public int getFrameHeight() {
    return textureHeights[texture()];
  }

  /**
   * Draws the frame at x, y plus the sprite's own position. Transforms 2 and 3 mirror the frame
   * across its x offset.
   */
  public void paint(int x, int y) {
    int texture = texture();
    Image[] images = textureImages[texture];
    if (images == null) {
      return;
    }
    int width = textureWidths[texture];
    int offsetX = frames[animation][frame * 3 + 1];
    if ((transform & 2) != 0) {
      // Mirroring flips the offset about x: offset 2 on a 10 pixel frame becomes -12, so the frame
      // ends 2 pixels left of x.
      offsetX = -offsetX - width;
    }
    // Anchor 20 is TOP | LEFT, so the offsets place the frame's top-left corner.
    GameScreen.graphics.drawRegion(images[tint], 0, 0, width, textureHeights[texture], transform,
        x + this.x + offsetX, y + this.y + frames[animation][frame * 3 + 2], 20);
  }
}
