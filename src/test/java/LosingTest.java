/*
 * Runs two deaths on stage 1-2. loseTheLastHeart waits until the player stands unhurt, leaves only
 * a half-filled last heart and drops the player on the spikes, then waits through the dying state
 * 30 to state 32. The first death spends one of two extra tries, and POUND restarts the stage with
 * full hearts. The second death leaves no tries, so it expects the game-over state 8 and no saved
 * progress, and FIRE then returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LosingTest
{
    private static void loseTheLastHeart(Runner player) throws Exception
    {
        // The hit below lands only on a player standing in state 2 with hitTimer at 0, so the
        // death comes from this hit alone.
        GameHost.await("unhurt", () -> player.hitTimer == 0 && player.state == 2, 6000);
        // hearts 0 with heartFill 1 is the last half-heart: as PlayRulesTest shows, one more loss
        // spends a try and starts state 30.
        player.hearts = 0;
        player.heartFill = 1;
        // the spikes of stage 1-2
        GameHost.place(12, 9);
        GameHost.await("dying", () -> player.state == 30 || player.state == 32, 2000);
        GameHost.await("dead", () -> player.state == 32, 3000);
    }

    @Test
    public void withTheHeartsGoneAKeyGoesOnWithTheNextTryAndWithNoneLeftTheGameIsOver() throws Exception
    {
        GameHost.continueAt(1, 2);
        Runner player = GameHost.game().player;
        player.extraLives = 2;
        loseTheLastHeart(player);
        assertEquals(1, player.extraLives);
        GameHost.key(GameHost.POUND);
        GameHost.await("the stage starts again", () -> BonksGameCanvas.currentState == 6 || BonksGameCanvas.currentState == 26, 2000);
        GameHost.awaitStage(1, 2);
        assertEquals(player.maxHearts, player.hearts);
        assertEquals(2, player.heartFill);

        loseTheLastHeart(player);
        assertEquals(0, player.extraLives);
        GameHost.awaitState(8, 3000);
        assertEquals((byte)18, GameHost.get("helpText"));
        assertNull(ResourceHelper.loadRecord("BR"));
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(4, 3000);
    }
}
