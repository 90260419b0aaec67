import javax.microedition.lcdui.Graphics;

/**
 * Stage 2: up climbs, moving scrollY (1/1024 pixel units) towards goalY, which lies at the second
 * actor of the level; reaching it completes the stage.
 */
public final class ThirdStage {
  /**
   * One climb step: 8 pixels, in the 1/1024 units of scrollY.
   */
  private static final int CLIMB_STEP = 8 << 10;

  public static int goalY;

  public static int scrollY;

  public static Sprite sprite;

  static boolean completed;

  public static void reset() {
    completed = false;
    scrollY = 0;
    // The shift binds after the sums, so the whole offset is scaled; tileSize 16 and position 200
    // give (200 - 64 - 8 + 16) << 10 = 147456.
    goalY = Game.actors[1].position - (Game.tileSize << 2) - (Game.tileSize >> 1) + 16 << 10;
    sprite = Game.createSprite(Game.climberSpriteId);
  }

  public static void complete() {
    completed = true;
  }

  static void update() {
    if ((Game.keyState & 16) != 0) {
      // Clamped, so the last step may be short and scrollY never passes goalY.
      scrollY = Math.min(goalY, scrollY + CLIMB_STEP);
    }
    // Cleared every frame, so each key press climbs one step only.
    Game.keyState = 0;
    if (scrollY >= goalY) {
      complete();
    }
    sprite.nextFrame();
  }

  static void paint(Graphics g) {
    g.setColor(0xA0C8F0);
    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    // The climber stands where the goal actor comes to rest when scrollY reaches goalY.
    int groundY = GameScreen.screenHeight - 20;
    int climberY = groundY - (Game.actors[1].position - (goalY >> 10));
    for (int i = 0; i < Game.actors.length; i++) {
      Game.mainSprite.paint(GameScreen.screenWidth / 3,
          groundY - Game.actors[i].position + (scrollY >> 10));
    }
    sprite.paint(GameScreen.screenWidth >> 1, climberY);
  }
}
