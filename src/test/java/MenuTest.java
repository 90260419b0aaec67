/*
 * Drives the menus of the one GameScreen shared by all tests with key codes, and checks where each
 * choice leads: the sound question, the main menu's pages, the play page built from saved
 * progress, saved records, pausing, cheat codes and the trial end. Because the screen and its
 * statics carry over between tests, each test first sets the fields it relies on, and some restore
 * them in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
  /**
   * Presses all the codes in order, then runs a single frame at time 0 before returning the
   * screen.
   */
  private static GameScreen keys(int... codes) throws Exception {
    GameScreen screen = Phone.screen();
    for (int i = 0; i < codes.length; i++) {
      screen.keyPressed(codes[i]);
    }
    screen.updateFrame(0);
    return screen;
  }

  private static MenuItem item(MenuPage page, int i) {
    return (MenuItem) page.items.elementAt(i);
  }

  @Test
  public void theSoundQuestionSetsTheVolume() throws Exception {
    GameScreen screen = Phone.screen();
    screen.restoreSound(false);
    // Key -6 answers the sound question: volume setting 3 becomes 2, and readSoundSetting still
    // reports it after the value in memory is zeroed.
    keys(-6);
    assertSame(screen.mainMenu, screen.currentMenu);
    assertEquals(2, screen.getSetting(3));
    GameCanvasBase.settings[3] = 0;
    assertTrue("the setting is kept", screen.readSoundSetting());

    screen.restoreSound(false);
    // Key -7 gives the other answer: the volume becomes 0 and the stored setting reads false.
    keys(-7);
    assertEquals(0, screen.getSetting(3));
    assertFalse(screen.readSoundSetting());
  }

  @Test
  public void theMainMenuLeadsToScoresOptionsAndExit() throws Exception {
    GameScreen screen = Phone.screen();
    Game.paused = false;
    GameScreen.slotScores[2][3] = 40;
    GameScreen.updateTotalScore();
    screen.showMenu(screen.mainMenu);
    screen.mainMenu.selectedIndex = 0;

    // Down, then select, from item 0 opens the page of main-menu item 1, whose item 1 shows the
    // total just recomputed with the 40 points.
    keys(-2, -5);
    assertEquals(String.valueOf(GameScreen.totalScore), item(screen.currentMenu, 1).getText());
    keys(-7);
    assertSame(screen.mainMenu, screen.currentMenu);

    keys(-2, -6);
    assertSame(screen.optionsMenu, screen.currentMenu);
    int volume = screen.getSetting(3);
    keys(-4);
    // Key -4 steps the volume up modulo 4, so 3 becomes 0, and the volume item shows the matching
    // choice.
    assertEquals((volume + 1) % 4, screen.getSetting(3));
    assertEquals(screen.optionsMenu.volumeItem.choices[(volume + 1) % 4],
        screen.optionsMenu.volumeItem.choices[screen.optionsMenu.volumeItem.choice]);
    // Key -3 steps it back before -7 leaves, so the setting ends where it started.
    keys(-3, -7);
    assertEquals(volume, screen.getSetting(3));
    assertSame(screen.mainMenu, screen.currentMenu);

    keys(-2, -5);
    assertEquals(63, screen.currentMenu.leftKey.action);
    keys(-7);
    assertSame(screen.mainMenu, screen.currentMenu);
  }

  @Test
  public void thePlayPageOffersWhatWasSavedAndUnlocked() throws Exception {
    GameScreen screen = Phone.screen();
    GameScreen.lastSlot = -1;
    GameScreen.hasUnlocks = false;
    // With no saved slot and nothing unlocked, play page 10 holds a single item, action 60.
    MenuPage play = screen.createMenu(10, screen.mainMenu);
    assertEquals(1, play.items.size());
    assertEquals(60, item(play, 0).action);

    GameScreen.lastSlot = 2;
    GameScreen.lastSubSlot = 1;
    GameScreen.hasUnlocks = true;
    play = screen.createMenu(10, screen.mainMenu);
    // With a saved slot, item 0 carries action 54, the continue action that StoryTest uses.
    assertEquals(54, item(play, 0).action);
    assertEquals(53, item(play, 2).action);
    screen.onCommand(item(play, 1), play);
    assertEquals("overwrite question", 44, screen.currentMenu.leftKey.action);

    GameScreen.unlockedSlots[1] = new boolean[] {true, true, false, true, false, false, false,
        false, false, false, false, false, false, false};
    // Page 13 lists one item for each true entry of unlockedSlots[1]: three here.
    assertEquals(3, screen.createMenu(13, play).items.size());
  }

  @Test
  public void recordsKeepTheProgress() throws Exception {
    GameScreen screen = Phone.screen();
    GameScreen.lastSlot = 3;
    GameScreen.lastSubSlot = 2;
    GameScreen.unlockedSlots[2][5] = true;
    GameScreen.slotScores[0][4] = 77;
    screen.saveRecords();

    GameScreen.lastSlot = -1;
    GameScreen.lastSubSlot = -1;
    GameScreen.unlockedSlots[2][5] = false;
    GameScreen.slotScores[0][4] = 0;
    GameScreen.totalScore = 0;
    // Every field was cleared after saving, so only the records can bring the values back;
    // totalScore is recomputed over all slot scores, so it is at least 77.
    screen.loadRecords();
    assertEquals(3, GameScreen.lastSlot);
    assertEquals(2, GameScreen.lastSubSlot);
    assertTrue(GameScreen.unlockedSlots[2][5]);
    assertEquals(77, GameScreen.slotScores[0][4]);
    assertTrue(GameScreen.totalScore >= 77);
  }

  @Test
  public void theRightSoftKeyPausesAndResumesOrRestarts() throws Exception {
    GameScreen screen = Phone.screen();
    Game.mode = 0;
    Game.stage = 0;
    GameScreen.currentLevel = 0;
    screen.game = new Game(screen);
    screen.gameState = 4;
    keys();
    assertEquals(5, screen.gameState);

    keys(-7);
    assertTrue(Game.paused);
    assertTrue(GameScreen.fadeActive);
    keys(-5);
    assertEquals(5, screen.gameState);
    assertFalse(Game.paused || GameScreen.fadeActive);

    Game game = screen.game;
    // Pausing again and choosing the second pause item starts a new Game instead of resuming, and
    // play goes on unpaused.
    keys(-7);
    keys(-2, -5);
    assertTrue(screen.game != game);
    assertEquals(5, screen.gameState);
    assertFalse(Game.paused || GameScreen.fadeActive);
  }

  @Test
  public void codesNeedCodesOnAndTheFullGame() throws Exception {
    GameScreen screen = Phone.screen();
    screen.cheatsEnabled = false;
    screen.showMenu(screen.mainMenu);
    GameScreen.unlockedSlots[0][9] = false;
    // These keys type 1983*, which unlocks nothing while codes are off.
    keys(49, 57, 56, 51, 42);
    assertFalse(GameScreen.unlockedSlots[0][9]);

    // 000* turns codes on, but the same code is still refused while trialMode is true.
    keys(48, 48, 48, 42);
    assertTrue(screen.cheatsEnabled);
    keys(49, 57, 56, 51, 42);
    assertFalse("refused in trial", GameScreen.unlockedSlots[0][9]);

    screen.trialMode = false;
    try {
      keys(49, 57, 56, 51, 42);
    } finally {
      screen.trialMode = true;
      screen.cheatsEnabled = false;
    }
    assertTrue(GameScreen.unlockedSlots[0][9] && GameScreen.unlockedSlots[2][13]);
    assertTrue(GameScreen.hasUnlocks);
  }

  @Test
  public void theTrialEndLeadsBackToTheMainMenu() throws Exception {
    GameScreen screen = Phone.screen();
    screen.showTrialEnd();
    assertNotNull(screen.currentMenu.leftKey);
    keys(-5);
    assertSame(screen.mainMenu, screen.currentMenu);
  }
}
