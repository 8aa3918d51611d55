/*
 * Checks the main menu on a fresh start. It has six entries, read from texts starting at
 * menuTextBase, and the cursor wraps both ways. FIRE on the last entry leads to state 19.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    private static int cursor() throws Exception
    {
        return (Integer)GameHost.get("menuCursor");
    }

    @Test
    public void theCursorWrapsAndWithoutASaveContinueIsHidden() throws Exception
    {
        GameHost.toMenu();
        assertEquals(6, GameHost.get("menuItemCount"));
        int base = (Integer)GameHost.get("menuTextBase");
        assertEquals("New game", BonksGameCanvas.texts[base]);
        assertEquals(0, cursor());
        // From the first entry UP wraps to the last, index 5, and DOWN wraps back to 0.
        GameHost.key(GameHost.UP);
        assertEquals(5, cursor());
        GameHost.key(GameHost.DOWN);
        assertEquals(0, cursor());
        // No Continue line is among the six, since no save exists.
        String[] lines = {"New game", "Challenge", "Options", "Instructions", "Credits", "Exit"};
        for (int i = 0; i < lines.length; i++)
        {
            assertEquals(lines[i], BonksGameCanvas.texts[base + cursor()]);
            GameHost.key(GameHost.DOWN);
        }
        // Six DOWNs bring the cursor back to 0, so one UP puts it on Exit before FIRE.
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(19, 2000);
    }
}
