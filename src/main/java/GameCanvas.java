import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one full-screen canvas: runs a scene frame by frame, collects the keys pressed between
 * two frames, holds the camera and draws the loading bar, the error screen and outlined text.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
    /**
     * 50 ms a frame gives 20 frames a second.
     */
    private static final int FRAME_MS = 50;

    private static GameCanvas instance;

    public static int width;
    public static int height;

    /** World position of the screen's top-left corner, in pixels. */
    public int cameraX;
    public int cameraY;

    /** Keys pressed since the current frame began, and those of the frame before, as key bits. */
    private int keysSinceFrame;
    private int pressedKeys;

    public GameCanvas() {
        // False lets key events reach keyPressed, which is the only place keys are collected.
        super(false);
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    /** The shown canvas, made and set current on the first call. */
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
            // FCNerds.instance must be set before the first call.
            Display.getDisplay(FCNerds.instance).setCurrent(instance);
        }
        return instance;
    }

    public static int toFixed(int pixels) {
        // 16.16 fixed point. For example, 3 pixels becomes 196608. Beyond ±32767 pixels the value
        // overflows.
        return pixels << 16;
    }

    public static int fromFixed(int fixed) {
        // The arithmetic shift rounds toward negative infinity, so -98304 (-1.5 px) gives -2.
        return fixed >> 16;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /** Runs the scene at about 20 frames a second until it clears running. */
    public void runScene(Scene scene) {
        Graphics graphics = getGraphics();
        scene.running = true;
        while (scene.running) {
            long frameStart = System.currentTimeMillis();
            // keyPressed runs on another thread, so the swap is locked. Without the lock a key
            // could be lost or counted in two frames. A key pressed and released between frames is
            // still seen for exactly one frame.
            synchronized (this) {
                pressedKeys = keysSinceFrame;
                keysSinceFrame = 0;
            }
            scene.update();
            // The same Graphics is reused every frame, so a clip a scene narrowed last frame would
            // otherwise carry over.
            graphics.setClip(0, 0, width, height);
            scene.render(graphics);
            flushGraphics();
            // A frame longer than 50 ms starts the next one at once, and the lost time is never
            // caught up.
            long wait = FRAME_MS - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** The keys pressed since the frame before, in getKeyStates' bits; soft keys as GAME_A and GAME_B. */
    public int getPressedKeys() {
        return pressedKeys;
    }

    protected void keyPressed(int keyCode) {
        int action;
        // The soft keys are mapped here by code, -6 left and -7 right, rather than through
        // getGameAction.
        if (keyCode == -6) {
            action = GAME_A;
        } else if (keyCode == -7) {
            action = GAME_B;
        } else {
            action = getGameAction(keyCode);
        }
        synchronized (this) {
            // These are the same bits as getKeyStates, e.g. UP_PRESSED is 1 << UP. A key with no
            // game action still sets bit 0, so the mask is nonzero.
            keysSinceFrame |= 1 << action;
            // Wakes showError's wait.
            notifyAll();
        }
    }

    /** Draws the loading bar at percent; -1 clears it. */
    public void setProgress(int percent, boolean repaint) {
        // With repaint false nothing is drawn at all, not even the clear.
        if (!repaint) {
            return;
        }
        Graphics graphics = getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
        if (percent >= 0) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(width / 8, height / 2 - 4, width * 3 / 4, 8);
            // For example, with width 240 the bar is 180 wide at x 30, and 50 percent fills 90.
            graphics.fillRect(width / 8, height / 2 - 4, width * 3 / 4 * percent / 100, 8);
        }
        flushGraphics();
    }

    /** Shows the message until a key is pressed. */
    public void showError(String message) {
        Graphics graphics = getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(255, 255, 255);
        setFont(graphics, 0);
        String[] lines = wrapText(message, 0, width - 4);
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 2, 2 + i * lineHeight(0), Graphics.TOP | Graphics.LEFT);
        }
        flushGraphics();
        synchronized (this) {
            // Cleared first so that a key pressed before the message appeared does not dismiss it.
            keysSinceFrame = 0;
            while (keysSinceFrame == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt leaves without waiting for a key.
                    return;
                }
            }
        }
    }

    /** Font 0 is monospace plain small, 1 monospace bold small, 2 monospace bold large. */
    private static Font font(int font) {
        return Font.getFont(Font.FACE_MONOSPACE, font == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, font == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    }

    /** Breaks the text at spaces into lines that each fit maxWidth; a longer word stands alone. */
    public static String[] wrapText(String text, int font, int maxWidth) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            // Two spaces in a row give an empty word, which is joined as an extra space.
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (line.length() == 0) {
                line = word;
            } else if (textWidth(line + " " + word, font) > maxWidth) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        // Text that is empty or only spaces gives no lines.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void setFont(Graphics g, int font) {
        g.setFont(font(font));
    }

    public static int textWidth(String text, int font) {
        return font(font).stringWidth(text);
    }

    public static int lineHeight(int font) {
        return font(font).getHeight();
    }

    /** The text in the current colour over a one-pixel outline in outlineColour (0xRRGGBB). */
    public static void drawString(Graphics g, int font, String text, int x, int y, int anchor, int outlineColour) {
        // The caller's colour is kept and restored for the text itself.
        int colour = g.getColor();
        setFont(g, font);
        g.setColor(outlineColour);
        // Four offsets, left, right, up and down, with no diagonals.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }
}
