/*
 * Runs against one MIDlet started with sound on and checks the main menu's own behaviour. It
 * covers the soft-key answer, a key counted once per frame, the about text wrapped to the screen,
 * the wrapping of an over-wide word, a pause and resume, and the sound toggle in settings. Each
 * test that leaves the main menu returns to it and waits for state 4, so the next test can start
 * there.
 */
import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start with sound on, and the main menu's own screens. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Device.start(Device.LEFT_SOFT);
    }

    @Test
    public void leftSoftKeyTurnsSoundOnAndReachesTheMenu() {
        assertTrue(FCNerds.soundEnabled);
        assertTrue(Device.menu().running);
        assertEquals(4, MainMenu.menuState);
    }

    @Test
    public void aKeyPressedAndReleasedBetweenFramesIsSeenOnce() throws Exception {
        Device.press(Device.RIGHT);
        Thread.sleep(300);
        // A press and release between two frames still sets its bit in keysSinceFrame, so the menu
        // sees RIGHT once and moves from item 0 to item 1.
        assertEquals(1, Device.getInt(Device.menu(), "menuIndex"));
        Device.keys(Device.LEFT);
        assertEquals(0, Device.getInt(Device.menu(), "menuIndex"));
    }

    @Test
    public void aboutShowsItsTextWrappedToTheScreen() throws Exception {
        Device.keys(Device.RIGHT, Device.RIGHT, Device.RIGHT, Device.FIRE);
        Device.waitFor("the about screen", () -> MainMenu.stateBits == 32);
        String[] lines = (String[]) Device.get(Device.menu(), "aboutLines");
        StringBuffer text = new StringBuffer();
        for (String line : lines) {
            // Every wrapped line must fit width - 6. Joining the lines with single spaces must
            // give back the string-table text, which shows the wrapping only splits at spaces.
            assertTrue(line, GameCanvas.textWidth(line, 0) <= GameCanvas.width - 6);
            text.append(text.length() == 0 ? "" : " ").append(line);
        }
        assertEquals(Strings.get("MenuAboutText"), text.toString());
        assertTrue(lines.length > 1);
        Device.keys(Device.RIGHT_SOFT, Device.LEFT, Device.LEFT, Device.LEFT);
        Device.waitFor("the main menu", () -> MainMenu.stateBits == 4);
    }

    @Test
    public void aWordWiderThanTheLineStandsAlone() {
        int width = GameCanvas.textWidth("a b", 0);
        // maxWidth is the width of "a b". "extraordinarily" cannot join "a" and is too wide even
        // alone, yet it still gets its own line. In the monospace font "b c" is as wide as "a b",
        // so those two words fit together.
        assertArrayEquals(new String[] {"a", "extraordinarily", "b c"}, GameCanvas.wrapText("a extraordinarily b c", 0, width));
    }

    @Test
    public void aResumeAfterAPauseKeepsTheOneRunningMenu() throws Exception {
        SplashScene splash = Device.splash();
        // Pausing and restarting must keep the same splash scene and leave the menu running. The
        // sleep lets a few frames pass before the check.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(1000);
        assertSame(splash, Device.splash());
        assertTrue(Device.menu().running);
    }

    @Test
    public void soundTurnedOffAndOnInSettingsRestartsTheMusicWithOnePlayerASound() throws Exception {
        Device.keys(Device.RIGHT, Device.RIGHT, Device.FIRE);
        Device.waitFor("the settings screen", () -> MainMenu.stateBits == 8);
        Device.keys(Device.LEFT, Device.LEFT, Device.LEFT, Device.LEFT);
        assertTrue(FCNerds.soundEnabled);
        // This reads MicroEmulator's private static list of created players. It must hold no more
        // players than there are sound resources after sound is toggled off and on.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        String[] sounds = (String[]) Device.get(Device.get(FCNerds.instance, "soundManager"), "resourceNames");
        assertTrue(((List<?>) players.get(null)).size() <= sounds.length);
        Device.keys(Device.RIGHT_SOFT, Device.LEFT, Device.LEFT);
        Device.waitFor("the main menu", () -> MainMenu.stateBits == 4);
    }
}
