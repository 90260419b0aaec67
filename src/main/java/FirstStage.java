/*
 * Game calls update on each tick and paint on each frame, and it reads completed to end the level;
 * target keeps the chosen actor after the stage ends.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage 0: left and right step the pointer over the level's actors, select takes the one under it
 * as target, which completes the stage.
 */
public final class FirstStage {
  public static Actor target;

  public static int targetIndex = -1;

  public static Sprite sprite;

  static boolean completed;

  public static void reset() {
    completed = false;
    sprite = Game.createSprite(Game.pickerSpriteId);
  }

  public static void complete() {
    completed = true;
  }

  static void update() {
    int count = Game.actors.length;
    if (targetIndex < 0) {
      targetIndex = 0;
    }
    if ((Game.keyState & 4) != 0) {
      targetIndex = (targetIndex + count - 1) % count;
    }
    if ((Game.keyState & 2) != 0) {
      targetIndex = (targetIndex + 1) % count;
    }
    if ((Game.keyState & 8) != 0) {
      target = Game.actors[targetIndex];
      complete();
    }
    // Key handling only sets bits, so clearing them here makes a press move the pointer or select
    // only once.
    Game.keyState = 0;
    sprite.nextFrame();
  }

  private static int actorX(int index) {
    // Each actor sits at the centre of an equal share of the width: with a 240 pixel screen and 3
    // actors, indices 0, 1 and 2 fall at 40, 120 and 200.
    return GameScreen.screenWidth * (2 * index + 1) / (2 * Game.actors.length);
  }

  static void paint(Graphics g) {
    g.setColor(0xC8E6A0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    int groundY = GameScreen.screenHeight * 2 / 3;
    for (int i = 0; i < Game.actors.length; i++) {
      Game.mainSprite.paint(actorX(i), groundY);
    }
    if (targetIndex >= 0) {
      sprite.paint(actorX(targetIndex), groundY);
    }
  }
}
