/*
 * MIDlet entry point. The constructor sets up the image loader and builds a game canvas. startApp
 * sets up the image cache before starting that canvas, pauseApp pauses it, and destroyApp clears
 * the display before reporting destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BonksReturn
extends MIDlet {
    private BonksGameCanvas gameCanvas = null;

    public BonksReturn() {
        ImageHelper.initImageLoader();
        this.resetGame();
    }

    public final void resetGame() {
        this.gameCanvas = new BonksGameCanvas(this);
    }

    public final void resumeGame() {
        this.gameCanvas.startGame();
    }

    public final void pauseApp() {
        this.gameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    public final void startApp() {
        ImageCache.init(this);
        this.resumeGame();
    }
}
