import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 2, 10 to 12 and 17: the main menu, settings, help, story, and redrawing after an interruption. */
public class MenuTest extends GameHarness {

    /** Job 2: up/down move the cursor, select opens an entry, digits pick one, the left soft key plays. */
    @Test
    public void mainMenuMovesAndChoices() {
        toMainMenu();
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, canvas.selection);
        assertEquals(40, canvas.cursorY);
        tap(SELECT);
        frame();
        assertEquals("entry 3 opens the settings", 9, canvas.state);
        tap(SOFT_LEFT);
        assertTrue(until(3, 2, 5));
        tap('4');
        frame();
        assertEquals("digit 4 opens the help", 8, canvas.state);
        tap(SOFT_LEFT);
        assertTrue(until(3, 2, 5));
        tap(SOFT_LEFT);
        frame();
        assertEquals("the left soft key plays", 6, canvas.state);
    }

    /** The main menu's cursor wraps from the first entry to the last and back. */
    @Test
    public void mainMenuSelectionWraps() {
        toMainMenu();
        tap(UP);
        assertEquals(5, canvas.selection);
        assertEquals(88, canvas.cursorY);
        tap(DOWN);
        assertEquals(0, canvas.selection);
        assertEquals(8, canvas.cursorY);
    }

    /** Job 10: music/effect, sound on/off and speed (fast 30, normal 60, slow 90 ms), then back. */
    @Test
    public void settingsChangeSoundAndSpeed() {
        toMainMenu();
        tap('3');
        frame();
        assertEquals(9, canvas.state);
        frames(15);
        tap(SELECT);
        assertEquals(0, canvas.soundType);
        tap(DOWN);
        tap(SELECT);
        assertEquals(1, canvas.muted);
        tap(DOWN);
        int[] limits = {90, 30, 60};
        for (int i = 0; i < limits.length; i++) {
            tap(SELECT);
            assertEquals(limits[i], canvas.frameDelay);
        }
        tap(DOWN);
        tap(SELECT);
        assertTrue(until(3, 2, 5));
    }

    /** The settings cursor wraps over its four entries. */
    @Test
    public void settingsSelectionWraps() {
        toMainMenu();
        tap('3');
        frames(16);
        tap(UP);
        assertEquals(3, canvas.selection);
        tap(DOWN);
        assertEquals(0, canvas.selection);
    }

    /** Jobs 11 and 12: help has five pages and the story three; paging off either end returns. */
    @Test
    public void helpAndStoryPageBackToTheMenu() {
        int[][] screens = {{'4', 8, 5}, {'5', 10, 3}};
        for (int i = 0; i < screens.length; i++) {
            canvas = new AdventureCanvas(game);
            toMainMenu();
            tap(screens[i][0]);
            frame();
            assertEquals(screens[i][1], canvas.state);
            tap(SOFT_RIGHT);
            tap(SOFT_LEFT);
            tap(SOFT_LEFT);
            assertTrue("back from the first page", until(3, 2, 5));
            tap(screens[i][0]);
            frame();
            for (int page = 1; page < screens[i][2]; page++) {
                tap(SOFT_RIGHT);
                assertEquals(page, canvas.subState);
            }
            tap(SOFT_RIGHT);
            assertTrue("on from the last page", until(3, 2, 5));
        }
    }

    /** Job 17: after an interruption, showNotify makes the next paint draw the screen again. */
    @Test
    public void showNotifyRedraws() {
        toMainMenu();
        tap('4');
        frames(2);
        int page = pixel(64, 60);
        screen.getGraphics().fillRect(0, 0, 128, 128);
        frame();
        assertEquals("a page is painted once", 0, pixel(64, 60));
        canvas.showNotify();
        frame();
        assertEquals(page, pixel(64, 60));
    }
}
