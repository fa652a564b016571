/**
 * A flying platform of the stage (tile 4 or 5), built by LevelRenderer.initLevel. It moves along
 * x between minY and maxY; span is its width, size its height, and rising means it moves toward
 * smaller x. row -1 marks an unused entry.
 */
public final class Bug {
    public int type;
    public int x;
    public int y;
    public int row;
    public int minY;
    public int maxY;
    public int span;
    public int size;
    public boolean rising;
}
