/*
 * Continues a save at stage 5-4 and beats the boss with three dives. It checks the health bar and
 * the cooldown after the first hit, then what the defeat leaves: story 6, the score shown as text
 * 25 and stored at offset 0 of "BRScores", the continue record "BR" gone, and a three-item menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BossTest
{
    private static int pixel(int x, int y) throws Exception
    {
        return GameHost.pixel(GameHost.screenshot(), x, y);
    }

    @Test
    public void divesHurtTheBossAndItsDefeatEndsTheGame() throws Exception
    {
        GameHost.continueAt(5, 4);
        BossActor boss = GameHost.game().boss;
        Runner player = GameHost.game().player;
        assertEquals(3, boss.maxHealth);
        // the health bar runs 32 px to 32 px short of the right edge
        int right = BonksGameCanvas.screenWidth - 33;
        assertEquals(0x00ff00, pixel(right, 16));
        for (int hit = 1; hit <= 3; hit++)
        {
            // Each hit first waits for the boss cooldown to return to 0, with up to 10 seconds
            // allowed.
            GameHost.await("cooldown", () -> boss.cooldown == 0, 10000);
            int before = boss.hitCount;
            // Up to five tries per hit: hearts are refilled, the player is put 20 px right of and
            // 90 px above the boss with no fall speed and state 14, FIRE is pressed, and 1.5
            // seconds are given for hitCount to rise.
            for (int attempt = 0; attempt < 5 && boss.hitCount == before; attempt++)
            {
                player.hearts = player.maxHearts;
                player.posX = boss.posX + (20 << 16);
                player.posY = boss.posY - (90 << 16);
                player.fallSpeed = 0;
                player.setState((byte)14);
                GameHost.key(GameHost.FIRE);
                long end = System.currentTimeMillis() + 1500;
                while (boss.hitCount == before && System.currentTimeMillis() < end)
                    Thread.sleep(10);
            }
            assertEquals("hit " + hit, before + 1, boss.hitCount);
            if (hit == 1)
            {
                // After the first hit the cooldown must be 60 within 5, and the last bar pixel is
                // no longer pure green.
                assertEquals(60, boss.cooldown, 5);
                assertNotEquals(0x00ff00, pixel(right, 16));
            }
        }
        GameHost.awaitState(27, 5000);
        assertEquals(6, GameHost.game().story);
        int score = GameHost.score();
        // FIRE is repeated until state 27 ends; the score read before then must appear as text 25
        // in state 11.
        while (BonksGameCanvas.currentState == 27)
            GameHost.key(GameHost.FIRE);
        GameHost.awaitState(11, 5000);
        assertEquals(String.valueOf(score), BonksGameCanvas.texts[25]);
        assertEquals(score, ResourceHelper.readIntLE(ResourceHelper.loadRecord("BRScores"), 0));
        assertNull(ResourceHelper.loadRecord("BR"));
        assertEquals(3, GameHost.get("menuItemCount"));
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(4, 3000);
    }
}
