/*
 * Wraps a Graphics context in a new ImageDrawer for drawing with transforms.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsFactory
{
    public static ImageDrawer wrapGraphics(Graphics g)
    {
        return new ImageDrawer(g);
    }

}
