import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest
{
    private static Actor item(int index) throws Exception
    {
        return (Actor)GameHost.actors("items")[index];
    }

    /** Puts the player just left of an actor and walks into it. */
    private static void walkInto(Actor target) throws Exception
    {
        Runner player = GameHost.game().player;
        player.posX = target.posX - (8 << 16);
        player.posY = target.posY;
        GameHost.hold(GameHost.RIGHT, 300);
    }

    @Test
    public void itemsGiveScoreHeartsTriesAndPowerAndBlocksHideThem() throws Exception
    {
        GameHost.continueAt(1, 2);
        Runner player = GameHost.game().player;
        // the double power item: score, the collect states, then mode 2 with its particles
        int score = GameHost.score();
        walkInto(item(0));
        GameHost.await("power", () -> player.mode == 2, 3000);
        assertEquals(score + 100, GameHost.score());
        assertEquals(200, player.modeTimer, 20);
        GameHost.await("particles", () -> {
            try { return (Byte)GameHost.field(player, "imageIndex") != -1; } catch (Exception e) { throw new RuntimeException(e); }
        }, 1000);
        // it wears off one level at a time
        player.modeTimer = 1;
        GameHost.await("mode 1", () -> player.mode == 1, 1000);
        player.modeTimer = 1;
        GameHost.await("mode 0", () -> player.mode == 0, 1000);

        // a heart refills half a heart
        player.heartFill = 1;
        walkInto(item(1));
        GameHost.await("heart", () -> player.heartFill == 2, 2000);
        // the mushroom adds a heart container
        walkInto(item(2));
        GameHost.await("more hearts", () -> player.maxHearts == 3, 2000);
        // landing on a block breaks it, and its hidden extra try comes out
        Actor block = item(3);
        assertEquals(0, block.typeId);
        assertEquals(12, block.nextType);
        player.posX = block.posX;
        player.posY = block.posY - (16 << 16);
        GameHost.await("the block opens", () -> block.typeId == 12, 3000);
        GameHost.await("the item lands", () -> block.state == 0, 3000);
        int tries = player.extraLives;
        walkInto(block);
        GameHost.await("extra try", () -> player.extraLives == tries + 1, 2000);

        // stage 1-3: the bomb item throws shots at a player near it; a rock breaks under a dive
        GameHost.takeExit();
        GameHost.awaitStage(1, 3);
        Actor bomb = item(2), rock = item(3);
        assertEquals(7, bomb.typeId);
        GameHost.place((bomb.posX >> 20) - 4, 9);
        GameHost.await("a shot", () -> {
            try
            {
                for (Object shot : GameHost.actors("bullets"))
                    if (shot != null && ((Actor)shot).typeId == 12 && ((Actor)shot).state != 99)
                        return true;
                return false;
            }
            catch (Exception e) { throw new RuntimeException(e); }
        }, 8000);
        PlayerActor shot = null;
        for (Object o : GameHost.actors("bullets"))
            if (o != null && ((PlayerActor)o).typeId == 12 && ((PlayerActor)o).state != 99)
                shot = (PlayerActor)o;
        int shotX = shot.posX, shotY = shot.posY;
        Thread.sleep(150);
        assertTrue(shot.posX != shotX || shot.posY != shotY);
        assertEquals(9, rock.typeId);
        // (the bomb's shots may knock the player out of the dive, and a player falling onto the
        // rock outside a dive rides it: step off and dive again)
        for (int attempt = 0; attempt < 5 && rock.state != 99; attempt++)
        {
            player.following = false;
            player.hearts = player.maxHearts;
            player.posX = rock.posX;
            player.posY = rock.posY - (48 << 16);
            player.setState((byte)18);
            long end = System.currentTimeMillis() + 1500;
            while (rock.state != 99 && System.currentTimeMillis() < end)
                Thread.sleep(10);
        }
        assertEquals("the rock breaks; the player is in state " + player.state, 99, rock.state);
        assertNotEquals(99, bomb.state);
    }
}
