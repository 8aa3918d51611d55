import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadingScreenPassesOnToTheLogos() throws Exception
    {
        GameHost.start();
        GameHost.awaitState(28, 5000);
        assertEquals("Continue", BonksGameCanvas.texts[0]);
        GameHost.awaitState(1, 6000);
    }
}
