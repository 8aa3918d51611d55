/*
 * Drives the MIDlet's lifecycle calls during stage 1-1. pauseApp must switch to state 18 and stop
 * frameTick, startApp must set it counting again, and FIRE returns to play in state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HostPauseTest
{
    private static int tick() throws Exception
    {
        return (Integer)GameHost.get("frameTick");
    }

    @Test
    public void pauseAppOpensThePauseScreenAndStartAppResumesTheLoop() throws Exception
    {
        GameHost.toMenu();
        GameHost.newGameToStage();
        // key 9 does nothing without Cheat: ON in the descriptor
        GameHost.key(57);
        assertFalse(BonksGameCanvas.cheatEnabled);
        BonksReturn midlet = BonksGameCanvas.midlet;
        midlet.pauseApp();
        Thread.sleep(300);
        assertEquals(18, BonksGameCanvas.currentState);
        // Two reads of frameTick 300 ms apart must match, which shows the loop has stopped.
        int paused = tick();
        Thread.sleep(300);
        assertEquals(paused, tick());
        midlet.startApp();
        GameHost.await("the loop runs again", () -> GameHost.number("frameTick") != paused, 2000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(7, 2000);
    }
}
