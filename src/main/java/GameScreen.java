/*
 * Runs the game's front end on a MIDP canvas. It loads resources behind a progress bar, builds and
 * drives the menu pages, turns menu actions into game starts and story progress, and paints
 * backgrounds, fades, particles and floating damage numbers. loadResources has to run first,
 * because it fills GMIDlet.images, the sprites and the text tables that every paint and createMenu
 * path reads. Pages built by createMenu carry numeric actions that onCommand dispatches, often by
 * falling through from one case into the next. finishLevel moves story progress forward, calls
 * saveRecords and rebuilds menuPage. Most state is static and shared by the menu, paint and
 * particle code, and screenMode selects how paintBackground and paintOverlay draw.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Overrides the base canvas hooks for loading, menu building, commands, text loading, cheat codes
 * and painting; the createMenu and onCommand overrides call the base version first.
 */
public final class GameScreen extends GameCanvasBase {
  /**
   * Level menu (page 10), rebuilt whenever the save point or unlocks change so that its continue
   * and unlocks entries match lastSlot and hasUnlocks.
   */
  public static MenuPage menuPage;

  /**
   * Fade strip step, 0 to 7 while a fade runs; paintOverlay fills 8 - fadeStep rows of every 8-row
   * band, so step 0 is fully black.
   */
  public static byte fadeStep;

  /**
   * Set by setFadeState, with fadeStep counting up; paintOverlay clears it once fadeStep leaves
   * the range 0 to 7.
   */
  private static boolean fadingIn;

  /**
   * Counterpart of fadingIn, with fadeStep counting down from 7.
   */
  private static boolean fadingOut;

  /**
   * When true, paintOverlay tiles images[17] over the screen instead of drawing the strip fade,
   * and a paused game is refreshed.
   */
  public static boolean fadeActive;

  /**
   * Unlocked levels as [stage][level]; loadResources allocates the rows with 14 entries before any
   * progress is read into them.
   */
  public static boolean[][] unlockedSlots = new boolean[3][];

  /**
   * Level of the save point used by continue, or -1 when there is none; loadProgress resets it
   * when the stored value is 14 or more.
   */
  public static byte lastSlot = -1;

  /**
   * Stage of the save point within lastSlot, 0 to 2, or -1 when there is no save point.
   */
  public static byte lastSubSlot = -1;

  /**
   * Enables the unlocks command on page 10, and lets action 12 open the level menu even when there
   * is no save point.
   */
  public static boolean hasUnlocks = false;

  public static boolean blinkFlag;

  /**
   * Read in the mode 1 branch of paintBackground.
   */
  public static int lastKeyCode;

  /**
   * Scores in the same [stage][level] layout as unlockedSlots, written by saveProgress and read by
   * loadProgress.
   */
  public static int[][] slotScores = new int[3][14];

  /**
   * Sum of slotScores, kept as a long by updateTotalScore and shown on page 9.
   */
  public static long totalScore;

  /**
   * Background animation painted at the top center of the screen behind a selected item.
   */
  public Sprite backgroundSprites;

  /**
   * Highlight panel animation, restarted at animation 1 whenever the selected item changes.
   */
  public static Sprite panelSprites;

  /**
   * Corner pieces for paintFrame.
   */
  public Sprite frameSprites;

  /**
   * Painted near the bottom left together with the raised loading bar and over the gradient bands.
   */
  public Sprite pointerSprites;

  /**
   * Hint script, one row per screenMode 0 to 3; addHintLine reads one entry per step into
   * hintState, where -1 gives a step with no text line and no overlay, and 0 or 1 selects overlay
   * image 15 or 16.
   */
  private static final byte[][] hintSteps = {
      {0, 1, 0, 0, 1, 1, 1, -1},
      {0},
      {0, 1},
      {0, 0, 0, -1}
  };

  /**
   * First string table from loadTexts; entry 0 labels the unlocks command and entries 1 to 3 label
   * the three stage lists on page 19.
   */
  public static String[] menuLabels;

  /**
   * Second string table; indexed by stepCounter for hint text and by fixed indices for the loading
   * and ending pages.
   */
  public String[] labelsPrimary;

  public String[] labelsSecondary;

  /**
   * Gradient band colors; paintBackground draws them from the last index upward, so index 0 ends
   * up topmost.
   */
  private static final int[] bandColors = {
      16772093, 16769008, 16763872, 16758737, 16754628, 16751802,
      16748721, 16743842
  };

  /**
   * Item for which the highlight animation was last restarted, compared by identity in
   * paintItemHighlight.
   */
  public MenuItem currentItem = null;

  /**
   * Deadline for the current blink phase of the cheat message, in milliseconds truncated to int.
   */
  public static int messageUntil = 0;

  public static boolean messageVisible = false;

  /**
   * Blink phases so far; the message stops updating after 11 phases.
   */
  public static byte messageStep;

  private static String messageText = "";

  /**
   * State of the 48-bit generator used by nextRandom, seeded from the clock.
   */
  private static long randomSeed = System.currentTimeMillis();

  /**
   * Particles live in a ring of this many slots, and spawning past the end overwrites the oldest
   * slot.
   */
  private static final int PARTICLE_POOL_SIZE = 128;

  /**
   * Particle positions and velocities are fixed point with 10 fractional bits, so 1024 is one
   * pixel.
   */
  private static int[] particleX = new int[PARTICLE_POOL_SIZE];

  private static int[] particleY = new int[PARTICLE_POOL_SIZE];

  private static int[] particleDx = new int[PARTICLE_POOL_SIZE];

  private static int[] particleDy = new int[PARTICLE_POOL_SIZE];

  /**
   * 0 means inactive, 1 and 2 are pixel dots, and 122 and above are damage texts that index
   * damageValues with kind - 122.
   */
  private static byte[] particleKind = new byte[PARTICLE_POOL_SIZE];

  /**
   * Remaining ticks; updateParticles counts it down, and a slot with zero life is neither moved
   * nor painted.
   */
  private static byte[] particleLife = new byte[PARTICLE_POOL_SIZE];

  /**
   * When set, updateParticles adds 3072, which is three pixels, to y on every tick on top of dy.
   */
  private static boolean[] particleFlag = new boolean[PARTICLE_POOL_SIZE];

  private static int particleIndex = 0;

  /**
   * Values shown by damage-text particles, stored in a five-slot ring that spawnDamageText
   * advances.
   */
  private static short[] damageValues = new short[5];

  private static byte damageIndex = 0;

  /**
   * -10 paints only the wait screen and -1 the plain menu background; values from 0 select
   * paintBackground cases, 0 to 3 also select the hintSteps row, and 4 is set for the
   * level-complete page.
   */
  public static byte screenMode = -1;

  /**
   * Fill of the bar in percent, painted by paintOverlay while drawPending is set.
   */
  public int progressPercent = 0;

  /**
   * Asks paintOverlay to draw the loading bar; set around each progress repaint and while sprites
   * load.
   */
  public boolean drawPending;

  /**
   * Index into labelsPrimary for the current hint line, advanced by addHintLine.
   */
  private static int stepCounter;

  /**
   * Current hint overlay choice; -1 draws no overlay.
   */
  private static byte hintState = -1;

  /**
   * Position within the current hintSteps row.
   */
  private static byte hintIndex;

  public GameScreen(GMIDlet midlet) {
    super(midlet);
    optionFlag = false;
  }

