/*
 * Tests saving in a cottage, clearing a stage, continuing, and the SaveStore and SaveMenu helpers
 * beneath them. Each slot is a record store named Wood plus the slot number, with its data in
 * record 1, which the helper record reads straight from the store. Stores written here survive new
 * canvases within a test, because the harness deletes them only before each test. drawnAt checks
 * what the lists show without knowing colours.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 7 to 9: saving in a cottage, clearing a stage and continuing a saved game. */
public class SaveTest extends GameHarness {

    /**
     * Opens without creating, so a missing store makes this throw rather than return empty data.
     */
    byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** True when text stands at x, y: drawing it there again changes no pixel. */
    boolean drawnAt(int x, int y, String text) {
        // Each character is taken as a 7 by 10 pixel cell, so the text is read as one block
        // text.length() * 7 pixels wide.
        int[] before = new int[text.length() * 70];
        int[] after = new int[before.length];
        screen.getRGB(before, 0, text.length() * 7, x, y, text.length() * 7, 10);
        canvas.sprites.drawText(screen.getGraphics(), x, y, text);
        screen.getRGB(after, 0, text.length() * 7, x, y, text.length() * 7, 10);
        return java.util.Arrays.equals(before, after);
    }

    void walkRightUntilState(int state) {
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 60 && canvas.state != state; i++) {
            frame();
        }
        canvas.keyReleased(RIGHT);
    }

    /** Job 7: the cottage opens the save list; a slot and a typed name are saved, and play goes on. */
    @Test
    public void cottageSavesToTheChosenSlot() throws Exception {
        toPlay();
        walkRightUntilState(11);
        // The first cottage reached on stage 0 is not the top one, so it opens the save list
        // without a stage clear.
        assertFalse(canvas.levelCleared);
        assertTrue(until(11, 3, 30));
        assertEquals("the cursor starts after the saved slots", 0, canvas.selection);
        frames(2);
        // Slot 1 is empty because the harness cleared every store, and its text must stay readable
        // under the cursor.
        assertTrue("the selected slot stays readable", drawnAt(19, 9, "1.empty"));
        tap(SELECT);
        frame();
        assertEquals(5, canvas.subState);
        // DOWN steps the first letter to B, RIGHT moves on, two DOWNs step the second letter twice
        // to C, and the untouched third letter stays A, giving BCA.
        tap(DOWN);
        tap(RIGHT);
        tap(DOWN);
        tap(DOWN);
        tap(SOFT_RIGHT);
        assertTrue(until(6, 10, 30));
        assertEquals("BCA", canvas.playerName);

        // The 47-byte record, as checked here and in the date test: year, month and day ints at 0,
        // 4 and 8, three name bytes at 12, then big-endian ints with scrollX at 19, hero x at 23
        // and the stage at 35.
        byte[] saved = record("Wood0");
        assertEquals(47, saved.length);
        assertEquals("BCA", new String(saved, 12, 3));
        assertEquals("scrollX", -72, SaveStore.readIntAt(saved, 19));
        assertEquals("hero x", canvas.hero.posX, SaveStore.readIntAt(saved, 23));
        assertEquals("stage", 0, SaveStore.readIntAt(saved, 35));
        assertEquals(-72, canvas.level.scrollX);
        assertEquals(0, canvas.stage);
    }

    /** Job 8: the top cottage tallies the stage into the total, then the next stage starts. */
    @Test
    public void stageClearTalliesAndStartsTheNextStage() {
        toPlay();
        // Climbing the vine for 215 frames brings the top row to 207, where walking right reaches
        // the top cottage.
        hold(LEFT, 3);
        tap(UP);
        frames(2);
        hold(UP, 215);
        assertEquals(207, canvas.level.topRow);
        canvas.stageCoins[2] = 2;
        canvas.hero.kills = 1;
        walkRightUntilState(11);
        assertTrue(canvas.levelCleared);
        frame();
        tap(SELECT);
        assertEquals("confirm waits for the tally", 0, canvas.subState);
        frame();
        // One frame later the stage's coins have been added to totalScore and their count cleared.
        assertEquals(400, canvas.totalScore);
        assertEquals(0, canvas.stageCoins[2]);
        frames(30);
        tap(SELECT);
        assertTrue(until(11, 3, 30));
        // From the save list, 5 moves on to loading stage 1, keeping the score and putting the
        // hero back at row 0 with posY 86.
        tap('5');
        assertTrue(until(6, 10, 30));
        assertEquals(1, canvas.stage);
        assertEquals(400, canvas.totalScore);
        assertEquals(0, canvas.level.topRow);
        assertEquals(86, canvas.hero.posY);
        assertEquals("stage 1's map is loaded", 15, canvas.level.tileMap[212][5]);
    }

    /** Saves the running game into slots 0..count-1, then starts the game afresh. */
    void saveSlots(int count) {
        // Every slot gets the same game under the name JOE; the new canvas then drops the running
        // game, so later steps see it only through the stores.
        canvas.playerName = "JOE";
        canvas.saveMenu.loadDate();
        for (int i = 0; i < count; i++) {
            canvas.saveMenu.saveSlot(i);
        }
        canvas = new AdventureCanvas(game);
    }

    /** Job 9: the main menu's continue lists the slots, and a slot brings its game back. */
    @Test
    public void continueResumesTheSavedGame() {
        toPlay();
        // Hero x is set to 70 before saving but comes back as 40, while row 10, scrollX -40, the
        // stage and the score come back as set and posY resets to 86.
        canvas.level.topRow = 10;
        canvas.level.scrollX = -40;
        canvas.hero.posX = 70;
        canvas.stage = 3;
        canvas.totalScore = 1234;
        saveSlots(1);
        toMainMenu();
        tap('2');
        assertTrue(until(2, 2, 30));
        assertEquals(1, canvas.menuCount);
        tap(SELECT);
        assertTrue(until(6, 10, 30));
        assertEquals(3, canvas.stage);
        assertEquals(1234, canvas.totalScore);
        assertEquals("JOE", canvas.playerName);
        assertEquals(10, canvas.level.topRow);
        assertEquals(-40, canvas.level.scrollX);
        assertEquals(40, canvas.hero.posX);
        assertEquals(86, canvas.hero.posY);
    }

    /** The continue list skips the missing slots both ways and wraps; entry 5 starts a new game. */
    @Test
    public void continueListSelectionWraps() {
        toPlay();
        saveSlots(2);
        toMainMenu();
        tap('2');
        assertTrue(until(2, 2, 30));
        frames(2);
        assertTrue("the selected slot stays readable", drawnAt(19, 9, "1."));
        // With slots 0 and 1 saved, down skips the missing 2 and 3 to entry 4, the new-game entry,
        // then wraps to 0; up walks the same path back.
        int[] down = {1, 4, 0};
        for (int i = 0; i < down.length; i++) {
            tap(DOWN);
            assertEquals(down[i], canvas.selection);
        }
        int[] up = {4, 1, 0};
        for (int i = 0; i < up.length; i++) {
            tap(UP);
            assertEquals(up[i], canvas.selection);
        }
        tap('5');
        assertEquals(4, canvas.state);
    }

    /** The save list pads year (less 2000), month and day to two digits. */
    @Test
    public void saveListPadsTheDate() throws Exception {
        toPlay();
        saveSlots(2);
        int[][] dates = {{2005, 3, 5}, {2026, 11, 12}};
        for (int slot = 0; slot < 2; slot++) {
            // The first three ints of each record are overwritten with a chosen year, month and
            // day and written back as record 1.
            byte[] data = record("Wood" + slot);
            for (int i = 0; i < 3; i++) {
                SaveStore.writeIntAt(data, 4 * i, dates[slot][i]);
            }
            RecordStore store = RecordStore.openRecordStore("Wood" + slot, false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        toMainMenu();
        tap('2');
        assertTrue(until(2, 2, 30));
        String[][] shown = {{"05", "03", "05"}, {"26", "11", "12"}};
        // Columns 34, 51 and 67 hold year, month and day; slot rows start at y 9 and lie 19 pixels
        // apart.
        int[] x = {34, 51, 67};
        for (int slot = 0; slot < 2; slot++) {
            for (int i = 0; i < 3; i++) {
                assertTrue(shown[slot][i], drawnAt(x[i], 9 + slot * 19, shown[slot][i]));
            }
        }
        // Only two year digits are drawn: 2026 shows as 26, never 026.
        assertFalse(drawnAt(34, 28, "026"));
    }

    /** countSlots counts from slot 0 up to the first missing one. */
    @Test
    public void countSlotsStopsAtTheFirstGap() throws Exception {
        toPlay();
        saveSlots(3);
        // Slot 2 still exists, yet the count stops at the gap left by slot 1.
        RecordStore.deleteRecordStore("Wood1");
        assertEquals(1, canvas.saveMenu.countSlots());
    }

    /** SaveStore writes big-endian ints and zero-padded strings, and a missing or empty store is reported. */
    @Test
    public void saveStoreIntsStringsAndMissingStore() throws Exception {
        SaveStore store = canvas.saveStore;
        // Big-endian: bytes 0, 0, 1, 2 read as 1 * 256 + 2 = 258, and -1 writes four 0xFF bytes.
        assertEquals(258, SaveStore.readIntAt(new byte[]{0, 0, 1, 2}, 0));
        byte[] minusOne = new byte[4];
        SaveStore.writeIntAt(minusOne, 0, -1);
        assertEquals(-1, SaveStore.readIntAt(minusOne, 0));
        assertEquals((byte) 0xFF, minusOne[3]);

        assertTrue(store.open("Test", true));
        store.writeInt(70000);
        store.writeString("AB", 3);
        store.saveAndClose();
        byte[] data = record("Test");
        // 70000 is 0x00011170, bytes 0, 1, 17, 112, followed by AB padded with one zero to a width
        // of 3.
        assertArrayEquals(new byte[]{0, 1, 17, 112, 'A', 'B', 0}, data);
        assertTrue(store.open("Test", false));
        assertEquals(70000, store.readInt());
        assertEquals("AB", store.readString(3));
        store.saveAndClose();

        assertFalse(store.storeExists("Missing"));
        assertFalse(store.open("Missing", false));
        RecordStore.openRecordStore("Empty", true).closeRecordStore();
        // A store that exists but holds no record is reported like a missing one.
        assertFalse("a store without a record", store.open("Empty", false));
    }

    /** Name entry: letters cycle through space and '(' to 'z', clear deletes, the cursor stays in the box. */
    @Test
    public void nameEntryCycleDeleteAndCursor() {
        SaveMenu menu = canvas.saveMenu;
        menu.init(82, 9, 21, 10);
        menu.name = "z A";
        // Each step sets the cursor, presses and checks that letter: z goes down to (, space goes
        // down to (, ( goes up to space, space goes up to z, and A goes down to B.
        int[][] steps = {{DOWN, 0, '('}, {DOWN, 1, '('}, {UP, 1, ' '}, {UP, 1, 'z'}, {DOWN, 2, 'B'}};
        for (int i = 0; i < steps.length; i++) {
            menu.cursor = steps[i][1];
            menu.handleKey(steps[i][0]);
            menu.releaseKey();
            assertEquals(steps[i][2], menu.name.charAt(steps[i][1]));
        }
        menu.name = "ABC";
        menu.cursor = 1;
        // CLEAR at cursor 1 removes B, pads the name with a trailing space and moves the cursor
        // back to 0.
        menu.handleKey(CLEAR);
        assertEquals("AC ", menu.name);
        assertEquals(0, menu.cursor);
        menu.handleKey(LEFT);
        assertEquals(0, menu.cursor);
        for (int i = 0; i < 4; i++) {
            menu.handleKey(RIGHT);
        }
        assertEquals("the 21-pixel box holds three letters", 2, menu.cursor);
    }
}
