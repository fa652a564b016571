import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GarooAdventure once in the headless emulator (record store in memory) and gives each test
 * a fresh AdventureCanvas made the way the MIDlet makes it, painted frame by frame into an
 * offscreen 128x128 image.
 */
public abstract class GameHarness {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

    static GarooAdventure game;
    AdventureCanvas canvas;
    Image screen;

    static synchronized GarooAdventure startGame() throws Exception {
        if (game == null) {
            Headless.main(new String[]{"--appclassloader", "system", "GarooAdventure"});
            game = (GarooAdventure) MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && Display.getDisplay(game).getCurrent() == null; i++) {
                Thread.sleep(50);
            }
        }
        return game;
    }

    @Before
    public void newCanvas() throws Exception {
        startGame();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        canvas = new AdventureCanvas(game);
        screen = Image.createImage(128, 128);
    }

    void frame() {
        canvas.paint(screen.getGraphics());
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, painting one frame while it is held. */
    void tap(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }

    /** Holds a key for n frames. */
    void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Paints until state and subState are reached, at most max frames; false if they never are. */
    boolean until(int state, int subState, int max) {
        for (int i = 0; i < max; i++) {
            if (canvas.state == state && canvas.subState == subState) {
                return true;
            }
            frame();
        }
        return canvas.state == state && canvas.subState == subState;
    }

    /** Logo, title and a key: the main menu waiting for input. */
    void toMainMenu() {
        until(1, 2, 50);
        frames(6);
        tap(SELECT);
        until(3, 2, 10);
    }

    /** A new game from the main menu, through the story (skipped) and loading, to play on stage 0. */
    void toPlay() {
        toMainMenu();
        tap(SOFT_LEFT);
        until(6, 1, 10);
        tap(SOFT_RIGHT);
        until(6, 10, 30);
        canvas.hero.random = new java.util.Random(1);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
