/*
 * Runs a 128-pixel game screen as a state machine. Each paint raises frameCount and dispatches on
 * state and subState to draw the logo, menus, story, stage play, results or game over, while
 * keyPressed and keyReleased change the same fields for the next paint to act on. A changed state
 * or subState is noticed at the start of the following paint, which zeroes frameCount, so each
 * step can time its work by frame number. Numbered sprites slots are filled from named groups when
 * a screen starts and cleared when it ends, and backBuffer holds the current background.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each helper built in the field initializers receives this canvas, and the fields are public, so
 * the helpers can read and change the same state that paint and keyPressed work on.
 */
public final class AdventureCanvas extends FullCanvas {

    public SoundManager soundBank = new SoundManager(this);
    /**
     * playSound does nothing while this is null, so no sound is heard until something fills it.
     */
    public byte[] soundData;
    /**
     * One Sound object is built on the first playSound and reused after that. Until then it is
     * null, and stopSound's call on it lands in that method's catch.
     */
    private Sound sound = null;

    /**
     * Its destroyApp and notifyDestroyed are called, in that order, by the exit choices of the
     * main menu and the pause menu.
     */
    private GarooAdventure game;

    public SaveStore saveStore = new SaveStore(this);
    /**
     * level, mapLoader and hero stay null until drawStage subState 9 frame 0 creates them, so the
     * stage, results and game over key handling that touches them needs a stage to have been
     * loaded first.
     */
    public LevelRenderer level = null;
    public FontLoader mapLoader = null;
    public Player hero = null; // player character
    public SaveMenu saveMenu = new SaveMenu(this);
    public ResourceLoader sprites = new ResourceLoader(this); // sprite loader
    public ScreenRenderer menus = new ScreenRenderer(this);
    /**
     * Drives the intro walk in drawStage. Starting from 112, it ends at 68 after subState 6, which
     * is why the skip key in keyPressed also sets 68 before loading frame 6 places the hero at
     * that x.
     */
    private int offsetX;
    private int offsetY;
    private int dropY;
    /**
     * paint compares this with subState on each call and zeroes frameCount when they differ.
     */
    private int lastSubState;
    /**
     * Screen chosen in paint: 1 logo, 2 continue list, 3 main menu, 4 new game, 5 continue, 6
     * stage, 8 help, 9 settings, 10 story, 11 results and saving, 12 sequence, 13 game over. State
     * 7 draws nothing.
     */
    public byte state = 1;
    /**
     * Starts at 0 while state starts at 1, so the very first paint sees a change and zeroes
     * frameCount and subState.
     */
    public byte lastState;
    /**
     * Step within the current state. Step methods advance it themselves, and paint resets it to 0
     * on every state change.
     */
    public int subState;
    /**
     * drawMainMenu subState 2 drops a redraw request when selection still equals this value.
     */
    public int savedSelection;
    public int spareCounter;
    public int transitionStep;
    public int cursorY;
    /**
     * Highlighted entry of the current menu. Its range depends on the screen: 0..5 on the main
     * menu, 0..4 in the pause menu, 0..3 in settings, and 0..4 in the slot lists, where 4 is the
     * extra last entry.
     */
    public int selection;
    /**
     * Counts paints since the last change of state or subState. showNotify sets it to -1 so that
     * the next paint's increment lands on the setup frame 0.
     */
    public int frameCount; // main animation frame counter
    /**
     * Picks the stage audio. 0 plays the m_main track when play starts or resumes, and 1 instead
     * plays and stops the rope effect while the hero is on a vine. Menus flip it with 1 -
     * soundType.
     */
    public int soundType = 1;
    public int hardMode;
    /**
     * Kept between 1 and 4. Each change in keyPressed recomputes muted from its parity, so the odd
     * values 1 and 3 mute and the start value 2 leaves sound on.
     */
    public int optionIndex = 2;
    public int frameDelay;
    public int difficulty = 1;
    /**
     * Stage number. drawStage loads the map named by its decimal text and spawns enemies every 150
     * - 2 * stage frames.
     */
    public int stage;
    /**
     * Stage to enter after the results screen. The results step copies stage into it, and leaving
     * that screen adds one when levelCleared is set before copying it back into stage.
     */
    public int nextStage;
    /**
     * Number of listed save slots. The continue list lets selection reach menuCount - 1 plus entry
     * 4, and the save list allows one more slot, menuCount itself.
     */
    public int menuCount;
    public int fallTicks;
    /**
     * Where a reloaded stage resumes. savedHeroX is read at loading frame 8 when firstRun is
     * false, and savedHeroY is overwritten with 86 there first.
     */
    public int savedLevelX;
    public int savedHeroX;
    public int savedHeroY;
    public int savedLevelY;
    /**
     * drawStage shows level.topRow + altitudeOffset + 16 metres, so this offset lets the height
     * carry on when topRow restarts at 0 on a new stage.
     */
    public int altitudeOffset;
    /**
     * Last height drawn. The -1 start forces the first drawAltitude to paint, and later values
     * skip repaints when the height is unchanged.
     */
    public int lastAltitude = -1;
    /**
     * Ten times the metres last passed to drawAltitude. Leaving the results screen divides it back
     * by ten to derive altitudeOffset.
     */
    public int altitude;
    public int heartCount;
    /**
     * Heart count last drawn. The -1 start makes the first drawHearts repaint.
     */
    public int lastHeartCount = -1;
    /**
     * Hearts given when a stage resumes. The results and game over screens reset it to 4.
     */
    public int maxHearts = 4;
    public int totalScore;
    /**
     * Total kept at the results screen. Leaving that screen copies it back into totalScore, so the
     * saved and resumed score match what the tally showed.
     */
    public int savedTotal;
    /**
     * In this class it is set only from optionIndex's parity. Its value 1 makes loadAndPlay skip
     * every sound.
     */
    public int muted;
    /**
     * Counts for the four item kinds, one per image 52..55. The results tally pays 50, 100, 150
     * and 200 per item and then zeroes each counter.
     */
    public int[] stageCoins = new int[4];

    /**
     * Set by a new game. drawStage then shows the story intro, gives 4 hearts and zeroes the score
     * and altitudeOffset. It is cleared once loading frame 8 finishes.
     */
    private boolean firstRun;
    /**
     * Set by key handlers that need a menu repainted. Menu paint steps clear it when they finish
     * or when nothing changed.
     */
    public boolean needsRedraw;
    public boolean settingsOpening;
    /**
     * If still set when the save screen reaches its last step, the chosen slot is reloaded before
     * the stage resumes. The skip path clears it without reloading.
     */
    public boolean scorePending;
    /**
     * Marks that the results screen follows a finished stage rather than a lost one. It changes
     * the tally and raises nextStage when the screen is left.
     */
    public boolean levelCleared;
    /**
     * Set by showNotify in the main menu and in a stage. drawMainMenu then keeps its loaded
     * images, and drawStage repaints the bottom bar and status area.
     */
    public boolean resumePending;

    /**
     * Name copied from saveMenu when a slot is saved, and given back to saveMenu when an existing
     * slot is reopened for saving.
     */
    public String playerName;
    public boolean continueListOpen;

    /**
     * Twelve lines that drawStage subState 1 shows as five timed pages, at frames 0, 12, 24, 44
     * and 64.
     */
    public String[] storyLines = new String[]{"Since I was a child,", "I have had a big", "curiosity about",
            "the big tall tree", "in the middle of", "the world which almost", " reaches to the sky.",
            "I was always thinking", "about what is on", "the top of the tree.", "Finally I decided", "to find it out."};

    /**
     * Any exception is swallowed, including the one raised before the first playSound while sound
     * is still null, so callers can stop sound at any time.
     */
    public void stopSound() {
        try {
            sound.stop();
        } catch (Exception exception) {
        }
    }

