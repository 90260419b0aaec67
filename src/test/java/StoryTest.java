/*
 * Plays the game's story through the shared GameScreen: new game and continue, the hint pages
 * between stages, all three stages, the level, trial and game ends, and the cheat codes. keys
 * presses each code and runs one frame after it, and act runs a menu action as if its item had
 * been chosen. playing checks gameState, Game.mode and Game.stage to find the running stage, with
 * gameState 5 meaning a stage is in play.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StoryTest {
  private static GameScreen s;

  private static void keys(int... codes) {
    for (int i = 0; i < codes.length; i++) {
      s.keyPressed(codes[i]);
      s.updateFrame(0);
    }
  }

  /**
   * Each char is passed as its key code, so "56*" presses the keys for 5, 6 and *.
   */
  private static void type(String code) {
    for (int i = 0; i < code.length(); i++) {
      keys(code.charAt(i));
    }
  }

  // up to n frames, while a stage runs
  private static void frames(int n) {
    for (int i = 0; i < n && s.gameState == 5; i++) {
      s.updateFrame(0);
    }
  }

  private static void act(int action) throws Exception {
    s = Phone.screen();
    // A bare item that carries only the action; onCommand applies it to the page on show.
    MenuItem m = new MenuItem(0, -1, "");
    m.action = action;
    s.onCommand(m, s.currentMenu);
    s.updateFrame(0);
  }

  // Continue from a saved level and stage
  private static void resume(int level, int stage) throws Exception {
    GameScreen.lastSlot = (byte) level;
    GameScreen.lastSubSlot = (byte) stage;
    act(54);
  }

  private static void playing(int mode, int stage) {
    assertEquals(5, s.gameState);
    assertEquals(mode, Game.mode);
    assertEquals(stage, Game.stage);
  }

  // the page's left command: 55 intro hints, 56 hint before stage 2, 51 level end, 57 hints
  // between levels, 59 ending hints
  private static int page() {
    return s.currentMenu.leftKey.action;
  }

  // up until the stage ends; returns the last scrollY seen while it ran
  private static int climb() {
    int last = 0;
    // Records scrollY before each up press, so the value returned is the last one seen before the
    // press that ends the stage; at most 200 presses are made.
    for (int i = 0; i < 200 && s.gameState == 5; i++) {
      last = ThirdStage.scrollY;
      keys(-1);
    }
    return last;
  }

  private static boolean boardEmpty() throws Exception {
    Field f = PlayField.class.getDeclaredField("blockTypes");
    f.setAccessible(true);
    for (byte[] column : (byte[][]) f.get(null)) {
      for (int i = 0; i < column.length; i++) {
        if (column[i] != -1) {
          return false;
        }
      }
    }
    return true;
  }

  // New game and level 1 through its pages, up to the last select on the hints after it
  private static void playLevelOne() throws Exception {
    s = Phone.screen();
    s.cheatsEnabled = true;
    GameScreen.unlockedSlots = new boolean[3][14];
    // Action 44 starts a new game; it is the confirm on the overwrite question.
    act(44);
    for (int i = 0; i < 7; i++) {
      assertEquals("intro hint " + i, 55, page());
      keys(-5);
    }
    playing(1, 0);
    assertEquals(0, GameScreen.currentLevel);
    // Select completes stage 0, which saves level 0, stage 1 as the place to continue.
    keys(-5);
    playing(1, 1);
    assertEquals(0, GameScreen.lastSlot);
    assertEquals(1, GameScreen.lastSubSlot);
    // With codes on, 56* ends stage 1, and the frames let the hint page come up.
    type("56*");
    frames(100);
    assertEquals(56, page());
    keys(-5);
    playing(1, 2);
    // Climbing ends stage 2; the level-end page 51 follows, then two pages 57.
    climb();
    assertEquals(51, page());
    keys(-5);
    assertEquals(57, page());
    keys(-5);
    assertEquals(57, page());
    keys(-5);
  }

  @Test
  public void newGameInTrialPlaysLevelOneToTheTrialEnd() throws Exception {
    playLevelOne();
    // In the trial, the last page 57 ends the game: the game is dropped, the save is cleared,
    // unlockedSlots[1][0] stays false, and the page's left command leads to the main menu.
    assertNull(s.game);
    assertEquals(-1, GameScreen.lastSlot);
    assertFalse(GameScreen.unlockedSlots[1][0]);
    assertSame(s.mainMenu, s.currentMenu.leftKey.value);
  }

  @Test
  public void newGameInTheFullGameGoesOnToLevelTwo() throws Exception {
    Phone.screen().trialMode = false;
    try {
      playLevelOne();
    } finally {
      s.trialMode = true;
    }
    playing(1, 0);
    assertEquals(1, GameScreen.currentLevel);
    assertEquals(1, GameScreen.lastSlot);
    assertEquals(0, GameScreen.lastSubSlot);
    // In the full game, finishing level 1 unlocks index 0 in each of the three lists and saves
    // level 1, stage 0 to continue from.
    for (int k = 0; k < 3; k++) {
      assertTrue(GameScreen.unlockedSlots[k][0]);
    }
  }

  @Test
  public void afterTheLastLevelTheEndingLeadsToTheMainMenu() throws Exception {
    resume(5, 2);
    keys(-5);
    playing(1, 2);
    s.cheatsEnabled = true;
    // 363* ends stage 2 and leaves currentLevel at 14, so the level end is followed by four ending
    // hints instead of hints between levels.
    type("363*");
    assertEquals(51, page());
    assertEquals(14, GameScreen.currentLevel);
    keys(-5);
    for (int i = 0; i < 4; i++) {
      assertEquals("ending hint " + i, 59, page());
      keys(-5);
    }
    assertNull(s.game);
    assertEquals(-1, GameScreen.lastSlot);
    assertSame(s.mainMenu, s.currentMenu.leftKey.value);
    keys(-5);
    assertSame(s.mainMenu, s.currentMenu);
  }

  @Test
  public void continueResumesTheSavedLevelAndStageAfterARestart() throws Exception {
    resume(3, 0);
    keys(-5);
    // a restart: nothing in memory, the records read back and the play page built again
    GameScreen.lastSlot = -1;
    GameScreen.lastSubSlot = -1;
    GameScreen.currentLevel = 0;
    Game.stage = 0;
    // Only loadRecords can bring back level 3, stage 1 here; it was saved when stage 0 was
    // completed.
    s.loadRecords();
    GameScreen.menuPage = s.createMenu(10, s.mainMenu);
    s.showMenu(GameScreen.menuPage);
    keys(-5);
    playing(1, 1);
    assertEquals(3, GameScreen.currentLevel);
  }

  @Test
  public void aLevelListPlaysOneStageAndReturnsToThePlayMenu() throws Exception {
    s = Phone.screen();
    for (int i = 0; i < 14; i++) {
      for (int k = 0; k < 3; k++) {
        // Opens the first three levels in all three lists, and closes the rest.
        GameScreen.unlockedSlots[k][i] = i < 3;
      }
    }
    GameScreen.hasUnlocks = true;
    GameScreen.lastSlot = -1;
    GameScreen.menuPage = s.createMenu(10, s.mainMenu);
    s.showMenu(GameScreen.menuPage);
    // Down and select, then two downs and select, lead from the play page to a list of the three
    // open levels.
    keys(-2, -5, -2, -2, -5);
    assertEquals(3, s.currentMenu.items.size());
    assertEquals("Level 3", ((MenuItem) s.currentMenu.items.elementAt(2)).getText());
    keys(-2, -2, -5);
    // Picking the third level plays only stage 2 in mode 0; once it is climbed, play returns to
    // the play page and no slot is saved.
    playing(0, 2);
    assertEquals(2, GameScreen.currentLevel);
    climb();
    assertSame(GameScreen.menuPage, s.currentMenu);
    assertEquals(-1, GameScreen.lastSlot);
  }

  @Test
  public void codesActOnTheRunningStageOnceTurnedOn() throws Exception {
    Phone.screen().cheatsEnabled = false;
    resume(0, 1);
    frames(70);
    // 2037* is ignored while codes are off; after 000* it sets energy to one below maxEnergy.
    type("2037*");
    assertTrue("codes are off", PlayField.energy < PlayField.maxEnergy - 1);
    type("000*");
    assertTrue(s.cheatsEnabled);
    type("2037*");
    assertEquals(PlayField.maxEnergy - 1, PlayField.energy);
    playing(1, 1);
    type("56*");
    frames(100);
    assertEquals(56, page());
    keys(-5);
    // The code leaves stage 2 running, and afterwards a single up press reaches the level-end
    // page.
    type("2037*");
    frames(1);
    playing(1, 2);
    keys(-1);
    assertEquals(51, page());

    // on a new board after one has ended, as in any later stage 1
    resume(0, 1);
    frames(70);
    // 666* empties the board within 20 frames.
    type("666*");
    boolean cleared = false;
    for (int i = 0; i < 20 && !cleared; i++) {
      frames(1);
      cleared = boardEmpty();
    }
    assertTrue("board cleared", cleared);
  }

  @Test
  public void aPickCompletesStageZeroAndStageTwoEndsOnlyAtItsGoal() throws Exception {
    resume(2, 0);
    // Three rights and one left leave the pick on index 2, and select then completes stage 0.
    keys(-4, -4, -4, -3);
    playing(1, 0);
    assertEquals(2, FirstStage.targetIndex);
    keys(-5);
    playing(1, 1);

    resume(2, 2);
    keys(-5);
    int goal = ThirdStage.goalY;
    // Down, left and select do not climb, so scrollY stays 0.
    keys(-2, -3, -5);
    assertEquals(0, ThirdStage.scrollY);
    int last = climb();
    assertEquals(51, page());
    // Each press adds CLIMB_STEP (8 << 10), capped at goalY, so the last value before the
    // finishing press is below the goal by at most one step.
    assertTrue(last < goal && goal - last <= 8 << 10);
  }
}
