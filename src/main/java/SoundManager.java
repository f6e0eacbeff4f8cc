/*
 * Plays the game's MIDI and WAV sounds through Mobile Media API players, with one player slot for
 * each entry of the static resource table. The constructor checks the table and starts a
 * background thread whose run() loop, about every 50 ms, runs one pending command left by
 * queuePlay and steps any volume fade. playSet must load a set's players before any sound can
 * start. startSound then rebuilds and starts the requested player, while stopSound, unloadPlayers
 * and shutdown release players. Playback state lives in static fields shared by the game thread
 * and the sound thread, and the methods that change players are synchronized on the class.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable {
    // Singleton instance
    private static SoundManager instance;
    private static Thread thread;
    /**
     * Set by shutdown to end run(); run() clears soundThreadRunning as it exits.
     */
    public static volatile boolean stopping;
    private static volatile boolean soundThreadRunning;

    // Audio resource definitions
    private static final String[] resourceNames;
    private static final int[] resourceMimeIndex;
    private static final int[] resourceSetIds;
    private static final boolean[] resourceHighPriority;

    // MIME type definitions
    private static final String[] mimeTypes;
    private static final boolean[] mimeEnabled;

    // State flags
    private static boolean initialized;
    /**
     * Volumes on a 0 to 256 scale. The player level is 99 * masterVolume * soundVolume >> 16, so
     * 256 and 256 give 99, and a sound volume of 128 gives 49.
     */
    private static int masterVolume;
    private static int soundVolume;
    private static boolean setLoaded;

    // Playback state
    private static int currentSet;
    private static int currentSound;
    private static Player[] players;

    // Volume control
    private static VolumeControl volumeControl;

    // Fade state
    private static boolean fading;
    private static int fadeStep;

    // Resume state
    private static boolean resumePending;
    private static boolean resumeLoop;
    private static int resumeSound;

    // Pending sound command
    private static int pendingCommand;
    private static int pendingArg;
    private static int pendingParam;
    private static int pendingExtra;
    private static boolean pendingLoop;

    /**
     * Runs only once. The four resource tables must have equal lengths, or it throws before
     * marking itself initialized.
     */
    private static void initialize() throws Exception {
        if (!initialized) {
            currentSet = -1;
            if (resourceNames.length == resourceMimeIndex.length
                    && resourceNames.length == resourceSetIds.length
                    && resourceNames.length == resourceHighPriority.length) {
                currentSound = -1;
                initialized = true;
                setLoaded = false;
                players = new Player[resourceNames.length];

                // Creating, prefetching and closing a MIDI device player warms up the MIDI
                // system; a failure here is only logged, so sounds still load.
                try {
                    Player player = Manager.createPlayer("device://midi");

                    player.prefetch();
                    player.deallocate();
                    player.close();
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("exception: ").append(e.toString()).toString());
                }
            } else {
                throw new Exception("Incosistant audio resource arrays");
            }
        }
    }

    /**
     * Stops playback, asks the sound thread to end and yields until run() has exited, so the
     * thread no longer touches the players when they are released.
     */
    public static void shutdown() {
        stopSound();
        stopping = true;

        while (soundThreadRunning) {
            System.out.println("waiting for sound thread to end");
            Thread.yield();
        }

        unloadPlayers();
        players = null;
    }

    /**
     * Asking again for the set already loaded only stops the current sound and keeps its players;
     * any other set replaces the loaded one. Only resources with an enabled MIME type get a
     * player, and a set with none throws, as does a call before initialization.
     */
    public static void playSet(int setId) throws Exception {
        if (initialized) {
            if (setLoaded) {
                if (currentSet == setId) {
                    stopSound();
                    return;
                }

                unloadPlayers();
            }

            int soundCount = 0;

            for (int i = 0; i < resourceSetIds.length; i++) {
                if (resourceSetIds[i] == setId && mimeEnabled[resourceMimeIndex[i]]) {
                    soundCount++;
                }
            }

            if (soundCount > 0) {
                currentSet = setId;

                for (int i = 0; i < resourceNames.length; i++) {
                    if (resourceSetIds[i] == setId && mimeEnabled[resourceMimeIndex[i]]) {
                        // Players are only created here; startSound rebuilds each one before it
                        // plays.
                        InputStream stream = instance.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(resourceNames[i]).toString());

                        players[i] = Manager.createPlayer(stream, mimeTypes[resourceMimeIndex[i]]);
                    }
                }

                setLoaded = true;
            } else {
                throw new Exception(new StringBuffer().append("Set ").append(setId).append(" is empty").toString());
            }
        } else {
            throw new Exception("KAudio not initialized");
        }
    }

    /**
     * Only acts while a set is loaded; each player is deallocated and closed, and its slot is
     * emptied.
     */
    private static synchronized void unloadPlayers() {
        stopSound();

        if (currentSet != -1) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].deallocate();
                    players[i].close();
                    players[i] = null;
                }
            }

            currentSet = -1;
            setLoaded = false;
        }
    }

    /**
     * Leaves a play request for the sound thread. If a command is still pending, the new request
     * is dropped, so at most one sound starts per loop.
     */
    public static void queuePlay(int soundId, boolean loop) {
        if (pendingCommand == 0) {
            pendingArg = soundId;
            pendingLoop = loop;
            pendingCommand = 2;
        }
    }

    /**
     * Fades the current sound at the given rate, then plays the given sound once the volume
     * reaches zero.
     */
    private static void scheduleResume(int sound, boolean loop, int fadeRate) {
        startFade(fadeRate);
        resumePending = true;
        resumeSound = sound;
        resumeLoop = loop;
    }

    private static void playSound(int sound, boolean loop) {
        startSound(sound, 256, loop);
    }

    /**
     * Returns false when nothing can play (not initialized, no set loaded, id past the table, or
     * no player), and true otherwise, even if the sound was skipped or failed. A high-priority
     * sound at least as loud as the current volume interrupts; any other sound is skipped while
     * the current one is still playing.
     */
    private static synchronized boolean startSound(int sound, int volume, boolean loop) {
        if (initialized && setLoaded && sound < players.length && players[sound] != null) {
            if (resourceHighPriority[sound] && volume >= soundVolume) {
                stopSound();
            } else {
                if (currentSound != -1 && players[currentSound].getState() == Player.STARTED) {
                    return true;
                }

                stopSound();
            }

            fading = false;

            if (players[sound] != null) {
                try {
                    resumePending = false;
                    // A fresh player is made from the resource each time, closing and replacing
                    // the one before it; errors are swallowed, leaving currentSound unchanged.
                    InputStream stream = instance.getClass().getResourceAsStream(new StringBuffer().append("/res/").append(resourceNames[sound]).toString());

                    players[sound].close();
                    players[sound] = null;
                    players[sound] = Manager.createPlayer(stream, mimeTypes[resourceMimeIndex[sound]]);
                    players[sound].prefetch();
                    players[sound].realize();
                    // A loop count of -1 repeats until the player is stopped.
                    players[sound].setLoopCount(loop ? -1 : 1);
                    players[sound].start();
                    soundVolume = volume;
                    volumeControl = (VolumeControl) players[sound].getControl("VolumeControl");

                    if (volumeControl != null) {
                        volumeControl.setLevel(99 * masterVolume * soundVolume >> 16);
                    }

                    currentSound = sound;
                } catch (Exception e) {
                }
            } else {
                currentSound = -1;
            }

            return true;
        }

        return false;
    }

    /**
     * Waits until the player has left STARTED, then deallocates it but keeps it in its slot; a
     * failure is logged and leaves currentSound set.
     */
    public static synchronized void stopSound() {
        if (currentSound != -1) {
            try {
                if (players[currentSound].getState() == Player.STARTED) {
                    players[currentSound].stop();
                }

                while (players[currentSound].getState() == Player.STARTED) {
                    Thread.yield();
                }

                players[currentSound].deallocate();
                currentSound = -1;
                volumeControl = null;
            } catch (Exception e) {
                GameCanvas.log(e.toString());
            }
        }
    }

    private static void startFade(int rate) {
        fading = true;
        fadeStep = rate;
    }

    /**
     * Each call lowers the volume by fadeStep, so a fade of 32 from 256 reaches 0 on the eighth
     * call, about 400 ms. At zero it starts the scheduled sound or stops playback. Sounds with
     * MIME index 2 are not faded.
     */
    public static synchronized void updateFade() {
        if (currentSound != -1 && initialized && fading && resourceMimeIndex[currentSound] != 2) {
            soundVolume -= fadeStep;

            if (soundVolume > 0) {
                if (volumeControl != null) {
                    volumeControl.setLevel(99 * masterVolume * soundVolume >> 16);
                }
            } else if (resumePending) {
                fading = false;
                playSound(resumeSound, resumeLoop);
            } else {
                stopSound();
                fading = false;
            }
        }
    }

    /**
     * pendingCommand is cleared only after the command finishes, so queuePlay drops any request
     * made while a sound is starting.
     */
    public final void run() {
        while (!stopping) {
            if (pendingCommand != 0) {
                switch (pendingCommand) {
                    case 1:
                        startSound(pendingArg, pendingParam, pendingLoop);
                        break;
                    case 2:
                        playSound(pendingArg, pendingLoop);
                        break;
                    case 3:
                        scheduleResume(pendingArg, pendingLoop, pendingExtra);
                        break;
                    default:
                        break;
                }

                pendingCommand = 0;
            }

            updateFade();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

        soundThreadRunning = false;
    }

    public SoundManager() throws Exception {
        // Must run before any other use: it sets the instance used to open resources and checks
        // the tables.
        instance = this;
        initialize();
        // Set before the thread starts, so shutdown waits, and its stop request stands, even if
        // the thread has not yet entered run().
        stopping = false;
        soundThreadRunning = true;
        thread = new Thread(this);
        thread.start();
        thread.setPriority(Thread.NORM_PRIORITY);
    }

    static {
        // All six resources belong to set 0, and only the first is high priority.
        resourceNames = new String[] { "06.mid", "02_Jingle_GetReady.mid", "03_Jingle_Negative.mid", "04_Jingle_Positive.mid", "ballkick.wav", "fall01.wav" };
        resourceMimeIndex = new int[] { 0, 0, 0, 0, 1, 1 };
        resourceSetIds = new int[] { 0, 0, 0, 0, 0, 0 };
        resourceHighPriority = new boolean[] { true, false, false, false, false, false };
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr" };
        mimeEnabled = new boolean[] { true, true, true };
        initialized = false;
        masterVolume = 256;
        soundVolume = 256;
        players = null;
    }
}