  /**
   * Loads every resource in a fixed order from three resource streams while painting progress,
   * then loops until appState becomes 2. Any exception in the outer block ends loading silently at
   * that point.
   */
  public final void loadResources() {
    long startTime = System.currentTimeMillis();

    appState = -3;
    beginLoading();
    backgroundColor = 0xFFFFFF;
    // Blocks for a full fade-in over the white screen.
    fade(true);

    sleepMillis(1000);

    int accumulated = 0;
    try {
      // Sound is restored to this value at the end; a title override forces it to false.
      boolean previousSoundEnabled = readSoundSetting();
      // Allocated before loadRecords, because loadProgress stores into these rows in place.
      unlockedSlots[1] = new boolean[14];
      unlockedSlots[0] = new boolean[14];
      unlockedSlots[2] = new boolean[14];

      loadRecords();
      byte introImage = 0;
      if (titleIndex > -1) {
        previousSoundEnabled = false;
        introImage = titleIndex;
      }

      // The title is loaded with index -1 and kept in a local, then placed in images[0] only after
      // the first four images have been loaded and the splash dropped.
      DataInputStream stream = new DataInputStream(
          getClass().getResourceAsStream("/ti__".concat(titleSuffixes[introImage])));
      Image introTitle = GMIDlet.loadImage(stream, -1);
      stream.close();

      stream = new DataInputStream(getClass().getResourceAsStream("/l"));
      // /l starts with the image count and one skipped byte; the images, another skipped byte, the
      // audio data and the game data follow in that order, so the reads must stay in this
      // sequence.
      byte imageCount = stream.readByte();
      stream.readByte();
      GMIDlet.initImages(imageCount);

      int initialProgress = 0;

      // paintLoadingScreen returns early until images 0, 1, 3 and 4 all exist.
      GMIDlet.loadImage(stream, 0);
      initialProgress++;

      GMIDlet.loadImage(stream, 1);
      initialProgress++;

      GMIDlet.loadImageInto(stream, GMIDlet.images, GMIDlet.imageFlags, 2, -1, false);
      initialProgress++;

      GMIDlet.loadImageInto(stream, GMIDlet.images, GMIDlet.imageFlags, 3, -1, false);
      initialProgress++;

      // Switches from the splash to the loading screen: fade out, drop the splash, put the title
      // in slot 0, and set appState -1, which makes paintOverlay draw the progress bar.
      fade(false);
      splash = null;
      GMIDlet.images[0] = introTitle;
      appState = -1;
      fade(true);

      // progress is accumulated in thousandths of a percent
      int step = 50000 / (imageCount - 4);
      // The stream must list more than four images. The remaining imageCount - 4 images share 50
      // percent: with 24 images, step is 2500, and after 20 loads accumulated is 50000, shown as
      // 50.
      while (initialProgress < imageCount) {
        GMIDlet.loadImageInto(stream, GMIDlet.images, GMIDlet.imageFlags, initialProgress, -1, false);
        initialProgress++;

        accumulated += step;
        setProgress(accumulated / 1000);
      }

      // Audio and game data follow the images in the same stream.
      stream.readByte();
      Audio.load(stream);
      setProgress(60);

      Game.load(stream);
      stream.close();
      setProgress(65);

      // /spr holds an unsigned texture count, the textures, a short sprite count and then each
      // sprite.
      stream = new DataInputStream(getClass().getResourceAsStream("/spr"));

      try {
        Sprite.initTextures(stream.readByte() & 0xFF);

        Sprite.readTextures(stream);
        short spriteCount = stream.readShort();
        Sprite.initSprites(spriteCount);

        for (int i = 0; i < spriteCount; i++) {
          Sprite sprite = new Sprite();
          // The array index becomes the sprite id, which releaseSprites later passes to
          // Sprite.release.
          sprite.id = i;
          sprite.read(stream);
          Sprite.sprites[i] = sprite;

          // updateFrame runs with drawPending set after each sprite, so the bar keeps being
          // repainted while the sprites load.
          drawPending = true;
          updateFrame(startTime);
          drawPending = false;
        }
      } catch (Exception ex) {
      } finally {
        // A failed sprite read leaves the remaining sprites unset; the stream is still closed and
        // loading goes on.
        try {
          stream.close();
        } catch (Exception ignore) {
        }
      }

      setProgress(70);
      setProgress(77);
      initResources();

      setProgress(87);
      panelSprites = Game.createSprite(Game.menuSpriteId);
      backgroundSprites = Game.createSprite(Game.menuSpriteId);
      frameSprites = Game.createSprite(Game.frameSpriteId);
      pointerSprites = Game.createSprite(Game.pointerSpriteId);
      Sprite.loadImages();
      // Both menu sprites come from the same sprite id but run different animations: 2 for the
      // background and 1 for the highlight panel.
      backgroundSprites.setAnimation(2);
      panelSprites.setAnimation(1);

      setProgress(95);
      // The page 4 result is not kept; page 10 is stored as menuPage.
      createMenu(4, null);
      menuPage = createMenu(10, mainMenu);

      setProgress(100);
      drawPending = false;
      // Repaints every 20 ms with drawPending set until appState is 2; this method never sets that
      // value itself, so the loop ends only when other code does.
      while (appState != 2) {
        drawPending = true;
        updateFrame(startTime);
        drawPending = false;

        try {
          Thread.sleep(20);
        } catch (Exception ignore) {
        }
      }

      // Fades out, restores sound, drops the title art in images[1], then arms a fade-in for the
      // next paints without blocking.
      fade(false);
      restoreSound(previousSoundEnabled);
      GMIDlet.images[1] = null;
      setFadeState(true);
    } catch (Exception ignore) {
    }
  }

  /**
   * Replaces images[0] with the title selected by titleIndex, which must be a valid index into
   * titleSuffixes. A failed load leaves images[0] null.
   */
  public final void reloadTitleImage() {
    GMIDlet.images[0] = null;

    DataInputStream stream = new DataInputStream(
        getClass().getResourceAsStream("/ti__".concat(titleSuffixes[titleIndex])));
    try {
      GMIDlet.images[0] = GMIDlet.loadImage(stream, -1);

      stream.close();
    } catch (Exception ignore) {
    }
  }

  public final void suspend() {
    // While pendingState is 2, suspend requests are ignored.
    if (pendingState == 2) {
      return;
    }
    super.suspend();
  }

  /**
   * Paints the screen shown before progress starts: a white fill, the title art centered and
   * resting on the top edge of the bar, the logo centered at the top, and an empty bar. Anchors 33
   * and 17 are Graphics HCENTER|BOTTOM and HCENTER|TOP.
   */
  public final void paintLoadingScreen() {
    graphics.setColor(0xFFFFFF);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    Image titleArt = GMIDlet.images[1];
    Image logoImage = GMIDlet.images[0];
    Image bar = GMIDlet.images[3];
    Image barBg = GMIDlet.images[4];

    // Until all four images exist, only the white fill is drawn.
    if (titleArt == null || logoImage == null || bar == null || barBg == null) {
      return;
    }
    int barY = screenHeight - bar.getHeight();

    graphics.drawImage(titleArt, screenWidth >> 1, barY, 33);
    graphics.drawImage(logoImage, screenWidth >> 1, 0, 17);

    paintProgressBar(0, screenHeight - bar.getHeight(), 0);
  }

  /**
   * Draws the selection decoration for one item. Pages with flag 0x10000 get images[7] to the left
   * of the selected item; other pages get the full-screen background animation plus the panel
   * animation at the item's translated origin.
   */
  public final void paintItemHighlight(Graphics g, int i, MenuPage c, MenuItem item,
                                       boolean selected) {
    if ((c.flags & 0x10000) != 0) {
      if (selected) {
        g.drawImage(GMIDlet.images[7], -(item.getWidth() / 2) - 20,
            -item.getHeight(), 20);
      }
    } else {
      if (selected) {
        // The background is painted in screen coordinates, so the item's translation is removed
        // before it and restored after it.
        int bgX = g.getTranslateX();
        int bgY = g.getTranslateY();
        g.translate(-bgX, -bgY);

        backgroundSprites.nextFrame();
        backgroundSprites.paint(screenWidth >> 1, 0);
        g.translate(bgX, bgY);
      }

      if (selected) {
        // Restarting only when the item changes keeps the panel animating while the same item
        // stays selected.
        if (currentItem != item) {
          currentItem = item;
          panelSprites.setAnimation(1);
        }

        panelSprites.nextFrame();
        panelSprites.paint(0, 0);
      }
    }
  }

