/*
 * Runs a game as a full-screen canvas with its own thread: run() loops at about 20 frames a
 * second, and each frame either enters a new screen or updates the current one, then reads input
 * and repaints. Screens are byte codes in currentState and nextState; when they differ, enterState
 * loads what that screen needs, and stateReady stays false until the switch is complete.
 * keyPressed and keyReleased, called on the event thread, only record lastKey and the keyFlags
 * bits, which updateInputState acts on in the game thread. Levels come from resource files through
 * loadLevel with positions in 16.16 fixed point, and paint draws them with two offscreen buffers
 * that reuse the previous frame. Progress, scores and the sound setting live in the records "BR",
 * "BRScores" and "BRS".
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BonksGameCanvas extends FullScreenCanvas implements Runnable
{
    /**
     * Lines of wrapped text for the instructions, credits and story screens; the code reads it
     * right after ResourceHelper.parseTextLines with mode 1, and enterState nulls it on every
     * screen change.
     */
    public static String menuLabels[] = null;
    /**
     * Image cache of 55 slots, paired with imageNames: slot i holds the image loaded from
     * imageNames[i] + ".png", and callers keep the slot index that loadImage returns.
     */
    public Image[] images;
    /**
     * A null name marks a free slot; loadImage names a slot only after its image loaded and
     * unloadImage clears both, so a free slot always has a null image.
     */
    private String[] imageNames;
    /* Resource prefixes, one per animation set */
    public static final String[] animPrefixes = new String[]
    {
        "/o",
        "/b",
        "/e",
        "/bo"
    };
    /**
     * Held-input bits set by keyPressed and cleared by keyReleased: 1 left, 2 right, 4 up, 8 fire,
     * 16 down. Menus clear 4 and 16 once used, so one press moves the cursor one step.
     */
    private static int keyFlags = 0;
    /**
     * Code of the last key pressed after keyPressed's remapping; 0 means no unread press. -6 takes
     * the select branch of updateInputState and -7 the branch that mostly returns to an earlier
     * screen.
     */
    private static int lastKey = 0;
    /**
     * Keeps run's loop going; startGame and showNotify set it, pauseGame and the quit confirmation
     * clear it.
     */
    private static boolean running = false;
    /**
     * Set by the quit confirmation; after the loop ends it makes run free images, animation sets
     * and sounds, and it stops startGame from starting again.
     */
    private static boolean quitRequested = false;
    public static boolean soundOn = false;

    /**
     * Screen being shown and updated. When nextState differs, run's next frame calls enterState
     * for nextState. Pause, the quit confirmation and the leave confirmation set both codes at
     * once, which switches the screen without enterState.
     */
    public static byte currentState = 0;
    public static byte nextState = 0;
    /**
     * Screen shown before currentState; the back key on state 9 returns to it and the main menu
     * uses it to decide whether to slide in.
     */
    private static byte previousState = 0;

    /**
     * False while a screen switch is under way: updateInputState ignores input and paint draws
     * only a loading frame or a single line.
     */
    public static boolean stateReady = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private static int centerX = 0;
    private static int centerY = 0;
    /**
     * Set by key 9 when the "Cheat" app property is "ON"; run then refills hearts and extra lives
     * on every frame.
     */
    public static boolean cheatEnabled = false;
    /**
     * Story number 1-6 played on screen 27; releaseStory sets it back to 0.
     */
    public int story;
    public int scenesLeft;
    /**
     * Per-scene "/cb" text numbers; eight entries is the count story 6 uses.
     */
    public int[] sceneTexts = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
    public boolean sceneTextPending;
    public boolean sceneTextShown;
    /**
     * Per-scene image cache indexes, filled alongside sceneTexts.
     */
    public int[] sceneImages = new int[] {0, 0, 0, 0, 0, 0, 0, 0};
    public int sceneNumber;
    public Image sceneImageA;
    public Image sceneImageB;
    public Image sceneImageC;
    /**
     * One DataBlock per animPrefixes entry, filled on demand by loadAnimSet.
     */
    public DataBlock[] animSets = null;
    private Thread thread = null;
    /**
     * The owning MIDlet, used for app properties, for showing this canvas and for destroyApp on
     * quit.
     */
    public static BonksReturn midlet = null;
    private static Random random = null;
    public static Font font = null;
    /**
     * Ten clips read from "/s0.ott" to "/s9.ott" on the first run.
     */
    private SoundPlayer[] soundClips = null;
    public SoundManager soundManager = null;
    /**
     * Full-screen image drawn behind the story text and on the level loading screen;
     * loadWorldBackground and loadBackgroundForLevel replace it.
     */
    public static Image background = null;
    /**
     * Player actor, created once by loadLevel or the title screen and kept across levels, so
     * hearts and lives carry over.
     */
    public Runner player = null;

    private static byte layerCount = 0; // number of layers in the current level
    private TileLayer[] layers = null; // all of the current level's layers
    /**
     * The layer the player moves in; the camera is computed for it and the other layers follow by
     * parallax.
     */
    public static TileLayer focusLayer = null;
    private static byte enemyCount = 0; // number of enemies
    private PlayerActor[] enemies = null;
    private static byte itemCount = 0; // number of items
    private Actor[] items = null;
    private static byte exitCount = 0; // number of level exits
    private Target[] exits = null;

    /**
     * Set by run when an exit comes in range or challenge stage 4 is done, and tested together
     * with player state 32; while it is true run updates only the player.
     */
    public static boolean levelEnding = false;
    /**
     * Type byte of the exit that was reached; type 5 keeps worldId and stageId.
     */
    public static byte exitType = 0;
    /**
     * Five reusable projectile slots; state 99 marks a slot free for spawnBullet.
     */
    private PlayerActor[] bullets = null;
    /**
     * Speeds from sp.dat entry 13 used by spawnBullet for every projectile type except 7 and 13.
     */
    private static int spawnSpeedBase = 0;
    private static int spawnSpeedRange = 0;
    /**
     * Five reusable slots handed out by findFreeBonusSlot; state 99 marks a slot free.
     */
    public Actor[] bonusSlots = null;
    public BossActor boss = null;

    /**
     * World of the current level; 9 is challenge mode, which keeps times instead of scores and
     * writes no "BR" save, and 0 is the menu backdrop level.
     */
    public static byte worldId = 1;
    /**
     * Items collected in the challenge; at 10 on stage 4 the stage ends.
     */
    public static byte collectedCount = 0;
    /**
     * Set when the player is in range of an exit; run stops checking exits and updateInputState
     * ignores control keys while it is set.
     */
    public static boolean exitReached = false;
    public static byte stageId = 1;
    private static int score = 0;
    /**
     * Count shown on the level loading screen; a new game sets 19 and the "BR" save keeps it at
     * byte 9.
     */
    public static byte lives = 0;
    /**
     * True when a "BR" record exists whose world and stage bytes are not both 0; it adds the first
     * main-menu item.
     */
    public static boolean hasSave = false;
    public static byte[] saveData = null;
    /**
     * Nonzero while the player is held: each key press that differs from the previous key lowers
     * it, and reaching 0 frees the player.
     */
    public static byte mashesLeft = 0;
    private static int frameTick = 0; // (0-255) frame counter
    private static boolean leavingTitle = false;
    public static String[] texts = null;
    public static String[] timeRecords = null;
    private static int bestScore = 0;
    /**
     * Seconds spent on the current challenge stage, counted in run and kept by saveProgress as a
     * best time.
     */
    public static int elapsedSeconds = 0;
    private static long lastSecondMillis = 0L;
    private static long introStartMillis = 0L;
    /**
     * Intro schedule: introTimes[i] is how many milliseconds step i stays on screen and
     * introFrames[i] which of the 15 introImages it shows. All three are nulled when the intro
     * ends or is skipped.
     */
    private static long[] introTimes = new long[20];
    private static int[] introFrames = new int[20];
    private static Image[] introImages = new Image[15];
    /**
     * Makes paint redraw the intro only when the step has changed.
     */
    private static boolean introDirty = true;
    private static int introIndex = 0;
    /**
     * Two uses: during the story scenes it holds the cache index of "/arrows", and on the loading
     * screen (28) it counts frames so its value modulo 3 picks how many dots follow "Loading".
     */
    private static byte loadingTick = 0;
    /**
     * App property "Game-BG". When it is "TRUE" levels load the world background and paint redraws
     * the whole focus layer every frame without the other layers; otherwise only the strips that
     * scroll into view are drawn.
     */
    public static String gameBackground;
    /**
     * Pixel distance from the focus layer's top to the bottom of the last layer, set in loadLevel.
     */
    private static short layersHeight = 0;
    /**
     * focusLayer.scrollX at the previous camera or backdrop update, so the parallax step moves the
     * other layers by the change only.
     */
    private static int lastCameraX = 0;
    /**
     * How many extra copies of layer 0 are drawn above it to fill the screen; recomputed only when
     * the vertical scroll changes.
     */
    private static int topLayerCopies = 0;
    /**
     * Focus scrollY at the last updateCamera; -1 forces the vertical values to be recomputed.
     */
    private static short lastCameraY = 0;
    /**
     * Frames of random horizontal camera jitter still to apply; updateCamera lowers it by one per
     * call.
     */
    public static byte shakeFrames = 0;
    /**
     * Camera pixel position of the frame held in the offscreen buffers; paint shifts the old frame
     * by the difference. loadLevel sets -999 so the first level frame sees a shift of about a
     * thousand pixels.
     */
    public static int lastDrawX = 0;
    public static int lastDrawY = 0;
    /**
     * Cache indexes of HUD images; -1 until loaded.
     */
    private static byte heartIcon = -1; // hit point display graphic index
    private static byte coinIcon = -1;
    private static byte keyIcon = -1;
    private static byte hudIcon = -1;
    private static byte panelIcon = -1;
    /**
     * Cursor of the menu on screen. menuReturnCursor, menuOptionsCursor and menuChallengeCursor
     * remember the main, options and challenge cursors so that going back restores them through
     * pendingMenuCursor.
     */
    private static int menuCursor = 0;
    private static int menuReturnCursor = 0;
    private static int menuOptionsCursor = 0;
    private static int menuChallengeCursor = 0;
    /**
     * Lines shown on the current menu or text screen, taken from texts starting at menuTextBase,
     * or from menuLabels on text screens.
     */
    private static int menuItemCount = 0;
    private static int menuTextBase = 0;
    /**
     * Current top of the menu; run moves it 8 px a frame toward menuTargetY, which centres
     * menuItemCount rows of 16 px.
     */
    private static int menuY = 0;
    private static int menuTargetY = 0; // target drawY for menu animation
    /**
     * Vertical offset of the scrolling text screens and its change per frame; the keys keep the
     * speed between -4 and 4.
     */
    private static int menuScrollOffset = 0;
    private static int menuScrollSpeed = 0;
    /**
     * Index into texts of the left and right soft key labels; 31 hides a label.
     */
    private static byte hudLeftText = 31;
    private static byte hudRightText = 31;
    /**
     * Index into texts of the heading on the score, text and result screens, and of the centred
     * hint drawn by drawHint.
     */
    private static byte titleText = 0;
    private static byte helpText = 0;

    /**
     * Cursor to restore when enterState finishes; -1 means none.
     */
    private static int pendingMenuCursor = -1;
    /**
     * Right-most camera scrollX in 16.16; a value of 0 or less disables the clamp.
     */
    private static int cameraMaxX = 0;
    /**
     * Two screen-sized buffers: paint draws into one from the other shifted by the scroll, then
     * shows it. run drops them on every screen change and entering a level creates them again.
     */
    private static Image offscreenA = null;
    private static Image offscreenB = null;
    private static Graphics offscreenGfxA = null;
    private static Graphics offscreenGfxB = null;
    private static boolean drawToA = false; // toggles between the two buffers for double buffering
    /**
     * ResourceHelper that exists only for the duration of a load and is nulled afterwards.
     */
    public ResourceHelper dataStore = null;
    /**
     * Speeds and hit count for aimed projectiles (type 7), from sp.dat entry 8.
     */
    private static int bulletSpeedX = 0;
    private static int bulletSpeedY = 0;
    private static byte bulletHits = 0;
    /**
     * Player mode and its timer carried from one level into the next; enterState keeps them before
     * the save and puts them back after the next level loads.
     */
    private static byte savedMode = 0;
    private static short savedModeTimer = 0;
    /**
     * Set when the game is paused during a level load; the first level frame then opens the pause
     * screen.
     */
    private static boolean pendingPause = false;
    /**
     * Set by other game code to ask run for an updateCamera on the next level frame.
     */
    public static boolean cameraDirty = false;
    /**
     * Index of the clip stopMusic stops; nothing in this class changes it from 0.
     */
    private static byte activeSoundIndex = 0;
    /**
     * paint draws on every other call: a drawing call clears this flag and the next call sets it
     * and returns. hideNotify sets it so the first paint after the canvas returns draws.
     */
    public boolean needsPaint = true;
    /**
     * Counts paint calls; System.gc runs when it reaches 1000, and it restarts at 0.
     */
    public static int gcCounter = 0;

    /**
     * Sets up the caches, reads the "/txt" text table and the "BRS" sound setting, and queues the
     * loading screen (28); nothing is shown until startGame starts run.
     */
    public BonksGameCanvas(BonksReturn bonksReturn)
    {
        images = null;
        imageNames = null;
        animSets = null;
        thread = null;
        soundClips = null;
        soundManager = null;
        player = null;
        layers = null;
        enemies = null;
        items = null;
        exits = null;
        bullets = null;
        bonusSlots = null;
        boss = null;
        dataStore = null;

        midlet = bonksReturn;
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        images = new Image[55];
        imageNames = new String[55];
        animSets = new DataBlock[4];
        dataStore = new ResourceHelper();
        // Mode 0 of parseTextLines reads the general text table here, before any screen draws
        // texts.
        ResourceHelper.parseTextLines(dataStore.readResourceBytes("/txt"), 0);

        // currentState is still 0, so run's first frame sees a change and enters the loading
        // screen.
        nextState = 28;
        gameBackground = midlet.getAppProperty("Game-BG");
        // Record "BRS" holds one byte: nonzero means sound on, and a missing record means off.
        byte[] dataBytes = ResourceHelper.loadRecord("BRS");
        // dataStore is nulled after each load so the helper can be collected; later loads create a
        // new one.
        dataStore = null;
        soundOn = dataBytes == null ? false : dataBytes[0] != 0;
        quitRequested = false;
    }

    /**
     * Prepares the scenes of story 1-6. sceneImages[i] is the image of scene i, sceneTexts[i] the
     * number of its "/cb" text, and scenesLeft the scene count. It leaves sceneNumber at 1 and
     * scenesLeft at count - 1, with the first text pending. Example for story 1: two selects show
     * scenes 2 and 3, and the third leaves.
     */
    private void setupStory()
    {
        sceneTextShown = false;
        byte imgA, imgB, imgC;

        // loadImage returns the existing slot when a path is already cached, so a later story
        // reuses images still loaded.
        imgA = loadImage("/cbb1");
        sceneImageA = images[imgA];
        imgB = loadImage("/cbd1");
        sceneImageB = images[imgB];
        imgC = loadImage("/cbp1");
        sceneImageC = images[imgC];
        // loadingTick holds the "/arrows" index that paint draws under the scene text.
        loadingTick = loadImage("/arrows");
        sceneNumber = 0;
        // Each branch lists the scene images and "/cb" text numbers in showing order and picks a
        // background by world type; the scene counts are 3, 4, 5, 5, 4 and 8 for stories 1 to 6.
        if (story == 1)
        {
            sceneImages[0] = imgC;
            sceneImages[1] = imgB;
            sceneImages[2] = imgA;
            sceneTexts[0] = 1;
            sceneTexts[1] = 2;
            sceneTexts[2] = 3;
            scenesLeft = 3;
            loadBackgroundForLevel(1);
        }
        else if (story == 2)
        {
            sceneImages[0] = imgB;
            sceneImages[1] = imgA;
            sceneImages[2] = imgB;
            sceneImages[3] = imgA;
            sceneTexts[0] = 4;
            sceneTexts[1] = 5;
            sceneTexts[2] = 6;
            sceneTexts[3] = 7;
            scenesLeft = 4;
            loadBackgroundForLevel(1);
        }
        else if (story == 3)
        {
            sceneImages[0] = imgA;
            sceneImages[1] = imgB;
            sceneImages[2] = imgA;
            sceneImages[3] = imgB;
            sceneImages[4] = imgA;
            sceneTexts[0] = 8;
            sceneTexts[1] = 9;
            sceneTexts[2] = 10;
            sceneTexts[3] = 11;
            sceneTexts[4] = 12;
            scenesLeft = 5;
            loadBackgroundForLevel(2);
        }
        else if (story == 4)
        {
            sceneImages[0] = imgA;
            sceneImages[1] = imgB;
            sceneImages[2] = imgA;
            sceneImages[3] = imgB;
            sceneImages[4] = imgA;
            sceneTexts[0] = 13;
            sceneTexts[1] = 14;
            sceneTexts[2] = 15;
            sceneTexts[3] = 16;
            sceneTexts[4] = 17;
            scenesLeft = 5;
            loadBackgroundForLevel(3);
        }
        else if (story == 5)
        {
            sceneImages[0] = imgA;
            sceneImages[1] = imgB;
            sceneImages[2] = imgB;
            sceneImages[3] = imgA;
            sceneTexts[0] = 18;
            sceneTexts[1] = 19;
            sceneTexts[2] = 20;
            sceneTexts[3] = 21;
            scenesLeft = 4;
            loadBackgroundForLevel(5);
        }
        else if (story == 6)
        {
            sceneImages[0] = imgC;
            sceneImages[1] = imgA;
            sceneImages[2] = imgC;
            sceneImages[3] = imgA;
            sceneImages[4] = imgB;
            sceneImages[5] = imgA;
            sceneImages[6] = imgB;
            sceneImages[7] = imgA;
            sceneTexts[0] = 22;
            sceneTexts[1] = 23;
            sceneTexts[2] = 24;
            sceneTexts[3] = 25;
            sceneTexts[4] = 26;
            sceneTexts[5] = 27;
            sceneTexts[6] = 28;
            sceneTexts[7] = 29;
            scenesLeft = 8;
            loadBackgroundForLevel(1);
        }
        // sceneNumber counts from 1, because run's state-27 update loads sceneTexts[sceneNumber -
        // 1].
        sceneNumber += 1;
        scenesLeft -= 1;
        sceneTextPending = true;
    }

    /**
     * Unloads the scene images and zeroes all scene state so the next setupStory starts from
     * nothing.
     */
    private void releaseStory()
    {
        System.out.println("ac 7-13 test is this called?");
        // Stories 1 and 6 also unload "/cbp1" and clear sceneImageC; the other stories leave them.
        // A story outside 1-6 unloads nothing but still has its state reset below.
        if (story == 1)
        {
            unloadImage("/cbb1");
            sceneImageA = null;
            unloadImage("/cbd1");
            sceneImageB = null;
            unloadImage("/cbp1");
            sceneImageC = null;
            unloadImage("/arrows");
        }
        else if (story == 2)
        {
            unloadImage("/cbb1");
            sceneImageA = null;
            unloadImage("/cbd1");
            sceneImageB = null;
            unloadImage("/arrows");
        }
        else if (story == 3)
        {
            unloadImage("/cbb1");
            sceneImageA = null;
            unloadImage("/cbd1");
            sceneImageB = null;
            unloadImage("/arrows");
        }
        else if (story == 4)
        {
            unloadImage("/cbb1");
            sceneImageA = null;
            unloadImage("/cbd1");
            sceneImageB = null;
            unloadImage("/arrows");
        }
        else if (story == 5)
        {
            unloadImage("/cbb1");
            sceneImageA = null;
            unloadImage("/cbd1");
            sceneImageB = null;
            unloadImage("/arrows");
        }
        else if (story == 6)
        {
            unloadImage("/cbb1");
            sceneImageA = null;
            unloadImage("/cbd1");
            sceneImageB = null;
            unloadImage("/cbp1");
            sceneImageC = null;
            unloadImage("/arrows");
        }
        story = 0;
        scenesLeft = 0;
        sceneTextPending = false;
        sceneTextShown = false;
        sceneNumber = 0;
        // All eight entries are cleared so no scene of a longer story remains for a shorter one.
        for (int i = 0; i < 8; i++)
        {
            sceneTexts[i] = 0;
            sceneImages[i] = 0;
        }
    }

    /**
     * Writes "BR" with the run's state, unless in the challenge or finishing the game, then
     * updates "BRScores": 32 bytes holding eight little-endian ints, four high scores in
     * descending order and then the best times of challenge stages 1 to 4, where 0 means no time.
     * enterState calls it when a level, a challenge stage or the game ends, and updateInputState
     * on a restart after a lost life.
     */
    private void saveProgress()
    {
        // Neither the finished-game path (nextState 11) nor the challenge writes "BR", so continue
        // resumes only the main game.
        if (worldId != 9 && nextState != 11)
        {
            if (saveData == null)
            {
                saveData = new byte[11];
            }
            // BR layout, 11 bytes: world, stage, extraLives, score as 4 little-endian bytes (3-6),
            // maxHearts, maxExtraLives, lives, hearts. The main menu's continue reads these
            // same offsets back.
            saveData[0] = worldId;
            saveData[1] = stageId;
            saveData[2] = player.extraLives;
            saveData[3] = (byte)(score & 0xff);
            saveData[4] = (byte)((score >> 8) & 0xff);
            saveData[5] = (byte)((score >> 16) & 0xff);
            saveData[6] = (byte)((score >> 24) & 0xff);
            saveData[7] = player.maxHearts;
            saveData[8] = player.maxExtraLives;
            saveData[9] = lives;
            saveData[10] = player.hearts;
            ResourceHelper.saveRecord("BR", saveData);
        }

        byte[] scores;
        int stored = 0;
        // A missing record starts from 32 zero bytes, so every slot reads 0.
        if ((scores = ResourceHelper.loadRecord("BRScores")) == null)
        {
            scores = new byte[32];
        }

        if (worldId != 9)
        {
            if (nextState == 11)
            {
                // Check the high scores for replacement
                for (byte n = 0; n < 4; n++)
                {
                    // Example: stored 500, 300, 200, 100 and score 350: slot 0 fails, slot 1 takes
                    // it, the copy moves 300 and 200 to slots 2 and 3, 100 drops out, and the
                    // table becomes 500, 350, 300, 200.
                    stored = ResourceHelper.readIntLE(scores, n * 4);
                    if (score > stored)
                    {
                        // The last slot needs no shift; the copy length (4 - n - 1) * 4 would be 0
                        // there.
                        if (n < 3)
                        {
                            // Push down other scores
                            System.arraycopy(scores, n * 4, scores, (n + 1) * 4, (4 - n - 1) * 4);
                        }
                        // bestScore changes only when the score enters the table, which lets the
                        // finished-game screen test score == bestScore.
                        bestScore = score;
                        System.arraycopy(ResourceHelper.intToBytesLE(score), 0, scores, n * 4, 4);
                        break;
                    }
                }
            }
        }
        // In challenge mode the best time per stage is kept
        else
        {
            // Challenge stage s uses int slot 3 + s; stage 2 uses bytes 20 to 23.
            int n = 4 + stageId - 1;
            stored = ResourceHelper.readIntLE(scores, n * 4);
            // A stored 0 counts as no time, so the first finish of a stage is always a best.
            if (elapsedSeconds < stored || stored == 0)
            {
                bestScore = elapsedSeconds;
                // score takes the time so the challenge result screen can compare it with
                // bestScore.
                score = bestScore;
                System.arraycopy(ResourceHelper.intToBytesLE(elapsedSeconds), 0, scores, n * 4, 4);
            }
        }

        ResourceHelper.saveRecord("BRScores", scores);
    }

    /**
     * Reads animation set i from "<prefix>d.dat" and "<prefix>.dat", only once: a set whose
     * frames are already set is left as it is. Read errors are swallowed and leave that part
     * unset.
     */
    public final void loadAnimSet(int setIndex)
    {
        // Creates the set on first use; a set whose frames loaded earlier is left untouched.
        if (animSets[setIndex] == null)
        {
            animSets[setIndex] = new DataBlock();
        }
        else if (animSets[setIndex].frames != null)
        {
            return;
        }

        if (dataStore == null)
        {
            dataStore = new ResourceHelper();
        }
        try
        {
            InputStream frameStream = dataStore.getResourceStream(new StringBuffer(animPrefixes[setIndex]).append("d.dat").toString());
            // "d.dat" starts with a big-endian count; each frame is one long made by shifting the
            // first of two big-endian ints left 32 bits and OR-ing the second.
            int count = ResourceHelper.readIntBE(frameStream);
            long[] frames = new long[count];
            int index = 0;
            while (index < count)
            {
                frames[index++] = (long)ResourceHelper.readIntBE(frameStream) << 32 | ResourceHelper.readIntBE(frameStream);
            }
            animSets[setIndex].frames = frames;
            frameStream.close();
        }
        catch (Exception ex)
        {
        }

        try
        {
            InputStream animStream = dataStore.getResourceStream(new StringBuffer(animPrefixes[setIndex]).append(".dat").toString());
            // The header holds the row count negated.
            int rowCount = -ResourceHelper.readIntBE(animStream);
            // Each row starts as a one-element placeholder and is replaced by a row of the right
            // length when its length is read.
            int[][] animations = new int[rowCount][1];
            // row starts at -1: the first value after the header is row 0's negated length, which
            // ends the inner loop at once and allocates row 0.
            int row = -1;
            int column = 0;
            // Each row starts with its negated length, followed by its values
            while (row < rowCount - 1)
            {
                int value;
                while ((value = ResourceHelper.readIntBE(animStream)) >= 0)
                {
                    animations[row][column++] = value;
                }
                row++;
                column = 0;
                animations[row] = new int[-value];
            }
            animSets[setIndex].animations = animations;
            animStream.close();
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("erer ").append(ex).toString());
        }

        // The helper is dropped after each load.
        dataStore = null;
    }

    /**
     * Returns the cache index for path, loading path + ".png" into the first free slot when it is
     * not cached yet, or -1 when all 55 slots are taken. If the load throws, the free slot's index
     * is still returned while the slot stays unnamed, so images at that index is null and a later
     * call tries the load again.
     */
    public final byte loadImage(String path)
    {
        byte found = -1;
        boolean isLoaded = false;

        for (byte i = 0; i < 55; i++)
        {
            if (imageNames[i] != null && path.equals(imageNames[i]))
            {
                isLoaded = true;
                found = i;
                break;
            }
        }

        if (!isLoaded)
        {
            for (byte i = 0; i < 55; i++)
            {
                if (imageNames[i] == null)
                {
                    try
                    {
                        found = i;
                        images[i] = ImageHelper.loadImage(path + ".png");
                        imageNames[i] = path;
                        return found;
                    }
                    catch (Exception ex)
                    {
                        return found;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Sets the bottom-left soft key label; 31 hides it.
     */
    private static final void setHudLeft(byte textIndex)
    {
        hudLeftText = textIndex;
    }

    /**
     * Sets the bottom-right soft key label; 31 hides it.
     */
    private static final void setHudRight(byte textIndex)
    {
        hudRightText = textIndex;
    }

    /**
     * Frees the first slot loaded from path so loadImage can reuse it; a null or unknown path does
     * nothing. An index held from before then refers to a free slot, or to another image once the
     * slot is reused.
     */
    private void unloadImage(String path)
    {
        if (path == null)
        {
            return;
        }
        for (byte b = 0; b < 55; ++b)
        {
            if (imageNames[b] != null && path.equals(imageNames[b]))
            {
                images[b] = null;
                imageNames[b] = null;
                return;
            }
        }
    }

    /**
     * Loads a stage: sprite tuning from "sp.dat", then the stage file "H" + world + stage with its
     * layers, player start, enemies, items and exits, and finally builds the tile layers, picks
     * the focus layer and sets the camera limits. enterState releases the previous level's objects
     * before calling it. Read errors are printed and leave the rest of that file unread.
     */
    private final void loadLevel(byte world, byte stage)
    {
        exitReached = false;
        StringBuffer[] layerNames = null;
        short[] parallaxes = null;
        int[] spriteSpeeds = null;
        byte[] spriteConfigs = null;
        if (dataStore == null)
        {
            dataStore = new ResourceHelper();
        }
        try
        {
            // "sp.dat" holds a count byte, then per entry one config byte and two big-endian ints;
            // entry 0 is the player, entry t + 1 the enemy of type t, entry 8 the aimed projectile
            // and entry 13 (indices 26 and 27) the base and range for other projectiles.
            DataInputStream spriteStream = new DataInputStream(dataStore.getResourceStream("sp.dat"));
            byte spriteCount = spriteStream.readByte();
            spriteSpeeds = new int[spriteCount * 2];
            spriteConfigs = new byte[spriteCount];
            for (int i = 0; i < spriteCount; i++)
            {
                spriteConfigs[i] = spriteStream.readByte();
                spriteSpeeds[i * 2] = spriteStream.readInt();
                spriteSpeeds[i * 2 + 1] = spriteStream.readInt();
            }
            spriteStream.close();
        }
        catch (Exception ex)
        {
        }

        // Kept in static fields because spawnBullet needs them after the tables are dropped.
        spawnSpeedBase = spriteSpeeds[26];
        spawnSpeedRange = spriteSpeeds[27];
        bulletHits = spriteConfigs[8];
        bulletSpeedX = spriteSpeeds[16];
        bulletSpeedY = spriteSpeeds[17];
        System.gc();
        try
        {
            // Example: world 2 stage 3 reads "H23". The file starts with a layer count byte, then
            // per layer a three-character name and a little-endian parallax short.
            InputStream stageStream = dataStore.getResourceStream(new StringBuffer("H").append(world).append(stage).toString());
            layerCount = (byte)(stageStream.read() & 0xff);
            layers = new TileLayer[layerCount];
            layerNames = new StringBuffer[layerCount];
            parallaxes = new short[layerCount];
            for (byte j = 0; j < layerCount; j++)
            {
                layerNames[j] = new StringBuffer().append((char)stageStream.read()).append((char)stageStream.read())
                        .append((char)stageStream.read());
                parallaxes[j] = ResourceHelper.readShortLE(stageStream);
            }

            // The player object is kept between levels; only position, speeds and state are reset
            // here.
            if (player == null)
            {
                player = new Runner(this);
            }

            // Positions are stored in tiles and kept as 16.16 fixed point pixels
            player.posX = ResourceHelper.readShortLE(stageStream) * 16 << 16;
            // Example: tile row 5 is 80 px, stored as 80 << 16 = 5242880.
            player.posY = ResourceHelper.readShortLE(stageStream) * 16 << 16;
            player.setState((byte)2);
            player.facing = 1;
            player.maxWalkSpeed = spriteSpeeds[0];
            player.maxFallSpeed = spriteSpeeds[1];
            player.level = null;
            player.resetToStanding();
            enemyCount = (byte)(stageStream.read() & 0xff);
            enemies = new PlayerActor[enemyCount];

            for (byte slot = 0; slot < enemyCount; slot++)
            {
                byte typeByte = (byte)(stageStream.read() & 0xff);
                // The top bit of the type byte sets the direction and the low bits the type,
                // counted from 1 in the file: 0x03 gives type 2 and facing 1, while 0x83 reads as
                // a negative byte, type 2 and facing 0.
                int typeId = (typeByte & 0x7f) - 1;
                // A type of 15 or more is the boss. It goes into the boss field and enemyCount
                // drops by one; enemyCount is the bound every loop over enemies uses.
                if (typeId >= 15)
                {
                    boss = new BossActor(typeId, this);
                    boss.facing = typeByte > 0 ? (byte)1 : (byte)0;
                    boss.heading = boss.facing;
                    boss.typeId = typeId;
                    // sp.dat entry typeId + 1 supplies health and both speeds, as entry 0 belongs
                    // to the player.
                    boss.maxHealth = spriteConfigs[typeId + 1];
                    int frameOffset = (typeId + 1) * 2;
                    boss.maxWalkSpeed = spriteSpeeds[frameOffset];
                    boss.maxFallSpeed = spriteSpeeds[frameOffset + 1];
                    boss.posX = ResourceHelper.readShortLE(stageStream) * 16 << 16;
                    boss.posY = ResourceHelper.readShortLE(stageStream) * 16 << 16;
                    boss.state = 0;
                    enemyCount--;
                }
                else
                {
                    PlayerActor enemy = new PlayerActor(this);
                    enemy.facing = typeByte > 0 ? (byte)1 : (byte)0;
                    enemy.pendingDir = enemy.facing;
                    enemy.typeId = typeId;
                    // The config byte of the same sp.dat entry gives the enemy's hit count.
                    enemy.maxHits = spriteConfigs[typeId + 1];
                    int frameOffset = (typeId + 1) * 2;
                    enemy.maxWalkSpeed = spriteSpeeds[frameOffset];
                    enemy.maxFallSpeed = spriteSpeeds[frameOffset + 1];
                    enemy.posX = ResourceHelper.readShortLE(stageStream) * 16 << 16;
                    enemy.posY = ResourceHelper.readShortLE(stageStream) * 16 << 16;
                    enemy.state = 0;
                    enemies[slot] = enemy;
                }
            }

            itemCount = (byte)(stageStream.read() & 0xff);
            items = new Actor[itemCount];
            for (byte slot = 0; slot < itemCount; slot++)
            {
                Actor item = new Actor(this);
                item.state = 0;
                // Type bytes from 33 on give an item of type 0 whose nextType is the type minus
                // 32, with 13 turned into 7. Example: byte 40 gives 39 and nextType 7; byte 46
                // gives 45, nextType 13, then 7.
                item.typeId = (byte)(stageStream.read() & 0xff) - 1;
                if (item.typeId >= 32)
                {
                    item.nextType = item.typeId - 32;
                    item.typeId = 0;
                    if (item.nextType == 13)
                    {
                        item.nextType = 7;
                    }
                }
                item.posX = ResourceHelper.readShortLE(stageStream) * 16 << 16;
                item.posY = ResourceHelper.readShortLE(stageStream) * 16 << 16;
                items[slot] = item;
            }

            exitCount = (byte)(stageStream.read() & 0xff);
            exits = new Target[exitCount];
            for (byte slot = 0; slot < exitCount; slot++)
            {
                // An exit record is tile x, tile y, then the type, world and stage bytes. When the
                // exit is reached, world becomes the new worldId and stage the new stageId, except
                // for type 5.
                Target exit = new Target(player);
                short tileX = ResourceHelper.readShortLE(stageStream);
                short tileY = ResourceHelper.readShortLE(stageStream);
                // Exit tiles become 16.16 pixels like every other position.
                exit.targetX = tileX * 16 << 16;
                exit.targetY = tileY * 16 << 16;
                exit.type = (byte)(stageStream.read() & 0xff);
                exit.world = (byte)(stageStream.read() & 0xff);
                exit.stage = (byte)(stageStream.read() & 0xff);
                exits[slot] = exit;
            }
            stageStream.close();
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("level load err ").append(ex).toString());
        }

        // The helper and the stage data are no longer needed before the tile layers are built.
        dataStore = null;
        System.gc();
        short focusOffset = 0;
        short offset = 0;
        // Each layer is placed after the previous one by its rowCount. The layer named "L" + world
        // + stage is the one the player moves in, and it becomes focusLayer.
        for (byte b = 0; b < layerCount; b++)
        {
            // Each TileLayer is built from its three-character name.
            layers[b] = new TileLayer(layerNames[b].toString(), parallaxes[b], this);
            if (b > 0)
            {
                // Offsets are counted in rows here and turned into pixels below.
                offset += layers[b - 1].rowCount;
            }
            layers[b].offsetY = offset;
            if (layerNames[b].toString().equals(new StringBuffer("L").append(world).append(stage).toString()))
            {
                focusLayer = layers[b];
                focusOffset = offset;
            }
            layerNames[b] = null;
        }
        // Make the offsets relative to the playing layer, in pixels
        for (byte b = 0; b < layerCount; b++)
        {
            // Example: layers of 10, 20 and 15 rows with layer 1 as focus give offsets 0, 10 and
            // 30 rows, then -10, 0 and 20 rows, or -160, 0 and 320 px; layersHeight becomes 320 +
            // 15 * 16 = 560.
            layers[b].offsetY -= focusOffset;
            layers[b].offsetY *= 16;
        }
        // Pixel bottom of the last layer, measured from the focus layer. updateCamera adds offsetY
        // to scrollY, so the layers stack down the screen.
        layersHeight = (short)(layers[layerCount - 1].offsetY + layers[layerCount - 1].rowCount * 16);
        // Subtraction binds tighter than <<, giving (colCount * 16 - screenWidth) << 16. Example:
        // colCount 40 and width 176 give 464 px, which is 30408704 in 16.16. A level narrower
        // than the screen gives a negative value, and updateCamera then applies no right clamp.
        cameraMaxX = focusLayer.colCount * 16 - screenWidth << 16;
        worldId = world;
        stageId = stage;
        // Only the "TRUE" Game-BG setting loads the world background here.
        if (gameBackground.equals("TRUE"))
        {
            loadWorldBackground();
        }
        if (player != null)
        {
            // colCount * 16 << 15 is half the level width in 16.16. A player starting in the
            // right half gets facing 0, the value the left key sets; otherwise facing is 1.
            player.facing = player.posX > focusLayer.colCount * 16 << 15 ? (byte)0 : (byte)1;
        }
        // The -999 values make paint's first level frame shift by about a thousand pixels, so the
        // scrolled-in strips cover the screen; lastCameraX 0 restarts the parallax reference.
        lastDrawX = -999;
        lastDrawY = -999;
        lastCameraX = 0;
    }

    /**
     * Picks the background for world type 1, 2, 3 or 5, as setupStory asks; any other value keeps
     * the current background. A load error is printed and keeps it too.
     */
    private static void loadBackgroundForLevel(int levelWorldType)
    {
        try
        {
            if (levelWorldType == 1)
            {
                background = ImageHelper.loadImage("/GRSbg.png");
            }
            else if (levelWorldType == 2)
            {
                background = ImageHelper.loadImage("/HIHbg.png");
            }
            else if (levelWorldType == 3)
            {
                background = ImageHelper.loadImage("/ICEbg.png");
            }
            else if (levelWorldType == 5)
            {
                background = ImageHelper.loadImage("/INVbg.png");
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Problem here ").append(ex).toString());
        }
    }

    /**
     * Same choice keyed by worldId, with worlds 1, 4 and 9 sharing one image; loadLevel and the
     * level loading screen in paint call it.
     */
    private static void loadWorldBackground()
    {
        try
        {
            if (worldId == 1 || worldId == 4 || worldId == 9)
            {
                background = ImageHelper.loadImage("/GRSbg.png");
            }
            else if (worldId == 2)
            {
                background = ImageHelper.loadImage("/HIHbg.png");
            }
            else if (worldId == 3)
            {
                background = ImageHelper.loadImage("/ICEbg.png");
            }
            else if (worldId == 5)
            {
                background = ImageHelper.loadImage("/INVbg.png");
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("Problem here ").append(ex).toString());
        }
    }

    /**
     * Adds to the static run score; negative points lower it and nothing caps it.
     */
    public static final void addScore(int points)
    {
        score += points;
    }

    /**
     * Scans all five slots without stopping, creating an Actor in each null slot and marking every
     * free one state 99, and returns the highest free index or -1. Example: slots 1 and 3 free
     * returns 3. The caller must give the slot a state other than 99, or the next call can hand it
     * out again.
     */
    public final int findFreeBonusSlot()
    {
        byte slot = -1;
        for (byte b = 0; b < 5;)
        {
            if (bonusSlots[b] == null || bonusSlots[b].state == 99)
            {
                if (bonusSlots[b] == null)
                {
                    bonusSlots[b] = new Actor(this);
                }

                bonusSlots[b].state = 99;
                slot = b;
            }

            ++b;
        }
        return slot;
    }

    /**
     * Puts a projectile in the first free slot (null or state 99) at x, y in 16.16; when all five
     * are busy the spawn is dropped.
     */
    public final void spawnBullet(int x, int y, byte typeId)
    {
        // Find an available bullet slot
        byte slotIndex;
        for (slotIndex = 0; slotIndex < 5;)
        {
            if (bullets[slotIndex] == null || bullets[slotIndex].state == 99)
            {
                break;
            }
            ++slotIndex;
        }
        if (slotIndex >= 5)
        {
            return;
        }
        if (bullets[slotIndex] == null)
        {
            bullets[slotIndex] = new PlayerActor(this);
        }

        PlayerActor bullet = bullets[slotIndex];
        bullet.posX = x;
        // randomInt(8) ranges from -7 to 7, so every type but 7 starts up to 7 px above or below
        // y.
        bullet.posY = y - (typeId == 7 ? 0 : randomInt(8) << 16);
        bullet.state = 0;
        bullet.typeId = typeId;
        // Only type 7 plays its animation without looping.
        bullet.looping = typeId != 7;
        // Type 7 is aimed: facing is 1 when it starts left of the player, and its speeds and hit count
        // come from sp.dat entry 8.
        if (typeId == 7)
        {
            // Example: spawned at x 100 px with the player at 150 px, it gets facing 1.
            bullet.facing = bullet.posX < player.posX ? (byte)1 : (byte)0;
            bullet.maxHits = bulletHits;
            bullet.maxWalkSpeed = bulletSpeedX;
            bullet.maxFallSpeed = bulletSpeedY;
            bullet.fallSpeed = -bullet.maxFallSpeed;
        }
        else
        {
            // randomInt(99) spans -98 to 98, so about three quarters of draws fall below 50 and
            // facing 0 is the more frequent.
            bullet.facing = randomInt(99) < 50 ? (byte)0 : (byte)1;
            // Type 13 falls straight at 524288 (8 px per frame in 16.16) with no horizontal speed
            // and pendingDir -1. Other types get random speeds: spawnSpeedRange and
            // spawnSpeedBase plus steps of 4000 and 800. fallSpeed starts at minus the fall speed.
            bullet.maxFallSpeed = typeId == 13 ? 524288 : spawnSpeedRange + 4000 * randomInt(8);
            bullet.fallSpeed = typeId == 13 ? 0 : -bullet.maxFallSpeed;
            // Example: randomInt(8) = -3 gives spawnSpeedBase - 2400; the walk speed ranges from
            // spawnSpeedBase - 5600 to spawnSpeedBase + 5600.
            bullet.maxWalkSpeed = typeId == 13 ? 0 : spawnSpeedBase + 800 * randomInt(8);
        }
        bullet.pendingDir = typeId == 13 ? (byte)-1 : bullet.facing;
        bullet.hasSpawned = false;
    }

    /**
     * Loads stage "H0" + stage as the moving backdrop for menus and text screens and centres the
     * camera on a player parked at x 0 and y centerY / 2 px, as centerY << 15 is half of centerY
     * in 16.16. Example: height 208 gives y 52 px.
     */
    private final void loadBackdropLevel(byte stage)
    {
        loadLevel((byte)0, stage);
        // -1 makes updateCamera recompute the vertical scroll of every layer and the copies of
        // layer 0.
        lastCameraY = -1;
        player.posX = 0;
        player.posY = centerY << 15;
        updateCamera();
    }

    /**
     * Switches straight to the pause screen (18) by setting both state codes, so no enterState
     * runs and the level stays loaded; selecting there returns to state 7 the same way.
     */
    private static final void showPause()
    {
        currentState = 18;
        nextState = currentState;
        setHudLeft((byte)22);
        setHudRight((byte)21);
        helpText = 20;
    }

    /**
     * Called by run when nextState differs from currentState: frees the previous screen's text
     * lines, saves progress when a level or the game ends, then loads what the new screen needs
     * and sets its menu geometry and soft keys. Except for levels it makes nextState current at
     * once; a level leaves stateReady false so run shows the loading screen first.
     */
    private final void enterState()
    {
        menuScrollOffset = 0;
        // Text screens begin scrolling upward 2 px a frame; the story screen sets 0 below.
        menuScrollSpeed = -2;
        if (menuLabels != null)
        {
            for (int i = 0; i < menuLabels.length; i++)
            {
                menuLabels[i] = null;
            }
            menuLabels = null;
        }
        if (dataStore == null)
        {
            dataStore = new ResourceHelper();
        }

        // The 6 to 7 switch happens when the story ends and when a level restarts after a lost
        // life through state 26.
        if ((currentState == 6 && nextState == 7) || nextState == 17 || nextState == 11)
        {
            SoundManager.playTrack((byte)1);
            saveProgress();
            // The player's mode and timer carry into the next level unless the mode is 0 or this
            // is the challenge.
            if (player.mode != 0 && worldId != 9)
            {
                savedMode = player.mode;
                savedModeTimer = player.modeTimer;
            }
        }
        // Soft key labels start hidden; each case sets its own.
        setHudLeft((byte)31);
        setHudRight((byte)31);
        switch (nextState)
        {
            case 1:
                // Splash screens 1 to 3 show "/l2", "/l1" and "/l0" in turn, each unloading the
                // previous one.
                hudIcon = loadImage("/l2");
                menuTargetY = centerY;
                menuY = menuTargetY;
                break;
            case 2:
                unloadImage("/l2");
                hudIcon = loadImage("/l1");
                menuTargetY = centerY;
                menuY = menuTargetY;
                break;
            case 3:
                unloadImage("/l1");
                hudIcon = loadImage("/l0");
                menuTargetY = centerY;
                menuY = menuTargetY;
                loadBackdropLevel((byte)1);
                if (player == null)
                {
                    player = new Runner(this);
                }
                // On the title screen posX and posY are set and moved in whole screen pixels
                // (centerX - 32, -30, steps of 8 and 12) and passed straight to paintAt, not in
                // 16.16.
                player.posX = centerX - 32;
                player.posY = -30;
                player.setState((byte)14);
                player.animate();
                break;
            case 4: // main menu
                loadBackdropLevel((byte)1);
                if (dataStore == null)
                {
                    dataStore = new ResourceHelper();
                }
                if (saveData == null)
                {
                    // The save is read from storage only once; later visits reuse saveData.
                    saveData = ResourceHelper.loadRecord("BR");
                }

                hasSave = saveData != null && (saveData[0] != saveData[1] || saveData[1] != 0);
                // Without a save the first item is hidden: the list starts at texts[1] with 6
                // items, and updateInputState adds the same 1 to the cursor.
                menuTextBase = 0 + (hasSave ? 0 : 1);
                menuItemCount = 7 - (hasSave ? 0 : 1);
                // Example: height 208 and 7 items give (208 - 112) / 2 = 48; >> applies after the
                // subtraction.
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                // The menu slides in from -menuTargetY unless it comes from options (5), the
                // challenge menu (10) or previousState 4; run adds 8 a frame, so -48 reaches 48 in
                // 12 frames.
                menuY = currentState != 5 && currentState != 10 && previousState != 4 ? -menuTargetY : menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudLeft((byte)29);
                break;
            case 5: // options
                loadBackdropLevel((byte)1);
                menuTextBase = 7;
                menuItemCount = 2;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudLeft((byte)29);
                setHudRight((byte)30);
                break;
            case 7: // a level is entered
            {
                // These loops use the counts of the previous level, which loadLevel then replaces.
                for (byte b = 0; b < enemyCount; b++)
                {
                    enemies[b].release();
                    enemies[b] = null;
                }
                for (byte b = 0; b < exitCount; b++)
                {
                    exits[b].release();
                    exits[b] = null;
                }
                for (byte b = 0; b < itemCount; b++)
                {
                    items[b].release();
                    items[b] = null;
                }
                for (byte b = 0; b < layerCount; b++)
                {
                    layers[b].release();
                    layers[b] = null;
                }
                if (boss != null)
                {
                    boss.release();
                    boss = null;
                }
                // The projectile and bonus arrays are allocated once and their slots emptied on
                // every level entry.
                if (bullets != null)
                {
                    for (byte b = 0; b < 5; b++)
                    {
                        if (bullets[b] != null)
                        {
                            bullets[b].release();
                            bullets[b] = null;
                        }
                    }
                }
                else
                {
                    bullets = new PlayerActor[5];
                }
                if (bonusSlots != null)
                {
                    for (byte b = 0; b < 5; b++)
                    {
                        if (bonusSlots[b] != null)
                        {
                            bonusSlots[b].release();
                            bonusSlots[b] = null;
                        }
                    }
                }
                else
                {
                    bonusSlots = new Actor[5];
                }

                enemies = null;
                exits = null;
                items = null;
                focusLayer = null;
                layers = null;
                levelEnding = false;

                loadLevel(worldId, stageId);
                // run drops both buffers on every screen change, so each level entry creates them
                // again.
                if (offscreenA == null)
                {
                    offscreenA = ImageHelper.createBlankImage(screenWidth, screenHeight);
                    offscreenB = ImageHelper.createBlankImage(screenWidth, screenHeight);
                    offscreenGfxA = offscreenA.getGraphics();
                    offscreenGfxB = offscreenB.getGraphics();
                }

                // Both buffers start as a plain fill in the focus layer's tint.
                fillScreen(offscreenGfxA, focusLayer.tint);
                fillScreen(offscreenGfxB, focusLayer.tint);

                lastCameraY = -1;
                updateCamera();

                // HUD images for hearts, challenge keys and the timer icon.
                heartIcon = loadImage("/o2");
                keyIcon = loadImage("/e13");
                hudIcon = loadImage("/o0");
                addScore(0);
                // Restores the mode kept at the top of this method when the last level was left.
                if (savedMode != 0 && worldId != 9)
                {
                    player.mode = savedMode;
                    player.modeTimer = savedModeTimer;
                    savedMode = 0;
                    savedModeTimer = 0;
                }
                // Music is stopped on level entry, both the clip and the manager's track.
                stopMusic();
                soundManager.stopMusic();
                break;
            }
            case 8: // new game
                loadBackdropLevel((byte)1);
                helpText = 18;
                setHudLeft((byte)29);
                SoundManager.playTrack((byte)2);

                if (dataStore == null)
                {
                    dataStore = new ResourceHelper();
                }
                // The new-game screen (8) clears all records through
                // ResourceHelper.deleteAllRecords and resets the run.
                ResourceHelper.deleteAllRecords();
                dataStore = null;
                resetRunStats();
                break;
            case 9:
                setHudLeft((byte)27);
                setHudRight((byte)28);
                helpText = 19;
                break;
            case 10: // challenge menu
                loadBackdropLevel((byte)1);
                menuTextBase = 11;
                menuItemCount = 5;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudLeft((byte)29);
                setHudRight((byte)30);
                break;
            case 11: // game finished, score shown
                loadBackdropLevel((byte)0);
                if (dataStore == null)
                {
                    dataStore = new ResourceHelper();
                }
                titleText = 23;
                menuTextBase = 24;
                // A third line appears only when this score has just entered the stored high
                // scores.
                menuItemCount = 3 - (score == bestScore && bestScore != 0 ? 0 : 1);
                // The score is written into the text table at 25 for the list.
                texts[25] = new StringBuffer().append(score).toString();
                setHudLeft((byte)29);
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = 0;
                // Records are cleared after saveProgress, which ran for this switch at the top of
                // the method.
                ResourceHelper.deleteAllRecords();
                break;
            case 12: // instructions
                loadBackdropLevel((byte)1);
                if (dataStore == null)
                {
                    dataStore = new ResourceHelper();
                }
                // Text starts 16 px below menuY and wraps to screenWidth - 32, the width inside
                // the panel margins.
                menuScrollOffset = 16;
                ResourceHelper.parseTextLines(ResourceHelper.wrapText(screenWidth - 32, dataStore.readResourceBytes("/ins")), 1);
                menuTextBase = 0;
                // One extra row past the text, which paint draws as a blank spacer.
                menuItemCount = menuLabels.length + 1;
                // Only up to 7 rows count for centring, so long texts start near the top and
                // scroll.
                menuTargetY = screenHeight - (menuItemCount > 7 ? 7 : menuItemCount) * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudRight((byte)30);
                titleText = 16;
                break;
            case 13: // credits
                loadBackdropLevel((byte)1);
                if (dataStore == null)
                {
                    dataStore = new ResourceHelper();
                }
                menuScrollOffset = 16;
                ResourceHelper.parseTextLines(ResourceHelper.wrapText(screenWidth - 32, dataStore.readResourceBytes("/crd")), 1);
                menuTextBase = 0;
                menuItemCount = menuLabels.length + 1;
                // Credits centre up to 8 rows.
                menuTargetY = screenHeight - (menuItemCount > 8 ? 8 : menuItemCount) * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudRight((byte)30);
                titleText = 17;
                break;
            case 14: // sound settings
                loadBackdropLevel((byte)1);
                menuTextBase = 9;
                menuItemCount = 2;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudLeft((byte)29);
                setHudRight((byte)30);
                // The cursor starts on the current setting: 0 for on, 1 for off.
                menuCursor = soundOn ? 0 : 1;
                break;
            case 15: // high scores
            case 16: // challenge best times
            {
                loadBackdropLevel((byte)1);
                if (dataStore == null)
                {
                    dataStore = new ResourceHelper();
                }
                byte records[] = ResourceHelper.loadRecord("BRScores");
                if (records == null)
                {
                    records = new byte[32];
                }
                titleText = 32;
                int rank = 0;
                // The first slot is 0 for high scores and 4 for challenge times.
                for (byte slot = nextState == 15 ? (byte)0 : (byte)4; slot < (currentState == 15 ? 4 : 8); slot++)
                {
                    rank++;
                    int value = ResourceHelper.readIntLE(records, slot * 4);
                    // Time lines are prefixed with texts[2] and the rank, score lines with the
                    // rank only.
                    StringBuffer line = new StringBuffer(nextState == 15 ? "" : texts[2]).append(" ").append(rank).append(": ");

                    int minutes = value / 60;
                    int seconds = value % 60;

                    if (nextState == 15)
                    {
                        line.append(value);
                    }
                    else
                    {
                        // Example: 125 seconds is 2 minutes 5 seconds and prints "02:05".
                        line.append(minutes < 10 ? "0" : "").append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds);
                    }
                    // Lines go to texts[33 + slot], so scores fill 33 to 36 and times 37 to 40,
                    // matching menuTextBase below.
                    texts[33 + slot] = line.toString();
                }
                menuTextBase = nextState == 15 ? 33 : 37;
                menuItemCount = 4;
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                setHudRight((byte)30);
                break;
            }
            case 17: // challenge stage finished
            {
                loadBackdropLevel((byte)1);
                menuTextBase = 42;
                // Two lines, or three when this time was stored as the best.
                menuItemCount = 3 - (score != bestScore ? 1 : 0);
                menuTargetY = screenHeight - menuItemCount * 16 >> 1;
                menuY = menuTargetY;

                SoundManager.playTrack((byte)0);
                int minutes = elapsedSeconds / 60;
                int seconds = elapsedSeconds % 60;
                texts[43] = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(seconds < 10 ? ":0" : ":")
                        .append(seconds).toString();
                setHudRight((byte)30);
                byte[] records = ResourceHelper.loadRecord("BRScores");
                if (records == null)
                {
                    records = new byte[32];
                }
                // Best time of the stage just played, int slot 3 + stageId.
                int bestTime = ResourceHelper.readIntLE(records, (4 + stageId - 1) * 4);
                // saveProgress has already stored a new best, so title 41 appears when the time
                // is the stored best or no best exists (0). Otherwise title text 0 is used.
                if (elapsedSeconds > bestTime && bestTime != 0)
                {
                    titleText = 0;
                    break;
                }
                titleText = 41;
                break;
            }
            case 25:
                loadIntroMovie();
                break;
            case 27:
                setupStory();
                menuScrollSpeed = 0;
                break;
            default:
                break;
        }
        // The coin image is used on most screens, as the menu cursor and the lives icon.
        coinIcon = loadImage("/o3");
        // A level keeps stateReady false so run paints the loading screen and makes 7 current
        // after the wait; other screens become current here.
        if (nextState == 7)
        {
            stateReady = false;
        }
        else
        {
            stateReady = true;
            previousState = currentState;
            currentState = nextState;
        }
        // Input from before the switch is dropped.
        lastKey = 0;
        keyFlags = 0;
        // Restores the cursor a back or select action asked for.
        if (pendingMenuCursor != -1)
        {
            menuCursor = pendingMenuCursor;
            pendingMenuCursor = -1;
        }

        dataStore = null;
    }

    /**
     * Frees every cached image through its name.
     */
    private final void unloadAllImages()
    {
        for (byte b = 0; b < 55; b++)
        {
            if (imageNames[b] != null)
            {
                unloadImage(imageNames[b]);
            }
        }
    }

    /**
     * Caches the size and centre; run calls it only when screenWidth is still 0.
     */
    private final void updateScreenSize()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * Starts the game thread unless it is running or a quit was requested. Thread.start on a
     * started thread throws IllegalThreadStateException, which is caught; run nulls thread when it
     * ends, so a later start gets a new one.
     */
    public final void startGame()
    {
        if (!running && !quitRequested)
        {
            running = true;
            if (thread == null)
            {
                thread = new Thread(this);
            }
            try
            {
                thread.start();
            }
            catch (IllegalThreadStateException ex)
            {
            }
        }
    }

    /**
     * Pausing inside a level opens the pause screen (18). Pausing while a level is still loading
     * sets pendingPause so the level opens into that screen.
     */
    public final void pauseGame()
    {
        running = false;
        if (soundClips != null)
        {
            stopMusic();
        }
        if (soundManager != null)
        {
            soundManager.stopMusic();
        }
        // Only a level that is fully current opens the pause screen at once.
        if (currentState == 7 && nextState == currentState)
        {
            showPause();
        }
        else if (!stateReady && nextState == 7)
        {
            pendingPause = true;
        }
    }

    /**
     * Places the camera on the player: focus scrollX is the player x minus half the screen width
     * in 16.16, and scrollY puts the player a quarter of the screen from the top. It then clamps,
     * moves the other layers by parallax and recomputes the copies of layer 0.
     */
    private final void updateCamera()
    {
        cameraDirty = false;
        int offsetX = -centerX;
        focusLayer.scrollX = player.posX + (offsetX << 16);
        // Example: player y 300 px on a 208 px screen gives scrollY -300 + 52 = -248, so the view
        // starts at 248 px and the player is drawn 52 px down.
        focusLayer.scrollY = (short)(-(player.posY >> 16) + (centerY >> 1));
        if (shakeFrames != 0)
        {
            // randomInt(8) spans -7 to 7 and its sign is flipped at random, so the jitter is up to
            // 7 px either way.
            focusLayer.scrollX += (randomInt(2) != 0 ? 1 : -1) * (randomInt(8) << 16);
            shakeFrames -= 1;
        }

        if (focusLayer.scrollX > cameraMaxX && cameraMaxX > 0)
        {
            focusLayer.scrollX = cameraMaxX;
        }
        // Keeps the bottom of the last layer from rising above the screen bottom. Example:
        // screenHeight 208 and layersHeight 160 hold scrollY at 48 or more.
        if (focusLayer.scrollY + layersHeight < screenHeight)
        {
            focusLayer.scrollY = (short)(screenHeight - layersHeight);
        }
        // When layer 0 is the focus layer the view can't go above its top.
        if (layers[0] == focusLayer && focusLayer.scrollY > 0)
        {
            focusLayer.scrollY = 0;
        }
        // Calculate how much the camera moved, so other tile layers can move at an offset relative to the main layer
        int deltaX = focusLayer.scrollX - lastCameraX;

        for (byte b1 = 0; b1 < layerCount; b1++)
        {
            // Move the camera offset by a ratio of the main layer based on the current layer's index
            TileLayer layer = layers[b1];
            if (layer != focusLayer)
            {
                // Parallax: the other layers move by deltaX * parallax / 128. parallax 128
                // keeps pace with the focus layer and 64 moves at half speed.
                layer.scrollX += deltaX * layer.parallax >> 7;
            }
            // Non-focus layers never scroll left of 0.
            if (layer.scrollX < 0)
            {
                layer.scrollX = 0;
            }
            // Vertical positions change only when the focus scrollY did; offsetY keeps each layer
            // stacked relative to it.
            if (lastCameraY != focusLayer.scrollY)
            {
                layer.scrollY = (short)(focusLayer.scrollY + layer.offsetY);
            }
        }

        TileLayer topLayer = layers[0];
        if (lastCameraY != focusLayer.scrollY)
        {
            short top = topLayer.scrollY;
            short height = topLayer.rowCount;
            // Number of extra copies of the top layer needed to fill the screen above it
            if (top > 0)
            {
                // Example: top 100 px and a 4-row layer 0 (64 px) give 100 / 64 = 1 with 36 px
                // left over, so 2 copies.
                topLayerCopies = top / (height * 16);
                if (top - topLayerCopies * height * 16 > 0)
                {
                    topLayerCopies = topLayerCopies + 1;
                }
            }
            else
            {
                topLayerCopies = 0;
            }
        }

        lastCameraY = focusLayer.scrollY;
        lastCameraX = focusLayer.scrollX;
    }

    /**
     * Sets the run defaults used by new games, continues and challenge stages: 2 of 2 hearts, 3
     * extra lives, and zero score, time, mash count and collected count.
     */
    public final void resetRunStats()
    {
        if (player != null)
        {
            player.maxHearts = 2;
            player.maxExtraLives = 3;
            player.hearts = 2;
            player.heartFill = 2;
            player.extraLives = 3;
            player.adjustHealth((byte)0);
            player.resetToStanding();
            savedMode = 0;
            savedMode = 0;
        }
        score = 0;
        elapsedSeconds = 0;
        mashesLeft = 0;
        collectedCount = 0;
    }

    /**
     * Applies the input recorded by the key handlers, once per frame on the game thread. Any key
     * advances the splash and intro screens; lastKey -6, or fire outside a level, takes the select
     * branch; -7 takes the back branch; otherwise keyFlags drive menu cursors, text scrolling or
     * the player. Setting nextState different from currentState clears stateReady, which hands the
     * switch to run.
     */
    private final void updateInputState()
    {
        // No input is taken while a switch is pending.
        if (!stateReady)
        {
            return;
        }
        // State 26 is a one-frame step after a lost life: it sends the game through 6 to 7 so
        // enterState saves and reloads the level.
        if (currentState == 26)
        {
            try
            {
                if (player != null)
                {
                    player.resetToStanding();
                    savedMode = 0;
                    savedMode = 0;
                }
                elapsedSeconds = 0;
                mashesLeft = 0;
                collectedCount = 0;
                lastKey = 0;
                nextState = 7;
                currentState = 6;
            }
            catch (Exception ex)
            {
                System.out.println(new StringBuffer().append("Null here? ").append(ex).toString());
            }
        }

        if (lastKey != 0)
        {
            switch (currentState)
            {
                case 1:
                    lastKey = 0;
                    // A key only advances once the logo has slid into place, but stateReady is
                    // cleared either way.
                    if (menuY >= menuTargetY)
                    {
                        nextState = 2;
                    }
                    stateReady = false;
                    break;
                case 2:
                    lastKey = 0;
                    if (menuY >= menuTargetY)
                    {
                        nextState = 25;
                    }
                    stateReady = false;
                    break;
                case 3:
                    lastKey = 0;
                    if (menuY >= menuTargetY)
                    {
                        // leavingTitle makes run fly the player and logo up before the main menu
                        // opens.
                        leavingTitle = true;
                    }
                    break;
                case 7:
                    // Once challenge stage 4 is complete and the player's invulnTimer has run out,
                    // any key shows the result screen.
                    if (worldId == 9 && stageId == 4 && collectedCount >= 10 && player.invulnTimer == 0)
                    {
                        lastKey = 0;
                        nextState = 17;
                        stateReady = false;
                        break;
                    }
                    // After the player ends in state 32 a key returns to the challenge menu or,
                    // with extra lives left, refills hearts, saves and restarts the level through
                    // state 26; with none left the key is only consumed.
                    if (levelEnding && player.state == 32)
                    {
                        lastKey = 0;
                        if (worldId == 9)
                        {
                            resetRunStats();
                            nextState = 10;
                            stateReady = false;
                            return;
                        }
                        if (player.extraLives != 0)
                        {
                            player.state = 2;
                            player.hitTimer = 60;
                            levelEnding = false;
                            player.hearts = player.maxHearts;
                            player.heartFill = 2;
                            mashesLeft = 0;
                            try
                            {
                                saveProgress();
                                nextState = 26;
                                return;
                            }
                            catch (Exception ex)
                            {
                                System.out.println(new StringBuffer().append("null pointer here: ").append(ex).toString());
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case 25:
                    lastKey = 0;
                    // Any key skips the intro and frees its tables.
                    nextState = 3;
                    introImages = null;
                    introFrames = null;
                    introTimes = null;
                    stateReady = false;
                    break;
                case 28:
                    lastKey = 0;
                    if (menuY >= menuTargetY)
                    {
                        nextState = 2;
                    }
                    stateReady = false;
                    break;
                default:
                    break;
            }
        }
        // The back and navigation branches run unless lastKey is -6 or fire is held outside a
        // level; in a level fire goes to the player.
        if (lastKey != -6 && ((keyFlags & 8) == 0 || currentState == 7))
        {
            // -7 mostly returns to the menu the screen came from, restoring its cursor through
            // pendingMenuCursor.
            if (lastKey == -7)
            {
                switch (currentState)
                {
                    case 5:
                    case 10:
                        stateReady = false;
                        nextState = 4;
                        pendingMenuCursor = menuReturnCursor;
                        break;
                    case 7:
                        // In a level it opens pause; on pause (18) it opens the leave confirmation
                        // (102), and on 102 it returns to pause.
                        showPause();
                        break;
                    case 9:
                        nextState = previousState;
                        break;
                    case 12:
                    case 13:
                        stateReady = false;
                        nextState = 4;
                        pendingMenuCursor = menuReturnCursor;
                        break;
                    case 14:
                    case 15:
                        nextState = 5;
                        pendingMenuCursor = menuOptionsCursor;
                        break;
                    case 16:
                    case 17:
                        nextState = 10;
                        pendingMenuCursor = menuChallengeCursor;
                        break;
                    case 18:
                        confirmLeaveStage();
                        break;
                    case 19:
                        // Back on the quit confirmation returns to the main menu directly, without
                        // enterState.
                        currentState = 4;
                        nextState = currentState;
                        setHudLeft((byte)29);
                        setHudRight((byte)31);
                        break;
                    case 102:
                        showPause();
                        break;
                    default:
                        break;
                }
                lastKey = 0;
                // A changed nextState hands the switch to run.
                if (nextState != currentState)
                {
                    stateReady = false;
                }
            }
            else
            {
                switch (currentState)
                {
                    case 4:
                    case 5:
                    case 10:
                    case 14:
                        if ((keyFlags & 4) != 0)
                        {
                            // Up wraps from the first item to the last: cursor 0 with 7 items
                            // gives 6.
                            menuCursor = (menuCursor > 0 ? menuCursor : menuItemCount) - 1;
                            // Clearing the bit makes one press move one step.
                            keyFlags &= ~4;
                        }
                        if ((keyFlags & 16) != 0)
                        {
                            menuCursor = menuCursor < menuItemCount - 1 ? menuCursor + 1 : 0;
                            keyFlags &= ~16;
                        }
                        break;
                    case 7:
                    {
                        // The star key toggles sound during play and saves it in "BRS".
                        if (lastKey == KEY_STAR)
                        {
                            soundOn = !soundOn;
                            if (!soundOn)
                            {
                                stopMusic();
                                soundManager.stopMusic();
                            }
                            byte[] soundSetting = new byte[] {(byte)(soundOn ? 1 : 0)};
                            ResourceHelper.saveRecord("BRS", soundSetting);
                            lastKey = 0;
                        }

                        // No control while hit, stuck, or while a level exit is running
                        if (!levelEnding && (player.state == 40 || mashesLeft != 0) || exitReached)
                        {
                            break;
                        }
                        if ((keyFlags & 4) != 0)
                        {
                            // Up starts state 48 from states 2 and 4, and state 10 from 10, 34 and
                            // 46, turning to the held direction when it opposes facing.
                            switch (player.state)
                            {
                                case 2:
                                case 4:
                                    player.setState((byte)48);
                                    break;
                                case 10:
                                case 34:
                                case 46:
                                    if ((keyFlags & 1) != 0 && player.facing == 1 || (keyFlags & 2) != 0 && player.facing == 0)
                                    {
                                        // Left gives facing 0 and right facing 1, the same values
                                        // the direction keys set below.
                                        player.facing = (keyFlags & 1) != 0 ? (byte)0 : (byte)1;
                                    }
                                    player.setState((byte)10);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((keyFlags & 1) != 0)
                        {
                            switch (player.state)
                            {
                                case 2:
                                    player.setState((byte)4);
                                    break;
                                case 34:
                                case 46:
                                    if (player.facing == 1)
                                    {
                                        player.setState((byte)10);
                                    }
                                    break;
                                // State 42 ignores direction keys and skips this frame's fire
                                // check.
                                case 42:
                                    return;
                                default:
                                    break;
                            }
                            player.facing = 0;
                            // In state 6 pendingDir keeps its value.
                            if (player.state != 6)
                            {
                                player.pendingDir = 0;
                            }
                        }
                        else if ((keyFlags & 2) != 0)
                        {
                            switch (player.state)
                            {
                                case 2:
                                    player.setState((byte)4);
                                    break;
                                case 34:
                                case 46:
                                    if (player.facing == 0)
                                    {
                                        player.setState((byte)10);
                                    }
                                    break;
                                case 42:
                                    return;
                                default:
                                    break;
                            }
                            player.facing = 1;
                            if (player.state != 6)
                            {
                                player.pendingDir = 1;
                            }
                        }
                        if ((keyFlags & 8) != 0)
                        {
                            // Fire starts state 8 from 2 and 4, and state 16 from 10, 12, 14 and
                            // 18.
                            switch (player.state)
                            {
                                case 2:
                                case 4:
                                    player.setState((byte)8);
                                    break;
                                case 10:
                                case 12:
                                case 14:
                                case 18:
                                    player.setState((byte)16);
                                    break;
                                default:
                                    break;
                            }
                            // The fire bit stays set only in state 10, until keyReleased clears
                            // it.
                            if (player.state != 10)
                            {
                                keyFlags &= ~8;
                            }
                        }
                        break;
                    }
                    case 12:
                    case 13:
                    case 27:
                        if ((keyFlags & 4) != 0)
                        {
                            // Each frame up is held speeds the text downward by 1, and down
                            // upward, up to 4 px a frame either way.
                            if (menuScrollSpeed < 4)
                            {
                                menuScrollSpeed += 1;
                            }
                        }
                        else if ((keyFlags & 16) != 0 && menuScrollSpeed > -4)
                        {
                            menuScrollSpeed -= 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        else
        {
            // newCursor is the cursor the next screen starts with; cases that don't set it leave
            // 0.
            int newCursor = 0;
            switch (currentState)
            {
                case 4: // main menu
                    menuReturnCursor = menuCursor;
                    // Adding 1 without a save maps the visible items onto the same cases as with
                    // one.
                    switch (menuCursor + (hasSave ? 0 : 1))
                    {
                        case 0:
                            // Continue restores the run from the "BR" bytes at the offsets
                            // saveProgress writes; the score is the little-endian int at byte 3.
                            worldId = saveData[0];
                            stageId = saveData[1];
                            resetRunStats();
                            player.maxHearts = saveData[7];
                            player.maxExtraLives = saveData[8];
                            player.extraLives = saveData[2];
                            player.hearts = saveData[10];
                            lives = saveData[9];
                            player.heartFill = 2;
                            dataStore = new ResourceHelper();
                            score = ResourceHelper.readIntLE(saveData, 3);
                            dataStore = null;
                            nextState = 7;
                            break;
                        case 1:
                            // With a save, starting anew first asks for confirmation (9), whose
                            // select does the same reset.
                            if (hasSave)
                            {
                                nextState = 9;
                                newCursor = 1;
                                break;
                            }
                            worldId = 1;
                            stageId = 1;
                            dataStore = new ResourceHelper();
                            ResourceHelper.deleteAllRecords();
                            dataStore = null;
                            resetRunStats();
                            nextState = 27;
                            story = 1;
                            // A new game starts with the scenes (27) of story 1 and 19
                            // lives.
                            lives = 19;
                            break;
                        case 2:
                            nextState = 10;
                            break;
                        case 3:
                            nextState = 5;
                            break;
                        case 4:
                            nextState = 12;
                            break;
                        case 5:
                            nextState = 13;
                            break;
                        case 6:
                            // The exit item sets both codes, so the confirmation shows over the
                            // menu without enterState.
                            nextState = 19;
                            currentState = nextState;
                            setHudLeft((byte)27);
                            setHudRight((byte)28);
                            helpText = 19;
                            newCursor = menuCursor;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5: // options
                    menuOptionsCursor = menuCursor;
                    switch (menuCursor)
                    {
                        case 0:
                            nextState = 14;
                            break;
                        case 1:
                            nextState = 15;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    lastKey = 0;
                    menuCursor = 0;
                    nextState = 4;
                    stateReady = false;
                    break;
                case 9: // start over after confirmation
                    worldId = 1;
                    stageId = 1;
                    if (dataStore == null)
                    {
                        dataStore = new ResourceHelper();
                    }
                    ResourceHelper.deleteAllRecords();
                    dataStore = null;
                    resetRunStats();
                    nextState = 27;
                    story = 1;
                    lives = 19;
                    stateReady = false;
                    newCursor = 1;
                    break;
                case 10: // challenge menu
                    menuChallengeCursor = menuCursor;
                    stateReady = false;
                    // The last item shows best times (16); item k starts challenge stage k + 1 in
                    // world 9, so cursor 2 plays stage 3.
                    if (menuCursor == menuItemCount - 1)
                    {
                        nextState = 16;
                        break;
                    }
                    resetRunStats();
                    stageId = (byte)(menuCursor + 1);
                    worldId = 9;
                    nextState = 7;
                    break;
                case 11:
                    nextState = 4;
                    stateReady = false;
                    break;
                case 14: // sound settings
                {
                    if (menuCursor == 0)
                    {
                        soundOn = true;
                    }
                    else
                    {
                        soundOn = false;
                        stopMusic();
                        soundManager.stopMusic();
                    }
                    // The choice is saved in "BRS" before returning to options.
                    byte[] soundSetting = new byte[] {(byte)(soundOn ? 1 : 0)};
                    dataStore = new ResourceHelper();
                    ResourceHelper.saveRecord("BRS", soundSetting);
                    dataStore = null;
                    nextState = 5;
                    menuCursor = menuOptionsCursor;
                    break;
                }
                case 18:
                    // Select on pause resumes the level directly; nothing is reloaded.
                    currentState = 7;
                    nextState = currentState;
                    setHudLeft((byte)31);
                    setHudRight((byte)31);
                    break;
                case 19:
                    // Clearing running ends run's loop; quitRequested then makes run free
                    // resources and destroy the MIDlet.
                    quitRequested = true;
                    stateReady = false;
                    running = false;
                    newCursor = menuCursor;
                    break;
                case 27: // story text between scenes
                    // Each select advances one scene until scenesLeft runs out. After that,
                    // story 6 ends the game (11); the others enter the level through state 6,
                    // which makes enterState save progress.
                    if (scenesLeft >= 1)
                    {
                        menuScrollSpeed = 0;
                        sceneNumber += 1;
                        scenesLeft -= 1;
                        sceneTextPending = true;
                        break;
                    }
                    if (story == 6)
                    {
                        nextState = 11;
                    }
                    else
                    {
                        nextState = 7;
                        currentState = 6;
                    }
                    lastKey = 0;
                    stateReady = false;
                    sceneTextPending = true;
                    releaseStory();
                    break;
                case 102:
                    // Confirming the leave goes to the challenge menu from the challenge and to
                    // the main menu otherwise.
                    nextState = worldId == 9 ? (byte)10 : (byte)4;
                    pendingMenuCursor = worldId == 9 ? menuChallengeCursor : 0;
                    stateReady = false;
                    break;
                default:
                    break;
            }
            if (nextState != currentState)
            {
                stateReady = false;
            }
            // The cursor is reset on every select, to 0 unless a case chose another value.
            menuCursor = newCursor;
            lastKey = 0;
            keyFlags = 0;
        }

        // A switch to any screen above 4 except 9 is also marked pending here.
        if (nextState != currentState && nextState != 9 && nextState > 4)
        {
            stateReady = false;
        }
    }

    /**
     * Starts the given track through SoundManager.
     */
    private void setMusicState(byte trackId)
    {
        SoundManager.playTrack(trackId);
    }

    /**
     * Stops clip activeSoundIndex of soundClips; errors from the player are ignored.
     */
    private final void stopMusic()
    {
        if (soundClips == null)
        {
            return;
        }
        try
        {
            soundClips[activeSoundIndex].stop();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Game thread body: loads the sound clips and manager once, then each frame either enters the
     * next screen or updates this one and reads input, repaints, and sleeps to fill a 50 ms frame.
     * When the loop ends through a quit it frees resources; thread is nulled on every exit.
     */
    public final void run()
    {
        quitRequested = false;
        if (screenWidth == 0)
        {
            updateScreenSize();
        }
        long frameDuration = 50L;
        long totalTime = 0L;
        // Display.setCurrent shows this canvas.
        Display.getDisplay(midlet).setCurrent(this);
        if (soundClips == null)
        {
            soundClips = new SoundPlayer[10];
            if (dataStore == null)
            {
                dataStore = new ResourceHelper();
            }
            for (byte soundId = 0; soundId < 10; ++soundId)
            {
                soundClips[soundId] = new SoundPlayer(dataStore.readResourceBytes(new StringBuffer("/s").append(soundId).append(".ott").toString()), 1);
            }
            dataStore = null;
        }
        if (soundManager == null)
        {
            soundManager = new SoundManager();
            soundManager.resume();
        }

        // Keep animating as long as the game thread is running
        while (running)
        {
            long frameStartTime = System.currentTimeMillis();

            if (cheatEnabled)
            {
                player.extraLives = player.maxExtraLives;
                player.hearts = player.maxHearts;
            }

            if (currentState != nextState)
            {
                // The offscreen buffers are dropped before loading so their memory is free for the
                // new screen.
                offscreenGfxA = null;
                offscreenGfxB = null;
                offscreenA = null;
                offscreenB = null;
                System.gc();
                Thread.yield();
                enterState();
                // totalTime marks when the screen started, for the timed screens below.
                totalTime = frameStartTime;
                if (!stateReady)
                {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    try
                    {
                        // Holds the loading screen until 2 s after this frame began; a 700 ms load
                        // sleeps 1300 ms. A load over 2 s gives a negative value, and Thread.sleep
                        // throws IllegalArgumentException, which is printed.
                        Thread.sleep(2000L - System.currentTimeMillis() + frameStartTime);
                    }
                    catch (Exception ex)
                    {
                        System.out.println(new StringBuffer().append(" err1 ").append(ex).toString());
                    }

                    // The switch completes here for levels.
                    previousState = currentState;
                    currentState = nextState;
                    stateReady = true;
                }
            }
            else
            {
                stateUpdate:
                {
                    // Cases that break out of stateUpdate skip the shared slide and timer code
                    // after the switch; 1 and 3 fall through to it.
                    switch (currentState)
                    {
                        case 1:
                            break;
                        case 2:
                            // Splash 2 goes to the intro (25) after 2 s.
                            if (menuY < menuTargetY)
                            {
                                menuY += 8;
                            }
                            if (frameStartTime - totalTime > 2000L)
                            {
                                nextState = 25;
                            }
                            break stateUpdate;
                        case 3:
                            if (leavingTitle && player.state == 2)
                            {
                                // The logo and player rise 12 px a frame; once the logo reaches
                                // -30 the menu is entered.
                                if (menuY <= -30)
                                {
                                    nextState = 4;
                                    stateReady = false;
                                    break stateUpdate;
                                }
                                player.posY -= 12;
                                menuY -= 12;
                                menuTargetY -= 12;
                                break;
                            }
                            if (menuY >= menuTargetY)
                            {
                                // Drops the player 8 px a frame until centerY - 24, then state 2
                                // lets the leaving check above start.
                                player.state = 14;
                                player.looping = true;
                                if (player.posY < centerY - 24)
                                {
                                    player.posY += 8;
                                    break;
                                }
                                player.state = 2;
                                player.animate();
                            }
                            break;
                        case 4:
                        case 5:
                        case 10:
                        case 11:
                        case 14:
                            if (menuY < menuTargetY)
                            {
                                menuY += 8;
                            }
                            break stateUpdate;
                        case 7:
                        {
                            if (pendingPause)
                            {
                                pendingPause = false;
                                showPause();
                                break stateUpdate;
                            }
                            // The player moves first; if its update leaves stateReady false the
                            // rest of the frame is skipped.
                            player.animate();
                            player.update();
                            if (!stateReady)
                            {
                                break stateUpdate;
                            }
                            if (cameraDirty)
                            {
                                updateCamera();
                            }
                            // While a level ends only the player keeps moving.
                            if (!levelEnding)
                            {
                                // Only visible actors are animated and updated.
                                for (int i = 0; i < enemyCount; i++)
                                {
                                    PlayerActor enemy = enemies[i];
                                    if (enemy.isVisible())
                                    {
                                        enemy.animate();
                                        enemy.update();
                                    }
                                }
                                for (int i = 0; i < 5; i++)
                                {
                                    PlayerActor bullet = bullets[i];
                                    if (bullet != null && bullet.isVisible())
                                    {
                                        bullet.animate();
                                        bullet.update();
                                    }
                                }
                                for (int i = 0; i < itemCount; i++)
                                {
                                    Actor item = items[i];
                                    if (item.isVisible())
                                    {
                                        item.animate();
                                        item.update();
                                    }
                                }
                                for (int i = 0; i < 5; i++)
                                {
                                    Actor bonus = bonusSlots[i];
                                    if (bonus != null && bonus.isVisible())
                                    {
                                        bonus.animate();
                                        bonus.update();
                                    }
                                }
                                if (boss != null && boss.isVisible())
                                {
                                    boss.animate();
                                    boss.update();
                                }
                            }
                            if (!exitReached)
                            {
                                // The first exit in range ends the level; exitReached stays set so
                                // exits are not checked again.
                                for (int i = 0; i < exitCount; i++)
                                {
                                    Target target = exits[i];
                                    exitReached = target.isInRange();
                                    if (exitReached)
                                    {
                                        levelEnding = true;
                                        SoundManager.playTrack((byte)1);
                                        exitType = target.type;
                                        exitReached = true;
                                        // Type 5 exits keep the current world and stage.
                                        if (exitType != 5)
                                        {
                                            stageId = target.stage;
                                            worldId = target.world;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Count seconds in challenge mode
                            if (worldId == 9)
                            {
                                if (stageId == 4 && !levelEnding && collectedCount >= 10)
                                {
                                    // Completing challenge stage 4 sets invulnTimer to 60, and
                                    // updateInputState waits for it to reach 0 before a key shows
                                    // the result.
                                    player.invulnTimer = 60;
                                    levelEnding = true;
                                    lastKey = 0;
                                }
                                // A second is counted when more than 1000 ms passed since the last
                                // one; the clock stops once the level ends.
                                if (worldId == 9 && !levelEnding && System.currentTimeMillis() - lastSecondMillis > 1000L)
                                {
                                    lastSecondMillis = System.currentTimeMillis();
                                    elapsedSeconds++;
                                }
                            }
                            break stateUpdate;
                        }
                        case 12:
                        case 13:
                            // Scrolling down stops at the starting offset: -2 plus speed 4 gives
                            // 2, which is reset to 16 with the speed set to 0.
                            menuScrollOffset += menuScrollSpeed;
                            if (menuScrollOffset > 0 && menuScrollSpeed > 0)
                            {
                                menuScrollOffset = 16;
                                menuScrollSpeed = 0;
                            }
                            break stateUpdate;
                        case 25: // intro movie
                            // Each step stays for introTimes[introIndex] ms from when it began;
                            // after step 19 the title (3) follows.
                            if (introTimes[introIndex] < System.currentTimeMillis() - introStartMillis)
                            {
                                introStartMillis = System.currentTimeMillis();
                                introDirty = true;
                                introIndex++;
                                if (introIndex == 20)
                                {
                                    nextState = 3;
                                    introImages = null;
                                    introFrames = null;
                                    introTimes = null;
                                    introDirty = false;
                                }
                            }
                            break stateUpdate;
                        case 27: // story text between scenes
                            // The scene text is "/cb" plus its number, so story 2 scene 1 loads
                            // "/cb4", wrapped to the panel width.
                            if (sceneTextPending)
                            {
                                if (dataStore == null)
                                {
                                    dataStore = new ResourceHelper();
                                }
                                menuScrollOffset = 16;
                                try
                                {
                                    ResourceHelper.parseTextLines(ResourceHelper.wrapText(screenWidth - 32,
                                            dataStore.readResourceBytes(new StringBuffer().append("/cb").append(sceneTexts[sceneNumber - 1]).toString())), 1);
                                }
                                catch (Exception ex)
                                {
                                    System.out.println(new StringBuffer().append("damnit why you crash? ").append(ex).toString());
                                }
                                menuTextBase = 0;
                                menuItemCount = menuLabels.length;
                                // Up to 8 rows are centred.
                                menuTargetY = screenHeight - (menuItemCount > 8 ? 8 : menuItemCount) * 16 >> 1;
                                menuY = menuTargetY;
                                sceneTextPending = false;
                                sceneTextShown = true;
                            }
                            if (sceneTextShown)
                            {
                                menuScrollOffset += menuScrollSpeed;
                                if (menuScrollOffset > 0 && menuScrollSpeed > 0)
                                {
                                    menuScrollOffset = 16;
                                    menuScrollSpeed = 0;
                                }
                            }
                            break stateUpdate;
                        case 28: // loading
                            if (menuY < menuTargetY)
                            {
                                menuY += 8;
                            }
                            // currentState is 28 here, so the 2000 ms limit applies before splash
                            // 1.
                            if (frameStartTime - totalTime > (currentState == 3 ? 5000 : 2000))
                            {
                                nextState = 1;
                            }
                            else
                            {
                                loadingTick++;
                            }
                            // Keeps the intro clock current so the intro's first step is timed
                            // from when loading ends.
                            introStartMillis = System.currentTimeMillis();
                            break stateUpdate;
                        default:
                            break stateUpdate;
                    }
                    // Intro screens slide in and move on after a delay
                    if (menuY < menuTargetY)
                    {
                        menuY += 8;
                    }
                    if (frameStartTime - totalTime > (currentState == 3 ? 5000 : 2000))
                    {
                        nextState = (byte)(currentState + 1);
                    }
                }
                // Input is read after the screen update on frames without a switch.
                updateInputState();
            }
            repaint();
            Thread.yield();
            serviceRepaints();
            long sleepTime;
            // Example: a 30 ms frame sleeps 20 ms; a 45 ms frame would sleep 5 ms, which is 8 or
            // less, so the sleep is skipped.
            if (System.currentTimeMillis() - frameStartTime < frameDuration
                    && (sleepTime = frameDuration + frameStartTime - System.currentTimeMillis()) > 8L)
            {
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch (Exception ex)
                {
                    System.out.println(new StringBuffer().append(" err2 ").append(ex).toString());
                }
            }
            frameTick++;
            frameTick &= 0xff;
        }
        // A quit frees images, animation sets and sounds after destroyApp.
        if (quitRequested)
        {
            unloadAllImages();
            for (byte setIndex = 0; setIndex < 4; setIndex++)
            {
                animSets[setIndex] = null;
            }
            // destroyApp runs before the clips and sound manager are released.
            midlet.destroyApp(false);
            midlet = null;
            stopMusic();
            for (byte soundIndex = 0; soundIndex < 10; soundIndex++)
            {
                soundClips[soundIndex] = null;
            }
            soundManager.pause();
        }
        // Lets startGame create a new thread.
        thread = null;
    }

    /**
     * Returns random.nextInt() % n, which keeps the sign of nextInt, so results run from -(n - 1)
     * to n - 1; n must not be 0.
     */
    public static final int randomInt(int n)
    {
        return random.nextInt() % n;
    }

    /**
     * Resets the clip to the whole screen first, so the fill covers it after any earlier clip.
     */
    private static final void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the menu backdrop: moves the focus layer right 2 px a call, wraps every layer to 0
     * past the level width, draws copies of layer 0 above it, then every layer with the same
     * parallax rule as updateCamera.
     */
    private final void drawWorld(Graphics g)
    {
        // Backdrop stages 1 and 0 first fill the screen with a plain colour.
        if (worldId == 0 && stageId == 1)
        {
            fillScreen(g, 16445670);
        }
        else if (worldId == 0 && stageId == 0)
        {
            fillScreen(g, 0);
        }
        // Wrap the scrolling backdrop around once it passed the level's end
        if (focusLayer.scrollX > focusLayer.colCount * 16 << 16)
        {
            for (byte resetIndex = 0; resetIndex < layerCount; resetIndex++)
            {
                layers[resetIndex].scrollX = 0;
            }
            lastCameraX = 0;
        }
        // 131072 is 2 << 16, so the backdrop scrolls 2 px per call.
        focusLayer.scrollX += 131072;
        int deltaX = focusLayer.scrollX - lastCameraX;
        TileLayer topLayer = layers[0];
        short savedScrollY = topLayer.scrollY;

        // Each copy is drawn one layer height higher; scrollY is restored afterwards.
        for (byte b = 0; b < topLayerCopies; b++)
        {
            topLayer.scrollY -= topLayer.rowCount * 16;
            topLayer.drawLayer(g);
        }

        topLayer.scrollY = savedScrollY;
        for (byte b = 0; b < layerCount; b++)
        {
            TileLayer layer = layers[b];
            if (layer != focusLayer)
            {
                layer.scrollX += deltaX * layer.parallax >> 7;
            }
            layer.drawLayer(g);
        }
        lastCameraX = focusLayer.scrollX;
    }

    /**
     * Draws a framed panel at x, y: fills the inside, then tiles edges and corners from parts of
     * the "/p" image by clipping and drawing the image shifted so only that part shows. It returns
     * without drawing when "/p" can't be cached, and leaves the clip on the panel's inside rows,
     * where callers' text then draws.
     */
    private final void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        // loadImage returns the cached slot after the first call.
        panelIcon = loadImage("/p");
        if (panelIcon == -1)
        {
            return;
        }
        g.setClip(x, y, width, height);
        g.setColor(12369637);
        // The fill is inset 5 px at the sides, 4 at the top and 7 at the bottom.
        g.fillRect(x + 5, y + 4, width - 10, height - 11);
        // Top and bottom borders
        for (int edgeX = x + 6; edgeX < x + width; edgeX += 32)
        {
            g.setClip(x, y, width - 6, height);
            g.clipRect(edgeX, y, 32, 4);
            // Drawing at edgeX - 5 shows image columns 5 to 36 in the 32 px clip; the bottom edge
            // is drawn 22 px higher so image rows 22 to 28 show.
            ImageHelper.drawImage(g, images[panelIcon], edgeX - 5, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, width - 6, height);
            g.clipRect(edgeX, y + height - 7, 32, 7);
            ImageHelper.drawImage(g, images[panelIcon], edgeX - 5, y + height - 7 - 22, Graphics.TOP | Graphics.LEFT);
        }
        // Left and right borders
        for (int edgeY = y + 5; edgeY < y + height; edgeY += 16)
        {
            g.setClip(x, y, width, height - 7);
            g.clipRect(x, edgeY, 5, 16);
            ImageHelper.drawImage(g, images[panelIcon], x, edgeY - 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, y, width, height - 7);
            g.clipRect(x + width - 5, edgeY, 5, 16);
            // The right edge drawn at x + width - 44 shows image columns 39 to 43 in the 5 px
            // clip.
            ImageHelper.drawImage(g, images[panelIcon], x + width - 5 - 39, edgeY - 5, Graphics.TOP | Graphics.LEFT);
        }
        // Corners
        g.setClip(x, y, 6, 5);
        ImageHelper.drawImage(g, images[panelIcon], x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + height - 8, 6, 8);
        ImageHelper.drawImage(g, images[panelIcon], x, y + height - 8 - 21, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - 6, y, 6, 5);
        ImageHelper.drawImage(g, images[panelIcon], x + width - 6 - 38, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(x + width - 6, y + height - 8, 6, 8);
        ImageHelper.drawImage(g, images[panelIcon], x + width - 6 - 38, y + height - 8 - 21, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 4, width, height - 11);
    }

    /**
     * Draws the current screen: skips every other call, draws a loading frame while a switch is
     * pending, then draws by screen code and finally the soft key labels.
     */
    public final void paint(Graphics g)
    {
        if (gcCounter == 1000)
        {
            gcCounter = 0;
            System.gc();
        }
        else
        {
            gcCounter++;
        }
        if (!needsPaint)
        {
            needsPaint = true;
            return;
        }
        needsPaint = false;
        // A minimal draw while the game thread is stopped.
        if (!running)
        {
            g.drawLine(0, 0, 1, 0);
            return;
        }
        if (font != null)
        {
            g.setFont(font);
        }
        else
        {
            // The font is created on the first call and set on the Graphics from the next call on.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        if (!stateReady)
        {
            g.drawLine(0, 0, 1, 0);
            if (nextState == 7)
            {
                // Loading a level shows the world background or a plain fill, then "Loading..."
                // for the challenge, or the "/p2" image with the lives line otherwise.
                loadWorldBackground();
                if (background != null)
                {
                    ImageHelper.drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    fillScreen(g, 8106495);
                }
                g.setColor(0);
                if (worldId == 9)
                {
                    g.drawString("Loading...", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                    return;
                }
                int imageHalfHeight = 0;
                try
                {
                    Image logo = images[loadImage("/p2")];
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if (logo != null)
                    {
                        ImageHelper.drawImage(g, logo, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        imageHalfHeight = ImageHelper.imageHeight(logo) >> 1;
                    }
                }
                catch (Exception ex)
                {
                    System.out.println(new StringBuffer().append(" err3 ").append(ex).toString());
                }
                // Example: lives 3 builds "3" + texts[47] + "s" + texts[48]; lives 1 omits the "s"
                // and lives 0 shows texts[46].
                drawOutlineText(g,
                        lives != 0
                        ? new StringBuffer().append(lives).append(texts[47].toString()).append(lives == 1 ? "" : "s")
                        .append(texts[48].toString()).toString() : texts[46], centerX, centerY + imageHalfHeight - 26, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            // The first loading screen after start.
            if (nextState == 28)
            {
                fillScreen(g, 8106495);
                g.setColor(0);
                g.drawString("Loading...", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            // Other pending switches draw only the line above.
            return;
        }

        if (menuCursor < 0)
        {
            menuCursor = 0;
        }
        switch (currentState)
        {
            case 1:
            case 2:
            case 3:
                if (currentState == 3)
                {
                    drawWorld(g);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                else
                {
                    fillScreen(g, 16777215);
                }
                // The splash image is centred horizontally at menuY.
                if (hudIcon != -1 && images[hudIcon] != null)
                {
                    ImageHelper.drawImage(g, images[hudIcon], centerX, menuY, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (currentState == 3)
                {
                    player.paintAt(g, player.posX, player.posY);
                }
                break;
            case 4:
            case 5:
            case 9:
            case 10:
            case 14:
            case 19:
            {
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                if (currentState == 5)
                {
                    drawOutlineText(g, "OPTIONS", getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);
                }
                if (currentState == 14)
                {
                    drawOutlineText(g, "SOUND", getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);
                }
                if (currentState == 10)
                {
                    drawOutlineText(g, "CHALLENGE", getWidth() / 2, 2, Graphics.HCENTER | Graphics.TOP);
                }
                // The panel starts 8 px above the first item and is one row taller than the list.
                drawPanel(g, 16, menuY - 8, screenWidth - 32, (menuItemCount + 1) * 16);
                try
                {
                    for (byte b = 0; b < menuItemCount; b++)
                    {
                        drawOutlineText(g, texts[menuTextBase + b], centerX, menuY + b * 16 - 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The coin cursor sits 15 px left of the centred selected text in a 12 x 13
                    // clip. Any exception in this block only skips the rest of the list.
                    int textWidth = font.stringWidth(texts[menuTextBase + menuCursor]);
                    g.setClip(centerX - (textWidth >> 1) - 15, menuY + menuCursor * 16, 12, 13);
                    if (images[coinIcon] != null)
                    {
                        ImageHelper.drawImage(g, images[coinIcon], centerX - (textWidth >> 1) - 15, menuY + menuCursor * 16, Graphics.TOP | Graphics.LEFT);
                    }
                }
                catch (Exception ex)
                {
                }
                if (currentState == 9 || currentState == 19)
                {
                    drawHint(g);
                }
                break;
            }
            case 7:
            case 18:
            {
                // Camera position in pixels; cameraY is the negated scrollY.
                int cameraX = focusLayer.scrollX >> 16;
                int cameraY = -focusLayer.scrollY;
                int deltaX = cameraX - lastDrawX;
                int deltaY = cameraY - lastDrawY;
                // Shift the previous frame, then only redraw the strips that scrolled into view
                Graphics buffer = drawToA ? offscreenGfxA : offscreenGfxB;
                buffer.setClip(0, 0, screenWidth, screenHeight);
                // The old frame from the other buffer is drawn shifted by the camera change.
                ImageHelper.drawImage(buffer, drawToA ? offscreenB : offscreenA, -deltaX, -deltaY, Graphics.TOP | Graphics.LEFT);
                // Moving right the new strip is at the right edge: deltaX 3 on a 176 px screen
                // gives stripX 173 and width 3; moving left it starts at 0.
                int stripX = (deltaX < 0 ? cameraX : lastDrawX + screenWidth) - cameraX;
                int stripY = (deltaY < 0 ? cameraY : lastDrawY + screenHeight) - cameraY;
                lastDrawX = cameraX;
                lastDrawY = cameraY;
                int stripWidth = Math.abs(deltaX);
                int stripHeight = Math.abs(deltaY);
                if (!gameBackground.equals("TRUE"))
                {
                    if (stripWidth != 0)
                    {
                        focusLayer.drawTiles(buffer, stripX, 0, stripWidth, screenHeight);
                    }
                    if (stripHeight != 0)
                    {
                        focusLayer.drawTiles(buffer, 0, stripY, screenWidth, stripHeight);
                    }
                }
                else
                {
                    focusLayer.drawTiles(buffer, 0, 0, screenWidth, screenHeight);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                ImageHelper.drawImage(g, drawToA ? offscreenA : offscreenB, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The buffer just shown becomes the source for the next frame.
                drawToA = !drawToA;
                // Layers other than the focus layer are drawn straight to the screen each frame,
                // over the buffered image.
                if (!gameBackground.equals("TRUE"))
                {
                    TileLayer topLayer = layers[0];
                    short savedScrollY = topLayer.scrollY;
                    for (byte b = 0; b < topLayerCopies; b++)
                    {
                        topLayer.scrollY -= topLayer.rowCount * 16;
                        topLayer.drawLayer(g);
                    }
                    topLayer.scrollY = savedScrollY;
                    for (byte b = 0; b < layerCount; b++)
                    {
                        if (layers[b] != focusLayer)
                        {
                            layers[b].drawLayer(g);
                        }
                    }
                }
                // Actors are drawn after the layers, the player last.
                if (boss != null)
                {
                    boss.paint(g);
                    boss.drawHealth(g);
                }
                for (byte b = 0; b < enemyCount; b++)
                {
                    enemies[b].paint(g);
                }
                for (byte b = 0; b < 5; b++)
                {
                    PlayerActor bullet = bullets[b];
                    if (bullet != null)
                    {
                        if (bullet.isVisible())
                        {
                            bullet.paint(g);
                        }
                        else
                        {
                            // A projectile that is no longer visible gets state 99, freeing its
                            // slot.
                            bullet.state = 99;
                        }
                    }
                }
                for (byte b = 0; b < itemCount; b++)
                {
                    try
                    {
                        // Errors while drawing an item are swallowed so the rest of the frame
                        // still draws.
                        items[b].paint(g);
                    }
                    catch (Exception ex)
                    {
                    }
                }
                for (byte b = 0; b < 5; b++)
                {
                    Actor bonus = bonusSlots[b];
                    if (bonus != null)
                    {
                        if (bonus.isVisible())
                        {
                            bonus.paint(g);
                        }
                        else
                        {
                            bonus.state = 99;
                        }
                    }
                }
                player.paint(g);
                if (player.state == 32 && player.extraLives != 0)
                {
                    int panelWidth = font.stringWidth(texts[45]) + 16;
                    drawPanel(g, centerX - (panelWidth >> 1), screenHeight - 48, panelWidth, font.getHeight() + 12);
                    drawOutlineText(g, texts[45], centerX, screenHeight - 48 + 6, Graphics.HCENTER | Graphics.TOP);
                }
                // Full hearts, then the partial heart and the empty containers
                byte heart = 0;
                // Full hearts occupy 9 px slots from x 4.
                while (heart < player.hearts)
                {
                    g.setClip(4 + 9 * heart, 4, 9, 9);
                    ImageHelper.drawImage(g, images[heartIcon], 4 + 9 * heart, 4, Graphics.TOP | Graphics.LEFT);
                    heart++;
                }
                g.setClip(4 + 9 * heart, 4, 9, 9);
                // The heart image is a strip of 9 px frames; drawing it k * 9 px further left
                // inside a 9x9 clip shows frame k. The slot after the full hearts shows frame 2 -
                // heartFill, and each later slot up to index maxHearts shows frame 2. Example:
                // heartFill 1 shows frame 1 in that slot.
                int heartX = 4 + 9 * heart - (2 - player.heartFill) * 9;
                while (true)
                {
                    ImageHelper.drawImage(g, images[heartIcon], heartX, 4, Graphics.TOP | Graphics.LEFT);
                    if (++heart >= player.maxHearts + 1)
                    {
                        break;
                    }
                    g.setClip(4 + 9 * heart, 4, 9, 9);
                    heartX = 4 + 9 * (heart - 2);
                }
                if (worldId != 9)
                {
                    if (player.extraLives > 0)
                    {
                        g.setClip(screenWidth - 40, 0, 40, 16);
                        ImageHelper.drawImage(g, images[coinIcon], screenWidth - 40, 1, Graphics.TOP | Graphics.LEFT);
                        // The number shown is extraLives - 1, next to the coin icon.
                        drawOutlineText(g, new StringBuffer("x ").append(player.extraLives - 1).toString(), screenWidth - 4, 1, Graphics.TOP | Graphics.RIGHT);
                    }
                    // Score at the bottom right, clipped to the right half.
                    g.setClip(centerX, screenHeight - 16, centerX, 16);
                    drawOutlineText(g, String.valueOf(score), screenWidth - 4, screenHeight - 15 - 1, Graphics.TOP | Graphics.RIGHT);
                }
                if (worldId == 9)
                {
                    if (stageId == 4)
                    {
                        if (collectedCount >= 10)
                        {
                            int panelWidth = font.stringWidth(texts[23]) + 16;
                            drawPanel(g, centerX - (panelWidth >> 1), centerY, panelWidth, font.getHeight() + 12);
                            drawOutlineText(g, texts[23], centerX, centerY + 6, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.setClip(screenWidth - 40, 1, 15, 16);
                        // Challenge stage 4 shows the keys still needed, 10 - collectedCount, and
                        // a texts[23] panel once 10 are collected.
                        ImageHelper.drawImage(g, images[keyIcon], screenWidth - 40, 1, Graphics.TOP | Graphics.LEFT);
                        g.setClip(screenWidth - 24, 0, 32, 16);
                        drawOutlineText(g, new StringBuffer("x ").append(10 - collectedCount).toString(), screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
                    }
                    g.setClip(1, screenHeight - 4 - (font.getHeight() >> 1), 8, 8);
                    if (hudIcon != -1)
                    {
                        // Drawing hudIcon at x -71 in an 8 x 8 clip at x 1 shows columns 72 to 79
                        // of the image beside the timer.
                        ImageHelper.drawImage(g, images[hudIcon], -71, screenHeight - 4 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    // The timer prints as mm:ss, like the result screen.
                    int minutes = elapsedSeconds / 60;
                    int seconds = elapsedSeconds % 60;
                    g.setClip(0, screenHeight - 16, centerX, 16);
                    drawOutlineText(g,
                            new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes)
                            .append(seconds < 10 ? ":0" : ":").append(seconds).toString(), 12, screenHeight - 15, Graphics.TOP | Graphics.LEFT);
                }
                if (currentState == 18)
                {
                    drawHint(g);
                }
                break;
            }
            case 8:
                drawWorld(g);
                drawHint(g);
                break;
            case 11:
            case 15:
            case 16:
            case 17:
            {
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                drawOutlineText(g, texts[titleText], centerX, 4, Graphics.HCENTER | Graphics.TOP);
                // The panel counts one row more than the lines, up to 8 rows.
                int panelHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 16;
                drawPanel(g, 8, menuY - 8, screenWidth - 16, panelHeight);
                for (byte b = 0; b < menuItemCount; b++)
                {
                    int lineY;
                    // Lines outside the panel band are skipped.
                    if ((lineY = menuScrollOffset + menuY + b * 16) >= menuY - 16 && lineY < menuY + panelHeight)
                    {
                        drawOutlineText(g, texts[menuTextBase + b], centerX, lineY, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                if (currentState == 11)
                {
                    // The closing screen shows the player in state 4 at the bottom left.
                    player.state = 4;
                    player.facing = 1;
                    player.animate();
                    player.paintAt(g, 16, screenHeight - 60);
                }
                break;
            }
            case 12:
            case 13:
            {
                drawWorld(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                drawOutlineText(g, texts[titleText], centerX, 4, Graphics.HCENTER | Graphics.TOP);
                int panelHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 16;
                drawPanel(g, 9, menuY - 8, screenWidth - 32 + 14, panelHeight);
                int lineY = 0;
                for (byte b = 0; b < menuItemCount; b++)
                {
                    if ((lineY = menuScrollOffset + menuY + b * 16) >= menuY - 16 && lineY < menuY + panelHeight)
                    {
                        String line;
                        // In this case the test reduces to b != menuItemCount - 1: the extra last
                        // row draws only line breaks.
                        if (currentState != 13 && currentState != 12 || b != menuItemCount - 1)
                        {
                            line = menuLabels[menuTextBase + b];
                        }
                        else
                        {
                            line = "\n\n\n\n\n";
                        }
                        drawOutlineText(g, line, centerX, lineY, Graphics.HCENTER | Graphics.TOP);
                    }
                }
                // Stop scrolling once the last line is visible
                if (lineY < menuY + panelHeight && menuScrollSpeed < 0)
                {
                    menuScrollSpeed = 0;
                }
                break;
            }
            case 25:
                if (introDirty)
                {
                    g.setColor(6737151);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Intro step 7 draws its image through GraphicsFactory.wrapGraphics and
                    // drawImageWrapped with flag 8192; other steps draw it plainly.
                    if (introIndex == 7)
                    {
                        try
                        {
                            ImageDrawer transformGraphics = GraphicsFactory.wrapGraphics(g);
                            ImageHelper.drawImageWrapped(transformGraphics, introImages[introFrames[introIndex]], 0, 0, Graphics.TOP | Graphics.LEFT, 8192);
                        }
                        catch (Exception ex)
                        {
                            System.out.println(new StringBuffer().append("wtf here? ").append(ex).toString());
                        }
                    }
                    else
                    {
                        ImageHelper.drawImage(g, introImages[introFrames[introIndex]], 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    introDirty = false;
                }
                break;
            case 27:
            {
                // Up to 8 rows of text plus one.
                int textHeight = (menuItemCount + 1 > 8 ? 8 : menuItemCount + 1) * 16;
                if (sceneTextShown)
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    ImageHelper.drawImage(g, background, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The panel grows by twice the arrow image height to fit the arrows below the
                    // text.
                    drawPanel(g, 0, menuY - 16, screenWidth, textHeight + ImageHelper.imageHeight(images[loadingTick]) * 2);
                    ImageHelper.drawImage(g, images[loadingTick], screenWidth / 2, menuY - 16 + textHeight, Graphics.HCENTER | Graphics.TOP);
                    int lineY = 0;
                    for (byte b = 0; b < menuItemCount; b++)
                    {
                        if ((lineY = menuScrollOffset + menuY + b * 16) >= menuY - 16 && lineY < menuY + textHeight)
                        {
                            // Lines draw 20 px above the shared lineY.
                            drawOutlineText(g, menuLabels[b], centerX - 3, lineY - 16 - 4, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    if (lineY < menuY + textHeight && menuScrollSpeed < 0)
                    {
                        menuScrollSpeed = 0;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The "/cbb1" image goes to the bottom left, except in scene 8; other scene
                    // images go to the bottom right.
                    Image sceneImage = images[sceneImages[sceneNumber - 1]];
                    if (sceneImages[sceneNumber - 1] != loadImage("/cbb1"))
                    {
                        ImageHelper.drawImage(g, sceneImage, screenWidth - ImageHelper.imageWidth(sceneImage), screenHeight - ImageHelper.imageHeight(sceneImage), Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (sceneNumber != 8)
                    {
                        ImageHelper.drawImage(g, sceneImage, 0, screenHeight - ImageHelper.imageHeight(sceneImage), Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                }
                // Reached only before the first scene text has been loaded.
                System.out.println("coffee break text failed");
                break;
            }
            case 28:
                fillScreen(g, 8106495);
                g.setColor(0);
                // Remainders 0, 1 and 2 show two, one and three dots.
                if (loadingTick % 3 == 0)
                {
                    g.drawString("Loading..", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                if (loadingTick % 3 == 1)
                {
                    g.drawString("Loading.", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                    break;
                }
                if (loadingTick % 3 == 2)
                {
                    g.drawString("Loading...", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            // The leave confirmation over black.
            case 102:
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawHint(g);
                break;
            default:
                break;
        }

        // Soft key labels
        g.setClip(0, screenHeight - 16, screenWidth, 16);
        g.setColor(0);

        // Index 31 or a null text hides the label.
        if (texts[hudLeftText] != null && hudLeftText != 31)
        {
            int textWidth = font.stringWidth(texts[hudLeftText]) + 2;
            // The left label panel starts 6 px off-screen so its left edge is hidden.
            drawPanel(g, -6, screenHeight - font.getHeight() - 6, textWidth + 10, font.getHeight() + 14);
            drawOutlineText(g, texts[hudLeftText], 2, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (texts[hudRightText] != null && hudRightText != 31)
        {
            int textWidth = font.stringWidth(texts[hudRightText]) + 2;
            drawPanel(g, screenWidth - textWidth - 4, screenHeight - font.getHeight() - 6, textWidth + 10, font.getHeight() + 14);
            drawOutlineText(g, texts[hudRightText], screenWidth - 2, screenHeight - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Centres a panel a little above mid-screen with texts[helpText]; pause, the confirmations and
     * the new-game screen use it.
     */
    private final void drawHint(Graphics g)
    {
        int panelWidth = font.stringWidth(texts[helpText]) + 16;
        drawPanel(g, centerX - (panelWidth >> 1), centerY - 16 + 2, panelWidth, font.getHeight() + 12);
        drawOutlineText(g, texts[helpText], centerX, centerY - 16 + 6, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the text in colour 0 at x, y, then again in colour 16777215 one pixel up and left, and
     * leaves the second colour set.
     */
    private static void drawOutlineText(Graphics g, String text, int x, int y, int anchor)
    {
        g.setColor(0);
        g.drawString(text, x, y, anchor);
        g.setColor(16777215);
        g.drawString(text, x - 1, y - 1, anchor);
    }

    /**
     * Called on the event thread: remaps device codes, updates the mash counter, stores lastKey
     * and adds the pressed direction or fire bit to keyFlags for updateInputState.
     */
    public final void keyPressed(int keyRaw)
    {
        // Codes 6 and -6 become KEY_NUM8 before the next test, so only 21 and -21 end up as -6; 10
        // and -10 become KEY_NUM5, and 22 and -22 become -7.
        if (keyRaw == 6 || keyRaw == -6)
        {
            keyRaw = KEY_NUM8;
        }
        if (keyRaw == 21 || keyRaw == -21)
        {
            keyRaw = -6;
        }
        if (Math.abs(keyRaw) == 10)
        {
            keyRaw = KEY_NUM5;
        }
        if (Math.abs(keyRaw) == 22)
        {
            keyRaw = -7;
        }
        if (keyRaw == KEY_NUM9 && "ON".equals(midlet.getAppProperty("Cheat")))
        {
            cheatEnabled = true;
        }

        // Mashing keys frees the player when stuck
        if (lastKey != keyRaw && mashesLeft != 0)
        {
            // Only a key different from the last one counts, so repeating one key does not free
            // the player.
            mashesLeft -= 1;
            if (mashesLeft == 0)
            {
                player.following = false;
                player.pendingDir = player.facing;
                player.hitTimer = 60;
                player.setState((byte)10);
            }
        }

        lastKey = keyRaw;
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyRaw);
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append(" err4 ").append(ex).toString());
        }
        // Soft keys set no movement bits.
        if (lastKey == -6 || lastKey == -7)
        {
            gameAction = 0;
        }

        int heldFlags = 0;
        int newKeyFlag = 0;
        switch (gameAction)
        {
            case UP:
                heldFlags = keyFlags;
                newKeyFlag = 4;
                break;
            case LEFT:
                heldFlags = keyFlags;
                newKeyFlag = 1;
                break;
            case RIGHT:
                heldFlags = keyFlags;
                newKeyFlag = 2;
                break;
            case DOWN:
                heldFlags = keyFlags;
                newKeyFlag = 16;
                break;
            case FIRE:
                heldFlags = keyFlags;
                newKeyFlag = 8;
                break;
            default:
                switch (lastKey)
                {
                    case KEY_NUM1:
                        // Keys 1 and 3 add the left or right bit along with up; 2 gives up, 5 fire
                        // and 8 down.
                        keyFlags |= 1;
                        heldFlags = keyFlags;
                        newKeyFlag = 4;
                        break;
                    case KEY_NUM2:
                        heldFlags = keyFlags;
                        newKeyFlag = 4;
                        break;
                    case KEY_NUM3:
                        keyFlags |= 2;
                        heldFlags = keyFlags;
                        newKeyFlag = 4;
                        break;
                    case KEY_NUM5:
                        heldFlags = keyFlags;
                        newKeyFlag = 8;
                        break;
                    case KEY_NUM8:
                        heldFlags = keyFlags;
                        newKeyFlag = 16;
                        break;
                    default:
                        // Other keys leave keyFlags unchanged.
                        return;
                }
                break;
        }
        // New bits are OR-ed onto those already held.
        keyFlags = heldFlags | newKeyFlag;
    }

    /**
     * Opens the leave confirmation (102) over the level by setting both state codes.
     */
    private static void confirmLeaveStage()
    {
        currentState = 102;
        nextState = currentState;
        setHudLeft((byte)27);
        setHudRight((byte)28);
        helpText = 19;
    }

    /**
     * Clears the released key's bit, always clears fire, and sets lastKey back to 0.
     */
    public final void keyReleased(int keyCode)
    {
        // lastKey ends as 0 on every path, so a press released before the game thread's next frame
        // is not seen through lastKey.
        lastKey = keyCode;
        int gameAction = 0;
        try
        {
            gameAction = getGameAction(keyCode);
            if (player != null && player.state == 10)
            {
                // Any key release, not only fire, ends the jump's boosts while the player is in state 10.
                player.streak = player.maxStreak;
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append(" err5 ").append(ex).toString());
        }

        if (lastKey == -6 || lastKey == -7)
        {
            lastKey = 0;
        }

        int heldFlags = 0;
        int releaseMask = 0;
        switch (gameAction)
        {
            case UP:
                heldFlags = keyFlags;
                // The masks are the complements of the bits: -5 is ~4, -2 ~1, -3 ~2, -17 ~16 and
                // -9 ~8.
                releaseMask = -5;
                break;
            case LEFT:
                heldFlags = keyFlags;
                releaseMask = -2;
                break;
            case RIGHT:
                heldFlags = keyFlags;
                releaseMask = -3;
                break;
            case DOWN:
                heldFlags = keyFlags;
                releaseMask = -17;
                break;
            case FIRE:
                heldFlags = keyFlags;
                releaseMask = -9;
                break;
            default:
                switch (lastKey)
                {
                    case KEY_NUM1:
                        // Releasing 1 or 3 clears their side bit and then up.
                        keyFlags &= ~1;
                        heldFlags = keyFlags;
                        releaseMask = -5;
                        break;
                    case KEY_NUM2:
                        heldFlags = keyFlags;
                        releaseMask = -5;
                        break;
                    case KEY_NUM3:
                        keyFlags &= ~2;
                        heldFlags = keyFlags;
                        releaseMask = -5;
                        break;
                    case KEY_NUM5:
                        heldFlags = keyFlags;
                        releaseMask = -9;
                        break;
                    case KEY_NUM8:
                        heldFlags = keyFlags;
                        releaseMask = -17;
                        break;
                    default:
                        keyFlags &= ~8;
                        lastKey = 0;
                        return;
                }
                break;
        }
        keyFlags = heldFlags & releaseMask;
        keyFlags &= ~8;
        lastKey = 0;
    }

    /**
     * On return to the main menu the menu music restarts; running is set again.
     */
    public final void showNotify()
    {
        if (currentState == 4)
        {
            setMusicState((byte)0);
        }
        running = true;
    }

    /**
     * Makes the next paint draw.
     */
    public final void hideNotify()
    {
        needsPaint = true;
    }

    /**
     * Loads the intro: "/opmov" is parsed with mode 2 and timeRecords is then read, images
     * "/1.png" to "/15.png" fill introImages, and each record gives a frame number and a display
     * time. Failures per image or record are printed and skipped.
     */
    private void loadIntroMovie()
    {
        dataStore = new ResourceHelper();
        ResourceHelper.parseTextLines(dataStore.readResourceBytes("/opmov"), 2);
        for (int i = 0; i < 15; ++i)
        {
            try
            {
                introImages[i] = ImageHelper.loadImage(new StringBuffer().append("/").append(i + 1).append(".png").toString());
            }
            catch (Exception ex)
            {
                System.out.println(new StringBuffer().append("wtf you do? ").append(ex).toString());
            }
        }

        // Each record holds a frame number and the time it is shown
        for (int i = 0; i < timeRecords.length; ++i)
        {
            try
            {
                // Characters from index 3 on give the display time in ms; character 2 is skipped.
                introTimes[i] = Long.parseLong(timeRecords[i].substring(3, timeRecords[i].length()));
            }
            catch (Exception ex)
            {
                System.out.println(new StringBuffer().append("wtf do you?").append(ex).toString());
            }
            try
            {
                // The first two characters index introImages, so frame 0 is "/1.png" and a record
                // starting "04" shows "/5.png".
                introFrames[i] = Integer.parseInt(timeRecords[i].substring(0, 2));
            }
            catch (Exception ex)
            {
                System.out.println(new StringBuffer().append("wtf?").append(ex).toString());
            }
        }

        // Starts the clock of the first step.
        introStartMillis = System.currentTimeMillis();
    }
}