    /**
     * Repaints only when heartCount differs from lastHeartCount, so callers set lastHeartCount to
     * -1, or to 0 for a non-empty row, to force a repaint. The clip keeps status image 17 inside
     * the heart area, and hearts sit 13 pixels apart: three hearts land at x 22, 35 and 48. The
     * clip is left at the play area that drawStage uses.
     */
    public void drawHearts(Graphics g) {
        if (heartCount != lastHeartCount) {
            g.setClip(22, 3, 52, 11);
            sprites.drawImageAt(g, 17, 0, 0);
            for (int index = 0; index < heartCount; index++) {
                sprites.drawImageAt(g, 68 + index, 22 + 13 * index, 3);
            }
            g.setClip(0, 18, 128, 100);
            lastHeartCount = heartCount;
        }
    }

    /**
     * The first call builds the Sound. Later calls stop it and re-initialise the same object with
     * the current soundData, so one sound plays at a time through it. Null soundData does nothing,
     * and device exceptions are discarded. repeat goes straight to play: the game passes 0 for
     * m_main and 1 for effects.
     */
    public void playSound(int repeat) {
        if (soundData != null) {
            try {
                if (sound == null) {
                    sound = new Sound(soundData, 1);
                } else {
                    sound.stop();
                    sound.init(soundData, 1);
                }
                sound.setGain(100);
                sound.play(repeat);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The counter and change checks must run before the switch, because the step methods treat
     * frameCount 0 as the frame on which they load images and draw the fixed parts of a screen.
     */
    public void paint(Graphics g) {
        frameCount++;
        // States 4 and 5 set state to 6 within a paint. Their reset therefore happens on the
        // following paint, so drawStage always starts at subState 0 with frameCount 0.
        if (state != lastState) {
            frameCount = 0;
            subState = 0;
            lastState = state;
        }
        // A subState change alone restarts the counter. For example, drawStage going from loading
        // step 9 to play step 10 sees frameCount 0 on its first play frame and uses it to redraw
        // the status bar.
        if (subState != lastSubState) {
            frameCount = 0;
            lastSubState = subState;
        }
        switch (state) {
            case 1:
                drawLogo(g);
                break;
            case 2:
                menus.drawContinueList(g);
                break;
            case 3:
                drawMainMenu(g);
                break;
            case 4:
                // A new game begins at stage 0 with firstRun set, so drawStage plays the story
                // intro and starts from zero score.
                firstRun = true;
                stage = 0;
                state = 6;
                break;
            case 5:
                // Continuing keeps the stage and saved positions chosen before state 5 was set,
                // and firstRun is left as it is.
                state = 6;
                break;
            case 6:
                drawStage(g);
                break;
            case 7:
            default:
                break;
            case 8:
                menus.drawHelpPage(g, subState);
                break;
            case 9:
                menus.drawSettingsMenu(g, frameCount);
                break;
            case 10:
                menus.drawStoryPage(g, subState);
                break;
            case 11:
                drawResults(g);
                break;
            case 12:
                menus.drawSequence(g, subState, frameCount);
                break;
            case 13:
                menus.drawGameOver(g);
                break;
        }
    }

    /**
     * Handlers mostly change fields and set needsRedraw, and paint does the drawing. In most menus
     * -7 or -5 confirms or moves on, -6 or -8 goes back, and -1 and -2 move the selection up and
     * down. In a stage -6 pauses and -7 opens the options.
     */
    public void keyPressed(int keyCode) {
        // -13 and -14 move optionIndex in every state before the per-screen handling, clamped to
        // 1..4. For example, -13 from 2 gives 3 and mutes, while -13 at 4 stays at 4.
        if (keyCode == -13) {
            optionIndex++;
            if (optionIndex > 4) {
                optionIndex = 4;
            }
            if (optionIndex % 2 != 0) {
                muted = 1;
            } else {
                muted = 0;
            }
        } else if (keyCode == -14) {
            optionIndex--;
            if (optionIndex < 1) {
                optionIndex = 1;
            }
            if (optionIndex % 2 != 0) {
                muted = 1;
            } else {
                muted = 0;
            }
        }
        switch (state) {
            case 1:
                // Only the Press Any Key step, subState 2, takes a key. Moving to 3 lets drawLogo
                // switch to the main menu.
                if (subState == 2) {
                    subState++;
                }
                break;
            case 2:
                // Continue list. Back returns to the main menu, confirm lets
                // menus.drawContinueList act on the selection, and every key in this step asks for
                // a redraw.
                switch (subState) {
                    case 2:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                state = 3;
                                break;
                            case -7:
                            case -5:
                                subState++;
                                break;
                            // Down walks the slots and then jumps to entry 4 before wrapping to 0.
                            // With menuCount 2, the order is 0, 1, 4, 0.
                            case -2:
                                selection++;
                                if (selection <= 4 && selection > menuCount - 1) {
                                    selection = 4;
                                }
                                if (selection > 4) {
                                    selection = 0;
                                }
                                loadAndPlay("s_menu_move", 1);
                                break;
                            // Up from entry 4 lands on the last slot, and up from 0 wraps to 4.
                            // With menuCount 2: 4 goes to 3, is clamped to 1, and 0 goes to -1,
                            // which becomes 4.
                            case -1:
                                selection--;
                                if (selection >= menuCount - 1) {
                                    selection = menuCount - 1;
                                }
                                if (selection < 0) {
                                    selection = 4;
                                }
                                loadAndPlay("s_menu_move", 1);
                                break;
                            default:
                                // Digit keys map directly: '1' up to the digit for menuCount pick
                                // the slots 0..menuCount-1, and '5' picks entry 4.
                                if (keyCode > KEY_NUM0 && keyCode < menuCount + KEY_NUM1) {
                                    selection = keyCode - KEY_NUM1;
                                    subState++;
                                } else if (keyCode == KEY_NUM5) {
                                    selection = 4;
                                    subState++;
                                }
                                break;
                        }
                        needsRedraw = true;
                        break;
                }
                break;
            case 3:
                switch (subState) {
                    case 2:
                        // Keys are ignored while a redraw is pending, so the cursor cannot move
                        // past a frame that has not been drawn yet.
                        if (!needsRedraw) {
                            switch (keyCode) {
                                case -7:
                                case -5:
                                    subState++;
                                    break;
                                case -6:
                                    // The left key starts a new game at once. Menu images 0..4 are
                                    // loaded first only when slot 0 is empty, and the menu
                                    // background is released.
                                    if (sprites.images[0] == null) {
                                        sprites.open("menu");
                                        for (int index = 0; index < 5; index++) {
                                            sprites.loadImageAt(index, index);
                                        }
                                        sprites.close();
                                    }
                                    state = 4;
                                    backBuffer = null;
                                    break;
                                case -4:
                                    menus.moveCursorSideways(false);
                                    break;
                                case -3:
                                    menus.moveCursorSideways(true);
                                    break;
                                case -2:
                                    menus.moveCursor(false);
                                    break;
                                case -1:
                                    menus.moveCursor(true);
                                    break;
                                default:
                                    // Digits 1 to 6 choose entries 0 to 5 directly and act as if
                                    // confirmed.
                                    if (keyCode > KEY_NUM0 && keyCode < KEY_NUM7) {
                                        selection = keyCode - KEY_NUM1;
                                        subState++;
                                    }
                                    break;
                            }
                            // Starting the game through -6 changes state, so no menu redraw is
                            // requested for it.
                            if (keyCode != -6) {
                                needsRedraw = true;
                            }
                        }
                        break;
                }
                break;
            case 6:
                // Steps 1..7 are the story intro and its walk-in. Only -7 works there, skipping to
                // loading step 8 with offsetX already at its end value 68, and every other key is
                // dropped.
                if (subState >= 1 && subState <= 7) {
                    if (keyCode == -7) {
                        subState = 8;
                        offsetX = 68;
                        return;
                    }
                    return;
                }
                switch (subState) {
                    case 10:
                        // Live play. Direction keys and digits act on hero at once. keyReleased
                        // undoes runs and vine movement when the key is let go.
                        switch (keyCode) {
                            case -7:
                                // Options stops the music or effect before opening the pause menu
                                // at entry 0 (step 13).
                                stopSound();
                                selection = 0;
                                subState = 13;
                                needsRedraw = true;
                                break;
                            case -6:
                                // Pause moves to step 11, where drawStage shows Pause once and
                                // then waits.
                                subState++;
                                stopSound();
                                break;
                            case -4:
                            case KEY_NUM6:
                                // Running is refused while the hero is falling.
                                if (!hero.scrollingDown && !hero.falling) {
                                    hero.startRun(false);
                                }
                                break;
                            case -3:
                            case KEY_NUM4:
                                if (!hero.scrollingDown && !hero.falling) {
                                    hero.startRun(true);
                                }
                                break;
                            case -2:
                            case KEY_NUM8:
                                // While hero.onVine is set, the vertical keys set ascending or
                                // descending with the rope sound, and keyReleased clears both.
                                if (hero.onVine) {
                                    hero.ascending = false;
                                    hero.descending = true;
                                    if (soundType == 1) {
                                        loadAndPlay("s_rope", 1);
                                    }
                                } else {
                                    hero.dropDown();
                                }
                                break;
                            case -1:
                            case KEY_NUM2:
                                if (hero.onVine) {
                                    hero.descending = false;
                                    hero.ascending = true;
                                    if (soundType == 1) {
                                        loadAndPlay("s_rope", 1);
                                    }
                                } else if (!hero.jumping && !hero.scrollingDown && !hero.falling) {
                                    hero.launch(hero.idleFrame == 14);
                                }
                                break;
                            // Digits 1 and 3 jump and run in one press, to the same sides as 4 and
                            // 6 run.
                            case KEY_NUM1:
                                if (!hero.jumping && !hero.scrollingDown && !hero.falling) {
                                    hero.launch(true);
                                    hero.startRun(true);
                                }
                                break;
                            case KEY_NUM3:
                                if (!hero.jumping && !hero.scrollingDown && !hero.falling) {
                                    hero.launch(false);
                                    hero.startRun(false);
                                }
                                break;
                        }
                        break;
                    case 11:
                        // While paused, only -7 resumes. Step 12 redraws the bar, restarts the
                        // music when soundType is 0, and returns to 10.
                        if (keyCode == -7) {
                            subState++;
                        }
                        break;
                    case 13:
                        // Pause menu with five entries: 0 resume, 1 toggle soundType, 2 cycle
                        // optionIndex, 3 quit to the main menu, 4 exit. Confirm cycles optionIndex
                        // from 4 back to 1, while the side keys clamp it.
                        switch (keyCode) {
                            case -7:
                            case -5:
                                switch (selection) {
                                    case 0:
                                        subState++;
                                        break;
                                    case 1:
                                        soundType = 1 - soundType;
                                        break;
                                    case 2:
                                        optionIndex++;
                                        if (optionIndex > 4) {
                                            optionIndex = 1;
                                        }
                                        if (optionIndex % 2 != 0) {
                                            muted = 1;
                                        } else {
                                            muted = 0;
                                        }
                                        break;
                                    case 3:
                                        // Quitting drops the stage images and background, stops
                                        // the sound, and restores 4 hearts before the main menu
                                        // reloads its own images.
                                        sprites.game = null;
                                        backBuffer = null;
                                        System.gc();
                                        stopSound();
                                        fallTicks = 0;
                                        heartCount = 4;
                                        state = 3;
                                        break;
                                    case 4:
                                        game.destroyApp(false);
                                        game.notifyDestroyed();
                                        break;
                                }
                                break;
                            case -4:
                                if (selection == 2) {
                                    optionIndex++;
                                    if (optionIndex > 4) {
                                        optionIndex = 4;
                                    }
                                    if (optionIndex % 2 != 0) {
                                        muted = 1;
                                    } else {
                                        muted = 0;
                                    }
                                }
                                break;
                            case -3:
                                if (selection == 2) {
                                    optionIndex--;
                                    if (optionIndex < 1) {
                                        optionIndex = 1;
                                    }
                                    if (optionIndex % 2 != 0) {
                                        muted = 1;
                                    } else {
                                        muted = 0;
                                    }
                                }
                                break;
                            case -2:
                                selection = (selection + 1) % 5;
                                loadAndPlay("s_menu_move", 1);
                                break;
                            case -1:
                                // Adding 4 rather than taking 1 keeps the value non-negative, so %
                                // wraps 0 to 4. Java % on -1 would give -1.
                                selection = (selection + 4) % 5;
                                loadAndPlay("s_menu_move", 1);
                                break;
                            default:
                                // Digits 1 to 5 act on the five pause entries directly. Digit 4
                                // also reloads menu images 0..9 here before the main menu starts.
                                switch (keyCode) {
                                    case KEY_NUM1:
                                        subState++;
                                        break;
                                    case KEY_NUM2:
                                        soundType = 1 - soundType;
                                        break;
                                    case KEY_NUM3:
                                        optionIndex++;
                                        if (optionIndex > 4) {
                                            optionIndex = 1;
                                        }
                                        if (optionIndex % 2 != 0) {
                                            muted = 1;
                                        } else {
                                            muted = 0;
                                        }
                                        break;
                                    case KEY_NUM4:
                                        sprites.game = null;
                                        backBuffer = null;
                                        stopSound();
                                        System.gc();
                                        fallTicks = 0;
                                        heartCount = 4;
                                        sprites.open("menu");
                                        for (int index = 0; index < 10; index++) {
                                            sprites.loadImageAt(index, index);
                                        }
                                        sprites.close();
                                        state = 3;
                                        break;
                                    case KEY_NUM5:
                                        game.destroyApp(false);
                                        game.notifyDestroyed();
                                        break;
                                }
                                // The digit also becomes the highlighted entry, so the redraw
                                // shows the choice that was made.
                                if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM5) {
                                    selection = keyCode - KEY_NUM1;
                                }
                                break;
                        }
                        needsRedraw = true;
                        break;
                }
                break;
            case 8:
                // Help has five pages, 0..4. Back from page 0 and forward from page 4 both return
                // to the main menu at entry 0.
                switch (subState) {
                    case 0:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                selection = 0;
                                state = 3;
                                break;
                            case -7:
                            case -5:
                                subState++;
                                break;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                subState--;
                                break;
                            case -7:
                            case -5:
                                subState++;
                                break;
                        }
                        break;
                    case 4:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                subState--;
                                break;
                            case -7:
                            case -5:
                                selection = 0;
                                state = 3;
                                break;
                        }
                        break;
                }
                break;
            case 9:
                // Settings. Every key here asks for a redraw, and back or entry 3 returns to the
                // main menu.
                switch (keyCode) {
                    case -8:
                    case -6:
                        selection = 0;
                        state = 3;
                        break;
                    case -7:
                    case -5:
                        // Confirm acts on the entry: 0 toggles soundType, 1 cycles optionIndex
                        // through 1..4 and wraps, 2 cycles difficulty, 3 leaves.
                        switch (selection) {
                            case 0:
                                soundType = 1 - soundType;
                                break;
                            case 1:
                                optionIndex++;
                                if (optionIndex > 4) {
                                    optionIndex = 1;
                                }
                                if (optionIndex % 2 != 0) {
                                    muted = 1;
                                } else {
                                    muted = 0;
                                }
                                break;
                            case 2:
                                // difficulty cycles 0, 1, 2, 0, and frameDelay follows as 30, 60 or
                                // 90.
                                difficulty++;
                                if (difficulty > 2) {
                                    difficulty = 0;
                                }
                                if (difficulty == 0) {
                                    frameDelay = 30;
                                }
                                if (difficulty == 1) {
                                    frameDelay = 60;
                                }
                                if (difficulty == 2) {
                                    frameDelay = 90;
                                }
                                break;
                            case 3:
                                selection = 0;
                                state = 3;
                                break;
                        }
                        break;
                    case -4:
                        // On entry 1 the -4 key raises optionIndex, clamped at 4. On entry 2 it
                        // returns to the main menu.
                        switch (selection) {
                            case 0:
                                soundType = 1 - soundType;
                                break;
                            case 1:
                                optionIndex++;
                                if (optionIndex > 4) {
                                    optionIndex = 4;
                                }
                                if (optionIndex % 2 != 0) {
                                    muted = 1;
                                } else {
                                    muted = 0;
                                }
                                break;
                            case 2:
                                selection = 0;
                                state = 3;
                                break;
                        }
                        break;
                    case -3:
                        // On entry 1 the -3 key lowers optionIndex, clamped at 1. On entry 2 it
                        // flips hardMode between 0 and 1.
                        switch (selection) {
                            case 0:
                                soundType = 1 - soundType;
                                break;
                            case 1:
                                optionIndex--;
                                if (optionIndex < 1) {
                                    optionIndex = 1;
                                }
                                if (optionIndex % 2 != 0) {
                                    muted = 1;
                                } else {
                                    muted = 0;
                                }
                                break;
                            case 2:
                                hardMode = 1 - hardMode;
                                break;
                        }
                        break;
                    case -2:
                        // & 0x3 keeps the value in 0..3, so down from 3 gives 4 & 3 = 0.
                        selection = (selection + 1) & 0x3;
                        loadAndPlay("s_menu_move", 1);
                        break;
                    case -1:
                        // Adding 3 rather than taking 1 keeps the value non-negative, so & 0x3
                        // turns 0 into 3. The settings menu has four entries, 0..3.
                        selection = (selection + 3) & 0x3;
                        loadAndPlay("s_menu_move", 1);
                        break;
                    default:
                        // Digits 1 to 3 act like confirm on entries 0 to 2. Digit 4 returns to the
                        // main menu without resetting selection.
                        switch (keyCode) {
                            case KEY_NUM1:
                                soundType = 1 - soundType;
                                break;
                            case KEY_NUM2:
                                optionIndex++;
                                if (optionIndex > 4) {
                                    optionIndex = 1;
                                }
                                if (optionIndex % 2 != 0) {
                                    muted = 1;
                                } else {
                                    muted = 0;
                                }
                                break;
                            case KEY_NUM3:
                                difficulty++;
                                if (difficulty > 2) {
                                    difficulty = 0;
                                }
                                if (difficulty == 0) {
                                    frameDelay = 30;
                                }
                                if (difficulty == 1) {
                                    frameDelay = 60;
                                }
                                if (difficulty == 2) {
                                    frameDelay = 90;
                                }
                                break;
                            case KEY_NUM4:
                                state = 3;
                                break;
                        }
                        break;
                }
                needsRedraw = true;
                break;
            case 10:
                // Story has three pages, 0..2, paged the same way as help.
                switch (subState) {
                    case 0:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                selection = 0;
                                state = 3;
                                break;
                            case -7:
                            case -5:
                                subState++;
                                break;
                        }
                        break;
                    case 1:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                subState--;
                                break;
                            case -7:
                            case -5:
                                subState++;
                                break;
                        }
                        break;
                    case 2:
                        switch (keyCode) {
                            case -8:
                            case -6:
                                subState--;
                                break;
                            case -7:
                            case -5:
                                selection = 0;
                                state = 3;
                                break;
                        }
                        break;
                }
                break;
            case 11:
                switch (subState) {
                    case 0:
                        // After a cleared level this waits for confirm once the tally of frame 2
                        // is drawn, then frees the item images 52..55 and the map tiles 21..44
                        // before the slot list is drawn. When the level was not cleared,
                        // drawResults advances by itself.
                        if (levelCleared && frameCount >= 2 && (keyCode == -7 || keyCode == -5)) {
                            if (sprites.images[52] != null) {
                                for (int index = 0; index < 4; index++) {
                                    sprites.clearImage(52 + index);
                                }
                            }
                            if (sprites.images[21] != null) {
                                for (int index = 0; index < 24; index++) {
                                    sprites.clearImage(21 + index);
                                }
                            }
                            System.gc();
                            subState++;
                        }
                        break;
                    case 3:
                        // Save list with slots 0..menuCount and entry 4. Confirm on a slot opens
                        // name entry (step 4). Confirm on entry 4 continues straight into the next
                        // stage without saving.
                        switch (keyCode) {
                            case -7:
                            case -5:
                                if (selection < 4) {
                                    subState++;
                                } else {
                                    // Frees the list images 47..50 and the background before the
                                    // stage reloads.
                                    for (int index = 0; index < 4; index++) {
                                        sprites.clearImage(47 + index);
                                    }
                                    System.gc();
                                    backBuffer = null;
                                    sprites.game = null;
                                    scorePending = false;
                                    // A cleared level starts the next stage. The hero goes back to
                                    // y 86, the level goes back to row 0, and nextStage, which
                                    // becomes stage, goes up by one.
                                    if (levelCleared) {
                                        hero.posY = 86;
                                        level.topRow = 0;
                                        nextStage++;
                                        levelCleared = false;
                                    }
                                    totalScore = savedTotal;
                                    // Turns the last shown height back into an offset. Example:
                                    // topRow 30 with offset 0 showed 46 m, so altitude is 460 and
                                    // the new offset is 460 / 10 - 16 = 30. The next stage at
                                    // topRow 0 then shows 0 + 30 + 16 = 46 m again.
                                    altitudeOffset = altitude / 10 - 16;
                                    stage = nextStage;
                                    savedLevelY = level.topRow;
                                    savedLevelX = level.scrollX;
                                    // The saved x is 30 pixels left of where the hero stood.
                                    // Loading frame 8 places the hero there when firstRun is
                                    // false.
                                    savedHeroX = hero.posX - 30;
                                    savedHeroY = hero.posY;
                                    state = 5;
                                }
                                break;
                            case -2:
                                selection++;
                                // This list allows one more slot than the continue list. With
                                // menuCount 2, down goes 0, 1, 2, 4, 0.
                                if (selection <= 4 && selection > menuCount) {
                                    selection = 4;
                                }
                                if (selection > 4) {
                                    selection = 0;
                                }
                                loadAndPlay("s_menu_move", 1);
                                break;
                            case -1:
                                selection--;
                                if (selection >= menuCount) {
                                    selection = menuCount;
                                }
                                if (selection < 0) {
                                    selection = 4;
                                }
                                loadAndPlay("s_menu_move", 1);
                                break;
                            default:
                                // Digits pick slots 0..menuCount, and 5 is kept for skipping. With
                                // menuCount 2, digits 1, 2 and 3 choose slots 0, 1 and 2, and
                                // digit 5 continues without saving.
                                if (keyCode > KEY_NUM0 && keyCode < menuCount + KEY_NUM2 && keyCode != KEY_NUM5) {
                                    selection = keyCode - KEY_NUM1;
                                    subState++;
                                } else if (keyCode == KEY_NUM5) {
                                    for (int index = 0; index < 4; index++) {
                                        sprites.clearImage(47 + index);
                                    }
                                    System.gc();
                                    backBuffer = null;
                                    sprites.game = null;
                                    scorePending = false;
                                    if (levelCleared) {
                                        hero.posY = 86;
                                        nextStage++;
                                        level.topRow = 0;
                                        levelCleared = false;
                                    }
                                    totalScore = savedTotal;
                                    altitudeOffset = altitude / 10 - 16;
                                    stage = nextStage;
                                    savedLevelY = level.topRow;
                                    savedLevelX = level.scrollX;
                                    savedHeroX = hero.posX - 30;
                                    savedHeroY = hero.posY;
                                    state = 5;
                                }
                                break;
                        }
                        needsRedraw = true;
                        break;
                    case 5:
                        // saveMenu sees every key first, for typing the name. Back then returns to
                        // the slot list and confirm moves to step 6, which saves.
                        saveMenu.handleKey(keyCode);
                        switch (keyCode) {
                            case -8:
                            case -6:
                                subState = 3;
                                sprites.game = null;
                                needsRedraw = true;
                                break;
                            case -7:
                            case -5:
                                subState++;
                                break;
                        }
                        break;
                }
                break;
            case 13:
                // A key ends the game over only after 10 frames. It also resets the heart limit and
                // the invulnerability before the main menu.
                if (frameCount > 10 && (keyCode == -7 || keyCode == -5)) {
                    stopSound();
                    backBuffer = null;
                    System.gc();
                    lastHeartCount = -1;
                    maxHearts = 4;
                    hero.invulnerable = false;
                    hero.invulnTicks = 0;
                    state = 3;
                }
                break;
        }
    }

    /**
     * frameDelay 60 matches the default difficulty 1.
     */
    public AdventureCanvas(GarooAdventure game) {
        this.game = game;
        frameDelay = 60;
    }

    /**
     * Main menu in steps. Step 0 builds the screen, step 2 redraws when the selection moves, and
     * step 3 acts on the chosen entry. keyPressed advances from 2 to 3.
     */
    public void drawMainMenu(Graphics g) {
        switch (subState) {
            case 0:
                stopSound();
                // After showNotify the images and backBuffer already loaded are reused. Otherwise
                // every stage image group is freed and the menu is rebuilt.
                if (!resumePending) {
                    if (sprites.images[52] != null) {
                        for (int index = 0; index < 4; index++) {
                            sprites.clearImage(52 + index);
                        }
                    }
                    if (sprites.images[11] != null) {
                        for (int index = 0; index < 6; index++) {
                            sprites.clearImage(11 + index);
                        }
                    }
                    if (sprites.images[21] != null) {
                        for (int index = 0; index < 24; index++) {
                            sprites.clearImage(21 + index);
                        }
                    }
                    if (sprites.images[17] != null) {
                        sprites.clearImage(17);
                    }
                    // -1 makes the heart row repaint on the next drawHearts once a stage starts.
                    lastHeartCount = -1;
                    selection = 0;
                    backBuffer = null;
                    // The background is two 59-pixel strips from menuBG drawn at y 0 and 59 with
                    // anchor 20, TOP|LEFT, into a 128 by 118 image that leaves the footer band
                    // free.
                    backBuffer = Image.createImage(128, 118);
                    sprites.open("menuBG");
                    for (int index = 0; index < 2; index++) {
                        backBuffer.getGraphics().drawImage(sprites.readImage(index), 0, index * 59, 20);
                    }
                    sprites.close();
                    // Images 0..3 load only when slot 0 is empty, because the game over and pause
                    // paths can leave them loaded. Images 4..9, the entry labels, are always
                    // reloaded.
                    if (sprites.images[0] == null) {
                        sprites.open("menu");
                        for (int index = 0; index < 4; index++) {
                            sprites.loadImageAt(index, index);
                        }
                        sprites.close();
                    }
                    sprites.open("menu");
                    for (int index = 4; index < 10; index++) {
                        sprites.loadImageAt(index, index);
                    }
                    sprites.close();
                }
                resumePending = false;
                drawFooter(g);
                drawSoftKey(g, "Play", true);
                drawSoftKey(g, "OK", false);
                needsRedraw = false;
                g.drawImage(backBuffer, 0, 0, 20);
                // The cursor starts 4 pixels above the first entry at y 12.
                cursorY = 8;
                // The six entries are drawn 16 pixels apart from y 12, and the cursor image 0 is
                // drawn at cursorY.
                for (int index = 0; index < 6; index++) {
                    sprites.drawImageAt(g, 4 + index, 28, 12 + index * 16);
                }
                sprites.drawImageAt(g, 0, 3, cursorY);
                subState++;
                break;
            case 1:
                subState++;
                break;
            case 2:

                // menus.drawMainMenu repaints only when the selection has moved. An unchanged
                // selection just clears the request.
                if (needsRedraw) {
                    if (savedSelection != selection) {
                        menus.drawMainMenu(g);
                    } else {
                        needsRedraw = false;
                    }
                }
                break;
            case 3:
                // Entries in order: 0 new game; 1 continue, which falls back to a new game when
                // saveMenu reports no slots; 2 settings; 3 help; 4 story; 5 exit. The background
                // is released for every choice.
                switch (selection) {
                    case 0:
                        state = 4;
                        backBuffer = null;
                        break;
                    case 1:
                        if (saveMenu.countSlots() > 0) {
                            state = 2;
                        } else {
                            state = 4;
                        }
                        backBuffer = null;
                        break;
                    case 2:
                        state = 9;
                        selection = 0;
                        settingsOpening = true;
                        needsRedraw = true;
                        break;
                    case 3:
                        selection = 0;
                        state = 8;
                        needsRedraw = true;
                        break;
                    case 4:
                        needsRedraw = true;
                        state = 10;
                        break;
                    case 5:
                        game.destroyApp(false);
                        game.notifyDestroyed();
                        break;
                }
                backBuffer = null;
                System.gc();
                break;
        }
    }

    /**
     * Labels are measured at 7 pixels per character plus 4. A right label starts at 126 - 7 *
     * length: "OK" at 112, "Options" at 77. Left labels start at x 2, and both sit on the footer
     * at y 118.
     */
    public void drawSoftKey(Graphics g, String label, boolean left) {
        int width = label.length() * 7 + 4;
        if (left) {
            sprites.drawText(g, 2, 118, label);
        } else {
            sprites.drawText(g, 128 - width + 2, 118, label);
        }
    }

    /**
     * Nothing plays while muted is 1, and failures are swallowed. soundType is checked separately by
     * some callers.
     */
    public void loadAndPlay(String name, int repeat) {
        // The name goes to soundBank before playSound, and a failure in either is discarded, so a
        // missing sound never stops the game.
        if (muted != 1) {
            try {
                soundBank.copyCachedSound(name);
                playSound(repeat);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Results and saving. Step 0 shows the tally or the stage-lost frames, 1 plays the menu
     * animation, 2 and 3 list the slots, 4 and 5 take a name, 6 saves and 7 resumes play through
     * state 5.
     */
    public void drawResults(Graphics g) {
        switch (subState) {
            case 0:
                // On a game over, the stage reached becomes nextStage, and the score and the hearts
                // are reset for a continue. After two frames the screen moves on to step 1 by
                // itself.
                if (!levelCleared) {
                    // Frames 0 and 1 draw the first two menu steps. Frame 0 also frees the stage
                    // image groups, so the work is done once.
                    if (frameCount <= 1) {
                        if (frameCount == 0) {
                            if (sprites.images[52] != null) {
                                for (int index = 0; index < 4; ++index) {
                                    sprites.clearImage(52 + index);
                                }
                            }
                            if (sprites.images[11] != null) {
                                for (int index = 0; index < 6; ++index) {
                                    sprites.clearImage(11 + index);
                                }
                            }
                            if (sprites.images[21] != null) {
                                for (int index = 0; index < 24; ++index) {
                                    sprites.clearImage(21 + index);
                                }
                            }
                            if (sprites.images[17] != null) {
                                sprites.clearImage(17);
                            }
                            selection = 0;
                            System.gc();
                        }
                        lastAltitude = 0;
                        nextStage = stage;
                        savedTotal = totalScore;
                        heartCount = 4;
                        maxHearts = heartCount;
                        saveMenu.drawMenuStep(g, frameCount);
                        return;
                    }
                    ++subState;
                    break;
                } else {
                    // Frame 0 frees only the run images and status image, keeping the item images
                    // 52..55 that the tally draws on frame 2. Frame 1 repaints the stage
                    // background behind the tally.
                    if (frameCount <= 1) {
                        if (frameCount == 0) {
                            if (sprites.images[11] != null) {
                                for (int index = 0; index < 6; ++index) {
                                    sprites.clearImage(11 + index);
                                }
                            }
                            if (sprites.images[17] != null) {
                                sprites.clearImage(17);
                            }
                            selection = 0;
                            System.gc();
                        }
                        saveMenu.drawMenuStep(g, frameCount);
                        if (frameCount == 1) {
                            g.drawImage(backBuffer, 0, 0, 20);
                        }
                        drawFooter(g);
                        drawSoftKey(g, "Next", false);
                        return;
                    }
                    if (frameCount > 1 && frameCount <= 30) {
                        // Item kind i pays 50 * (i + 1) and each kill pays 100. Example: counts 3,
                        // 0, 1, 2 give 150 + 0 + 150 + 400 = 700, and two kills make "This
                        // stage=900". The counts and kills are zeroed, so this frame adds to
                        // totalScore exactly once.
                        if (frameCount == 2) {
                            int total = 0;
                            for (int index = 0; index < 4; ++index) {
                                sprites.drawImageAt(g, 52 + index, 14, 5 + index * 18);
                                sprites.drawText(g, 34, 8 + index * 18, "x " + stageCoins[index] + " = " + (stageCoins[index] * (50 * (index + 1))));
                                total += stageCoins[index] * (50 * (index + 1));
                                stageCoins[index] = 0;
                            }
                            sprites.drawImageAt(g, 36, 14, 77);
                            sprites.drawText(g, 34, 77, "x " + hero.kills + " = " + hero.kills * 100);
                            final int stageTotal = total + hero.kills * 100;
                            hero.kills = 0;
                            sprites.drawText(g, 8, 95, "This stage=" + stageTotal);
                            lastAltitude = 0;
                            totalScore += stageTotal;
                            savedTotal = totalScore;
                            nextStage = stage;
                            heartCount = 4;
                            maxHearts = heartCount;
                            sprites.drawText(g, 10, 105, "Total = " + totalScore);
                        }
                        return;
                    }

                    // From frame 31 on, the item and tile images are freed, while keyPressed waits
                    // for confirm to move to step 1. The null checks make the later frames do
                    // nothing.
                    if (sprites.images[52] != null) {
                        for (int index = 0; index < 4; ++index) {
                            sprites.clearImage(52 + index);
                        }
                    }
                    if (sprites.images[21] != null) {
                        for (int index = 0; index < 24; ++index) {
                            sprites.clearImage(21 + index);
                        }
                    }
                    System.gc();
                    return;
                }
            case 1:
                // Continues the same animation at steps 2 onward, so that with steps 0 and 1 from
                // step 0 it runs without a gap until frame 13.
                saveMenu.drawMenuStep(g, frameCount + 2);
                if (frameCount == 13) {
                    ++subState;
                }
                break;
            case 2:
                lastHeartCount = -1;
                needsRedraw = true;
                saveMenu.drawSlotList(g);
                // Starts on the entry just after the listed slots.
                selection = menuCount;
                drawFooter(g);
                drawSoftKey(g, "Ok", false);
                ++subState;
                break;
            case 3:
                saveMenu.drawMenuCursor(g);
                break;
            case 4:
                sprites.game = null;
                // Only the chosen row, 20 pixels tall per slot, is repainted. For selection 1 the
                // clip covers y 24..42, and the name and date text sit at y 29.
                g.setClip(0, 4 + selection * 20, 120, 19);
                g.drawImage(backBuffer, 0, 0, 20);
                for (int index = 0; index < 5; ++index) {
                    sprites.drawImageAt(g, 47, 2, 4 + index * 20);
                }
                sprites.setOrigin(g, 82, 9 + selection * 20, 21, 10);
                g.setClip(0, 0, 128, 118);
                // An existing slot is loaded so that its name and date show. A new slot starts
                // with the name AAA.
                if (selection < saveMenu.countSlots()) {
                    saveMenu.loadSlot(selection);
                    saveMenu.name = playerName;
                } else {
                    saveMenu.name = "AAA";
                }
                saveMenu.init(82, 9 + selection * 20, 21, 10);
                sprites.drawText(g, 15, 9 + selection * 20, "" + (1 + selection) + ".");
                // The year is printed as year - 2000, and year, month and day are padded to two
                // digits, so 2005 shows as 05, 2026 as 26 and month 3 as 03.
                sprites.drawText(g, 30, 9 + selection * 20, (saveMenu.date[0] - 2000 < 10 ? "0" : "") + (saveMenu.date[0] - 2000));
                if (saveMenu.date[1] < 10) {
                    sprites.drawText(g, 47, 9 + selection * 20, "0" + saveMenu.date[1]);
                } else {
                    sprites.drawText(g, 47, 9 + selection * 20, "" + saveMenu.date[1]);
                }
                if (saveMenu.date[2] < 10) {
                    sprites.drawText(g, 63, 9 + selection * 20, "0" + saveMenu.date[2]);
                } else {
                    sprites.drawText(g, 63, 9 + selection * 20, "" + saveMenu.date[2]);
                }
                ++subState;
                break;
            case 5:
                saveMenu.drawTypedName(g);
                break;
            case 6:
                // Applies the same next-stage rule as the skip path in keyPressed, then stores the
                // trimmed typed name and writes the slot.
                if (levelCleared) {
                    hero.posY = 86;
                    ++nextStage;
                    level.topRow = 0;
                    levelCleared = false;
                }
                stage = nextStage;
                totalScore = savedTotal;
                // Same altitude carry-over as on skipping: the last shown height becomes the
                // offset for the next stage.
                altitudeOffset = altitude / 10 - 16;
                heartCount = maxHearts;
                playerName = saveMenu.name.trim();
                saveMenu.saveSlot(selection);
                ++subState;
                break;
            case 7:
                for (int index = 0; index < 4; ++index) {
                    sprites.clearImage(47 + index);
                }
                sprites.game = null;
                backBuffer = null;
                if (scorePending) {
                    saveMenu.loadSlot(selection);
                    scorePending = false;
                }
                state = 5;
                break;
        }
    }

    /**
     * Stage screen. Step 0 frees menu images and loads the status and player images. Steps 1..7
     * are the intro, 8 and 9 load the level one part per frame, 10 is play, 11 pause, 13 the pause
     * menu, and 12 and 14 resume.
     */
    public void drawStage(Graphics g) {
        g.setClip(0, 18, 128, 100);
        switch (subState) {
            case 0:
                for (int index = 4; index < 10; index++) {
                    sprites.clearImage(index);
                }
                backBuffer = null;
                System.gc();
                // The stage background is 200 by 100, wider than the screen. The back0 strips fill
                // it at step 8.
                backBuffer = Image.createImage(200, 100);
                // Both branches load the same ui, hp, run and up images. A resumed game then skips
                // the intro and goes straight to loading step 8.
                if (!firstRun) {
                    sprites.open("ui");
                    sprites.loadImageAt(0, 17);
                    sprites.loadImageAt(1, 56);
                    sprites.close();
                    sprites.open("hp");
                    for (int index = 0; index < 4; index++) {
                        sprites.loadImageAt(index, 68 + index);
                    }
                    sprites.close();
                    sprites.open("run");
                    for (int index = 0; index < 6; index++) {
                        sprites.loadImageAt(index, 11 + index);
                    }
                    sprites.close();
                    sprites.open("up");
                    for (int index = 0; index < 2; index++) {
                        sprites.loadImageAt(index, 18 + index);
                    }
                    sprites.close();
                    drawFooter(g);
                    subState = 8;
                    return;
                } else {
                    sprites.open("ui");
                    sprites.loadImageAt(0, 17);
                    sprites.loadImageAt(1, 56);
                    sprites.close();
                    sprites.open("hp");
                    for (int index = 0; index < 4; index++) {
                        sprites.loadImageAt(index, 68 + index);
                    }
                    sprites.close();
                    sprites.open("run");
                    for (int index = 0; index < 6; index++) {
                        sprites.loadImageAt(index, 11 + index);
                    }
                    sprites.close();
                    sprites.open("up");
                    for (int index = 0; index < 2; index++) {
                        sprites.loadImageAt(index, 18 + index);
                    }
                    sprites.close();
                    drawFooter(g);
                    offsetX = 112;
                    offsetY = -72;
                    transitionStep = 3;
                    subState++;
                }
                break;
            case 1:
                g.setClip(0, 0, 128, 118);
                // Only the listed frames draw. Each page stays up until the next one, and frame 84
                // ends the story.
                switch (frameCount) {
                    case 0:
                        drawSoftKey(g, "Skip", false);
                        fillBackground(g, 0, false);
                        // x 64 with TOP|HCENTER centres each line on the 128-pixel width.
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        for (int index = 0; index < 5; index++) {
                            g.setColor(0xffffff);
                            g.drawString(storyLines[index], 64, 30 + index * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    case 12:
                        fillBackground(g, 0, false);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(0xffffff);
                        g.drawString(storyLines[5], 64, 55, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 24:
                        fillBackground(g, 0, false);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        for (int index = 6; index < 8; index++) {
                            g.setColor(0xffffff);
                            g.drawString(storyLines[index], 64, 50 + (index - 6) * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    case 44:
                        fillBackground(g, 0, false);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        for (int index = 8; index < 10; index++) {
                            g.setColor(0xffffff);
                            g.drawString(storyLines[index], 64, 50 + (index - 8) * 15, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    case 64:
                        fillBackground(g, 0, false);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(0xffffff);
                        g.drawString(storyLines[10], 64, 50, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(storyLines[11], 64, 65, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 84:
                        subState++;
                        break;
                }
                break;
            case 2:
                subState++;
                break;
            case 3:
                if (frameCount == 0) {
                    lastHeartCount = 0;
                    heartCount = maxHearts;
                    g.setClip(0, 0, 128, 18);
                }
                // The walk-in first moves offsetX from 112 to 102, then raises offsetY by 10 until
                // it reaches 0. Starting from -72, the last step gives 8 and is clamped to 0.
                if (offsetX > 100) {
                    offsetX -= 10;
                } else {
                    offsetY += 10;
                    if (offsetY >= 0) {
                        offsetY = 0;
                    }
                    if (offsetY == 0) {
                        subState++;
                    }
                }
                break;
            case 4:
                // offsetX falls by 10 from 102 to 2, then the step waits for frame 13.
                if (offsetX > 10) {
                    offsetX -= 10;
                } else if (frameCount == 13) {
                    transitionStep = 0;
                    subState++;
                }
                break;
            case 5:
                // offsetX climbs from 2 by 10 to 52. Once it is past 50, the next step begins.
                if (offsetX > 50) {
                    transitionStep = 0;
                    dropY = 89;
                    subState++;
                } else if (offsetX < 50) {
                    offsetX += 10;
                }
                break;
            case 6:
                // Frames 0 and 1 add 8 each, so offsetX ends at 52 + 16 = 68, the value the skip
                // key also uses.
                if (frameCount <= 1) {
                    dropY -= 12;
                    offsetX += 8;
                } else {
                    ++subState;
                }
                break;
            case 7:
                if (frameCount <= 10) {
                    dropY -= 10;
                } else {
                    ++subState;
                }
                break;
            case 8:
                if (frameCount == 0) {
                    drawFooter(g);
                    g.setColor(16768594);
                    g.fillRect(0, 45, 128, 25);
                    g.setColor(0);
                    g.fillRect(0, 47, 128, 21);
                    sprites.drawText(g, 39, 49, "Loading");
                }
                // The strips are redrawn into the background on frames 0 and 1, and the step moves
                // on after frame 1.
                sprites.open("back0");
                for (int index = 0; index < 4; index++) {
                    backBuffer.getGraphics().drawImage(sprites.readImage(index), index * 50, 0, 20);
                }
                sprites.close();
                sprites.drawProgressBar(g, frameCount, 10);
                if (frameCount == 1) ++subState;
                break;
            case 9:
                // One loading part per paint lets the progress bar move between parts: objects,
                // map, four tile groups into 21..44, hero and level setup, item images, then the
                // status bar and first world frame on frame 8.
                switch (frameCount) {
                    case 0:
                        if (firstRun) {
                            savedLevelX = 0;
                            savedLevelY = 0;
                        }
                        level = new LevelRenderer(this);
                        mapLoader = new FontLoader(this);
                        hero = new Player(this);
                        break;
                    case 1:
                        // The map is chosen by the stage number as text, so stage 3 loads "3".
                        mapLoader.loadMap("" + stage);
                        break;
                    case 2:
                        sprites.open("map0");
                        for (int index = 0; index < 6; index++) {
                            sprites.loadImageAt(index, 21 + index);
                        }
                        sprites.close();
                        break;
                    case 3:
                        sprites.open("map1");
                        for (int index = 0; index < 6; index++) {
                            sprites.loadImageAt(index, 21 + index + 6);
                        }
                        sprites.close();
                        break;
                    case 4:
                        sprites.open("map2");
                        for (int index = 0; index < 6; index++) {
                            sprites.loadImageAt(index, 21 + index + 12);
                        }
                        sprites.close();
                        break;
                    case 5:
                        sprites.open("map3");
                        for (int index = 0; index < 6; index++) {
                            sprites.loadImageAt(index, 21 + index + 18);
                        }
                        sprites.close();
                        break;
                    case 6:
                        // Places the hero at the x left by the intro or the skip key, on row 86.
                        hero.setPosition(offsetX, 86);
                        level.initLevel();
                        for (int index = 0; index < 3; index++) {
                            hero.enemies[index][0] = 0;
                        }
                        break;
                    case 7:
                        sprites.open("item");
                        for (int index = 0; index < 4; index++) {
                            sprites.loadImageAt(index, 52 + index);
                        }
                        sprites.close();
                        break;
                    case 8:
                        if (!firstRun) {
                            // A resumed stage restores maxHearts, puts the hero at savedHeroX on
                            // row 86, and draws the status bar before the world. A new game sets 4
                            // hearts and zero score and offset.
                            heartCount = maxHearts;
                            savedHeroY = 86;
                            hero.setPosition(savedHeroX, savedHeroY);
                            g.setClip(0, 0, 128, 18);
                            sprites.drawImageAt(g, 17, 0, 0);
                            drawAltitude(g, level.topRow + altitudeOffset + 16);
                            drawHearts(g);
                            g.setClip(0, 18, 128, 100);
                            drawWorld(g);
                            drawSoftKey(g, "Options", false);
                            drawSoftKey(g, "Pause", true);
                        } else {
                            heartCount = 4;
                            altitudeOffset = 0;
                            totalScore = 0;
                            drawWorld(g);
                            drawSoftKey(g, "Options", false);
                            drawSoftKey(g, "Pause", true);
                        }
                        if (soundType == 0) {
                            loadAndPlay("m_main", 0);
                        }
                        firstRun = false;
                        subState++;
                        break;
                }
                // The bar shows frames 0..7 as 2..9 out of 10.
                if (frameCount < 8) {
                    sprites.drawProgressBar(g, frameCount + 2, 10);
                    System.gc();
                }
                break;
            case 10:
                // After showNotify, the bar and the status area are repainted once, since the
                // platform may have drawn over them.
                if (resumePending) {
                    drawFooter(g);
                    drawSoftKey(g, "Options", false);
                    drawSoftKey(g, "Pause", true);
                    lastHeartCount = 0;
                    lastAltitude = 0;
                    sprites.drawImageAt(g, 17, 0, 0);
                    drawAltitude(g, level.topRow + altitudeOffset + 16);
                    drawHearts(g);
                    resumePending = false;
                }
                if (frameCount == 0) {
                    // Clearing lastHeartCount and lastAltitude to 0 makes drawHearts and
                    // drawAltitude repaint on the first play frame.
                    lastHeartCount = 0;
                    lastAltitude = 0;
                    g.setClip(0, 0, 128, 18);
                    sprites.drawImageAt(g, 17, 0, 0);
                    drawAltitude(g, level.topRow + altitudeOffset + 16);
                    drawHearts(g);
                    g.setClip(0, 18, 128, 100);
                }
                // Enemies spawn every 150 - 2 * stage frames after frame 0: every 150 frames at
                // stage 0 and every 140 at stage 5. Leaving step 10 restarts the count.
                if (frameCount != 0 && frameCount % (150 - stage * 2) == 0) {
                    hero.spawnEnemy();
                }
                drawWorld(g);
                break;
            case 11:
                // The pause banner is drawn once. Later frames leave the screen as it is.
                if (frameCount == 0) {
                    drawFooter(g);
                    drawSoftKey(g, "Resume", false);
                    g.setColor(0);
                    g.fillRect(0, 58, 128, 11);
                    sprites.drawText(g, 49, 59, "Pause");
                }
                break;
            case 12:
                drawFooter(g);
                drawSoftKey(g, "Options", false);
                drawSoftKey(g, "Pause", true);
                if (soundType == 0) {
                    loadAndPlay("m_main", 0);
                }
                subState = 10;
                break;
            case 13:
                menus.drawPauseMenu(g, frameCount);
                break;
            case 14:
                sprites.game = null;
                drawFooter(g);
                drawSoftKey(g, "Options", false);
                drawSoftKey(g, "Pause", true);
                if (soundType == 0) {
                    loadAndPlay("m_main", 0);
                }
                subState = 10;
                System.gc();
                break;
        }
    }

    /**
     * Releasing a run key resets the hero. Releasing a vertical key while hero.onVine is set
     * stops the climb, and it stops the rope sound under the same soundType test used when it
     * started.
     */
    public void keyReleased(int keyCode) {
        // Only live play and name entry react to releases.
        switch (state) {
            case 6:
                switch (subState) {
                    case 10:
                        switch (keyCode) {
                            case -4:
                            case -3:
                            case KEY_NUM1:
                            case KEY_NUM3:
                            case KEY_NUM4:
                            case KEY_NUM6:
                                hero.resetState();
                                break;
                            case -2:
                            case -1:
                            case KEY_NUM2:
                            case KEY_NUM8:
                                if (hero.onVine) {
                                    hero.ascending = false;
                                    hero.descending = false;
                                    if (soundType == 1) {
                                        stopSound();
                                    }
                                }
                                break;
                        }
                        break;
                }
                break;
            case 11:
                switch (subState) {
                    case 5:
                        saveMenu.releaseKey();
                        break;
                }
                break;
        }
    }

    /**
     * Logo and title. Step 0 slides the logo halves together, step 2 shows the title with Press
     * Any Key, and step 3 opens the main menu.
     */
    public void drawLogo(Graphics g) {
        int index = 0;
        String[] soundNames = {"m_main", "s_attack", "s_big_jump", "s_damage", "s_die", "s_heal", "s_jump", "s_menu_chararak", "s_menu_move", "s_point", "s_rope"};
        // All eleven names go to soundBank on each paint of this state, before any step runs.
        while (index < 11) {
            soundBank.loadSound(soundNames[index]);
            index++;
        }
        switch (subState) {
            case 0:
                if (frameCount == 0) {
                    fillBackground(g, 0, true);
                    offsetX = -35;
                    offsetY = 105;
                    sprites.open("logo");
                    for (int i = 0; i < 2; i++) {
                        sprites.loadImageAt(i, i);
                    }
                    // Image 2 of the logo group becomes the font image, so it is set before any
                    // drawText call on later screens.
                    sprites.fontImage = sprites.readImage(2);
                    sprites.close();
                }
                // The halves move 14 pixels a frame, from x -35 and 105, and meet at x 35 when
                // frame 6 draws them at offset 70. Images 0 and 1 are then freed.
                if (frameCount < 6) {
                    sprites.drawImageAt(g, 0, offsetX + frameCount * 14, 59);
                    sprites.drawImageAt(g, 1, offsetY - frameCount * 14, 59);
                    sprites.drawPlaceholder(g, 0, 69, 128, 11, 0, true, frameCount + 1);
                } else {
                    fillBackground(g, 0, true);
                    sprites.drawImageAt(g, 0, offsetX + 70, 59);
                    sprites.drawImageAt(g, 1, offsetY - 70, 59);
                    subState++;
                    for (index = 0; index < 2; index++) {
                        sprites.clearImage(index);
                    }
                }
                break;
            case 1:
                subState++;
                System.gc();
                break;
            case 2:
                if (frameCount == 0) {
                    backBuffer = null;
                    backBuffer = Image.createImage(128, 128);
                    sprites.open("front");
                    backBuffer.getGraphics().drawImage(sprites.readImage(0), 0, 0, 20);
                    sprites.close();
                }
                // Frames 0..4 call drawBlank. Frame 5 starts the m_main track and shows the title
                // with its bar and prompt.
                if (frameCount < 5) {
                    sprites.drawBlank(g, frameCount);
                }
                if (frameCount == 5) {
                    loadAndPlay("m_main", 0);
                    g.drawImage(backBuffer, 0, 0, 20);
                    g.setClip(0, 0, 128, 128);
                    sprites.drawPlaceholder(g, 0, 108, 128, 10, 0, false, 0);
                    sprites.drawPng(g, "bar", 0, 108);
                    sprites.drawText(g, 2, 108, "Press Any Key");
                }
                break;
            case 3:
                backBuffer = null;
                state = 3;
                break;
        }
    }

    /**
     * A full fill covers 128 by 128. Otherwise the 10-pixel footer band from y 118 is left as it
     * was.
     */
    public void fillBackground(Graphics g, int color, boolean full) {
        g.setColor(color);
        if (full) {
            g.fillRect(0, 0, 128, 128);
        } else {
            g.fillRect(0, 0, 128, 118);
        }
    }

    /**
     * Runs when the canvas is shown again. Each state restarts at a step that repaints what it
     * needs, and frameCount -1 makes the next paint see frame 0.
     */
    public void showNotify() {
        switch (state) {
            case 1:
            case 2:
            case 7:
            case 10:
            case 11:
                subState = 0;
                frameCount = -1;
                break;
            case 3:
                frameCount = -1;
                subState = 0;
                resumePending = true;
                break;
            case 6:
                // Before play, the stage returns to loading step 8 and reloads the level. During
                // play only resumePending is set. Pause (11) and the pause menu (13) move on to
                // their resume steps 12 and 14.
                if (subState < 10) {
                    subState = 8;
                    frameCount = -1;
                } else if (subState > 10) {
                    subState++;
                }
                resumePending = true;
                break;
            case 8:
                frameCount = -1;
                break;
            case 9:
                needsRedraw = true;
                frameCount = 13;
                break;
            case 12:
                subState = 1;
                frameCount = -1;
                break;
            case 13:
                // Starting at 5 rather than -1 leaves part of the game over's delay in place.
                // keyPressed needs frameCount above 10 before a key ends it.
                frameCount = 5;
                break;
        }
    }

    public void drawFooter(Graphics g) {
        // Draws the 10-pixel footer bar at y 118 with the full-screen clip, and leaves the clip
        // open for the soft-key labels that follow.
        g.setClip(0, 0, 128, 128);
        sprites.drawPlaceholder(g, 0, 118, 128, 10, 0, false, 0);
        sprites.drawPng(g, "bar", 0, 118);
    }

    public void drawAltitude(Graphics g, int meters) {
        // Shows ten metres per unit and repaints only when the value changes. Text is
        // right-aligned to x 123 at 7 pixels per character: 460 becomes "460m", 28 pixels wide,
        // starting at x 95.
        altitude = meters * 10;
        if (altitude != lastAltitude) {
            String text = altitude + "m";
            if (altitude == 0) {
                text = "0m";
            }
            final int textWidth = text.length() * 7;
            g.setClip(76, 4, 48, 11);
            g.setColor(11589887);
            g.fillRect(76, 3, 48, 11);
            sprites.drawText(g, 123 - textWidth, 5, text);
            g.setClip(0, 18, 128, 100);
            lastAltitude = altitude;
        }
    }

    /**
     * The level is drawn before the hero, so the hero appears on top of it.
     */
    public void drawWorld(Graphics g) {
        level.drawLevel(g);
        hero.render(g);
    }

    /**
     * Holds the background of the current screen: 128 by 128 for the title, 128 by 118 for menus,
     * 200 by 100 for a stage. Screens set it to null on leaving so that the next one can allocate
     * its own.
     */
    public Image backBuffer = null;
}
