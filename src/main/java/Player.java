import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Per frame, moves and draws the player, three enemy slots and one score popup. A level object's
 * screen x is its level x plus level.scrollX. The player is probed as 18 px wide with feet at posY
 * + 24.
 */
public final class Player {
    // ===== Instance fields =====
    private AdventureCanvas game;
    
    // Random source for enemy spawning and turning
    public Random random = new Random();

    // Position
    public int posX;
    public int posY;
    
    // Velocity
    public int velX;
    /**
     * Drift applied while standing on a bug, -5 or 5.
     */
    public int slideX;
    
    // Frame
    public int frame;
    public int idleFrame;
    public int airFrame;
    /**
     * Jump tick counter; set to -2 at a trampoline bounce.
     */
    public int airTicks;
    public int flipStep;

    // Animation
    public int animDelay;
    /**
     * 6 while on a tile-6 column, otherwise 0.
     */
    public int landState;
    public int scrollSpeed;
    public int hitIndex;

    // State booleans
    public boolean moving;
    public boolean scrolling;
    public boolean movingLeft;
    public boolean movingRight;
    public boolean falling;
    public boolean jumping;
    public boolean scrollingDown;
    public boolean bouncing;
    public boolean onVine;
    public boolean ascending;
    public boolean descending;
    public boolean dropping;
    public boolean wantsLeft;
    public boolean wantsRight;
    public boolean platformMovingLeft;
    public boolean flipping;

    // Enemies: [3][7]
    public int[][] enemies;
    // [0]=active, [1]=x, [2]=tileRow, [3]=frame, [4]=state, [5]=score anim x, [6]=score anim y

    // Score popup: [5]
    public int[] popup;
    // [0]=x, [1]=y, [2]=value, [3]=timer, [4]=active

    // Last collision tile: [2]
    public int[] lastTile;

    // Enemy orientation: [3]
    public boolean[] enemyFacingLeft;

    // Enemy turn guard: [3]. Set after an enemy turns at a ledge,
    // cleared when the enemy drops a row.
    public boolean[] enemyTurned;

    // Invulnerability
    public boolean invulnerable;
    /**
     * Frames since the last hit, 0..6.
     */
    public int invulnTicks;
    public int kills;
    
    
    // ===== Collision handling =====
    public void dropDown() {
        int feetY = posY + 24;
        // Same row formula as consumeTile, taken at the feet. Row 0 (feet y 109..127) means the
        // feet are in the bottom row, and no bump or sound happens.
        int row = -((feetY - 118) / 10);
        if (row == 0) return;
        dropping = true;

        if (game.soundType == 1) {
        	game.loadAndPlay("s_jump", 1);
        }
    }

    public void collideEnemies() {
        if (invulnerable) {
            return;
        }
        // A side hit counts only when not jumping with airTicks below 2. A stomp counts only when
        // jumping with airTicks at least 3, or while falling. A jump at airTicks 2 registers
        // neither.
        for (int eIdx = 0; eIdx < 3; eIdx++) {

        	// if enemy slot is not active, skip it
            if (enemies[eIdx][0] != 1) {
                continue;
            }

            // If enemy is NOT dead
            if (enemies[eIdx][4] == 0) {

                // If player is not jumping
                if (!jumping && airTicks < 2) {

                    // Player's left side hit enemy's right side
                    if (posX >= enemies[eIdx][1] + game.level.scrollX + 3 &&
                        posX <= enemies[eIdx][1] + game.level.scrollX + 12) {

                        // The enemy sprite top on screen is 108 - (tileRow - topRow) * 10.
                        // Example: tileRow = topRow + 3 gives y 78, so posY + 15 must lie in
                        // 78..89.
                        if (posY + 15 >= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 &&
                            posY + 15 <= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 + 11) {

                            posX = posX + 10;
                            if (posX >= 110) posX = 110;

                            // Knockback lifts the player 10 px while posY > 60. Otherwise the view
                            // scrolls one row (topRow++). At the cap of 219 the view cannot
                            // scroll, so the sprite moves instead.
                            if (posY > 60) {
                                posY = posY - 10;
                            } else {
                                game.level.topRow++;
                                if (game.level.topRow >= 219) {
                                    game.level.topRow = 219;
                                    posY = posY - 10;
                                }
                            }
                            invulnerable = true;
                            invulnTicks = 0;
                            // Hearts clamp at 0. The game-over decision is made in render, after
                            // two invulnerable frames.
                            game.heartCount--;
                            if (game.heartCount < 0) game.heartCount = 0;

                            if (game.soundType == 1) {
                            	game.loadAndPlay("s_damage", 1);
                            }
                        }

                    // Player's right side hit enemy's left side
                    } else if (posX + 18 >= enemies[eIdx][1] + game.level.scrollX + 3 &&
                               posX + 18 <= enemies[eIdx][1] + game.level.scrollX + 12) {

                        if (posY + 15 >= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 &&
                            posY + 15 <= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 + 11) {
                            posX -= 10;
                            if (posX <= 0) posX = 0;

                            if (posY > 60) {
                                posY = posY - 10;
                            } else {
                                game.level.topRow++;
                                if (game.level.topRow >= 219) {
                                    game.level.topRow = 219;
                                    posY = posY - 10;
                                }
                            }
                            invulnerable = true;
                            invulnTicks = 0;
                            game.heartCount--;
                            if (game.heartCount < 0) game.heartCount = 0;
                            if (game.soundType == 1)
                            	game.loadAndPlay("s_damage", 1);
                        }
                    }
                }

                // If player is jumping or falling
                if ((jumping && airTicks >= 3) || scrollingDown || falling) {

                    // Player's left side touches enemy's right edge
                    if (posX + 3 >= enemies[eIdx][1] + game.level.scrollX &&
                        posX + 3 <= enemies[eIdx][1] + game.level.scrollX + 15) {

                        if (posY + 20 >= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 - 3 &&
                            posY + 20 <= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 + 8) {
                            // State 1 or 2 marks a stomped enemy, depending on which probe hit it.
                            // The body shifts 10 px away from the player, and the popup anchor is
                            // taken before tileRow is raised two rows for the falling animation.
                            enemies[eIdx][4] = 1;
                            enemies[eIdx][1] = enemies[eIdx][1] - 10;
                            // Unlike [1], the popup x already includes scrollX, so renderDeadEnemy
                            // draws it as a screen x that does not follow later scrolling.
                            enemies[eIdx][5] = enemies[eIdx][1] + game.level.scrollX - 3;
                            // 113 rather than 108 puts the "+100" text 5 px below the enemy's
                            // sprite top.
                            enemies[eIdx][6] = 113 - (enemies[eIdx][2] - game.level.topRow) * 10;
                            enemies[eIdx][2]++;
                            enemies[eIdx][2]++;

                            if (game.soundType == 1)
                            	game.loadAndPlay("s_attack", 1);
                        }

                    // Player's right side touches enemy's left edge
                    } else if (posX + 18 >= enemies[eIdx][1] + game.level.scrollX &&
                               posX + 18 <= enemies[eIdx][1] + game.level.scrollX + 15) {

                        if (posY + 20 >= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 - 3 &&
                            posY + 20 <= 108 - (enemies[eIdx][2] - game.level.topRow) * 10 + 8) {
                            enemies[eIdx][4] = 2;
                            enemies[eIdx][1] = enemies[eIdx][1] + 10;
                            enemies[eIdx][5] = enemies[eIdx][1] + game.level.scrollX - 3;
                            enemies[eIdx][6] = 113 - (enemies[eIdx][2] - game.level.topRow) * 10;
                            enemies[eIdx][2]++;
                            enemies[eIdx][2]++;
                            if (game.soundType == 1) {
                            	game.loadAndPlay("s_attack", 1);
                            }
                        }
                    }
                }
            }
        }
    }

