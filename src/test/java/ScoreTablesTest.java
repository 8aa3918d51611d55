/*
 * Writes a BRScores record directly, then opens the High scores and Best times screens from the
 * menus and checks the lines built from it. The record holds eight little-endian ints: four table
 * scores, then four challenge times in seconds, shown as minutes and seconds. Going back from each
 * screen returns the parent menu's cursor to the entry that opened it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreTablesTest
{
    /**
     * At most eight values fit the 32-byte record; slots not given stay 0.
     */
    static void storeScores(int... values)
    {
        byte[] record = new byte[32];
        for (int i = 0; i < values.length; i++)
            System.arraycopy(ResourceHelper.intToBytesLE(values[i]), 0, record, i * 4, 4);
        ResourceHelper.saveRecord("BRScores", record);
    }

    @Test
    public void highScoresAndBestTimesShowTheRecordBRScores() throws Exception
    {
        GameHost.toMenu();
        // The times 75, 0, 3601 and 9 seconds appear as 01:15, 00:00, 60:01 and 00:09, so minutes
        // are not folded into hours.
        storeScores(900, 700, 300, 100, 75, 0, 3601, 9);
        // Options, then High scores
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(5, 2000);
        GameHost.key(GameHost.DOWN);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(15, 2000);
        int base = (Integer)GameHost.get("menuTextBase");
        assertEquals(4, GameHost.get("menuItemCount"));
        assertEquals(" 1: 900", BonksGameCanvas.texts[base]);
        assertEquals(" 2: 700", BonksGameCanvas.texts[base + 1]);
        // Four lines are shown, numbered from 1 with a leading space.
        assertEquals(" 4: 100", BonksGameCanvas.texts[base + 3]);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(5, 2000);
        assertEquals(1, GameHost.get("menuCursor"));
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(4, 2000);

        // Challenge, then Best times, the last line
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(10, 2000);
        GameHost.key(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.awaitState(16, 2000);
        base = (Integer)GameHost.get("menuTextBase");
        assertEquals("Challenge 1: 01:15", BonksGameCanvas.texts[base]);
        assertEquals("Challenge 2: 00:00", BonksGameCanvas.texts[base + 1]);
        assertEquals("Challenge 3: 60:01", BonksGameCanvas.texts[base + 2]);
        assertEquals("Challenge 4: 00:09", BonksGameCanvas.texts[base + 3]);
        GameHost.key(GameHost.BACK);
        GameHost.awaitState(10, 2000);
        assertEquals(4, GameHost.get("menuCursor"));
    }
}
