import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The screen under GameScreen: an off-screen buffer that every frame is drawn into, the frame
 * loop, the keys, the menu pages it builds itself and the settings and progress kept in a
 * RecordStore.
 */
public abstract class GameCanvasBase extends Canvas {
  private static final String STORE_NAME = "blocks";

  public static Graphics graphics;

  public static int screenWidth;

  public static int screenHeight;

  public static String[] texts;

  public static int currentLevel;

  // setting 3 is the volume, 0 (off) to 3
  static byte[] settings = new byte[4];

  public GMIDlet midlet;

  public Game game;

  public int appState = -3;

  /**
   * 3 shows currentMenu, 4 starts the game on the next frame, 5 runs it.
   */
  public int gameState = 3;

  public int pendingState;

  public int stateTimer;

  public MenuPage mainMenu;

  public MenuPage currentMenu;

  public MenuPage optionsMenu;

  public byte titleIndex = -1;

  public String[] titleSuffixes = {"en"};

  public Image splash;

  public int backgroundColor;

  public boolean optionFlag;

  public boolean trialMode = true;

  public boolean cheatsEnabled;

  private Image buffer;

  private final Vector keys = new Vector();

  private final StringBuffer typedCode = new StringBuffer();

  public GameCanvasBase(GMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  public abstract void loadResources();

  public abstract void paintLoadingScreen();

  public abstract void paintBackground();

  public abstract void paintItemHighlight(Graphics g, int i, MenuPage c, MenuItem item,
                                          boolean selected);

  public abstract void paintOverlay();

  public abstract void loadTexts(DataInputStream stream);

  public abstract void loadProgress(DataInputStream stream) throws Exception;

  public abstract void saveProgress(DataOutputStream stream) throws Exception;

  public abstract void onCheatCode(String code);

  /**
   * Makes the off-screen buffer the size of the full screen.
   */
  public void beginLoading() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    buffer = Image.createImage(screenWidth, screenHeight);
    graphics = buffer.getGraphics();
  }

  /**
   * Reads the text tables: the base's texts, then those that loadTexts takes.
   */
  public void initResources() throws Exception {
    DataInputStream stream = new DataInputStream(
        getClass().getResourceAsStream("/t__".concat(titleSuffixes[0])));
    texts = GMIDlet.readStrings(stream);
    // The options page is built before the main menu, because page 4 links to it and sets its
    // right key.
    optionsMenu = createMenu(6, null);
    loadTexts(stream);
    stream.close();
  }

  /**
   * Pages 4 (main menu), 6 (options) and 8 (pause); null for the others.
   */
  public MenuPage createMenu(int id, MenuPage returnTo) {
    // Six pixels narrower than the screen; a maxHeight of -1 uses the page height less the soft
    // key line.
    MenuPage c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
    c.anchor = 17;
    switch (id) {
      case 4:
        mainMenu = c;
        c.addCommand(new MenuItem(0, 0), 12);
        c.addCommand(new MenuItem(0, 1), 3);
        c.addItem(new MenuItem(3, 2, optionsMenu));
        c.addItem(new MenuItem(3, 3, createMenu(24, c)));
        c.leftKey = new MenuItem(0, 15);
        c.leftKey.keyPosition = 10;
        optionsMenu.rightKey = new MenuItem(3, 14, c);
        optionsMenu.rightKey.keyPosition = 12;
        break;
      case 6:
        c.volumeItem = new MenuItem(0, 4);
        c.volumeItem.choices = new String[] {""};
        c.volumeItem.choice = settings[3];
        c.addItem(c.volumeItem);
        break;
      case 8:
        c.addCommand(new MenuItem(0, 6), 58);
        c.addCommand(new MenuItem(0, 7), 50);
        // light text, as the page stands on the dark cover
        ((MenuItem) c.items.elementAt(0)).style = 1;
        ((MenuItem) c.items.elementAt(1)).style = 1;
        break;
      default:
        return null;
    }
    c.listener = this;
    c.layout();
    return c;
  }

