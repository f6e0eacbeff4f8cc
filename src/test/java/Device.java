import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts FCNerds in MicroEmulator in this JVM and presses its keys as the device does. */
public class Device {
    /**
     * The soft key codes match the -6 and -7 that GameCanvas.keyPressed maps to GAME_A and GAME_B.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet and waits for the sound prompt. */
    static void boot() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "FCNerds"});
        // The splash scene exists and the canvas is current once the sound prompt is showing.
        waitFor("the sound prompt", () -> splash() != null && display() != null && display().getCurrent() instanceof GameCanvas);
    }

    /** Starts the MIDlet and answers the sound prompt with the given soft key. */
    static void start(int soundAnswer) throws Exception {
        boot();
        press(soundAnswer);
        waitFor("the main menu", () -> menu() != null && menu().running);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) {
        // Press and release arrive together, so the game sees one press in one frame.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Presses each key in turn, a few frames apart. */
    static void keys(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
            // 200 ms is four 50 ms frames, so each press lands in its own frame.
            Thread.sleep(200);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, condition, 30000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the wait.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static SplashScene splash() {
        return (SplashScene) get(FCNerds.instance, "splashScene");
    }

    static MainMenu menu() {
        return (MainMenu) get(FCNerds.instance, "menuScene");
    }

    /** The running game chosen on the start-game screen. */
    static PlayScreen game(String helper) {
        PlayScreen loader = (PlayScreen) get(FCNerds.instance, "gameScene");
        // The game object is a field of the scene held in "gameScene", named by helper.
        return loader == null ? null : (PlayScreen) get(loader, helper);
    }

    /** From the main menu: sets the difficulty (0 to 2) in settings, then starts game 0 to 2. */
    static void startGame(int difficulty, int game) throws Exception {
        // From the first main menu item, two steps right reach settings.
        keys(RIGHT, RIGHT, FIRE);
        waitFor("the settings screen", () -> MainMenu.stateBits == 8);
        // Difficulty is counted in RIGHT presses from its lowest setting.
        keys(DOWN, DOWN);
        for (int i = 0; i < difficulty; i++) {
            keys(RIGHT);
        }
        keys(RIGHT_SOFT);
        waitFor("the main menu", () -> MainMenu.stateBits == 4);
        // Back to the first item before opening the start-game screen.
        keys(LEFT, LEFT, FIRE);
        waitFor("the start-game screen", () -> MainMenu.stateBits == 64);
        for (int i = 0; i < game; i++) {
            keys(DOWN);
        }
        // A single press, so the wait begins without the 200 ms pause.
        press(FIRE);
        waitFor("the game", () -> !menu().running && FCNerds.startupScene == game && PlayScreen.infoPanelOpen);
    }

    /** A field of the object or of its superclasses, private ones too. */
    static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object object, String name) {
        return ((Integer) get(object, name)).intValue();
    }

    static void set(Object object, String name, Object value) throws Exception {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) {
        // getDeclaredField sees only the class's own fields, so the superclasses are walked in
        // turn.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // Lets private fields be read and written.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