  /**
   * Builds the page for screenId. Pages the base class builds are only shifted and laid out here.
   * Otherwise the switch builds the page, and the shared tail sets the listener, itemOffset -12
   * and layout again.
   */
  public final MenuPage createMenu(int screenId, MenuPage returnTo) {
    MenuPage c;
    if ((c = super.createMenu(screenId, returnTo)) != null) {
      // Pages 4 and 6 sit 10 pixels lower than the other base pages.
      if (screenId == 4 || screenId == 6) {
        c.top += 10;
      }

      c.itemOffset = -12;
      c.layout();
      return c;
    }

    MenuItem item;

    switch (screenId) {
      // Loading page shown while a game starts; flags 5 make paintBackground fill it and frame it
      // down to the bar.
      case 5: {
        c = new MenuPage(getWidth() - 16, getHeight(), -1, -1);
        c.flags = 5;
        c.anchor = 17;
        c.centerX = mainMenu.width >> 1;

        int commandY = screenHeight - 16 - GMIDlet.images[3].getHeight();
        // In story mode the text depends on the stage: stage 0 uses labelsPrimary[7], stage 1 uses
        // 8 and stage 2 uses 10.
        if (Game.mode == 1) {
          int backgroundId = -1;
          switch (Game.stage) {
            case 0:
              backgroundId = 7;
              break;
            case 1:
              backgroundId = 8;
              break;
            case 2:
              backgroundId = 10;
              break;
            default:
              break;
          }
          if (backgroundId >= 0) {
            c.addTextBlock(2, labelsPrimary[backgroundId], 2);
          }
        }

        if (Game.mode == 0) {
          item = new MenuItem(1, 31);
          item.style = 2;
          c.addItem(item);
        }

        // Centers the items in the area above the command bar and raises them by 20 pixels.
        // Example: screenHeight 320 and a bar 20 high give commandY 284; with one item of line
        // height 20, top is (284 - 20) / 2 - 20 = 112.
        c.top = (commandY - c.items.size() * TextRenderer.lineHeight(2)) / 2 - 20;
        c.layout();
        break;
      }

      // Score page. The total is turned into text when the page is built, so the page must be
      // rebuilt to show a later total.
      case 9: {
        c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = mainMenu.width >> 1;
        c.top += 20;

        item = new MenuItem(1, 45);
        item.style = 3;
        c.addItem(item);
        item = new MenuItem(1, -1, new StringBuffer().append("").append(totalScore).toString());
        item.style = 3;
        c.addItem(item);

        c.rightKey = new MenuItem(3, 14, mainMenu);
        c.rightKey.keyPosition = 12;

        c.listener = this;
        c.layout();
        break;
      }

      // Level menu: continue (action 54) appears only with a save point, the new-game command
      // (action 60) always appears, and the unlocks command (action 53) appears only when
      // hasUnlocks is set.
      case 10: {
        c = new MenuPage(getWidth() - 10, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top += 10;

        if (lastSlot >= 0) {
          item = new MenuItem(0, 6);
          item.action = 54;
          c.addCommand(item, 54);
        }

        c.addCommand(new MenuItem(0, 44, null), 60);

        if (hasUnlocks) {
          c.addCommand(new MenuItem(0, -1, menuLabels[0]), 53);
        }

        // The left key leads to a freshly built loading page.
        c.leftKey = new MenuItem(3, 15, createMenu(5, null));
        c.rightKey = new MenuItem(3, 14, mainMenu);
        c.rightKey.keyPosition = 12;

        c.leftKey.keyPosition = 10;
        c.listener = this;
        c.itemOffset = -12;
        c.layout();
        break;
      }

      // Level list for stage 0: one entry per unlocked level, labelled with the one-based level
      // number, each with action 41.
      case 12: {
        c = new MenuPage(getWidth() - 10, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top += 10;

        for (int i = 0; i < 14; i++) {
          if (unlockedSlots[0][i]) {
            c.addCommand(new MenuItem(0, -1,
                new StringBuffer().append(texts[41]).append(" ").append(i + 1).toString()), 41);
          }
        }

        c.leftKey = new MenuItem(3, 15, menuPage);
        c.rightKey = new MenuItem(3, 14, returnTo);

        c.leftKey.keyPosition = 10;
        c.rightKey.keyPosition = 12;

        c.listener = this;
        c.itemOffset = -12;
        c.layout();
        break;
      }

      // Same as page 12 for stage 1, with action 42.
      case 13: {
        c = new MenuPage(getWidth() - 10, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top += 10;

        for (int i = 0; i < 14; i++) {
          if (unlockedSlots[1][i]) {
            c.addCommand(new MenuItem(0, -1,
                new StringBuffer().append(texts[41]).append(" ").append(i + 1).toString()), 42);
          }
        }

        c.leftKey = new MenuItem(3, 15, menuPage);
        c.rightKey = new MenuItem(3, 14, returnTo);
        c.rightKey.keyPosition = 12;

        c.leftKey.keyPosition = 10;
        c.listener = this;
        c.layout();
        break;
      }

      // Same as page 12 for stage 2, with action 43.
      case 14: {
        c = new MenuPage(getWidth() - 10, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top += 10;

        for (int i = 0; i < 14; i++) {
          if (unlockedSlots[2][i]) {
            c.addCommand(new MenuItem(0, -1,
                new StringBuffer().append(texts[41]).append(" ").append(i + 1).toString()), 43);
          }
        }

        c.leftKey = new MenuItem(3, 15, menuPage);
        c.rightKey = new MenuItem(3, 14, returnTo);
        c.rightKey.keyPosition = 12;
        c.leftKey.keyPosition = 10;

        c.listener = this;
        c.layout();
        break;
      }

      // First story hint page. It does not set screenMode, so addHintLine reads the row of the
      // current mode; action 44 sets mode 0 before building this page.
      case 15: {
        c = new MenuPage(getWidth() - 10, getHeight(), -1, -1);
        c.flags = 256;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top = 34;

        // Hint screens advance stepCounter in addHintLine. Starting at -1 with a limit of 7 gives
        // eight steps, one per entry of hintSteps[0].
        stepCounter = -1;
        hintIndex = 0;
        addHintLine(c, 7);

        // The left key's action 55 advances the hints and, after the last one, starts the story
        // game.
        c.leftKey = new MenuItem(0, 6, null);
        c.leftKey.action = 55;

        c.leftKey.keyPosition = 10;
        c.listener = this;
        c.layout();
        break;
      }

      // Hint page shown before stage 2, both on continue and after stage 1 of a story level; its
      // action 56 advances the hints and finally starts the game.
      case 16: {
        c = new MenuPage(getWidth() - 10, getHeight(), -1, -1);
        c.flags = 256;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top = 34;

        screenMode = 1;
        // Starting at 8 with a limit of 10 gives one step, matching the single entry of
        // hintSteps[1].
        stepCounter = 8;
        hintIndex = 0;
        addHintLine(c, 10);

        c.leftKey = new MenuItem(0, 6, null);
        c.leftKey.action = 56;

        c.leftKey.keyPosition = 10;
        blinkFlag = true;
        c.listener = this;
        c.layout();
        break;
      }

      // Level-complete page: one blank command item, the level sprite on the bgc3 background, and
      // a left key whose action 51 leads to the next hint page.
      case 17: {
        c = new MenuPage(getWidth() - 10, getHeight(), -1, -1);
        c.flags = 256;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;

        c.addCommand(new MenuItem(1, -1, " "), 42);

        c.leftKey = new MenuItem(0, 6, null);
        c.leftKey.action = 51;
        c.leftKey.keyPosition = 10;
        c.listener = this;
        c.layout();

        screenMode = 4;
        loadBackgroundForMode();
        break;
      }

      // Hint page between levels with two steps; action 57 then starts the next level or ends the
      // trial.
      case 18: {
        c = new MenuPage(getWidth() - 10, getHeight(), -1, -1);
        c.flags = 256;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top = 34;

        screenMode = 2;
        // Starting at 10 with a limit of 13 gives two steps, matching the two entries of
        // hintSteps[2].
        stepCounter = 10;
        hintIndex = 0;
        addHintLine(c, 13);

        c.leftKey = new MenuItem(0, 6, null);
        c.leftKey.action = 57;
        c.leftKey.keyPosition = 10;
        c.layout();
        break;
      }

      // Stage chooser: actions 46, 47 and 48 open the level lists on pages 12, 13 and 14.
      case 19: {
        c = new MenuPage(getWidth() - 10, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top += 10;

        c.addCommand(new MenuItem(0, -1, menuLabels[2]), 46);
        c.addCommand(new MenuItem(0, -1, menuLabels[3]), 47);
        c.addCommand(new MenuItem(0, -1, menuLabels[1]), 48);

        c.leftKey = new MenuItem(3, 15, createMenu(5, null));
        c.rightKey = new MenuItem(3, 14, returnTo);

        c.leftKey.keyPosition = 10;
        c.rightKey.keyPosition = 12;

        c.listener = this;
        c.itemOffset = -12;
        c.layout();
        break;
      }

      // Final hint page after the last level, with four steps; action 59 then clears the save
      // point and shows page 21.
      case 20: {
        c = new MenuPage(getWidth() - 10, getHeight(), -1, -1);
        c.flags = 256;
        c.anchor = 17;
        c.centerX = (mainMenu.width >> 1) + 5;
        c.top = 34;

        screenMode = 3;
        // Starting at 12 with a limit of 17 gives four steps, matching the four entries of
        // hintSteps[3].
        stepCounter = 12;
        hintIndex = 0;
        addHintLine(c, 17);

        c.leftKey = new MenuItem(0, 6, null);
        c.leftKey.action = 59;
        c.leftKey.keyPosition = 10;
        c.layout();
        break;
      }

      // Ending page; the running game is stopped and dropped before the page is built.
      case 21: {
        game.stop();
        game = null;

        c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = mainMenu.width >> 1;
        c.top += 20;

        c.addTextBlock(2, labelsPrimary[16], 3);
        c.leftKey = new MenuItem(3, 6, mainMenu);
        c.leftKey.keyPosition = 10;
        break;
      }

      // Confirmation before the save point is overwritten: the left key starts a new game through
      // action 44, and the right key returns to menuPage.
      case 22: {
        c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = mainMenu.width >> 1;
        c.top += 20;

        c.addText(2, texts[46]);
        c.leftKey = new MenuItem(0, 15, null);
        c.leftKey.action = 44;
        c.leftKey.keyPosition = 10;

        c.rightKey = new MenuItem(3, 14, menuPage);
        c.rightKey.keyPosition = 12;
        c.listener = this;
        c.itemOffset = -12;
        c.layout();
        break;
      }

      // Sound prompt: action 61 turns sound on and action 62 turns it off.
      case 23: {
        c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
        c.flags |= 1;
        c.anchor = 17;
        c.centerX = mainMenu.width >> 1;
        c.top += 20;

        item = new MenuItem(1, 47);
        item.style = 3;
        c.addItem(item);

        c.leftKey = new MenuItem(0, 23, null);
        c.leftKey.action = 61;
        c.leftKey.keyPosition = 10;
        c.rightKey = new MenuItem(0, 24, null);
        c.rightKey.keyPosition = 11;
        c.rightKey.action = 62;

        c.listener = this;
        c.layout();
        break;
      }

      // Quit prompt: action 63 quits, and the right key returns to the main menu.
      case 24: {
        c = new MenuPage(getWidth() - 6, getHeight(), 0, -1);
        c.anchor = 17;
        c.centerX = mainMenu.width >> 1;
        c.top += 20;

        c.addTextBlock(2, texts[50], 3);
        c.leftKey = new MenuItem(0, 23, null);
        c.rightKey = new MenuItem(3, 24, mainMenu);

        c.leftKey.keyPosition = 10;
        c.rightKey.keyPosition = 11;
        c.leftKey.action = 63;
        break;
      }
      default:
        break;
    }
    // Setting this screen as listener sends the page's commands back to onCommand.
    c.listener = this;
    c.itemOffset = -12;
    c.layout();
    return c;
  }

  /**
   * Dispatches a page command by its action number. Several cases end without a return and run on
   * into the next case, so the hint pages finish their steps and then reach the shared game-start
   * code below them.
   */
  public final void onCommand(MenuItem command, MenuPage c) {
    super.onCommand(command, c);

    if (command == null) {
      return;
    }

    switch (command.action) {
      // Opens the score page.
      case 3:
        showMenu(createMenu(9, mainMenu));
        return;

      case 12:
        // Continue is offered with a full save point or any unlocks, and the level menu then lists
        // the choices.
        if (lastSlot >= 0 && lastSubSlot >= 0 || hasUnlocks) {
          showMenu(menuPage);
          return;
        }
        // nothing to continue: fall through and start a new game

      case 44:
        // New story game: clear the save point and level, save, and rebuild menuPage so that its
        // continue entry disappears.
        lastSlot = -1;
        lastSubSlot = -1;

        currentLevel = 0;
        saveRecords();
        menuPage = createMenu(10, mainMenu);

        Game.mode = 1;
        Game.stage = 0;
        fade(false);

        // Mode -10 makes paintOverlay draw only the black please-wait screen while the game
        // background loads.
        screenMode = -10;
        // The wait screen is drawn once before the load; screenMode 0 must be set before
        // createMenu(15), because addHintLine indexes hintSteps with it.
        repaintNow();
        screenMode = 0;
        loadBackgroundForMode();
        showMenu(createMenu(15, null));
        fade(true);
        return;

      case 17:
      case 53:
        showMenu(createMenu(19, currentMenu));
        return;

      case 41:
      case 42:
      case 43:
        // Level select: the action minus 41 gives the stage, so action 43 plays stage 2; mode 0
        // makes finishLevel return to the level menu afterwards.
        FirstStage.target = null;

        FirstStage.targetIndex = -1;
        Game.stage = (byte) (command.action - 41);
        Game.mode = 0;

        // The level is the row selected on the list page.
        currentLevel = c.selectedIndex;
        if (game != null) {
          game.stop();
        }

        game = new Game(this);
        drawPending = true;
        showMenu(createMenu(5, null));
        gameState = 4;

      case 56:
        // Hint page 16: each press shows one more step; once stepCounter reaches 10 the sprites
        // are released and control runs on into case 50, which starts the game.
        addHintLine(currentMenu, 10);
        if (stepCounter < 10) {
          return;
        }

        releaseSprites();

      case 50:
        if (game != null) {
          game.stop();
        }

        // A new Game replaces any running one, the loading page is shown, and gameState 4 makes
        // paintOverlay draw the raised loading bar.
        game = new Game(this);
        screenMode = -1;
        showMenu(createMenu(5, null));
        gameState = 4;
        return;

      case 46:
        showMenu(createMenu(12, currentMenu));
        return;

      case 47:
        showMenu(createMenu(13, currentMenu));
        return;

      case 48:
        showMenu(createMenu(14, currentMenu));
        return;

      case 57:
        // Hint page 18: after its two steps, trial mode ends here. Otherwise stage 0 is set and
        // control runs through the block for action 55, skipping its hint step because the action
        // is 57, then releases sprites and starts the next level.
        addHintLine(currentMenu, 13);
        if (stepCounter < 13) {
          return;
        }
        if (trialMode) {
          screenMode = -1;
          showTrialEnd();
          game.stop();
          game = null;
          return;
        }
        Game.stage = 0;

      case 55:
        // Only the first hint page advances here; action 57 reaches this block by falling through
        // and must not add another step.
        if (command.action == 55) {
          addHintLine(currentMenu, 7);
          if (stepCounter < 7) {
            return;
          }
        }

        releaseSprites();

      case 49:
      case 52:
        // Starts a story game at stage 0 of currentLevel.
        drawPending = true;
        FirstStage.target = null;

        FirstStage.targetIndex = -1;
        showMenu(createMenu(5, null));
        Game.mode = 1;
        Game.stage = 0;

        if (game != null) {
          game.stop();
        }

        game = new Game(this);
        screenMode = -1;
        gameState = 4;
        return;

      case 51:
        // finishLevel has already increased currentLevel, so 14 means the last level is done and
        // the final hint page follows; otherwise the page between levels follows.
        if (currentLevel == 14) {
          releaseSprites();
          screenMode = 3;
          loadBackgroundForMode();
          showMenu(createMenu(20, null));
        } else {
          releaseSprites();
          screenMode = 2;
          loadBackgroundForMode();
          showMenu(createMenu(18, null));
        }

        stateTimer = 0;
        return;

      case 54:
        // Continue restores the stage and level from the save point. A save point at stage 2 first
        // shows hint page 16, whose action 56 starts the game.
        Game.mode = 1;
        Game.stage = lastSubSlot;
        currentLevel = lastSlot;
        if (Game.stage == 2) {
          screenMode = 1;
          loadBackgroundForMode();
          showMenu(createMenu(16, null));
          return;
        }

        if (game != null) {
          game.stop();
        }

        game = new Game(this);
        screenMode = -1;
        drawPending = true;
        showMenu(createMenu(5, null));
        gameState = 4;
        return;

      case 58:
        gameState = 5;
        stateTimer = 0;
        return;

      case 59:
        // Final hints: after the last step the save point is cleared and saved, the level menu is
        // rebuilt and the ending page is shown.
        addHintLine(currentMenu, 17);
        if (stepCounter < 17) {
          return;
        }
        releaseSprites();

        currentLevel = 0;
        lastSlot = -1;
        lastSubSlot = -1;
        saveRecords();

        screenMode = -1;
        menuPage = createMenu(10, mainMenu);
        showMenu(createMenu(21, null));
        return;

      case 60:
        // Without a save point a new game starts at once, by sending a built command with action
        // 44; otherwise page 22 asks first.
        if (lastSlot == -1) {
          MenuItem newGame = new MenuItem(0, 15, null);
          newGame.action = 44;
          onCommand(newGame, c);
          return;
        }
        showMenu(createMenu(22, menuPage));
        return;

      case 61: {
        int volume;
        // Turning sound on keeps a stored nonzero level, but a stored 0 becomes 2.
        if ((volume = getSetting(3)) == 0) {
          volume = 2;
        }

        setSetting(3, volume);
        showMenu(mainMenu);
        return;
      }

      case 62:
        setSetting(3, 0);
        showMenu(mainMenu);
        return;

      case 63:
        midlet.quit();
        break;

      default:
        break;
    }
  }

  /**
   * Reads three string tables from the stream in order, and clears Game.cachedTexts so that game
   * texts are rebuilt from the new tables. A read failure keeps the tables read before it, and the
   * volume choices are set either way.
   */
  public final void loadTexts(DataInputStream stream) {
    try {
      menuLabels = GMIDlet.readStrings(stream);
      labelsPrimary = GMIDlet.readStrings(stream);
      labelsSecondary = GMIDlet.readStrings(stream);

      Game.cachedTexts = null;
    } catch (Exception ignore) {
    }

    if (optionsMenu.volumeItem != null) {
      optionsMenu.volumeItem.choices = new String[] {texts[22], "II", "IIII", "IIIIII"};
    }
  }

  /**
   * Handles cheat codes. While cheats are off, only "000*" is accepted: it toggles cheats and,
   * when turning them on, starts an 11-phase blink of a message. Every other code needs cheats on,
   * and several also need a running game.
   */
  public final void onCheatCode(String code) {
    if (!cheatsEnabled && !code.equals("000*")) {
      return;
    }

    if (code.equals("000*")) {
      cheatsEnabled = !cheatsEnabled;
      if (cheatsEnabled) {
        messageText = "CHEATER!!!";
        // Phases last 200 ms, and paintOverlay alternately draws and hides the message.
        messageUntil = currentTimeMillis() + 200;
        messageVisible = true;
        messageStep = 0;
      }
    } else if (code.equals("666*") && Game.stage == 1) {
      for (int i = 0; i < 8; i++) {
        PlayField.completedRows[i] = -1;
      }

      PlayField.hasMatches = true;
    } else if (code.equals("56*")) {
      if (game != null && cheatsEnabled) {
        // Completes the current stage through that stage's own completion call.
        switch (Game.stage) {
          case 0:
            FirstStage.complete();
            break;
          case 1:
            PlayField.triggerGameOver();
            break;
          case 2:
            ThirdStage.complete();
            break;
          default:
            break;
        }
      }
    } else if (code.equals("2037*")) {
      if (game != null && cheatsEnabled) {
        switch (Game.stage) {
          case 1:
            PlayField.energy = PlayField.maxEnergy - 1;
            break;
          case 2:
            // The sums are shifted into fixed point only at the end, because << binds more loosely
            // than + and -. Example: position 1000 and tileSize 16 give goalY (1000 - 64 - 8 + 16)
            // << 10 = 944 * 1024.
            ThirdStage.goalY = Game.actors[1].position - (Game.tileSize << 2)
                - (Game.tileSize >> 1) + 16 << 10;

            ThirdStage.scrollY = Game.actors[1].position - (Game.tileSize << 2) << 10;
            break;
          default:
            break;
        }
      }
    } else if (code.equals("1983*")) {
      // Unlocks every level of all three stages, saves, and rebuilds the level menu; in trial mode
      // nothing happens.
      if (cheatsEnabled && !trialMode) {
        for (int i = 0; i < 14; i++) {
          unlockedSlots[1][i] = true;
        }

        for (int i = 0; i < 14; i++) {
          unlockedSlots[2][i] = true;
        }

        for (int i = 0; i < 14; i++) {
          unlockedSlots[0][i] = true;
        }

        saveRecords();
        hasUnlocks = true;
        menuPage = createMenu(10, mainMenu);
      }
    } else if (code.equals("363*")) {
      if (cheatsEnabled && game != null) {
        // Works only in a running, unpaused stage 2 game that is not over. Setting level 13 before
        // completing the stage makes finishLevel clear the save point and, after its increment,
        // leads to the final pages.
        if (!Game.paused) {
          if (!Game.levelOver) {
            if (Game.stage == 2) {
              currentLevel = 13;
              onCheatCode("56*");
            }
          }
        }
      }
    }
  }

  /**
   * Arms a fade without drawing anything: a fade-in starts at step 0 and counts up, and a fade-out
   * starts at 7 and counts down. fadeActive is cleared so that paintOverlay draws the strip fade.
   */
  private final void setFadeState(boolean fadeInMode) {
    fadeActive = false;
    if (fadeInMode) {
      fadingIn = true;
      fadeStep = 0;
      return;
    }

    fadingOut = true;
    fadeStep = 7;
  }

  /**
   * Runs a blocking fade: eight repaints 30 ms apart walk fadeStep through all eight values. A
   * fade-in gets one extra repaint without strips, while a fade-out ends on the fully black step
   * 0.
   */
  public final void fade(boolean animated) {
    setFadeState(animated);

    for (int frame = 0; frame < 8; frame++) {
      repaintNow();
      try {
        Thread.sleep(30);
      } catch (Exception ignore) {
      }
    }

    if (animated) {
      repaintNow();
    }
  }

  /**
   * Draws the wait text over a black screen in screen coordinates. The original translation is
   * not restored.
   */
  public static final void paintWaitScreen() {
    int origTX = graphics.getTranslateX();
    int origTY = graphics.getTranslateY();

    graphics.translate(-origTX, -origTY);
    graphics.setColor(0);

    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(0xFFFFFF);
    graphics.drawString(texts[31], screenWidth / 2, screenHeight / 2, 17);
  }

  /**
   * Paints everything on top of the page: the cheat message, the wait screen, the loading bar and
   * the fade. It also advances the blink and fade state, so each call is one animation step.
   */
  public final void paintOverlay() {
    if (cheatsEnabled) {
      // Each passed 200 ms deadline flips visibility; after 11 phases nothing more is drawn.
      if (messageStep < 11) {
        if (currentTimeMillis() < messageUntil) {
          if (messageVisible) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            TextRenderer.drawString(0, messageText, screenWidth >> 1, screenHeight >> 1, 17);
          }
        } else {
          messageStep = (byte) (messageStep + 1);
          messageUntil = currentTimeMillis() + 200;
          messageVisible = !messageVisible;
        }
      }
    }

    if (screenMode == -10) {
      paintWaitScreen();
      return;
    }

    if (drawPending) {
      // During loading (appState -1) the bar sits on the bottom edge; in menus or while a game
      // loads it is raised 16 pixels and drawn in screen coordinates.
      if (appState == -1) {
        Image bar = GMIDlet.images[3];
        paintProgressBar(0, screenHeight - bar.getHeight(),
            progressPercent);
      } else if (appState == 2 || gameState == 4) {
        int tx = graphics.getTranslateX();

        int ty = graphics.getTranslateY();
        graphics.translate(-tx, -ty);
        int loadingBarY = screenHeight - 16;

        Image bar = GMIDlet.images[3];
        loadingBarY -= bar.getHeight();

        paintProgressBar(0, loadingBarY, progressPercent);
        pointerSprites.paint(16, screenHeight - 5);
        graphics.translate(tx, ty);
      }
    }

    if (fadeActive) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, screenWidth, screenHeight);

      // Tiles images[17] over a 16-pixel grid.
      for (int x = 0; x < screenWidth; x += 16) {
        for (int y = 0; y < screenHeight; y += 16) {
          graphics.drawImage(GMIDlet.images[17], x, y, 20);
        }
      }
    } else if (fadingIn || fadingOut) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, screenWidth, screenHeight);

      graphics.setColor(0);
      // Step 0 is fully black; otherwise each 8-row band keeps 8 - fadeStep black rows, so step 3
      // leaves 5 black rows per band.
      if (fadeStep == 0) {
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      } else {
        for (int y = 0; y < screenHeight; y += 8) {
          graphics.fillRect(0, y, screenWidth, 8 - fadeStep);
        }
      }

      // Moves one step per paint; leaving the range 0 to 7 in either direction ends the fade.
      if (!fadeActive) {
        fadeStep = (byte) (fadeStep + (fadingIn ? 1 : -1));
      }

      if (fadeStep >= 8 || fadeStep < 0) {
        fadingIn = false;
        fadingOut = false;
      }
    }

    // A paused game under a tiled fade is refreshed on each paint.
    if (Game.paused) {
      if (fadeActive) {
        if (game != null) {
          game.refresh();
        }
      }
    }
  }