  /**
   * A link opens its page, the volume item sets the volume, and any command ends a pause.
   */
  public void onCommand(MenuItem item, MenuPage page) {
    if (item == null) {
      return;
    }
    if (item.type == 3 && item.value != null) {
      showMenu((MenuPage) item.value);
    }
    // Compared by identity, so only the options page's own volume item changes the setting.
    if (item == optionsMenu.volumeItem) {
      setSetting(3, item.choice);
    }
    // Any command, a volume change included, ends a pause and lifts the cover.
    if (Game.paused) {
      Game.paused = false;
      GameScreen.fadeActive = false;
    }
  }

  public void showMenu(MenuPage page) {
    currentMenu = page;
    gameState = 3;
  }

  public void showTrialEnd() {
    MenuPage c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
    c.anchor = 17;
    c.addTextBlock(2, texts[9], 3);
    c.leftKey = new MenuItem(3, 6, mainMenu);
    c.leftKey.keyPosition = 10;
    c.listener = this;
    c.layout();
    showMenu(c);
  }

  /**
   * Pauses a running game: the board is covered and the pause page shown.
   */
  public void suspend() {
    // Only a game in play (state 5) can be paused; calls at other times, as from pauseApp, do
    // nothing.
    if (game == null || gameState != 5) {
      return;
    }
    Game.paused = true;
    Game.keyState = 0;
    GameScreen.fadeActive = true;
    showMenu(createMenu(8, null));
  }

  public int getSetting(int i) {
    return settings[i];
  }

  public void setSetting(int i, int value) {
    settings[i] = (byte) value;
    if (i == 3 && optionsMenu != null) {
      optionsMenu.volumeItem.choice = value;
    }
    // Every change is written at once, settings and progress together.
    saveRecords();
  }

  public boolean readSoundSetting() {
    DataInputStream stream = openRecord(1);
    try {
      // With no record the defaults stay (all 0, sound off); a short record fills only the bytes
      // it has.
      stream.readFully(settings);
    } catch (Exception noRecord) {
    }
    return settings[3] != 0;
  }

  public void restoreSound(boolean wasOn) {
    if (wasOn) {
      showMenu(mainMenu);
      Audio.play(0);
    } else {
      showMenu(createMenu(23, null));
    }
  }

  public void loadRecords() {
    readSoundSetting();
    try {
      loadProgress(openRecord(2));
    } catch (Exception noRecord) {
    }
  }

