/*
 * Plays two challenge stages reached from the main menu with DOWN and FIRE. Stage 9-1 runs a timer
 * that a clock item lowers, and its exit shows the time as text 43 and stores it at offset 16 of
 * "BRScores". Stage 9-4 stays in play after POUND and ends once the tenth shot is collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest
{
    @Test
    public void challengeStagesAreTimedAndStageFourNeedsTenShots() throws Exception
    {
        GameHost.toMenu();
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(10, 2000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitStage(9, 1);
        GameHost.await("two seconds", () -> BonksGameCanvas.elapsedSeconds >= 2, 4000);
        // a time item takes a second off
        Actor clock = (Actor)GameHost.actors("items")[0];
        assertEquals(14, clock.typeId);
        int before = BonksGameCanvas.elapsedSeconds;
        Runner player = GameHost.game().player;
        player.posX = clock.posX;
        player.posY = clock.posY;
        GameHost.await("time item", () -> clock.state == 99, 2000);
        assertTrue(BonksGameCanvas.elapsedSeconds <= before);
        GameHost.takeExit();
        GameHost.awaitState(17, 5000);
        int time = BonksGameCanvas.elapsedSeconds;
        // Text 43 holds two-digit minutes and seconds, so 75 seconds reads "01:15".
        assertEquals(String.format("%02d:%02d", time / 60, time % 60), BonksGameCanvas.texts[43]);
        assertEquals((byte)41, GameHost.get("titleText"));
        assertEquals(3, GameHost.get("menuItemCount"));
        assertEquals(time, ResourceHelper.readIntLE(ResourceHelper.loadRecord("BRScores"), 16));
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(10, 2000);

        // stage 4: keys do not end it before ten shots are collected
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        // Three DOWNs move from the first entry, which gave 9-1, to the fourth, 9-4.
        GameHost.awaitStage(9, 4);
        GameHost.key(GameHost.POUND);
        Thread.sleep(300);
        assertEquals(7, BonksGameCanvas.currentState);
        // Setting collectedCount to 9 leaves one shot to collect; items slot 5 must be the
        // dynamite, type 10.
        BonksGameCanvas.collectedCount = 9;
        // headbutting a falling shot of the stage's dynamite collects it
        Actor dynamite = (Actor)GameHost.actors("items")[5];
        assertEquals(10, dynamite.typeId);
        // For up to 20 seconds the player faces 1, stands 10 px left of the dynamite with full
        // hearts and presses FIRE, until the count reaches 10.
        long end = System.currentTimeMillis() + 20000;
        while (BonksGameCanvas.collectedCount < 10 && System.currentTimeMillis() < end)
        {
            player.facing = 1;
            player.posX = dynamite.posX - (10 << 16);
            player.hearts = player.maxHearts;
            GameHost.key(GameHost.FIRE);
        }
        // The end is awaited through both levelEnding and a spent invulnTimer; POUND then leads to
        // state 17, as the exit of 9-1 did.
        GameHost.await("the stage ends", () -> BonksGameCanvas.levelEnding && player.invulnTimer == 0, 5000);
        GameHost.key(GameHost.POUND);
        GameHost.awaitState(17, 3000);
    }
}
