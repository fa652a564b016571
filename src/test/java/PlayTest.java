import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 3 to 6 and 13: a new game, play, pause, the in-game options and game over. */
public class PlayTest extends GameHarness {

    int feetRow() {
        return canvas.level.topRow - (canvas.hero.posY + 24 - 118) / 10;
    }

    /** Job 3: the story runs until skipped, the loading bar fills, and stage 0 starts. */
    @Test
    public void newGameSkipsStoryAndLoadsStageZero() {
        toMainMenu();
        tap(SOFT_LEFT);
        assertTrue(until(6, 1, 10));
        frames(20);
        assertEquals("the story waits for its timeline", 1, canvas.subState);
        tap(SOFT_RIGHT);
        assertEquals(8, canvas.subState);
        assertTrue(until(6, 9, 5));
        frames(3);
        assertTrue("the loading bar is drawn", pixel(40, 62) != 0);
        assertTrue(until(6, 10, 20));
        assertEquals(0, canvas.stage);
        assertEquals(4, canvas.heartCount);
        assertEquals(68, canvas.hero.posX);
        assertEquals(0, feetRow());
        assertEquals("stage 0's map is loaded", 7, canvas.level.tileMap[0][1]);
        assertEquals("its flying platform is built", 2, canvas.level.bugs[0].row);
    }

    /** Job 4: run left to the vine, jump, grab it and climb. */
    @Test
    public void runJumpGrabAndClimbTheVine() {
        toPlay();
        hold(LEFT, 3);
        assertEquals(53, canvas.hero.posX);
        tap(UP);
        assertTrue(canvas.hero.jumping);
        frames(2);
        assertTrue("holding the vine", canvas.hero.onVine);
        int row = feetRow();
        hold(UP, 10);
        assertEquals(row + 10, feetRow());
        assertTrue(canvas.hero.onVine);
    }

    /** Job 4: a coin is counted and taken off the map; an apple heals two hearts. */
    @Test
    public void coinAndApple() {
        toPlay();
        canvas.heartCount = 1;
        canvas.keyPressed(RIGHT);
        for (int i = 0; i < 40 && canvas.stageCoins[0] == 0; i++) {
            frame();
        }
        assertEquals(1, canvas.stageCoins[0]);
        assertEquals(0, canvas.level.tileMap[1][4]);
        for (int i = 0; i < 40 && canvas.heartCount == 1; i++) {
            frame();
        }
        canvas.keyReleased(RIGHT);
        assertEquals(3, canvas.heartCount);
        assertEquals(0, canvas.level.tileMap[1][6]);
        assertEquals(6, canvas.state);
    }

    /** Job 4: a bug spawns, hurts from the side, and dies when stomped; a snake hurts. */
    @Test
    public void bugsAndSnakes() {
        toPlay();
        frames(151);
        int[] bug = canvas.hero.enemies[0];
        assertEquals("a bug spawned", 1, bug[0]);
        bug[1] = canvas.hero.posX - canvas.level.scrollX - 5;
        bug[2] = 1;
        canvas.hero.enemyFacingLeft[0] = true;
        frame();
        assertEquals(3, canvas.heartCount);
        assertTrue(canvas.hero.invulnerable);
        frames(8);
        bug[1] = canvas.hero.posX - canvas.level.scrollX;
        tap(UP);
        frames(12);
        assertEquals(1, canvas.hero.kills);
        assertEquals(0, bug[0]);
        assertEquals(3, canvas.heartCount);

        // Hold the side vine below the snake that slides down it.
        canvas.level.topRow = 4;
        canvas.level.scrollX = -72;
        canvas.hero.setPosition(81, 66);
        for (int i = 0; i < 100 && canvas.heartCount == 3; i++) {
            frame();
        }
        assertEquals(2, canvas.heartCount);
    }

    /** Job 4: stepping off high on the vine is a fall that costs hearts. */
    @Test
    public void longFallCostsHearts() {
        toPlay();
        hold(LEFT, 3);
        tap(UP);
        frames(2);
        hold(UP, 20);
        hold(RIGHT, 3);
        for (int i = 0; i < 40 && canvas.hero.falling; i++) {
            frame();
        }
        assertFalse(canvas.hero.falling);
        assertEquals(10, feetRow());
        assertEquals(3, canvas.heartCount);
    }

    /** Job 5: the left soft key pauses play, keys are ignored, the right soft key resumes. */
    @Test
    public void pauseAndResume() {
        toPlay();
        tap(SOFT_LEFT);
        assertEquals(11, canvas.subState);
        frames(3);
        hold(LEFT, 3);
        assertEquals(68, canvas.hero.posX);
        tap(SOFT_RIGHT);
        frame();
        assertEquals(10, canvas.subState);
        hold(LEFT, 1);
        assertEquals(63, canvas.hero.posX);
    }

    /** Job 6: the options resume, switch music/effect and sound, and return to the main menu. */
    @Test
    public void inGameOptions() {
        toPlay();
        tap(SOFT_RIGHT);
        assertEquals(13, canvas.subState);
        tap(SELECT);
        frame();
        assertEquals("entry 1 resumes", 10, canvas.subState);
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(SELECT);
        assertEquals(0, canvas.soundType);
        tap('3');
        assertEquals(1, canvas.muted);
        tap('4');
        assertTrue(until(3, 2, 5));
        assertEquals(4, canvas.heartCount);
    }

