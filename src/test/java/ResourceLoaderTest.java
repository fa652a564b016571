/*
 * Checks ResourceLoader against the menu pack and its drawing helpers, painting into the harness's
 * 128x128 screen and reading pixels back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The .msr packs and the logo's drawing effects. */
public class ResourceLoaderTest extends GameHarness {

    /** The header gives count + 1 offsets after itself; images read forward, back and in short reads. */
    @Test
    public void packHeaderAndReadingOutOfOrder() {
        ResourceLoader sprites = canvas.sprites;
        sprites.open("menu");
        // Eleven offsets means ten images; the first offset, 48, is where the header ends, and
        // open leaves the stream there.
        assertEquals(11, sprites.offsets.length);
        assertEquals(48, sprites.offsets[0]);
        assertEquals(48, sprites.streamPos);
        // Each row holds an image index, its width and its height; the order 5, 1, 9, 0 makes
        // readImage reach earlier images after later ones.
        int[][] reads = {{5, 90, 14}, {1, 18, 24}, {9, 90, 14}, {0, 18, 24}};
        for (int i = 0; i < reads.length; i++) {
            Image image = sprites.readImage(reads[i][0]);
            assertEquals(reads[i][1], image.getWidth());
            assertEquals(reads[i][2], image.getHeight());
        }
        sprites.close();

        sprites.open("menu");
        // Caps every read and skip at 50 bytes, so readImage succeeds only by calling again until
        // a whole image has arrived.
        sprites.stream = new java.io.FilterInputStream(sprites.stream) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 50));
            }
            public long skip(long n) throws java.io.IOException {
                return super.skip(Math.min(n, 50));
            }
        };
        assertEquals("a stream that gives 50 bytes a call", 90, sprites.readImage(5).getWidth());
        sprites.close();
    }

    /** drawPlaceholder fills or outlines, letting an eighth more show per step; drawBlank clears a fifth. */
    @Test
    public void placeholderTransparencyAndBlankBands() {
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 128);
        // Black over white at step 4 lets four eighths of the white through, about 0x80 in the
        // blue channel, hence the tolerance of 2.
        canvas.sprites.drawPlaceholder(g, 0, 0, 10, 10, 0, true, 4);
        assertEquals(0x80, pixel(5, 5) & 0xFF, 2);
        canvas.sprites.drawPlaceholder(g, 20, 0, 10, 10, 0xFF0000, false, 0);
        assertEquals(0xFF0000, pixel(20, 5));
        assertEquals(0xFF0000, pixel(29, 9));
        assertEquals(0xFFFFFF, pixel(25, 5));
        // Band 2 blacks rows 51 to 75 of the screen and leaves rows 50 and 76 white.
        canvas.sprites.drawBlank(g, 2);
        assertEquals(0xFFFFFF, pixel(64, 50));
        assertEquals(0, pixel(64, 51));
        assertEquals(0, pixel(64, 75));
        assertEquals(0xFFFFFF, pixel(64, 76));
    }
}
