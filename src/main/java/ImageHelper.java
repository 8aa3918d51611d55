import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements methods for caching images and speeding up image loading.
 */
public final class ImageHelper
{

    /**
     * Must run before any other method here, since they all use imageLoader.
     */
    public static void initImageLoader()
    {
        imageLoader = new LruImageCache();        
    }

    private ImageHelper()
    {
    }

    /**
     * Returns a blank image to draw upon.
     * Uses the image cache.
     *
     * @param xWidth width of the image to render.
     * @param yHeight height of the image to render.
     *
     * @return blank Image
     */
    public static Image createBlankImage(int xWidth, int yHeight)
    {
        Image image = null;
        try
        {
            image = Image.createImage(xWidth, yHeight);
        }
        catch (OutOfMemoryError e)
        {
            // On OutOfMemoryError, one cached image is evicted and the allocation is retried. When
            // nothing can be evicted, the error propagates.
            if (imageLoader.evictImage())
            {
                return createBlankImage(xWidth, yHeight);
            }
            else
            {
                throw e;
            }
        }
        return image;
    }

    /**
     * loads and returns image
     * uses image cache
     *
     * @param imageName name of image to load
     * @return loaded image
     */
    public static Image loadImage( String imageName ) throws IOException
    {
        return imageLoader.getImage( imageName );
    }

    public static int imageHeight(Image image)
    {
        return imageLoader.heightOf(image);
    }

    public static int imageWidth(Image image)
    {
        return imageLoader.widthOf(image);
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor )
    {
        // The cache sees every draw and may return a different Image instance to draw.
        image = accessImage(image);

        graphics.drawImage(image, x, y, anchor);
    }
    
    public static void drawImageWrapped( ImageDrawer drawer, Image image, int x, int y, int anchor, int transform )
    {
        image = accessImage(image);

        drawer.drawImage(image, x, y, anchor, transform);
    }

    /**
     * A failed load reaches the drawing caller as a RuntimeException naming the IOException.
     */
    private static Image accessImage(Image image)
    {
        try
        {
            return imageLoader.onImageAccess(image);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    public static ImageLoader imageLoader;
}
