import static org.junit.Assert.*;
import org.junit.Test;
public class SmokeTest {
  @Test public void loads() throws Exception {
    GameScreen s = Phone.screen();
    assertNotNull(s.currentMenu);
    System.out.println("W=" + GameScreen.screenWidth + " H=" + GameScreen.screenHeight + " menu " + s.currentMenu.items.size());
  }
}
