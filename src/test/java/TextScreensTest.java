import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest
{
    private static int offset() throws Exception
    {
        return (Integer)GameHost.get("menuScrollOffset");
    }

    @Test
    public void instructionsAndCreditsScrollAndBackReturnsToTheirLine() throws Exception
    {
        GameHost.toMenu();
        for (int i = 0; i < 3; i++)
            GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(12, 2000);
        assertEquals("Walk with left and right.", BonksGameCanvas.menuLabels[0]);
        // the text scrolls up by itself; up slows it, then turns it back
        int start = offset();
        Thread.sleep(300);
        assertTrue(offset() < start);
        int speed = (Integer)GameHost.get("menuScrollSpeed");
        GameHost.key(GameHost.UP);
        assertTrue((Integer)GameHost.get("menuScrollSpeed") > speed);
        GameHost.hold(GameHost.DOWN, 300);
        assertEquals(-4, GameHost.get("menuScrollSpeed"));
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(4, 2000);
        assertEquals(3, GameHost.get("menuCursor"));

        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(13, 2000);
        assertEquals("Version 1.0.0 ", BonksGameCanvas.menuLabels[0]);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(4, 2000);
        assertEquals(4, GameHost.get("menuCursor"));
    }
}
