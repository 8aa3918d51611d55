/*
 * Each test calls one rule directly and checks its effect: setState's locked states;
 * adjustHealth's steps for hearts, containers and tries; enemy and boss contact; isInRange; tile
 * and wall effects in move; and saveProgress filling BRScores. The setup pauses the MIDlet once.
 * The @Before method resets the single shared player to standing with two full hearts and three
 * tries, so tests may change it freely. Tests that change the canvas's stage or state fields
 * restore them at their end; levelEnding is cleared by the reset instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on stage 1-2's actors and tiles while the game loop is
 * paused by the host.
 */
public class PlayRulesTest
{
    /**
     * Shared by every test: the canvas and its player from the continued stage 1-2.
     */
    private static BonksGameCanvas game;
    private static Runner player;

    @BeforeClass
    public static void pausedInStageOneTwo() throws Exception
    {
        GameHost.continueAt(1, 2);
        game = GameHost.game();
        player = game.player;
        // Pausing the MIDlet stops the game loop, so actors change only when a test calls them;
        // the 300 ms sleep gives the loop time to stop first.
        BonksGameCanvas.midlet.pauseApp();
        Thread.sleep(300);
    }

    @Before
    public void standing() throws Exception
    {
        // Runs before every test, because each test leaves the one shared player in another state,
        // mode, position or health.
        player.state = 2;
        player.mode = 0;
        player.hitTimer = 0;
        player.following = false;
        player.clearHorizontal();
        player.clearVertical();
        player.hearts = player.maxHearts = 2;
        player.heartFill = 2;
        player.extraLives = 3;
        BonksGameCanvas.levelEnding = false;
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found here.
     */
    private static void setPrivate(Object target, String name, Object value) throws Exception
    {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void setStateRefusesToLeaveTheCollectAndDeathStatesButByTheirNext()
    {
        // State 22 is left only by setState(24), and state 30 only by setState(32); the requests
        // for 2 and 28 are ignored.
        player.state = 22;
        player.setState((byte)2);
        assertEquals(22, player.state);
        player.setState((byte)24);
        assertEquals(24, player.state);
        player.state = 30;
        player.setState((byte)28);
        assertEquals(30, player.state);
        player.setState((byte)32);
        assertEquals(32, player.state);
    }

    @Test
    public void adjustHealthStepsHeartsAndSpendsATryAtTheLast()
    {
        player.hearts = 0;
        player.heartFill = 0;
        // Each pair is hearts and heartFill after one +1 step. The fill climbs to 2, then rolls
        // into the next heart at 1, and the last step shows the cap at maxHearts 2.
        int[][] up = {{0, 1}, {0, 2}, {1, 1}, {1, 2}, {2, 1}, {2, 2}, {2, 2}};
        for (int[] step : up)
        {
            player.adjustHealth((byte)1);
            assertEquals(step[0], player.hearts);
            assertEquals(step[1], player.heartFill);
        }
        player.hearts = 1;
        player.heartFill = 1;
        // Kind 2 takes half a heart: hearts 1 fill 1 goes to fill 0, then to hearts 0 fill 1. The
        // next loss spends a try (3 to 2), sets the dying state 30 and raises levelEnding.
        player.adjustHealth((byte)2);
        assertEquals(0, player.heartFill);
        player.adjustHealth((byte)2);
        assertEquals(0, player.hearts);
        assertEquals(1, player.heartFill);
        player.adjustHealth((byte)2);
        assertEquals(2, player.extraLives);
        assertEquals(30, player.state);
        assertTrue(BonksGameCanvas.levelEnding);
        // without tries nothing more happens
        player.state = 2;
        player.extraLives = 0;
        player.heartFill = 1;
        player.adjustHealth((byte)2);
        player.adjustHealth((byte)2);
        assertEquals(2, player.state);
        // more heart containers up to 6, and extra tries
        player.maxHearts = 5;
        player.hearts = 5;
        player.adjustHealth((byte)3);
        assertEquals(6, player.maxHearts);
        assertEquals(6, player.hearts);
        player.adjustHealth((byte)3);
        assertEquals(6, player.maxHearts);
        byte most = player.maxExtraLives;
        player.extraLives = most;
        // Kind 4 adds a try even at maxExtraLives, and the limit rises with it.
        player.adjustHealth((byte)4);
        assertEquals(most + 1, player.extraLives);
        assertEquals(most + 1, player.maxExtraLives);
    }

    @Test
    public void enemiesTakeHitsUntilKnockedOutAndHurtAPlayerTheyTouch() throws Exception
    {
        // The stage's first enemy is reset to state 0 with no hits, and given the focus layer and
        // fixed sizes, so contact depends only on the positions set below.
        PlayerActor enemy = (PlayerActor)GameHost.actors("enemies")[0];
        enemy.state = 0;
        enemy.hitCount = 0;
        enemy.level = BonksGameCanvas.focusLayer;
        enemy.width = 24;
        enemy.height = 24;
        player.width = 18;
        player.height = 28;
        // The 18-px-wide player stands 18 px left of the enemy, facing right (1) in the headbutt
        // state 8, so the enemy takes one hit and goes to state 10.
        player.posX = enemy.posX - (18 << 16);
        player.posY = enemy.posY;
        player.facing = 1;
        player.state = 8;
        enemy.update();
        assertEquals(1, enemy.hitCount);
        assertEquals(10, enemy.state);
        // a headbutt facing away hurts the player instead
        setPrivate(enemy, "stateTimer", (byte)0);
        enemy.state = 0;
        // Now the enemy is 10 px to the player's left while the player still faces right, so the
        // touch puts the player in the hurt state 28.
        enemy.posX = player.posX - (10 << 16);
        enemy.posY = player.posY;
        enemy.fallSpeed = 0;
        enemy.update();
        assertEquals(28, player.state);
        // the last hit launches it for score
        player.state = 8;
        player.hitTimer = 0;
        // The enemy is now 18 px to the right, in front of the headbutt. Its second hit is the
        // last one, giving state 4 and 10 points.
        enemy.posX = player.posX + (18 << 16);
        enemy.posY = player.posY;
        enemy.fallSpeed = 0;
        int score = GameHost.score();
        enemy.update();
        assertEquals(2, enemy.hitCount);
        assertEquals(4, enemy.state);
        assertEquals(score + 10, GameHost.score());
    }

    @Test
    public void anExitIsInRangeWithinSixteenPixelsBeforeAndTheSizeAfter()
    {
        player.width = 18;
        player.height = 28;
        Target exit = new Target(player);
        // Each case is an x and y offset in pixels and whether it is in range. With the player 18
        // by 28, x from -15 to 17 and y from -15 to 27 are in range, so 18, -16, 28 and -16 fall
        // just outside.
        int[][] cases = {{17, 0, 1}, {18, 0, 0}, {-15, 0, 1}, {-16, 0, 0}, {0, 27, 1}, {0, 28, 0}, {0, -15, 1}, {0, -16, 0}};
        for (int[] c : cases)
        {
            exit.targetX = player.posX + (c[0] << 16);
            exit.targetY = player.posY + (c[1] << 16);
            assertEquals(c[0] + "," + c[1], c[2] == 1, exit.isInRange());
        }
    }

    /** Puts the boss at column 30 of row 9 and the player at the given pixels from it, then updates it. */
    private static void meet(BossActor boss, int dx, int dy)
    {
        // * binds before <<, so this is pixel 480 in 16.16 fixed point.
        boss.posX = 30 * 16 << 16;
        boss.posY = 9 * 16 << 16;
        player.posX = boss.posX + (dx << 16);
        player.posY = boss.posY + (dy << 16);
        boss.update();
    }

    @Test
    public void theBossIsHurtByADiveOnItsBodyOncePerCooldownAndItsAttackBoxHurts() throws Exception
    {
        // The new boss is attached to game.boss for this test only, and the finally block detaches
        // it so later tests see no boss.
        BossActor boss = new BossActor(15, game);
        game.boss = boss;
        try
        {
            boss.width = 60;
            boss.height = 72;
            boss.heading = -1;
            player.width = 18;
            player.height = 28;
            player.state = 18;
            // A dive (state 18) 20 px right of and 40 px above the boss counts as one hit. It sets
            // cooldown 60 and sends the player into the rising state 10.
            meet(boss, 20, -40);
            assertEquals(1, boss.hitCount);
            assertEquals(60, boss.cooldown);
            assertEquals(10, player.state);
            player.state = 18;
            // The same dive while the cooldown runs leaves hitCount at 1.
            meet(boss, 20, -40);
            assertEquals(1, boss.hitCount);
            // the attack box, low on the boss, hurts a player beside it
            boss.cooldown = 0;
            player.state = 2;
            player.hitTimer = 0;
            // With the cooldown at 0, a standing player 10 px to the boss's left at its height is
            // in the attack box and is hurt into state 28.
            meet(boss, -10, 0);
            assertEquals(28, player.state);
        }
        finally
        {
            game.boss = null;
        }
    }

    @Test
    public void tilesUnderTheFeetHurtBounceMarkAndRestart() throws Exception
    {
        // The player is placed on row 9 at each column, and move(1) applies the tile under the
        // feet. Column 12's spikes hurt (state 28) and snap y to row 9, and column 22 bounces the
        // player into state 10. Column 60 sets onSpecialTile, and column 5 clears it. standing()
        // restores state 2 and full health between cases.
        player.level = BonksGameCanvas.focusLayer;
        player.width = 18;
        player.height = 28;
        GameHost.place(12, 9);
        player.move(1);
        assertEquals(28, player.state);
        assertEquals(9 * 16 << 16, player.posY);
        standing();
        GameHost.place(22, 9);
        player.move(1);
        assertEquals(10, player.state);
        standing();
        GameHost.place(60, 9);
        player.move(1);
        assertTrue(player.onSpecialTile);
        GameHost.place(5, 9);
        player.move(1);
        assertFalse(player.onSpecialTile);
        // off the map everything reads as air
        GameHost.place(5, 40);
        player.move(1);
        assertTrue(player.grounded);
        byte current = BonksGameCanvas.currentState;
        // Column 31 ends the stage: move requests state 7 through state 6 with stateReady false,
        // the same loading window NewGameTest waits on.
        GameHost.place(31, 9);
        player.move(1);
        assertEquals(7, BonksGameCanvas.nextState);
        assertEquals(6, BonksGameCanvas.currentState);
        assertFalse(BonksGameCanvas.stateReady);
        // The three fields are put back by hand, so the paused canvas and later tests see the
        // state from before.
        BonksGameCanvas.currentState = current;
        BonksGameCanvas.nextState = current;
        BonksGameCanvas.stateReady = true;
    }

    @Test
    public void wallsStopTheSideAndTurnAClingingPlayer() throws Exception
    {
        player.level = BonksGameCanvas.focusLayer;
        player.width = 18;
        player.height = 28;
        // the wall tile at column 40: stopped and snapped against it
        player.posX = (40 * 16 - 17) << 16;
        player.posY = 9 * 16 << 16;
        player.facing = 1;
        player.heading = 1;
        assertTrue(player.move(4));
        assertEquals(1, player.adjacentCount);
        assertEquals((40 * 16 - 17) << 16, player.posX);
        assertEquals(-1, player.heading);
        // clinging (34) to the left against a wall tile 9 starts the move around it (40)
        player.state = 34;
        player.posX = 57 * 16 << 16;
        player.heading = 0;
        player.facing = 0;
        player.move(4);
        assertEquals(40, player.state);
        assertEquals(0, player.turnDir);
    }

    @Test
    public void saveProgressKeepsTheScoreTableSortedAndTheBestChallengeTimes() throws Exception
    {
        // saveProgress is private and score is a private static field, so both are reached by
        // reflection; set(null, ...) works only because score is static.
        Method save = BonksGameCanvas.class.getDeclaredMethod("saveProgress");
        save.setAccessible(true);
        Field score = BonksGameCanvas.class.getDeclaredField("score");
        score.setAccessible(true);
        // World, stage and nextState are kept so the end of the test can restore them.
        byte world = BonksGameCanvas.worldId, stage = BonksGameCanvas.stageId, next = BonksGameCanvas.nextState;
        ScoreTablesTest.storeScores(900, 500, 300, 100);
        // deleteAllRecords removes BR but not BRScores, as the expected table below shows.
        ResourceHelper.deleteAllRecords();
        // With nextState 11, a score of 600 is inserted into the sorted table and pushes 100 out,
        // leaving 900, 600, 500, 300. No BR record is written.
        BonksGameCanvas.nextState = 11;
        score.set(null, 600);
        save.invoke(game);
        byte[] table = ResourceHelper.loadRecord("BRScores");
        int[] expected = {900, 600, 500, 300};
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], ResourceHelper.readIntLE(table, i * 4));
        assertEquals(null, ResourceHelper.loadRecord("BR"));
        // 50 is below all four entries, so the last one stays 300.
        score.set(null, 50);
        save.invoke(game);
        assertEquals(300, ResourceHelper.readIntLE(ResourceHelper.loadRecord("BRScores"), 12));

        // In challenge 9-2 with nextState 17, the time goes to byte offset 20, the second
        // challenge's slot, which keeps the lowest value. 40 is stored, 50 leaves 40, and 30
        // replaces it.
        BonksGameCanvas.worldId = 9;
        BonksGameCanvas.stageId = 2;
        BonksGameCanvas.nextState = 17;
        int[][] times = {{40, 40}, {50, 40}, {30, 30}};
        for (int[] t : times)
        {
            BonksGameCanvas.elapsedSeconds = t[0];
            save.invoke(game);
            assertEquals(t[1], ResourceHelper.readIntLE(ResourceHelper.loadRecord("BRScores"), 20));
        }
        assertEquals(null, ResourceHelper.loadRecord("BR"));
        BonksGameCanvas.worldId = world;
        BonksGameCanvas.stageId = stage;
        BonksGameCanvas.nextState = next;
    }
}
