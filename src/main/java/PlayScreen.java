/*
 * Hosts one minigame and draws the shared outdoor backdrop and the on-screen overlays around it.
 * loadAssets loads the sprites and lays out grass, tufts, clouds and bushes at random. It then
 * starts a helper scene on the canvas, chosen by FCNerds.startupScene, together with its wrapped
 * help text. Each update reads keys for the pause menu and the scrolling info panel, then moves
 * clouds or recycles bushes. render paints the backdrop and drawFrame paints score, lives,
 * game-over, pause box and info panel. The static menu and panel flags and their toggle timestamps
 * are shared by update, drawFrame and isTransitioning, and releaseAssets must follow loadAssets
 * with the same startupScene.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class PlayScreen extends Scene {

	/**
	 * Shared canvas whose width and height size every layout below; toFixed converts pixel
	 * positions before they are handed to Sprite.setPosition.
	 */
	static GameCanvas canvas = new GameCanvas();
	int frameCount = 0;
	static boolean gameOver = false;
	static Sprite gameOverImage;
	/**
	 * Pixel scroll of the info text; drawFrame clamps it to the visible range each time the panel
	 * is painted.
	 */
	private int scrollOffset = 0;
	private int scrollLimit = 0;
	/**
	 * Per-update scroll step, kept within -8..8 by update.
	 */
	private int scrollSpeed = 0;
	/**
	 * The bounce values are in thousandths of a pixel; drawFrame divides by 1000 before drawing
	 * the arrows.
	 */
	private int bounceY = 2500;
	private int bounceOffset = 0;
	private int bounceStep = 600;
	private int bounceLimit = 999;
	private static Sprite arrowsImage;
	/**
	 * Set by setLives when a life is lost; drawFrame then plays the lost-ball animation and clears
	 * it once the animation is done.
	 */
	private static boolean ballLostPending = false;
	private static int lostBallIndex = 0;
	private static int lostBallFrame = 0;
	protected static boolean infoPanelOpen;
	/**
	 * Timestamp the info-panel animation is measured from; a time in the future marks a panel that
	 * is closing.
	 */
	private static long infoPanelToggleTime;
	private static String[] infoLines;
	public static boolean menuOpen;
	/**
	 * Same scheme as infoPanelToggleTime, used for the pause box.
	 */
	private static long menuToggleTime;
	private static String pauseTitle;
	private static String[] pauseOptions;
	/**
	 * Index into pauseOptions: 0 resumes, 1 ends the scene.
	 */
	static int menuSelection = 0;
	int spareM;
	String[] labels = new String[3];
	int lastBallFrame = 4;
	int ballFrame = 0;
	static int unusedQ = 0;
	static Sprite[] shadowImages = new Sprite[2];
	/**
	 * Each row holds an image index in column 0, then x and y in pixels.
	 */
	static int[][] grassPositions = new int[20][3];
	static int[][] tuftPositions = new int[10][3];
	static int[][] cloudPositions = new int[5][3];
	/**
	 * Column 0 is the bush image index, column 2 the x and column 3 the y position.
	 */
	static int[][] bushPositions = new int[15][4];
	int cameraStep;
	/**
	 * Read as the view offset: clouds shift by a third of offsetX, the banner rectangles subtract
	 * both offsets, and bushes and the banner are moved on once they fall left of offsetX.
	 */
	int offsetX;
	int offsetY;
	int geekX;
	int geekY;
	int spareB;
	int spareC;
	int geekFrame;
	int geekAnim;
	/**
	 * Clouds move in whole pixels. cloudPhase collects cloudSpeed each step and pays out phase/14
	 * pixels before being reduced mod 20. From 0 the phase runs 4, 8, 12, 16, 20→0, so five steps
	 * yield 2 pixels in all.
	 */
	private static int cloudSpeed = 4;
	private static int cloudPhase = 0;
	static Sprite gradientImage;
	static Sprite[] ballImages = new Sprite[5];
	static Sprite[] ballShadowImages = new Sprite[5];
	static Sprite[] cloudImages = new Sprite[3];
	static Sprite[] bushImages = new Sprite[4];
	static Sprite[] grassImages = new Sprite[3];
	static Sprite scoreFont;
	static Sprite overlayImage;
	private static Sprite bannerTopImage;
	private static Sprite bannerBottomImage;
	private static Sprite bannerMiddleImage;
	private static int bannerScrollX;
	/**
	 * Total banner height, computed as three bottom-image heights plus one middle height;
	 * drawBanner centres the stack around the screen middle with it.
	 */
	private static int bannerHeight;
	Random random = new Random();
	private PenaltyScreen penaltyHelper;

	private EngineerLevel handlingHelper;
	private GameScene tackleHelper;
	public static int score;
	private int livesLeft;

	/**
	 * Stops the scene, then asks Highscores for the rank of the current score in the current
	 * minigame. A rank other than 0 switches MainMenu into name entry by setting its mode, state
	 * and slide fields.
	 */
	protected final void finishGame() {
		running = false;
		MainMenu.selectedIndex = Highscores.getRank(FCNerds.startupScene,score);
		if (MainMenu.selectedIndex != 0) {
			MainMenu.nameEntryMode = true;
			MainMenu.menuState = 16;
			MainMenu.stateBits = 16;
			MainMenu.slideX = 256;
			MainMenu.slideY = 0;
		}
	}

	/**
	 * The timestamp branch depends on the state before the call, not on the argument. Opening from
	 * closed stamps now, so the panel grows over 256 ms. Leaving an open panel stamps now+499, so
	 * drawFrame keeps painting it for about half a second while it shrinks.
	 */
	protected static void setInfoPanelOpen(boolean open) {
		if (!(infoPanelOpen)) {
			infoPanelToggleTime = System.currentTimeMillis();
		} else {
			infoPanelToggleTime = System.currentTimeMillis() + (500-1);
		}
		infoPanelOpen = open;
	}

	protected final void setScore(int value) {
		score = value;
	}

	/**
	 * Only a drop in the count starts the lost-ball animation; an equal or higher count just
	 * replaces it.
	 */
	protected final void setLives(int lives) {
		if (livesLeft > lives) {
			ballLostPending = true;
		}
		livesLeft = lives;
	}

	public void loadAssets() {
		menuOpen = false;
		int ballIndex = 0;
		while (ballIndex < ballImages.length) {
			// Builds names ball1.s to ball5.s and ballshadow01.s to ballshadow05.s, one pair per
			// slot of the five-element arrays.
			ballImages[ballIndex] = new Sprite(Assets.getInstance().load(new StringBuffer().append("ball").append((ballIndex + 1)).append(".s").toString()));
			ballShadowImages[ballIndex] = new Sprite(Assets.getInstance().load(new StringBuffer().append("ballshadow0").append((ballIndex + 1)).append(".s").toString()));
			++ballIndex;
		}
		arrowsImage = new Sprite(Assets.getInstance().load("infoarrows.s"));
		bannerBottomImage = new Sprite(Assets.getInstance().load("bannerbottom.s"));
		bannerMiddleImage = new Sprite(Assets.getInstance().load("bannermiddle.s"));
		bannerTopImage = new Sprite(Assets.getInstance().load("bannertop.s"));
		bannerHeight = ((bannerBottomImage.getHeight() * 2) + bannerMiddleImage.getHeight()) + bannerBottomImage.getHeight();
		bannerScrollX = 0;
		gameOverImage = new Sprite(Assets.getInstance().load("gameover.s"));
		pauseTitle = Strings.get("PauseText");
		pauseOptions = new String[2];
		pauseOptions[0] = Strings.get("PauseBack");
		pauseOptions[1] = Strings.get("PauseExit");
		scoreFont = new Sprite(Assets.getInstance().load("scorefont.s"));
		scoreFont.ignoreCamera = true;
		shadowImages[0] = new Sprite(Assets.getInstance().load("smallshadow.s"));
		shadowImages[1] = new Sprite(Assets.getInstance().load("bigshadow.s"));
		overlayImage = new Sprite(Assets.getInstance().load("overlay.s"));
		int imageIndex = 0;
		// Grass and cloud images share this loop because both arrays have three slots. A failed
		// load is printed and leaves that slot null.
		while (imageIndex < grassImages.length) {
			try {
				grassImages[imageIndex] = new Sprite(Assets.getInstance().load(new StringBuffer().append("grass0").append((imageIndex + 1)).append(".s").toString()));
				cloudImages[imageIndex] = new Sprite(Assets.getInstance().load(new StringBuffer().append("cloud0").append((imageIndex + 1)).append(".s").toString()));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			++imageIndex;
		}
		int grassIndex = 0;
		while (grassIndex < grassPositions.length) {
			int grassRand = random.nextInt();
			// fold negative values into the non-negative range
			if (grassRand < 0) {
				// XOR with all ones is bitwise NOT, giving -r-1 (for example -5 becomes 4). Unlike
				// negation it cannot overflow at Integer.MIN_VALUE, so the result is never
				// negative and the modulo steps below stay non-negative.
				grassRand = 0xffffffff ^ grassRand;
			}
			grassPositions[grassIndex][0] = grassRand % 3;
			// Even x offsets from -width up to width-2, for example with width 176 and rand%176 =
			// 100 giving 24. y runs from three quarters of the height to just under seven
			// quarters, so the grass lies on the ground area.
			grassPositions[grassIndex][1] = -canvas.width + (grassRand % canvas.width) * 2;
			grassPositions[grassIndex][2] = (canvas.height / 4 * 3) + (grassRand % canvas.height);
			++grassIndex;
		}
		int tuftIndex = 0;
		while (tuftIndex < tuftPositions.length) {
			int tuftRand = random.nextInt();
			if (tuftRand < 0) {
				tuftRand = 0xffffffff ^ tuftRand;
			}
			tuftPositions[tuftIndex][0] = tuftRand % 3;
			// Tufts are spread twice as wide (-2·width to 2·width-4 in steps of 4) and placed
			// between half and three quarters of the screen height.
			tuftPositions[tuftIndex][1] = -(canvas.width * 2) + (tuftRand % canvas.width) * 4;
			tuftPositions[tuftIndex][2] = (canvas.height / 2) + (tuftRand % (canvas.height / 4));
			++tuftIndex;
		}
		int clearIndex = 0;
		while (clearIndex < cloudPositions.length) {
			cloudPositions[clearIndex][0] = -1;
			++clearIndex;
		}
		int cloudIndex = 0;
		while (cloudIndex < cloudPositions.length) {
			int cloudRand = random.nextInt();
			if (cloudRand < 0) {
				cloudRand = 0xffffffff ^ cloudRand;
			}
			cloudPositions[cloudIndex][0] = cloudRand % 3;
			// Initial cloud x spans -width up to 3·width, and y spans -height up to a quarter
			// height, which keeps clouds above the ground.
			cloudPositions[cloudIndex][1] = (cloudRand % (canvas.width * 4)) - canvas.width;
			cloudPositions[cloudIndex][2] = (cloudRand % (canvas.height + (canvas.height / 4))) - canvas.height;
			++cloudIndex;
		}
		// re-roll clouds until none overlap
		int overlapping = 0;
		// findCollidingCloud returns the lower index of the first overlapping pair, and only that
		// cloud is placed again, over a narrower x range of three widths. The loop has no retry
		// count; it ends when a random layout without overlaps comes up.
		while ((overlapping = findCollidingCloud(cloudPositions)) != -1) {
			int rerollRand = random.nextInt();
			if (rerollRand < 0) {
				rerollRand = 0xffffffff ^ rerollRand;
			}
			cloudPositions[overlapping][0] = rerollRand % 3;
			cloudPositions[overlapping][1] = (rerollRand % (canvas.width * 3)) - canvas.width;
			cloudPositions[overlapping][2] = (rerollRand % (canvas.height + (canvas.height / 4))) - canvas.height;
		}
		bushImages[0] = new Sprite(Assets.getInstance().load("bushbiglight.s"));
		bushImages[1] = new Sprite(Assets.getInstance().load("bushbigdark.s"));
		bushImages[2] = new Sprite(Assets.getInstance().load("bushsmalllight.s"));
		bushImages[3] = new Sprite(Assets.getInstance().load("bushsmalldark.s"));
		int bushIndex = 0;
		while (bushIndex < bushPositions.length) {
			int bushRand = random.nextInt();
			if (bushRand < 0) {
				bushRand = 0xffffffff ^ bushRand;
			}
			// The first seven bushes (15/2) use only images 0 and 1 and are vertically centred.
			// The remaining eight may use any of the four images and sit a quarter of their own
			// height lower. Both rows are spaced by the width of image 0, whatever image each bush
			// uses.
			if (bushIndex < bushPositions.length / 2) {
				bushPositions[bushIndex][0] = bushRand % 2;
				bushPositions[bushIndex][2] = (bushImages[0].getWidth() * bushIndex) + 2 - (canvas.width / 2);
				bushPositions[bushIndex][3] = (canvas.height - bushImages[bushPositions[bushIndex][0]].getHeight()) / 2;
			} else {
				bushPositions[bushIndex][0] = bushRand % 4;
				bushPositions[bushIndex][2] = (bushImages[0].getWidth() * (bushIndex - (bushPositions.length / 2))) + 2 - (canvas.width / 3);
				bushPositions[bushIndex][3] = ((canvas.height - bushImages[bushPositions[bushIndex][0]].getHeight()) / 2) + (bushImages[bushPositions[bushIndex][0]].getHeight() / 4);
			}
			++bushIndex;
		}
		gradientImage = new Sprite(Assets.getInstance().load("gradient.s"));
		// A startupScene value other than 0, 1 or 2 creates no helper and leaves infoLines as it
		// was.
		setScore(0);
		if (FCNerds.startupScene == 0) {
			menuOpen = false;
			// The help text is wrapped to two thirds of the screen width; the info panel later
			// centres each wrapped line.
			infoLines = canvas.getInstance().wrapText(Strings.get("GamePenaltyInfo"), 0, (canvas.width * 2) / 3);
			penaltyHelper = new PenaltyScreen();
			penaltyHelper.loadAssets();
			canvas.getInstance().runScene(penaltyHelper);
		}

		if (FCNerds.startupScene == 2) {
			menuOpen = false;
			infoLines = canvas.getInstance().wrapText(Strings.get("GameTackleInfo"), 0, (canvas.width * 2) / 3);
			tackleHelper = new GameScene();
			tackleHelper.loadAssets();
			canvas.getInstance().runScene(tackleHelper);
		}

		if (FCNerds.startupScene == 1) {
			menuOpen = false;
			infoLines = canvas.getInstance().wrapText(Strings.get("GameHandlingInfo"), 0, (canvas.width * 2) / 3);
			handlingHelper = new EngineerLevel();
			handlingHelper.loadAssets();
			canvas.getInstance().runScene(handlingHelper);
		}
	}

	public void update() {
		int pressed = canvas.getInstance().getPressedKeys();
		int held = canvas.getInstance().getKeyStates();
		if (infoPanelOpen) {
			// While a direction bit is held the speed grows by 1 per update up to 8 pixels.
			// Otherwise it decays by 1 toward 0, so releasing at speed 8 glides another 7+6+...+1
			// = 28 pixels.
			if ((held & 2) != 0) {
				scrollSpeed--;
				if (scrollSpeed < -8) {
					scrollSpeed = -8;
				}
				scrollOffset += scrollSpeed;
			} else if ((held & 64) != 0) {
				scrollSpeed++;
				if (scrollSpeed > 8) {
					scrollSpeed = 8;
				}
				scrollOffset += scrollSpeed;
			} else {
				if (scrollSpeed > 0) {
					scrollSpeed--;
				} else if (scrollSpeed < 0) {
					scrollSpeed++;
				}
				scrollOffset += scrollSpeed;
			}
		}
		if (menuOpen) {
			// The menu moves on newly pressed keys, not held ones, so one press moves the
			// selection by one entry, clamped to the option range.
			if (((pressed & 2) != 0) && (menuSelection > 0)) {
				menuSelection--;
			}
			if (((pressed & 64) != 0) && (menuSelection < pauseOptions.length - 1)) {
				menuSelection++;
			}
			if (((pressed & 512) != 0) || ((pressed & 256) != 0)) {
				// Resuming from here leaves menuToggleTime in the past, so drawFrame stops drawing
				// the box at once instead of shrinking it.
				if (menuSelection == 0) {
					menuOpen = false;
				}
				if (menuSelection == 1) {
					running = false;
				}
			}
		}
		// The toggle key runs after the selection handling in the same update. Opening resets the
		// selection to the first entry, and closing starts the same 500 ms shrink window the info
		// panel uses.
		if ((pressed & 1024) != 0) {
			if (!menuOpen) {
				menuOpen = true;
				menuToggleTime = System.currentTimeMillis();
				menuSelection = 0;
			} else {
				menuOpen = false;
				menuToggleTime = System.currentTimeMillis() + (500-1);
			}
		}
		if (FCNerds.startupScene != 2) {
			int cloudIndex = 0;
			// cloudPhase carries over between clouds. With five clouds and a cycle of five steps,
			// it returns to 0 after each full pass, so every cloud gets the same step each update:
			// from phase 0 the first three move 0 and the last two move 1 pixel.
			while (cloudIndex < cloudPositions.length) {
				cloudPhase += cloudSpeed;
				cloudPositions[cloudIndex][1] += cloudPhase / 14;
				cloudPhase %= 20;
				if (cloudPositions[cloudIndex][1] > canvas.width * 2) {
					cloudPositions[cloudIndex][1] = -canvas.width - cloudImages[cloudPositions[cloudIndex][0]].getWidth();
				}
				++cloudIndex;
			}
		}
		if (FCNerds.startupScene == 2) {
			int bushIndex = 0;
			while (bushIndex < bushPositions.length) {
				// A bush whose right edge has passed left of offsetX is moved right by the screen
				// width plus its own width, so the bushes scroll endlessly with the view.
				if ((bushPositions[bushIndex][2] + bushImages[bushPositions[bushIndex][0]].getWidth()) < offsetX) {
					bushPositions[bushIndex][2] += canvas.width + bushImages[bushPositions[bushIndex][0]].getWidth();
				}
				++bushIndex;
			}
		}
	}

	public void render(Graphics graphics) {
		graphics.setColor(66,166,255);
		// The sky band covers from one height above the screen to mid-screen, and the ground
		// starts at mid-screen. These raw fills subtract cameraY by hand, while the sprites below
		// are placed through toFixed.
		graphics.fillRect(0, -canvas.height - canvas.getInstance().cameraY, canvas.width, canvas.height + canvas.height / 2);
		graphics.setColor(115,178,22);
		graphics.fillRect(0, canvas.height / 2 - canvas.getInstance().cameraY, canvas.width, canvas.height + canvas.height / 2);
		int grassIndex = 0;
		while (grassIndex < grassPositions.length) {
			grassImages[grassPositions[grassIndex][0]].setPosition(canvas.toFixed(grassPositions[grassIndex][1]), canvas.toFixed(grassPositions[grassIndex][2]));
			grassImages[grassPositions[grassIndex][0]].paint(graphics);
			++grassIndex;
		}
		int cloudIndex = 0;
		while (cloudIndex < cloudPositions.length) {
			// Clouds add a third of offsetX for a parallax shift against the nearer layers.
			cloudImages[cloudPositions[cloudIndex][0]].setPosition(canvas.toFixed(cloudPositions[cloudIndex][1] + (offsetX / 3)), canvas.toFixed(cloudPositions[cloudIndex][2]));
			cloudImages[cloudPositions[cloudIndex][0]].paint(graphics);
			++cloudIndex;
		}
		gradientImage.tiled = true;
		gradientImage.setPosition(canvas.toFixed(-canvas.width), canvas.toFixed((canvas.height - gradientImage.getHeight()) / 2));
		gradientImage.paint(graphics);
		// The banner is skipped in minigame 0. Bushes are painted last so they sit in front of it.
		if (FCNerds.startupScene != 0) {
			drawBanner(graphics);
		}
		int id = 0;
		while (id < bushPositions.length) {
			bushImages[bushPositions[id][0]].setPosition(canvas.toFixed(bushPositions[id][2]), canvas.toFixed(bushPositions[id][3]));
			bushImages[bushPositions[id][0]].paint(graphics);
			++id;
		}
	}

	protected static boolean isTransitioning() {
		// Besides the open flags, only the menu's closing window counts; the info panel's closing
		// window is not checked here.
		return ((infoPanelOpen || menuOpen) || (((System.currentTimeMillis() - menuToggleTime) > -500) && ((System.currentTimeMillis() - menuToggleTime) < 0)));
	}

	private void drawBanner(Graphics graphics) {
		// Starts half the banner height above centre, rounded up: a height of 41 gives -(41-20) =
		// -21. Each later row advances topY by the height of the image just drawn.
		int topY = -(bannerHeight - (bannerHeight / 2));
		bannerTopImage.setPosition(canvas.toFixed(((canvas.width - bannerTopImage.getWidth()) / 2) + bannerScrollX), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerTopImage.paint(graphics);
		topY = (topY + bannerTopImage.getHeight());
		graphics.setColor(73, 73, 73);
		// The two fills make a grey strip 1 pixel in from each side and a black one 3 pixels in,
		// behind the middle image. They subtract offsetX and offsetY themselves because fillRect
		// is not a sprite.
		graphics.fillRect((((canvas.width - bannerTopImage.getWidth()) / 2) + bannerScrollX) + 1 - offsetX, (((((canvas.height - bannerHeight) / 2) + topY) + 0) - offsetY), bannerTopImage.getWidth() - 1 * 2, bannerMiddleImage.getHeight());
		graphics.setColor(0, 0, 0);
		graphics.fillRect((((canvas.width - bannerTopImage.getWidth()) / 2) + bannerScrollX) + 3 - offsetX, (((((canvas.height - bannerHeight) / 2) + topY) + 0) - offsetY), bannerTopImage.getWidth() - 3 * 2, bannerMiddleImage.getHeight());
		bannerMiddleImage.setPosition(canvas.toFixed(((canvas.width - bannerMiddleImage.getWidth()) / 2) + bannerScrollX), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerMiddleImage.paint(graphics);
		topY = (topY + bannerMiddleImage.getHeight());
		bannerTopImage.setPosition(canvas.toFixed(((canvas.width - bannerTopImage.getWidth()) / 2) + bannerScrollX), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerTopImage.paint(graphics);
		topY = (topY + bannerTopImage.getHeight());
		// The bottom image is drawn in two rows of two, each pair set a third of the top image's
		// width left and right of centre.
		bannerBottomImage.setPosition(canvas.toFixed((((canvas.width - bannerBottomImage.getWidth()) / 2) + bannerScrollX) - (bannerTopImage.getWidth() / 3)), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerBottomImage.paint(graphics);
		bannerBottomImage.setPosition(canvas.toFixed((((canvas.width - bannerBottomImage.getWidth()) / 2) + bannerScrollX) + (bannerTopImage.getWidth() / 3)), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerBottomImage.paint(graphics);
		topY = (topY + bannerBottomImage.getHeight());
		bannerBottomImage.setPosition(canvas.toFixed((((canvas.width - bannerBottomImage.getWidth()) / 2) + bannerScrollX) - (bannerTopImage.getWidth() / 3)), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerBottomImage.paint(graphics);
		bannerBottomImage.setPosition(canvas.toFixed((((canvas.width - bannerBottomImage.getWidth()) / 2) + bannerScrollX) + (bannerTopImage.getWidth() / 3)), canvas.toFixed(((canvas.height - bannerHeight) / 2) + topY));
		bannerBottomImage.paint(graphics);
		// move the banner ahead once it has scrolled out of view
		if ((bannerScrollX + bannerTopImage.getWidth()) < (offsetX - bannerTopImage.getWidth())) {
			bannerScrollX += canvas.width * 2;
		}
	}

	/**
	 * The text height is read from the font current at entry, before the small monospace font is
	 * set, and the label is drawn bottom-left in white.
	 */
	public static void drawFooter(Graphics graphics) {
		String label = MainMenu.okLabel;
		graphics.getFont().stringWidth(label);
		int height = graphics.getFont().getHeight();
		graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setColor(255, 255, 255);
		graphics.drawString(label, 2, canvas.height - height, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrame(Graphics graphics) {
		// Digits are drawn from last to first, each one digit width further left. With score 305
		// and 8-pixel digits, '5' lands at width-10, '0' at width-18 and '3' at width-26. The
		// character minus '0' picks the digit frame, so only digit characters map to frames.
		String scoreText = new StringBuffer().append("").append(score).toString();
		int digitX = canvas.width - scoreFont.getWidth();
		int digit = scoreText.length() - 1;
		while (digit >= 0) {
			scoreFont.frame = scoreText.charAt(digit) - '0';
			scoreFont.paintAt(graphics, digitX - 2, 2);
			digitX -= scoreFont.getWidth();
			--digit;
		}
		int life = 0;
		// Remaining lives are drawn as ball frames from x=2, each slot the ball width plus 2
		// apart.
		while (life < livesLeft) {
			ballImages[0].frame = 0;
			ballImages[0].paintAt(graphics, (ballImages[0].getWidth() + 2) * life + 2, 2);
			++life;
		}
		// lostBallIndex advances on frames where frameCount%4 is 1 and steps through the five ball
		// images. Each is centred on the slot just after the remaining lives and cycles through
		// the frame count of ballImages[0]. Reaching the end of the array clears the flag and both
		// counters for the next loss.
		if (ballLostPending) {
			if (frameCount % 4 == 1) {
				lostBallIndex++;
			}
			if (lostBallIndex < ballImages.length) {
				if ((++lostBallFrame) > (ballImages[0].getFrameCount() - 1)) {
					lostBallFrame = 0;
				}
				ballImages[lostBallIndex].frame = lostBallFrame;
				ballImages[lostBallIndex].paintAt(graphics, (ballImages[0].getWidth() + 2) * livesLeft + 2 + ((ballImages[0].getWidth() - ballImages[lostBallIndex].getWidth()) / 2), 2 + ((ballImages[0].getHeight() - ballImages[lostBallIndex].getHeight()) / 2));
			} else {
				ballLostPending = false;
				lostBallFrame = 0;
				lostBallIndex = 0;
			}
		}
		if (gameOver) {
			gameOverImage.paintAt(graphics, (canvas.width - gameOverImage.getWidth()) / 2, (canvas.height - gameOverImage.getHeight()) / 2);
			drawFooter(graphics);
		}
		// The pause box is drawn only while the info panel is closed, either while the menu is
		// open or within 500 ms after it was toggled shut.
		if ((!infoPanelOpen) && (menuOpen || (((System.currentTimeMillis() - menuToggleTime) > -500) && ((System.currentTimeMillis() - menuToggleTime) < 0)))) {
			drawOverlayTiles(graphics);
			// Progress is the milliseconds since the toggle, clamped to 0..256. When closing, the
			// future stamp makes the distance shrink toward 0, so the box holds full size, then
			// collapses.
			int progress = (int)(Math.abs((System.currentTimeMillis() - menuToggleTime)) / 1);
			if (progress > 256) {
				progress = 256;
			}
			if (progress < 0) {
				progress = 0;
			}
			int boxWidth = canvas.width / 2;
			// Full height is 8 pixels plus room for the title, a gap and the options, scaled by
			// progress/256. A 12-pixel font with two options gives 56 at full size and 28 at
			// progress 128. The font used here is whatever the Graphics held at this point.
			int boxHeight = ((8 + (graphics.getFont().getHeight() * (pauseOptions.length + 2))) * progress) >> 8;
			int boxX = (canvas.width - boxWidth) / 2;
			int boxY = (canvas.height - boxHeight) / 2;
			if (menuOpen) {
				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				String selectText = MainMenu.selectLabel;
				graphics.getFont().stringWidth(selectText);
				int selectHeight = graphics.getFont().getHeight();
				graphics.setColor(0, 0, 0);
				// Four black copies offset by one pixel, then a white one on top, give the label
				// an outline.
				graphics.drawString(selectText, 1, canvas.height - selectHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(selectText, 3, canvas.height - selectHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(selectText, 2, (-1 + canvas.height) - selectHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(selectText, 2, (1 + canvas.height) - selectHeight, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString(selectText, 2, canvas.height - selectHeight, Graphics.TOP | Graphics.LEFT);
				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				String backText = MainMenu.backLabel;
				int backWidth = graphics.getFont().stringWidth(backText);
				int backHeight = graphics.getFont().getHeight();
				graphics.setColor(0, 0, 0);
				graphics.drawString(backText, (-1 + canvas.width) - backWidth, canvas.height - backHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(backText, (1 + canvas.width) - backWidth, canvas.height - backHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(backText, canvas.width - backWidth, (-1 + canvas.height) - backHeight, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(backText, canvas.width - backWidth, (1 + canvas.height) - backHeight, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString(backText, canvas.width - backWidth, canvas.height - backHeight, Graphics.TOP | Graphics.LEFT);
			}
			// The clip is set to the box so that text outside the current animated height is cut
			// off.
			graphics.setClip(boxX, boxY, boxWidth, boxHeight);
			graphics.setColor(32, 95, 151);
			graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
			graphics.setColor(255, 255, 255);
			graphics.drawRect((boxX + 2), (boxY + 2), (boxWidth - (2 + 3)), (boxHeight - (2 + 3)));
			graphics.setColor(255, 255, 255);
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.drawString(pauseTitle, (boxX + ((boxWidth - graphics.getFont().stringWidth(pauseTitle)) / 2)), boxY + 5, Graphics.TOP | Graphics.LEFT);
			int option = 0;
			while (option < pauseOptions.length) {
				graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				if (menuSelection == option) {
					graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
				}
				// Options start two font heights below the top, leaving the first rows for the
				// title; the selected entry alone is bold.
				graphics.drawString(pauseOptions[option], (boxX + ((boxWidth - graphics.getFont().stringWidth(pauseOptions[option])) / 2)), ((boxY + 4) + (graphics.getFont().getHeight() * (option + 2))), Graphics.TOP | Graphics.LEFT);
				++option;
			}
		}
		// Unlike the pause box, the panel is painted whenever it is open or within 500 ms after
		// closing.
		if ((infoPanelOpen) || (((System.currentTimeMillis() - infoPanelToggleTime) > -500) && ((System.currentTimeMillis() - infoPanelToggleTime) < 0))) {
			drawOverlayTiles(graphics);
			int progress = (int)(Math.abs((System.currentTimeMillis() - infoPanelToggleTime)) / 1);
			if (progress > 256) {
				progress = 256;
			}
			if (progress < 0) {
				progress = 0;
			}
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			String label = MainMenu.okLabel;
			graphics.getFont().stringWidth(label);
			int labelHeight = graphics.getFont().getHeight();
			int panelWidth = (canvas.width - (canvas.width / 4));
			// The panel grows with progress like the pause box. It is capped so three label
			// heights stay free, leaving room for the OK label at the bottom.
			int panelHeight = ((8 + (graphics.getFont().getHeight() * (infoLines.length + 2))) * progress) >> 8;
			if (panelHeight > (canvas.height - (labelHeight * 3))) {
				panelHeight = canvas.height - (labelHeight * 3);
			}
			int boxX = (canvas.width - panelWidth) / 2;
			int boxY = (canvas.height - panelHeight) / 2;
			graphics.setColor(0, 0, 0);
			graphics.drawString(label, 3, canvas.height - labelHeight, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(label, 1, canvas.height - labelHeight, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(label, 2, (canvas.height - labelHeight) - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(label, 2, (canvas.height - labelHeight) + 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255, 255, 255);
			graphics.drawString(label, 2, canvas.height - labelHeight, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(boxX, boxY, panelWidth, panelHeight);
			graphics.setColor(32, 95, 151);
			graphics.fillRect(boxX, boxY, panelWidth, panelHeight);
			graphics.setColor(255, 255, 255);
			graphics.drawRect((boxX + 2), (boxY + 2), (panelWidth - (2 + 3)), (panelHeight - (2 + 3)));
			graphics.setColor(255, 255, 255);
			graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// A positive value means the text does not fit. With 20 lines and a 10-pixel font,
			// 20·12/10 = 24 rows, minus 15 visible rows in a 150-pixel panel, gives 9 and so 9000.
			scrollLimit = ((((infoLines.length * (2 + graphics.getFont().getHeight())) / graphics.getFont().getHeight()) - (panelHeight / graphics.getFont().getHeight())) * 1000);
			// The text clip leaves one font height free at the top and bottom of the panel.
			graphics.setClip(boxX, boxY + graphics.getFont().getHeight(), panelWidth, panelHeight - graphics.getFont().getHeight() * 2);
			if (scrollOffset < 0) {
				scrollSpeed = 0;
				scrollOffset = 0;
			}
			// The upper bound is the text height minus the visible window: 20 lines at 10 pixels
			// in a 150-pixel panel give 200-130 = 70. For short text the bound is negative, and
			// since it is applied after the zero check, the offset ends negative and the lines
			// move down.
			if (scrollOffset > ((infoLines.length * graphics.getFont().getHeight()) - (panelHeight - (graphics.getFont().getHeight() * 2)))) {
				scrollOffset = (infoLines.length * graphics.getFont().getHeight()) - (panelHeight - (graphics.getFont().getHeight() * 2));
				scrollSpeed = 0;
			}
			int line = 0;
			while (line < infoLines.length) {
				int lineY = ((boxY + (graphics.getFont().getHeight() * (line + 1))) - scrollOffset);
				// Only lines whose top lies between the panel top and one font height above its
				// bottom are drawn.
				if ((lineY > (boxY + graphics.getFont().getHeight() - graphics.getFont().getHeight()) && lineY < ((boxY + (panelHeight - (graphics.getFont().getHeight() * 2))) + graphics.getFont().getHeight()))) {
					graphics.drawString(infoLines[line], (boxX + ((panelWidth - graphics.getFont().stringWidth(infoLines[line])) / 2)), lineY, Graphics.TOP | Graphics.LEFT);
				}
				++line;
			}
			int width = canvas.width;
			// The full-screen clip is restored before the arrows, which sit outside the text clip.
			graphics.setClip(0, 0, width, canvas.height);
			int arrowBaseY = ((canvas.height - panelHeight) / 2) - arrowsImage.getHeight();
			// bouncing scroll arrows when the text does not fit
			if ((scrollLimit / 1000) > 0 && progress == 256) {
				// bounceY moves by bounceStep and bounceOffset by its negative, so the two arrows
				// move in opposite directions. The step flips when bounceOffset leaves -999..0.
				// From the start values, bounceOffset swings between -1200 and 600, moving its
				// arrow by -1 or 0 pixels, and bounceY between 1900 and 3700, giving 0 to 2 pixels
				// after subtracting bounceLimit.
				if ((bounceOffset < -bounceLimit) || (bounceOffset > 0)) {
					bounceStep *= -1;
				}
				bounceY += bounceStep;
				bounceStep *= -1;
				bounceOffset += bounceStep;
				bounceStep *= -1;
				arrowsImage.frame = 0;
				arrowsImage.paintAt(graphics, ((boxX + panelWidth) - (arrowsImage.getWidth() * 2)) - 4, ((arrowBaseY + panelHeight) - arrowsImage.getHeight()) + (bounceOffset / 1000) + 6);
				arrowsImage.frame = 1;
				arrowsImage.paintAt(graphics, ((boxX + panelWidth) - arrowsImage.getWidth()) - 4, ((arrowBaseY + panelHeight) - arrowsImage.getHeight()) + ((bounceY - bounceLimit) / 1000) + 2);
			}
		}
	}

	/**
	 * Tests each pair i<j by the rectangles from position and image size. It returns i of the
	 * first overlapping pair, or -1 when none overlap or the array is empty.
	 */
	private static int findCollidingCloud(int[][] clouds) {
		int first = 0;
		while (first < clouds.length) {
			int second = first + 1;
			while (second < clouds.length) {
				if (Sprite.intersects((clouds[first][1]), (clouds[first][2]), (clouds[first][1] + cloudImages[clouds[first][0]].getWidth()), (clouds[first][2] + cloudImages[clouds[first][0]].getHeight()), (clouds[second][1]), (clouds[second][2]), (clouds[second][1] + cloudImages[clouds[second][0]].getWidth()), (clouds[second][2] + cloudImages[clouds[second][0]].getHeight()))) {
					return first;
				}
				++second;
			}
			++first;
		}
		return -1;
	}

	private static void drawOverlayTiles(Graphics graphics) {
		int column = 0;
		// One extra column and row cover any remainder: a 176-pixel screen with 32-pixel tiles
		// gets 6 columns, or 192 pixels.
		while (column < (canvas.width / overlayImage.getWidth()) + 1) {
			int row = 0;
			while (row < (canvas.height / overlayImage.getHeight()) + 1) {
				overlayImage.paintAt(graphics, (overlayImage.getWidth() * column), (overlayImage.getHeight() * row));
				++row;
			}
			++column;
		}
	}

	public void releaseAssets() {
		// A startupScene of -1 skips all releasing. Otherwise the helper released is the one
		// loadAssets created for the same value, so the value must not have changed in between.
		if (FCNerds.startupScene != -1) {
			if (FCNerds.startupScene == 0) {
				penaltyHelper.releaseAssets();
			}
			if (FCNerds.startupScene == 2) {
				tackleHelper.releaseAssets();
			}
			if (FCNerds.startupScene == 1) {
				handlingHelper.releaseAssets();
			}
			int ballIndex = 0;
			while (ballIndex < ballImages.length) {
				ballImages[ballIndex] = null;
				ballShadowImages[ballIndex] = null;
				++ballIndex;
			}
			arrowsImage = null;
			bannerBottomImage = null;
			bannerMiddleImage = null;
			bannerTopImage = null;
			gameOverImage = null;
			pauseTitle = null;
			// A fresh two-slot array keeps pauseOptions.length at 2, which update and drawFrame
			// use for bounds and layout.
			pauseOptions = new String[2];
			pauseOptions[0] = null;
			pauseOptions[1] = null;
			scoreFont = null;
			shadowImages[0] = null;
			shadowImages[1] = null;
			overlayImage = null;
			int imageIndex = 0;
			while (imageIndex < grassImages.length) {
				try {
					grassImages[imageIndex] = null;
					cloudImages[imageIndex] = null;
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				++imageIndex;
			}
			bushImages[0] = null;
			bushImages[1] = null;
			bushImages[2] = null;
			bushImages[3] = null;
			gradientImage = null;
		}
	}
}