	public Player(AdventureCanvas parent) {
		enemies = new int[3][7];
		popup = new int[5];
		lastTile = new int[2];
		enemyFacingLeft = new boolean[3];
		enemyTurned = new boolean[3];

		game = parent;
	}

	/**
	 * Enemies are drawn before the player so the player appears on top. All collision and physics
	 * run before the player is drawn, so the sprite shows this frame's result.
	 */
	public void render(Graphics g) {

        for (int i = 0; i < 3; i++) {
            if (enemies[i][0] == 1) {
                renderEnemy(g, i);
            }
        }

        collideEnemies();
        collideVines();
        consumeTile();
        updatePhysics();

        if (flipping) {
            flip();
        }

        if (!invulnerable) {
        	if (game.heartCount == 0) {
        		frame = 56;
        	}
            game.sprites.drawImageAt(g, frame, posX, posY);
        } else {
        	if (game.heartCount == 0) {
        		frame = 56;
        	}
            // While invulnerable, the sprite is drawn only on even frameCount, which makes it
            // blink.
            if ((game.frameCount & 1) == 0) {
            	game.sprites.drawImageAt(g, frame, posX, posY);
            }
            // After a hit invulnTicks runs 0..6, so the blink lasts seven rendered frames. The
            // reset to 0 is followed by the increment and leaves 1, and the next hit sets 0 again.
            if (invulnTicks == 6) {
                invulnerable = false;
                invulnTicks = 0;
            }

            invulnTicks++;

            // With no hearts, state 13 is entered only once two invulnerable frames have passed.
            // The death sound plays only on the first entry. Hearts at 0 outside invulnerability
            // only change the sprite to frame 56 here.
            if (game.heartCount <= 0 && invulnTicks >= 2) {
            	if (game.state != 13) {
            		game.loadAndPlay("s_die", 1);
            	}
            	game.state = 13;
                return;
            }
        }

        if (popup[4] == 1) {
            renderScorePopup(g);
        }

        game.drawAltitude(g, game.level.topRow + game.altitudeOffset + 16);
        game.drawHearts(g);
    }

    /**
     * Horizontal speed is 5, doubled to 10 while jumping. With left true, velX is negative so
     * posX falls, and scrollSpeed is positive so scrollX rises toward 0. Scrolling starts at once
     * only when the player is already on the side of the 64-px midpoint it is heading to.
     */
    public void startRun(boolean left) {
        moving = true;
        onVine = false;
        ascending = false;
        descending = false;

        if (left) {
            // Double speed while jumping
            if (jumping) {
                velX = -10;
                scrollSpeed = 10;
            } else {
                velX = -5;
                scrollSpeed = 5;
            }

            idleFrame = 14;
            if (posX >= 64) {
                scrolling = false;
            } else {
                scrolling = true;
            }
            movingLeft = true;
            movingRight = false;
            // wantsLeft and wantsRight last until resetState, and on a bug they override the bug's
            // drift.
            wantsRight = false;
            wantsLeft = true;

        } else {
            // Double speed while jumping
            if (jumping) {
                velX = 10;
                scrollSpeed = -10;
            } else {
                velX = 5;
                scrollSpeed = -5;
            }

            idleFrame = 11;
            if (posX <= 64) {
                scrolling = false;
            } else {
                scrolling = true;
            }
            movingRight = true;
            movingLeft = false;
            wantsLeft = false;
            wantsRight = true;
        }
    }

