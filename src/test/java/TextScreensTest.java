/*
 * Opens the fourth and fifth main-menu entries (states 12 and 13) and checks their first labels,
 * then checks the instructions' scroll offset and speed under the UP and DOWN keys, and that BACK
 * returns to state 4 with the cursor left on the entry that was opened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest
{
    /**
     * Reads the menu's scroll offset through GameHost.get; a lower value means the text has moved
     * further up.
     */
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
        // the text scrolls up by itself
        int start = offset();
        Thread.sleep(300);
        assertTrue(offset() < start);
        // holding up scrolls it back to its top, where it stops
        GameHost.hold(GameHost.UP, 1000);
        // An offset of 16 with speed 0 is where holding UP leaves the text resting at its top.
        GameHost.await("back at the top", () -> GameHost.number("menuScrollOffset") == 16 && GameHost.number("menuScrollSpeed") == 0, 2000);
        // down scrolls it up again, until its last line shows
        GameHost.key(GameHost.DOWN);
        assertTrue((Integer)GameHost.get("menuScrollSpeed") < 0);
        GameHost.await("stopped at the end", () -> GameHost.number("menuScrollSpeed") == 0, 3000);
        assertTrue(offset() < 0);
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
