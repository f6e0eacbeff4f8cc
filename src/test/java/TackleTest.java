/*
 * JUnit tests that drive one shared game through the Device harness, starting it once and waiting
 * until it reports state 1. Tests run in name order and share that game, so each relies on the
 * previous one leaving it running; test4 exits and must come last. Most tests go through paused,
 * which opens the pause menu, runs a setup that rewrites the actor and ball arrays, then resumes
 * and waits out any transition.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tackle game; each test sets the field up while the game is paused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TackleTest {
    /**
     * Set once in start and read by every test and helper.
     */
    private static PlayScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Device.start(Device.RIGHT_SOFT);
        Device.startGame(0, 2);
        game = Device.game("tackleHelper");
        Device.press(Device.FIRE);
        // The tests then treat state 1 as the player running.
        Device.waitFor("the run", () -> !PlayScreen.infoPanelOpen && state() == 1);
    }

    private static int state() {
        return Device.getInt(game, "state");
    }

    private interface Setup {
        void run() throws Exception;
    }

    /** Pauses the game, sets it up and lets it run on. */
    private static void paused(Setup setup) throws Exception {
        // Waiting for state 1 first keeps the setup from landing in a knock-down or transition.
        Device.waitFor("the player to run", () -> state() == 1);
        Device.keys(Device.RIGHT_SOFT);
        assertTrue(PlayScreen.menuOpen);
        setup.run();
        Device.press(Device.RIGHT_SOFT);
        // Resuming can start a transition, so waiting for it to end stops the next step from
        // landing mid-transition.
        Device.waitFor("the game to go on", () -> !PlayScreen.isTransitioning());
    }

    private static int[][] actors() {
        return (int[][]) Device.get(game, "actors");
    }

    private static int[][] balls() {
        return (int[][]) Device.get(game, "ballStates");
    }

    /** Puts girl i at x, y, with her ball at her feet when she has one; the others far ahead. */
    private static void girl(int i, int x, int y, boolean ball) {
        for (int other = 0; other < actors().length; other++) {
            // Each other girl is moved 1000 past offsetX with a ball flag of 1, out of the test's
            // way.
            actors()[other] = new int[] {0, 0, game.offsetX + 1000, 0, 1, 15};
        }
        actors()[i] = new int[] {0, 0, x, y, ball ? 1 : 0, 15};
        // The ball sits 2 left of and 22 below the girl: a girl at (100, 50) gets her ball at (98,
        // 72), the offset test3 checks.
        balls()[i] = new int[] {0, x - 2, y + 22, 0};
    }

    @Test
    public void test1KickingAGirlsBallAwayScores() throws Exception {
        // Girl 0 stands 32 ahead of and 2 above the player, holding her ball.
        paused(() -> girl(0, Device.getInt(game, "playerX") + 32, Device.getInt(game, "playerY") - 2, true));
        Device.press(Device.FIRE);
        Device.waitFor("the kick", () -> PlayScreen.score > 0, 3000);
        assertEquals(2, actors()[0][4]);
    }

    @Test
    public void test2RunningIntoAGirlWithoutABallCostsALife() throws Exception {
        int lives = Device.getInt(game, "lives");
        paused(() -> girl(0, Device.getInt(game, "playerX") + 4, Device.getInt(game, "playerY"), false));
        Device.waitFor("the girl to knock the player down", () -> state() == 4, 3000);
        assertEquals(lives - 1, Device.getInt(game, "lives"));
        // Pressing fire once the timer turns negative gets the player up, so test3 starts with a
        // running player.
        Device.waitFor("the retry message", () -> Device.getInt(game, "timer") < 0);
        Device.press(Device.FIRE);
        Device.waitFor("the player to get up", () -> state() == 1);
    }

    @Test
    public void test3EachGirlKeepsHerBallWhenANewGirlJoins() throws Exception {
        paused(() -> {
            int stage = Device.getInt(game, "stage");
            // With stageLength 500 and stage 1, offsetX becomes 500 * 3 - 1 = 1499, one unit short
            // of where test3 waits for a fifth actor.
            game.offsetX = Device.getInt(game, "stageLength") * (1 + stage * 2) - 1;
            Device.set(game, "playerX", game.offsetX);
            for (int i = 0; i < 4; i++) {
                actors()[i] = new int[] {0, 0, game.offsetX + 100 + 20 * i, 140 - 20 * i, 1, 15};
                balls()[i] = new int[] {0, game.offsetX + 98 + 20 * i, 162 - 20 * i, 0};
            }
        });
        Device.waitFor("the new girl", () -> actors().length == 5, 3000);
        // Pausing again freezes positions while they are compared.
        Device.keys(Device.RIGHT_SOFT);
        for (int i = 0; i < actors().length; i++) {
            // Only girls whose slot 4 is 1 are checked.
            if (actors()[i][4] == 1) {
                assertEquals("girl " + i, actors()[i][3] + 22, balls()[i][2]);
            }
        }
        Device.keys(Device.RIGHT_SOFT);
    }

    @Test
    public void test4PauseMenuExitReturnsToTheMenu() throws Exception {
        // Right soft opens the pause menu, down moves to the next entry and fire picks it.
        Device.keys(Device.RIGHT_SOFT, Device.DOWN, Device.FIRE);
        Device.waitFor("the menu", () -> Device.menu().running);
        assertFalse(game.running);
    }
}
