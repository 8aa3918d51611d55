/**
 * Holds a table of int arrays and an array of longs, both null until assigned.
 */
public final class DataBlock
{
    public int[][] animations;

    public long[] frames;

    public DataBlock()
    {
        this.animations = null;
        this.frames = null;
    }

}
