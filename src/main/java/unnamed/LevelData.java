/*
 * Holds one level object's data: its position and flip, coordinate arrays in local, world and
 * screen space, point flags, a quad table and counts.
 */
package unnamed;

public final class LevelData {
    public boolean inView;
    public int posX = 0;
    public int posY = 0;
    public int posZ = 0;
    public int flip = 0;

    public boolean[] pointVisible;

    public boolean[] pointUsed;

    public int[][] quads;

    public short[] localX;
    public short[] localY;
    public short[] localZ;


    public short pointCount = 0;
    public short[] worldX;
    public short[] worldY;
    public short[] worldZ;
    public short[] screenX;
    public short[] screenY;
    public boolean projected;
    public short quadCount = 0;

} // End LevelData.
