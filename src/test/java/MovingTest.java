/*
 * Starts a new game and checks movement on the first stage: walking right, the floor tile drawn
 * from its sheet, jump height that depends on how long UP is held, the headbutt (state 8), and a
 * jump, dive and landing (state 20). It ends with the camera centring the player while the back
 * layer follows at its parallax rate. Positions are 16.16 fixed point, so 16 << 16 is 16 pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MovingTest
{
    /**
     * Stands the player on row 9 and holds UP for upMillis once the rise (state 10) begins. It
     * then samples the smallest posY until the player stands again or 2 s pass.
     */
    private static int peak(Runner player, int upMillis) throws Exception
    {
        GameHost.place(2, 9);
        GameHost.await("standing", () -> player.state == 2, 2000);
        int top = player.posY;
        GameHost.canvas().pressKey(GameHost.UP);
        GameHost.await("rising", () -> player.state == 10, 1000);
        Thread.sleep(upMillis);
        GameHost.canvas().releaseKey(GameHost.UP);
        long end = System.currentTimeMillis() + 2000;
        while (player.state != 2 && System.currentTimeMillis() < end)
        {
            top = Math.min(top, player.posY);
            Thread.sleep(5);
        }
        // Row 9 puts the player at y 9 * 16 = 144 pixels, so the result is the height reached
        // above it; a peak 40 pixels up returns 40 << 16.
        return (144 << 16) - top;
    }

    @Test
    public void walkJumpHeadbuttAndDiveWhileTheCameraFollows() throws Exception
    {
        GameHost.toMenu();
        GameHost.newGameToStage();
        Runner player = GameHost.game().player;
        TileLayer focus = BonksGameCanvas.focusLayer;
        int start = player.posX;
        GameHost.hold(GameHost.RIGHT, 800);
        assertTrue(player.posX > start + (16 << 16));
        GameHost.await("stopped", () -> player.state == 2, 1000);
        // the floor's tiles are cut from the sheet's one row of tiles
        javax.microedition.lcdui.Image sheet = ImageHelper.imageLoader.onImageAccess(ImageHelper.loadImage("/GRS1.png"));
        // The sheet pixel at (24, 8) must match the screen at (88, 180), where the floor is drawn.
        assertEquals(GameHost.pixel(sheet, 24, 8), GameHost.pixel(GameHost.screenshot(), 88, 180));

        // holding up jumps higher; letting go ends the rise's boosts
        int tap = peak(player, 0);
        int held = peak(player, 400);
        // A held jump must rise at least 16 pixels more than a tap.
        assertTrue(tap + " < " + held, held > tap + (16 << 16));

        GameHost.key(GameHost.FIRE);
        GameHost.await("headbutt", () -> player.state == 8, 500);
        GameHost.await("headbutt ends", () -> player.state == 2, 1000);

        GameHost.canvas().pressKey(GameHost.UP);
        GameHost.await("jump", () -> player.state == 10, 1000);
        GameHost.canvas().releaseKey(GameHost.UP);
        GameHost.key(GameHost.FIRE);
        GameHost.await("dive", () -> player.state == 16 || player.state == 18, 1000);
        GameHost.await("landing", () -> player.state == 20, 2000);
        GameHost.await("standing", () -> player.state == 2, 2000);

        // the camera centres the player, and the layer above moves at its own parallax
        TileLayer back = ((TileLayer[])GameHost.get("layers"))[0];
        int focusBefore = focus.scrollX, backBefore = back.scrollX;
        GameHost.place(30, 9);
        // Centred means scrollX equals the player's x minus half the screen width; for example, a
        // player at 480 px on a 200-px-wide screen gives scrollX 380 px.
        GameHost.await("camera", () -> focus.scrollX == player.posX - (BonksGameCanvas.screenWidth / 2 << 16), 1000);
        int moved = focus.scrollX - focusBefore;
        // parallax is counted in 128ths, so the back layer moves moved * parallax >> 7, within one
        // pixel; with parallax 64 and a 100-px camera move, it moves 50 px.
        assertEquals(moved * back.parallax >> 7, back.scrollX - backBefore, 1 << 16);
    }
}
