import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BackgroundTest
{
    private static boolean drawn(String name)
    {
        ImageCache2 cache = ImageHelper.imageLoader;
        int i = cache.findIndex(name);
        return cache.images[i] != cache.placeholders[i];
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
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
        Image screen = Image.createImage(BonksGameCanvas.screenWidth, BonksGameCanvas.screenHeight);
        BonksGameCanvas game = GameHost.game();
        synchronized (game)
        {
            game.needsPaint = true;
            game.paint(screen.getGraphics());
        }
        ImageCache2 cache = ImageHelper.imageLoader;
        Image background = cache.images[cache.findIndex("/GRSbg.png")];
        assertEquals(pixel(background, 100, 60), pixel(screen, 100, 60));
    }
}
