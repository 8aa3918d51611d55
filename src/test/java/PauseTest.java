/*
 * Checks the pause flow in a stage. BACK pauses into state 18, and FIRE there resumes play in
 * state 7. BACK on the pause screen asks to leave in state 102, where BACK returns to the pause
 * and FIRE leaves for the main menu, state 4. In challenge stage 9-1, the same leaving lands on
 * the challenge menu, state 10.
 */
import org.junit.Test;

public class PauseTest
{
    @Test
    public void backPausesSelectResumesAndBackThenSelectLeaves() throws Exception
    {
        GameHost.toMenu();
        GameHost.newGameToStage();
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(18, 1000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(7, 1000);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(18, 1000);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(102, 1000);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(18, 1000);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(102, 1000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(4, 3000);

        // in a challenge stage, leaving goes to the challenge menu
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(10, 2000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitStage(9, 1);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(18, 1000);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(102, 1000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(10, 3000);
    }
}
