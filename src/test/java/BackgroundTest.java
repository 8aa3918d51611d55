/*
 * Checks that the "Game-BG: TRUE" descriptor line makes stage 1-1 draw with its background. The
 * full sheet /GRS.png gets loaded, /GRS1.png stays a placeholder, and a sky pixel of a drawn frame
 * equals the same pixel of /GRSbg.png.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BackgroundTest
{
    /**
     * An image counts as drawn once its slot holds anything but its own placeholder, compared by
     * identity as the cache itself does.
     */
    private static boolean drawn(String name)
    {
        ImageLoader cache = ImageHelper.imageLoader;
        int i = cache.findIndex(name);
        return cache.images[i] != cache.placeholders[i];
    }

    @Test
    public void withGameBgTrueStagesDrawTheirBackgroundAndTheFullSheets() throws Exception
    {
        GameHost.toMenu("Game-BG: TRUE");
        GameHost.newGameToStage();
        Thread.sleep(300);
        assertTrue(drawn("/GRS.png"));
        assertFalse(drawn("/GRS1.png"));
        // the sky of stage 1-1 shows the background image through the sheet's empty tile
        Image screen = GameHost.screenshot();
        ImageLoader cache = ImageHelper.imageLoader;
        Image background = cache.images[cache.findIndex("/GRSbg.png")];
        assertEquals(GameHost.pixel(background, 100, 60), GameHost.pixel(screen, 100, 60));
    }
}
