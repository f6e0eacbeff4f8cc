/*
 * Runs a penalty-kick minigame as a frame-driven state machine in which update advances one of
 * eleven numbered states per frame and render draws the goal, keeper, ball, geek, banners, text
 * and power meter from the fields update leaves behind. A round moves from the splash (10) to the
 * intro (1), aim (2), a one-frame camera snap (3), a timed pause (11), the run-up (4) and the kick
 * (5). It then ends in a failed outcome (6), a goal (7) or a trip over the ball (8), and
 * resetRound sends play back to 1 or on to game over (9). moveKeeper, updateGeekIdle, updateBall
 * and moveBar are per-frame steppers that share the camera offsets, frame counter and ball sprites
 * inherited from PlayScreen. loadAssets must run before update or render because it creates every
 * sprite they dereference, and releaseAssets drops them again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Penalty shootout minigame
public final class PenaltyScreen extends PlayScreen {
	/**
	 * Difficulty 0 gives 1 and difficulty 2 gives 5; resetRound adds one every fifth round, and
	 * moveKeeper moves the keeper stepWidth + 1 pixels per frame.
	 */
	private int stepWidth = FCNerds.difficulty * 2 + 1; // Keeper's sideways step, grows with the level.
	private int lives = 3; // Lives remaining.
	private int currentScore; // Current score.
	private int streak; // Consecutive made-goal bonus count.
	private int levelCount = 0; // Difficulty ramp counter.
	private boolean ballHit = false; // Geek has reached the ball.
	/**
	 * Selects the ball and shadow sprite as kickFrame / framesPerSprite, so with 32 and 8 a flight
	 * walks sprites 0 to 3, and once it reaches kickFrames the final sprite 4 is used.
	 */
	int kickFrame; // Step counter of the ball's flight.
	int ballDx; // Ball horizontal travel toward the aim point.
	int ballDy; // Ball vertical travel toward the aim point.
	int ballLift; // Ball vertical bounce offset during bounces.
	int ballHeight; // Ball height offset while traveling to the goal.
	int bounceEnergy; // Remaining bounce energy after a save.
	int bounceSpeed; // Ball bounce rise/fall pace.
	int kickPower; // Sideways drift of a missed ball.
	/**
	 * A miss switches this to 48 and framesPerSprite to 12; both pairs give the same final sprite
	 * index 4, which is why the height formula in the kick state reads ballImages[4] directly.
	 */
	private int kickFrames = 32; // Total frames used for a kick's ball approach animation.
	private int framesPerSprite = 8; // Kick frames shown per ball sprite frame.
	private int hudOffset = 40; // Vertical camera offset.
	private int state; // Current state of the round, see update.
	private int scrollLimit; // Camera X target.
	private int scrollLimitY; // Camera Y target.
	private boolean sfxPlayed = false; // Tracks whether the current state's sting is queued.
	/**
	 * Difficulty 0 gives 5, 1 gives 9, 2 gives 13, and resetRound adds one every fifth round.
	 */
	private int goalPoints = 5 + FCNerds.difficulty * 4; // Points per goal.
	private boolean keeperSaved = false; // Keeper physically intersected the ball.
	private boolean goalMissed = false; // Ball missed the goal.
	private boolean showGoalBanner = false; // Goal success banner is visible.
	/**
	 * True only at difficulty 0, and cleared for good at the first difficulty ramp in resetRound.
	 * The keeper still moves in the splash, intro and aim states whatever this flag says.
	 */
	private boolean fastMode; // Easy mode keeps the keeper from moving during shots.
	/**
	 * Counts loops of idle state 2; that state may only move on once at least one loop has run.
	 */
	private int saveCount; // Repeat counter for the idle loop.
	/**
	 * Drives the geek's idle animation in updateGeekIdle, with values 0 to 4 plus the delay state
	 * 10.
	 */
	private int keeperState; // Idle animation state.
	private int prevKeeperState; // State to resume after the idle animation delay.
	private int randomRoll; // Last random roll.
	private boolean animForward = true; // Direction of the idle animation.
	private boolean restartPending = false; // Shot has resolved and the next round should start after banners finish.
	private boolean bouncing = false; // Ball is currently in a bounce arc.
	private int keeperX; // Keeper horizontal offset inside the goal.
	private int keeperY; // Keeper vertical offset inside the goal.
	private int keeperSpeed; // Current keeper move speed.
	private boolean keeperGoingRight = false; // Keeper is moving right.
	private boolean keeperGoingDown = false; // Keeper is moving down.
	/**
	 * Set in states 6, 7 and 8 and cleared by resetRound; while it is set moveKeeper skips
	 * horizontal motion.
	 */
	private boolean ballFlying = false; // Shot has been taken; keeper stops moving sideways.
	/**
	 * The aim point moves 3 * stepSize across and stepSize down per frame, e.g. 12 and 4 pixels at
	 * difficulty 1.
	 */
	private int stepSize = stepWidth + 1; // Step used while choosing the aim point.
	private boolean powerRising = true; // Aim point moving right.
	private boolean angleRising = true; // Aim point moving down.
	private boolean aimSwingBack = false; // Direction flag used to sweep the frame selector.
	private int aimX; // Aim point X inside the goal.
	private int aimY; // Aim point Y inside the goal.
	private int aimFrame; // Aim indicator frame.
	private int geekHeadY; // Top of the geek's frame bounds, for the power pointer.
	private int ballCenterY; // Ball's center Y, for the power pointer.
	private int barHeight; // Combined height of the power-meter gates.
	private int barOffset; // Horizontal power-meter position.
	private boolean trackGeek = false; // Power pointer follows the geek and the ball.
	private boolean showBar = false; // Power and angle meters are drawn.
	/**
	 * render lays two end pieces and three middle pieces edge to edge, so this sum is the painted
	 * span of the goal.
	 */
	private int goalWidth; // Full goal width in screen pixels.
	private Sprite goalEndLeft;
	private Sprite goalEndRight;
	private Sprite goalMiddle;
	private Sprite goalBanner;
	private Sprite missBanner;
	private Sprite barBottom;
	private Sprite barTop;
	private Sprite barPointer;
	private Sprite aimSprite;
	private Sprite keeperSprite;
	private Sprite lineSprite;
	private Sprite[] geekSprites = new Sprite[6]; // 0=idle, 1=run, 2=shot, 3=fall-air, 4=fall-dirt, 5=turn.
	private Sprite smallDonut;
	private Sprite bigDonut;
	private Sprite donutShadow;
	/**
	 * Rows hold x, y, fall speed and animation frame. A positive speed falls speed / 75 pixels per
	 * frame, 0 marks the landing frame and -1 means settled.
	 */
	private int[][] smallDonuts = new int[17][4]; 
	private int[][] bigDonuts = new int[10][4];
	/**
	 * The first 17 rows are the small donuts' shadows and the last 10 the big donuts'; column 2 is
	 * only ever set to 0.
	 */
	private int[][] donutBases = new int[27][4]; 
	private long stateTime = -1; // Absolute wall-clock start time for the current state.
	private long keeperWaitStart = -1; // Absolute wall-clock start time for the idle animation delay.	
	/**
	 * When true, render draws the footer and either the ready label or the wrapped penalty text,
	 * chosen by messageKind.
	 */
	private boolean showMessage = false;
	private int messageKind; // 0=ready text, 1=penalty text.
	/**
	 * Penalty text wrapped to five sixths of the screen width, one string per line.
	 */
	private String[] messages;
	private Random random = new Random();

	// Load sprites and set up the first round.
	/** @see PlayScreen */
	public final void loadAssets() {
		if (FCNerds.difficulty == 0) {
			fastMode = true;
		} else {
			fastMode = false;
		}
		this.gameOver = false;
		labels[0] = Strings.get("GameReady");
		// Wraps the penalty text once here; render centres each resulting line on its own width.
		messages = GameCanvas.getInstance().wrapText(Strings.get("GamePenaltyText"), 1, GameCanvas.width - GameCanvas.width / 6);
		this.offsetX = 0;
		// The camera starts hudOffset pixels lower, and every later Y target adds the same offset.
		this.offsetY = 0 + hudOffset;
		new Sprite(Assets.getInstance().load("gradient.s"));
		this.aimSprite = new Sprite(Assets.getInstance().load("aim.s"));
		this.lineSprite = new Sprite(Assets.getInstance().load("line.s"));
		this.barBottom = new Sprite(Assets.getInstance().load("barbottom.s"));
		this.barTop = new Sprite(Assets.getInstance().load("bartop.s"));
		this.barPointer = new Sprite(Assets.getInstance().load("barpointer.s"));
		this.barHeight = this.barBottom.getHeight() + this.barTop.getHeight();
		// A negative offset places the meter off the left edge until moveBar slides it in.
		this.barOffset = -this.barBottom.getWidth();
		this.smallDonut = new Sprite(Assets.getInstance().load("smalldonut.s"));
		this.bigDonut = new Sprite(Assets.getInstance().load("bigdonut.s"));
		this.donutShadow = new Sprite(Assets.getInstance().load("donutshadow.s"));
		this.goalBanner = new Sprite(Assets.getInstance().load("goal.s"));
		this.missBanner = new Sprite(Assets.getInstance().load("miss.s"));
		this.geekSprites[0] = new Sprite(Assets.getInstance().load("geekidle.s"));
		this.geekSprites[1] = new Sprite(Assets.getInstance().load("geekrun.s"));
		this.geekSprites[2] = new Sprite(Assets.getInstance().load("geekshothit.s"));
		this.geekSprites[3] = new Sprite(Assets.getInstance().load("geekfallair.s"));
		this.geekSprites[4] = new Sprite(Assets.getInstance().load("geekfalldirt.s"));
		this.geekSprites[5] = new Sprite(Assets.getInstance().load("geekturn.s"));
		this.goalEndLeft = new Sprite(Assets.getInstance().load("goalendleft.s"));
		this.goalEndRight = new Sprite(Assets.getInstance().load("goalendright.s"));
		this.goalMiddle = new Sprite(Assets.getInstance().load("goalmiddle.s"));
		this.goalWidth = this.goalEndLeft.getWidth() * 2 + this.goalMiddle.getWidth() * 3;
		this.keeperSprite = new Sprite(Assets.getInstance().load("goalkeeper.s"));
		// Frame 7 with idle state 4 is the geek's resting pose that updateGeekIdle starts from.
		this.geekFrame = 7;
		this.geekAnim = 0;
		this.keeperState = 4;
		this.state = 10;
		// scatterDonuts reads geekY and geekAnim to keep big donuts off the geek, so this position
		// must be set before it runs; centerGeek then moves the geek for the intro.
		this.geekY = GameCanvas.height - this.geekSprites[0].getHeight() + 10;
		this.geekX = (GameCanvas.width - this.geekSprites[0].getWidth()) / 2;
		this.scatterDonuts();
		this.centerGeek();
		this.keeperX = 0;
		this.keeperY = 5;
		// Vertical keeper speed and ball bounce speed are divided by 250 and 425 when applied, so
		// 1000 means 4 and 2 pixels per frame.
		this.keeperSpeed = 1000;
		this.bounceSpeed = 1000;
		this.kickPower = 700;
		this.currentScore = 0;
		this.streak = 0;
		this.cameraStep = 5;
		// update closes the panel on the first press of either key bit it tests.
		this.setInfoPanelOpen(true);
	}

	// Drive the active penalty state.
	/** @see PlayScreen */
	public final void update() {
		// Either of the two key bits closes an open info panel before any state handles that key.
		if (((GameCanvas.getInstance().getPressedKeys() & 0x200) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x100) != 0) && this.infoPanelOpen) {
			this.setInfoPanelOpen(false);
		}

		super.update();
		
		// During a transition nothing below runs, so the camera is not copied to the canvas and
		// frameCount, which paces every "% 2" and "% 3" step, does not advance.
		if(isTransitioning()) {
			return;
		}
		switch (state) {
		case 1: // Intro: show ready text, then move keeper.
			this.moveKeeper();
			// ~x equals -x - 1, so a 240-pixel-wide screen gives a target of -121; the camera
			// steps left by cameraStep until it passes that target.
			this.scrollLimit = ~(GameCanvas.width / 2);
			this.scrollLimitY = GameCanvas.height / 2 + hudOffset;
			this.centerGeek();
			this.moveBar(false);
			if (this.offsetX > this.scrollLimit) {
				this.offsetX -= this.cameraStep;
			}

			if (this.offsetY < this.scrollLimitY) {
				this.offsetY += this.cameraStep;
			}

			// Once both camera targets are reached, sound 1 is queued once, the ready label shows,
			// and a key press starts aiming.
			if (this.offsetY >= this.scrollLimitY && this.scrollLimit >= this.offsetX) {
				if (!this.sfxPlayed && FCNerds.soundEnabled) {
					SoundManager.queuePlay(1, false);
					this.sfxPlayed = true;
				}

				this.showMessage = true;
				if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
					this.state = 2;
					this.showMessage = false;
					this.sfxPlayed = false;
				}
			}

			this.updateGeekIdle();
			break;
		case 2: // Aim phase: choose the aim point.
 			// The camera target returns to the origin plus hudOffset, and the camera eases back at
 			// cameraStep per frame.
 			this.scrollLimit = 0;
 			this.scrollLimitY = 0 + hudOffset;
			if (this.offsetX < this.scrollLimit) {
				this.offsetX += this.cameraStep;
			}

			if (this.offsetY > this.scrollLimitY) {
				this.offsetY -= this.cameraStep;
			}

			if (this.scrollLimit < 0) {
				this.scrollLimit = 0;
				this.scrollLimitY = 0 + hudOffset;
			}

			// On odd frames the aim indicator frame ping-pongs. From 0 moving down it drops to -1,
			// flips direction and returns to 0, then climbs to the last frame and turns again.
			if (frameCount % 2 == 1) {
				if (this.aimSwingBack) {
					++this.aimFrame;
					if (this.aimFrame > this.aimSprite.getFrameCount() - 1) {
						this.aimSwingBack = false;
						--this.aimFrame;
					}
				} else {
					--this.aimFrame;
					if (this.aimFrame < 0) {
						this.aimSwingBack = true;
						++this.aimFrame;
					}
				}
			}

			// The aim point only sweeps after the camera has settled.
			if (this.offsetY <= this.scrollLimitY && this.scrollLimit <= this.offsetX) {
				// The point bounces between 0 and goalWidth minus the ball width; a step can
				// overshoot either edge by up to one step before it turns.
				if (this.aimX + this.ballImages[0].getWidth() < this.goalWidth && this.powerRising) {
					this.aimX += this.stepSize * 3;
					if (this.aimX + this.ballImages[0].getWidth() >= this.goalWidth) {
						this.powerRising = false;
					}
				}

				if (this.aimX > 0 && !this.powerRising) {
					this.aimX -= this.stepSize * 3;
					if (this.aimX <= 0) {
						this.powerRising = true;
					}
				}

				// The vertical sweep uses the goal height and a third of the horizontal step, so
				// the marker traces a zig-zag across the goal.
				if (this.aimY + this.ballImages[0].getHeight() < this.goalEndLeft.getHeight() && this.angleRising) {
					this.aimY += this.stepSize;
					if (this.aimY + this.ballImages[0].getHeight() >= this.goalEndLeft.getHeight()) {
						this.angleRising = false;
					}
				}

				if (this.aimY > 0 && !this.angleRising) {
					this.aimY -= this.stepSize;
					if (this.aimY <= 0) {
						this.angleRising = true;
					}
				}

				this.updateGeekIdle();
				// The aim point is frozen where it stands when either key bit is pressed.
				if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
					this.state = 3;
					// Clearing geekFrame here restarts the geek animation for the run-up.
					this.geekFrame = 0;
				}
			}

			this.moveKeeper();
			break;
		case 3: // Center camera for the shot, keep aiming animation running.
			// The camera snaps to the intro's left and down position.
			this.offsetX = ~(GameCanvas.width / 2);
			this.offsetY = GameCanvas.height / 2 + hudOffset;
			this.updateGeekIdle();
			// scrollLimit is still 0 and scrollLimitY is hudOffset from the aim state, while
			// offsetX was just set negative and offsetY above hudOffset, so this test passes on
			// the first frame and state 3 lasts one frame.
			if (this.offsetY >= this.scrollLimitY && this.scrollLimit >= this.offsetX) {
				this.geekAnim = 5;
				this.state = 11;
				this.stateTime = -1;
				// The turn animation starts on its last frame because state 11 plays it backwards.
				this.geekFrame = this.geekSprites[this.geekAnim].getFrameCount() - 1;
			}

			this.showBar = true;
			this.moveBar(true);
			if (!this.fastMode) {
				this.moveKeeper();
			}
			break;
		case 4: // Run-up: tighten the camera and start the ball sprite.
			this.moveBar(true);
			this.showBar = true;
 			this.trackGeek = true;
 			this.scrollLimit = 0;
 			this.scrollLimitY = 0 + hudOffset;
			// The camera eases back by one pixel per frame, slower than in the other states.
			if (this.offsetX < this.scrollLimit) {
				++this.offsetX;
			}

			if (this.offsetY > this.scrollLimitY) {
				--this.offsetY;
			}

			// Frames advance on two frames out of three, wrapping to 0.
			if (frameCount % 3 == 1 || frameCount % 3 == 2) {
				++this.geekFrame;
				if (this.geekFrame > this.geekSprites[this.geekAnim].getFrameCount() - 1) {
					this.geekFrame = 0;
				}
			}

			// The geek runs diagonally up and to the right, 2 pixels each way per frame.
			this.geekX += 2;
			this.geekY -= 2;
			// Pressing a key starts the kick. The ball-contact test below runs afterwards in the
			// same frame, so if the geek already overlaps the ball, the fall state 8 replaces the
			// kick.
			if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
				this.state = 5;
				if (FCNerds.vibrationEnabled) {
					FCNerds.vibrate(100);
				}
				this.geekFrame = 0;
			}

			// Running into the ball without kicking costs a life and plays the dirt fall.
			if (this.geekSprites[this.geekAnim].collidesWith(this.ballImages[0])) {
				this.state = 8;
				this.geekAnim = 4;
				--this.lives;
				this.geekFrame = 0;
			}

			if (!this.fastMode) {
				this.moveKeeper();
			}
			break;
		case 5: // Kick forward animation until contact is resolved.
			this.moveBar(true);
			this.trackGeek = false;
			if (!this.fastMode) {
				this.moveKeeper();
			}

			// The shot sprite is placed at the geek before the test so the collision uses this
			// frame's position.
			this.geekSprites[2].setPosition(GameCanvas.toFixed(this.geekX), GameCanvas.toFixed(this.geekY));
			// Only the first kick frame can miss contact, because ballHit latches after it. A
			// whiff costs a life and plays the air fall in state 6.
			if (!this.ballImages[0].collidesWith(this.geekSprites[2]) && !this.ballHit) {
				this.geekAnim = 3;
				this.state = 6;
				this.sfxPlayed = false;
				--this.lives;
				break;
			}

			if (!this.sfxPlayed && FCNerds.soundEnabled) {
				SoundManager.queuePlay(4, false);
				this.sfxPlayed = true;
			}

			this.ballHit = true;
			// The test uses the old kickFrame, so the body runs with kickFrame 1 to 25 when
			// kickFrames is 32. The outcome is always settled earlier, at 19 or 20 for a save and
			// at 23 otherwise.
			if (kickFrame++ < this.kickFrames - 7) {
				this.geekAnim = 2;
				if (this.geekFrame < this.geekSprites[this.geekAnim].getFrameCount() - 1) {
					++this.geekFrame;
				}

				if (this.aimX < this.goalWidth / 2) {
					// For aims left of centre the product is negative and ~ makes it positive.
					// With goalWidth 130, aimX 20 and kickFrame 16: (20 - 65) * 16 = -720, ~ gives
					// 719, / 32 gives 22, and the curve term 30 * 16 / 32 adds 15 for 37 pixels
					// left of centre.
					this.ballDx = ~((this.aimX - this.goalWidth / 2) * kickFrame) / this.kickFrames;
					this.ballDx += 30 * kickFrame / this.kickFrames;
				} else {
					// Right-side aims scale half of aimX plus a larger curve term of 38, and
					// drawBall adds the result instead of subtracting it.
					this.ballDx = this.aimX / 2 * kickFrame / this.kickFrames;
					this.ballDx += 38 * kickFrame / this.kickFrames;
				}

				// ballDy moves linearly from 0 toward the aim height measured from the screen
				// bottom, less an extra 10-pixel rise by the end of the flight; negative values
				// move the ball up.
				this.ballDy = (this.aimY - (GameCanvas.height - this.ballImages[0].getHeight() - this.goalEndLeft.getHeight())) * kickFrame / this.kickFrames - 10 * kickFrame / this.kickFrames;
				// The division happens before the multiplication, so the per-frame step is
				// truncated toward zero; a numerator of -40 with 32 frames gives -1 per frame.
				this.ballHeight = (this.aimY - this.goalEndLeft.getHeight() + this.ballImages[4].getHeight()) / this.kickFrames * kickFrame;
				if (this.aimX < this.goalWidth / 2) {
					// Only the final sprite is positioned here, because the save and goal tests
					// below collide against it; drawBall positions the per-frame sprite itself.
					this.ballImages[this.kickFrames / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballImages[this.kickFrames / this.framesPerSprite].getWidth()) / 2 - this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballImages[this.kickFrames / this.framesPerSprite].getHeight() + (this.ballDy + this.ballLift)));
				} else {
					this.ballImages[this.kickFrames / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballImages[this.kickFrames / this.framesPerSprite].getWidth()) / 2 + this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballImages[this.kickFrames / this.framesPerSprite].getHeight() + (this.ballDy + this.ballLift)));
				}

				// The keeper is tested on two consecutive frames, 19 and 20 with 32 kick frames,
				// so a fast keeper cannot slip past in one step.
				if (kickFrame == this.kickFrames - 12 || kickFrame == this.kickFrames - 13) {
					if (this.keeperSprite.collidesWith(this.ballImages[this.kickFrames / this.framesPerSprite])) {
						this.keeperSaved = true;
						this.state = 6;
						--this.lives;
						// The rebound height is half the current gap between the shadow and the
						// ball. A gap that comes out below -1 is replaced by a fixed 20.
						this.bounceEnergy = (GameCanvas.fromFixed(this.ballShadowImages[kickFrame / this.framesPerSprite].y) - GameCanvas.fromFixed(this.ballImages[kickFrame / this.framesPerSprite].y)) / 2;
						if (this.bounceEnergy < -1) {
							this.bounceEnergy = 20;
							this.bounceEnergy = 20;
						}

						this.sfxPlayed = false;
						if (FCNerds.vibrationEnabled) {
							FCNerds.vibrate(400);
						}
						// Returning skips the camera easing at the end of the state for this
						// frame.
						return;
					}

					this.keeperSaved = false;
				}

				// At frame 23 the shot counts as on target only if the final ball sprite overlaps
				// goalEndLeft where the last render placed it.
				if (kickFrame == this.kickFrames - 9) {
					if (this.goalEndLeft.collidesWith(this.ballImages[this.kickFrames / this.framesPerSprite])) {
						this.goalMissed = false;
					} else {
						this.goalMissed = true;
					}

					if (this.goalMissed || this.keeperSaved) {
						this.state = 6;
						--this.lives;
						this.bounceEnergy = (GameCanvas.fromFixed(this.ballShadowImages[this.kickFrames / this.framesPerSprite].y) - GameCanvas.fromFixed(this.ballImages[this.kickFrames / this.framesPerSprite].y)) / 2;
						if (this.bounceEnergy < 0) {
							this.bounceEnergy = 20;
						}

						if (this.aimX < this.goalWidth / 2) {
							// Integer division usually leaves only the constant: with goalWidth
							// 130 and aimX 20, -45 / 32 / 2 is 0, so kickPower is 7 and
							// updateBallKick drifts the ball 14 pixels per frame.
							this.kickPower = (this.aimX - this.goalWidth / 2) / this.kickFrames / 2 + 7;
						} else {
							this.kickPower = this.aimX / 2 / this.kickFrames / 2 + 7;
						}

						this.sfxPlayed = false;
						if (this.goalMissed) {
							// A miss whose aim lies within a fifth of goalWidth of the centre on
							// both sides goes over the bar. The huge energy puts updateBall into
							// its rising branch and hides the shadow.
							if (this.aimX > this.goalWidth / 2 - this.goalWidth / 5 && this.aimX + this.ballImages[this.kickFrames / this.framesPerSprite].getWidth() < this.goalWidth / 2 + this.goalWidth / 5) {
								this.bounceEnergy = 1000000;
							}

							// A miss replays the ball over 48 frames counted down by
							// updateBallKick; 48 / 12 still selects final sprite 4.
							this.kickFrames = 48;
							this.framesPerSprite = 12;
							kickFrame = this.kickFrames;
							this.bouncing = true;
							if (FCNerds.vibrationEnabled) {
								FCNerds.vibrate(200);
							}
						}
					} else {
						this.state = 7;
						this.bounceEnergy = (GameCanvas.fromFixed(this.ballShadowImages[this.kickFrames / this.framesPerSprite].y) - GameCanvas.fromFixed(this.ballImages[this.kickFrames / this.framesPerSprite].y)) / 2;
						if (this.bounceEnergy < 0) {
							this.bounceEnergy = 20;
						}

						// Corner goals also lower the ball by 5 pixels, while central goals raise
						// it by one.
						if (this.ballDx > this.goalWidth / 4) {
							this.currentScore += this.goalPoints / 2;
							this.ballHeight -= 5;
						} else if (this.ballDx < -this.goalWidth / 4) {
							this.currentScore += this.goalPoints / 2;
							this.ballHeight -= 5;
						} else {
							++this.ballHeight;
						}

						// Goal score is goalPoints plus streak times a fifth of goalPoints, and
						// streak advances after use. At difficulty 1 (goalPoints 9) the third
						// goal in a row earns 9 + 2 * 1 = 11, and a shot wide of the middle half
						// adds another 4.
						this.currentScore = this.currentScore + this.goalPoints + this.streak++ * (this.goalPoints / 5);
						this.sfxPlayed = false;
						this.geekAnim = 5;
						this.geekFrame = 0;
						if (FCNerds.vibrationEnabled) {
							FCNerds.vibrate(400);
						}
					}
				}
			}

			// The camera eases back 2 pixels per frame while the ball flies.
			if (this.offsetX < this.scrollLimit) {
				this.offsetX += 2;
			}

			if (this.offsetY > this.scrollLimitY) {
				this.offsetY -= 2;
			}

			if (this.scrollLimit < 0) {
				this.scrollLimit = 0;
				this.scrollLimitY = 0 + hudOffset;
			}
			break;
		case 6: // Ball resolves while the keeper moves/recovers.
			// From here on the keeper only moves vertically, sinking to the goal bottom once its
			// speed dies out.
			this.ballFlying = true;
			if (!this.fastMode) {
				this.moveKeeper();
			}

			// The camera keeps returning except after an air fall, which keeps the view on the
			// geek.
			if (this.geekAnim != 3) {
				if (this.offsetX < this.scrollLimit) {
					this.offsetX += this.cameraStep;
				}

				if (this.offsetY > this.scrollLimitY) {
					this.offsetY -= this.cameraStep;
				}

				if (this.scrollLimit < 0) {
					this.scrollLimit = 0;
					this.scrollLimitY = 0 + hudOffset;
				}
			}

			if (!this.sfxPlayed && FCNerds.soundEnabled) {
				SoundManager.queuePlay(2, false);
				this.sfxPlayed = true;
			}

			// While the fall or shot animation plays, stateTime is refreshed every frame, so the
			// 400 ms shake below starts when the last frame is reached.
			if (this.geekFrame < this.geekSprites[this.geekAnim].getFrameCount() - 1) {
				this.stateTime = System.currentTimeMillis();
				++this.geekFrame;
			} else {
				// With lives left the penalty text shows and a key continues play. With none, the
				// round ends by itself once the ball's bounce energy is below 2, and resetRound
				// then moves to game over.
				if (this.lives > 0) {
					this.messageKind = 1;
					this.showMessage = true;
				} else if (this.bounceEnergy < 2) {
					this.resetRound(true);
				}

				// Only the air fall shakes the camera, by a random jolt of up to 3 pixels per
				// frame.
				if (System.currentTimeMillis() - this.stateTime < 400L && this.stateTime != -1 && this.geekAnim == 3) {
					this.offsetY += Math.abs(random.nextInt()) % 6 - 3;
				}

				// resetRound(true) clears the streak, so a failed round ends any run of goals.
				if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
					this.resetRound(true);
					this.sfxPlayed = false;
				}
			}

			// A save only bounces the ball; a miss also drifts it sideways, and an over-the-bar
			// miss rises instead of bouncing.
			if (this.keeperSaved) {
				this.updateBall();
			}

			if (this.goalMissed) {
				this.updateBallKick();
			}
			break;
		case 7: // Goal scored: show the banner and wait for a key.
			this.ballFlying = true;
			if (!this.fastMode) {
				this.moveKeeper();
			}

			if (this.offsetX < this.scrollLimit) {
				this.offsetX += 2;
			}

			if (this.offsetY > this.scrollLimitY) {
				this.offsetY -= 2;
			}

			// scrollLimit was set to 0 in the run-up, so the goal banner and donuts show from the
			// first frame of this state.
			if (this.scrollLimit <= 0) {
				this.scrollLimit = 0;
				this.scrollLimitY = 0 + hudOffset;
				this.showGoalBanner = true;
			}

			this.updateBall();
			if (!this.sfxPlayed && FCNerds.soundEnabled) {
				SoundManager.queuePlay(3, false);
				this.sfxPlayed = true;
			}

			// resetRound(false) keeps the streak so consecutive goals earn the bonus.
			if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
				this.resetRound(false);
				this.sfxPlayed = false;
			}

			// On odd frames the celebration advances. At its end, restartPending returns the geek
			// to the resting idle pose and stops further stepping.
			if (frameCount % 2 == 1) {
				if (this.geekFrame < this.geekSprites[this.geekAnim].getFrameCount() - 1 && !this.restartPending) {
					++this.geekFrame;
				} else if (!this.restartPending) {
					this.restartPending = true;
					this.geekFrame = 7;
					this.geekAnim = 0;
					this.keeperState = 4;
					this.animForward = true;
				}
			}

			// After the celebration the idle animation runs and the penalty text invites the next
			// kick.
			if (this.restartPending) {
				this.updateGeekIdle();
				this.messageKind = 1;
				this.showMessage = true;
			}
			break;
		case 8: // Collision/fall state: play the fall and wait for input.
			this.moveBar(true);
			this.trackGeek = false;
			this.ballFlying = true;
			if (!this.fastMode) {
				this.moveKeeper();
			}

			if (this.geekFrame < this.geekSprites[this.geekAnim].getFrameCount() - 1) {
				if (!this.sfxPlayed && FCNerds.soundEnabled) {
					SoundManager.queuePlay(5, false);
					this.sfxPlayed = true;
				}

				// The ball spins one frame per update while the fall plays, wrapping at
				// lastBallFrame.
				if (++this.ballFrame > this.lastBallFrame) {
					this.ballFrame = 0;
				}

				++this.geekFrame;
				if (this.geekFrame == this.geekSprites[this.geekAnim].getFrameCount() - 1) {
					// Clearing the flag on the last fall frame lets the second sound below play
					// once after this one.
					this.sfxPlayed = false;
				}

				// During the trip the offset changes by 8 - geekFrame per frame, so it slows and
				// reverses after frame 8.
				this.ballDx += 8 - this.geekFrame;
				this.ballDy -= 8 - this.geekFrame;
				this.stateTime = System.currentTimeMillis();
				// Past half of the fall animation, kickFrame is set to 1, which still selects
				// flight sprite 0.
				if (this.geekFrame > this.geekSprites[this.geekAnim].getFrameCount() / 2) {
					this.kickFrame = 1;
				}
			} else {
				if (this.lives > 0) {
					this.messageKind = 1;
					this.showMessage = true;
				} else if (this.bounceEnergy < 2) {
					this.resetRound(true);
				}

				// For 400 ms after the fall ends, the camera shakes and a vibration is requested
				// on every frame.
				if (System.currentTimeMillis() - this.stateTime < 400L && this.stateTime != -1) {
					this.offsetY += Math.abs(random.nextInt()) % 6 - 3;
					if (FCNerds.vibrationEnabled) {
						FCNerds.vibrate(400);
					}
				}

				if (!this.sfxPlayed && FCNerds.soundEnabled) {
					SoundManager.queuePlay(2, false);
					this.sfxPlayed = true;
				}

				if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
					this.resetRound(true);
					this.sfxPlayed = false;
				}
			}
			break;
		case 9:
			this.gameOver = true;
			// Any of three key bits leaves the minigame via finishGame, stops the sound and clears
			// running.
			if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x400) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
				super.finishGame();
				this.sfxPlayed = false;
				SoundManager.stopSound();
				this.running = false;
			}
			break;
		case 10: // Opening splash with gameplay hints.
			this.moveKeeper();
			// A key press closes the hints and starts the intro camera move.
			if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) {
				this.stateTime = System.currentTimeMillis();
				this.showMessage = false;
				this.stateTime = -1;
				this.state = 1;
				this.setInfoPanelOpen(false);
				this.geekFrame = 0;
			}
			break;
		case 11: // Pre-run beat before kicking off the run-up animation.
			// State 3 left stateTime at -1, so the one-second pause is timed from this state's
			// first frame.
			if (this.stateTime == -1) {
				this.stateTime = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.stateTime > 1000L) {
				this.stateTime = System.currentTimeMillis();
				this.geekAnim = 1;
				this.state = 4;
				this.showMessage = false;
				this.stateTime = -1;
			}

			this.showBar = true;
			this.trackGeek = true;
			this.moveBar(true);
			// The turn animation plays backwards every other frame and stops at frame 0.
			if (frameCount % 2 == 1) {
				if (this.geekFrame > 0) {
					--this.geekFrame;
				}
			}
		}

		// Score and lives are pushed to the HUD every frame, and the camera is copied to the
		// canvas for the next render.
		this.setScore(this.currentScore);
		this.setLives(this.lives);
		GameCanvas.getInstance().cameraX = offsetX;
        GameCanvas.getInstance().cameraY = offsetY;
		++frameCount;
	}

	// Render the goal, donuts, meters, messages, and common HUD objects.
	/** @see PlayScreen */
	public final void render(Graphics graphics) {
		// The camera is re-applied before the inherited render so everything it draws uses the
		// current offsets.
		GameCanvas.getInstance().cameraX = offsetX;
        GameCanvas.getInstance().cameraY = offsetY;
        super.render(graphics);
		this.lineSprite.visible = true;
		// Two ground lines are drawn from twice a screen width to the left, one at the screen
		// bottom and one at the goal's base.
		this.lineSprite.setPosition(GameCanvas.toFixed(-GameCanvas.width * 2), GameCanvas.toFixed(GameCanvas.height - this.lineSprite.getHeight()));
		this.lineSprite.paint(graphics);
		this.lineSprite.visible = true;
		this.lineSprite.setPosition(GameCanvas.toFixed(-GameCanvas.width * 2), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2 - this.lineSprite.getHeight() + this.goalEndLeft.getHeight()));
		this.lineSprite.paint(graphics);
		// The goal is centred, its left edge at (width - goalWidth) / 2 and its top at (height -
		// goal height) / 2; keeper, aim and ball positions are offsets from that corner.
		this.goalEndLeft.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalWidth) / 2), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2));
		this.goalEndLeft.paint(graphics);

		for (int i = 0; i < 3; ++i) {
			this.goalMiddle.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalWidth) / 2 + this.goalEndLeft.getWidth() + this.goalMiddle.getWidth() * i), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2));
			this.goalMiddle.paint(graphics);
		}

		this.goalEndRight.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalWidth) / 2 + this.goalEndLeft.getWidth() + this.goalMiddle.getWidth() * 3), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2));
		this.goalEndRight.paint(graphics);
		// The shadow is drawn before the keeper and ball so both paint over it.
		this.drawBallShadow(graphics);
		this.keeperSprite.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalWidth) / 2 + this.keeperX), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + this.keeperY));
		this.keeperSprite.paint(graphics);
		graphics.setColor(0, 0, 0);
		// drawLine works in screen coordinates, unlike the sprites, so the camera offsets are
		// subtracted by hand. The line runs from 5 pixels below the goal top down to the keeper's
		// top, at its horizontal centre.
		graphics.drawLine((GameCanvas.width - this.goalWidth + this.keeperSprite.getWidth()) / 2 + this.keeperX - this.offsetX, (GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + 5 - this.offsetY, (GameCanvas.width - this.goalWidth + this.keeperSprite.getWidth()) / 2 + this.keeperX - this.offsetX, (GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + 5 - this.offsetY + this.keeperY - 5);
		// The aim marker is drawn only while aiming.
		if (state == 2) {
			this.aimSprite.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalWidth) / 2 + this.aimX), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + this.aimY));
			this.aimSprite.frame = this.aimFrame;
			this.aimSprite.paint(graphics);
		}

		this.drawBall(graphics);
		// The keeper is painted again over the ball during flight and after a goal, but not after
		// a save or miss, so the ball then appears in front.
		if (!this.keeperSaved && !this.goalMissed) {
			this.keeperSprite.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalWidth) / 2 + this.keeperX), GameCanvas.toFixed((GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + this.keeperY));
			this.keeperSprite.paint(graphics);
			graphics.setColor(0, 0, 0);
			graphics.drawLine((GameCanvas.width - this.goalWidth + this.keeperSprite.getWidth()) / 2 + this.keeperX - this.offsetX, (GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + 5 - this.offsetY, (GameCanvas.width - this.goalWidth + this.keeperSprite.getWidth()) / 2 + this.keeperX - this.offsetX, (GameCanvas.height - this.goalEndLeft.getHeight()) / 2 + 5 - this.offsetY + this.keeperY - 5);
		}

		// The geek's shadow is centred under the current animation, three quarters of its height
		// above the feet.
		this.shadowImages[1].setPosition(GameCanvas.toFixed(this.geekX + (this.geekSprites[this.geekAnim].getWidth() - this.shadowImages[1].getWidth()) / 2), GameCanvas.toFixed(this.geekY + this.geekSprites[this.geekAnim].getHeight() - this.shadowImages[1].getHeight() * 3 / 4));
		this.shadowImages[1].paint(graphics);
		if (this.showGoalBanner) {
			this.goalBanner.setPosition(GameCanvas.toFixed((GameCanvas.width - this.goalBanner.getWidth()) / 2), GameCanvas.toFixed((GameCanvas.height - this.goalBanner.getHeight()) / 2));
			this.goalBanner.paint(graphics);
			this.drawDonuts(graphics);
		}

		if (this.keeperSaved || this.goalMissed) {
			this.missBanner.setPosition(GameCanvas.toFixed((GameCanvas.width - this.missBanner.getWidth()) / 2), GameCanvas.toFixed((GameCanvas.height - this.missBanner.getHeight()) / 2));
			this.missBanner.paint(graphics);
		}

		this.geekSprites[this.geekAnim].setPosition(GameCanvas.toFixed(this.geekX), GameCanvas.toFixed(this.geekY));
		// geekAnim picks the geek animation (see geekSprites) and geekFrame its frame.
		this.geekSprites[this.geekAnim].frame = this.geekFrame;
		this.geekSprites[this.geekAnim].paint(graphics);
		if (this.showMessage) {
			this.drawFooter(graphics);
			String[] ss = new String[1];
			int textY;
			// The ready label uses font 2 a third of the way down; the penalty text uses font 1
			// two thirds down, both lifted by one extra line height.
			if (this.messageKind == 0) {
				this.canvas.setFont(graphics, 2);
				ss[0] = this.labels[this.messageKind];
				this.canvas.textWidth(ss[0], 2);
				int totalHeight = this.canvas.lineHeight(2) * (ss.length + 1);
				textY = (GameCanvas.height - totalHeight) / 3;
			} else {
				this.canvas.setFont(graphics, 1);
				ss = this.messages;
				this.canvas.textWidth(ss[0], 1);
				int totalHeight = this.canvas.lineHeight(1) * (ss.length + 1);
				textY = (GameCanvas.height - totalHeight) * 2 / 3;
			}

			graphics.setColor(255, 255, 255);
			if (this.messageKind == 0) {
				this.canvas.drawString(graphics, 2, ss[0], (GameCanvas.width - this.canvas.textWidth(ss[0], 2)) / 2, textY, 20, 0);
			} else {
				for (int line = 0; line < ss.length; ++line) {
					this.canvas.drawString(graphics, 1, ss[line], (GameCanvas.width - this.canvas.textWidth(ss[line], 1)) / 2, textY + this.canvas.lineHeight(2) * line, 20, 0);
				}
			}
		}

		if (this.showBar) {
			this.drawPowerBar(graphics);
		}

		// The inherited frame is drawn last so it stays above everything else.
		super.drawFrame(graphics);
	}

	private void centerGeek() {
		// ~(width / 6) + 10 equals 9 - width / 6, so a 240-pixel-wide screen gives -31, and the
		// geek starts below the screen bottom by a sixth of the width.
		this.geekX = ~(GameCanvas.width / 6) + 10;
		this.geekY = GameCanvas.height + GameCanvas.width / 6;
	}

	// Animate the donuts raining down while the goal banner shows.
	private void drawDonuts(Graphics graphics) {
		for (int i = 0; i < this.smallDonuts.length; ++i) {
			this.smallDonut.setPosition(GameCanvas.toFixed(this.smallDonuts[i][0]), GameCanvas.toFixed(this.smallDonuts[i][1]));
			this.donutShadow.setPosition(GameCanvas.toFixed(this.donutBases[i][0]), GameCanvas.toFixed(this.donutBases[i][1]));
			// A donut lands when its next step would reach its shadow; it then snaps to rest on
			// the shadow and its speed drops to 0.
			if (this.smallDonuts[i][1] + this.smallDonuts[i][2] / 75 >= this.donutBases[i][1] && this.smallDonuts[i][2] > -1) {
				this.smallDonuts[i][1] = this.donutBases[i][1] + this.donutShadow.getHeight() - this.smallDonut.getHeight() * 18 / 20;
				if (this.smallDonuts[i][2] > 0) {
					this.smallDonuts[i][2] = 0;
				}
			} else if (this.smallDonuts[i][2] > -1) {
				this.smallDonuts[i][1] += this.smallDonuts[i][2] / 75;
				// Falling donuts tumble one frame every third frame.
				if (frameCount % 3 == 2) {
					++this.smallDonuts[i][3];
					if (this.smallDonuts[i][3] > this.smallDonut.getFrameCount() - 1) {
						this.smallDonuts[i][3] = 0;
					}
				}
			}

			// On the landing frame the speed becomes -1 so the donut never moves again until
			// scatterDonuts, and its resting frame is 0 or the second-to-last depending on frame
			// parity.
			if (this.smallDonuts[i][2] == 0) {
				this.smallDonuts[i][2] = -1;
				if (frameCount % 2 == 1) {
					this.smallDonuts[i][3] = 0;
				} else {
					this.smallDonuts[i][3] = this.smallDonut.getFrameCount() - 2;
				}
			}

			// The shadow uses frame 0 while the donut is above y = 0 and frame 1 once it is below.
			if (this.smallDonuts[i][1] < 0) {
				this.donutShadow.frame = 0;
			} else if (this.smallDonuts[i][1] > 0) {
				this.donutShadow.frame = 1;
			} else if (this.smallDonuts[i][1] > this.donutBases[i][1] - this.smallDonuts[i][1]) {
				this.donutShadow.frame = 2;
			}

			this.donutShadow.paint(graphics);
			this.smallDonut.frame = this.smallDonuts[i][3];
			this.smallDonut.paint(graphics);
		}

		for (int i = 0; i < this.bigDonuts.length; ++i) {
			this.bigDonut.setPosition(GameCanvas.toFixed(this.bigDonuts[i][0]), GameCanvas.toFixed(this.bigDonuts[i][1]));
			this.donutShadow.setPosition(GameCanvas.toFixed(this.donutBases[i + this.smallDonuts.length][0]), GameCanvas.toFixed(this.donutBases[i + this.smallDonuts.length][1]));
			// Big donuts fall 3 pixels per frame (225 / 75) against the small ones' 2, and rest
			// lower on their shadow.
			if (this.bigDonuts[i][1] + this.bigDonuts[i][2] / 75 >= this.donutBases[i + this.smallDonuts.length][1] && this.bigDonuts[i][2] > -1) {
				this.bigDonuts[i][1] = this.donutBases[i + this.smallDonuts.length][1] - this.bigDonut.getHeight() * 14 / 20;
				if (this.bigDonuts[i][2] > 0) {
					this.bigDonuts[i][2] = 0;
				}
			} else if (this.bigDonuts[i][2] > -1) {
				this.bigDonuts[i][1] += this.bigDonuts[i][2] / 75;
				if (frameCount % 3 == 2) {
					++this.bigDonuts[i][3];
					if (this.bigDonuts[i][3] > this.bigDonut.getFrameCount() - 1) {
						this.bigDonuts[i][3] = 0;
					}
				}
			}

			if (this.bigDonuts[i][2] == 0) {
				this.bigDonuts[i][2] = -1;
				if (frameCount % 2 == 1) {
					this.bigDonuts[i][3] = 0;
				} else {
					this.bigDonuts[i][3] = this.bigDonut.getFrameCount() - 2;
				}
			}

			// Big donuts use shadow frames 1 and 2, one step later than the small ones.
			if (this.bigDonuts[i][1] < 0) {
				this.donutShadow.frame = 1;
			} else if (this.bigDonuts[i][1] > 0) {
				this.donutShadow.frame = 2;
			} else if (this.bigDonuts[i][1] > this.donutBases[i + this.smallDonuts.length][1] - this.bigDonuts[i][1]) {
				this.donutShadow.frame = 2;
			}

			this.donutShadow.paint(graphics);
			this.bigDonut.frame = this.bigDonuts[i][3];
			this.bigDonut.paint(graphics);
		}
	}

	private void scatterDonuts() {
		for (int i = 0; i < this.smallDonuts.length; ++i) {
			// One roll per donut feeds its x, start height and frame. ^0xffffffff turns a negative
			// roll into -roll - 1, which is never negative.
			this.randomRoll = random.nextInt();
			if (this.randomRoll < 0) {
				this.randomRoll ^= 0xffffffff;
			}

			// Shadows lie in the lower fifth of the screen plus a quarter of hudOffset, i.e. 10
			// pixels.
			this.donutBases[i][0] = this.randomRoll % GameCanvas.width;
			this.donutBases[i][1] = GameCanvas.height * 4 / 5 + this.randomRoll % (GameCanvas.height / 5) + hudOffset / 4;
			this.donutBases[i][2] = 0;
			this.smallDonuts[i][0] = this.randomRoll % GameCanvas.width;
			// The start height is between -1 and -8 * height, so at 2 pixels per frame a small
			// donut can take up to 4 * height frames to land.
			this.smallDonuts[i][1] = ~(this.randomRoll % (GameCanvas.height * 8));
			this.smallDonuts[i][2] = 150;
			// The frame lies in 0 to frameCount - 2, so the sprite needs at least two frames for
			// the modulo.
			this.smallDonuts[i][3] = this.randomRoll % (this.smallDonut.getFrameCount() - 1);
		}

		for (int i = 0; i < this.bigDonuts.length; ++i) {
			this.randomRoll = random.nextInt();
			if (this.randomRoll < 0) {
				this.randomRoll ^= 0xffffffff;
			}

			// Big donut i takes its shadow base from slot i + 17, after the small donuts' slots; the
			// slots run up to 26, the last of the 27 rows of donutBases.
			this.donutBases[i + this.smallDonuts.length][0] = this.randomRoll % GameCanvas.width;
			// Big donut shadows sit a further fifth of the screen lower than the small ones.
			this.donutBases[i + this.smallDonuts.length][1] = GameCanvas.height * 4 / 5 + GameCanvas.height / 5 + this.randomRoll % (GameCanvas.height / 5);
			this.donutBases[i + this.smallDonuts.length][2] = 0;
			this.bigDonuts[i][0] = this.randomRoll % GameCanvas.width;
			// Big donuts start up to seven screen heights above and use the small donut's frame
			// count for their starting frame.
			this.bigDonuts[i][1] = ~(this.randomRoll % (GameCanvas.height * 7));
			this.bigDonuts[i][2] = 225;
			this.bigDonuts[i][3] = this.randomRoll % (this.smallDonut.getFrameCount() - 1);
			// A shadow that would land on the geek's feet, horizontally within a geek width of the
			// centre, is moved right by twice the geek's width together with its donut.
			if (this.donutBases[i + this.smallDonuts.length][1] + this.bigDonut.getHeight() > this.geekY + this.geekSprites[this.geekAnim].getHeight() && this.donutBases[i + this.smallDonuts.length][0] + this.bigDonut.getWidth() > GameCanvas.width / 2 - this.geekSprites[0].getWidth() && GameCanvas.width / 2 + this.geekSprites[0].getWidth() > this.donutBases[i + this.smallDonuts.length][0]) {
				this.donutBases[i + this.smallDonuts.length][0] += this.geekSprites[this.geekAnim].getWidth() * 2;
				this.bigDonuts[i][0] += this.geekSprites[this.geekAnim].getWidth() * 2;
			}
		}
	}

	// Slide the power bar onto or off the screen one pixel at a time.
	private void moveBar(boolean up) {
		if (up) {
			// The bar slides one pixel per call, in until its left edge reaches a quarter of its
			// width, or out until it is a full width off screen.
			if (this.barBottom.getWidth() / 4 > this.barOffset) {
				++this.barOffset;
			}
		} else if (-this.barBottom.getWidth() < this.barOffset) {
			--this.barOffset;
		}
	}

	// Draw the power bar with its pointer.
	private void drawPowerBar(Graphics graphics) {
		int barLift;
		// The geek and ball heights are sampled only while trackGeek is set, so the pointer
		// freezes at its last height from the kick onward.
		if (this.trackGeek) {
			this.geekSprites[2].setPosition(GameCanvas.toFixed(this.geekX), GameCanvas.toFixed(this.geekY));
			this.geekHeadY = this.geekSprites[2].getFrameBounds(0)[1] + GameCanvas.fromFixed(this.geekSprites[2].y);
			int[] bounds = this.ballImages[0].getFrameBounds(0);
			this.ballCenterY = bounds[1] + bounds[3] / 2 + GameCanvas.fromFixed(this.ballImages[0].y);
		}

		// The closer the geek gets to the ball, the higher the pointer. A gap of 60 pixels gives
		// 30 - 20 = 10 percent, so 32 pixels on a 320-pixel screen, less 10 gives 22; anything
		// under 11 pixels pins it at the bottom.
		int liftPercent = 30 - (this.geekHeadY - this.ballCenterY) / 3;
		if ((barLift = GameCanvas.height * liftPercent / 100) < 11) {
			barLift = 0;
		} else {
			barLift -= 10;
		}

		// Bar walls, then the pointer raised by the distance between geek and ball.
		this.barBottom.paintAt(graphics, this.barOffset, (GameCanvas.height - this.barHeight) / 2 + this.barTop.getHeight());
		this.barTop.paintAt(graphics, this.barOffset, (GameCanvas.height - this.barHeight) / 2);
		// The pointer is centred on the top piece and starts one and a half pointer heights above
		// the bar's bottom.
		this.barPointer.paintAt(graphics, this.barOffset + (this.barTop.getWidth() - this.barPointer.getWidth()) / 2, (GameCanvas.height - this.barHeight) / 2 + this.barHeight - this.barPointer.getHeight() * 3 / 2 - barLift);
	}

	// Draw the ball's shadow for the current flight step.
	private void drawBallShadow(Graphics graphics) {
		// Over-the-bar shots, with energy of 10000 or more, have no shadow.
		if (this.bounceEnergy < 10000) {
			// During flight the shadow follows the ball on the ground, raised by -ballHeight;
			// afterwards the final sprite is used and anchored a quarter of its height down
			// instead of half.
			if (kickFrame < this.kickFrames) {
				if (this.aimX < this.goalWidth / 2) {
					this.ballShadowImages[kickFrame / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballShadowImages[kickFrame / this.framesPerSprite].getWidth()) / 2 - this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballShadowImages[kickFrame / this.framesPerSprite].getHeight() / 2 + this.ballDy - this.ballHeight));
				} else {
					this.ballShadowImages[kickFrame / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballShadowImages[kickFrame / this.framesPerSprite].getWidth()) / 2 + this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballShadowImages[kickFrame / this.framesPerSprite].getHeight() / 2 + this.ballDy - this.ballHeight));
				}

				this.ballShadowImages[kickFrame / this.framesPerSprite].paint(graphics);
			} else {
				if (this.aimX < this.goalWidth / 2) {
					this.ballShadowImages[this.kickFrames / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballShadowImages[this.kickFrames / this.framesPerSprite].getWidth()) / 2 - this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballShadowImages[this.kickFrames / this.framesPerSprite].getHeight() / 4 + this.ballDy - this.ballHeight));
				} else {
					this.ballShadowImages[this.kickFrames / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballShadowImages[this.kickFrames / this.framesPerSprite].getWidth()) / 2 + this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballShadowImages[this.kickFrames / this.framesPerSprite].getHeight() / 4 + this.ballDy - this.ballHeight));
				}

				this.ballShadowImages[this.kickFrames / this.framesPerSprite].paint(graphics);
			}
		}
	}

	// Draw the ball for the current flight step.
	private void drawBall(Graphics graphics) {
		// Left-half aims subtract ballDx from the centre and right-half aims add it, so one
		// distance field serves both sides.
		if (kickFrame < this.kickFrames) {
			if (this.aimX < this.goalWidth / 2) {
				this.ballImages[kickFrame / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballImages[kickFrame / this.framesPerSprite].getWidth()) / 2 - this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballImages[kickFrame / this.framesPerSprite].getHeight() + (this.ballDy + this.ballLift)));
			} else {
				this.ballImages[kickFrame / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballImages[kickFrame / this.framesPerSprite].getWidth()) / 2 + this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballImages[kickFrame / this.framesPerSprite].getHeight() + (this.ballDy + this.ballLift)));
			}

			// ballFrame supplies the spin frame that updateBall and the fall state advance.
			this.ballImages[kickFrame / this.framesPerSprite].frame = this.ballFrame;
			this.ballImages[kickFrame / this.framesPerSprite].paint(graphics);
		} else {
			if (this.aimX < this.goalWidth / 2) {
				this.ballImages[this.kickFrames / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballImages[this.kickFrames / this.framesPerSprite].getWidth()) / 2 - this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballImages[this.kickFrames / this.framesPerSprite].getHeight() + (this.ballDy + this.ballLift)));
			} else {
				this.ballImages[this.kickFrames / this.framesPerSprite].setPosition(GameCanvas.toFixed((GameCanvas.width - this.ballImages[this.kickFrames / this.framesPerSprite].getWidth()) / 2 + this.ballDx), GameCanvas.toFixed(GameCanvas.height - this.ballImages[this.kickFrames / this.framesPerSprite].getHeight() + (this.ballDy + this.ballLift)));
			}

			this.ballImages[this.kickFrames / this.framesPerSprite].frame = this.ballFrame;
			this.ballImages[this.kickFrames / this.framesPerSprite].paint(graphics);
		}
	}

	// Move the keeper across the goal and up and down; after the shot only up and down.
	private void moveKeeper() {
		// After the shot the keeper only bobs. Moving down, its speed loses a tenth per frame;
		// moving up, it gains a fourteenth, so 1000 means 4 pixels per frame.
		if (this.ballFlying) {
			if (this.keeperGoingDown) {
				this.keeperY += this.keeperSpeed / 250;
				this.keeperSpeed -= this.keeperSpeed / 10;
				// The keeper's frame steps toward 0 while sinking and toward the last frame while
				// rising, one step every other frame.
				if (this.keeperSprite.frame > 0 && frameCount % 2 == 1) {
					--this.keeperSprite.frame;
				}

				if (this.keeperY > this.goalEndLeft.getHeight() - this.keeperSprite.getHeight()) {
					this.keeperGoingDown = false;
				}
			} else {
				if (this.keeperSprite.frame < this.keeperSprite.getFrameCount() - 1 && frameCount % 2 == 1) {
					++this.keeperSprite.frame;
				}

				this.keeperY -= this.keeperSpeed / 250;
				this.keeperSpeed += this.keeperSpeed / 14;
				if (this.keeperY < 5) {
					this.keeperGoingDown = true;
				}
			}

			// When the speed falls below 250, the keeper sinks 2 pixels per frame until it rests
			// on the goal bottom.
			if (this.keeperSpeed / 250 < 1) {
				if (this.keeperY < this.goalEndLeft.getHeight() - this.keeperSprite.getHeight()) {
					this.keeperY += 2;
				}

				if (this.keeperSprite.frame < this.keeperSprite.getFrameCount() - 1 && frameCount % 2 == 1) {
					++this.keeperSprite.frame;
				}
			}
		} else {
			// Before the shot the keeper also sweeps across the goal, turning once it passes
			// either edge.
			if (this.keeperGoingRight) {
				this.keeperX += this.stepWidth + 1;
				if (this.keeperX > this.goalWidth - this.keeperSprite.getWidth()) {
					this.keeperGoingRight = false;
				}
			} else {
				this.keeperX -= this.stepWidth + 1;
				if (this.keeperX < 0) {
					this.keeperGoingRight = true;
				}
			}

			if (this.keeperGoingDown) {
				this.keeperY += this.keeperSpeed / 250;
				this.keeperSpeed -= this.keeperSpeed / 14;
				if (this.keeperSprite.frame > 0 && frameCount % 2 == 1) {
					--this.keeperSprite.frame;
				}

				if (this.keeperY > this.goalEndLeft.getHeight() - this.keeperSprite.getHeight()) {
					this.keeperGoingDown = false;
				}
			} else {
				if (this.keeperSprite.frame < this.keeperSprite.getFrameCount() - 1 && frameCount % 2 == 1) {
					++this.keeperSprite.frame;
				}

				this.keeperY -= this.keeperSpeed / 250;
				// Rising from 1000 adds 90 for 1090, while falling removes 71 for 929.
				this.keeperSpeed += this.keeperSpeed / 11;
				if (this.keeperY < 5) {
					this.keeperGoingDown = true;
				}
			}

			// Only this pre-shot branch clamps the speed; anything under 250 jumps to 300 so the
			// keeper keeps moving.
			if (this.keeperSpeed > 1300) {
				this.keeperSpeed = 1300;
			}

			if (this.keeperSpeed < 250) {
				this.keeperSpeed = 300;
			}
		}
	}

	// Step the geek's idle animation, pausing in state 10 between steps.
	private void updateGeekIdle() {
		// nextInt() % 40 lies in -39 to 39, and folding negatives with ~ maps -1 to 0 and -39 to
		// 38, giving 0 to 39.
		this.randomRoll = random.nextInt() % 40;
		if (this.randomRoll < 0) {
			this.randomRoll ^= 0xffffffff;
		}

		// Each animation state steps geekFrame once and then parks in state 10. State 10 waits 175 ms
		// before returning to prevKeeperState, which sets the pace of the idle animation
		// independent of frame rate.
		switch (this.keeperState) {
		case 0:
			if (this.animForward) {
				++this.geekFrame;
			} else {
				--this.geekFrame;
			}

 			// State 0 ping-pongs geekFrame between frames 7 and 9. Each return to 7 has a 36 in 40
 			// chance of ending the loop.
 			if (this.geekFrame <= 7) {
				if (this.randomRoll > 3) {
					this.keeperState = 4;
					this.geekFrame = 7;
				} else {
					this.animForward = true;
					this.geekFrame = 7;
				}
			}

			if (this.geekFrame >= 9) {
				this.animForward = false;
				this.geekFrame = 9;
			}

			this.prevKeeperState = this.keeperState;
			this.keeperState = 10;
			break;
		case 1:
			// State 1 counts geekFrame up from 0 to 3, then hands over to state 2 at frame 4.
			if (this.geekFrame == 3) {
				this.keeperState = 2;
				this.geekFrame = 4;
				this.animForward = true;
			} else {
				++this.geekFrame;
			}

			this.prevKeeperState = this.keeperState;
			this.keeperState = 10;
			break;
		case 2:
			if (this.animForward) {
				++this.geekFrame;
			} else {
				--this.geekFrame;
			}

			// On each return to frame 4, state 2 moves on only when the roll exceeds 3 and at
			// least one loop has already run.
			if (this.geekFrame <= 4) {
				if (this.randomRoll > 3 && this.saveCount >= 1) {
					this.keeperState = 3;
					this.geekFrame = 4;
					this.saveCount = 0;
				} else {
					this.animForward = true;
					this.geekFrame = 4;
					++this.saveCount;
				}
			}

			if (this.geekFrame >= 5) {
				this.animForward = false;
				this.geekFrame = 5;
			}

			this.prevKeeperState = this.keeperState;
			this.keeperState = 10;
			break;
		case 3:
			// State 3 counts back down to frame 0, then returns to the resting state 4 at frame 7.
			if (this.geekFrame == 0) {
				this.keeperState = 4;
				this.geekFrame = 7;
				this.animForward = true;
			} else {
				--this.geekFrame;
			}

			this.prevKeeperState = this.keeperState;
			this.keeperState = 10;
			break;
		case 4:
			// The resting state 4 checks every frame without the 175 ms delay: rolls 8 or 9 start
			// the 7-to-9 loop, 10 starts the 0-to-3 sequence, and any other roll keeps resting.
			if (this.randomRoll == 8 || this.randomRoll == 9) {
				this.keeperState = 0;
				this.animForward = true;
			}

			if (this.randomRoll == 10) {
				this.keeperState = 1;
				this.geekFrame = 0;
				return;
			}
			break;
		case 10:
			// The first call in the delay state starts the clock, and -1 marks it as free again
			// afterwards.
			if (this.keeperWaitStart == -1) {
				this.keeperWaitStart = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - this.keeperWaitStart > 175L) {
				this.keeperWaitStart = System.currentTimeMillis();
				this.keeperState = this.prevKeeperState;
				this.keeperWaitStart = -1;
			}
		default:
			break;
		}
	}

	private void updateBall() {
		// A bounceEnergy of 10000 or more marks a shot over the bar (set to 1000000 on a miss). In
		// that case the ball only climbs by bounceSpeed / 200 per frame and never bounces, and
		// drawBallShadow skips its shadow. While kickFrame is still below kickFrames, the second
		// branch uses the live flight sprite index instead of the fixed final one.
		if (this.bounceEnergy > 1 && kickFrame >= this.kickFrames && this.bounceEnergy < 10000) {
			if (!this.bouncing) {
				// After flight, while falling, touching the shadow line starts a rebound that
				// loses a sixth of the speed; otherwise the ball falls faster by an eighteenth per
				// frame, moving bounceSpeed / 425 pixels.
				if (GameCanvas.fromFixed(this.ballImages[this.kickFrames / this.framesPerSprite].y) > GameCanvas.fromFixed(this.ballShadowImages[this.kickFrames / this.framesPerSprite].y) - this.ballImages[this.kickFrames / this.framesPerSprite].getHeight()) {
					this.bouncing = true;
					this.ballLift -= this.bounceSpeed / 425;
					this.bounceSpeed -= this.bounceSpeed / 6;
				} else {
					this.ballLift += this.bounceSpeed / 425;
					this.bounceSpeed += this.bounceSpeed / 18;
				}
			} else if (!(GameCanvas.fromFixed(this.ballImages[this.kickFrames / this.framesPerSprite].y) < GameCanvas.fromFixed(this.ballShadowImages[this.kickFrames / this.framesPerSprite].y) - this.bounceEnergy)) {
				this.ballLift -= this.bounceSpeed / 425;
				this.bounceSpeed -= this.bounceSpeed / 20;
				if (this.bounceSpeed / 425 < 1) {
					this.bouncing = false;
					this.bounceSpeed += 425;
				}
			} else {
				this.bouncing = false;
				// Each peak halves the energy, 20 to 10, 5, 2 and 1, after which the ball is
				// pinned to the ground.
				this.bounceEnergy /= 2;
				this.ballLift += this.bounceSpeed / 425;
				this.bounceSpeed += this.bounceSpeed / 18;
			}

			if (this.aimX < this.goalWidth / 2) {
				// Spin direction follows the side of the goal the ball went to. The frame wraps
				// between 0 and lastBallFrame.
				if (--this.ballFrame < 0) {
					this.ballFrame = this.lastBallFrame;
				}
			} else if (++this.ballFrame > this.lastBallFrame) {
				this.ballFrame = 0;
			}
		} else if (this.bounceEnergy > 1 && this.bounceEnergy < 10000) {
			if (!this.bouncing) {
				if (GameCanvas.fromFixed(this.ballImages[kickFrame / this.framesPerSprite].y) > GameCanvas.fromFixed(this.ballShadowImages[kickFrame / this.framesPerSprite].y) - this.ballImages[kickFrame / this.framesPerSprite].getHeight()) {
					this.bouncing = true;
					this.ballLift -= this.bounceSpeed / 425;
					this.bounceSpeed -= this.bounceSpeed / 5;
				} else {
					this.ballLift += this.bounceSpeed / 425;
					this.bounceSpeed += this.bounceSpeed / 18;
				}
			} else if (!(GameCanvas.fromFixed(this.ballImages[kickFrame / this.framesPerSprite].y) < GameCanvas.fromFixed(this.ballShadowImages[kickFrame / this.framesPerSprite].y) - this.bounceEnergy)) {
				this.ballLift -= this.bounceSpeed / 425;
				this.bounceSpeed -= this.bounceSpeed / 18;
				if (this.bounceSpeed / 425 < 1) {
					this.bounceEnergy -= this.bounceEnergy * 2 / 3;
					this.bouncing = false;
					this.bounceSpeed += 425;
				}
			} else {
				this.bouncing = false;
				this.bounceEnergy -= this.bounceEnergy * 2 / 3;
				this.ballLift += this.bounceSpeed / 425;
				this.bounceSpeed += this.bounceSpeed / 18;
			}

			if (this.aimX < this.goalWidth / 2) {
				if (--this.ballFrame < 0) {
					this.ballFrame = this.lastBallFrame;
				}
			} else if (++this.ballFrame > this.lastBallFrame) {
				this.ballFrame = 0;
			}
		} else if (this.bounceEnergy < 10000) {
			// Once the energy is spent, ~(ballHeight - 1) equals -ballHeight, which cancels the
			// height offset and leaves the ball on the ground.
			this.ballLift = ~(this.ballHeight - 1);
		} else if (this.bounceEnergy > 10000) {
			this.ballLift -= this.bounceSpeed / 200;
		}
	}

	private void updateBallKick() {
		// Bouncing is applied first, then the sideways drift.
		updateBall();
		// The drift runs while kickFrame counts down from 48, so at most 48 frames. Because
		// kickFrame is then below kickFrames, drawBall and updateBall switch to the live sprite
		// kickFrame / 12, going from 3 down to 0.
		if (this.bounceEnergy > 1 && kickFrame > 0) {
			if (this.aimX < this.goalWidth / 2) {
				// Both sides add the same amount; drawBall's sign makes left-side misses drift
				// further left and right-side misses further right.
				this.ballDx += this.kickPower * 2;
			} else {
				this.ballDx += this.kickPower * 2;
			}

			--kickFrame;
			--this.ballHeight;
		}
	}

	private void resetRound(boolean finished) {
		// The counter is tested before it increments, so the ramp happens on every fifth call,
		// raising keeper step, aim step and goal points by one and ending fastMode.
		if (this.levelCount++ == 4) {
			this.levelCount = 0;
			++this.stepWidth;
			++this.stepSize;
			++this.goalPoints;
			this.fastMode = false;
		}

		this.ballFlying = false;
		this.scatterDonuts();
		// The geek and ball are reset for a new intro unless a failed round left no lives, in
		// which case the state becomes 9 below.
		if (this.lives != 0 || !finished) {
			this.centerGeek();
			this.state = 1;
			this.geekFrame = 7;
			this.geekAnim = 0;
			this.keeperState = 4;
			this.ballDx = 0;
			this.ballDy = 0;
			this.ballHeight = 0;
			this.ballLift = 0;
			kickFrame = 0;
			this.bounceEnergy = 0;
		}

		this.animForward = true;
		this.kickFrames = 32;
		this.framesPerSprite = 8;
		// Restores the default timings and speeds changed by a miss; kickPower is recomputed
		// before any miss uses it.
		this.kickPower = 800;
		this.bounceSpeed = 1000;
		this.keeperSpeed = 800;
		this.bouncing = false;
		this.ballHit = false;
		this.showGoalBanner = false;
		this.restartPending = false;
		this.geekSprites[2].setPosition(GameCanvas.toFixed(this.geekX), GameCanvas.toFixed(this.geekY));
		this.geekSprites[2].frame = 0;
		this.geekSprites[3].frame = 0;
		this.messageKind = 0;
		this.showMessage = false;
		// Only a failed round clears the streak and the outcome flags that render uses for the
		// miss banner.
		if (finished) {
			this.streak = 0;
			this.keeperSaved = false;
			this.goalMissed = false;
			if (this.lives <= 0) {
				this.state = 9;
			}
		}
	}

	// @see PlayScreen
	public final void releaseAssets() {
		// Dropping the references lets the sprites be collected; loadAssets must run again before
		// the next update or render.
		labels[0] = null;
		this.messages = null;
		this.aimSprite = null;
		this.lineSprite = null;
		this.barBottom = null;
		this.barTop = null;
		this.barPointer = null;
		this.smallDonut = null;
		this.bigDonut = null;
		this.donutShadow = null;
		this.goalBanner = null;
		this.missBanner = null;
		this.geekSprites[0] = null;
		this.geekSprites[1] = null;
		this.geekSprites[2] = null;
		this.geekSprites[3] = null;
		this.geekSprites[4] = null;
		this.geekSprites[5] = null;
		this.goalEndLeft = null;
		this.goalEndRight = null;
		this.goalMiddle = null;
		this.keeperSprite = null;
		System.gc();
	}
}
