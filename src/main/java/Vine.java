/**
 * A snake of the stage (tile 11), built by LevelRenderer.initLevel. It moves along y between minY
 * and maxY; length and width give its size, and movingDown means it moves toward larger y. row -1
 * marks an unused entry.
 */
public final class Vine {
    public int type;
    public int x;
    public int y;
    public int row;
    public int minY;
    public int maxY;
    public int length;
    public int width;
    public boolean movingDown;
}