  // linear congruential generator with the java.util.Random constants
  private static int nextRandom(int bits) {
    // Keeps the low 48 bits of the state and returns its top bits, shifting by 48 - bits: bits 8
    // gives 0 to 255, and bits 31 gives a non-negative int.
    randomSeed = randomSeed * 0x5DEECE66DL + 0xBL &
        0xFFFFFFFFFFFFL;
    return (int) (randomSeed >>> 48 - bits);
  }

  /**
   * Returns a value from 0 to 2^bits - 1.
   */
  public static final int randomBits(int bits) {
    return nextRandom(bits);
  }

  public static final int randomRange(int min, int max) {
    // Takes 31 non-negative random bits modulo the span, giving min to max inclusive. Example: min
    // and max both -4096 give a span of 1, so the result is always -4096.
    return min + nextRandom(31) % (max - min + 1);
  }

  public static final void spawnParticle(byte kind, int x, int y,
                                         int minDx, int maxDx, int minDy, int maxDy, int minLife, int maxLife,
                                         boolean useGravity) {

    // Fills the next ring slot, overwriting whatever was there. Inputs are in pixels and ticks;
    // position and velocity bounds are shifted into fixed point before the random pick, so
    // velocities vary in steps of 1/1024 pixel.
    particleX[particleIndex] = x << 10;
    particleY[particleIndex] = y << 10;
    particleDx[particleIndex] = randomRange(minDx << 10, maxDx << 10);
    particleDy[particleIndex] = randomRange(minDy << 10, maxDy << 10);
    particleKind[particleIndex] = kind;
    // Life is cast to byte, so life ranges must stay within 127 ticks.
    particleLife[particleIndex] = (byte) randomRange(minLife, maxLife);
    particleFlag[particleIndex] = useGravity;

    particleIndex += 1;
    if (particleIndex >= PARTICLE_POOL_SIZE) {
      particleIndex = 0;
    }
  }

