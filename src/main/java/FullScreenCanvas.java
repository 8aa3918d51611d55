import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/*                  
 Canvas with public access to its keyboard handlers.
 
 Switches to fullscreen mode on creation.
*/
public class FullScreenCanvas extends Canvas
{
    private boolean fullScreenSet = false;
    
    /**
     * It is read only in the constructor, so changes affect canvases created afterwards.
     */
    public static    boolean fullScreen    = true;
    
    public FullScreenCanvas()
    {
        setFullScreenMode(fullScreen);
    }
    
    public void paint(Graphics g)
    {
        return;
    }
    
    // Public access to the keyPressed and keyReleased handlers
    
    public final void pressKey(int key)
    {
        keyPressed(key);
    }
    
    public final void releaseKey(int key)
    {
        keyReleased(key);
    }
    
    public final void setFullScreenMode(boolean fullScreen)
    {
        // getHeight returns 204 while the canvas is in full-screen mode.
        fullScreenSet = fullScreen;
        super.setFullScreenMode(fullScreen);
    }
    
    public final int getHeight()
    {
        if(fullScreenSet)
            return 204;
        return 182;
    }

} // FullScreenCanvas
