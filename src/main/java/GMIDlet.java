import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. It owns the image table that the packs fill and runs the
 * thread that loads the resources and then drives the game loop.
 */
public final class GMIDlet extends MIDlet implements Runnable {
  public static Image[] images;

  public static byte[] imageFlags;

  private GameScreen screen;

  private boolean quitting;

  protected void startApp() {
    // startApp runs again after a pause, so only the first call builds the screen and starts the
    // loop thread.
    if (screen == null) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      new Thread(this).start();
    }
  }

  protected void pauseApp() {
    screen.suspend();
  }

  protected void destroyApp(boolean unconditional) {
    quitting = true;
  }

  public void run() {
    screen.loadResources();
    // Each frame paces itself in updateFrame; destroyApp sets quitting, and the loop ends after
    // the frame in progress.
    while (!quitting) {
      screen.updateFrame(System.currentTimeMillis());
    }
  }

  public void quit() {
    screen.saveRecords();
    destroyApp(true);
    notifyDestroyed();
  }

  public static void initImages(int count) {
    images = new Image[count];
    imageFlags = new byte[count];
  }

  /**
   * Reads one image; index -1 returns it without storing it in the table.
   */
  public static Image loadImage(DataInputStream stream, int index) throws IOException {
    // One-element arrays let loadImageInto fill a single image and its flag.
    Image[] into = new Image[1];
    byte[] flags = new byte[1];
    // A fill of -1 keeps the colour stored in the pack.
    loadImageInto(stream, into, flags, 0, -1, false);
    if (index >= 0) {
      images[index] = into[0];
      imageFlags[index] = flags[0];
    }
    return into[0];
  }

  /**
   * An image in a pack is a flag byte, its width and height and two colours: the fill and the
   * border. A fill of -1 keeps the stored fill colour; skip reads past the image without making it.
   */
  public static void loadImageInto(DataInputStream stream, Image[] into, byte[] flags, int index,
                                   int fill, boolean skip) throws IOException {
    flags[index] = stream.readByte();
    int width = stream.readShort();
    int height = stream.readShort();
    int storedFill = stream.readInt();
    int border = stream.readInt();
    if (!skip) {
      into[index] = createPlaceholder(width, height, fill == -1 ? storedFill : fill, border);
    }
  }

  /**
   * The art is missing, so every image is a flat rectangle with a one pixel border.
   */
  public static Image createPlaceholder(int width, int height, int fill, int border) {
    int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      int x = i % width;
      int y = i / width;
      // A 4 by 3 image gets 10 border pixels and 2 fill pixels.
      boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
      pixels[i] = edge ? border : fill;
    }
    // With alpha processing on, the top byte of each colour is its alpha, so a colour with alpha 0
    // draws nothing.
    return Image.createRGBImage(pixels, width, height, true);
  }

  public static String[] readStrings(DataInputStream stream) throws IOException {
    // A count of 0 gives an empty table; each string is read as readUTF expects it.
    String[] strings = new String[stream.readShort()];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = stream.readUTF();
    }
    return strings;
  }
}