  /**
   * Moves each live particle by its velocity, adds gravity when flagged, and counts its life down;
   * slots of kind 0 are skipped and their life is not counted down.
   */
  public static final void updateParticles() {
    for (int slot = PARTICLE_POOL_SIZE - 1; slot >= 0; slot--) {
      int life = particleLife[slot];

      byte particleType = particleKind[slot];
      if (life > 0) {
        if (particleType != 0) {
          particleX[slot] = particleX[slot] + particleDx[slot];
          particleY[slot] = particleY[slot] + particleDy[slot];
          if (particleFlag[slot]) {
            particleY[slot] = particleY[slot] + 3072;
          }

          particleLife[slot] = (byte) (particleLife[slot] - 1);
        }
      }
    }
  }

  // marks the grid cells around each damage text so they get redrawn
  public static final void markParticleCells() {
    // Damage texts sit on a 20-pixel board grid with columns 0 to 6, and negative rows are clamped
    // to 0. Example: text 45 pixels right of and 70 below the board origin is column 2, row 3,
    // which marks rows 2 to 4 of column 2 and rows 2 and 4 of columns 1 and 3.
    for (int slot = PARTICLE_POOL_SIZE - 1; slot >= 0; slot--) {
      if (particleLife[slot] > 0 && particleKind[slot] >= 122) {
        int column = ((particleX[slot] >> 10) - PlayField.boardX) / 20;
        int row = ((particleY[slot] >> 10) - PlayField.boardY) / 20;
        boolean[] cells = PlayField.dirtyCells[column];
        if (row < 0) {
          row = 0;
        }
        cells[row] = true;
        if (row < 6) {
          cells[row + 1] = true;
          if (column > 0) {
            PlayField.dirtyCells[column - 1][row + 1] = true;
          }
          if (column < 6) {
            PlayField.dirtyCells[column + 1][row + 1] = true;
          }
          if (row > 0) {
            cells[row - 1] = true;
            if (column > 0) {
              PlayField.dirtyCells[column - 1][row - 1] = true;
            }
            if (column < 6) {
              PlayField.dirtyCells[column + 1][row - 1] = true;
            }
          }
        }
        if (row > 0) {
          cells[row - 1] = true;
          if (column > 0) {
            PlayField.dirtyCells[column - 1][row - 1] = true;
          }
          if (column < 6) {
            PlayField.dirtyCells[column + 1][row - 1] = true;
          }
        }
      }
    }
  }

