import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The handling game on the hard level, its pause menu, and an empty name entered after it. */
public class HandlingTest {
    @Test
    public void bottlesAndKicksScoreThePauseHoldsTheClockAndTheClockEndsTheGame() throws Exception {
        Device.start(Device.RIGHT_SOFT);
        Device.startGame(2, 1);
        PlayScreen game = Device.game("handlingHelper");
        Device.press(Device.FIRE);
        // The rocker comes at once; his bottle costs more points than there are, and the score shown stays 0.
        Device.set(game, "eventInterval", 0);
        // 65536 * 10 is 10 pixels a frame in 16.16 fixed point.
        Device.waitFor("a bottle to hit the engineer", () -> Device.getInt(game, "bottleVelY") == 65536 * 10);
        assertEquals(0, PlayScreen.score);

        Device.waitFor("the ball to rest at the engineer's feet", () -> !PlayScreen.infoPanelOpen && Device.getInt(game, "ballVelY") == 0
                && Device.getInt(game, "ballYFixed") >> 16 > GameCanvas.height - 10);
        Device.press(Device.FIRE);
        Device.waitFor("the kick to score", () -> PlayScreen.score > 0, 3000);
        // Ducking keeps the rocker's bottles from taking the points away.
        Device.waitFor("the kick to end", () -> Device.getInt(game, "state") == 0);
        // Pressed without a release, so DOWN stays held until the game is over.
        Device.display().keyPressed(Device.DOWN);

        Device.keys(Device.RIGHT_SOFT);
        assertTrue(PlayScreen.menuOpen);
        int remaining = Device.getInt(game, "remainingTime");
        // 1500 ms is about 30 frames, all of which the open menu must keep from the clock.
        Thread.sleep(1500);
        assertEquals(remaining, Device.getInt(game, "remainingTime"));
        Device.keys(Device.FIRE);
        assertTrue(!PlayScreen.menuOpen);
        Device.waitFor("the clock to run on", () -> Device.getInt(game, "remainingTime") < remaining, 3000);

        Device.waitFor("the clock to end the game", () -> PlayScreen.gameOver);
        Device.display().keyReleased(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor("the name entry", () -> Device.menu().running && MainMenu.nameEntryMode);
        // No letter is picked before FIRE, which gives the name " " checked below.
        while (Device.getInt(Device.menu(), "cursorIndex") < 26) {
            Device.keys(Device.RIGHT);
        }
        Device.keys(Device.FIRE);
        assertEquals(" ", Highscores.names[1][0]);
        // The table starts empty, so any positive score takes the first place.
        assertEquals(PlayScreen.score, Highscores.scores[1][0]);
    }
}
