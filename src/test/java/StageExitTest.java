import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageExitTest
{
    private static void takeTheExit() throws Exception
    {
        Target exit = (Target)GameHost.actors("triggers")[0];
        Runner player = GameHost.game().player;
        player.posX = exit.targetX;
        player.posY = exit.targetY;
    }

    @Test
    public void anExitLoadsTheNextStageCountsDownSavesAndOpensTheNextWorldWithItsStory() throws Exception
    {
        GameHost.toMenu();
        GameHost.newGameToStage();
        takeTheExit();
        GameHost.await("the level card", () -> BonksGameCanvas.nextState == 7 && !BonksGameCanvas.stateReady, 5000);
        assertEquals(18, BonksGameCanvas.lives);
        GameHost.awaitStage(1, 2);
        byte[] save = ResourceHelper.loadRecord("BR");
        assertEquals(1, save[0]);
        assertEquals(2, save[1]);
        assertEquals(18, save[9]);

        takeTheExit();
        GameHost.awaitStage(1, 3);
        takeTheExit();
        GameHost.awaitStage(1, 4);
        // stage 1 of world 2 opens its story first
        takeTheExit();
        GameHost.awaitState(27, 5000);
        assertEquals(2, GameHost.game().levelType);
        assertEquals(2, BonksGameCanvas.worldId);
        while (BonksGameCanvas.currentState == 27)
            GameHost.key(GameHost.FIRE);
        GameHost.awaitStage(2, 1);
        assertEquals(15, BonksGameCanvas.lives);
    }
}
