/**
 * Holds a two-level int palette table and an array of packed long values.
 */
public final class SpriteData {

    public int[][] palette = null;
	public long[] packedValues = null;
}