  /**
   * Record 1 holds the settings, record 2 the progress.
   */
  public void saveRecords() {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(bytes);
      stream.write(settings);
      writeRecord(store, 1, bytes.toByteArray());
      // reset reuses the buffer for record 2 once toByteArray has copied record 1 out.
      bytes.reset();
      saveProgress(stream);
      writeRecord(store, 2, bytes.toByteArray());
      store.closeRecordStore();
    } catch (Exception noStore) {
    }
  }

  private static void writeRecord(RecordStore store, int id, byte[] data) throws Exception {
    // New records get ids in order from 1, so this adds record id only when records are written 1
    // then 2.
    if (store.getNumRecords() < id) {
      store.addRecord(data, 0, data.length);
    } else {
      store.setRecord(id, data, 0, data.length);
    }
  }

  private static DataInputStream openRecord(int id) {
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      // A record not yet written reads as empty, so the reader meets an end of stream rather than
      // an error here.
      byte[] data = store.getNumRecords() < id ? new byte[0] : store.getRecord(id);
      store.closeRecordStore();
      return new DataInputStream(new ByteArrayInputStream(data));
    } catch (Exception noStore) {
      // Any store failure also gives an empty stream, which callers take as no record.
      return new DataInputStream(new ByteArrayInputStream(new byte[0]));
    }
  }

  /**
   * The Game.keyState bit of a key: 16 up, 32 down, 4 left, 2 right, 8 select, from the arrows
   * or from 2, 8, 4, 6 and 5.
   */
  public static int keyBit(int code) {
    switch (code) {
      case -1:
      case 50:
        return 16;
      case -2:
      case 56:
        return 32;
      case -3:
      case 52:
        return 4;
      case -4:
      case 54:
        return 2;
      case -5:
      case 53:
        return 8;
      default:
        return 0;
    }
  }

  protected void keyPressed(int code) {
    GameScreen.lastKeyCode = code;
    // Keys are queued on the event thread and handled on the game thread in updateFrame, so state
    // changes only between frames.
    keys.addElement(new Integer(code));
  }

  protected void keyRepeated(int code) {
    // A held key repeats as fresh presses.
    keyPressed(code);
  }

  /**
   * Digits followed by '*' are a code; on the full loading bar any key goes on; in play the
   * right soft key pauses and the others set Game.keyState; otherwise the page takes the key.
   */
  private void handleKey(int code) {
    // 48 to 57 are '0' to '9' and 42 is '*'.
    if (code >= 48 && code <= 57) {
      typedCode.append((char) code);
    } else if (code == 42) {
      // The code includes the trailing '*': keys 1, 2, * give "12*".
      onCheatCode(typedCode.append('*').toString());
      typedCode.setLength(0);
      return;
    } else {
      // Any other key breaks a code in progress.
      typedCode.setLength(0);
    }

    // No page yet means the loading screen; once the main menu exists, a key sets appState to 2.
    if (currentMenu == null) {
      if (mainMenu != null) {
        appState = 2;
      }
    } else if (gameState == 5) {
      // -7 is the right soft key, as in MenuPage.
      if (code == -7) {
        suspend();
      } else {
        Game.keyState |= keyBit(code);
      }
    } else {
      currentMenu.keyPressed(code);
    }
  }

  /**
   * One frame: the keys, the game's tick, the picture; then it waits out the rest of 40 ms from
   * frameStart.
   */
  public void updateFrame(long frameStart) {
    // Keys are drained before the tick, so it sees every key since the last frame.
    while (keys.size() > 0) {
      int code = ((Integer) keys.elementAt(0)).intValue();
      keys.removeElementAt(0);
      handleKey(code);
    }
    if (gameState == 4 && game != null) {
      // The game starts on the game thread, after the queued keys are handled.
      game.start();
      gameState = 5;
    }
    if (gameState == 5 && game != null) {
      game.tick();
    }
    stateTimer++;
    repaintNow();
    // A 40 ms frame gives 25 frames a second; a frame that took 55 ms waits nothing and the next
    // starts at once.
    long wait = 40 - (System.currentTimeMillis() - frameStart);
    if (wait > 0) {
      GameScreen.sleepMillis((int) wait);
    }
  }

  /**
   * Draws the frame into the buffer and shows it at once.
   */
  public void repaintNow() {
    if (graphics == null) {
      return;
    }
    // Undoes any translation left by the last paint before drawing from the screen origin.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (currentMenu == null) {
      graphics.setColor(backgroundColor);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (GMIDlet.images != null) {
        paintLoadingScreen();
      }
    } else if (gameState == 5 && game != null) {
      game.paint(graphics);
    } else {
      paintBackground();
      if ((currentMenu.flags & 256) == 0 && currentMenu.flags != 5) {
        graphics.drawImage(GMIDlet.images[0], screenWidth >> 1, 0, 17);
      }
      currentMenu.paint(graphics);
    }
    paintOverlay();
    // The pause page is painted again so it stays above what paintOverlay draws.
    if (Game.paused && currentMenu != null) {
      currentMenu.paint(graphics);
    }
    repaint();
    // serviceRepaints returns once paint has copied the buffer, so the next frame does not draw
    // into it while it is shown.
    serviceRepaints();
  }

  protected void paint(Graphics g) {
    if (buffer != null) {
      // 20 is TOP | LEFT.
      g.drawImage(buffer, 0, 0, 20);
    }
  }
}
