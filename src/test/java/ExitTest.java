/*
 * UP then FIRE on the main menu opens state 19 with help text 19; BACK returns to the menu, and a
 * second confirm there ends the MIDlet, which clears BonksGameCanvas.midlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitAsksThenBackReturnsAndSelectEndsTheMidlet() throws Exception
    {
        GameHost.toMenu();
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(19, 2000);
        assertEquals((byte)19, GameHost.get("helpText"));
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(4, 2000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(19, 2000);
        FullScreenCanvas canvas = GameHost.canvas();
        canvas.pressKey(GameHost.FIRE);
        GameHost.await("destroyApp", () -> BonksGameCanvas.midlet == null, 3000);
    }
}
