/*
 * Keeps the state of the stage being played in static fields that FirstStage, PlayField and
 * ThirdStage read. load runs once and fills the per-level tables, and the constructor takes its
 * actors from them for GameScreen.currentLevel. start then sets up the chosen stage. After that,
 * each frame tick advances that stage and paint draws it, and the stage number picks which class
 * runs. When the stage reports it is over, tick sets levelOver and calls finishLevel, and later
 * ticks return early, so finishLevel is called only once.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One stage of one level being played: stage 0 (FirstStage), 1 (PlayField) or 2 (ThirdStage).
 * Mode 1 is the story, mode 0 a single stage from the level lists. The loop calls tick and paint.
 */
public final class Game {
  public static final int menuSpriteId = 0;

  public static final int frameSpriteId = 1;

  public static final int pointerSpriteId = 2;

  public static final int levelSpriteId = 3;

  public static final int blockSheetImage = 4;

  public static final int cursorImage = 5;

  public static final int statusImage = 6;

  public static final int barImage = 7;

  public static final int fallingBlockImage = 8;

  public static final int timerImage = 9;

  public static final int actorSpriteId = 10;

  public static final int pickerSpriteId = 11;

  public static final int climberSpriteId = 12;

  public static byte mode;

  public static byte stage;

  public static boolean paused;

  public static boolean levelOver;

  public static boolean frozen;

  public static boolean dirty;

  public static boolean newRecord;

  public static int keyState;

  public static int roundScore;

  public static int soundMode;

  public static int centerX;

  public static int centerY;

  public static int tileSize;

  public static Sprite timerSprite;

  public static Sprite levelSprite;

  public static Sprite mainSprite;

  public static Sprite extraSprite;

  public static Image background;

  public static Image hudImage;

  public static byte[][] spriteLayouts;

  public static byte[][] slotXs;

  public static byte[][] slotYs;

  public static Actor[] actors;

  public static String[] cachedTexts;

  // per level: block types, run length, gravity delay, energy gain, energy cost, base score,
  // score per extra block, max energy, initial energy
  private static int[][] levelValues;

  private static Actor[][] levelActors;

  private final GameScreen screen;

  private PlayField playField;

  public Game(GameScreen screen) {
    this.screen = screen;
    // levelActors is filled by load, so load must run before any Game is built; FirstStage steps
    // through this same array.
    actors = levelActors[GameScreen.currentLevel];
  }

  public static Sprite createSprite(int id) {
    return new Sprite(Sprite.sprites[id]);
  }

  /**
   * The tile size, then for each level its values, its obstacle cells (y * 8 + x, cells off the
   * board get no obstacle) and its actors' positions.
   */
  public static void load(DataInputStream stream) throws IOException {
    tileSize = stream.readByte();
    int count = stream.readByte();
    levelValues = new int[count][];
    spriteLayouts = new byte[count][];
    slotXs = new byte[count][];
    slotYs = new byte[count][];
    levelActors = new Actor[count][];
    for (int level = 0; level < count; level++) {
      // The reads follow the order given in the comment on levelValues. The gravity delay, max
      // energy and initial energy are shorts. Every other value is a signed byte, from -128 to
      // 127.
      levelValues[level] = new int[] {stream.readByte(), stream.readByte(), stream.readShort(),
          stream.readByte(), stream.readByte(), stream.readByte(), stream.readByte(),
          stream.readShort(), stream.readShort()};
      byte[] cells = new byte[stream.readByte()];
      stream.readFully(cells);
      spriteLayouts[level] = cells;
      slotXs[level] = new byte[cells.length];
      slotYs[level] = new byte[cells.length];
      for (int i = 0; i < cells.length; i++) {
        // The low three bits give x and the rest gives y. Cell 19 gives x 3, y 2. Cell -1 gives x
        // 7, y -1, because the shift keeps the sign.
        slotXs[level][i] = (byte) (cells[i] & 7);
        slotYs[level][i] = (byte) (cells[i] >> 3);
      }
      levelActors[level] = new Actor[stream.readByte()];
      for (int i = 0; i < levelActors[level].length; i++) {
        levelActors[level][i] = new Actor(stream.readShort());
      }
    }
  }

  public void start() {
    paused = false;
    frozen = false;
    dirty = false;
    levelOver = false;
    keyState = 0;
    roundScore = 0;
    // Any volume above 0 gives sound mode 1.
    soundMode = screen.getSetting(3) > 0 ? 1 : 0;
    background = GMIDlet.images[5];
    hudImage = GMIDlet.images[6];
    mainSprite = createSprite(actorSpriteId);
    screen.setProgress(50);

    if (stage == 0) {
      FirstStage.reset();
    } else if (stage == 1) {
      int[] values = levelValues[GameScreen.currentLevel];
      // The byte casts lose nothing, because load read each of these values as a byte.
      PlayField.blockTypeCount = (byte) values[0];
      PlayField.minRunLength = (byte) values[1];
      PlayField.gravityDelayMs = values[2];
      PlayField.energyGain = (byte) values[3];
      PlayField.energyCost = (byte) values[4];
      PlayField.baseScore = (byte) values[5];
      PlayField.scorePerExtra = (byte) values[6];
      PlayField.maxEnergy = values[7];
      PlayField.initialEnergy = values[8];
      PlayField.resetBoard();
      playField = new PlayField(this);
    } else {
      ThirdStage.reset();
    }
    // This runs after the stage's reset because the sprites created there, and mainSprite above,
    // mark their templates live; only those textures get images here, and the others are dropped.
    Sprite.loadImages();
    // The whole board is redrawn on the first frame, not just the parts that changed.
    refresh();
    screen.setProgress(100);
  }

  public void stop() {
    PlayField.release();
  }

  /**
   * Asks for the whole board to be drawn again, as after something covered it.
   */
  public void refresh() {
    PlayField.redrawAll = true;
  }

  public void tick() {
    // A paused or finished game moves neither its stage nor its particles.
    if (paused || levelOver) {
      return;
    }
    boolean over;
    if (stage == 0) {
      FirstStage.update();
      over = FirstStage.completed;
    } else if (stage == 1) {
      playField.update();
      over = PlayField.gameOver;
    } else {
      ThirdStage.update();
      over = ThirdStage.completed;
    }
    // Particles move on every running tick, whatever the stage.
    GameScreen.updateParticles();
    if (over) {
      levelOver = true;
      screen.finishLevel(true);
    }
  }

  public void paint(Graphics g) {
    if (stage == 0) {
      FirstStage.paint(g);
    } else if (stage == 1) {
      GameScreen.markParticleCells();
      PlayField.render(g);
    } else {
      ThirdStage.paint(g);
    }
    // Particles are drawn last, over whichever stage was painted.
    GameScreen.paintParticles(g);
  }
}
