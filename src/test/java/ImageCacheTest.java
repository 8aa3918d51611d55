/*
 * Starts the emulator once for the class and checks the shared image cache and drawer. Every
 * registered image must load at its registered size when drawn, lookups go by sorted name, and one
 * eviction frees the older of two drawn images. ImageDrawer must mirror and turn plain images and
 * rearrange the tiles of a split one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The image cache, its placeholders and ImageDrawer's transforms, in a started emulator. */
public class ImageCacheTest
{
    /**
     * One start serves every test, so all of them share ImageHelper's cache and whatever images
     * the others left loaded.
     */
    @BeforeClass
    public static void startHost() throws Exception
    {
        GameHost.start();
        GameHost.awaitState(28, 5000);
    }

    @Test
    public void everyRegisteredImageDrawsAtItsRegisteredSize() throws Exception
    {
        // The cast makes the test fail unless the loader is an LruImageCache.
        LruImageCache cache = (LruImageCache)ImageHelper.imageLoader;
        Image target = Image.createImage(300, 300);
        Graphics g = target.getGraphics();
        for (int i = 0; i < cache.names.length; i++)
        {
            String name = cache.names[i];
            // Whatever loadImage returns is drawn, and the draw must leave a real image, not the
            // placeholder, in slot i.
            Image placeholder = ImageHelper.loadImage(name);
            // Clearing to black before each draw keeps a pixel left by the previous image from
            // passing the check.
            g.setColor(0);
            g.fillRect(0, 0, 300, 300);
            ImageHelper.drawImage(g, placeholder, 0, 0, Graphics.TOP | Graphics.LEFT);
            Image loaded = cache.images[i];
            assertNotSame(name, cache.placeholders[i], loaded);
            assertEquals(name, cache.widths[i], loaded.getWidth());
            assertEquals(name, cache.heights[i], loaded.getHeight());
            assertEquals(name, cache.widths[i], ImageHelper.imageWidth(placeholder));
            assertEquals(name, cache.heights[i], ImageHelper.imageHeight(placeholder));
            // The probe is the bottom-right pixel of the drawn area, clipped to the 300 × 300
            // target, so a 40 × 20 image is checked at (39, 19).
            int x = Math.min(loaded.getWidth(), 300) - 1, y = Math.min(loaded.getHeight(), 300) - 1;
            assertEquals(name, GameHost.pixel(loaded, x, y), GameHost.pixel(target, x, y));
        }
    }

    @Test
    public void lookupIsByNameAndUnknownNamesAreRefused() throws Exception
    {
        ImageLoader cache = ImageHelper.imageLoader;
        // Since names is sorted, binary search finds "/1.png" at 0 and "/p2.png" at 76; an absent
        // name gives a negative code, and getImage throws IllegalStateException for it.
        assertEquals(0, cache.findIndex("/1.png"));
        assertEquals(76, cache.findIndex("/p2.png"));
        assertTrue(cache.findIndex("/e0.png") < 0);
        try
        {
            cache.getImage("/e0.png");
            fail("an unregistered image loads");
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void evictionFreesTheLeastRecentlyUsedImage() throws Exception
    {
        ImageLoader cache = ImageHelper.imageLoader;
        // releaseAll first returns every loaded slot to its placeholder, so both images below are
        // loaded afresh by their draws.
        cache.releaseAll();
        Image older = ImageHelper.loadImage("/o1.png");
        Image newer = ImageHelper.loadImage("/o3.png");
        Graphics g = Image.createImage(20, 20).getGraphics();
        ImageHelper.drawImage(g, older, 0, 0, 20);
        // The sleep keeps the two draws apart in time, making o1 the older use.
        Thread.sleep(5);
        ImageHelper.drawImage(g, newer, 0, 0, 20);
        int o = cache.findIndex("/o1.png"), n = cache.findIndex("/o3.png");
        // One eviction must free o1, the older, and keep o3 loaded.
        assertTrue(cache.evictImage());
        assertSame(cache.placeholders[o], cache.images[o]);
        assertNotSame(cache.placeholders[n], cache.images[n]);
        // a draw of the evicted placeholder loads the image again
        ImageHelper.drawImage(g, older, 0, 0, 20);
        assertNotSame(cache.placeholders[o], cache.images[o]);
    }

    /**
     * Left half red, right half blue; an odd width gives blue the extra column, so a width of 3
     * yields one red column and two blue.
     */
    private static Image twoColours(int width, int height)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, width / 2, height);
        g.setColor(0x0000ff);
        g.fillRect(width / 2, 0, width - width / 2, height);
        return image;
    }

