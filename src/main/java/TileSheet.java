/*
 * Holds a two-dimensional array of images, null until assigned.
 */
import javax.microedition.lcdui.Image;

final public class TileSheet {
    
    public Image[][] tiles;
}
