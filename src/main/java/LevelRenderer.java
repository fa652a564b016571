/*
 * Turns a tile map into moving bugs, vines and trap slots, then draws one screen of the level each
 * frame. initLevel must run after tileMap is set and before any draw: it creates every Bug and
 * Vine and erases the bug and vine marker tiles from the map. drawLevel clamps the scroll and
 * copies the canvas backBuffer. It then calls drawTiles for the fixed tiles and drawEntities,
 * which moves each nearby bug and vine before drawing it. Columns are 25 px wide and rows 10 px
 * tall, and row topRow is drawn at y 108 with higher rows above it. Hero flags and hitIndex on the
 * canvas change how some tiles are drawn and let a turning bug set the hero's scrollSpeed.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelRenderer {
   private AdventureCanvas canvas;
   /**
    * Bug slots filled by initLevel. Unclaimed slots keep row -1, which stays outside the drawn
    * rows while topRow is not negative.
    */
   public Bug[] bugs = new Bug[30];
   /**
    * Vine slots, likewise parked at row -1 until a vine marker claims one.
    */
   public Vine[] vines = new Vine[15];
   public byte[][] tileMap = null;
   /**
    * One entry per trap tile, at most 12. [2] and [3] hold its map row and column, [0] and [1]
    * pick its image in drawTiles, and [4] and [5] start at 0.
    */
   public int[][] trapSlots = new int[12][6];
   /**
    * Horizontal pixel offset added to every column; drawLevel keeps it between -72 and 0.
    */
   public int scrollX;
   public int baseY;
   /**
    * First map row drawn, placed at screen y 108.
    */
   public int topRow;
   public int playerCol;
   public int playerRow;

   public void drawTiles(Graphics graphics) {
      // Eleven rows are drawn from topRow upward, so the map needs at least topRow + 11 rows.
      // Example: with topRow 5, row 7 is drawn at y = 108 - 2 * 10 = 88.
      for(int row = this.topRow; row < this.topRow + 11; ++row) {
         for(int col = 0; col < 8; ++col) {
            if (this.tileMap[row][col] != 0) {
               switch(this.tileMap[row][col]) {
               case 1:
               case 2:
               case 3:
                  // Tiles 1-3 are 25 px wide per unit of their value. The tile is kept if its span
                  // reaches x 0 and its left edge is left of 128. Example: tile 3 at col 0 with
                  // scrollX -60 spans -60..15 and is drawn. The image index is 21 + value - 1, so
                  // tile 1 uses image 21.
                  if (col * 25 + this.scrollX + this.tileMap[row][col] * 25 >= 0 && col * 25 + this.scrollX < 128) {
                     // While the hero flips, only the tile at playerRow and playerCol is drawn
                     // lower by animDelay; the other tiles draw as usual.
                     if (!this.canvas.hero.flipping) {
                        this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                     } else if (row == this.playerRow && col == this.playerCol) {
                        this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), col * 25 + this.scrollX, 108 - (row - this.topRow) * 10 + this.canvas.hero.animDelay);
                     } else {
                        this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                     }
                  }
                  break;
               case 6:
                  // Tile 6 is drawn 10 px into its cell and counts as 5 px wide for the visibility
                  // test.
                  if (col * 25 + 10 + this.scrollX + 5 >= 0 && col * 25 + 10 + this.scrollX < 128) {
                     this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), col * 25 + 10 + this.scrollX, 108 - (row - this.topRow) * 10);
                  }
                  break;
               case 7:
                  if (col * 25 + this.scrollX + 25 >= 0 && col * 25 + this.scrollX < 128) {
                     // Exactly one of three images is drawn: the tile's own when the hero is not
                     // bouncing, 40 while bouncing with negative airTicks, and 41 while bouncing
                     // with airTicks at 0 or more.
                     if (!this.canvas.hero.bouncing) {
                        this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                     }

                     if (this.canvas.hero.bouncing && this.canvas.hero.airTicks < 0) {
                        this.canvas.sprites.drawImageAt(graphics, 40, col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                     }

                     if (this.canvas.hero.airTicks >= 0 && this.canvas.hero.bouncing) {
                        this.canvas.sprites.drawImageAt(graphics, 41, col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                     }
                  }
                  break;
               case 8:
                  if (col * 25 + this.scrollX + 25 >= 0 && col * 25 + this.scrollX < 128) {
                     // A trap tile is drawn only through a trapSlots entry with the same row and
                     // column. Field 0 at 0 gives the plain tile image; otherwise field 1 below 6
                     // gives image 42 and 6 or more gives 43. A cell with no matching entry draws
                     // nothing.
                     for(int slot = 0; slot < 12; ++slot) {
                        if (row == this.trapSlots[slot][2] && col == this.trapSlots[slot][3]) {
                           if (this.trapSlots[slot][0] == 0) {
                              this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                           } else if (this.trapSlots[slot][1] < 6) {
                              this.canvas.sprites.drawImageAt(graphics, 42, col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                           } else {
                              this.canvas.sprites.drawImageAt(graphics, 43, col * 25 + this.scrollX, 108 - (row - this.topRow) * 10);
                           }
                        }
                     }
                  }
                  break;
               case 9:
                  // Tile 9 is drawn at x = scrollX whatever its column, with no visibility test.
                  this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), this.scrollX, 108 - (row - this.topRow) * 10);
                  break;
               case 10:
                  if (col * 25 + 6 + this.scrollX + 12 >= 0 && col * 25 + 6 + this.scrollX < 128) {
                     // Tile 10 sits 6 px right and 7 px up in its cell, with a 12 px width for the
                     // test.
                     this.canvas.sprites.drawImageAt(graphics, 21 + (this.tileMap[row][col] - 1), this.scrollX + col * 25 + 6, 108 - (row - this.topRow) * 10 - 7);
                  }
                  break;
               case 15:
                  if (col * 25 + this.scrollX + 41 >= 0 && col * 25 + this.scrollX < 128) {
                     // Tiles 15-19 use the fixed images 44 and 52-55 instead of 21 + value - 1,
                     // each with its own offset and width. Tile 15 is tested as 41 px wide and
                     // raised 13 px.
                     this.canvas.sprites.drawImageAt(graphics, 44, this.scrollX + col * 25, 108 - (row - this.topRow) * 10 - 13);
                  }
                  break;
               case 16:
                  if (col * 25 + 6 + this.scrollX + 12 >= 0 && col * 25 + 6 + this.scrollX < 128) {
                     this.canvas.sprites.drawImageAt(graphics, 52, this.scrollX + col * 25 + 6, 108 - (row - this.topRow) * 10 - 9);
                  }
                  break;
               case 17:
                  if (col * 25 + 6 + this.scrollX + 13 >= 0 && col * 25 + 6 + this.scrollX < 128) {
                     this.canvas.sprites.drawImageAt(graphics, 53, this.scrollX + col * 25 + 6, 108 - (row - this.topRow) * 10 - 6);
                  }
                  break;
               case 18:
                  if (col * 25 + 5 + this.scrollX + 15 >= 0 && col * 25 + 5 + this.scrollX < 128) {
                     this.canvas.sprites.drawImageAt(graphics, 54, this.scrollX + col * 25 + 5, 108 - (row - this.topRow) * 10 - 4);
                  }
                  break;
               case 19:
                  if (col * 25 + 5 + this.scrollX + 15 >= 0 && col * 25 + 5 + this.scrollX < 128) {
                     this.canvas.sprites.drawImageAt(graphics, 55, this.scrollX + col * 25 + 5, 108 - (row - this.topRow) * 10 - 4);
                  }
               }
            }
         }
      }

   }

   /**
    * Starts from the scroll and top row stored on the canvas and places the background 18 px down.
    */
   public LevelRenderer(AdventureCanvas canvas) {
      this.canvas = canvas;
      this.scrollX = canvas.savedLevelX;
      this.baseY = 18;
      this.topRow = canvas.savedLevelY;
   }

   public void drawLevel(Graphics graphics) {
      // Clamp scrollX to -72..0. Eight 25 px columns make 200 px, and 200 - 128 = 72 px can scroll
      // off the left.
      if (this.scrollX >= 0) {
         this.scrollX = 0;
      }

      if (this.scrollX <= -72) {
         this.scrollX = -72;
      }

      // Anchor 20 is TOP | LEFT. The background goes first so tiles and entities are drawn over
      // it.
      graphics.drawImage(this.canvas.backBuffer, this.scrollX, this.baseY, 20);
      this.drawTiles(graphics);
      this.drawEntities(graphics);
   }

   public void drawEntities(Graphics graphics) {
      int i;
      // Bugs are checked over rows topRow..topRow + 11, one row more than drawTiles draws. A bug
      // moves 5 px only in frames where it is in that range, because movement happens here while
      // drawing.
      for(i = 0; i < 30; ++i) {
         if (this.bugs[i].row >= this.topRow && this.bugs[i].row <= this.topRow + 11) {
            if (this.bugs[i].movingLeft) {
               this.bugs[i].x -= 5;
               if (this.bugs[i].x <= this.bugs[i].minX) {
                  this.bugs[i].x = this.bugs[i].minX;
                  this.bugs[i].movingLeft = false;
                  // If the turning bug is the hero's hitIndex and the hero is on a platform, the
                  // hero's scrollSpeed is set: -5 when the bug reaches minX, and 5 when it reaches
                  // maxX.
                  if (i == this.canvas.hero.hitIndex && this.canvas.hero.isOnPlatform()) {
                     this.canvas.hero.scrollSpeed = -5;
                  }
               }
            } else {
               this.bugs[i].x += 5;
               if (this.bugs[i].x >= this.bugs[i].maxX) {
                  this.bugs[i].x = this.bugs[i].maxX;
                  this.bugs[i].movingLeft = true;
                  if (i == this.canvas.hero.hitIndex && this.canvas.hero.isOnPlatform()) {
                     this.canvas.hero.scrollSpeed = 5;
                  }
               }
            }

            // bug.y is 108 - row * 10, so adding topRow * 10 gives the same 108 - (row - topRow) *
            // 10 as drawTiles. Row 7 with topRow 5 gives 88.
            this.canvas.sprites.drawImageAt(graphics, 21 + (this.bugs[i].type - 1), this.scrollX + this.bugs[i].x, this.bugs[i].y + this.topRow * 10);
         }
      }

      for(i = 0; i < 15; ++i) {
         // Vines are moved and drawn over rows topRow..topRow + 25 and travel 1 px per frame
         // between minY and maxY.
         if (this.vines[i].row >= this.topRow && this.vines[i].row <= this.topRow + 25) {
            if (this.vines[i].movingDown) {
               ++this.vines[i].y;
               if (this.vines[i].y > this.vines[i].maxY) {
                  this.vines[i].y = this.vines[i].maxY;
                  this.vines[i].movingDown = false;
               }
            } else {
               --this.vines[i].y;
               if (this.vines[i].y < this.vines[i].minY) {
                  this.vines[i].y = this.vines[i].minY;
                  this.vines[i].movingDown = true;
               }
            }

            // frameCount % 5 steps through five images from 21 + type - 1, so a type 11 vine
            // cycles images 31-35.
            this.canvas.sprites.drawImageAt(graphics, 21 + (this.vines[i].type - 1) + this.canvas.frameCount % 5, this.scrollX + this.vines[i].x, this.vines[i].y + this.topRow * 10);
         }
      }

   }

   public void initLevel() {
      int bugIndex;
      int trapIndex;
      // Every slot gets a new object and row -1 before the scan, so slots no marker claims stay
      // hidden.
      for(bugIndex = 0; bugIndex < 30; ++bugIndex) {
         this.bugs[bugIndex] = new Bug();
      }

      for(int i = 0; i < 15; ++i) {
         this.vines[i] = new Vine();
      }

      for(bugIndex = 0; bugIndex < 30; ++bugIndex) {
         this.bugs[bugIndex].row = -1;
      }

      for(int i = 0; i < 15; ++i) {
         this.vines[i].row = -1;
      }

      bugIndex = 0;
      trapIndex = 0;
      int vineIndex = 0;

      // Scans 220 rows of 8 columns, row by row and left to right. That order decides which bug
      // slot each marker fills.
      for(int row = 0; row < 220; ++row) {
         for(int col = 0; col < 8; ++col) {
            if (this.tileMap[row][col] != 0) {
               switch(this.tileMap[row][col]) {
               case 4:
               case 5:
               case 13:
               case 14:
                  // All bug markers share bugIndex: 4 or 5 sets type, start x and row; 13 sets
                  // minX; 14 sets maxX and moves to the next slot. A bug's other markers must
                  // therefore come before its 14. All three kinds are erased from the map.
                  if (this.tileMap[row][col] == 13) {
                     this.bugs[bugIndex].minX = col * 25;
                     this.tileMap[row][col] = 0;
                  } else if (this.tileMap[row][col] != 4 && this.tileMap[row][col] != 5) {
                     this.bugs[bugIndex].maxX = col * 25;
                     this.tileMap[row][col] = 0;
                     ++bugIndex;
                  } else {
                     this.bugs[bugIndex].type = this.tileMap[row][col];
                     this.bugs[bugIndex].x = col * 25;
                     this.bugs[bugIndex].y = 108 - row * 10;
                     this.bugs[bugIndex].row = row;
                     // span is 25 px for type 4 and 50 px for type 5.
                     this.bugs[bugIndex].span = 25 * (this.tileMap[row][col] - 3);
                     this.bugs[bugIndex].size = 10;
                     this.bugs[bugIndex].movingLeft = true;
                     this.tileMap[row][col] = 0;
                  }
                  break;
               case 8:
                  // Trap tiles stay in the map so drawTiles still finds them. Only their position
                  // and zeroed counters are recorded here.
                  this.trapSlots[trapIndex][0] = 0;
                  this.trapSlots[trapIndex][1] = 0;
                  this.trapSlots[trapIndex][2] = row;
                  this.trapSlots[trapIndex][3] = col;
                  this.trapSlots[trapIndex][4] = 0;
                  this.trapSlots[trapIndex][5] = 0;
                  ++trapIndex;
                  break;
               case 11:
                  // count the filled tiles below and to the left, at most 9, to get the vine's travel
                  int height;
                  // Reads column col - 1 from row - 1 downward, so a vine marker needs col of at
                  // least 1 and enough rows beneath it.
                  for(height = 0; height < 9 && this.tileMap[row - height - 1][col - 1] != 0; ++height) {
                     ;
                  }

                  this.vines[vineIndex].type = this.tileMap[row][col];
                  // x is 22 px left of the marker's cell, over the column that was counted.
                  this.vines[vineIndex].x = col * 25 - 22;
                  this.vines[vineIndex].y = 108 - row * 10;
                  this.vines[vineIndex].row = row;
                  this.vines[vineIndex].length = 19;
                  this.vines[vineIndex].width = 14;
                  this.vines[vineIndex].movingDown = true;
                  // The vine moves between its own row and height rows lower. Height 3 gives a
                  // maxY 30 px greater than minY.
                  this.vines[vineIndex].minY = 108 - row * 10;
                  this.vines[vineIndex].maxY = 108 - (row - height) * 10;
                  this.tileMap[row][col] = 0;
                  ++vineIndex;
               }
            }
         }
      }

   }
}
