/*
 * Checks, on the shared phone from Phone.screen, that loading ends on a menu with its images and
 * texts filled in. It also checks that each sprite id paints every animation and frame its callers
 * set, and that an animation that runs out returns to animation 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadingTest {
  @Test
  public void loadingReachesTheMenusWithEveryResource() throws Exception {
    GameScreen screen = Phone.screen();
    assertEquals(2, screen.appState);
    assertNotNull(screen.currentMenu);

    // Indices of the images that get drawn; each must be loaded, not null.
    int[] drawn = {0, 3, 4, 5, 6, 7, 15, 16, 17};
    for (int i = 0; i < drawn.length; i++) {
      assertNotNull("image " + drawn[i], GMIDlet.images[drawn[i]]);
    }

    int[] textIds = {0, 1, 2, 3, 4, 6, 7, 9, 14, 15, 22, 23, 24, 31, 41, 44, 45, 46, 47, 50};
    for (int i = 0; i < textIds.length; i++) {
      assertTrue("text " + textIds[i], GameScreen.texts[textIds[i]].length() > 0);
    }
    assertEquals(4, GameScreen.menuLabels.length);
    assertEquals(17, screen.labelsPrimary.length);
  }

  @Test
  public void everySpriteIdHasTheAnimationsItsCallersUse() throws Exception {
    Phone.screen();
    // animations and frames that the callers set, by sprite id
    int[][] used = {{3, 1}, {1, 2}, {1, 1}, {15, 1}, {18, 4}, {6, 1}, {5, 1}, {1, 1}, {2, 1},
        {1, 1}, {1, 1}, {1, 1}, {1, 1}};
    // Every sprite is created before Sprite.loadImages runs, and frames are only set and painted
    // after it.
    Sprite[] sprites = new Sprite[used.length];
    for (int id = 0; id < used.length; id++) {
      sprites[id] = Game.createSprite(id);
    }
    Sprite.loadImages();
    for (int id = 0; id < used.length; id++) {
      for (int animation = 0; animation < used[id][0]; animation++) {
        for (int frame = 0; frame < used[id][1]; frame++) {
          sprites[id].setFrame(animation, frame);
          sprites[id].paint(0, 0);
          assertTrue(sprites[id].getFrameWidth() > 0 && sprites[id].getFrameHeight() > 0);
        }
      }
    }
  }

  @Test
  public void anAnimationEndReachesPlayField() throws Exception {
    Phone.screen();
    Sprite obstacle = Game.createSprite(Game.fallingBlockImage);
    obstacle.setAnimation(1);
    // Three steps keep animation 1 running; the fourth ends it, and the sprite falls back to
    // animation 0.
    obstacle.nextFrame();
    obstacle.nextFrame();
    obstacle.nextFrame();
    assertEquals(1, obstacle.animation);
    obstacle.nextFrame();
    assertEquals(0, obstacle.animation);
  }
}