  /**
   * Draws live particles in screen coordinates with a full-screen clip: dots as 2x2 squares and
   * damage texts as centered numbers.
   */
  public static final void paintParticles(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.translate(-g.getTranslateX(), -g.getTranslateY());

    for (int slot = PARTICLE_POOL_SIZE - 1; slot >= 0; slot--) {
      int life = particleLife[slot];
      int damageSlot = -1;

      byte particleType = particleKind[slot];
      if (life <= 0) {
        continue;
      }

      if (particleType == 0) {
        continue;
      }

      // Every kind of 122 or above draws as text, and the amount above 122 selects the
      // damageValues slot.
      if (particleType >= 122) {
        damageSlot = particleType - 122;
        particleType = 122;
      }

      switch (particleType) {
        case 1: {
          g.setColor(0xFFFFFF);
          g.fillRect(particleX[slot] >> 10,
              particleY[slot] >> 10, 2, 2);
          break;
        }
        case 2: {
          g.setColor(6590500);
          g.fillRect(particleX[slot] >> 10,
              particleY[slot] >> 10, 2, 2);
          break;
        }
        case 122: {
          // Subtracting dy cancels the rise that updateParticles adds, so with one paint per
          // update the number holds still for its last ten ticks.
          if (particleLife[slot] <= 10) {
            particleY[slot] -= particleDy[slot];
          }

          TextRenderer.drawString(0, Integer.toString(damageValues[damageSlot]),
              particleX[slot] >> 10, particleY[slot] >> 10, 17);
          break;
        }
        default:
          break;
      }
    }
  }

  /**
   * Stores the value in the next of five slots and spawns a text particle that rises 4 pixels per
   * tick for 20 ticks. A sixth call reuses the first slot, so an older text that is still alive
   * then shows the new value.
   */
  public static final void spawnDamageText(int x, int y, int value) {
    damageValues[damageIndex] = (short) value;
    spawnParticle((byte) (122 + damageIndex),
        x, y, 0, 0, -4, -4, 20, 20, false);

    damageIndex = (byte) (damageIndex + 1);
    if (damageIndex >= 5) {
      damageIndex = 0;
    }
  }

  public static final int currentTimeMillis() {
    // Truncated to int; messageUntil holds values produced by this method.
    return (int) System.currentTimeMillis();
  }

