/*
 * Maps each Image to a TileSheet; getFrames returns that sheet's tile grid, or null when the table
 * lacks the image, which tells ImageDrawer to draw the image whole.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageCache
{
    public static Hashtable cache;

    static {
        cache = new Hashtable();
    }

    public static void init(MIDlet midlet) {
        Display.getDisplay(midlet);
    }

    public static Image[][] getFrames(Image image) {
        if (ImageCache.cache == null || !ImageCache.cache.containsKey(image)) {
            return null;
        }
        return ((TileSheet)ImageCache.cache.get(image)).tiles;
    }
}
