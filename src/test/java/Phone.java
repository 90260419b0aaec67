import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator's headless device with its records in memory, and one
 * GameScreen loaded through its own loadResources, as the MIDlet's thread does.
 */
final class Phone {
  static GameScreen screen;

  static synchronized GameScreen screen() throws Exception {
    if (screen == null) {
      // The headless device starts before any GameScreen or MIDlet is made.
      Headless.main(new String[0]);
      screen = new GameScreen(new GMIDlet());
      Thread loader = new Thread() {
        public void run() {
          screen.loadResources();
        }
      };
      loader.start();
      // Polls every 20 ms while the loader thread raises progressPercent.
      while (screen.progressPercent < 100) {
        Thread.sleep(20);
      }
      // Select is pressed once loading shows 100%, before waiting for the loader to end.
      screen.keyPressed(-5);
      loader.join();
    }
    return screen;
  }
}