    /** The options cursor wraps over its five entries. */
    @Test
    public void optionsSelectionWraps() {
        toPlay();
        tap(SOFT_RIGHT);
        tap(UP);
        assertEquals(4, canvas.selection);
        tap(DOWN);
        assertEquals(0, canvas.selection);
    }

    /** Job 13: the last heart lost, "Game over" slides in, and a key returns to the menu. */
    @Test
    public void gameOverReturnsToMainMenu() {
        toPlay();
        canvas.heartCount = 1;
        canvas.hero.enemies[0] = new int[]{1, canvas.hero.posX - 5, 1, 15, 0, 0, 0};
        canvas.hero.enemyFacingLeft[0] = true;
        frames(3);
        assertEquals(13, canvas.state);
        frames(5);
        tap(SELECT);
        assertEquals("keys wait for the words to meet", 13, canvas.state);
        frames(8);
        tap(SELECT);
        assertTrue(until(3, 2, 5));
        assertEquals(4, canvas.maxHearts);
    }

    /** Falls under 8 ticks cost nothing, then 1, 2, 3 and 4 hearts, never below 0. */
    @Test
    public void fallDamageTable() {
        toPlay();
        int[][] cases = {{7, 4, 4}, {8, 4, 3}, {16, 4, 2}, {21, 4, 1}, {26, 3, 0}};
        for (int i = 0; i < cases.length; i++) {
            canvas.fallTicks = cases[i][0];
            canvas.heartCount = cases[i][1];
            canvas.hero.invulnerable = false;
            frame();
            assertEquals("fall of " + cases[i][0], cases[i][2], canvas.heartCount);
            assertEquals(0, canvas.fallTicks);
        }
    }

    /** A trap breaks on the seventh tick it is stood on, and the hero falls. */
    @Test
    public void trapBreaksAfterSevenTicks() {
        toPlay();
        canvas.level.topRow = 10;
        canvas.level.scrollX = -72;
        canvas.hero.setPosition(55, 86);
        frames(6);
        assertEquals(8, canvas.level.tileMap[10][5]);
        frame();
        assertEquals(0, canvas.level.tileMap[10][5]);
        frame();
        assertTrue(canvas.hero.falling);
    }

    /** A trampoline throws the hero six rows up, onto the bobbing platform. */
    @Test
    public void trampolineBounce() {
        toPlay();
        canvas.hero.setPosition(20, 86);
        frame();
        assertTrue(canvas.hero.bouncing);
        for (int i = 0; i < 10 && !canvas.hero.flipping; i++) {
            frame();
        }
        assertTrue("landed on the bobbing platform", canvas.hero.flipping);
        assertEquals(6, feetRow());
        assertEquals(4, canvas.heartCount);
    }

    /** A flying platform carries the hero along, back and forth between its bounds. */
    @Test
    public void flyingPlatformCarriesTheHero() {
        toPlay();
        Bug platform = canvas.level.bugs[0];
        canvas.hero.setPosition(platform.x + 3, 66);
        int min = 200, max = 0;
        for (int i = 0; i < 40; i++) {
            frame();
            int x = canvas.hero.posX - canvas.level.scrollX;
            assertFalse(canvas.hero.falling);
            assertTrue("on the platform", Math.abs(x - platform.x) <= 10);
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        assertTrue("carried from bound to bound", max - min >= 40);
    }

    /** initLevel builds flying platforms, traps and snakes and clears their marker tiles. */
    @Test
    public void initLevelBuildsPlatformsTrapsAndSnakes() {
        toPlay();
        LevelRenderer level = new LevelRenderer(canvas);
        level.tileMap = new byte[220][8];
        level.tileMap[5][1] = 5;
        level.tileMap[5][2] = 13;
        level.tileMap[5][6] = 14;
        level.tileMap[7][3] = 8;
        for (int row = 20; row < 23; row++) {
            level.tileMap[row][3] = 12;
        }
        level.tileMap[23][4] = 11;
        level.initLevel();
        Bug bug = level.bugs[0];
        assertEquals(5, bug.type);
        assertEquals(25, bug.x);
        assertEquals(58, bug.y);
        assertEquals(50, bug.span);
        assertEquals(50, bug.minX);
        assertEquals(150, bug.maxX);
        assertTrue(bug.movingLeft);
        assertEquals(-1, level.bugs[1].row);
        assertEquals(0, level.tileMap[5][1] + level.tileMap[5][2] + level.tileMap[5][6]);
        assertEquals(7, level.trapSlots[0][2]);
        assertEquals(3, level.trapSlots[0][3]);
        assertEquals("the trap tile stays", 8, level.tileMap[7][3]);
        Vine snake = level.vines[0];
        assertEquals(78, snake.x);
        assertEquals(108 - 230, snake.minY);
        assertEquals(108 - 200, snake.maxY);
        assertEquals(0, level.tileMap[23][4]);
    }
}
