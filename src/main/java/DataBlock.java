public final class DataBlock
{
    public int[][] pixels;

    public long[] timestamps;

    /**
     * Both arrays stay null until callers set them.
     */
    public DataBlock()
    {
        this.pixels = null;
        this.timestamps = null;
    }

}
