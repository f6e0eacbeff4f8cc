/*
 * Starts the app and runs its whole life on one worker thread. The constructor builds the sound
 * manager, loads the strings and publishes the static instance, and startApp launches run. run
 * shows the splash scene and then alternates the menu with loading the game assets until the menu
 * asks to exit. The static sound and vibration flags are shared with the scenes.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FCNerds extends MIDlet implements Runnable {
    public static int startupScene = -1;
    /**
     * Read by GameScene when it is constructed, for its stage length and kick bonus; -1 until set.
     */
    public static int difficulty = -1;

    private PlayScreen gameScene;
    private MainMenu menuScene;
    private SplashScene splashScene;

    private SoundManager soundManager;
    private Thread thread;

    public static FCNerds instance = null;

    /**
     * Set by the splash prompt and checked before each sound cue; vibrationEnabled is checked the
     * same way before vibrating.
     */
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;

    protected final void destroyApp(boolean flag) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    protected final void pauseApp() {
        PlayScreen.menuOpen = true;
        notifyPaused();
    }

    protected final void startApp() {
        // The worker is started once; a resume after pauseApp finds it still running.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void run() {
        try {
            // A pack that fails to load is only logged, and the splash still runs.
            try {
                Assets.getInstance().loadPack("/res/splash.pak", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            splashScene = new SplashScene();
            splashScene.loadAssets();
            GameCanvas.getInstance().runScene(splashScene);

            try {
                Assets.getInstance().loadPack("/res/res.pak", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            GameCanvas.getInstance().setProgress(-1, true);
            SoundManager.playSet(0);
            menuScene = new MainMenu();
            menuScene.loadAssets();
            gameScene = new PlayScreen();
            // Each pass frees the game assets and collects garbage before the menu runs, then
            // reloads them unless the menu asked to exit, so game assets are not held while the
            // menu runs.
            while (!menuScene.exitRequested) {
                gameScene.releaseAssets();
                System.gc();
                GameCanvas.getInstance().runScene(menuScene);
                if (!menuScene.exitRequested) {
                    gameScene.loadAssets();
                }
            }
            SoundManager.shutdown();
        } catch (Exception exception) {
            GameCanvas.getInstance().showError(exception.toString());
        }
        // Reached both on normal exit and after an error has been shown.
        destroyApp(true);
    }

    public FCNerds() {
        try {
            // If the sound manager cannot be built, the error is logged and the app carries on.
            soundManager = new SoundManager();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        Strings.load();
        instance = this;
    }

    public static void vibrate(int ms) {
        if (!vibrationEnabled) {
            return;
        }

        // Exceptions from the vibra call are caught and only logged, so vibrate never throws to
        // the game.
        try {
            DeviceControl.startVibra(100, ms);
        } catch (Exception e) {
            System.out.println("Vibration not supported");
        }
    }
}
