/*
 * Checks the highscore tables on a started device with sound off. One test covers the rank and
 * insert rules and their round trip through the record store. The other covers the vibration flag
 * set on the settings screen, which must survive a reload.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HighscoresTest {
    @BeforeClass
    public static void start() throws Exception {
        Device.start(Device.RIGHT_SOFT);
    }

    @Test
    public void entriesTakeTheirPlaceBelowEqualScoresAndLastOnesDropOut() {
        Highscores.names[2] = new String[] {"A", "B", "C", "D", "E"};
        Highscores.scores[2] = new int[] {50, 40, 30, 20, 10};
        assertEquals(3, Highscores.getRank(2, 40));
        Highscores.addEntry(2, "X", 40);
        Highscores.addEntry(2, "Y", 45);
        // A score of 40 ties place 2, and getRank needs a strictly greater score, so 40 ranks
        // third. After X at 40 and Y at 45 the table is 50,45,40,40,30, so 20 no longer ranks and
        // Z is dropped.
        assertEquals(0, Highscores.getRank(2, 20));
        Highscores.addEntry(2, "Z", 20);
        // The reload reads back the records that addEntry saved, so the asserts check the store as
        // well as memory.
        Highscores.load();
        assertArrayEquals(new String[] {"A", "Y", "B", "X", "C"}, Highscores.names[2]);
        assertArrayEquals(new int[] {50, 45, 40, 40, 30}, Highscores.scores[2]);
    }

    @Test
    public void vibrationTurnedOnInSettingsIsOnAgainAfterLoad() throws Exception {
        assertFalse(FCNerds.vibrationEnabled);
        Device.keys(Device.RIGHT, Device.RIGHT, Device.FIRE);
        Device.waitFor("the settings screen", () -> MainMenu.stateBits == 8);
        Device.keys(Device.DOWN, Device.RIGHT, Device.RIGHT_SOFT);
        Device.waitFor("the main menu", () -> MainMenu.stateBits == 4);
        FCNerds.vibrationEnabled = false;
        Highscores.load();
        assertTrue(FCNerds.vibrationEnabled);
        Device.keys(Device.LEFT, Device.LEFT);
    }
}