    /**
     * left picks airFrame 3 instead of 1 for the airborne sprite. Clearing lastTile lets the
     * tile-1 flip fire again on the tile the jump left from.
     */
    public void launch(boolean left) {
        onVine = false;
        descending = false;
        ascending = false;
        jumping = true;

        if (left) {
            airFrame = 3;
        } else {
            airFrame = 1;
        }

        // A jump rises on the ticks with airTicks 0 and 1, each by 10 px or one scrolled row.
        airTicks = 0;
        lastTile[0] = 0;
        lastTile[1] = 0;

        if (game.soundType == 1) {
        	game.loadAndPlay("s_jump", 1);
        }
    }

    public int randomBelow(int bound) {
        // Non-negative remainder (shift to avoid sign issue)
        int v = (random.nextInt() >>> 1);
        // The unsigned shift clears the sign bit, so the result lies in 0..bound-1. bound must be
        // positive, and 0 throws ArithmeticException.
        return v % bound;
    }
	
    /**
     * Tests the foot point (posX + 9, posY + 24) against the 30 bugs in rows topRow..topRow + 15.
     * The first match stores its index and platformMovingLeft and stops the search.
     */
    public boolean isOnPlatform() {

    	// Check all bugs for collision
        for (int i = 0; i < 30; i++) {

            // If bug is within 15 rows of the current view
            if (game.level.bugs[i].row < game.level.topRow || game.level.bugs[i].row > game.level.topRow + 15) {
                continue;
            }

            // If player collided to bug
            if ((posX + 9 - game.level.scrollX >= game.level.bugs[i].x) &&
                    (posX + 9 - game.level.scrollX <= game.level.bugs[i].x + game.level.bugs[i].span) &&
                    (posY + 24 >= game.level.bugs[i].y + game.level.topRow * 10) &&
                    (posY + 24 <= game.level.bugs[i].y + game.level.topRow * 10 + game.level.bugs[i].size)) {
                hitIndex = i;
                platformMovingLeft = game.level.bugs[i].movingLeft;
                return true;
            }
        }

        return false;
    }
    

    /**
     * Skipped while invulnerable, so each invulnerability window allows one hit. The x probes run
     * as an else-if chain (left edge, right edge, centre), so only the first probe inside a vine
     * is tested vertically.
     */
    public void collideVines() {

    	// If invulnerable, return
        if (invulnerable) {
            return;
        }

        // For 15 vines
        for (int i = 0; i < 15; i++) {

            // Check vines within visible range
            if (game.level.vines[i].row >= game.level.topRow && game.level.vines[i].row <= game.level.topRow + 15) {

            	// Player's left edge collision ===
                if (posX >= game.level.vines[i].x + game.level.scrollX + 3 && posX <= game.level.vines[i].x + game.level.scrollX + 16) {
                	
                	// Vertical overlap: knock back and damage
                    if (posY + 12 >= game.level.vines[i].y + game.level.topRow * 10 - 5 && posY + 12 <= game.level.vines[i].y + game.level.topRow * 10 + 18) {
                        posX += 10;
                        if (posY > 60) {
                            posY -= 10;
                        }
                        else {
                            game.level.topRow++;
                            if (game.level.topRow >= 219) {
                            	game.level.topRow = 219;
                                posY -= 10;
                            }
                        }

                        invulnerable = true;
                        invulnTicks = 0;
                        game.heartCount--;
                        if (game.heartCount < 0) {
                        	game.heartCount = 0;
                        }
                        if (game.soundType == 1) {
                        	game.loadAndPlay("s_damage", 1);
                        }
                    }
                    
                // Right edge collision ===
                } else if (posX + 18 >= game.level.vines[i].x + game.level.scrollX + 3 && posX + 18 <= game.level.vines[i].x + game.level.scrollX + 16) {
                	
                	// Vertical overlap: knock back and damage
                    if (posY + 12 >= game.level.vines[i].y + game.level.topRow * 10 - 5 && posY + 12 <= game.level.vines[i].y + game.level.topRow * 10 + 18) {
                        posX -= 10;
                        if (posY > 60) {
                            posY -= 10;
                        }
                        else {
                        	game.level.topRow++;
                            if (game.level.topRow >= 219) {
                            	game.level.topRow = 219;
                                posY -= 10;
                            }
                        }
                        invulnerable = true;
                        invulnTicks = 0;
                        game.heartCount--;
                        if (game.heartCount < 0) {
                        	game.heartCount = 0;
                        }
                        if (game.soundType == 1) {
                        	game.loadAndPlay("s_damage", 1);
                        }
                    }

                // Center collision ===
                } else if (posX + 9 >= game.level.vines[i].x + game.level.scrollX + 3 && posX + 9 <= game.level.vines[i].x + game.level.scrollX + 16) {
                	
                	// Vertical overlap: knock back and damage
                    if (posY + 12 >= game.level.vines[i].y + game.level.topRow * 10 - 7 && posY + 12 <= game.level.vines[i].y + game.level.topRow * 10 + 20) {
                        // The centre probe's vertical window is 2 px wider on each side than the
                        // edge probes'. Like the left-edge hit, it pushes the player toward larger
                        // x.
                        posX += 10;
                        if (posY > 60) {
                            posY -= 10;
                        }
                        else {
                            game.level.topRow++;
                            if (game.level.topRow >= 219) {
                            	game.level.topRow = 219;
                                posY -= 10;
                            }
                        }
                        invulnerable = true;
                        invulnTicks = 0;
                        game.heartCount--;
                        if (game.heartCount < 0) {
                        	game.heartCount = 0;
                        }
                        if (game.soundType == 1) {
                        	game.loadAndPlay("s_damage", 1);
                        }
                    }
                }
            }
        }
    }
    
    
    // Animate flipping
    public void flip() {
        // Three calls make one bob. Step 0 sets animDelay 5, step 1 drops the sprite 5 px, and
        // step 2 lifts it back and ends, so posY is unchanged overall.
        if (flipStep == 0) {
            animDelay = 5;
            flipStep++;
        } else if (flipStep == 1) {
            animDelay = 0;
            posY += 5;
            flipStep++;
        } else {
            posY -= 5;
            flipStep = 0;
            flipping = false;
        }
    }

