import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts BonksReturn in MicroEmulator's headless host, as the README's start command does, and
 * sends keys to its canvas. Each test class runs in a JVM of its own (see pom.xml).
 */
public final class GameHost
{
    // The codes that the emulator's default device sends for its keys
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7, STAR = 42, POUND = 35;

    /** Starts the MIDlet with the shipped descriptor plus the given extra lines. */
    public static void start(String... extraDescriptorLines) throws Exception
    {
        String jad = "BonksReturn.jad";
        if (extraDescriptorLines.length > 0)
        {
            File file = File.createTempFile("bonks", ".jad");
            file.deleteOnExit();
            try (FileWriter out = new FileWriter(file))
            {
                // an extra line replaces the shipped line of the same key
                for (String line : java.nio.file.Files.readAllLines(new File(jad).toPath()))
                {
                    String key = line.substring(0, line.indexOf(':') + 1);
                    if (java.util.Arrays.stream(extraDescriptorLines).noneMatch(extra -> extra.startsWith(key)))
                        out.write(line + "\n");
                }
                for (String line : extraDescriptorLines)
                    out.write(line + "\n");
            }
            jad = file.getPath();
        }
        Headless.main(new String[] {"--propertiesjad", jad, "--appclassloader", "system", "BonksReturn"});
    }

    /** Waits until the game has entered the state and takes input again. */
    public static void awaitState(int state, long timeoutMillis) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!(BonksGameCanvas.currentState == state && BonksGameCanvas.stateReady))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state + " not reached; at " + BonksGameCanvas.currentState
                        + " -> " + BonksGameCanvas.nextState);
            Thread.sleep(10);
        }
    }

    /** Starts the game and moves on through the loading screen, logos, intro and title. */
    public static void toMenu(String... extraDescriptorLines) throws Exception
    {
        start(extraDescriptorLines);
        awaitState(28, 5000);
        toMenuFromHere();
    }

    /** Stores a saved game at the given stage, then continues it from the main menu. */
    public static void continueAt(int world, int stage) throws Exception
    {
        start();
        awaitState(28, 5000);
        ResourceHelper.saveRecord("BR", new byte[] {(byte)world, (byte)stage, 3, 0, 0, 0, 0, 2, 3, 10, 2});
        toMenuFromHere();
        key(FIRE);
        awaitStage(world, stage);
    }

    /** Moves on from the loading screen of a started game to the main menu. */
    public static void toMenuFromHere() throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!(BonksGameCanvas.currentState == 4 && BonksGameCanvas.stateReady) && System.currentTimeMillis() < end)
        {
            key(POUND);
            Thread.sleep(150);
        }
        awaitState(4, 1000);
    }

    /** From the main menu without a save: a new game, through the story, into stage 1-1. */
    public static void newGameToStage() throws Exception
    {
        key(FIRE);
        awaitState(27, 5000);
        while (BonksGameCanvas.currentState == 27)
        {
            key(FIRE);
            Thread.sleep(100);
        }
        awaitStage(1, 1);
    }

    /** Waits until the given stage is loaded and playing. */
    public static void awaitStage(int world, int stage) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!(BonksGameCanvas.worldId == world && BonksGameCanvas.stageId == stage && BonksGameCanvas.currentState == 7
                && !BonksGameCanvas.exitReached
                && BonksGameCanvas.stateReady && game().player.level == BonksGameCanvas.focusLayer))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("stage " + world + "-" + stage + " not reached");
            Thread.sleep(10);
        }
    }

    /** Waits for a condition that the game loop brings about. */
    public static void await(String what, java.util.function.BooleanSupplier condition, long timeoutMillis) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(what);
            Thread.sleep(10);
        }
    }

    public static FullScreenCanvas canvas()
    {
        return (FullScreenCanvas)Display.getDisplay(BonksGameCanvas.midlet).getCurrent();
    }

    public static BonksGameCanvas game()
    {
        return (BonksGameCanvas)canvas();
    }

    /** Presses and releases a key, giving the game loop time to see it. */
    public static void key(int code) throws Exception
    {
        canvas().pressKey(code);
        Thread.sleep(120);
        canvas().releaseKey(code);
        Thread.sleep(120);
    }

    /** Presses a key and holds it for the given time. */
    public static void hold(int code, long millis) throws Exception
    {
        canvas().pressKey(code);
        Thread.sleep(millis);
        canvas().releaseKey(code);
    }

    /** Reads a field of the canvas that the game keeps private. */
    public static Object get(String name) throws Exception
    {
        Field field = BonksGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game());
    }

    /** Reads a field of any of the game's objects that it keeps private. */
    public static Object field(Object target, String name) throws Exception
    {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The stage's actors of one kind: "enemies", "items", "bullets", "exits". */
    public static Object[] actors(String name) throws Exception
    {
        return (Object[])get(name);
    }

    /** Puts the player on a tile of the stage, standing. */
    public static Runner place(int column, int row) throws Exception
    {
        Runner player = game().player;
        player.posX = column * 16 << 16;
        player.posY = row * 16 << 16;
        player.fallSpeed = 0;
        return player;
    }

    /** Draws one frame of the game into an image of the screen's size. */
    public static javax.microedition.lcdui.Image screenshot()
    {
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(BonksGameCanvas.screenWidth,
                BonksGameCanvas.screenHeight);
        BonksGameCanvas game = game();
        game.needsPaint = true;
        game.paint(screen.getGraphics());
        return screen;
    }

    public static int pixel(javax.microedition.lcdui.Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Reads a private number field of the canvas, for use in conditions. */
    public static int number(String name)
    {
        try
        {
            return ((Number)get(name)).intValue();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Puts the player on the stage's first exit. */
    public static void takeExit() throws Exception
    {
        Target exit = (Target)actors("exits")[0];
        Runner player = game().player;
        player.posX = exit.targetX;
        player.posY = exit.targetY;
    }

    public static int score() throws Exception
    {
        return (Integer)get("score");
    }
}
