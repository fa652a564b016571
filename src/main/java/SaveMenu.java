/*
 * Runs the save-and-load menu: a slide-in animation built frame by frame, a list of five save
 * slots with their dates and names, a flickering cursor over the chosen row, and a
 * letter-by-letter name editor. Saves live in record stores named "Wood" plus a slot number 0 to
 * 4, written by saveSlot and read back by loadSlot in the same field order through SaveStore.
 * drawMenuStep is driven with rising steps from 0, where step 0 builds the back buffer and loads
 * the sprites that later steps and drawSlotList draw. init must run before name editing so the
 * cursor, key state and date start fresh.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveMenu {
    
    public int x;
    public int y;
    public int width;
    public int height;
    
    /**
     * Year, month from 1 to 12, and day; filled by loadDate or overwritten by loadSlot.
     */
    public int[] date;
    public String name;
    
    public int cursor;
    /**
     * Frame counter for the flashing of the name cursor.
     */
    public int blink;
    /**
     * Step pending for the character at the cursor: -1, 0 or 1.
     */
    public int keyDir;
    /**
     * True once the pending step has been applied at least once; releaseKey uses it so a press
     * released before any frame still applies one step.
     */
    public boolean keyHeld;
    private AdventureCanvas canvas;
    private Calendar calendar;
    
    /**
     * Positions of the moving pieces during the slide animation, carried between drawMenuStep
     * calls.
     */
    public int slideTop;
    public int slideRow;
    public int slideCol;
    public int slideOffset;
    public int slideSide;
    
  
    
    
    /* ==========================================================
     * Function : commitChar
     * Purpose  : Applies the pending key direction to the
     *            character at the cursor
     * ========================================================== */    
    public void commitChar() {
        byte bytes[] = name.getBytes();       
        char ch;
        // Set before the early return, so keyHeld ends true even when no direction is pending.
        keyHeld = true;

        // The cursor must index a byte of name, which the right move in handleKey keeps true by
        // padding with spaces.
        ch = (char)(bytes[cursor]);        
        if (keyDir == 0) {
            return;
        }
        ch += keyDir;        
        // The editable set is space followed by codes 40 to 'z', and these cases wrap and jump its
        // gaps: up from space (33) lands on 40, down from 40 (39) lands on space, down from space
        // gives 'z', and up from 'z' gives 40.
        switch(ch) {
            case 33:    // '!'
                ch = 40;
                break;
            case 39:    // '\''
                ch = 32;
                break;
            case 31:    // below ' '
                ch = 'z';
                break;
            case 123:   // '{'
                ch = 40;
                break;
        }
        bytes[cursor] = (byte)(ch);
        name = new String(bytes);
    }
    
    public SaveMenu(AdventureCanvas canvas) {
        calendar = Calendar.getInstance();
        this.canvas = canvas;
        date = new int[3];
    }
    
    /* ==========================================================
     * Method   : drawMenuStep
     * Purpose  : Handles the animation and menu_sliding
     * ========================================================== */      
    
    public void drawMenuStep(Graphics g, int step){
        // Step 0 draws nothing on screen; it builds a 128x118 back buffer from the two
        // 59-pixel-high pieces of menuBG and loads the save sprites into slots 47 to 50 and the up
        // sprites into 18 and 19, each set only if not already present.
        if (step == 0){
            canvas.backBuffer = null;
            canvas.backBuffer = Image.createImage(128, 118);
            canvas.sprites.open("menuBG");
            for (int i = 0;i<2;i++){
                canvas.backBuffer.getGraphics().drawImage(canvas.sprites.readImage(i), 0, i*59, 20);
            }
            canvas.sprites.close();
            // One slot of each set is checked for the whole set, since the set is always loaded
            // together.
            if (canvas.sprites.images[47] == null) {
                canvas.sprites.open("save");
                for (int i = 0;i<4;i++){
                   canvas.sprites.loadImageAt(i, 47+i); 
                   System.gc();
                }
                canvas.sprites.close();
            }
            if (canvas.sprites.images[18] == null) {
                canvas.sprites.open("up");
                for (int i = 0;i<2;i++){
                    canvas.sprites.loadImageAt(i, 18+i); 
                    System.gc();
                }
                canvas.sprites.close();
            }
        } else if (step == 1){
            canvas.drawFooter(g);
            g.drawImage(canvas.backBuffer,0,0,20);
            canvas.sprites.drawImageAt(g, 48,56,10);
            canvas.sprites.drawImageAt(g, 47,6,1);
            if (!canvas.settingsOpening) canvas.sprites.drawImageAt(g, 50,39,2);
            canvas.sprites.drawImageAt(g, 18,54,42);
        } else if (step == 2){
            g.drawImage(canvas.backBuffer, 0, 0, 20);
            canvas.sprites.drawImageAt(g, 48,56,20);
            canvas.sprites.drawImageAt(g, 47,6,1);
            if (!canvas.settingsOpening) canvas.sprites.drawImageAt(g, 50,39,2);
            canvas.sprites.drawImageAt(g, 18,54,52);
            // Starting positions for steps 3 to 5, which draw the pieces and then move them up by
            // 20 or 10 pixels each step.
            slideTop = 52;
            slideRow = 1;
            slideSide = 2;
            slideCol = 20;
        } else if (step <= 5) {
            
            g.drawImage(canvas.backBuffer, 0, 0, 20);
            canvas.sprites.drawImageAt(g, 48,56,slideCol);
            canvas.sprites.drawImageAt(g, 47,6,slideRow);
            if (!canvas.settingsOpening) canvas.sprites.drawImageAt(g, 50,39,slideSide);
            canvas.sprites.drawImageAt(g, 18,54,slideTop - 4);
            
            slideTop-=20;
            slideRow-=10;
            slideSide-=10;
            slideCol-=20;
            
            if (step == 5){
                // Places the five row bars and the two side pieces above the screen for the slide
                // down: over steps 6 to 10 slideRow climbs by 20 from -120 to -20, and step 11
                // adds 24 to reach 4, the y of the top row in drawSlotList (4 + i * 19);
                // slideOffset likewise goes from -123 to -23 and then to 0.
                slideOffset = -123;
                slideRow = -120;
            }
        } else if (step <= 12) {
            if (step == 6) canvas.loadAndPlay("s_menu_chararak",1);
            g.drawImage(canvas.backBuffer, 0, 0, 20);
            if(step <= 10) canvas.sprites.drawImageAt(g, 48,56,slideCol);
            for (int i = 0;i<2;i++){
                canvas.sprites.drawImageAt(g, 49, 14 + i * 92, slideOffset);
            }
            for (int i = 0;i<5;i++){
                canvas.sprites.drawImageAt(g, 47, 6,slideRow + i * 19);
            }
            if(step <= 10){
                canvas.sprites.drawImageAt(g, 18,54,slideTop - 4);
            } else {
                // From step 11 the up arrow gives way to the sprite in slot 0, at the place
                // drawSlotList also draws it.
                canvas.sprites.drawImageAt(g, 0, 54, 96);
            }
            if(step <= 10){
                slideTop += 20;
                slideCol += 20;
            }
            if(step <= 10){
                slideRow += 20;
                slideOffset += 20;
            }
            if(step == 11){
                slideRow += 24;
                slideOffset += 23;
            }
        } else if (step == 13) {
            // Step 13 stops the menu sound, frees the up sprites and stamps the side pieces into
            // the back buffer, so later redraws from backBuffer already include them.
            canvas.stopSound();
            for (int i = 0;i<2;i++){
                canvas.sprites.clearImage(18+i);
            }
            for (int i = 0;i<2;i++){
                canvas.backBuffer.getGraphics().drawImage(canvas.sprites.images[49], 10+i * 92, 0,20);
            }
        }
       
    }
    
    /* ==========================================================
     * Method   : loadDate
     * Purpose  : loads the current date from the system
     * ========================================================== */    
    
    public void loadDate(){
        // The calendar made in the constructor is set to the time of the call.
        this.calendar.setTime(new Date());
        this.date[0] = this.calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero.
        this.date[1] = this.calendar.get(Calendar.MONTH) + 1;
        this.date[2] = this.calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    /* ==========================================================
     * Method   : handleKey
     * Purpose  : Handles the keys of the name entry
     * ========================================================== */      
    public void handleKey(int key){
    
       // Codes -1 and -2 only set a direction that commitChar applies later; -3 and -4 move the
       // cursor.
       switch (key){
                
                // Delete key
        case -8:
                deleteChar();
                // deleteChar keeps the length by padding with a space; the cursor then steps back
                // one, never below 0.
                cursor--;
                if(cursor < 0)
                {
                    cursor = 0;
                }
                break;
            case -1:
                keyDir = -1;
                keyHeld = false;
                break;
            case -2:
                keyDir = 1;
                keyHeld = false;
                break;
            case -3: // left
                cursor--;
                if(cursor < 0)
                    cursor = 0;
                break;
            case -4: // right
                cursor++;
                // The cursor stays within width: with width 21 it stops at 2, since a fourth
                // 7-pixel cell would end at 28.
                if(cursor * 7 + 7 > width)
                    cursor--;
                // Keeps name at least one character past the cursor, so commitChar and deleteChar
                // can index it.
                if(name.length() <= cursor)
                    name += " ";
                break;
        }
    
    }
    
    /* ==========================================================
     * Method   : drawMenuCursor
     * Purpose  : Draws the Menu Cursor and process flickering
     * ========================================================== */    

    public void drawMenuCursor(Graphics g)
    {
        int[] offset = {
            -1, 1
        };
        // The slot list is redrawn only when the canvas asks for it, since drawing it reopens
        // every save store.
        if (canvas.needsRedraw) {
            drawSlotList(g);
            canvas.needsRedraw = false;
        }

        // offset alternates -1 and 1 with frame parity, so the selected row's bar and the image
        // behind its text shift 2 pixels back and forth each frame.
        canvas.sprites.drawImageAt(g, 47, 6 + offset[canvas.frameCount % 2],4 + canvas.selection*19);
        canvas.sprites.drawBackground(g, 19 + offset[canvas.frameCount % 2],9+ canvas.selection*19);
    }
    
    /* ==========================================================
     * Functions: releaseKey
     * Purpose  : Commits a pending change and resets the key
     *            direction to zero.
     * ========================================================== */    
    public void releaseKey()
    {
        if(!keyHeld)
            commitChar();
        keyDir = 0;
    }    
    
    /* ==========================================================
     * Functions: deleteChar
     * Purpose  : Deletes the char at the cursor position
     * ========================================================== */    

    public void deleteChar()
    {
        // The cursor must be below name's length for the second substring.
        name = name.substring(0, cursor) + name.substring(cursor + 1, name.length()) + " ";
    }

    /* ==========================================================
     * Functions: init
     * Purpose  : Initializes the x,y width, height and date
     * ========================================================== */    
    public void init(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        cursor = 0;
        blink = 0;
        keyDir = 0;
        keyHeld = false;
        loadDate();
    }

    /* ==========================================================
     * Functions: drawTypedName
     * Purpose  : Handles the appearance of the name being 
     *            typed in
     * ========================================================== */    
    public void drawTypedName(Graphics g)
    {
        // Applying the pending direction on every frame repeats the step for as long as the key
        // stays down.
        commitChar();
        blink++;
        canvas.sprites.drawText(g, x, y, name);
        g.setClip(x + cursor * 7, y, 7, 10);
        // blink & 2 changes every two frames, so the cursor cell is covered for two frames and
        // then shown for two.
        if((blink & 2) == 0)
            canvas.sprites.drawBackground(g, x, y);
        g.setClip(0, 0, 128, 108);
    }

    /* ==========================================================
     * Functions: loadSlot
     * Purpose  : Loads Game from slot
     * ========================================================== */    
    public void loadSlot(int slot){
       // Fields are read in the order saveSlot writes them: three date ints, a three-byte name,
       // then eight ints, 47 bytes in all; the level row goes into savedLevelY and the scroll into
       // savedLevelX.
       if(canvas.saveStore.open("Wood" + slot, false)) {
            date[0] = canvas.saveStore.readInt();
            date[1] = canvas.saveStore.readInt();
            date[2] = canvas.saveStore.readInt();
            canvas.playerName = canvas.saveStore.readString(3);
            canvas.savedLevelY = canvas.saveStore.readInt();
            canvas.savedLevelX = canvas.saveStore.readInt();
            canvas.savedHeroX = canvas.saveStore.readInt();
            canvas.savedHeroY = canvas.saveStore.readInt();
            canvas.totalScore = canvas.saveStore.readInt();
            canvas.stage = canvas.saveStore.readInt();
            canvas.altitudeOffset = canvas.saveStore.readInt();
            canvas.maxHearts = canvas.saveStore.readInt();
            canvas.saveStore.saveAndClose();
            System.gc();
        }
    }
    
    /* ==========================================================
     * Functions: countSlots  
     * Purpose  : Counts the existing save slots
     * ========================================================== */    
    public int countSlots(){
        // Slots count as filled from 0 upward: the first missing store ends the count, so with
        // slot 1 missing, slot 2 is not counted even if it exists.
        for(int i = 0; i < 5; i++)
            if(!canvas.saveStore.storeExists("Wood" + i))
                return i;
        return 5;
    }
    
    /* ==========================================================
     * Functions: saveSlot
     * Purpose  : Saves Game and Current Hero position 
     * ========================================================== */   
    public void saveSlot(int slot){        
        // Opening for write deletes the old store first, so the slot holds only this save.
        if(canvas.saveStore.open("Wood" + slot, true)) {

            canvas.saveStore.writeInt(date[0]);
            canvas.saveStore.writeInt(date[1]);
            canvas.saveStore.writeInt(date[2]);
            canvas.saveStore.writeString(canvas.playerName, 3);
            canvas.saveStore.writeInt(canvas.level.topRow);
            canvas.saveStore.writeInt(canvas.level.scrollX);
            // The hero's x is stored 30 less than posX.
            canvas.saveStore.writeInt(canvas.hero.posX-30);
            canvas.saveStore.writeInt(canvas.hero.posY);
            canvas.saveStore.writeInt(canvas.totalScore);
            canvas.saveStore.writeInt(canvas.stage);
            canvas.saveStore.writeInt(canvas.altitudeOffset);
            canvas.saveStore.writeInt(canvas.maxHearts);            
            canvas.saveStore.saveAndClose();
            System.gc();
        }
    }
    
    
    /* ==========================================================
     * Functions: drawSlotList
     * Purpose  : Draws the list of save slots
     * ========================================================== */   
    public void drawSlotList(Graphics g){
        
        g.drawImage(canvas.backBuffer, 0, 0, 20);
        
        for (int i = 0; i < 5; i++)
        {
            canvas.sprites.drawImageAt(g, 47, 6, 4 + (i * 19));
        }
        canvas.sprites.drawImageAt(g, 0, 54, 96);
        
        canvas.menuCount = countSlots();
        
        if(canvas.menuCount == 0) {
            for (int i = 0;i < 4; i++) {
                canvas.sprites.drawText(g, 19,9+i*19, "" + (i+1) + ".empty");
            }
            if (!canvas.continueListOpen){
                canvas.sprites.drawText(g, 19,85, "5.Continue");
            }
            else {
                canvas.sprites.drawText(g, 19,89, "5.New Game");
            }
        }
        else {
            for (int i = 0; i < canvas.menuCount; i++)
            {
                // Each load writes into date and canvas fields such as playerName, savedHeroX and
                // totalScore, so once the list is drawn they hold the last listed slot's values.
                loadSlot(i);
                canvas.sprites.drawText(g, 19,9+i*19, "" + (i+1) + ".");
                // The year shows as year - 2000, padded to two digits like the month and day.
                canvas.sprites.drawText(g, 34,9+i*19, (date[0] - 2000 < 10 ? "0" : "") + (date[0] - 2000));
                // Month and day are padded like the year: month 3 shows as "03".
                if (date[1] < 10){
                    canvas.sprites.drawText(g, 51,9+i*19, "0"+date[1]);
                }
                else {
                    canvas.sprites.drawText(g, 51,9+i*19, ""+date[1]);
                }
                if (date[2] < 10){
                    canvas.sprites.drawText(g, 67,9+i*19, "0"+date[2]);
                }
                else {
                    canvas.sprites.drawText(g, 67,9+i*19, ""+date[2]);
                }
                canvas.sprites.drawText(g, 86,9+i*19, canvas.playerName);
            }
            // Rows after the saved ones, up to the fourth, show as empty; the fifth row is the
            // Continue or New Game entry, chosen by continueListOpen.
            for (int i = canvas.menuCount;i < 4; i++) {
                canvas.sprites.drawText(g, 19,9+i*19, "" + (i+1) + ".empty");
            }
            if (!canvas.continueListOpen){
                canvas.sprites.drawText(g, 19,86, "5.Continue");
            }
            else {
                canvas.sprites.drawText(g, 19,86, "5.New Game");
            }
        }     
        // Records the selected row's text position and drops the background image.
        canvas.sprites.setOrigin(g, 19,9+canvas.selection*19, 88, 10);
    }    
}