    public void consumeTile() {

        // 25-px tile columns, measured at the sprite centre in level x. Example: posX 50 with
        // scrollX -30 gives (59 + 30) / 25 = 3.
        int col = (posX + 9 - game.level.scrollX) / 25;
        int bodyY = posY + 15;
        // Rows count upward from the bottom of the play area at y 118, and integer division
        // truncates toward zero. Example: posY 70 gives bodyY 85, (85 - 118) / 10 = -3, so row 3.
        // Any bodyY from 109 to 127 gives row 0.
        int row = -((bodyY - 118) / 10);
        
        /** If an item tile is touched */
        if (game.level.tileMap[row + game.level.topRow][col] >= 16 && game.level.tileMap[row + game.level.topRow][col] <= 19
                || game.level.tileMap[row + game.level.topRow][col] == 10
                || game.level.tileMap[row + game.level.topRow][col] == 15) {

        	/** If an apple is collected */
            if (game.level.tileMap[row + game.level.topRow][col] == 10) {
                if (game.soundType == 1) {
                	game.loadAndPlay("s_heal", 1);
                }
                // An apple heals 2 hearts, capped at 4.
                game.heartCount += 2;
                if (game.heartCount >= 4) {
                	game.heartCount = 4;
                }
                
            } else {
            	
                /** If a crown is collected */
                if (game.level.tileMap[row + game.level.topRow][col] == 15) {
                    // A crown ends the stage through state 11 and returns before the tile is
                    // cleared. levelCleared is set only when the feet are at absolute row 211.
                    int feetRow = -((posY + 24 - 118) / 10) + game.level.topRow;
                    if (feetRow == 211) {
                    	game.levelCleared = true;
                    }

                    game.state = 11;
                    game.scorePending = true;
                    return;
                }
                
                // posX is kept at 0 or more, so popup[0] is at least 9 while active.
                // renderScorePopup treats 0 as "nothing to draw".
                popup[0] = posX + 9;
                popup[1] = posY + 15;

                /** If a copper coin is collected */
                if (game.level.tileMap[row + game.level.topRow][col] == 16) {
                    popup[2] = 50;
                    // Copper coin counter increase
                    game.stageCoins[0] += 1;
                    
                /** If a silver coin is collected */
                } else if  (game.level.tileMap[row + game.level.topRow][col] == 17) {
                    popup[2] = 100;
                    // Silver coin counter increase
                    game.stageCoins[1] += 1;
                    
                /** If a gold coin is collected */
                } else if  (game.level.tileMap[row + game.level.topRow][col] == 18) {
                    popup[2] = 150;
                    // Gold coin counter increase
                    game.stageCoins[2] += 1;
                    
                /** If a diamond is collected */
                } else {
                    // Tile 19, the last value of the 16..19 range tested above.
                    popup[2] = 200;
                    // Diamond counter increase
                    game.stageCoins[3] += 1;
                }

                popup[3] = 0;
                popup[4] = 1;

                if (game.soundType == 1) {
                	game.loadAndPlay("s_point", 1);
                }
            }
            
            // Removes consumed tiles
            game.level.tileMap[row + game.level.topRow][col] = 0;
        }
    }
    
    /**
     * The sprite index is 21 + base frame + ((frameCount + i) & 1), since + binds tighter than &.
     * Adding the slot index puts neighbouring slots out of phase. Example: base 15 gives 36 or 37.
     * A slot freed this tick is still drawn once.
     */
    public void renderEnemy(Graphics g, int i) {
    	
    	// If enemy is not dead
        if (enemies[i][4] == 0) {
        	// Enemy movement
            moveEnemy(i);
            
        // Animate dead enemy
        } else {
            // renderDeadEnemy sets a clip on g without restoring it. The dead sprite and
            // everything drawn after it this frame are confined to 0,18 128x100.
            renderDeadEnemy(i, g);
        }

        // Render enemy frame in alternating animation
        game.sprites.drawImageAt(
                g, 21 + enemies[i][3] + (game.frameCount + i & 1), enemies[i][1] + game.level.scrollX,
                108 - (enemies[i][2] - game.level.topRow) * 10);
    }

    /**
     * Spawns an enemy in the first free slot at a random position
     * and picks its facing direction
     */
    public void spawnEnemy() {
        
        // For 3 enemies
    	for (int i = 0; i < 3; i++) {
            // Skip enemy spawn when slot is already active
            if (enemies[i][0] != 0) {
                continue;
            }
            // Active slot. Init flags, pos and such
            enemies[i][0] = 1;
            // x falls in 0..184. tileRow topRow + 11 puts the sprite top at 108 - 110 = -2, just
            // above the screen.
            enemies[i][1] = this.randomBelow(185);
            enemies[i][2] = game.level.topRow + 11;
            enemies[i][4] = 0;
            // Near the left edge
            if (enemies[i][1] <= 10) {
                // A spawn at x ≤ 10 walks toward larger x, and one at x ≥ 166 toward smaller x.
                // Between those, the slot keeps its previous occupant's facing.
                enemyFacingLeft[i] = false;
            // Near the right edge
            } else if (enemies[i][1] >= 166) {
                enemyFacingLeft[i] = true;
            }
            // Picks direction frame
            if (enemyFacingLeft[i]) {
                enemies[i][3] = 15;
            } else {
                enemies[i][3] = 17;
            }
            // One enemy per call. With all three slots active, nothing spawns.
            break;
        }
    }
    
