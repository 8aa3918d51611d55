/**
 * Both fields start null, so readers must check them first.
 */
public final class SpriteData {

    public int[][] palette = (int[][])null;
	public long[] packedValues = null;
}