  public static final void sleepMillis(int millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception ignore) {
    }
  }

  /**
   * Ends the current stage. Particles are cleared; with updateProgress the stages are reset and,
   * in story mode, the save point moves past the finished stage and is saved. Story mode then goes
   * to the next stage, the hint page before stage 2, or the level-complete page; other modes
   * return to the level menu.
   */
  public final void finishLevel(boolean updateProgress) {
    Game.paused = false;

    for (int slot = PARTICLE_POOL_SIZE - 1; slot >= 0; slot--) {
      particleLife[slot] = 0;
    }

    if (updateProgress) {
      FirstStage.target = null;

      FirstStage.targetIndex = -1;
      FirstStage.reset();

      PlayField.release();
      ThirdStage.reset();

      if (Game.mode == 1) {
        // The save point becomes the next stage of the same level, so finishing stage 1 of level 5
        // stores level 5, stage 2.
        lastSlot = (byte) currentLevel;
        lastSubSlot = (byte) (Game.stage + 1);

        // After the last stage the save point moves to stage 0 of the next level, and outside
        // trial mode the level is unlocked in all three lists; trial mode, and any level of 13 or
        // above, clear the save point instead.
        if (Game.stage == 2) {
          lastSlot = (byte) (currentLevel + 1);
          lastSubSlot = 0;

          if (trialMode) {
            lastSlot = -1;
            lastSubSlot = -1;
          }

          if (!trialMode) {
            unlockedSlots[1][currentLevel] = true;
            unlockedSlots[2][currentLevel] = true;
            unlockedSlots[0][currentLevel] = true;

            hasUnlocks = true;
          }

          if (currentLevel >= 13) {
            lastSlot = -1;
            lastSubSlot = -1;
          }
        }

        saveRecords();
        menuPage = createMenu(10, mainMenu);
      }
    }

    if (Game.mode == 1) {
      Game.stage = (byte) (Game.stage + 1);
      // Stage 3 means the level is done. The page is built before currentLevel is increased, so
      // its level sprite animation is the finished level plus one.
      if (Game.stage == 3) {
        if (game != null) {
          game.stop();
        }

        appState = 2;
        gameState = 3;
        showMenu(createMenu(17, menuPage));

        screenMode = 4;
        currentLevel += 1;
        return;
      }

      // Stage 2 starts behind hint page 16, whose action 56 starts the game.
      if (Game.stage == 2) {
        if (game != null) {
          game.stop();
        }

        appState = 2;
        gameState = 3;

        screenMode = 1;
        loadBackgroundForMode();
        showMenu(createMenu(16, menuPage));
        return;
      }

      // Stage 1 follows directly: a new Game is started here, with progress reset to 0 and
      // gameState set to 5.
      drawPending = true;
      showMenu(createMenu(5, null));
      setProgress(0);

      if (game != null) {
        game.stop();
      }

      game = new Game(this);
      game.start();
      drawPending = false;
      gameState = 5;
      return;
    }

    // Outside story mode, play returns to the level menu after Audio.play(0).
    Audio.play(0);
    appState = 2;
    showMenu(menuPage);
  }

  /**
   * Writes 212 bytes: the save level and stage, then 14 pairs of unlock flag and score for stage
   * 1, then for stage 2, then for stage 0. loadProgress reads in the same order, so the two must
   * change together.
   */
  public final void saveProgress(DataOutputStream stream) throws Exception {
    stream.write(lastSlot);
    stream.write(lastSubSlot);

    for (int subSlot = 0; subSlot < 14; subSlot++) {
      stream.writeBoolean(unlockedSlots[1][subSlot]);
      stream.writeInt(slotScores[1][subSlot]);
    }

    for (int subSlot = 0; subSlot < 14; subSlot++) {
      stream.writeBoolean(unlockedSlots[2][subSlot]);
      stream.writeInt(slotScores[2][subSlot]);
    }

    for (int subSlot = 0; subSlot < 14; subSlot++) {
      stream.writeBoolean(unlockedSlots[0][subSlot]);
      stream.writeInt(slotScores[0][subSlot]);
    }
  }

  public final void loadProgress(DataInputStream stream) throws Exception {
    lastSlot = stream.readByte();
    lastSubSlot = stream.readByte();

    // A stored level of 14 or more is not a valid save point and clears both fields.
    if (lastSlot >= 14) {
      lastSlot = -1;
      lastSubSlot = -1;
    }

    for (int subSlot = 0; subSlot < 14; subSlot++) {
      unlockedSlots[1][subSlot] = stream.readBoolean();
      if (unlockedSlots[1][subSlot]) {
        // Any single unlocked level in any stage sets hasUnlocks.
        hasUnlocks = true;
      }

      slotScores[1][subSlot] = stream.readInt();
    }

    for (int subSlot = 0; subSlot < 14; subSlot++) {
      unlockedSlots[2][subSlot] = stream.readBoolean();
      if (unlockedSlots[2][subSlot]) {
        hasUnlocks = true;
      }

      slotScores[2][subSlot] = stream.readInt();
    }

    for (int subSlot = 0; subSlot < 14; subSlot++) {
      unlockedSlots[0][subSlot] = stream.readBoolean();
      if (unlockedSlots[0][subSlot]) {
        hasUnlocks = true;
      }

      slotScores[0][subSlot] = stream.readInt();
    }

    // The total is recomputed from the scores just read.
    updateTotalScore();
  }

  /**
   * Sums all 42 scores into a long, so the total cannot overflow int.
   */
  public static final void updateTotalScore() {
    totalScore = 0L;
    for (int slot = 0; slot < 14; slot++) {
      totalScore += slotScores[2][slot];
      totalScore += slotScores[1][slot];
      totalScore += slotScores[0][slot];
    }
  }

  /**
   * Paints the page background. On any page but menuPage, hint and level-complete modes
   * (screenMode 0 and above) get the bar, the gradient and a framed dialog; otherwise the menu
   * background is drawn, shaped by the page flags.
   */
  public final void paintBackground() {
    // The main menu always uses the plain background, except while the wait screen is up.
    if (currentMenu == mainMenu) {
      if (screenMode != -10) {
        screenMode = -1;
      }
    }

    if (screenMode == -10) {
      return;
    }

    if (screenMode >= 0) {
      if (currentMenu != menuPage) {
        if (screenMode != 4) {
          graphics.setColor(11743877);
          graphics.fillRect(0, screenHeight - 16, screenWidth, 16);

          Image bar = GMIDlet.images[3];
          int barY = screenHeight - 16;
          barY -= bar.getHeight();
          int barW = GMIDlet.images[3].getWidth();

          for (int x = 0; x < screenWidth; x += barW) {
            graphics.drawImage(GMIDlet.images[3], x, barY, 20);
          }

          // Band height rounds up so that eight bands cover everything above the bar: barY 250
          // gives 250 / 8 = 31, and 31 * 8 = 248 < 250, so the bands are 32 high.
          int bandHeight = barY;
          int bandCount = bandColors.length;
          if ((bandHeight / bandCount) * bandCount < bandHeight) {
            bandHeight = (bandHeight / bandCount) + 1;
          } else {
            bandHeight = bandHeight / bandCount;
          }

          int gradientTotal = bandCount;
          while (--gradientTotal >= 0) {
            graphics.setColor(bandColors[gradientTotal]);
            graphics.fillRect(0, barY - bandHeight, screenWidth, bandHeight);

            barY -= bandHeight;
            if (screenMode != 3) {
              pointerSprites.paint(16, screenHeight - 5);
            }
          }
        }

        // Dialog height is the item count times the line height plus 102, so 3 lines of 20 give
        // 162.
        int dialogHeight = currentMenu.items.size();
        dialogHeight *= TextRenderer.lineHeight(2);
        dialogHeight += 102;

        switch (screenMode) {
          case 0:
          case 3:
          case 5: {
            // Mode 3 with no hint overlay, and mode 5, show images[8] centered instead of a frame.
            if (screenMode == 3 && hintState == -1 ||
                screenMode == 5) {

              graphics.drawImage(GMIDlet.images[8], screenWidth >> 1,
                  (screenHeight >> 1) - 12, 3);
            } else {
              if (currentMenu.items.size() > 0) {
                paintFrame(0, 0, screenWidth, dialogHeight);
              }
            }
            break;
          }

          case 1: {
            if (lastKeyCode == -3 || lastKeyCode == 52) {
              blinkFlag = true;
            }

            if (lastKeyCode == -4 || lastKeyCode == 54) {
              blinkFlag = false;
            }

            blinkFlag = randomBits(8) > 128;

            if (currentMenu.items.size() > 0) {
              paintFrame(0, 0, screenWidth, dialogHeight);
            }
            break;
          }

          case 2: {
            if (currentMenu.items.size() > 0) {
              paintFrame(0, 0, screenWidth, dialogHeight);
            }
            break;
          }

          // Level-complete screen: a solid fill, images[8] centered and the animated level sprite;
          // drawPending is cleared so that no loading bar covers it.
          case 4: {
            drawPending = false;
            graphics.setColor(15910772);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(GMIDlet.images[8], (screenWidth >> 1) + 2,
                (screenHeight >> 1) - 2, 3);
            Game.levelSprite.nextFrame();
            Game.levelSprite.paint((screenWidth >> 1) - 5, (screenHeight >> 1) + 11);
            break;
          }

          default:
            break;
        }

        if (screenMode > -1) {
          if (screenMode != 4) {
            // hintState 0 draws images[15] and hintState 1 draws images[16] at the top left.
            if (hintState > -1) {
              int hintImage = 15;
              if (hintState == 1) {
                hintImage += 1;
              }

              graphics.drawImage(GMIDlet.images[hintImage], 0, 0, 20);
            }
          }
        }
        return;
      }
    }

    // Flags 5 mark the loading page, which gets a solid fill and a frame that ends just above the
    // bar.
    if (currentMenu.flags == 5) {
      graphics.setColor(16765951);

      graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    graphics.setColor(11743877);
    graphics.fillRect(0, screenHeight - 16, screenWidth, 16);

    Image bar = GMIDlet.images[3];
    int barY = screenHeight - 16;
    barY -= bar.getHeight();

    int barW = GMIDlet.images[3].getWidth();
    for (int x = 0; x < screenWidth; x += barW) {
      graphics.drawImage(GMIDlet.images[3], x, barY, 20);
    }

    // The gradient starts one row below the top of the bar and covers the space above the bar
    // minus half the logo height plus 2, in whole bands rounded down. Example: barY 264 and a logo
    // 60 high give 264 - 30 + 2 = 236, so bands are 29 rows high.
    int barOffset = barY;
    int skyEnd = barY + 1;
    int skyHeight = screenHeight - 16;
    skyHeight -= GMIDlet.images[3].getHeight();

    skyHeight -= GMIDlet.images[0].getHeight() >> 1;
    skyHeight += 2;

    int bandHeight = skyHeight;
    int bandCount = bandColors.length;
    bandHeight /= bandCount;

    int gradientTotal = bandCount;
    while (--gradientTotal >= 0) {
      graphics.setColor(bandColors[gradientTotal]);
      graphics.fillRect(0, skyEnd - bandHeight, screenWidth, bandHeight);
      skyEnd -= bandHeight;
    }

    // Flags 256 mark hint pages, which get a fill above the bar and a frame around it.
    if (currentMenu.flags != 256) {
      if (currentMenu.flags == 5) {
        int dialogHeight = screenHeight - 16;
        dialogHeight -= GMIDlet.images[3].getHeight();

        dialogHeight -= 1;
        paintFrame(0, 0, screenWidth, dialogHeight);
      }
    } else {
      graphics.setColor(16738182);

      graphics.fillRect(0, 0, screenWidth, barOffset);
      paintFrame(0, 0, screenWidth, barOffset);
    }
  }

  /**
   * Loads images[8] for screen modes 3 and 4, and mode 4 also builds the level sprite at animation
   * currentLevel + 1. Other modes load nothing here, and an IOException leaves images[8] as it
   * was.
   */
  private void loadBackgroundForMode() {
    String bgFile = "/bgc1";
    boolean fastLoad = false;
    switch (screenMode) {
      case 3: {
        bgFile = "/bgc0";
        fastLoad = true;
        break;
      }
      case 4: {
        fastLoad = true;
        bgFile = "/bgc3";
        Game.levelSprite = Game.createSprite(Game.levelSpriteId);
        Sprite.loadImages();
        Game.levelSprite.setAnimation(currentLevel + 1);
        break;
      }
      default:
        break;
    }

    if (fastLoad) {
      try {
        DataInputStream stream = new DataInputStream(
            getClass().getResourceAsStream(bgFile));
        GMIDlet.loadImage(stream, 8);
        stream.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Frees images[8] and releases, by id, every stage sprite that exists, before the screen
   * changes.
   */
  private void releaseSprites() {
    GMIDlet.images[8] = null;

    if (Game.mainSprite != null) {
      Sprite.release(Game.mainSprite.id);
    }
    if (Game.extraSprite != null) {
      Sprite.release(Game.extraSprite.id);
    }
    if (ThirdStage.sprite != null) {
      Sprite.release(ThirdStage.sprite.id);
    }
    if (PlayField.statusSprite != null) {
      Sprite.release(PlayField.statusSprite.id);
    }
    if (FirstStage.sprite != null) {
      Sprite.release(FirstStage.sprite.id);
    }
  }

  /**
   * Draws a framed panel: fills the inside, places the corner sprites, then draws shaded lines
   * along the four edges between the corners. Corners use transform 1 on the left and 3 on the
   * right, and frame row 0 at the top and 1 at the bottom.
   */
  public final void paintFrame(int x, int y, int w, int h) {
    graphics.setColor(16378049);
    graphics.fillRect(x + 7, y + 6, w - 14, h - 14);

    frameSprites.transform = 1;
    frameSprites.setFrame(0, 0);

    frameSprites.paint(x, y);
    frameSprites.transform = 3;
    frameSprites.setFrame(0, 0);

    frameSprites.paint(x + w, y);
    frameSprites.transform = 1;
    frameSprites.setFrame(0, 1);

    frameSprites.paint(x, y + h);
    frameSprites.transform = 3;
    frameSprites.setFrame(0, 1);

    frameSprites.paint(x + w, y + h);
    // Set back to the top-left piece before the frame size is read, so getFrameWidth and
    // getFrameHeight measure that piece.
    frameSprites.transform = 1;
    frameSprites.setFrame(0, 0);

    int vx = x + frameSprites.getFrameWidth();

    int vx2 = x + w - frameSprites.getFrameWidth();

    graphics.setColor(13714624);
    graphics.drawLine(vx, y + 6 - 3, vx2, y + 6 - 3);

    graphics.setColor(14243764);
    graphics.drawLine(vx, y + 6 - 2, vx2, y + 6 - 2);

    graphics.setColor(16378049);
    graphics.drawLine(vx, y + 6 - 1, vx2, y + 6 - 1);

    graphics.setColor(6889829);
    graphics.drawLine(vx, y + h + 6 - 8 - 1, vx2, y + h + 6 - 8 -
        1);

    graphics.setColor(10236311);
    graphics.drawLine(vx, y + h + 6 - 8 - 2, vx2, y + h + 6 - 8 -
        2);

    graphics.setColor(13714624);
    graphics.drawLine(vx, y + h + 6 - 8 - 3, vx2, y + h + 6 - 8 -
        3);

    graphics.setColor(16378049);

    graphics.fillRect(vx, y + h + 6 - 8 - 6, vx2 - vx, 3);

    int vy = y + frameSprites.getFrameHeight();

    int vy2 = y + h - frameSprites.getFrameHeight();

    graphics.setColor(6889829);
    graphics.drawLine(x + 7 - 5, vy, x + 7 - 5, vy2);

    graphics.setColor(10236311);
    graphics.drawLine(x + 7 - 4, vy, x + 7 - 4, vy2);

    graphics.setColor(13714624);
    graphics.drawLine(x + 7 - 3, vy, x + 7 - 3, vy2);

    graphics.setColor(14243764);
    graphics.drawLine(x + 7 - 2, vy, x + 7 - 2, vy2);

    graphics.setColor(16378049);
    graphics.drawLine(x + 7 - 1, vy, x + 7 - 1, vy2);

    graphics.setColor(6889829);
    graphics.drawLine(x + w + 7 - 7 - 3, vy, x + w + 7 - 7 - 3, vy2);

    graphics.setColor(10236311);
    graphics.drawLine(x + w + 7 - 7 - 4, vy, x + w + 7 - 7 - 4, vy2);

    graphics.setColor(13714624);
    graphics.drawLine(x + w + 7 - 7 - 5, vy, x + w + 7 - 7 - 5, vy2);

    graphics.setColor(14243764);
    graphics.drawLine(x + w + 7 - 7 - 6, vy, x + w + 7 - 7 - 6, vy2);

    graphics.setColor(16378049);
    graphics.drawLine(x + w + 7 - 7 - 7, vy, x + w + 7 - 7 - 7, vy2);
  }

  /**
   * Tiles barBg across the full width, then tiles bar up to the given percent of the screen width,
   * clipping the last partial tile. Example: width 240 at 37 percent fills 88 pixels.
   */
  private void paintProgressBar(int barX, int barY, int barPercent) {
    Image bar = GMIDlet.images[3];

    Image barBg = GMIDlet.images[4];
    int barW = bar.getWidth();

    int barH = bar.getHeight();

    int percentW = 0;
    if (barPercent > 0) {
      percentW = percentW + screenWidth * barPercent / 100;
    } else if (barPercent == 100) {
      percentW = screenWidth;
    }

    for (int x2 = barX; x2 < screenWidth; x2 += barBg.getWidth()) {
      graphics.drawImage(barBg, x2, barY, 20);
    }

    for (int x2 = barX; x2 < percentW; x2 += barW) {
      if (x2 + barW > percentW) {
        // The clip is reset to the full screen afterwards, not to whatever clip was set before.
        graphics.setClip(x2, barY, percentW - x2, barH);
        graphics.drawImage(bar, x2, barY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      } else {
        graphics.drawImage(bar, x2, barY, 20);
      }
    }
  }

  /**
   * Repaints at once with the bar enabled; at 100 or more the bar is switched off again after that
   * repaint.
   */
  public final void setProgress(int percent) {
    progressPercent = percent;
    drawPending = true;
    repaintNow();
    if (percent >= 100) {
      drawPending = false;
    }
  }

  /**
   * Advances one hint step on story-mode hint screens. Below the limit it shows the next hint from
   * hintSteps[screenMode] and labelsPrimary[stepCounter]; at the limit it clears the page.
   */
  private void addHintLine(MenuPage c, int lastStep) {
    // Outside story mode the page is left unchanged.
    if (Game.mode != 1) {
      return;
    }

    c.flags |= 0x40000;
    c.flags |= 0x20000;

    // The counter moves first, so its new value is both the limit check and the labelsPrimary
    // index. Example on page 18: building moves 10 to 11 and shows label 11 with hintSteps[2][0],
    // a press shows label 12 with hintSteps[2][1], and the next press reaches 13 and clears the
    // page.
    stepCounter += 1;
    if (stepCounter < lastStep) {
      hintState = hintSteps[screenMode][hintIndex];
      hintIndex = (byte) (hintIndex + 1);

      c.items.removeAllElements();
      // A negative entry gives a step with no text line.
      if (hintState >= 0) {
        c.addText(2, labelsPrimary[stepCounter]);
      }

      c.layout();
      return;
    }

    // At the limit the page is emptied without layout; the caller sees stepCounter at the limit
    // and moves on.
    c.items.removeAllElements();
  }
}