    /** Renders a dead enemy */
    public void renderDeadEnemy(int i, Graphics g) {

        // When score popup is inside the play area
        if (enemies[i][6] >= 19) {
        	// Render 'score popup'
            game.sprites.drawText(g, enemies[i][5], enemies[i][6], "+100");
        }
        
        // Restrict drawing to the play area
        g.setClip(0, 18, 128, 100);

        // Enemy drops one row
        enemies[i][2]--;
        // Score popup rises
        enemies[i][6] -= 5;

        /** 
         * When enemy has fallen below the screen
         * free the slot and count the kill
         */
        if (enemies[i][2] <= game.level.topRow - 3) {
            // The slot frees and a kill is counted once the body is three rows below topRow. [3]
            // and [4] are left for spawnEnemy to overwrite.
            enemies[i][0] = 0;
            enemies[i][5] = 0;
            kills++;
        }
    }
    
    /**
     * x moves 1 px per tick within 0..176 and reverses at either bound. tileRow must be at least 1
     * for the row - 1 lookups below.
     */
    public void moveEnemy(int i) {

        if (enemyFacingLeft[i]) {
        	
            enemies[i][1]--;
            if (enemies[i][1] <= 0) {
                // enemy position locks to left most
            	enemies[i][1] = 0;
                // Turn around
                enemyFacingLeft[i] = false;
                enemies[i][3] = 17;
            }

        } else {
            enemies[i][1]++;
            if (enemies[i][1] >= 176) {
                // enemy position locks to right most
            	enemies[i][1] = 176;
                // Turn around
            	enemyFacingLeft[i] = true;
            	enemies[i][3] = 15;
            }
        }

        // Example: x 60 gives midCol 2, leftCol 2 and rightCol 3 for the 15-px body.
        int midCol = (enemies[i][1] + 7) / 25;
        int row = enemies[i][2];
        int leftCol = enemies[i][1] / 25;
        int rightCol = (enemies[i][1] + 15) / 25;

        // Ledge ahead: usually turn around
        if ((enemyFacingLeft[i] && (game.level.tileMap[row - 1][leftCol] == 0 || game.level.tileMap[row - 1][leftCol] == 6)
                && !enemyTurned[i])
                || (!enemyFacingLeft[i] && (game.level.tileMap[row - 1][rightCol] == 0 || game.level.tileMap[row - 1][rightCol] == 6)
                && !enemyTurned[i])) {

            // randomBelow(5) yields 0..4, so a ledge (tile 0 or 6 under the leading edge) turns
            // the enemy 4 times in 5. enemyTurned then blocks further ledge turns on this row, so
            // the next ledge is walked off.
            if (this.randomBelow(5) != 4) {
            	if (enemyFacingLeft[i] && enemies[i][1] > 0) {
                    enemyFacingLeft[i] = false;
                    enemies[i][3] = 17;
                    enemyTurned[i] = true;
                } else if (!enemyFacingLeft[i] && enemies[i][1] < 176) {
                    enemyFacingLeft[i] = true;
                    enemies[i][3] = 15;
                    enemyTurned[i] = true;
                }
            }
        }

        // Nothing below the enemy's middle: drop a row
        if (game.level.tileMap[row - 1][midCol] == 0 || game.level.tileMap[row - 1][midCol] == 6) {
            // Drops one row per tick while the tile under its middle is 0 or 6. Reaching a new row
            // re-arms the ledge turn.
            enemies[i][2] = enemies[i][2] - 1;
            enemyTurned[i] = false;
        }

        // Freed without counting a kill.
        if (enemies[i][2] <= game.level.topRow - 3) {
            enemies[i][0] = 0;
        }
    }

    /**
     * Clears horizontal motion and the tile-6 states only. jumping, falling, airTicks and slideX
     * are left alone.
     */
    public void resetState() {
        onVine = false;
        descending = false;
        ascending = false;
        moving = false;
        velX = 0;
        scrollSpeed = 0;
        scrolling = false;
        movingLeft = false;
        movingRight = false;
        wantsRight = false;
        wantsLeft = false;
    }
    
