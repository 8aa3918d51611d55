import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadingLogosIntroAndTitleLeadToTheMainMenu() throws Exception
    {
        GameHost.start();
        GameHost.awaitState(28, 5000);
        assertEquals("Continue", BonksGameCanvas.texts[0]);
        // the game's canvas is full screen; one made without full screen is not as high
        assertEquals(204, GameHost.canvas().getHeight());
        FullScreenCanvas.fullScreen = false;
        assertEquals(182, new FullScreenCanvas().getHeight());
        FullScreenCanvas.fullScreen = true;
        GameHost.awaitState(1, 6000);
        // a key moves the first logo on early; the second moves on by itself to the intro
        GameHost.key(GameHost.POUND);
        GameHost.awaitState(2, 1000);
        GameHost.awaitState(25, 4000);
        // the intro steps through the frames of /opmov (300 ms each)
        GameHost.await("intro frame 3", () -> GameHost.number("introIndex") >= 3, 3000);
        GameHost.key(GameHost.POUND);
        GameHost.awaitState(3, 1000);
        // the title's player drops in from above the screen
        Runner player = GameHost.game().player;
        assertTrue(player.posY < 0);
        GameHost.await("the player lands", () -> player.state == 2, 3000);
        GameHost.key(GameHost.POUND);
        GameHost.awaitState(4, 3000);
    }
}
