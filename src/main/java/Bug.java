/**
 * A flying platform of the stage (tile 4 or 5), built by LevelRenderer.initLevel. It moves along
 * x between minX and maxX; span is its width and size its height. row -1 marks an unused entry.
 */
public final class Bug {
    public int type;
    public int x;
    public int y;
    public int row;
    public int minX;
    public int maxX;
    public int span;
    public int size;
    public boolean movingLeft;
}
