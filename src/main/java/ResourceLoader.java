/*
 * Loads and draws the game's graphics: single PNG resources, images packed in .msr bundle files
 * whose header lists byte offsets, a bitmap font, gradients, a progress bar and plain boxes. open
 * reads a bundle's offset table and leaves the stream ready for readImage, which fetches entries
 * by index, skipping forward or reopening the resource to go back. loadImageAt keeps results in
 * the images table for drawImageAt, and close releases the stream. readImage, loadImageAt and
 * drawImageById need open first, since offsets, stream and path all come from it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    /**
     * Offsets of the open bundle: entry i occupies bytes offsets[i] up to offsets[i + 1], so a
     * table of n + 1 values bounds n entries.
     */
    public int[] offsets;
    /**
     * Byte position the bundle stream is taken to sit at; readImage compares it with an entry's
     * start to choose between skipping forward and reopening.
     */
    public int streamPos;
    public Image images[];
    public Image background;
    public Image foreground;    
    public Image fontImage;
    public Image game;
    private int clipX;
    private int clipY;
    private AdventureCanvas canvas;
    public InputStream stream;
    public String path;
  
    
    /* ==========================================================
     * Function : clearImage
     * ========================================================== */   
    public void clearImage(int id) {
        images[id] = null;
        System.gc();
    }
    
    /* ==========================================================
     * Function : clearBackground
     * ========================================================== */    
    public void clearBackground() {
        
        background = null;
        System.gc();
    }
    
    /* ==========================================================
     * Function : setOrigin
     * Purpose  : Clears the background and stores the clip origin
     * ========================================================== */     
    public void setOrigin(Graphics g, int clipX, int clipY, int sizeX, int sizeY) {
        clearBackground();
        this.clipX = clipX;
        this.clipY = clipY;
    
    }
    
    /* ==========================================================
     * Function : drawPlaceholder
     * ========================================================== */      
    public void drawPlaceholder(Graphics g, int x, int y, int width, int height, int color, boolean fill, int transparency) {
        // Each step of transparency lets an eighth more of what lies under the box show through.
        int alpha = Math.max(0, 255 - 32 * transparency);
        // Pixels left at zero stay fully transparent, since the image is made with alpha
        // processing on.
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            // An outline keeps only the pixels on the box's edge.
            if (fill || i < width || i >= argb.length - width || i % width == 0 || i % width == width - 1) {
                argb[i] = (alpha << 24) | (color & 0x00FFFFFF);
            }
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner; every
        // drawImage call here uses the same anchor.
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, 20);
    }
    
    /* ==========================================================
     * Function : drawBlank
     * ========================================================== */     
    public void drawBlank(Graphics g, int id) {
        // Five black bands, each a fifth of the 128-pixel screen, clear it from top to bottom.
        g.setColor(0);
        // The height is the difference of two band edges rather than a fixed 128 / 5, so the bands
        // meet with no gap: band 1 runs from y 25 to 51, 26 pixels tall.
        g.fillRect(0, id * 128 / 5, 128, (id + 1) * 128 / 5 - id * 128 / 5);
    }
    
    public void drawImageAt(Graphics g, int id, int x, int y){
        g.drawImage(images[id],x,y, 20);
    }
    
    // ==========================================================       
    public ResourceLoader(AdventureCanvas canvas) {
        offsets = null;
        streamPos = 0;
        // Seventy-two slots, indexed by slot numbers the callers pick, such as 18 or 47.
        images = new Image[72];
        background = null;
        foreground = null;        
        fontImage = null;
        this.canvas = canvas;
    }
    
    public void drawText(Graphics g, int x, int y, String text) {
        char ch;
        for (int i = 0; i < text.length(); i++){
            ch = text.charAt(i);
            // The font image is one strip of 7-pixel-wide glyphs for codes 40 through 'z'; any
            // other character, such as a space, leaves its cell undrawn but still takes up its
            // width.
            if (ch >= 40 && ch <= 'z'){
                ch -= 40;
                g.setClip(x + 7 * i, y, 7, 10);
                // Clipping to one 7x10 cell and shifting the strip left by the glyph index times 7
                // shows just that glyph: for 'A' (65), index 25, the strip starts 175 pixels left
                // of the cell.
                g.drawImage(fontImage, x + 7 * i - ch * 7, y,20);
            }
        }
        // Resets the clip to the whole 128x160 screen, so any clip the caller had set is lost.
        g.setClip(0, 0,128,160);
    }
      
    // ==========================================================    
    public void drawPng(Graphics g, String name, int x, int y) {
        try {
            // The PNG is decoded anew on every call and not kept.
            g.drawImage(Image.createImage("/" + name + ".png"), x, y, 20);
        }
        catch(Exception exception) {
            System.out.println("Error reading file= " + name + ".png");
        }
    }
    
    // ==========================================================    
    public void drawBackground(Graphics g, int x, int y) {
        if(background != null)
            g.drawImage(background, x, y, 20);
    }
    
    // ==========================================================
    public void drawProgressBar(Graphics g, int progress, int maxSegments) {       
        g.setClip(0, 0, 128, 108);
        
        int[] colors = new int[]{
            0x00000080,
            0x00800000,
            0x00008000,
            0x00808000,
            0x00000000
        };
        
        // A progress value spans several passes of the bar; each pass of maxSegments steps takes
        // its own colour from the five-entry table.
        int iteration = progress/maxSegments;        
        int newWidth = progress % maxSegments;
        // An exact nonzero multiple shows a full bar in the colour of the pass just finished
        // rather than an empty bar of the next: with maxSegments 10 and progress 20, iteration
        // becomes 1 and the width 70 instead of 0.
        if(newWidth == 0 && progress != 0){
            newWidth = maxSegments;
            iteration = (progress / maxSegments) - 1;
        }
        
        // A full bar is 70 pixels wide; the gradient runs from white at the middle row to the pass
        // colour at the top and bottom edges.
        drawGradient(g, 34, 59, (newWidth * 70) / maxSegments, 7, 0x00ffffff, colors[iteration % 5]);
        
        g.setColor(0x00000000);
        g.drawRect(33, 59, (newWidth * 70) / maxSegments, 7);
    }
    
    // ==========================================================
    public void close() {
        // Clearing the table means a later readImage needs a new open.
        offsets = null;
        try {stream.close();}
        catch (Exception e) {}
        System.gc();
    }
    
    // ==========================================================
    public void open(String name) {
        path = "/" + name + ".msr";
        try {
            stream = getClass().getResourceAsStream(path);
            // The header's first int is the entry count; one more offset than entries closes the
            // last entry.
            int length = readInt() + 1;
            offsets = new int[length];
            for (int i = 0; i < length; i++) {
                offsets[i] = readInt();
            }
        }
        catch (Exception e) {
        }
        // After the table, the stream is taken to stand at offsets[0], the start of entry 0.
        streamPos = offsets[0];
    }
    
    /* ==========================================================
     * Method   : loadImageAt
     * Purpose  : reads an image from file into the image table
     * ========================================================== */    
    
    public void loadImageAt(int index, int slot) {
        // Dropping the old image before reading lets it be reclaimed while the new one is decoded.
        images[slot] = null;
        images[slot] = readImage(index);
        
    }
    
    /* ==========================================================
     * Method   : readImage
     * Purpose  : reads images from file 
     * ========================================================== */    
    
    public Image readImage(int index) {
        // The entry's size is the gap between its offset and the next: offsets 100 and 340 give a
        // 240-byte buffer.
        byte[] data = new byte [offsets[index + 1] - offsets[index]];
        try {           
            // Forward reads skip ahead; going back reopens the stream and skips from the start, so
            // reading in rising index order is cheapest. A stream may skip or read fewer bytes
            // than asked in one call, so DataInputStream repeats them until all have come.
            if (streamPos <= offsets[index]) {
                new DataInputStream(stream).skipBytes(offsets[index] - streamPos);                                
            } else {
                stream.close();
                stream = getClass().getResourceAsStream(path);
                new DataInputStream(stream).skipBytes(offsets[index]); 
            }
            new DataInputStream(stream).readFully(data);
            streamPos = offsets[index  + 1 ];
 
        } catch (Exception e) { }
        return(Image.createImage(data,0,data.length));
    }

       
    /* ==========================================================
     * Method   : drawGradient
     * Purpose  : draws background gradient effect
     * ========================================================== */   
    public void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
        int startRed = (startColor & 0x00FF0000) >> 16;
        int startGreen = (startColor & 0x0000FF00) >> 8;
        int startBlue = startColor & 0x000000FF;
        int endRed = (endColor & 0x00FF0000) >> 16;
        int endGreen = (endColor & 0x0000FF00) >> 8;
        int endBlueColor = endColor & 0x000000FF;
        // Rows are drawn in pairs outward from the middle row, so startColor sits at the centre
        // and the colour nears endColor toward the top and bottom.
        y += height / 2;
        // drawLine includes both end points, so the last pixel drawn is at x + width - 1.
        width--;
        for (int i = 0; i < height / 2; i++) {
            // Each channel moves i / (height / 2) of the way from start to end; a height below 2
            // draws nothing, so the division never runs by zero.
            g.setColor((startRed + ((endRed - startRed) * i) / (height / 2) << 16) +
                    ((startGreen + ((endGreen - startGreen) * i) / (height / 2)) << 8) +
                    (startBlue + (((endBlueColor - startBlue) * i) / (height / 2))));
            g.drawLine(x, y + i, x + width, y + i);
            g.drawLine(x, y - i, x + width, y - i);
        }
    }
    
    /* ==========================================================
     * Method   : readInt
     * Purpose  : reads a little-endian integer from the stream
     * ========================================================== */ 

    public int readInt() throws Exception {
        byte[] b = new byte[4];
        new DataInputStream(stream).readFully(b);
        // Little-endian: the first byte is the lowest, so bytes 01 02 00 00 give 513, unlike the
        // big-endian ints of SaveStore.
        return (b[0] & 0xFF) + ((b[1] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + ((b[3] & 0xFF) << 24);
    }
    
    /* ==========================================================
     * Method   : drawImageById
     * Purpose  : reads image from file and draws it
     * ========================================================== */ 
    
    public void drawImageById(int index, Graphics g, int x, int y) {
       // The entry is read and decoded on every call without being cached, so each draw costs a
       // seek and a decode.
       g.drawImage(readImage(index), x, y, 20);
    }   
}
