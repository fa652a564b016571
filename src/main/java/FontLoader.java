/*
 * Loads a named .map resource from the classpath and stores 220 rows of 8 bytes, in reverse order,
 * as the canvas level's tile map; any error is swallowed.
 */
import java.io.InputStream;

public final class FontLoader {
    private AdventureCanvas canvas;
    private String resourcePath;

    public void loadMap(String mapName) {
        // The leading slash resolves the name from the classpath root, so "level1" gives
        // "/level1.map".
        resourcePath = "/" + mapName + ".map";

        try {
            InputStream inStream = getClass().getResourceAsStream(resourcePath);

            int bytesRead = 0;
            byte[] accum = new byte[0];

            // Read loop
            byte[] chunk = new byte[1024];
            // Each chunk is appended by copying into a new array, so accum holds exactly the bytes
            // read so far.
            while ((bytesRead = inStream.read(chunk)) != -1) {
                byte[] newBuffer = new byte[accum.length + bytesRead];
                System.arraycopy(accum, 0, newBuffer, 0, accum.length);
                System.arraycopy(chunk, 0, newBuffer, accum.length, bytesRead);
                accum = newBuffer;
            }

            // Map into the level tile map [220 rows][8 bytes]
            canvas.level.tileMap = new byte[220][8];
            for (int idx = 0; idx < 220; idx++) {
                for (int b = 0; b < 8; b++) {
                    // Skips the first 8 bytes and reverses row order: idx 0 reads bytes 1760-1767
                    // and idx 219 reads bytes 8-15, so at least 1768 bytes are needed.
                    canvas.level.tileMap[idx][b] = accum[(219 - idx) * 8 + (8 + b)];
                }
            }

            inStream.close();
        } catch (Exception ex) {
            // silent failure
        }
    }

    public FontLoader(AdventureCanvas canvas) {
        this.canvas = canvas;
    }

}
