/*
 * Writes a continue record "BR" while the loading screen is up, then checks that the menu grows to
 * 7 items headed by "Continue" and that FIRE resumes stage 3-2 with every saved value restored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueRestoresWorldStageScoreHeartsAndTries() throws Exception
    {
        GameHost.start();
        GameHost.awaitState(28, 5000);
        // world 3, stage 2, 2 tries, score 70000, 4 heart containers, 5 most tries, 9 stages to come, 3 hearts
        ResourceHelper.saveRecord("BR", new byte[] {3, 2, 2, 0x70, 0x11, 1, 0, 4, 5, 9, 3});
        GameHost.toMenuFromHere();
        assertTrue(BonksGameCanvas.hasSave);
        assertEquals(7, GameHost.get("menuItemCount"));
        assertEquals("Continue", BonksGameCanvas.texts[(Integer)GameHost.get("menuTextBase")]);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitStage(3, 2);
        Runner player = GameHost.game().player;
        // Bytes 3 to 6 form the score little-endian: 0x70, 0x11, 0x01, 0x00 give 0x00011170, which
        // is 70000.
        assertEquals(0x011170, GameHost.score());
        assertEquals(2, player.extraLives);
        assertEquals(4, player.maxHearts);
        assertEquals(5, player.maxExtraLives);
        assertEquals(3, player.hearts);
        assertEquals(9, BonksGameCanvas.lives);
    }
}
