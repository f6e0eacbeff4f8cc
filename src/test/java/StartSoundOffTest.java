/*
 * Starts with the right soft key, checks that sound is off, then presses left and fire, expecting
 * the menu to request exit and the MIDlet to end.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start with sound off, and Exit. */
public class StartSoundOffTest {
    @Test
    public void rightSoftKeyTurnsSoundOffAndExitEndsTheMidlet() throws Exception {
        Device.start(Device.RIGHT_SOFT);
        assertFalse(FCNerds.soundEnabled);
        Device.keys(Device.LEFT, Device.FIRE);
        Device.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof FCNerds));
        assertTrue(Device.menu().exitRequested);
    }
}
