/*
 * Plays the sliding-block board of PlayField through the shared GameScreen, and reads and sets its
 * private statics by reflection to check slides, clears, scores, falling, refill and the energy
 * bar. The board is blockTypes[x][y], 7 columns by 8 rows, with -1 for an empty cell. start builds
 * a round, play also waits out the intro and repaints the board in a fixed pattern, and key
 * presses one key and then runs frames until all movement has stopped.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PlayFieldTest {
  private GameScreen screen;

  private static Object get(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  private static Object get(String name) throws Exception {
    return get(PlayField.class, name);
  }

  private static void set(String name, Object value) throws Exception {
    Field f = PlayField.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  private static void call(String name) throws Exception {
    Method m = PlayField.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(null);
  }

  private static byte[][] board() throws Exception {
    return (byte[][]) get("blockTypes");
  }

  private static String line(byte[][] board, int y) {
    String s = "";
    for (int x = 0; x < 7; x++) {
      // Any negative type prints as '.', so an obstacle cell reads the same as an empty one.
      s += board[x][y] < 0 ? "." : "" + board[x][y];
    }
    return s;
  }

  private static String line(int y) throws Exception {
    return line(board(), y);
  }

  private static String column(int x) throws Exception {
    String s = "";
    for (int y = 0; y < 8; y++) {
      s += line(y).charAt(x);
    }
    return s;
  }

  /**
   * Turns each digit character into a block type; the row string must hold 7 digits.
   */
  private static void put(int y, String row) throws Exception {
    for (int x = 0; x < 7; x++) {
      board()[x][y] = (byte) (row.charAt(x) - '0');
    }
  }

  private void start(int level) throws Exception {
    screen = Phone.screen();
    Game.mode = 0;
    Game.stage = 1;
    GameScreen.currentLevel = level;
    screen.showMenu(screen.mainMenu);
    screen.game = new Game(screen);
    screen.game.start();
    screen.gameState = 5;
  }

  private void intro() throws Exception {
    // Private stage becomes -1 once the board has dropped in; at most 99 frames are run.
    for (int i = 0; i < 99 && (Byte) get("stage") != -1; i++) {
      screen.updateFrame(0);
    }
  }

  // after the intro, every block becomes (x + 2y) % 5: no two alike side by side
  private void play(int level) throws Exception {
    start(level);
    intro();
    for (int x = 0; x < 7; x++) {
      for (int y = 0; y < 8; y++) {
        if (board()[x][y] != -1) {
          // For row 4 this gives (x + 8) % 5, that is 3401234; neighbours differ by 1 across and
          // by 2 down, modulo 5.
          board()[x][y] = (byte) ((x + 2 * y) % 5);
        }
      }
    }
  }

  private void tick(int n) {
    for (int i = 0; i < n; i++) {
      screen.updateFrame(0);
    }
  }

  private void until(boolean clearing) {
    // Runs frames until hasMatches equals clearing, at most 99, so until(true) stops on the frame
    // a clear is found.
    for (int i = 0; i < 99 && PlayField.hasMatches != clearing; i++) {
      screen.updateFrame(0);
    }
  }

  // plays until the move and all it sets off are over
  private void settle() throws Exception {
    int i = 0;
    do {
      screen.updateFrame(0);
    } while (++i < 300 && screen.gameState == 5 && (Game.dirty || PlayField.hasMatches
        || (Boolean) get("isDropping") || (Boolean) get("cascading")));
  }

  private void key(int code) throws Exception {
    screen.keyPressed(code);
    settle();
  }

  private int pixel(int x, int y) throws Exception {
    Field f = GameCanvasBase.class.getDeclaredField("buffer");
    f.setAccessible(true);
    int[] rgb = new int[1];
    ((Image) f.get(screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so the pixel compares with plain 24-bit colours.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void aSlideThatLinesUpThreeClearsThemAndScores() throws Exception {
    start(0);
    byte[][] saved = (byte[][]) get("savedBlockTypes");
    assertEquals(".......", line(7));
    // At first row 7 is empty; after 28 frames it matches the saved board while row 2 still has
    // gaps, so the board fills from the bottom up.
    tick(28);
    assertEquals(line(saved, 7), line(7));
    assertTrue(line(2).contains("."));
    intro();
    assertArrayEquals(saved, board());

    play(0);
    put(4, "0012340");
    // Key -4 slides row 4 right with wrap: the last 0 moves to the front, giving 0001234, with
    // three 0s at x 0 to 2.
    screen.keyPressed(-4);
    until(true);
    assertEquals("0001234", line(4));
    assertEquals(14, PlayField.completedRows[4]);
    assertEquals(3, Game.roundScore);
    // Energy starts at 20, loses 1 for the move and gains 1 for each of the 3 cleared blocks.
    assertEquals(20 - 1 + 3, PlayField.energy);
    // The particle written last sits one slot before particleIndex in a ring of 128; its kind
    // minus 122 indexes damageValues, which holds the 3 points.
    int p = ((Integer) get(GameScreen.class, "particleIndex") + 127) % 128;
    int y = ((int[]) get(GameScreen.class, "particleY"))[p];
    int k = ((byte[]) get(GameScreen.class, "particleKind"))[p] - 122;
    assertEquals(3, ((short[]) get(GameScreen.class, "damageValues"))[k]);
    settle();
    assertTrue(((int[]) get(GameScreen.class, "particleY"))[p] < y);
    // The cleared cells take the blocks above them: row 3's 1 2 3 fall into row 4, and row 2's 4 0
    // 1 fall into row 3.
    assertEquals("1231234", line(4));
    assertEquals("4014012", line(3));
    assertEquals(-1, line(0).indexOf('.'));

    start(0);
    tick(20);
    screen.keyPressed(-4);  // a key while the board drops in
    intro();
    assertArrayEquals("no keys during the intro", saved, board());
  }

  @Test
  public void theCursorPicksALineThatSlidesAndWrapsRound() throws Exception {
    play(0);
    key(-1);
    assertEquals((byte) 3, get("cursorRow"));
    key(-3);
    // Key -3 slides row 3 left with wrap, turning 1234012 into 2340121.
    assertEquals("2340121", line(3));
    key(-5);
    key(-3);
    assertEquals((byte) 2, get("cursorColumn"));
    // Column 2 reads 2 4 1 4 0 2 4 1 from the top; sliding it down with wrap puts 1 in row 0 and 2
    // in row 1, and the two moves cost 2 energy.
    key(-2);
    assertEquals("0113401", line(0));
    assertEquals("2320123", line(1));
    assertEquals(18, PlayField.energy);
    assertEquals(2, get("dropCount"));
  }

  @Test
  public void longerRunsAndChainsScoreMore() throws Exception {
    play(0);
    board()[0][3] = 0;
    board()[0][6] = 0;
    put(4, "3401230");
    put(5, "0223401");
    // After the right slide, column 0 holds 0 in rows 3 to 6; in this case the run of four scores
    // 5.
    screen.keyPressed(-4);
    until(true);
    assertEquals(3 + 2, Game.roundScore);
    until(false);
    until(true);
    // The three blocks above fall four rows and line up three 2s in row 5; this chained clear
    // scores 3 times 2.
    assertEquals("2223401", line(5));
    assertEquals(5 + 3 * 2, Game.roundScore);
  }

  @Test
  public void aBlockedLineBouncesBackWithItsBlocks() throws Exception {
    play(3);
    key(-1);  // row 3, with the obstacle at x 2
    String row = line(3);
    key(-4);
    // The blocked slide leaves the row and its offsets unchanged and counts no move, yet each
    // attempt still costs 1 energy, so 20 drops to 18.
    assertEquals(row, line(3));
    assertEquals(0, ((byte[][]) get("offsetX"))[0][3]);
    assertEquals("a bounce is no move", 0, get("dropCount"));
    key(-5);
    key(-3);
    String column = column(2);
    key(-2);
    assertEquals(column, column(2));
    assertEquals(18, PlayField.energy);
  }

  @Test
  public void blocksFallPastAnObstacle() throws Exception {
    play(3);
    board()[2][4] = -1;
    board()[2][5] = -1;
    for (int i = 0; i < 9; i++) {
      // Column 2 starts as 2 4 1, obstacle, gap, gap, 4 1; after the steps, 4 and 1 have passed
      // the obstacle into the gaps and 2 has dropped to row 2.
      call("fallBlocks");
    }
    assertEquals("..2.4141", column(2));
  }

  @Test
  public void theRefillNeverLinesUpThree() throws Exception {
    play(0);
    // a gap at (2, 0): 3 3 to its right, 4 4 below it
    put(0, "0123301");
    board()[2][1] = 4;
    board()[2][2] = 4;
    for (int i = 0; i < 40; i++) {
      board()[2][0] = -1;
      // blockCounts is zeroed before each of the 40 spawns, and no spawn into the gap may be a 3
      // or a 4, the types that would complete a three with the pair to its right or the pair
      // below.
      Arrays.fill((int[]) get("blockCounts"), 0);
      call("spawnBlocks");
      byte type = board()[2][0];
      assertTrue(type != 3 && type != 4);
    }
  }

  @Test
  public void energyStaysWithinZeroAndMaxAndTheBarShowsIt() throws Exception {
    play(0);
    PlayField.energy = 0;
    key(-4);
    // At 0, a move leaves energy at 0; it does not go below zero.
    assertEquals(0, PlayField.energy);
    PlayField.energy = 35;
    tick(1);
    // At energy 35, x 84 still shows the bar colour and x 86 shows the background.
    assertEquals(0xFFA8C2, pixel(14 + 70, 4));
    assertEquals(0x302010, pixel(14 + 72, 4));

    PlayField.gravityDelayMs = -1;
    tick(1);
    // The first frame drains 1 unit and the next frame drains none.
    assertEquals(34, PlayField.energy);
    tick(1);
    assertEquals(34, PlayField.energy);
    PlayField.energy = 0;
    set("energyTimer", (int) System.currentTimeMillis() - 1000);
    tick(1);
    assertEquals(0, PlayField.energy);

    // a new round, a second after the last drain
    set("energyTimer", (int) System.currentTimeMillis() - 1000);
    // start sets energy back to 20, even though the last drain was a second ago.
    start(0);
    tick(1);
    assertEquals("a new round does not drain at once", 20, PlayField.energy);
  }

  private void playToTheEnd(int record) throws Exception {
    play(0);
    put(4, "0012340");
    // 69, less 1 for the move, plus 3 for the clear, is capped at 70, which ends the round.
    PlayField.energy = 69;
    Game.roundScore = 97;
    set("dropCount", 9);
    // slotScores[1][0] holds the best score for stage 1 at level 0; the round replaces it only
    // when it scores higher, as 431 against 0 but not against 500.
    GameScreen.slotScores[1][0] = record;
    screen.keyPressed(-4);
    until(true);
    assertEquals(70, PlayField.energy);
    settle();
    // 97 + 3 = 100 points, times 43 / 10, plus 1, gives 431.
    assertEquals(100 * 43 / 10 + 1, Game.roundScore);
    assertTrue(Game.levelOver);
    assertEquals(3, screen.gameState);
  }

  @Test
  public void fullEnergyScoresTheRoundAndKeepsTheBetterScore() throws Exception {
    playToTheEnd(0);
    assertEquals(431, GameScreen.slotScores[1][0]);
    assertTrue(Game.newRecord);
    playToTheEnd(500);
    assertEquals(500, GameScreen.slotScores[1][0]);
    assertFalse(Game.newRecord);
  }
}
