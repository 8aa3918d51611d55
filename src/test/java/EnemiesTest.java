/*
 * Continues at stage 1-2 and works through its first three enemies. A walker with two hits takes a
 * headbutt and then a stomp, a spiked enemy hurts at a touch, and a grabber holds the player until
 * alternating keys are mashed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest
{
    private static PlayerActor enemy(int index) throws Exception
    {
        return (PlayerActor)GameHost.actors("enemies")[index];
    }

    @Test
    public void hitsKnockOutTouchesHurtGrabsHoldAndMashingFrees() throws Exception
    {
        GameHost.continueAt(1, 2);
        Runner player = GameHost.game().player;
        PlayerActor walker = enemy(0);
        assertEquals(2, walker.maxHits);
        // a headbutt hits
        walker.pendingDir = -1;
        // With the walker's pendingDir at -1 and the player facing 1 one body width to its left,
        // FIRE must register hit 1.
        player.facing = 1;
        player.posX = walker.posX - (player.width << 16);
        player.posY = walker.posY;
        GameHost.key(GameHost.FIRE);
        GameHost.await("hit", () -> walker.hitCount == 1, 1000);
        // a stomp (a dive from above) hits again, which knocks it out for score
        int score = GameHost.score();
        // The walker must first settle back to state 0; a dive set as state 18 from 24 px above
        // then knocks it out (state 99) for 110 points.
        GameHost.await("down again", () -> walker.state == 0, 3000);
        player.posX = walker.posX;
        player.posY = walker.posY - (24 << 16);
        player.fallSpeed = 0;
        player.setState((byte)18);
        GameHost.await("knocked out", () -> walker.state == 99, 4000);
        assertEquals(score + 110, GameHost.score());

        // the spiked enemy hurts at a touch, and the hurt player blinks
        PlayerActor spiked = enemy(1);
        // The player must be unhurt (hitTimer 0) before the touch, so the touch shows as state 28,
        // a running hitTimer and one less heartFill.
        GameHost.await("unhurt", () -> player.hitTimer == 0, 6000);
        int heart = player.heartFill;
        player.posX = spiked.posX;
        player.posY = spiked.posY;
        GameHost.await("hurt", () -> player.state == 28, 1000);
        assertTrue(player.hitTimer > 0);
        assertEquals(heart - 1, player.heartFill);
        GameHost.place(3, 9);

        // the grabbing enemy holds the player until eight keys are mashed
        PlayerActor grabber = enemy(2);
        GameHost.await("unhurt", () -> player.hitTimer == 0, 6000);
        // The player is set to state 2 and placed 12 px left of the grabber, which faces 0 with
        // pendingDir -1.
        player.setState((byte)2);
        grabber.pendingDir = -1;
        grabber.facing = 0;
        player.posX = grabber.posX - (12 << 16);
        player.posY = grabber.posY;
        // A grab shows as state 36 with following set; eight alternating LEFT and RIGHT presses
        // must clear both.
        GameHost.await("grabbed", () -> player.state == 36 && player.following, 2000);
        for (int i = 0; i < 8; i++)
            GameHost.key(i % 2 == 0 ? GameHost.LEFT : GameHost.RIGHT);
        GameHost.await("free", () -> !player.following && player.state != 36, 1000);
    }
}