    @Test
    public void imageDrawerMirrorsAndTurns() throws Exception
    {
        Image source = twoColours(2, 2);
        Image target = Image.createImage(2, 2);
        ImageDrawer drawer = GraphicsFactory.wrapGraphics(target.getGraphics());
        // Anchor 20 is TOP | LEFT; transform 0 draws unchanged, leaving red at (0, 0).
        drawer.drawImage(source, 0, 0, 20, 0);
        assertEquals(0xff0000, GameHost.pixel(target, 0, 0));
        // 8192 mirrors left to right, so blue reaches (0, 0); 180 turns half round with the same
        // result.
        drawer.drawImage(source, 0, 0, 20, 8192);
        assertEquals(0x0000ff, GameHost.pixel(target, 0, 0));
        drawer.drawImage(source, 0, 0, 20, 180);
        assertEquals(0x0000ff, GameHost.pixel(target, 0, 0));
        // 16384 alone keeps red at (0, 0), as an up-down mirror of this image does.
        drawer.drawImage(source, 0, 0, 20, 16384);
        assertEquals(0xff0000, GameHost.pixel(target, 0, 0));
        // 90 turns the left half to the bottom
        drawer.drawImage(source, 0, 0, 20, 90);
        assertEquals(0x0000ff, GameHost.pixel(target, 0, 0));
        assertEquals(0xff0000, GameHost.pixel(target, 0, 1));
        try
        {
            // Two turns combined in one transform must throw IllegalArgumentException.
            drawer.drawImage(source, 0, 0, 20, 90 | 180);
            fail("two turns at once are drawn");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void imageDrawerRearrangesASplitImageBeforeTurningItsTiles() throws Exception
    {
        Image left = twoColours(2, 1), right = Image.createImage(2, 1);
        Graphics rightGraphics = right.getGraphics();
        rightGraphics.setColor(0x00ff00);
        rightGraphics.fillRect(0, 0, 2, 1);
        Image whole = Image.createImage(4, 1);
        // The TileSheet registered in ImageCache.cache for the blank 4 × 1 image is drawn in its
        // place: one row of two 2 × 1 tiles, red|blue then green.
        TileSheet sheet = new TileSheet();
        sheet.tiles = new Image[][] {{left, right}};
        ImageCache.cache.put(whole, sheet);
        Image target = Image.createImage(4, 1);
        ImageDrawer drawer = GraphicsFactory.wrapGraphics(target.getGraphics());
        // Mirroring puts green at x 0-1 and the first tile, mirrored to blue|red, at x 2-3.
        drawer.drawImage(whole, 0, 0, 20, 8192);
        // the tiles swap places, and each tile is mirrored too
        assertEquals(0x00ff00, GameHost.pixel(target, 0, 0));
        assertEquals(0x0000ff, GameHost.pixel(target, 2, 0));
        assertEquals(0xff0000, GameHost.pixel(target, 3, 0));
        // both flips at once: the grid's row is mirrored, and each tile is turned half round
        target.getGraphics().fillRect(0, 0, 4, 1);
        // A 2 × 1 tile turned half round matches its left-right mirror, so the same three pixels
        // are expected as before.
        drawer.drawImage(whole, 0, 0, 20, 8192 | 16384);
        assertEquals(0x00ff00, GameHost.pixel(target, 0, 0));
        assertEquals(0x0000ff, GameHost.pixel(target, 2, 0));
        assertEquals(0xff0000, GameHost.pixel(target, 3, 0));
        // Removing the entry stops the shared map from drawing the test's sheet for that image
        // afterwards.
        ImageCache.cache.remove(whole);
    }
}
