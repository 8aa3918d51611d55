/*
 * With "Cheat: ON" in the descriptor, key code 57, the 9 key, turns cheating on; emptied hearts
 * and tries must then refill to their maximums within a second, tries to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DescriptorTest
{
    @Test
    public void withCheatOnKeyNineKeepsTriesAndHeartsFull() throws Exception
    {
        GameHost.toMenu("Cheat: ON");
        GameHost.newGameToStage();
        GameHost.key(57);
        assertTrue(BonksGameCanvas.cheatEnabled);
        Runner player = GameHost.game().player;
        player.hearts = 0;
        player.extraLives = 1;
        GameHost.await("refilled", () -> player.hearts == player.maxHearts && player.extraLives == player.maxExtraLives, 1000);
        assertEquals(3, player.extraLives);
    }
}
