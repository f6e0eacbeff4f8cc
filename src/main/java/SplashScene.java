/*
 * Shows the startup splash in two phases: first a sound prompt that waits for one of two key bits
 * and sets FCNerds.soundEnabled, then a run of full-screen logos. update advances the phase,
 * logoIndex and the timer, and render draws whichever phase is current. Each logo is released once
 * it has been shown, and running is cleared after the last one.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SplashScene extends Scene {

    private int logoIndex = 0;
    /**
     * Filled by loadAssets, which must run before the logo phase renders; entries are set to null
     * as they are passed.
     */
    private Sprite[] logos = new Sprite[3];
    private int phase = 1; /* 1 = sound on or off prompt, 2 = logos */
    /**
     * -1 means the logo timer has not started; it is set on the first update in phase 2.
     */
    private long phaseStartTime = -1;
    private int logoDelayMs = 2000;

    public SplashScene() {

    }

    public final void loadAssets() {
        for (int i = 0; i < logos.length; i++) {
            logos[i] = new Sprite(Assets.getInstance().load("logo" + (i + 1) + ".s"));
            logos[i].ignoreCamera = true;
        }
    }

    public final void update() {
        // If both key bits arrive in one frame, the later check wins and sound stays off. Phase 2
        // then begins on that same update.
        if (phase == 1) {
            if ((GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
                FCNerds.soundEnabled = true;
                phase = 2;
            }
            if ((GameCanvas.getInstance().getPressedKeys() & 0x400) != 0) {
                FCNerds.soundEnabled = false;
                phase = 2;
            }
        }

        if (phase == 2) {
            if (phaseStartTime == -1) {
                phaseStartTime = System.currentTimeMillis();
            }

            // Each expiry frees the logo just shown and moves on. Once logoIndex reaches the last
            // logo the delay drops to 0, so with three logos the first two each show for over 2000
            // ms and the last only until the clock next advances.
            if (System.currentTimeMillis() - phaseStartTime > logoDelayMs) {
                phaseStartTime = System.currentTimeMillis();
                logos[++logoIndex - 1] = null;
                System.gc();

                if (logoIndex == logos.length - 1) {
                    logoDelayMs = 0;
                }
                if (logoIndex >= logos.length) {
                    running = false;
                    phaseStartTime = -1;
                }
            }
        }
    }

    public final void render(Graphics graphics) {
        if (phase == 2) {

            // Skips drawing once every logo has been passed and nulled.
            if (logoIndex < logos.length) {

                graphics.setColor(255, 255, 255);
                graphics.fillRect(
                        0,
                        0,
                        GameCanvas.width,
                        GameCanvas.height
                );
                logos[logoIndex].setPosition(
                        GameCanvas.toFixed((GameCanvas.width - logos[logoIndex].getWidth()) / 2),
                        GameCanvas.toFixed((GameCanvas.height - logos[logoIndex].getHeight()) / 2)
                );
                logos[logoIndex].paint(graphics);
            }

        } else if (phase == 1) {

            graphics.setFont(Font.getFont(
                    Font.FACE_MONOSPACE,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL
            ));

            graphics.setColor(255, 255, 255);
            graphics.fillRect(
                    0,
                    0,
                    GameCanvas.width,
                    GameCanvas.height
            );

            String text = Strings.get("SoundsEnabledText");
            graphics.setColor(0, 0, 0);

            graphics.drawString(
                    text,
                    (GameCanvas.width - graphics.getFont().stringWidth(text)) / 2,
                    (GameCanvas.height - graphics.getFont().getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT
            );

            // Yes sits 5 pixels in from the left edge and No 5 pixels in from the right, both on
            // the bottom text line.
            String yes = Strings.get("SoundsEnabledYes");
            graphics.setColor(0, 0, 0);

            graphics.drawString(
                    yes,
                    5,
                    GameCanvas.height - graphics.getFont().getHeight(),
                    Graphics.TOP | Graphics.LEFT
            );

            String no = Strings.get("SoundsEnabledNo");
            graphics.setColor(0, 0, 0);

            graphics.drawString(
                    no,
                    GameCanvas.width - (graphics.getFont().stringWidth(no) + 5),
                    GameCanvas.height - graphics.getFont().getHeight(),
                    Graphics.TOP | Graphics.LEFT
            );

        }
    }
}
