/*
 * Plays a new game from the menu through four stage exits, checking after the first the state-7
 * card, the lives count and the bytes saved in record BR, and after the fourth the story screen
 * (state 27) that leads into world 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageExitTest
{
    @Test
    public void anExitLoadsTheNextStageCountsDownSavesAndOpensTheNextWorldWithItsStory() throws Exception
    {
        GameHost.toMenu();
        GameHost.newGameToStage();
        GameHost.takeExit();
        GameHost.await("the level card", () -> BonksGameCanvas.nextState == 7 && !BonksGameCanvas.stateReady, 5000);
        assertEquals(18, BonksGameCanvas.lives);
        GameHost.awaitStage(1, 2);
        // Bytes 0 and 1 hold the world and stage just reached, as awaitStage(1, 2) shows; byte 9
        // matches the lives count.
        byte[] save = ResourceHelper.loadRecord("BR");
        assertEquals(1, save[0]);
        assertEquals(2, save[1]);
        assertEquals(18, save[9]);

        GameHost.takeExit();
        GameHost.awaitStage(1, 3);
        GameHost.takeExit();
        GameHost.awaitStage(1, 4);
        // stage 1 of world 2 opens its story first
        GameHost.takeExit();
        GameHost.awaitState(27, 5000);
        assertEquals(2, GameHost.game().story);
        assertEquals(2, BonksGameCanvas.worldId);
        // FIRE is pressed until the story leaves state 27, however many pages it has.
        while (BonksGameCanvas.currentState == 27)
            GameHost.key(GameHost.FIRE);
        GameHost.awaitStage(2, 1);
        assertEquals(15, BonksGameCanvas.lives);
    }
}
