/*
 * Follows New game from the menu: the story in state 27 with three scenes stepped by FIRE, then
 * the level card while stage 1-1 loads, then a BR record whose second byte is 1. Next it leaves
 * through the pause screen and picks New game again with a save present. State 9 asks first, and
 * BACK from there returns to the menu with the save kept. Confirming restarts the story, deletes
 * BR and clears hasSave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void aNewGamePlaysTheStoryThenStageOneAndOverASaveAsksFirst() throws Exception
    {
        GameHost.toMenu();
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(27, 3000);
        BonksGameCanvas game = GameHost.game();
        assertEquals(1, game.story);
        assertEquals(1, game.sceneNumber);
        GameHost.await("the first scene's text", () -> "Long ago, our hero lived in peace".equals(
                BonksGameCanvas.menuLabels == null ? null : BonksGameCanvas.menuLabels[0]), 2000);
        // the panel holds both lines of /cb1: white text stands in the second line's row
        javax.microedition.lcdui.Image screen = GameHost.screenshot();
        // The first line is drawn at menuY, so the second starts 12 pixels lower. The 16 rows from
        // there are scanned across the screen width, and more than 20 pure white pixels count as
        // drawn text.
        int secondLineY = GameHost.number("menuY") + 12, white = 0;
        for (int y = secondLineY; y < secondLineY + 16; y++)
        {
            for (int x = 0; x < BonksGameCanvas.screenWidth; x++)
            {
                white += GameHost.pixel(screen, x, y) == 0xffffff ? 1 : 0;
            }
        }
        assertTrue("the second line is drawn", white > 20);
        GameHost.key(GameHost.FIRE);
        assertEquals(2, game.sceneNumber);
        GameHost.key(GameHost.FIRE);
        assertEquals(3, game.sceneNumber);
        GameHost.key(GameHost.FIRE);
        // the level card shows while the stage loads
        GameHost.await("the level card", () -> BonksGameCanvas.nextState == 7 && !BonksGameCanvas.stateReady, 2000);
        assertEquals(19, BonksGameCanvas.lives);
        GameHost.awaitStage(1, 1);
        assertEquals(1, ResourceHelper.loadRecord("BR")[1]);

        // back to the menu through the pause screen; new game now asks first
        GameHost.key(GameHost.BACK);
        GameHost.key(GameHost.BACK);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(4, 3000);
        assertTrue(BonksGameCanvas.hasSave);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(9, 2000);
        // Backing out of state 9 keeps the save; only FIRE there, below, deletes BR.
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(4, 2000);
        assertTrue(BonksGameCanvas.hasSave);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(9, 2000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(27, 3000);
        assertEquals(1, game.story);
        assertNull(ResourceHelper.loadRecord("BR"));
        assertFalse(BonksGameCanvas.hasSave);
    }
}
