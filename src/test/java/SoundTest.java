/*
 * Turns sound on through Options and its sound screen (state 14), then checks that the choice is
 * stored as the one-byte record BRS and that music starts. A new canvas must read the setting
 * back. In a stage, each STAR flips the setting and rewrites BRS.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void theSoundSettingIsStoredAndReadBackAndStarTogglesItInAStage() throws Exception
    {
        GameHost.toMenu();
        // After a fresh start sound is off and no music player exists.
        assertFalse(BonksGameCanvas.soundOn);
        assertNull(MusicPlayer.currentPlayer);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(5, 2000);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(14, 2000);
        // the cursor starts on Off; up and select turn the sound on
        assertEquals(1, GameHost.get("menuCursor"));
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(5, 2000);
        assertTrue(BonksGameCanvas.soundOn);
        assertArrayEquals(new byte[] {1}, ResourceHelper.loadRecord("BRS"));
        // the options menu's music now plays through MusicPlayer
        assertNotNull(MusicPlayer.currentPlayer);

        // a new canvas, as the MIDlet builds at its start, reads the setting back
        BonksGameCanvas.soundOn = false;
        // The constructor runs only to load the setting; the new canvas is not kept.
        new BonksGameCanvas(BonksGameCanvas.midlet);
        assertTrue(BonksGameCanvas.soundOn);
        // nextState is set back to currentState so the running loop stays on the options screen.
        BonksGameCanvas.nextState = BonksGameCanvas.currentState;

        GameHost.key(GameHost.BACK);
        GameHost.awaitState(4, 2000);
        // BACK leaves the cursor on Options, so two UPs bring it back to New game before
        // newGameToStage.
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.UP);
        GameHost.newGameToStage();
        GameHost.key(GameHost.STAR);
        assertFalse(BonksGameCanvas.soundOn);
        assertArrayEquals(new byte[] {0}, ResourceHelper.loadRecord("BRS"));
        GameHost.key(GameHost.STAR);
        assertTrue(BonksGameCanvas.soundOn);
        assertArrayEquals(new byte[] {1}, ResourceHelper.loadRecord("BRS"));
    }
}
