/*
 * Draws the screens around play for AdventureCanvas and moves the menu cursors. These are the
 * game-over animation, the opening sequence with scrolling credits, help and story pages, and the
 * main, settings, continue and pause menus. Each draw method runs once per frame with the canvas
 * frameCount or a step number. The first step draws static parts such as footer, soft keys and
 * background; later steps only animate or highlight. Progress is made by writing canvas state,
 * subState, needsRedraw and frameDelay. Outlined text is four white copies offset by one pixel
 * with black on top; anchor 17 is TOP | HCENTER and 20 is TOP | LEFT.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenRenderer {
   private AdventureCanvas canvas;
   /**
    * Four highlight colors, cycled by frame & 3 in the settings and pause menus.
    */
   public int[] colors;
   /**
    * Offsets of the two game-over words, reset at frames 0 and 6 of drawGameOver.
    */
   public int animX;
   public int animY;
   /**
    * Y of the first credits line, lowered by 10 each credits frame.
    */
   public int creditsY;
   /**
    * Item 2 is empty here because drawPauseMenu draws the sound type on that row.
    */
   public String[] pauseItems = new String[]{"Resume", "", "Sound- ", "Main Menu", "Quit"};
   public String[] soundStates = new String[]{"On", "Off"};
   public String[] soundTypes = new String[]{"Music", "Effect"};
   public String[] effectStates = new String[]{"On", "Off"};
   public String[] speedNames = new String[]{"Fast", "Normal", "Slow"};
   /**
    * Five pages of eight lines; drawHelpPage indexes it by page and line, so page must be 0-4.
    */
   public String[][] helpTexts = new String[][]{{"[Run & Jump]", "", "Press left/right key ", "or 4/6 to run to the ", "left and to the right.", "Press Up key or", "1/2/3 to jump.", ""}, {"[Vine Climbing]", "", "Jump on the vine", "to start climbing.", "Press up/down key ", "or 2/8 key to ", "move up or down", "on the vine."}, {"[H.P]", "", "Health points will", "decrease according to", "the distance you fall", "down.You can restore", "H.P by picking up", "special items."}, {"[Bug and Snake]", "", "H.P will be lost", "if a bug or snake", "hits you. You can", "kill bugs by jumping", "on them, but snakes", "cannot be killed."}, {"[Save]", "", "You can save", "the game if you", "reach a cottage.", "4 saving slots", "will be provided", ""}};
   /**
    * Three pages of eight lines for drawStoryPage.
    */
   public String[][] storyTexts = new String[][]{{"Living in a small", "village within Simlian,", "Garoo is a small girl", "full of curiosity…", "If she is wondering", "about something she is", "restless and cannot ", "even find sleep at "}, {"night.'What is there", "at the top of this", "endlessly high tree?'", "she is asking again", "and again. So one ", "day curious Garoo ", "decided to climb up ", "the tree ignoring "}, {"", "", "", "the warnings of  ", "her family...", "", "", ""}};

   public void drawGameOver(Graphics graphics) {
      // Frames 0-9 redraw the world clipped to 128x120 from y 19, so the words move over the
      // scene. Frame 0 also moves the hero 2 px down.
      if (this.canvas.frameCount <= 9) {
         if (this.canvas.frameCount == 0) {
            this.canvas.hero.posY += 2;
         }

         graphics.setClip(0, 19, 128, 120);
         this.canvas.drawWorld(graphics);
      }

      if (this.canvas.frameCount <= 5) {
         if (this.canvas.frameCount == 0) {
            this.animX = 0;
            this.animY = 0;
            this.canvas.drawFooter(graphics);
         }

         // Frames 0-5 slide the words sideways 5 px per frame: "Game" right from x 7 and "over"
         // left from x 92. At frame 5 they reach 32 and 67.
         this.canvas.sprites.drawText(graphics, 7 + this.animX, 40, "Game");
         this.canvas.sprites.drawText(graphics, 92 - this.animY, 100, "over");
         graphics.setClip(0, 19, 128, 120);
         this.animX += 5;
         this.animY += 5;
      } else if (this.canvas.frameCount <= 9) {
         if (this.canvas.frameCount == 6) {
            this.animX = 0;
            this.animY = 0;
         }

         // Frames 6-9 keep those x positions and close vertically by 10 px per frame. At frame 9
         // both words are at y 70.
         this.canvas.sprites.drawText(graphics, 32, 40 + this.animX, "Game");
         this.canvas.sprites.drawText(graphics, 67, 100 - this.animY, "over");
         graphics.setClip(0, 19, 128, 120);
         this.animX += 10;
         this.animY += 10;
      } else if (this.canvas.frameCount == 10) {
         // Frame 10 clears fall and invulnerability state and frees sprite groups 52-55, 11-16,
         // 21-44 and 17, then requests a collection. Each group is tested by its first image only.
         this.canvas.fallTicks = 0;
         this.canvas.hero.invulnerable = false;
         this.canvas.hero.invulnTicks = 0;
         if (this.canvas.sprites.images[52] != null) {
            for(int i = 0; i < 4; ++i) {
               this.canvas.sprites.clearImage(52 + i);
            }
         }

         if (this.canvas.sprites.images[11] != null) {
            for(int i = 0; i < 6; ++i) {
               this.canvas.sprites.clearImage(11 + i);
            }
         }

         if (this.canvas.sprites.images[21] != null) {
            for(int i = 0; i < 24; ++i) {
               this.canvas.sprites.clearImage(21 + i);
            }
         }

         if (this.canvas.sprites.images[17] != null) {
            this.canvas.sprites.clearImage(17);
         }

         System.gc();
      } else {
         // Every frame after 10 only redraws the Options soft key.
         this.canvas.drawSoftKey(graphics, "Options", false);
      }

   }

   public void drawSequence(Graphics graphics, int sequence, int frame) {
      switch(sequence) {
      // Sequence 0 draws nothing and moves straight to the next sub-state.
      case 0:
         ++this.canvas.subState;
         break;
      case 1:
         String[] lines;
         // Frame 0 slows frames to 150 and frees most sprites. It keeps image 29 (21 + 8) and
         // clears image 11 last.
         if (frame == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.frameDelay = 150;
            this.canvas.backBuffer = null;
            if (this.canvas.sprites.images[52] != null) {
               for(int i = 0; i < 4; ++i) {
                  this.canvas.sprites.clearImage(52 + i);
               }
            }

            if (this.canvas.sprites.images[11] != null) {
               for(int i = 0; i < 6; ++i) {
                  if (i != 0) {
                     this.canvas.sprites.clearImage(11 + i);
                  }
               }
            }

            if (this.canvas.sprites.images[21] != null) {
               for(int i = 0; i < 24; ++i) {
                  if (i != 8) {
                     this.canvas.sprites.clearImage(21 + i);
                  }
               }
            }

            System.gc();
            this.canvas.backBuffer = Image.createImage(128, 128);
            this.canvas.backBuffer = null;
            this.canvas.sprites.clearImage(11);
         } else {
            // Frames 1-5 each show lines[frame - 1] centered in white. After that the delay drops
            // to 90 and the next sub-state starts.
            if (frame > 5) {
               System.gc();
               this.canvas.frameDelay = 90;
               ++this.canvas.subState;
               break;
            }

            lines = new String[]{"Back again", "it's a girl!", "Wlecome again", "How beautiful!", "Yeah Baby! "};
            graphics.fillRect(0, 0, 128, 128);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(16777215);
            graphics.drawString(lines[frame - 1], 64, 50, 17);
         }
         break;
      case 2:
         lines = new String[]{"-Concept-", "Alex,Reed", "", "-Program-", "Sam,Hale", "", "-Design-", "Robin,Vale", "", "-Sound-", "Alex,Reed"};
         // Credits: frame 0 starts the music and puts the list 130 px down. Each frame draws the
         // eleven lines, 15 px apart, inside a clip from y 23 to 103 and moves them up 10 px. By
         // frame 40 the first line is at 130 - 400 = -270.
         if (frame <= 40) {
            if (frame == 0) {
               this.canvas.loadAndPlay("m_main", 0);
               this.canvas.frameDelay = 90;
               this.creditsY = 130;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 120, 123);
            graphics.setClip(0, 23, 120, 80);

            for(int i = 0; i < 11; ++i) {
               graphics.setColor(16777215);
               graphics.drawString(lines[i], 63, this.creditsY + i * 15, 17);
               graphics.drawString(lines[i], 65, this.creditsY + i * 15, 17);
               graphics.drawString(lines[i], 64, this.creditsY - 1 + i * 15, 17);
               graphics.drawString(lines[i], 64, this.creditsY + 1 + i * 15, 17);
               graphics.setColor(0);
               graphics.drawString(lines[i], 64, this.creditsY + i * 15, 17);
            }

            // Restore the full clip so later drawing is not cut to the credits window.
            graphics.setClip(0, 0, 128, 128);
            this.creditsY -= 10;
         }

         // Frame 40 both draws the last credits frame and switches to state 3 with a delay of 30.
         if (frame == 40) {
            this.canvas.frameDelay = 30;
            this.canvas.state = 3;
         }
      }

   }

   public ScreenRenderer(AdventureCanvas canvas) {
      // Only the color table is set here; the text tables come from field initializers.
      this.colors = new int[]{16671330, 16524324, 14943750, 10879490};
      this.canvas = canvas;
   }

   /**
    * selection cycles 0..5, and cursorY moves 16 px between 8 and 88 (8 + 5 * 16). Each value
    * therefore lines up with a main-menu item drawn at 12 + i * 16. savedSelection keeps the
    * previous selection. The jump sound plays only when soundType is 1.
    */
   public void moveCursor(boolean up) {
      this.canvas.savedSelection = 0;
      if (up) {
         this.canvas.savedSelection = this.canvas.selection;
         --this.canvas.selection;
         if (this.canvas.selection < 0) {
            this.canvas.selection = 5;
         }

         this.canvas.cursorY -= 16;
         if (this.canvas.cursorY < 8) {
            this.canvas.cursorY = 88;
         }
      } else {
         this.canvas.savedSelection = this.canvas.selection;
         ++this.canvas.selection;
         if (this.canvas.selection > 5) {
            this.canvas.selection = 0;
         }

         this.canvas.cursorY += 16;
         if (this.canvas.cursorY > 88) {
            this.canvas.cursorY = 8;
         }
      }

      if (this.canvas.soundType == 1) {
         this.canvas.loadAndPlay("s_jump", 1);
      }

   }

   public void drawHelpPage(Graphics graphics, int page) {
      // Pages 0, 1, 3 and 4 draw the footer and their soft keys on the first frame. Page 2 and any
      // other value draw none and leave the screen as it is.
      switch(page) {
      case 0:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Back", true);
            this.canvas.drawSoftKey(graphics, "Next", false);
         }
         break;
      case 1:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Prev", true);
            this.canvas.drawSoftKey(graphics, "Next", false);
         }
         break;
      case 2:
      default:
         break;
      case 3:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Prev", true);
            this.canvas.drawSoftKey(graphics, "Next", false);
         }
         break;
      case 4:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Prev", true);
            this.canvas.drawSoftKey(graphics, "OK", false);
         }
      }

      if (this.canvas.frameCount == 0) {
         this.canvas.sprites.open("menuBG");

         // drawImageById is called only between open and close of the menuBG sprite file.
         for(int i = 0; i < 2; ++i) {
            this.canvas.sprites.drawImageById(i, graphics, 0, i * 59);
         }

         this.canvas.sprites.close();
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

         for(int line = 0; line < 8; ++line) {
            graphics.setColor(16777215);
            graphics.drawString(this.helpTexts[page][line], 63, 3 + line * 14, 17);
            graphics.drawString(this.helpTexts[page][line], 65, 3 + line * 14, 17);
            graphics.drawString(this.helpTexts[page][line], 64, 2 + line * 14, 17);
            graphics.drawString(this.helpTexts[page][line], 64, 4 + line * 14, 17);
            graphics.setColor(0);
            graphics.drawString(this.helpTexts[page][line], 64, 3 + line * 14, 17);
         }

         System.gc();
      }

   }

   /**
    * Expects backBuffer to hold the menu background already. Item images 4-9 are drawn 16 px
    * apart, and image 0 marks the selection at cursorY.
    */
   public void drawMainMenu(Graphics graphics) {
      graphics.drawImage(this.canvas.backBuffer, 0, 0, 20);

      for(int i = 0; i < 6; ++i) {
         this.canvas.sprites.drawImageAt(graphics, 4 + i, 28, 12 + i * 16);
      }

      this.canvas.sprites.drawImageAt(graphics, 0, 5, this.canvas.cursorY);
      this.canvas.needsRedraw = false;
   }

   public void drawSettingsMenu(Graphics graphics, int step) {
      // While needsRedraw is set the screen is built in steps; once it is cleared, each frame
      // redraws only the selected line.
      if (this.canvas.needsRedraw) {
         // Steps 0-13 draw through saveMenu.drawMenuStep. Step 13 also paints five image-47
         // stripes 19 px apart from y 4, plus image 0, into backBuffer. It then returns with
         // needsRedraw still set, so the text is drawn from step 14.
         if (step <= 13) {
            this.canvas.saveMenu.drawMenuStep(graphics, step);
            if (step == 13) {
               for(int i = 0; i < 5; ++i) {
                  this.canvas.backBuffer.getGraphics().drawImage(this.canvas.sprites.images[47], 6, 4 + i * 19, 20);
               }

               this.canvas.backBuffer.getGraphics().drawImage(this.canvas.sprites.images[0], 54, 96, 20);
               this.canvas.settingsOpening = false;
               return;
            }
         } else {
            // Step 14 adds footer and soft keys. Every later redraw copies backBuffer and draws
            // the four lines at y 26, 46, 66 and 86, then clears needsRedraw.
            if (step == 14) {
               this.canvas.drawFooter(graphics);
               this.canvas.drawSoftKey(graphics, "Back", true);
               this.canvas.drawSoftKey(graphics, "OK", false);
            }

            graphics.drawImage(this.canvas.backBuffer, 0, 0, 20);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(0);
            graphics.drawString("Settings", 64, 8, 17);
            graphics.setColor(0);
            graphics.drawString("1." + this.soundTypes[this.canvas.soundType], 19, 26, 20);
            graphics.setColor(0);
            // optionIndex % 2 picks On or Off. soundType must be 0 or 1 and difficulty 0-2 to
            // index their arrays.
            graphics.drawString("2.Sound : " + this.soundStates[this.canvas.optionIndex % 2], 19, 46, 20);
            graphics.setColor(0);
            graphics.drawString("3.Speed : " + this.speedNames[this.canvas.difficulty], 19, 66, 20);
            graphics.setColor(0);
            graphics.drawString("4.Main Menu", 19, 86, 20);
            this.canvas.needsRedraw = false;
            System.gc();
         }
      } else {
         // Selections 0-3 match the four lines; the chosen line is redrawn over itself in
         // colors[frameCount & 3], cycling four colors. Other selections draw nothing.
         switch(this.canvas.selection) {
         case 0:
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(this.colors[this.canvas.frameCount & 3]);
            graphics.drawString("1." + this.soundTypes[this.canvas.soundType], 19, 26, 20);
            break;
         case 1:
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(this.colors[this.canvas.frameCount & 3]);
            graphics.drawString("2.Sound : " + this.soundStates[this.canvas.optionIndex % 2], 19, 46, 20);
            break;
         case 2:
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(this.colors[this.canvas.frameCount & 3]);
            graphics.drawString("3.Speed : " + this.speedNames[this.canvas.difficulty], 19, 66, 20);
            break;
         case 3:
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(this.colors[this.canvas.frameCount & 3]);
            graphics.drawString("4.Main Menu", 19, 86, 20);
         }
      }

   }

   public void moveCursorSideways(boolean left) {
      // Selections form two rows of three, 0-2 and 3-5. Moving left from 0 or 3, or right from 2
      // or 5, restores the old value, so the cursor stops at row ends. Example: 4 left gives 3,
      // and 3 left stays 3.
      this.canvas.savedSelection = 0;
      if (left) {
         this.canvas.savedSelection = this.canvas.selection;
         --this.canvas.selection;
         // transitionStep and spareCounter are set on every move in this direction, even when the
         // selection does not change.
         this.canvas.transitionStep = 2;
         if (this.canvas.savedSelection == 0 || this.canvas.savedSelection == 3) {
            this.canvas.selection = this.canvas.savedSelection;
         }

         this.canvas.spareCounter = 4;
      } else {
         this.canvas.savedSelection = this.canvas.selection;
         ++this.canvas.selection;
         this.canvas.transitionStep = 0;
         if (this.canvas.savedSelection == 2 || this.canvas.savedSelection == 5) {
            this.canvas.selection = this.canvas.savedSelection;
         }

         this.canvas.spareCounter = 6;
      }

      if (this.canvas.soundType == 1) {
         this.canvas.loadAndPlay("s_jump", 1);
      }

   }

   /**
    * subState 0 shows loading until frameCount reaches 13. State 1 draws the slot menu once, and
    * state 2 hands each frame to drawMenuCursor. Any higher value releases the menu images and
    * leaves. Selection 0-3 loads that save slot and goes to state 5, anything else goes to state
    * 4, and health is refilled to maxHearts either way.
    */
   public void drawContinueList(Graphics graphics) {
      switch(this.canvas.subState) {
      case 0:
         this.canvas.saveMenu.drawMenuStep(graphics, this.canvas.frameCount);
         if (this.canvas.frameCount == 13) {
            ++this.canvas.subState;
         }
         break;
      case 1:
         this.canvas.continueListOpen = true;
         this.canvas.needsRedraw = true;
         this.canvas.saveMenu.drawSlotList(graphics);
         // The cursor starts on the first slot each time the list is built.
         this.canvas.selection = 0;
         this.canvas.drawFooter(graphics);
         this.canvas.drawSoftKey(graphics, "OK", false);
         this.canvas.drawSoftKey(graphics, "Back", true);
         ++this.canvas.subState;
         break;
      case 2:
         this.canvas.saveMenu.drawMenuCursor(graphics);
         break;
      default:
         // Leaving the list drops the background and backBuffer and clears images 47-50 before the
         // chosen branch runs.
         this.canvas.sprites.background = null;
         this.canvas.backBuffer = null;
         this.canvas.continueListOpen = false;

         for(int i = 0; i < 4; ++i) {
            this.canvas.sprites.clearImage(47 + i);
         }

         System.gc();
         if (this.canvas.selection < 4) {
            this.canvas.saveMenu.loadSlot(this.canvas.selection);
            this.canvas.heartCount = this.canvas.maxHearts;
            this.canvas.state = 5;
         } else {
            this.canvas.heartCount = this.canvas.maxHearts;
            this.canvas.state = 4;
         }
      }

   }

   public void drawStoryPage(Graphics graphics, int page) {
      // Story pages 0-2 draw footer and soft keys on the first frame, with OK on the last page.
      switch(page) {
      case 0:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Back", true);
            this.canvas.drawSoftKey(graphics, "Next", false);
         }
         break;
      case 1:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Prev", true);
            this.canvas.drawSoftKey(graphics, "Next", false);
         }
         break;
      case 2:
         if (this.canvas.frameCount == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "Prev", true);
            this.canvas.drawSoftKey(graphics, "OK", false);
         }
      }

      if (this.canvas.frameCount == 0) {
         this.canvas.sprites.open("menuBG");

         for(int i = 0; i < 2; ++i) {
            this.canvas.sprites.drawImageById(i, graphics, 0, i * 59);
         }

         this.canvas.sprites.close();
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

         for(int line = 0; line < 8; ++line) {
            graphics.setColor(16777215);
            graphics.drawString(this.storyTexts[page][line], 63, 3 + line * 14, 17);
            graphics.drawString(this.storyTexts[page][line], 65, 3 + line * 14, 17);
            graphics.drawString(this.storyTexts[page][line], 64, 2 + line * 14, 17);
            graphics.drawString(this.storyTexts[page][line], 64, 4 + line * 14, 17);
            graphics.setColor(0);
            graphics.drawString(this.storyTexts[page][line], 64, 3 + line * 14, 17);
         }

         System.gc();
      }

   }

   public void drawPauseMenu(Graphics graphics, int frame) {
      // The panel is built only while needsRedraw is set, and frame 0 also draws the footer and OK
      // soft key.
      if (this.canvas.needsRedraw) {
         if (frame == 0) {
            this.canvas.drawFooter(graphics);
            this.canvas.drawSoftKey(graphics, "OK", false);
         }

         // An outer 74x64 box at (0, 54) with a fill inset 2 px leaves a 2 px border.
         graphics.setColor(7029248);
         graphics.fillRect(0, 54, 74, 64);
         graphics.setColor(8421504);
         graphics.fillRect(2, 56, 70, 60);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

         // Five items 12 px apart from y 57: a black shadow 1 px down and right, then white text.
         for(int i = 0; i < 5; ++i) {
            graphics.setColor(0);
            graphics.drawString((i + 1) + "." + this.pauseItems[i], 6, 58 + i * 12, 20);
            graphics.setColor(16777215);
            graphics.drawString((i + 1) + "." + this.pauseItems[i], 5, 57 + i * 12, 20);
         }

         System.gc();
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.setColor(0);
         // Row 2, whose label is empty, is overwritten with soundTypes[soundType] at the same
         // shadowed position. soundType must be 0 or 1.
         graphics.drawString("2." + this.soundTypes[this.canvas.soundType], 6, 70, 20);
         graphics.setColor(16777215);
         graphics.drawString("2." + this.soundTypes[this.canvas.soundType], 5, 69, 20);
         this.canvas.needsRedraw = false;
         graphics.setColor(0);
         // The On/Off state follows the "Sound- " label on the third row, with the same shadow
         // offset.
         graphics.drawString(this.soundStates[this.canvas.optionIndex % 2], 51, 81, 20);
         graphics.setColor(16777215);
         graphics.drawString(this.soundStates[this.canvas.optionIndex % 2], 50, 80, 20);
      }

      // The highlight box is drawn every frame in colors[frame & 3], so its color cycles over four
      // frames.
      graphics.setColor(this.colors[frame & 3]);
      // Selection 0 sits at y 55, two pixels above the first item's text at y 57, and each step
      // moves down one 12 px row.
      graphics.drawRect(3, 55 + this.canvas.selection * 12, 67, 13);
   }
}