    /** This function handles Gravity, Collision, Platform movement etc.. */
    public void updatePhysics() {
    	
    	// Following code handles player movement on bugs 
    	if (isOnPlatform()) {
    		// On a bug the player drifts by slideX unless the level is scrolling. Crossing 64 in
    		// the direction of travel hands the motion over to the scroll.
    		if (!scrolling) {
    			// slideX determines player movement speed on a platform (+5 or -5)
    			posX += slideX;
    			// Keep the player on screen
    			if (posX <= 0) {
    				posX = 0;
    			}
    			if (posX >= 110) {
    				posX = 110;
    			}
    			// Player position has reached the middle of the screen:
    			// start scrolling the level instead
    			if (movingLeft && posX <= 64) {
    				scrolling = true;
    			}
    			if (movingRight && posX >= 64) {
    				scrolling = true;
    			}
    		}
    	}
    	
    	// === Player movement scroll
    	
    	// Turning is a state that says that the background
    	// should scroll, producing player movement illusion
    	if (scrolling) {
    		if (movingLeft) {
    			// Background hasn't reached its limit yet
    			if (game.level.scrollX < 0) {
    				// scrollX stays within -72..0. Example: -3 plus 5 reaches 2 and clamps to 0,
    				// and the next tick moves the player by velX instead.
    				game.level.scrollX += scrollSpeed;
    				if (game.level.scrollX >= 0) {
    					game.level.scrollX = 0;
    				}
    			// Scroll limit reached: move the player instead
    			} else {
    				// Clearing movingLeft keeps the midpoint check from switching scrolling
    				// straight back on.
    				movingLeft = false;
    				scrolling = false;
    				posX += velX;
    				if (posX <= 0) {
    					posX = 0;
    				}
    				if (posX >= 110) {
    					posX = 110;
    				}
    				scrollSpeed = 0;
    			}
    		}
    		if (movingRight) {
    			// Background hasn't reached its limit yet
    			if (game.level.scrollX > -72) {
    				game.level.scrollX += scrollSpeed;
    				if (game.level.scrollX <= -72 ) {
    					game.level.scrollX = -72;
    				}
    			// Scroll limit reached: move the player instead
    			} else {
    				movingRight = false;
    				scrolling = false;
    				posX += velX;
    				if (posX <= 0) {
    					posX = 0;
    				}
    				if (posX >= 110) {
    					posX = 110;
    				}
    				scrollSpeed = 0;
    			}
    		}

    	} else {
    		posX += velX;
    		if (posX <= 0) {
    			posX = 0;
    		}
    		if (posX >= 110) {
    			posX = 110;
    		}
    		// Player position has reached the middle of the screen:
        	// start scrolling the level instead
    		if (movingLeft && posX <= 64) {
    			scrolling = true;
    		}
    		if (movingRight&& posX >= 64) {
    			scrolling = true;
    		}
    	} 
    		
    	
    	// === Following code detects obstacles and calculates
    	// === necessary movement
    	
    	// When player is in jumping frame
    	if (jumping && airTicks >= 1) {
            // Player's column in tiles
    		int col = (posX + 11 - game.level.scrollX)  / 25;
    		// Row of player's feet
    		int feetRow = -((posY + 24 - 118) / 10);
    		// Row of player's head
    		int headRow = -((posY + 4 - 118) / 10);
    		
    		scrollingDown = false;
    		falling = false;
    		// Mid-jump, a tile-6 column at the feet or head row is grabbed when probe posX + 8 or
    		// posX + 13 lies 10..15 px into that tile column.
    		if (game.level.tileMap[feetRow + game.level.topRow][col] == 6 || game.level.tileMap[headRow + game.level.topRow][col] == 6) {
    			// If player is aligned with the tile-6 column, grab it
    			if (posX + 8 - game.level.scrollX >= col * 25 + 10 && posX + 8 - game.level.scrollX <= col * 25 + 15
    				|| posX + 13 - game.level.scrollX >= col * 25 + 10 && posX + 13 - game.level.scrollX <= col * 25 + 15) {
    					jumping = false;
    					airTicks = 0;
    					bouncing = false;
                        
    					if(posY > 50) {
    						posY = posY - 10;
    					} else {
                            game.level.topRow++;
                            if (game.level.topRow >= 219) {
                            	game.level.topRow = 219;
                                posY -= 10;
                            }
                        }
                        
                        resetState();
                        
    					onVine = true;
                        landState = 6;
                        // Snaps posX to the column start + 3, so probe posX + 10 sits 13 px into
                        // the column.
                        posX = col * 25 + game.level.scrollX + 13 - 10;

                    // Not aligned: keep falling
                    } else {
                        // Climbing scrolls the level down, and is used only while topRow is above
                        // 0. At row 0 the sprite itself falls.
                        if (game.level.topRow != 0) {
                        	scrollingDown = true;
                        }
                        falling = true;
                    }
    		} else {
    			if(game.level.topRow != 0) {
	    			scrollingDown = true;
	    		}
	    		falling = true;
    		}
    	}
    	
    	// Player is on ground
    	if (!(jumping) || (jumping && airTicks >= 2)) {

            // Ground means a nonzero tile up to 12 other than 10 at the feet, or tile 6 in the row
            // above the feet (rows index upward).
            int col = (posX + 11 - game.level.scrollX)  / 25;
            int feetRow = -((posY + 24 - 118) / 10);
            int headRow = -((posY + 4 - 118) / 10);

            // Check if player stands on a solid tile or above a tile-6 column
            if (game.level.tileMap[feetRow + game.level.topRow][col] != 0 && game.level.tileMap[feetRow + game.level.topRow][col] <= 12 && game.level.tileMap[feetRow + game.level.topRow][col] != 10
                    || game.level.tileMap[feetRow + game.level.topRow + 1][col] == 6) {
            	// landState returns to 0 once an ascending player has no tile 6 above the feet, or
            	// a descending player has none at the feet.
            	if (landState == 6) {
                    // Left the tile-6 column
                    if (ascending && game.level.tileMap[feetRow + game.level.topRow + 1][col] != landState) {
                        landState = 0;
                    }
                    if (descending && game.level.tileMap[feetRow + game.level.topRow][col] != landState) {
                        landState = 0;
                    }
            	}

                scrollingDown = false;
                falling = false;

                // Fall damage depends on how long the player fell
                if (game.fallTicks < 8) {
                	// Under 8 fall ticks cost nothing, 8..15 cost 1 heart, 16..20 cost 2,
                	// 21..25 cost 3 and more cost 4, clamped at 0.
                	// Invulnerability follows so render can end the game.
                	game.fallTicks = 0;
                } else {
                    if (game.fallTicks >= 8 && game.fallTicks <= 15) {
                    	game.heartCount--;
                    } else if (game.fallTicks <= 20) {
                    	game.heartCount = game.heartCount - 2;
                    } else if (game.fallTicks <= 25) {
                    	game.heartCount = game.heartCount - 3;
                    } else {
                    	game.heartCount = game.heartCount - 4;
                    }
                    if (game.heartCount < 0) {
                    	game.heartCount = 0;
                    }
                    game.fallTicks = 0;
                    invulnerable = true;
                    invulnTicks = 0;
                    
                    if (game.soundType == 1)
                        game.loadAndPlay("s_damage", 1);
                }

                // On stage 10, reaching absolute row 211 finishes with state 12 and skips the rest
                // of the tick.
                if (game.level.topRow + feetRow == 211 && game.stage == 10) {
                	game.state = 12;
                    game.scorePending = true;
                    return;
                }

                // Tile 1 flips once per tile, because lastTile remembers the last tile that fired
                // and only launch clears it. The return skips traps, trampoline and jump handling
                // this tick.
                if (game.level.tileMap[feetRow + game.level.topRow][col] == 1 && (
                		lastTile[0] != feetRow + game.level.topRow
                		|| lastTile[1] != col)) {
                	jumping = false;
                    airTicks = 0;
                    bouncing = false;
                    resetState();
                    flipping = true;
                    flipStep = 0;
                    game.level.playerRow = feetRow + game.level.topRow;
                    game.level.playerCol = col;
                    lastTile[0] = feetRow + game.level.topRow;
                    lastTile[1] = col;
                    return;
                }

                // If player stands on a crumbling tile
                if (game.level.tileMap[feetRow + game.level.topRow][col] == 8) {
                	
                	// For 12 trap slot rows
                    for (int i = 0; i < 12; i++) {

                        // Only the slot matching this tile counts. Standing raises its counter
                        // each tick, and the tile turns to 0 when the counter equals 7.
                        if (feetRow + game.level.topRow != game.level.trapSlots[i][2] ||
                        		col != game.level.trapSlots[i][3]) {
                            continue;
                        }

                        game.level.trapSlots[i][0] = 1;
                        game.level.trapSlots[i][1] += 1;
                        game.level.trapSlots[i][4] = feetRow + game.level.topRow;
                        game.level.trapSlots[i][5] = col;
                        
                        // Tile breaks when its counter reaches 7
                        if (game.level.trapSlots[i][1] == 7) {
                            scrollingDown = true;
                            falling = true;
                            game.level.tileMap[feetRow + game.level.topRow][col] = 0;
                        }
                    }
                }
                
                // Other triggered slots keep counting, so a stepped-on tile still breaks after the
                // player leaves. Removal happens only at exactly 7, and counters keep rising past
                // it. They advance only on ticks spent on tile ground.
                for (int i = 0; i < 12; i++) {
                    if (game.level.trapSlots[i][0] != 1 ||
                    		(game.level.trapSlots[i][4] == feetRow + game.level.topRow &&
                    		game.level.trapSlots[i][5] == col)) {
                        continue;
                    }
                    if (game.level.trapSlots[i][1] == 7) {
                    	game.level.tileMap[game.level.trapSlots[i][4]][game.level.trapSlots[i][5]] = 0;
                    }
                    if (game.level.trapSlots[i][1] >= 1){
                    	game.level.trapSlots[i][1] += 1;
                    }
                }

                // Landing ends the jump before the trampoline check, so a bounce restarts it
                // cleanly.
                if (jumping) {
                	jumping = false;
                    airTicks = 0;
                    bouncing = false;
                    resetState();
                }

                // Trampoline tile
                if (game.level.tileMap[feetRow + game.level.topRow][col] == 7) {
                	bouncing = true;
                	jumping = true;
                    // Rising needs airTicks ≥ 0, so the bounce waits two ticks after the 5-px
                    // crouch. The crouch is undone when airTicks reaches 1.
                    airTicks = -2;
                    if (game.soundType == 1) {
                    	game.loadAndPlay("s_big_jump", 1);
                    }
                    posY += 5;
                }

                // Tile-6 column at feet or head
                if (game.level.tileMap[feetRow + game.level.topRow][col] == 6 || game.level.tileMap[headRow + game.level.topRow][col] == 6) {
                	
                    // On ground the grab window uses probes posX + 10 and posX + 11, which is
                    // narrower than mid-jump.
                    if ((posX + 10 - game.level.scrollX >= col * 25 + 10 && posX + 10 - game.level.scrollX <= col * 25 + 15)
                    		|| (posX + 11 - game.level.scrollX >= col * 25 + 10 && posX + 11 - game.level.scrollX <= col * 25 + 15)) {
                        onVine = true;
                        landState = 6;
                        posX = col * 25 + game.level.scrollX + 13 - 10;
                    } else {
                        if (game.level.topRow != 0) {
                            scrollingDown = true;
                        }
                        falling = true;
                    }
                }
                
            // Check if standing on bug
            } else if (isOnPlatform()) {
                scrollingDown = false;
                falling = false;
                onVine = false;
                ascending = false;
                descending = false;

                // Same fall-damage table as on tiles, without the damage sound.
                if (game.fallTicks < 8) {
                    game.fallTicks = 0;
                } else {
                    if (game.fallTicks >= 8 && game.fallTicks <= 15) {
                    	game.heartCount--;
                    } else if (game.fallTicks <= 20) {
                    	game.heartCount = game.heartCount - 2;
                    } else if (game.fallTicks <= 25) {
                    	game.heartCount = game.heartCount - 3;
                    } else {
                    	game.heartCount = game.heartCount - 4;
                    }
                    if (game.heartCount < 0) {
                    	game.heartCount = 0;
                    }
                    game.fallTicks = 0;
                    invulnerable = true;
                    invulnTicks = 0;
                }

                // Check bug fly direction ("bug" block facing left)
                if (platformMovingLeft) {
                    // The bug carries the player at ±5. wantsLeft or wantsRight then replace the
                    // scroll speed with ±10.
                    slideX = -5;
                    movingRight = false;
                    movingLeft = true;
                    scrollSpeed = 5;
                    
                // Check bug fly direction ("bug" block facing right)
                } else {
                    slideX = 5;
                    movingLeft = false;
                    movingRight = true;
                    scrollSpeed = -5;
                }
                
                if (wantsLeft) {
                	scrollSpeed = 10;
                    movingLeft = true;
                    movingRight = false;
                }
                if (wantsRight) {
                	scrollSpeed = -10;
                    movingRight = true;
                    movingLeft = false;
                }
                
            // Player is falling (not on platform) physics
            } else {
                if (game.level.topRow != 0) {
                	scrollingDown = true;
                }
                falling = true;
                resetState();
                slideX = 0;
            }
            
            // Dropping down: start falling
            if (dropping) {
                // dropDown only sets dropping, and the fall actually starts here.
                dropping = false;
                if (game.level.topRow != 0) {
                	scrollingDown = true;
                }
                falling = true;
                resetState();
                slideX = 0;
            }
            
            // Falling without scrolling the level
            if (!scrollingDown && falling) {
            	// Move player down
            	posY += 10;
            }

            if (scrollingDown) {
            	// Scroll the level instead of moving the player
            	game.level.topRow--;
                if (game.level.topRow <= 0) {
                	game.level.topRow = 0;
                    scrollingDown = false;
                }
            }

            // Jump movement
            if (jumping && !bouncing || bouncing && jumping && airTicks > 0) {
            	// If player hasn't reached max jump height yet
                if (airTicks < 4) {
                	// This increment and the one at the end of the method both run, so airTicks
                	// can advance by 2 in one tick. At 4 the jump ends.
                	airTicks++;
                } else {
                    jumping = false;
                    bouncing = false;
                    airTicks = 0;
                    resetState();
                }
            }
        }

        if (moving) {
        	// Walking alternates between idleFrame + 1 and + 2, where idleFrame is 14 or 11 from
        	// startRun.
        	frame = idleFrame + (game.frameCount & 1) + 1;
        } else {
        	frame = idleFrame;
        }

        // onVine marks holding a tile-6 column. Ascending moves the sprite while posY > 50 and
        // otherwise scrolls. Descending moves it while posY < 50 and otherwise scrolls down.
        if (onVine) {
        	frame = 18;
            if (ascending) {
            	frame = 18 + (game.frameCount & 1);
                // Moving player up
            	if (posY > 50) {
                    posY -= 10;
                // Scroll the level instead
                } else {
                    game.level.topRow++;
                    if (game.level.topRow >= 219) {
                    	game.level.topRow = 219;
                        posY -= 10;
                    }
                }
            } else if (descending) {
            	frame = 18 + (game.frameCount & 1);
                // Moving player down
                if (posY < 50) {
                    posY += 10;
                // Scroll the level instead
                } else {
                    game.level.topRow--;
                    if (game.level.topRow <= 0) {
                        game.level.topRow = 0;
                        posY += 10;
                    }
                }
            }
        }
        // Falling and jumping override any frame chosen above with airFrame.
        if (falling || scrollingDown) {
        	frame = this.airFrame;
        }
        if (jumping) {
        	frame = this.airFrame;
        }

        // When player is jumping
        if (jumping) {

            // When player is ascending
            if (airTicks >= 0 && airTicks < 2) {
                // When bouncing on a trampoline
                if (bouncing) {
                	// A bounce rises three rows per tick. Only at the 219 cap does the sprite move
                	// instead, by 30 px.
                	game.level.topRow += 3;
                    if (game.level.topRow >= 219) {
                    	game.level.topRow = 219;
                        posY -= 30;
                    }
                // When jumping without a trampoline
                } else {
                    if(posY > 50) {
                        posY -= 10;
                    } else {
                        game.level.topRow++;
                        if (game.level.topRow >= 219) {
                        	game.level.topRow = 219;
                            posY -= 10;
                        }
                    }    
                }
            }
            airTicks++;
            if (bouncing && airTicks == 1) {
                posY -= 5;
            }
        }
        // Count fall duration
        if (falling || scrollingDown) {
        	// Counted after the landing checks, so the tick that lands is not counted.
        	game.fallTicks++;
        }
    }

    /**
     * Rises 5 px per frame and clears all five fields after the fourth drawn frame.
     */
    public void renderScorePopup(Graphics g) {

    	// If popup is active
        if (popup[0] != 0) {

            // Draw popup text
            game.sprites.drawText(g, popup[0], popup[1],
            		"+" + popup[2]);
            popup[1] -= 5;
            popup[3]++;

            // Remove pop up after a few frames
            if (popup[3] == 4) {
                popup[0] = 0;
                popup[1] = 0;
                popup[2] = 0;
                popup[3] = 0;
                popup[4] = 0;
            }
        }
    }

	/**
	 * Screen pixels, not clamped to the 0..110 range kept elsewhere.
	 */
	public void setPosition(int x, int y) {
		posX = x;
        posY = y;
	}
}
