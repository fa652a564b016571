/*
 * Checks the end of the last stage, both ways of quitting, and how sounds are cached and played,
 * driving the canvas through the harness. The ending test saves a game set near the top of stage
 * 10 into slot 0 and continues it from a fresh canvas, so the stage is loaded the way a continue
 * loads it. The quit tests set the shared static game to null so that the harness launches the
 * MIDlet again for later tests.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Jobs 14 to 16: the ending, quitting and sound. */
public class EndingTest extends GameHarness {

    /** Job 14: on stage 10, reaching row 211 plays the captions and the credits, then the menu. */
    @Test
    public void stageTenEndingReturnsToMainMenu() {
        toPlay();
        canvas.level.topRow = 205;
        canvas.hero.posX = 83;
        canvas.stage = 10;
        canvas.playerName = "END";
        canvas.saveMenu.saveSlot(0);
        // The new canvas drops the edited fields, so row 205, x 83 and stage 10 reach play only
        // through the saved slot.
        canvas = new AdventureCanvas(game);
        toMainMenu();
        tap('2');
        until(2, 2, 30);
        tap(SELECT);
        assertTrue(until(6, 10, 30));
        assertEquals("stage 10 has no top cottage", 0, canvas.level.tileMap[212][5]);
        // UP is held for at most 20 frames, and holding stops as soon as play leaves state 6.
        canvas.keyPressed(UP);
        for (int i = 0; i < 20 && canvas.state == 6; i++) {
            frame();
        }
        canvas.keyReleased(UP);
        assertEquals(12, canvas.state);
        assertTrue("captions", until(12, 1, 5));
        frames(3);
        // Scans row 56 for its brightest blue channel; a value above 0xC0 there, with pixel (64,
        // 20) black, shows a light caption on a black screen.
        int light = 0;
        for (int x = 0; x < 128; x++) {
            light = Math.max(light, pixel(x, 56) & 0xFF);
        }
        assertTrue("a white caption on black", light > 0xC0 && pixel(64, 20) == 0);
        assertTrue("credits", until(12, 2, 10));
        assertTrue(until(3, 2, 50));
        assertEquals(30, canvas.frameDelay);
    }

    /** Job 15: the main menu's last entry ends the MIDlet. */
    @Test
    public void mainMenuQuitEndsTheMidlet() {
        toMainMenu();
        tap('6');
        frame();
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        game = null;
    }

    /** Job 15: the options' quit ends the MIDlet. */
    @Test
    public void optionsQuitEndsTheMidlet() {
        toPlay();
        tap(SOFT_RIGHT);
        tap('5');
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        game = null;
    }

    /** Job 16: the logo reads every sound once; the title copies the cached music and plays it. */
    @Test
    public void soundsAreCachedCopiedAndPlayed() throws Exception {
        until(1, 2, 50);
        assertEquals(11, canvas.soundBank.sounds.size());
        byte[] music = (byte[]) canvas.soundBank.sounds.get("m_main");
        frames(6);
        assertSame("read once", music, canvas.soundBank.sounds.get("m_main"));
        // soundData is a separate array that holds the same bytes as the cached music.
        assertNotSame(music, canvas.soundData);
        assertArrayEquals(music, canvas.soundData);
        assertTrue(playing());
        canvas.stopSound();
        canvas.muted = 1;
        canvas.loadAndPlay("s_jump", 1);
        assertFalse("muted", playing());
    }

    /**
     * Reads the canvas's private sound field and that object's playing flag by reflection;
     * renaming either field makes this throw.
     */
    boolean playing() throws Exception {
        java.lang.reflect.Field field = AdventureCanvas.class.getDeclaredField("sound");
        field.setAccessible(true);
        Object sound = field.get(canvas);
        field = sound.getClass().getDeclaredField("playing");
        field.setAccessible(true);
        return field.getBoolean(sound);
    }
}
