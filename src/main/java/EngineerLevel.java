/*
 * Runs a timed mini-game in which the player walks an engineer left and right, kicks a bouncing
 * ball with one of five body parts, and ducks bottles thrown by a rocker who appears at random.
 * update() advances several things in turn: the ball physics, the input-driven engineer state
 * machine, the countdown and the rocker's phase machine. render() draws everything and advances
 * the shared counters animTick, slideTick and bottleFrame, so animations step once per drawn
 * frame. Ball and bottle positions are kept in 16.16 fixed point and read as pixels with >> 16.
 * loadAssets() must run before update() or render(), since both use the sprites that
 * releaseAssets() clears.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EngineerLevel extends PlayScreen {
    /**
     * Engineer state: 0 idle, 1 and 2 walking, 3 to 7 a kick with one body part, 8 crouching and 9
     * rising back up; setState picks the matching sprite.
     */
    private int state;
    private int totalTime;
    private int remainingTime;
    /**
     * Wall-clock start of the countdown in ms, -1 until the first active update, and moved forward
     * by each pause so that paused time is not counted.
     */
    private long startTime;
    private long pauseStart;
    /**
     * Parallel arrays with one entry per kick zone: the zone centre's offset from the engineer's
     * top-left, its radius in pixels, and the state that a hit on it starts.
     */
    private int[] hurdleXOffsets;
    private int[] hurdleYOffsets;
    private final int[] hurdleRadii;
    /**
     * Zone of the current kick, read again on the kick's last frame to aim the ball.
     */
    private int hitIndex;
    private int[] hurdleStates;
    /**
     * Rocker phase: 4 hidden, 1 sliding in from the right, 2 playing its throw frames, 5 bottle in
     * flight while the rocker slides back out.
     */
    private int phase;
    /**
     * Bottle position and velocity, all in 16.16 fixed point from the start of phase 5.
     */
    private int bottleX;
    private int bottleY;
    private int bottleVelX;
    private int bottleVelY;
    private int throwPower;
    private Sprite rocker;
    private Sprite rockerBottle;
    private Sprite activeRocker;
    /**
     * Frame of the rocker sprite during phase 2, and the slideTick value subtracted from the slide
     * distance; it is reset to 0 once used.
     */
    private int rockerOffset;
    private int rockerX;
    private int rockerY;
    private Random random;
    private int currentScore;
    /**
     * Accumulates the ball's horizontal velocity; its integer part modulo the frame count picks
     * the ball's rotation frame.
     */
    private int ballSpinPhase;
    private Sprite smallShadow;
    private Sprite bigShadow;
    private Sprite ball;
    private Sprite engineerIdle;
    private Sprite leftFoot;
    private Sprite rightFoot;
    private Sprite leftKnee;
    private Sprite rightKnee;
    private Sprite duck;
    private Sprite head;
    private long lastEventTime;
    /**
     * Milliseconds between rocker appearances, redrawn at random after each one.
     */
    private int eventInterval;
    private int baseEventInterval;
    private Sprite walkSide;
    private Sprite currentAnim;
    private int bottleFrame;
    private int frameIndex;
    private int ballVelX;
    private int ballVelY;
    private int ballXFixed;
    private int ballYFixed;
    private int engineerX;
    private int engineerY;
    private int animTick;
    private int slideTick;

    // 16.16 fixed-point division
    private static int divideFixed(int a, int b) {
        // Widening to long before the shift keeps a << 16 from overflowing when |a| is 32768 or
        // more; e.g. a = 3, b = 2 gives 196608 / 2 = 98304, which is 1.5. A b of 0 throws
        // ArithmeticException.
        long dividend = a;

        return (int) ((dividend << 16) / b);
    }

    /**
     * Switches the rocker phase and runs the new phase's entry step. Phases 1, 2 and 3 restart
     * slideTick so that slides and frames count from zero, phase 4 hides the rocker, and phase 5
     * launches the bottle toward the engineer.
     */
    private void setPhase(int newPhase) {
        phase = newPhase;
        activeRocker = rocker;

        if (newPhase == 4) {
            activeRocker.visible = false;
        } else if (newPhase == 1) {
            slideTick = 0;
            activeRocker.visible = true;
        } else if (newPhase == 3) {
            slideTick = 0;
            activeRocker.visible = true;
        } else if (newPhase == 2) {
            slideTick = 0;
            activeRocker.visible = true;
        } else if (newPhase == 5) {
            // The bottle starts at the rocker's horizontal middle, 14 pixels below its top. It is
            // aimed at the engineer's left edge, one sixth of the way down his current sprite.
            bottleX = rockerX + rockerBottle.getWidth() / 2;
            bottleY = rockerY + 14;
            rockerBottle.visible = true;
            // Converted to 16.16 here; the aim below reads the pixel values back with >> 16.
            bottleX <<= 16;
            bottleY <<= 16;
            bottleVelX = -((bottleX >> 16) - engineerX);
            bottleVelY = -((bottleY >> 16) - (engineerY + currentAnim.getHeight() / 6));

            // The squared distance, read as 16.16, has its isqrt as the distance in 8.8 form;
            // dividing an offset shifted by 8 by it yields a unit-vector component in 16.16, later
            // multiplied by throwPower (pixels per tick).
            int distanceSq = bottleVelX * bottleVelX + bottleVelY * bottleVelY;
            int distance = MainMenu.isqrt(distanceSq);

            bottleVelX = divideFixed(bottleVelX << 8, distance);
            bottleVelY = divideFixed(bottleVelY << 8, distance);
            // A bottle thrown from 200 pixels away and one from 50 both move about 10 pixels per
            // update; only the direction depends on the distance.
            bottleVelX *= throwPower;
            bottleVelY *= throwPower;
        }
    }

    /**
     * Switches the engineer state, resets frameIndex and selects the state's sprite; states that
     * play once also restart animTick so their frames start at 0.
     */
    private void setState(int newState) {
        state = newState;
        frameIndex = 0;

        if (newState == 0) {
            currentAnim = engineerIdle;
        }

        if (newState == 1 || newState == 2) {
            currentAnim = walkSide;
        }

        if (newState == 3) {
            currentAnim = leftFoot;
            animTick = 0;
        }

        if (newState == 4) {
            currentAnim = rightFoot;
            animTick = 0;
        }

        if (newState == 6) {
            currentAnim = rightKnee;
            animTick = 0;
        }

        if (newState == 5) {
            currentAnim = leftKnee;
            animTick = 0;
        }

        if (newState == 7) {
            currentAnim = head;
            animTick = 0;
        }

        if (newState == 8) {
            // Coming to the duck from another sprite restarts the crouch; state 9 below always
            // restarts it, to play the same frames in reverse.
            if (currentAnim != duck) {
                animTick = 0;
            }

            currentAnim = duck;
        }

        if (newState == 9) {
            currentAnim = duck;
            animTick = 0;
        }
    }

    /**
     * Sprites are loaded before setState and setPhase, which read them. setState(0) must come
     * before the engineer is placed, because his position uses the idle sprite's size: centred
     * horizontally and standing on the bottom edge.
     */
    public final void loadAssets() {
        ball = new Sprite(Assets.getInstance().load("ball3.s"));
        engineerIdle = new Sprite(Assets.getInstance().load("engineerIdle.s"));
        bigShadow = new Sprite(Assets.getInstance().load("bigshadow.s"));
        smallShadow = new Sprite(Assets.getInstance().load("smallshadow.s"));
        leftFoot = new Sprite(Assets.getInstance().load("engineerleftfoot.s"));
        rightFoot = new Sprite(Assets.getInstance().load("engineerrightfoot.s"));
        rightKnee = new Sprite(Assets.getInstance().load("engineerrightknee.s"));
        leftKnee = new Sprite(Assets.getInstance().load("engineerleftknee.s"));
        walkSide = new Sprite(Assets.getInstance().load("engineerwalkside.s"));
        duck = new Sprite(Assets.getInstance().load("engineerduck.s"));
        head = new Sprite(Assets.getInstance().load("engineerhead.s"));
        rocker = new Sprite(Assets.getInstance().load("rocker.s"));
        rocker.visible = false;
        rockerBottle = new Sprite(Assets.getInstance().load("rockerbottle.s"));
        rockerBottle.visible = false;
        setState(0);
        setPhase(4);
        lastEventTime = -1L;
        // The first rocker appears after 10000 ms plus 0 to 4999 ms, so after 10 to about 15
        // seconds.
        eventInterval = baseEventInterval + Math.abs(random.nextInt()) % 5000;
        engineerX = (GameCanvas.getInstance().width - currentAnim.getWidth()) / 2;
        engineerY = GameCanvas.getInstance().height - currentAnim.getHeight();
        setInfoPanelOpen(true);
        gameOver = false;
        startTime = -1L;
        // Countdown length in seconds: difficulty 0 gives 60, 1 gives 30, 2 gives 20.
        totalTime = 60 / (FCNerds.difficulty + 1);
        remainingTime = totalTime;
        pauseStart = -1L;
    }

    /**
     * Advances one step. Menu keys come first, then pause bookkeeping and the ball physics, which
     * keep running after game over. Only while the game is running does it go on to the rocker
     * timer, engineer input, countdown, animations and rocker phases.
     */
    public final void update() {
        int key = GameCanvas.getInstance().getKeyStates();
        int pressed = GameCanvas.getInstance().getPressedKeys();

        GameCanvas.getInstance().cameraX = 0;
        GameCanvas.getInstance().cameraY = 0;
        super.update();

        // Bits 256 and 512 of the pressed keys first close the info panel; once the game is over,
        // they end it.
        if ((pressed & 256) != 0 || (pressed & 512) != 0) {
            if (infoPanelOpen) {
                setInfoPanelOpen(false);
                if (FCNerds.soundEnabled) {
                    SoundManager.queuePlay(1, false);
                }
            } else if (gameOver) {
                super.finishGame();
            }
        }

        if (startTime != -1L) {
            // The countdown is frozen while a transition runs. The pause start is recorded once,
            // and when the transition ends startTime moves forward by the pause length, so
            // remainingTime is unchanged across it.
            if (pauseStart == -1L && isTransitioning()) {
                pauseStart = System.currentTimeMillis();
            }

            if (!isTransitioning() && pauseStart != -1L) {
                startTime += System.currentTimeMillis() - pauseStart;
                pauseStart = -1L;
            }
        }

        if (isTransitioning()) {
            return;
        }

        // The ball moves and spins by its velocity, in 16.16 fixed point.
        ballXFixed += ballVelX;
        ballYFixed += ballVelY;
        // Gravity is added after the move, so it only affects the next step.
        ballVelY += MainMenu.gravity;
        ballSpinPhase += ballVelX;

        // Keeps the spin phase non-negative while the ball moves left, so the frame index taken
        // modulo the frame count in render stays non-negative.
        if (ballSpinPhase < 0) {
            ballSpinPhase += ball.getFrameCount() * 1000000;
        }

        // On reaching the floor (the ball's centre half its height above the bottom), the ball is
        // clamped there and bounces back with 3/5 of its speed.
        if (ballYFixed > GameCanvas.height - ball.getHeight() / 2 << 16) {
            ballYFixed = GameCanvas.height - ball.getHeight() / 2 << 16;
            ballVelY *= -1;
            ballVelY *= 3;
            ballVelY /= 5;

            // Bounces slower than 112000 (about 1.7 pixels per step) stop the ball completely.
            // E.g. a fall at 200000 becomes -120000 and bounces again, while 150000 becomes -90000
            // and the ball comes to rest.
            if (ballVelY > -112000) {
                ballVelY = 0;
                ballVelX = 0;
            }
        }

        // Walls at x = 0 and at the screen width reverse the ball's horizontal velocity.
        if (ballXFixed > GameCanvas.width << 16) {
            ballVelX *= -1;
            ballXFixed = GameCanvas.width << 16;
        }

        if (ballXFixed < 0) {
            ballVelX *= -1;
            ballXFixed = 0;
        }

        if (gameOver) {
            return;
        }

        // The countdown starts on the first update that is neither in a transition nor over.
        if (startTime == -1L) {
            startTime = System.currentTimeMillis();
        }

        setScore(currentScore);

        if (lastEventTime == -1L) {
            lastEventTime = System.currentTimeMillis();
        }

        // When the interval has passed, a hidden rocker starts sliding in. The timer and a new
        // random interval are set even if the rocker is still busy, so the next appearance waits a
        // full interval.
        if (System.currentTimeMillis() - lastEventTime > eventInterval) {
            if (phase == 4) {
                setPhase(1);
            }

            lastEventTime = System.currentTimeMillis();
            eventInterval = baseEventInterval + Math.abs(random.nextInt()) % 5000;
        }

        // Holding key bit 64 while idle crouches (state 8); releasing it starts the rise (state
        // 9), which ends in idle. Walk and kick keys are ignored while crouching or rising.
        if ((key & 64) != 0 && state == 0) {
            setState(8);
        }

        if ((key & 64) == 0 && state == 8) {
            setState(9);
        }

        if (state != 8 && state != 9) {
            // Bit 4 walks left (state 1) and bit 32 walks right (state 2); a released key returns
            // to idle only from its own walk state. If both keys are held, bit 32 is checked last
            // and wins.
            if ((key & 4) != 0) {
                setState(1);
            }

            if ((key & 4) == 0 && state == 1) {
                setState(0);
            }

            if ((key & 32) != 0) {
                setState(2);
            }

            if ((key & 32) == 0 && state == 2) {
                setState(0);
            }

            // A kick is only tried from idle. Any zone whose circle contains the ball's centre is
            // a hit, and a later zone overwrites an earlier one, so the last matching zone
            // decides.
            if (((pressed & 256) != 0 || (pressed & 512) != 0) && state == 0) {
                hitIndex = -1;

                for (int hurdleIdx = 0; hurdleIdx < hurdleYOffsets.length; hurdleIdx++) {
                    int relY;
                    int relX = engineerX + hurdleXOffsets[hurdleIdx] - (ballXFixed >> 16);

                    relY = engineerY + hurdleYOffsets[hurdleIdx] - (ballYFixed >> 16);

                    int distSq = relX * relX + relY * relY;

                    if (distSq < hurdleRadii[hurdleIdx] * hurdleRadii[hurdleIdx]) {
                        // The last zone (radius 20) only counts when the ball is above its centre,
                        // which is the engineer's top edge, and outside an inner circle. 20 / 2 *
                        // 20 / 2 evaluates left to right as 10 * 20 / 2 = 100, so distSq must
                        // exceed 100, a radius of 10.
                        if (hurdleIdx != hurdleYOffsets.length - 1) {
                            hitIndex = hurdleIdx;
                        } else if (relY > 0 && distSq > hurdleRadii[hurdleIdx] / 2 * hurdleRadii[hurdleIdx] / 2) {
                            hitIndex = hurdleIdx;
                        }
                    }
                }

                if (hitIndex != -1) {
                    setState(hurdleStates[hitIndex]);
                }
            }
        }

        // Whole seconds left, using integer division. With a 60-second total, 59999 ms elapsed
        // still shows 1, and 61000 ms gives -1, which ends the game and is then shown as 0.
        remainingTime = (int) (totalTime - (System.currentTimeMillis() - startTime) / 1000L);

        if (remainingTime < 0 && !gameOver) {
            gameOver = true;
            if (FCNerds.soundEnabled) {
                SoundManager.queuePlay(2, false);
            }
        }

        if (remainingTime < 0) {
            remainingTime = 0;
        }

        // Idle shows each frame for 4 ticks; walking left plays the frames forward and walking
        // right plays them backward.
        if (state == 0) {
            frameIndex = animTick / 4 % currentAnim.getFrameCount();
        } else if (state == 1) {
            frameIndex = animTick % currentAnim.getFrameCount();

            // The engineer moves 4 pixels only on the middle frames of the walk cycle, not on the
            // first or last. He stops once half his sprite is past a screen edge.
            if (frameIndex > 0 && frameIndex < currentAnim.getFrameCount() - 1 && engineerX > -currentAnim.getWidth() / 2) {
                engineerX -= 4;
            }
        } else if (state == 2) {
            frameIndex = currentAnim.getFrameCount() - 1 - animTick % currentAnim.getFrameCount();

            if (frameIndex > 0 && frameIndex < currentAnim.getFrameCount() - 1 && engineerX < GameCanvas.getInstance().width - currentAnim.getWidth() / 2) {
                engineerX += 4;
            }
        } else if (state == 8 && animTick < currentAnim.getFrameCount()) {
            // The crouch plays once and then holds its last frame, because frameIndex is no longer
            // updated once animTick reaches the frame count.
            frameIndex = animTick;
        }

        if (state == 9) {
            // The rise plays the duck frames in reverse and returns to idle after showing frame 0.
            if (currentAnim.getFrameCount() - 1 - animTick >= 0) {
                frameIndex = currentAnim.getFrameCount() - 1 - animTick;
            } else {
                setState(0);
            }
        }

        // Each shown kick frame adds difficulty + 1 to the score. On the last frame the ball gets
        // its new velocity, and after it the engineer returns to idle.
        if (state == 3 || state == 4 || state == 5 || state == 6 || state == 7) {
            if (animTick < currentAnim.getFrameCount()) {
                currentScore += FCNerds.difficulty + 1;
                frameIndex = animTick;
                if (frameIndex == currentAnim.getFrameCount() - 1) {
                    // Horizontal speed is 5000 per pixel of the ball's offset from the zone
                    // centre, so 10 pixels gives 50000, under one pixel per step; the vertical
                    // velocity becomes minus ten times gravity.
                    ballVelX = ((ballXFixed >> 16) - (engineerX + hurdleXOffsets[hitIndex])) * 5000;
                    ballVelY = -MainMenu.gravity * 10;
                    if (FCNerds.soundEnabled) {
                        SoundManager.queuePlay(4, false);
                    }
                }
            } else {
                setState(0);
            }
        }

        // Phase 1 slides the rocker in from the right at half a pixel per tick, centred
        // vertically, until it is fully on screen; then phase 2 begins.
        if (phase == 1) {
            rockerX = GameCanvas.getInstance().width - (slideTick - rockerOffset) / 2;
            rockerY = (GameCanvas.getInstance().height - activeRocker.getHeight()) / 2;
            rockerOffset = 0;
            if (rockerX < GameCanvas.getInstance().width - activeRocker.getWidth()) {
                rockerX = GameCanvas.getInstance().width - activeRocker.getWidth();
                setPhase(2);
                return;
            }
        } else if (phase == 2) {
            // Phase 2 shows the rocker's frames one per tick through rockerOffset, then launches
            // the bottle with phase 5.
            rockerX = GameCanvas.getInstance().width - activeRocker.getWidth();
            if (slideTick < activeRocker.getFrameCount()) {
                rockerOffset = slideTick;
                return;
            }

            rockerOffset = 0;
            setPhase(5);
            return;
        }

        // The bottle moves by its 16.16 velocity while the rocker slides back out to the right.
        // Once the rocker is past the edge and the bottle is beyond the checked bounds (50 pixels
        // past the left or top, or past the right or bottom), the rocker is hidden again.
        if (phase == 5) {
            bottleX += bottleVelX;
            bottleY += bottleVelY;
            rockerX = GameCanvas.getInstance().width - activeRocker.getWidth() + (slideTick - rockerOffset) / 2;
            if (rockerX > GameCanvas.getInstance().width) {
                if (bottleX >> 16 < -50 || bottleX >> 16 > GameCanvas.getInstance().width || bottleY >> 16 < -50 || bottleY >> 16 > GameCanvas.getInstance().height) {
                    setPhase(4);
                }
            }

            // The bottle hits only inside the middle third of the engineer's sprite width and
            // within its height. It never hits while the duck sprite is shown, and that includes
            // the rise.
            if (currentAnim != duck && bottleX >> 16 >= engineerX + currentAnim.getWidth() / 3 && bottleX >> 16 < engineerX + currentAnim.getWidth() - currentAnim.getWidth() / 3 && bottleY >> 16 >= engineerY && bottleY >> 16 < engineerY + currentAnim.getHeight()) {
                // A bottle with bottleVelY equal to 65536*throwPower has already hit and is
                // falling straight down, so it cannot hit again. The score is clamped at 0 before
                // it is shown.
                if (bottleVelY != 65536 * throwPower) {
                    currentScore -= 50 * (FCNerds.difficulty + 1);
                    if (currentScore < 0) {
                        currentScore = 0;
                    }
                    setScore(currentScore);

                    if (FCNerds.soundEnabled) {
                        SoundManager.queuePlay(5, false);
                    }

                    if (FCNerds.vibrationEnabled) {
                        FCNerds.vibrate(400);
                    }
                }

                bottleVelX = 0;
                bottleVelY = 65536 * throwPower;
            }
        }
    }

    /**
     * Draws the shadows, rocker, engineer, ball and bottle in that order, then the countdown; each
     * position is made screen-relative by subtracting the camera offset.
     */
    public final void render(Graphics graphics) {
        GameCanvas.getInstance().cameraX = offsetX;
        GameCanvas.getInstance().cameraY = offsetY;
        super.render(graphics);

        // The crouch states and the head kick use the big shadow and all others the small one,
        // each centred below the sprite's feet.
        if (state != 9 && state != 8 && state != 7) {
            smallShadow.frame = 0;
            smallShadow.paintAt(graphics, engineerX + (currentAnim.getWidth() - smallShadow.getWidth()) / 2 - GameCanvas.getInstance().cameraX, engineerY + currentAnim.getHeight() - smallShadow.getHeight() / 2 - GameCanvas.getInstance().cameraY);
        } else {
            bigShadow.frame = 0;
            bigShadow.paintAt(graphics, engineerX + (currentAnim.getWidth() - bigShadow.getWidth()) / 2 - GameCanvas.getInstance().cameraX, engineerY + currentAnim.getHeight() - bigShadow.getHeight() / 2 - GameCanvas.getInstance().cameraY);
        }

        // The ball's shadow follows its x but stays on the floor.
        ballShadowImages[1].paintAt(graphics, (ballXFixed >> 16) - (GameCanvas.getInstance().cameraX + ball.getWidth() / 2), GameCanvas.getInstance().height - ballShadowImages[1].getHeight() + 2 - GameCanvas.getInstance().cameraY);

        if (rocker.visible) {
            // The rocker's frame comes from rockerOffset, which only changes in phase 2.
            rocker.frame = rockerOffset;
            rocker.paintAt(graphics, rockerX - GameCanvas.getInstance().cameraX, rockerY - GameCanvas.getInstance().cameraY);
        }

        currentAnim.frame = frameIndex;
        currentAnim.paintAt(graphics, engineerX - GameCanvas.getInstance().cameraX, engineerY - GameCanvas.getInstance().cameraY);

        int rotationFrame = (ballSpinPhase >> 16) % ball.getFrameCount();

        ball.frame = rotationFrame;
        ball.paintAt(graphics, (ballXFixed >> 16) - (GameCanvas.getInstance().cameraX + ball.getWidth() / 2), (ballYFixed >> 16) - (GameCanvas.getInstance().cameraY + ball.getHeight() / 2));
        if (rockerBottle.visible) {
            // A bottle falling after a hit shows frame 0; one in flight cycles through its frames.
            if (bottleVelY == 65536 * throwPower) {
                rockerBottle.frame = 0;
            } else {
                rockerBottle.frame = bottleFrame % rockerBottle.getFrameCount();
            }

            rockerBottle.paintAt(graphics, (bottleX >> 16) - GameCanvas.getInstance().cameraX, (bottleY >> 16) - GameCanvas.getInstance().cameraY);
        }

        // The tick counters advance here, once per drawn frame, and stop during transitions, so
        // animations and slides freeze together with the timer.
        if (!isTransitioning()) {
            animTick++;
            slideTick++;
            bottleFrame++;
            frameCount++;
        }

        String timeText;

        // Formats the time as m:ss: 75 gives 1:15, 65 gives 1:05 and 9 gives 0:09.
        if (remainingTime < 60) {
            if (remainingTime < 10) {
                timeText = new StringBuffer().append("0:0").append(remainingTime).toString();
            } else {
                timeText = new StringBuffer().append("0:").append(remainingTime).toString();
            }
        } else if (remainingTime % 60 < 10) {
            timeText = new StringBuffer().append(remainingTime / 60).append(":0").append(remainingTime % 60).toString();
        } else {
            timeText = new StringBuffer().append(remainingTime / 60).append(":").append(remainingTime % 60).toString();
        }

        int textX = 2;

        for (int charIdx = 0; charIdx < timeText.length(); charIdx++) {
            // Digits map to font frames 0 to 9 by their character code; the colon uses the font's
            // last frame.
            if (timeText.charAt(charIdx) != ':') {
                scoreFont.frame = timeText.charAt(charIdx) - '0';
            } else {
                scoreFont.frame = scoreFont.getFrameCount() - 1;
            }

            scoreFont.paintAt(graphics, textX, 2);
            textX += scoreFont.getWidth();
        }

        super.drawFrame(graphics);
    }

    /**
     * Drops the sprite references and requests garbage collection; loadAssets must run again
     * before the next update or render.
     */
    public final void releaseAssets() {
        ball = null;
        engineerIdle = null;
        bigShadow = null;
        smallShadow = null;
        leftFoot = null;
        rightFoot = null;
        rightKnee = null;
        leftKnee = null;
        walkSide = null;
        duck = null;
        head = null;
        rocker = null;
        rockerBottle = null;
        System.gc();
    }

    /**
     * Sets up the kick zones and fixed settings. The seeded Random gives the same rocker timings
     * on every run, and the ball starts at the screen's horizontal centre in 16.16.
     */
    public EngineerLevel() {
        pauseStart = -1L;
        // Through hurdleStates, the zones start the left foot, right foot, left knee, right knee
        // and head animations.
        hurdleXOffsets = new int[] { 26, 17, 31, 13, 22 };
        hurdleYOffsets = new int[] { 83, 83, 50, 50, 0 };
        hurdleRadii = new int[] { 30, 30, 30, 30, 20 };
        hurdleStates = new int[] { 3, 4, 5, 6, 7 };
        // Phase 3 only lasts until loadAssets sets phase 4.
        phase = 3;
        throwPower = 10;
        random = new Random(3455L);
        lastEventTime = -1L;
        baseEventInterval = 10000;
        ballXFixed = GameCanvas.width / 2 << 16;
        engineerX = 100;
    }
}
