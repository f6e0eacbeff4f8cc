/*
 * Runs the side-scrolling kick game on top of PlayScreen's scenery. update drives a state machine
 * for the player (waiting, running, kicking, knocked down, game over, getting up) and steps every
 * girl actor, and render draws shadows, skidmarks, actors and the player in depth order. Each
 * actor is an int row in actors with a matching ballStates row at the same index, and resetActor,
 * updateActor, addActor and sortActors keep the two in step. The camera follows offsetX, which
 * grows by scrollSpeed each frame in the moving states, and a new actor slot is added each time
 * offsetX passes the next stage threshold. loadAssets must run before update or render, and
 * releaseAssets drops the sprites again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends PlayScreen {
    private boolean playerDrawn = false;
    /**
     * Copied from FCNerds.difficulty when the object is built, so later changes to that static do
     * not reach this scene; it is declared before stageLength, which reads it.
     */
    private int difficultyLevel = FCNerds.difficulty;
    private int lives;
    private int currentScore;
    private int stage;
    private boolean soundPlayed = false;
    /**
     * Points for each ball kicked away, e.g. 6 at difficulty 1.
     */
    private final int bonusPoints = 5 + FCNerds.difficulty;
    /**
     * Distance unit for the stage thresholds: 2000 at difficulty 1, 1500 at difficulty 2.
     */
    private final int stageLength = 2500 - (this.difficultyLevel * 500);

    /**
     * Player state, 0 to 5, as labelled in update's switch.
     */
    private int state;
    private String[] messages;

    /**
     * Clouds drift left by scrollAccum/14 as scrollStep is added once per cloud, and the remainder
     * carries over between clouds and frames.
     */
    private int scrollStep = 4;
    private int scrollAccum = 0;
    private int scrollSpeed;

    private int playerX;
    private int playerY;
    /**
     * Index into playerSprites: 0 run, 1 kick, 2 fall, 3 get up.
     */
    private int playerAnim;
    private int playerFrame;
    /**
     * Picks shadowImages[0] or [1] for the player's shadow; 1 is used while kicking, knocked down
     * or getting up.
     */
    private int shadowIndex;

    private Sprite tempSprite;
    private Sprite ballSprite;
    private Sprite[] playerSprites;
    private Sprite[] girlSprites;
    private Sprite skidmarkSprite;

    private int slotCount;
    /**
     * One row per actor: [0] girlSprites index (0 running, 2 losing the ball, 3 kicking), [1]
     * frame, [2] x, [3] y, [4] ball state (0 none, 1 held, 2 kicked away), [5] countdown in
     * frames.
     */
    int[][] actors;
    /**
     * Row i belongs to actors[i]: [0] frame, [1] x, [2] y, [3] speed. A row is only read while
     * actors[i][4] is above 0.
     */
    int[][] ballStates;
    /**
     * Ring of 15 skidmark points written at skidmarkIndex modulo the length, so the 16th mark
     * overwrites the first.
     */
    int[][] skidmarkPositions;
    int skidmarkIndex;

    private boolean showMessage = false;
    private int messageIndex;
    /**
     * Frames counted down during a knockdown; reset to 35 on each restart.
     */
    private int timer = 35;

    private Random random = new Random();

    /**
     * Sizes the tables for four actors and 15 skidmarks. addActor later replaces actors and
     * ballStates with larger arrays, so no other code should keep references to the old ones.
     */
    public GameScene() {
        currentScore = 0;
        stage = 0;

        skidmarkIndex = 0;

        messages = new String[3];
        playerSprites = new Sprite[4];
        girlSprites = new Sprite[4];

        slotCount = 4;
        actors = new int[slotCount][6];
        ballStates = new int[slotCount][4];
        skidmarkPositions = new int[15][2];
    }

    public final void loadAssets() {
        currentScore = 0;
        stage = 0;
        scrollSpeed = 5;

        messages[0] = Strings.get("GameReady");

        offsetX = 0;
        offsetY = 30;

        skidmarkSprite = new Sprite(Assets.getInstance().load("skidmark.s"));

        gameOver = false;

        skidmarkIndex = 0;
        // Parked at -50,-50 so unused skidmarks are drawn off canvas.
        for (int i = 0; i < skidmarkPositions.length; i++) {
            skidmarkPositions[i][0] = -50;
            skidmarkPositions[i][1] = -50;
        }

        ballSprite = new Sprite(Assets.getInstance().load("ball1.s"));

        playerSprites[0] = new Sprite(Assets.getInstance().load("politicianrun.s"));
        playerSprites[1] = new Sprite(Assets.getInstance().load("politiciankick.s"));
        playerSprites[2] = new Sprite(Assets.getInstance().load("politicianfall.s"));
        playerSprites[3] = new Sprite(Assets.getInstance().load("politiciangetup.s"));

        // The player starts at the left edge of the view, halfway down the screen.
        playerX = 0;
        playerY = GameCanvas.height / 2;

        state = 0;
        playerAnim = 0;
        playerFrame = 0;

        lives = 3;

        scrollSpeed = 2;

        tempSprite = new Sprite(Assets.getInstance().load("girlrun.s"));

        girlSprites[0] = new Sprite(Assets.getInstance().load("girlrun.s"));
        girlSprites[1] = new Sprite(Assets.getInstance().load("girlrun.s")); //unused
        girlSprites[2] = new Sprite(Assets.getInstance().load("girllosesball.s"));
        girlSprites[3] = new Sprite(Assets.getInstance().load("girlkickplayer.s"));

        // resetActor reads girlSprites sizes, so it has to run after those sprites are loaded.
        for (int i = 0; i < actors.length; i++) {
            resetActor(i);
        }

        setInfoPanelOpen(true);
    }

    public final void update() {
        super.update();

        // Grass tufts that have scrolled fully left of offsetX are respawned just past the right
        // edge, with a fresh image and height.
        for (int i = 0; i < grassPositions.length; i++) {
            if (grassPositions[i][1] + grassImages[grassPositions[i][0]].getWidth() < offsetX) {
                int j;
                // Flipping every bit of a negative value gives -j-1, so j is at least 0 and the
                // modulo results below stay non-negative; e.g. -7 becomes 6.
                if ((j = random.nextInt()) < 0) {
                    j = j ^ 0xffffffff;
                }
                grassPositions[i][0] = j % 3;
                grassPositions[i][1] = GameCanvas.width + offsetX + (j % 20);
                grassPositions[i][2] = GameCanvas.height + offsetY - grassImages[grassPositions[i][0]].getHeight() - j % (GameCanvas.height / 2);
            }
        }

        for (int i = 0; i < cloudPositions.length; i++) {
            // scrollAccum is shared across clouds and takes the values 4, 8, 12, 16, 20, moving a
            // cloud by 0, 0, 0, 1, 1 before wrapping to 0. Clouds therefore move 2 pixels for
            // every 5 passes of this loop.
            scrollAccum += scrollStep;
            cloudPositions[i][1] -= scrollAccum / 14;
            scrollAccum = scrollAccum % 20;
            if (cloudPositions[i][1] * 3 + cloudImages[cloudPositions[i][0]].getWidth() < offsetX) {
                int j;
                if ((j = random.nextInt()) < 0) {
                    j = j ^ 0xffffffff;
                }
                cloudPositions[i][0] = j % 3;
                cloudPositions[i][1] = GameCanvas.width + offsetX + (j % 20);
                cloudPositions[i][2] = GameCanvas.height / 5 + offsetY - cloudImages[cloudPositions[i][0]].getHeight() * i;
            }
        }

        // Either of these two key bits closes the info panel, in any state.
        if ((GameCanvas.getInstance().getPressedKeys() & 0x200) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x100) != 0) {
            if (infoPanelOpen) {
                setInfoPanelOpen(false);
            }
        }

        // While PlayScreen reports a transition, nothing below runs: there is no state change, no
        // camera update and no frameCount step.
        if (isTransitioning()) {
            return;
        } else {

            switch (state) {
                case 0: // waiting for start
                    // soundPlayed limits each cue to one play until a later step clears it.
                    if (!soundPlayed && FCNerds.soundEnabled) {
                        SoundManager.queuePlay(1, false);
                        soundPlayed = true;
                    }
                    if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
                        state = 1;
                        playerAnim = 0;
                        playerFrame = 0;
                        soundPlayed = false;
                        setInfoPanelOpen(false);
                    }
                    break;
                case 1: // running
                    shadowIndex = 0;

                    offsetX += scrollSpeed;
                    playerX += scrollSpeed;

                    // Thresholds step by odd multiples of stageLength: with stageLength 2000,
                    // actors are added once offsetX passes 2000, 6000, 10000 and so on.
                    if (offsetX > stageLength * (1 + stage * 2)) {
                        addActor();

                        stage++;
                    }

                    // Key state bit 2 moves the player up, stopping once the sprite's midpoint
                    // reaches a line derived from the bush height, the view centre and offsetY.
                    if ((GameCanvas.getInstance().getKeyStates() & 2) != 0 && playerY + (playerSprites[0].getHeight() / 2) > GameCanvas.height / 2 + ((bushImages[0].getHeight() / 2) - playerSprites[playerAnim].getHeight()) + offsetY + (bushImages[0].getHeight() / 2)) {
                        playerY -= scrollSpeed;
                    }
                    // Bit 0x40 moves the player down until the sprite's bottom would pass the
                    // lower edge of the view.
                    if ((GameCanvas.getInstance().getKeyStates() & 0x40) != 0 && playerY + playerSprites[0].getHeight() < GameCanvas.height + offsetY) {
                        playerY += scrollSpeed;
                    }
                    // Bit 0x20 moves right within the view and steps the run animation forward.
                    // Bit 4 steps the animation backwards and moves left at double speed, for a
                    // net drift back against the scroll. With neither bit held, the run animation
                    // advances every other frame.
                    if ((GameCanvas.getInstance().getKeyStates() & 0x20) != 0) {
                        if (playerX + playerSprites[0].getWidth() < GameCanvas.width + offsetX) {
                            playerX += scrollSpeed;
                        }
                        if (++playerFrame > playerSprites[playerAnim].getFrameCount() - 1) {
                            playerFrame = 0;
                        }
                    } else if ((GameCanvas.getInstance().getKeyStates() & 4) != 0) {
                        if (--playerFrame < 0) {
                            playerFrame = playerSprites[playerAnim].getFrameCount() - 1;
                        }
                        if (playerX > offsetX) {
                            playerX -= scrollSpeed * 2;
                        }
                    } else if (frameCount % 2 == 1) {
                        if (++playerFrame > playerSprites[playerAnim].getFrameCount() - 1) {
                            playerFrame = 0;
                        }
                    }

                    // A press of either action bit starts a kick from frame 0.
                    if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
                        state = 2;
                        playerAnim = 1;
                        playerFrame = 0;
                    }
                    int i = 0;
                    while (i < actors.length) {
                        updateActor(i);

                        if (actors[i][4] == 0) /* girls without a ball kick the player on contact */ {
                            tempSprite = girlSprites[3];
                            // The kick sprite stands in for the girl's hitbox. It is tested
                            // against playerSprites[0] at the position that sprite got when it was
                            // last drawn.
                            tempSprite.setPosition(
                                    GameCanvas.toFixed(actors[i][2]),
                                    GameCanvas.toFixed(actors[i][3])
                            );
                            if (tempSprite.collidesWith(playerSprites[0])) {
                                if (!soundPlayed && FCNerds.soundEnabled) {
                                    SoundManager.queuePlay(5, false);
                                    soundPlayed = true;
                                }
                                if (FCNerds.vibrationEnabled) {
                                    FCNerds.vibrate(400);
                                }

                                // The girl switches to her kick animation while the player falls,
                                // and actors[i][5] then times how long she stays in it.
                                actors[i][0] = 3;
                                actors[i][1] = 0;
                                state = 4;
                                playerAnim = 2;
                                playerFrame = 0;
                                lives--;
                            }
                        }

                        i++;
                    }

                    break;
                case 2: // kicking
                    shadowIndex = 1;

                    offsetX += scrollSpeed;
                    // Kicking carries the player forward at twice the scroll speed.
                    playerX += scrollSpeed * 2;

                    if (playerFrame > 0) // add skidmark
                    {
                        // The index modulo 15 recycles the oldest mark. Each mark sits at the
                        // sprite's horizontal centre, near its feet.
                        skidmarkPositions[skidmarkIndex % skidmarkPositions.length][0] = playerX + playerSprites[playerAnim].getWidth() / 2;
                        skidmarkPositions[skidmarkIndex % skidmarkPositions.length][1] = playerY + playerSprites[playerAnim].getHeight() - skidmarkSprite.getHeight() / 2;
                        skidmarkIndex++;
                    }

                    // When the kick animation ends, the player moves to the get-up state, not
                    // straight back to running.
                    if (++playerFrame > playerSprites[playerAnim].getFrameCount() - 1) {
                        state = 5;
                        playerAnim = 3;
                        playerFrame = 0;
                    }

                    for (i = 0; i < actors.length; i++) {
                        updateActor(i);

                        // Only a ball that is still held (state 1) can be kicked, and
                        // playerSprites[1] is placed at the player's current coordinates for the
                        // test.
                        if (actors[i][4] == 1) {
                            ballSprite.setPosition(
                                    GameCanvas.toFixed(ballStates[i][1]),
                                    GameCanvas.toFixed(ballStates[i][2])
                            );
                            playerSprites[1].setPosition(
                                    GameCanvas.toFixed(playerX),
                                    GameCanvas.toFixed(playerY)
                            );
                            if (ballSprite.collidesWith(playerSprites[1])) {
                                if (!soundPlayed && FCNerds.soundEnabled) {
                                    SoundManager.queuePlay(4, false);
                                    soundPlayed = true;
                                }
                                if (FCNerds.vibrationEnabled) {
                                    FCNerds.vibrate(100);
                                }

                                // Ball state 2 sends the ball down updateActor's kicked-away path
                                // with a starting speed of a quarter of the screen width, e.g. 60
                                // for a width of 240. soundPlayed is cleared so the next hit can
                                // sound again.
                                actors[i][4] = 2;
                                ballStates[i][3] = GameCanvas.width / 4;
                                currentScore += bonusPoints;
                                soundPlayed = false;
                            }
                        }
                    }

                    break;
                case 3: // game over
                    // gameOver is set on every frame of this state, and the actors keep moving
                    // meanwhile.
                    gameOver = true;

                    for (i = 0; i < actors.length; i++) {
                        updateActor(i);
                    }

                    if (!soundPlayed && FCNerds.soundEnabled) {
                        SoundManager.queuePlay(2, false);
                        soundPlayed = true;
                    }

                    shadowIndex = 0;

                    // Any of these three key bits leaves the game-over state, through finishGame
                    // and by clearing running.
                    if (((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x400) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0)) {
                        super.finishGame();
                        soundPlayed = false;
                        SoundManager.stopSound();
                        running = false;
                    }
                    break;
                case 4: // player knocked down
                    shadowIndex = 1;

                    for (int j = 0; j < actors.length; j++) {
                        updateActor(j);
                    }

                    // While the fall animation runs, the player slides back 5 pixels per frame,
                    // and the fall cue plays once the frame passes the animation's midpoint.
                    if (playerFrame < playerSprites[playerAnim].getFrameCount() - 1) {
                        if (playerFrame > (playerSprites[playerAnim].getFrameCount() - 1) / 2 && !soundPlayed && FCNerds.soundEnabled) {
                            SoundManager.queuePlay(2, false);
                            soundPlayed = true;
                        }
                        playerFrame++;
                        playerX -= 5;
                    }

                    // Counting down from 35, timer drops below 15 on the 22nd frame, which is when
                    // the prompt appears if a life remains.
                    if (timer < 15 && lives > 0) {
                        showMessage = true;
                    }

                    // With no lives left this moves to game over; otherwise a key restarts.
                    if (timer-- < 0) {
                        // The test timer-- < 0 first holds on the 37th frame, when the value
                        // before the decrement is -1; timer keeps falling while the game waits for
                        // a key.
                        if (lives <= 0) {
                            state = 3;
                            soundPlayed = false;
                        } else if (((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x400) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0)) {
                            state = 1;
                            playerAnim = 0;
                            playerFrame = 0;
                            // The run resumes at the left edge of the current view.
                            playerX = offsetX;
                            showMessage = false;
                            soundPlayed = false;
                            timer = 35;

                            // Every actor is zeroed and passed through updateActor, which respawns
                            // ahead of the view any actor whose x now lies more than a sprite
                            // width left of offsetX.
                            for (int j = 0; j < actors.length; j++) {
                                actors[j][0] = 0;
                                actors[j][1] = 0;
                                actors[j][2] = 0;
                                actors[j][3] = 0;
                                actors[j][4] = 0;
                                updateActor(j);
                            }
                        }
                    }
                    break;
                case 5: // getting up after a kick
                    // The view keeps scrolling but playerX does not, so the player drifts back by
                    // scrollSpeed per frame while getting up.
                    offsetX += scrollSpeed;

                    shadowIndex = 1;

                    if (++playerFrame > playerSprites[playerAnim].getFrameCount() - 1) {
                        state = 1;
                        playerAnim = 0;
                        playerFrame = 0;
                    }

                    for (i = 0; i < actors.length; i++) {
                        updateActor(i);

                        if (actors[i][4] == 0) /* girls without a ball kick the player on contact */ {
                            tempSprite = girlSprites[3];
                            tempSprite.setPosition(
                                    GameCanvas.toFixed(actors[i][2]),
                                    GameCanvas.toFixed(actors[i][3])
                            );
                            if (tempSprite.collidesWith(playerSprites[0])) {
                                if (!soundPlayed && FCNerds.soundEnabled) {
                                    SoundManager.queuePlay(5, false);
                                    soundPlayed = true;
                                }
                                if (FCNerds.vibrationEnabled) {
                                    FCNerds.vibrate(400);
                                }

                                // Handled the same way as in the running state, except that
                                // soundPlayed is cleared straight after so the next cue can play.
                                actors[i][0] = 3;
                                actors[i][1] = 0;
                                state = 4;
                                playerAnim = 2;
                                playerFrame = 0;
                                lives--;

                                soundPlayed = false;
                            }
                        }
                    }
                    break;
            }
            // Camera, score and lives are pushed out once per updated frame, and frameCount drives
            // the every-other-frame animations.
            GameCanvas.getInstance().cameraX = offsetX;
            GameCanvas.getInstance().cameraY = offsetY;
            setScore(currentScore);
            setLives(lives);
            frameCount++;

        }


    }

    /**
     * Draw order sets depth: PlayScreen's background first, then all shadows and skidmarks, then
     * actors and the player, then the message and PlayScreen's frame on top.
     */
    public final void render(Graphics graphics) {
        GameCanvas.getInstance().cameraX = offsetX;
        GameCanvas.getInstance().cameraY = offsetY;

        super.render(graphics);

        for (int i = 0; i < actors.length; i++) {
            // Actor shadows always use shadowImages[0], placed near the feet of the actor's
            // current sprite.
            shadowImages[0].setPosition(GameCanvas.toFixed(actors[i][2] + shadowImages[0].getWidth() / 4), GameCanvas.toFixed(actors[i][3] + girlSprites[actors[i][0]].getHeight() - shadowImages[0].getHeight() * 3 / 4));
            shadowImages[0].paint(graphics);

            if (actors[i][4] > 0) {
                ballShadowImages[0].setPosition(GameCanvas.toFixed(ballStates[i][1]), GameCanvas.toFixed(ballStates[i][2] + (ballImages[0].getHeight() * 4 / 5)));
                ballShadowImages[0].paint(graphics);
            }
        }

        drawPlayerShadow(graphics);

        for (int i = 0; i < skidmarkPositions.length; i++) {
            skidmarkSprite.setPosition(
                    GameCanvas.toFixed(skidmarkPositions[i][0]),
                    GameCanvas.toFixed(skidmarkPositions[i][1])
            );
            skidmarkSprite.paint(graphics);
        }

        // The player is drawn once before the first actor, and again after any actor whose feet
        // are higher on screen, so the player overlaps girls standing behind.
        for (int i = 0; i < actors.length; i++) {
            if (!playerDrawn) {
                drawPlayer(graphics);
                playerDrawn = true;
            }

            girlSprites[actors[i][0]].frame = actors[i][1];
            girlSprites[actors[i][0]].setPosition(GameCanvas.toFixed(actors[i][2]), GameCanvas.toFixed(actors[i][3]));
            girlSprites[actors[i][0]].paint(graphics);

            if (actors[i][4] > 0) {
                ballImages[0].frame = ballStates[i][0];
                ballImages[0].setPosition(GameCanvas.toFixed(ballStates[i][1]), GameCanvas.toFixed(ballStates[i][2]));
                ballImages[0].paint(graphics);
            }

            // draw the player again when standing in front of this girl
            if (GameCanvas.fromFixed(playerSprites[playerAnim].y) + playerSprites[playerAnim].getHeight() > GameCanvas.fromFixed(girlSprites[actors[i][0]].y) + girlSprites[actors[i][0]].getHeight()) {
                drawPlayer(graphics);
            }
        }

        // messageIndex is never changed in this class, so the text is messages[0], GameReady. It
        // is centred horizontally, a third of the way down the screen.
        if (showMessage) {
            drawFooter(graphics);
            String message = messages[messageIndex];
            canvas.setFont(graphics, 2);
            int w = canvas.textWidth(message, 2);
            int height = canvas.lineHeight(2);
            int x = (GameCanvas.width - w) / 2;
            int y = (GameCanvas.height - height) / 3;

            graphics.setColor(255, 255, 255);
            canvas.drawString(graphics,
                    2,
                    message,
                    x,
                    y,
                    20,
                    0
            );
        }

        // Reset so that the next frame again draws the player before the first actor.
        playerDrawn = false;

        super.drawFrame(graphics);
    }

    /**
     * Places the chosen shadow a quarter of its width right of playerX, with its bottom at the
     * player's feet.
     */
    private void drawPlayerShadow(Graphics graphics) {
        shadowImages[shadowIndex].setPosition(GameCanvas.toFixed(playerX + shadowImages[shadowIndex].getWidth() / 4), GameCanvas.toFixed(playerY + playerSprites[playerAnim].getHeight() - shadowImages[shadowIndex].getHeight()));
        shadowImages[shadowIndex].paint(graphics);
    }

    /**
     * Positions and frames the sprite for the current animation, so after this call that sprite's
     * x and y hold the player's position for the overlap tests in render and update.
     */
    private void drawPlayer(Graphics graphics) {
        playerSprites[playerAnim].setPosition(
                GameCanvas.toFixed(playerX),
                GameCanvas.toFixed(playerY)
        );

        if (playerAnim == 0) {
            playerSprites[playerAnim].frame = playerFrame;
        } else {
            playerSprites[playerAnim].frame = playerFrame;
        }

        playerSprites[playerAnim].paint(graphics);
    }

    /**
     * Advances one actor per call according to its sprite state in actors[actor][0]. States 0, 2
     * and 3 are handled, and any other value leaves the row unchanged.
     */
    private void updateActor(int actor) {
        switch (actors[actor][0]) {
            case 0: /* running */
                // Because of the &&, the frame only advances on odd frames, and it wraps to 0
                // after the last one.
                if (frameCount % 2 == 1 && ++actors[actor][1] > girlSprites[actors[actor][0]].getFrameCount() - 1) {
                    actors[actor][1] = 0;
                }
                // A girl more than one sprite width left of the view is respawned ahead; she still
                // moves 1 pixel left on this call.
                if (actors[actor][2] < offsetX - girlSprites[actors[actor][0]].getWidth()) {
                    resetActor(actor);
                }

                actors[actor][2]--;

                // When the girl touches a held ball it gets speed 10 and rolls left, slowing by a
                // fifth each frame: 10, 8, 6, 4, 3, 2, 1, then 0, for 34 pixels in all. Its frame
                // counts down, wrapping to lastBallFrame.
                if (actors[actor][4] == 1) {
                    ballSprite.setPosition(
                            GameCanvas.toFixed(ballStates[actor][1]),
                            GameCanvas.toFixed(ballStates[actor][2])
                    );
                    tempSprite = girlSprites[0];
                    tempSprite.setPosition(
                            GameCanvas.toFixed(actors[actor][2]),
                            GameCanvas.toFixed(actors[actor][3])
                    );
                    if (tempSprite.collidesWith(ballSprite)) {
                        ballStates[actor][3] = 10;
                        actors[actor][1] = 0;
                    }

                    if (ballStates[actor][3] > 0) {
                        if (--ballStates[actor][0] < 0) {
                            ballStates[actor][0] = lastBallFrame;
                        }
                        ballStates[actor][1] -= ballStates[actor][3];
                        ballStates[actor][3] = (ballStates[actor][3] * 4 / 5);
                    }

                }

                // A ball kicked by the player switches the girl to the losing-the-ball sprite,
                // from frame 0.
                if (actors[actor][4] == 2) {
                    actors[actor][0] = 2;
                    actors[actor][1] = 0;
                }
                break;
            case 2: /* losing the ball */
                // The countdown check runs first. Starting from 15 it fires on the 16th call,
                // dropping the ball state to 0 and putting the girl back to running.
                if (actors[actor][5]-- == 0) {
                    actors[actor][4] = 0;
                    actors[actor][5] = 15;
                    actors[actor][0] = 0;
                }

                // The losing animation steps on odd frames and holds on its last frame.
                if (actors[actor][1] < girlSprites[actors[actor][0]].getFrameCount() - 1 && frameCount % 2 == 1) {
                    actors[actor][1]++;
                }
                // The kicked ball rolls right, losing a tenth of its speed per frame with integer
                // division, e.g. 60, 54, 48, 43.
                if (actors[actor][4] == 2 && ballStates[actor][3] > 0) {
                    if (++ballStates[actor][0] > lastBallFrame) {
                        ballStates[actor][0] = 0;
                    }
                    ballStates[actor][1] += ballStates[actor][3];
                    ballStates[actor][3] = (ballStates[actor][3] * 9 / 10);
                }
                if (actors[actor][2] < offsetX - girlSprites[actors[actor][0]].getWidth() ) {
                    resetActor(actor);
                    return;
                }
                break;
            case 3: /* kicking the player */
                // The kick animation advances on every call and holds on its last frame. After 16
                // calls the countdown returns the girl to running, without a ball.
                if (actors[actor][1] < girlSprites[actors[actor][0]].getFrameCount() - 1) {
                    actors[actor][1]++;
                }
                if (actors[actor][5]-- == 0) {
                    actors[actor][4] = 0;
                    actors[actor][5] = 15;
                    actors[actor][1] = 0;
                    actors[actor][0] = 0;
                }
                break;
        }
    }

    /**
     * Respawns one slot ahead of the view in the running state, with a random x, y and ball. Only
     * row actor of each table is written.
     */
    private void resetActor(int actor) {
        int j;
        if ((j = random.nextInt()) < 0) {
            j = j ^ 0xffffffff;
        }

        // Set first because the y and ball placement below read girlSprites[actors[actor][0]].
        actors[actor][0] = 0;
        actors[actor][1] = 0;
        // x lies from one to just under three view widths past offsetX; e.g. width 240 and offsetX
        // 1000 give 1240 to 1719.
        actors[actor][2] = GameCanvas.width + offsetX + (j % (GameCanvas.width * 2));
        // Each slot gets its own band of the lower half of the screen. With height 320, offsetY 30
        // and four slots, slot 2 starts at 160 - 60 + 40 * 2 = 180, plus a jitter under half the
        // girl's height.
        actors[actor][3] = GameCanvas.height / 2 - offsetY * 2 + ((GameCanvas.height - GameCanvas.height / 2) / actors.length * actor) + (j % (girlSprites[actors[actor][0]].getHeight() / 2));
        // The same random value gives a ball to the actors whose j is odd.
        actors[actor][4] = j % 2;
        actors[actor][5] = 15;

        if (actors[actor][4] == 1) {
            // The ball starts idle on lastBallFrame, with its right edge at the girl's centre and
            // its bottom level with her feet.
            ballStates[actor][0] = lastBallFrame;
            ballStates[actor][1] = actors[actor][2] - ballImages[0].getWidth() + girlSprites[actors[actor][0]].getWidth() / 2;
            ballStates[actor][2] = actors[actor][3] + girlSprites[actors[actor][0]].getHeight() - ballImages[0].getHeight();
            ballStates[actor][3] = 0;
        }
    }

    /**
     * Insertion sort of actors by ascending y. Each ballStates row moves with its actor, so index
     * i keeps pairing the two tables, and equal y values keep their order.
     */
    private void sortActors() {
        for (int i = 1; i < actors.length; i++) {
            int[] tempActors = actors[i];
            int[] tempBalls = ballStates[i];

            int j;
            for (j = i; j > 0 && tempActors[3] < actors[j - 1][3]; j--) {
                actors[j] = actors[j - 1];
                ballStates[j] = ballStates[j - 1];
            }

            actors[j] = tempActors;
            ballStates[j] = tempBalls;
        }
    }

    /**
     * Grows both tables by one slot, keeps the existing rows at the same indices, respawns the new
     * last slot and re-sorts by y.
     */
    private void addActor() {
        int[][] oldActors = new int[slotCount][6];
        int[][] oldBalls = new int[slotCount][4];

        for (int i = 0; i < actors.length; i++) {
            oldActors[i][0] = actors[i][0];
            oldActors[i][1] = actors[i][1];
            oldActors[i][2] = actors[i][2];
            oldActors[i][3] = actors[i][3];
            oldActors[i][4] = actors[i][4];
            oldActors[i][5] = actors[i][5];

            // Ball rows are copied only for actors with a held or kicked ball; the rest start as
            // zeros in the new table.
            if (actors[i][4] > 0) {
                oldBalls[i][0] = ballStates[i][0];
                oldBalls[i][1] = ballStates[i][1];
                oldBalls[i][2] = ballStates[i][2];
                oldBalls[i][3] = ballStates[i][3];
            }
        }

        actors = new int[++slotCount][6];
        ballStates = new int[slotCount][4];

        // resetActor runs on the new, longer tables, so its y band uses the new slot count. It
        // touches only the last row, which the copy below never overwrites.
        resetActor(slotCount - 1);

        for (int i = 0; i < actors.length - 1; i++) {
            actors[i][0] = oldActors[i][0];
            actors[i][1] = oldActors[i][1];
            actors[i][2] = oldActors[i][2];
            actors[i][3] = oldActors[i][3];
            actors[i][4] = oldActors[i][4];
            actors[i][5] = oldActors[i][5];

            if (actors[i][4] > 0) {
                ballStates[i][0] = oldBalls[i][0];
                ballStates[i][1] = oldBalls[i][1];
                ballStates[i][2] = oldBalls[i][2];
                ballStates[i][3] = oldBalls[i][3];
            }
        }

        // Sorting moves each ballStates row with its actor's row.
        sortActors();
    }

    /**
     * Drops every sprite and the ready message so they can be collected. loadAssets must run again
     * before the next update or render, which read them.
     */
    public final void releaseAssets() {
        messages[0] = null;
        skidmarkSprite = null;
        ballSprite = null;
        playerSprites[0] = null;
        playerSprites[1] = null;
        playerSprites[2] = null;
        playerSprites[3] = null;
        tempSprite = null;
        girlSprites[0] = null;
        girlSprites[1] = null;
        girlSprites[2] = null;
        girlSprites[3] = null;

        System.gc();
    }
}
