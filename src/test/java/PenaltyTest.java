/*
 * Plays the penalty game with the keys a device would send. It scores one goal aimed away from the
 * keeper, then loses three shots, reaches game over and enters a name. Finally it reloads the
 * table to check that the score was saved. The private fields state, aimX, keeperX, lives and
 * showMessage are read through Device by reflection. Per the waits' labels, states 1, 2, 4, 6, 7
 * and 9 are the ready prompt, aim, run-up, lost shot, goal and game over.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The penalty game, played to its end, and the name entry that follows a score that makes the table. */
public class PenaltyTest {
    private PlayScreen game;

    private int state() {
        return Device.getInt(game, "state");
    }

    /** From the ready prompt to the run-up, with the aim taken where the given check allows. */
    private void aimAndRun(String aim) throws Exception {
        Device.waitFor("the ready prompt", () -> state() == 1 && (Boolean) Device.get(game, "showMessage"));
        Device.press(Device.FIRE);
        // The wait needs offsetY at most 40 and an aim that passes aimAllows at the same time, so
        // the second fire locks the aim inside that window.
        Device.waitFor("the aim", () -> state() == 2 && game.offsetY <= 40 && aimAllows(aim));
        Device.press(Device.FIRE);
        Device.waitFor("the run-up", () -> state() == 4);
    }

    private boolean aimAllows(String aim) {
        int aimX = Device.getInt(game, "aimX");
        // "any" accepts wherever the moving aim has got to. Otherwise aimX must be 12 to 36 while
        // keeperX is beyond 60.
        return aim.equals("any") || (aimX >= 12 && aimX <= 36 && Device.getInt(game, "keeperX") > 60);
    }

    private void loseAShot() throws Exception {
        aimAndRun("any");
        // Here fire is pressed at once in the run-up, unlike the goal, which waits for geekX >=
        // 36. The test expects this to end in the lost-shot state.
        Device.press(Device.FIRE);
        Device.waitFor("the lost shot", () -> state() == 6);
    }

    @Test
    public void aGoalScoresAndThreeLostShotsEndTheGameInNameEntry() throws Exception {
        Device.start(Device.LEFT_SOFT);
        Device.startGame(0, 0);
        game = Device.game("penaltyHelper");
        Device.press(Device.FIRE);
        Device.waitFor("the info panel to close", () -> !PlayScreen.infoPanelOpen && state() == 1);

        aimAndRun("left of the keeper");
        Device.waitFor("the geek near the ball", () -> game.geekX >= 36);
        Device.press(Device.FIRE);
        Device.waitFor("the goal", () -> state() == 7);
        int score = PlayScreen.score;
        assertTrue(score > 0);

        Device.press(Device.FIRE);
        for (int shot = 1; shot <= 3; shot++) {
            loseAShot();
            // After shot n, lives is 3 - n. The third shot leaves none, so no message is waited
            // for and the game goes on to game over.
            assertEquals(3 - shot, Device.getInt(game, "lives"));
            if (shot < 3) {
                Device.waitFor("the message", () -> (Boolean) Device.get(game, "showMessage"));
                Device.press(Device.FIRE);
            }
        }
        Device.waitFor("game over", () -> state() == 9);
        Device.press(Device.FIRE);
        Device.waitFor("the name entry", () -> Device.menu().running && MainMenu.nameEntryMode);
        assertFalse(game.running);
        assertEquals(1, MainMenu.selectedIndex);

        // Fire, right, fire gives the name "AB" asserted below. The cursor then steps to index 26
        // before the final fire, which leaves name entry.
        Device.keys(Device.FIRE, Device.RIGHT, Device.FIRE);
        while (Device.getInt(Device.menu(), "cursorIndex") < 26) {
            Device.keys(Device.RIGHT);
        }
        Device.keys(Device.FIRE);
        assertFalse(MainMenu.nameEntryMode);
        Highscores.load();
        assertEquals("AB", Highscores.names[0][0]);
        assertEquals(score, Highscores.scores[0][0]);
    }
}
