import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends GameHarness {

    /** Job 1: the emulator starts the MIDlet, which shows its canvas; the logo leads to the menu. */
    @Test
    public void logoLeadsToMainMenuAfterAKey() throws Exception {
        AdventureCanvas shown = (AdventureCanvas) Display.getDisplay(startGame()).getCurrent();
        for (int i = 0; i < 100 && !(shown.state == 1 && shown.subState == 2 && shown.frameCount >= 5); i++) {
            Thread.sleep(50);
        }
        assertEquals("the title waits for a key", 2, shown.subState);
        shown.keyPressed(SELECT);
        for (int i = 0; i < 100 && shown.state != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, shown.state);
    }
}
