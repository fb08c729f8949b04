package unnamed;

public final class LevelData {
    public boolean active;
    public int offsetX = 0;
    public int offsetY = 0;
    public int width = 0;
    public int height = 0;

    public boolean[] solid;

    public boolean[] visited;

    public int[][] tiles;

    public short[] values;
    public short[] types;
    public short[] links;


    public short count = 0;
    public short[] widths;
    public short[] heights;
    public short[] xs;
    public short[] ys;
    public short[] frames;
    public boolean done;
    public short flags = 0;

} // End LevelData.
