/*
 * Runs the animated title scene: a main menu whose five entries lead to a game picker, a highscore
 * board with name entry, a settings page, an about page and an exit, laid out as neighbouring
 * screens that the camera slides between. loadAssets must run first, since update and render read
 * the sprites, strings and curve divisor it sets up. Each frame, update reads the pressed-key bits
 * for the current menuState, moves slideX/slideY and turns them into the shared camera offsets,
 * drops the logo, moves the ball and steps the geek animation. render then paints the scenery and
 * every screen whose bit is set in stateBits. During a slide, stateBits holds both the old and the
 * new screen's bit so both are drawn, and on arrival it is cut to the new one. Settings and
 * highscore entries are read from and written to FCNerds, Highscores and PlayScreen.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Scene whose inherited running flag is cleared to end the menu, either to start a game or to
 * exit.
 */
public final class MainMenu extends Scene
{

	/** 0x80 Exit, 0x40 Start Menu, 0x20 About Menu, 0x10 Highscore Menu, 0x8 Settings Menu, 0x4 Main Menu
	 */
	public static int menuState = 4;
	/**
	 * Set of screens that render draws, using the same bits as menuState. Leaving a screen ORs the
	 * target bit in, so both stay drawn while sliding; arrival overwrites it with the single
	 * target bit. Example: from the main menu (4), choosing Settings gives 4|8 = 12, and after the
	 * slide finishes it becomes 8.
	 */
	public static int stateBits = 4;
	/** Geek sprite frameindex */
	private int geekFrame = 0;
	/**
	 * Geek idle animation state (0 to 4), 10 while pausing between two frames.
	 */
	private int geekState;
	/**
	 * State that the 175 ms pause (state 10) returns to once it has elapsed.
	 */
	private int previousGeekState;
	/**
	 * Determines whether the idle animation frame counts up or down in the current animation state.
	 */
	private boolean geekGoingUp = true;
	/**
	 * Counts up-and-down cycles in state 2; state 3 can only follow once at least one cycle has
	 * run.
	 */
	private int hopCount;
	/**
	 * Start time of the current state-10 pause, or -1 while no pause is being timed.
	 */
	private long stateStartTime = -1L;
	/**
	 * 16.16 fixed Y of the logo's bottom edge. It grows by fallSpeed each main-menu frame and is
	 * clamped to groundY on landing; it also serves as the floor for the ball.
	 */
	private int dropY;
	/**
	 * 16.16 fixed pixels per frame. It grows by 100000 (about 1.53 px) every main-menu frame and
	 * is reset to 0 on landing.
	 */
	private int fallSpeed;
	/**
	 * Cubic coefficient of the easing curve, set by initCurve.
	 */
	private static long curveA;
	/**
	 * Quadratic coefficient of the easing curve, set by initCurve.
	 */
	private static long curveB;
	/**
	 * Scale applied to curveValue's result. It is 0 until initCurve runs, so curveValue must not
	 * be called before that.
	 */
	private static int curveDivisor;
	/**
	 * Pixel row where the logo's bottom comes to rest. It also anchors the geek's Y position.
	 */
	private int groundY;
	/**
	 * Counts render calls. Odd counts advance geekFrame, so the fall and get-up animations run at
	 * half the render rate.
	 */
	private int frameCounter = 0;
	/** Start time of the screen shake, -1 until the logo has landed */
	private long geekStartTime = -1L;
	/**
	 * Counts frames of the landing shake, capped at 3, and picks the logoDirt frame.
	 */
	private int shakeCount;
	private Sprite gradient;
	private Sprite logo;
	private Sprite logoDirt;
	private Sprite menuArrowLeft;
	private Sprite menuArrowRight;
	private Sprite poleEnd;
	private Sprite poleMiddle;
	private Sprite poleShadow;
	private Sprite poleTop;
	private Sprite signBolt;
	private Sprite signEnd01;
	private Sprite signEnd02;
	private Sprite signMiddle;
	private Sprite currentGeek;
	private Sprite geekIdle;
	private Sprite geekFallAir;
	private Sprite geekGetUp;
	private Sprite bigShadow;
	private Sprite scoreboardFrame;
	private Sprite scoreboardBottom;
	/** 16.16 fixed: X position */
	private int ballX = -(GameCanvas.width * 3 << 16);
	/** 16.16 fixed: Y position */
	private int ballY;
	/**
	 * 16.16 fixed horizontal speed, about 7.6 px per frame. Hits on the geek scale it down;
	 * wrapping off screen restores it.
	 */
	private int ballVelX = 500000;
	/** 16.16 fixed: Y velocity */
	private int ballVelY;
	private Sprite ball;
	private Sprite pointer;
	/**
	 * Accumulator for the ball's rolling frame. render adds ballVelX to it and uses bits 19 and up
	 * as the frame.
	 */
	private int ballFrame;
	/**
	 * Vertical and horizontal bob of the start-screen pointer. It moves by 1 per render and ranges
	 * from -1 to 6.
	 */
	private int pointerOffset;
	/**
	 * 1 while pointerOffset counts up, 0 while it counts down. It is toggled with XOR when the
	 * offset leaves 0..5.
	 */
	private int pointerDirection = 0;
	/**
	 * Three sprite variants. Column 0 of each cloudPositions or grassPositions row indexes into
	 * these arrays; only bushes[0] is loaded.
	 */
	private Sprite[] clouds = new Sprite[3];
	private Sprite[] bushes = new Sprite[3];
	private Sprite[] grass = new Sprite[3];
	/**
	 * True while the camera slides between screens, which also hides the key hints. The landing
	 * shake sets it too.
	 */
	private boolean slideActive = false;
	private String[] menuLabels = new String[5];
	/**
	 * Selected main-menu entry, 0..4, in the order of menuLabels. The select switch in update maps
	 * it to a target state.
	 */
	private int menuIndex;
	/** About Text*/
	private String[] aboutLines;
	/**
	 * Title shown on the highscore screen while a name is being entered.
	 */
	private String enterPrompt;
	/**
	 * Label drawn after the letter grid. Putting the cursor on it (cursorIndex equal to the
	 * alphabet length) and selecting ends name entry.
	 */
	private String enterEndPrompt;
	private String[] highscoreCategories = new String[3];
	private String[] gameLabels = new String[3];
	public static String backLabel;
	public static String selectLabel;
	private String deleteLabel;
	public static String okLabel;
	/**
	 * Category of Highscores.names and Highscores.scores shown on the board, 0..2.
	 */
	private int highscoreCategoryIndex;
	/**
	 * Chosen sign on the start screen, 0..2. It becomes FCNerds.startupScene when play starts.
	 */
	private int gameIndex;
	/**
	 * Its length of 3 sizes settingValues and lastSettingValues, which are created before
	 * loadAssets fills the labels.
	 */
	private static String[] settingsLabels = new String[3];
	/**
	 * Option strings per settings row. Each inner array's length is the wrap range for that row's
	 * value.
	 */
	private String[][] settingsValues;
	/**
	 * Highlighted settings row, 0..2.
	 */
	private int settingRow;
	/**
	 * Chosen option index per settings row. For rows 0 (sound) and 1 (vibration), 0 means On and 1
	 * means Off; the last row is the difficulty.
	 */
	public static int[] settingValues = new int[MainMenu.settingsLabels.length];
	/**
	 * Values as of the last exit from settings. Leaving settings compares against them to decide
	 * whether to save.
	 */
	public static int[] lastSettingValues = new int[MainMenu.settingsLabels.length];
	/**
	 * Horizontal centre of the idle geek sprite, recomputed in every update.
	 */
	private int geekX;
	/**
	 * Reference row for the geek. Sprites are drawn from three quarters of the idle height above
	 * it.
	 */
	private int geekY;
	/**
	 * Large bold font used for screen titles and sign labels.
	 */
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * 16.16 fixed value added to the ball's Y speed each frame, about 0.76 px per frame squared.
	 */
	public static int gravity = 50000;
	/**
	 * 60 rows of {variant, x, y}, split into three bands of 20 that loadAssets scatters over
	 * different areas.
	 */
	private int[][] grassPositions = new int[60][3];
	/**
	 * 15 rows of {variant, x, y} for the drifting clouds.
	 */
	private int[][] cloudPositions = new int[15][3];
	/**
	 * Copied once from GameCanvas when the class initialises. Render uses it as the horizontal
	 * offset of the side screens.
	 */
	public static final int screenWidth = GameCanvas.width;
	/**
	 * Copied once from GameCanvas. Render uses it as the vertical offset of the settings and about
	 * screens.
	 */
	public static final int screenHeight = GameCanvas.height;
	/**
	 * A fixed seed, so java.util.Random yields the same grass and cloud layout and the same geek
	 * rolls sequence on every run.
	 */
	private Random random = new Random(132112890L);
	/**
	 * Request, handled by the next update, to start music with queuePlay while sound is enabled.
	 */
	private boolean soundPending = false;
	/**
	 * While true, the highscore screen shows the letter grid and update's highscore branch edits
	 * the name instead of browsing.
	 */
	protected static boolean nameEntryMode = false;
	/**
	 * Cursor in the letter grid, 0..alphabet.length(). The value alphabet.length() itself selects
	 * the end prompt.
	 */
	private int cursorIndex;
	/**
	 * Name being typed. update caps it at 10 characters.
	 */
	private String enteredName = "";
	/**
	 * Letters per grid row, recounted by render each frame. Until the grid has been drawn it stays
	 * -1.
	 */
	private int letterStep = -1;
	private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Screen X of each letter as of the last render, used to place the end prompt.
	 */
	private int[] letterX = new int[alphabet.length()];
	/**
	 * Slide positions are on a 0..256 scale per screen, signed by direction. curveValue eases
	 * them, and update turns them into cameraX/cameraY.
	 */
	public static int slideX = 0;
	/**
	 * Vertical slide position on the same 0..256 scale. Negative values move towards the settings
	 * screen above, positive ones towards the about screen below.
	 */
	public static int slideY = 0;
	/**
	 * Slide step per frame in 1/256 of a screen. At 30, a full screen takes 9 frames (0, 30, ...
	 * 240, then 270 clamped to 256).
	 */
	public static int slideSpeed = 30;
	/**
	 * Highlighted highscore row, stored one above the row index (render bolds row
	 * selectedIndex-1). -1 means none, and changing category resets it.
	 */
	public static int selectedIndex = -1;
	/**
	 * Set once the exit slide has finished, just before running is cleared.
	 */
	protected boolean exitRequested = false;
	/**
	 * Random number 0..39, redrawn on every update, that drives the geek's choices.
	 */
	private int randomRoll;
	/**
	 * Frame index shown by the idle geek sprite.
	 */
	private int geekAnimFrame;

	/**
	 * Loads the menu sprites, scatters grass and clouds at random positions and loads the menu texts.
	 */
	public final void loadAssets()
	{
		// Loads the stored scores before the board can read Highscores.names and
		// Highscores.scores.
		Highscores.load();
		new Sprite(Assets.getInstance().load("bigshadow.s"));
		// Each asset is read through the shared Assets instance and wrapped in its own Sprite, so
		// sprites that need their own position or frame get separate objects.
		poleEnd = new Sprite(Assets.getInstance().load("poleend.s"));
		poleMiddle = new Sprite(Assets.getInstance().load("polemiddle.s"));
		poleShadow = new Sprite(Assets.getInstance().load("poleshadow.s"));
		poleTop = new Sprite(Assets.getInstance().load("poletop.s"));
		signBolt = new Sprite(Assets.getInstance().load("signbolt.s"));
		signEnd01 = new Sprite(Assets.getInstance().load("signend01.s"));
		signEnd02 = new Sprite(Assets.getInstance().load("signend02.s"));
		signMiddle = new Sprite(Assets.getInstance().load("signmiddle.s"));
		gradient = new Sprite(Assets.getInstance().load("gradient.s"));
		logo = new Sprite(Assets.getInstance().load("nerdslogo.s"));
		logoDirt = new Sprite(Assets.getInstance().load("logodirt.s"));
		// Hidden until the logo lands. Its visibility then doubles as the landed flag that gates
		// the ball, the select hint and the delete hint.
		logoDirt.visible = false;
		geekIdle = new Sprite(Assets.getInstance().load("geekidle.s"));
		geekFallAir = new Sprite(Assets.getInstance().load("geekfallair.s"));
		geekGetUp = new Sprite(Assets.getInstance().load("geekgetup.s"));
		bigShadow = new Sprite(Assets.getInstance().load("bigshadow.s"));
		currentGeek = geekIdle;
		// Two sprites from the same arrows asset; frame 0 is drawn as the left arrow and frame 1
		// as the right one.
		menuArrowLeft = new Sprite(Assets.getInstance().load("menuarrows.s"));
		menuArrowRight = new Sprite(Assets.getInstance().load("menuarrows.s"));
		scoreboardFrame = new Sprite(Assets.getInstance().load("scoreboardframe.s"));
		scoreboardBottom = new Sprite(Assets.getInstance().load("scoreboardbottom.s"));
		pointer = new Sprite(Assets.getInstance().load("pointer.s"));
		ball = new Sprite(Assets.getInstance().load("ball2.s"));
		bushes[0] = new Sprite(Assets.getInstance().load("bushbigdark.s"));
		// Loads grass01..03 and cloud01..03 into the three variant slots. A failed load prints the
		// stack trace and leaves that slot unset.
		for (int i = 0; i < this.grass.length;i++)
		{
			try
			{
				grass[i] = new Sprite(Assets.getInstance().load("grass0"+(i+1)+".s"));
				grass[i].visible = true;
				clouds[i] = new Sprite(Assets.getInstance().load("cloud0"+(i+1)+".s"));
				clouds[i].visible = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Row offset of the band being filled; each band fills grassPositions.length/3 = 20 rows.
		int index = 0;
		int i;
		for (i = 0; i < this.grassPositions.length/3; i++)
		{
			// Negative values are flipped with XOR (~x, i.e. -x-1), so every % below gives a
			// non-negative remainder. Example: -5 becomes 4.
			int randomValue = this.random.nextInt();
			if (randomValue < 0)
			{
				randomValue ^= 0xffffffff;
			}
			this.grassPositions[i + index][0] = randomValue % 3;
			// % binds before *, so x = -width + (r % width) * 3, spanning -width to 2*width-3.
			// Example with width 240 and r % 240 = 100: -240 + 300 = 60.
			this.grassPositions[i + index][1] = (-GameCanvas.width*1) + randomValue % (GameCanvas.width)*3;
			// Band 1 lies in the bottom quarter of the main screen: y runs from 3/4 of the height
			// up to height-1.
			this.grassPositions[i + index][2] = ((GameCanvas.height/4)*(2+1)) + randomValue % (GameCanvas.height/4);
		}
		index += i;
		for (i = 0; i < this.grassPositions.length/3; i++)
		{
			int randomValue = this.random.nextInt();
			if (randomValue < 0)
			{
				randomValue ^= 0xffffffff;
			}
			this.grassPositions[i + index][0] = randomValue % 3;
			// Band 2 covers one screen width directly below the main screen (y from height to
			// 2*height-1), which is where the about screen is drawn.
			this.grassPositions[i + index][1] = (( 0 ))  + randomValue % (GameCanvas.width);
			this.grassPositions[i + index][2] = (( 1*GameCanvas.height ))  + randomValue % (GameCanvas.height);
		}
		index += i;
		for (i = 0; i < this.grassPositions.length/3; i++)
		{
			int randomValue = this.random.nextInt();
			if (randomValue < 0)
			{
				randomValue ^= 0xffffffff;
			}
			this.grassPositions[i + index][0] = randomValue % 3;
			// Band 3 spans three widths in the band between half and three quarters of the height.
			// render scrolls it at half the camera speed.
			this.grassPositions[i + index][1] = (-GameCanvas.width*(1+0)) + randomValue % (GameCanvas.width)*3;
			this.grassPositions[i + index][2] = (GameCanvas.height/2)  + randomValue % (GameCanvas.height/4);
		}
		for (i = 0; i < this.cloudPositions.length; i++)
		{
			this.cloudPositions[i][0] = -1;
		}
		for (i = 0; i < this.cloudPositions.length; i++)
		{
			int randomValue = this.random.nextInt();
			if (randomValue < 0)
			{
				randomValue ^= 0xffffffff;
			}
			// Cloud x spans -width..2*width-1 and y spans -height..height/4-1, so most clouds sit
			// in the sky above the main screen where settings is drawn.
			this.cloudPositions[i][0] = randomValue % 3;
			this.cloudPositions[i][1] = randomValue % (GameCanvas.width*3)*(0+1)-GameCanvas.width;
			this.cloudPositions[i][2] = randomValue % (GameCanvas.height+GameCanvas.height/4)-GameCanvas.height;
		}
		// Re-roll clouds until none overlap
		while ((i = findOverlappingPair(cloudPositions)) != -1)
		{
			int randomValue = this.random.nextInt();
			if (randomValue < 0)
			{
				randomValue ^= 0xffffffff;
			}
			// Only the first cloud of the first overlapping pair is re-rolled, using the same
			// ranges as the first placement, and the check then runs again over all pairs.
			this.cloudPositions[i][0] = randomValue % 3;
			this.cloudPositions[i][1] = randomValue % (GameCanvas.width*3)-GameCanvas.width;
			this.cloudPositions[i][2] = randomValue % (GameCanvas.height+GameCanvas.height/4)-GameCanvas.height;
		}
		//Strings are generated here:
		//Highscore
		this.enterPrompt = Strings.get("MenuHighscoreEnter");
		this.enterEndPrompt = Strings.get("MenuHighscoreEnterEnd");
		// The about text is wrapped to the screen width minus 6 pixels, and render draws the
		// resulting lines one per font height.
		this.aboutLines = GameCanvas.getInstance().wrapText(Strings.get("MenuAboutText"), 0, GameCanvas.width-6);
		this.backLabel = Strings.get("MenuBack");
		this.selectLabel = Strings.get("MenuSelect");
		this.deleteLabel = Strings.get("MenuDelete");
		this.okLabel = Strings.get("MenuOK");
		// Settings row labels, in the order rows are indexed in settingValues: sound, vibration,
		// difficulty.
		settingsLabels[0] = Strings.get("MenuSettingsSounds");
		settingsLabels[1] = Strings.get("MenuSettingsVibration");
		settingsLabels[2] = Strings.get("MenuSettingsDifficulty");
		// Each row's option count sets the wrap range for left and right in update.
		this.settingsValues = new String[settingsLabels.length][];
		this.settingsValues[0] = new String[2];
		this.settingsValues[1] = new String[2];
		this.settingsValues[2] = new String[3];
		// Index 0 of the sound and vibration rows is the On text, which matches the update code
		// treating value 0 as enabled.
		this.settingsValues[0][0] = (Strings.get("MenuSettingsSoundsOn"));
		this.settingsValues[0][1] = (Strings.get("MenuSettingsSoundsOff"));
		this.settingsValues[1][0] = (Strings.get("MenuSettingsVibrationOn"));
		this.settingsValues[1][1] = (Strings.get("MenuSettingsVibrationOff"));
		this.settingsValues[2][0] = (Strings.get("MenuSettingsDifficulty1"));
		this.settingsValues[2][1] = (Strings.get("MenuSettingsDifficulty2"));
		this.settingsValues[2][2] = (Strings.get("MenuSettingsDifficulty3"));
		// Order must match the select switch in update: 0 start, 1 highscore, 2 settings, 3 about,
		// 4 exit.
		this.menuLabels[0] = Strings.get("MenuStart");
		this.menuLabels[1] = Strings.get("MenuHighscore");
		this.menuLabels[2] = Strings.get("MenuSettings");
		this.menuLabels[3] = Strings.get("MenuAbout");
		this.menuLabels[4] = Strings.get("MenuExit");
		// The index order is shared with Highscores.names/scores, gameIndex and
		// FCNerds.startupScene, so game labels below reuse these texts.
		this.highscoreCategories[0] = Strings.get("MenuHighscorePenalty");
		this.highscoreCategories[1] = Strings.get("MenuHighscoreHandling");
		this.highscoreCategories[2] = Strings.get("MenuHighscoreTackling");
		//Start game labels:
		gameLabels[0] = highscoreCategories[0];
		gameLabels[1] = highscoreCategories[1];
		gameLabels[2] = highscoreCategories[2];
		// Must run before the first update, since curveValue divides by curveDivisor, which is 0
		// until then and would throw an ArithmeticException.
		initCurve();
		// Puts the logo's bottom at its own height plus half the free space plus 10. Example:
		// height 320 and logo 100 give 100 + 110 + 10 = 220.
		this.groundY = this.logo.getHeight() + ((GameCanvas.height-this.logo.getHeight()) / 2)+10;
		// Both arrays start at Off (1) and switch to On (0) when FCNerds reports the feature
		// enabled. Keeping the pair equal means leaving settings unchanged does not trigger a
		// save.
		this.settingValues[0] = 1;
		this.lastSettingValues[0] = 1;
		this.settingValues[1] = 1;
		this.lastSettingValues[1] = 1;
		if (FCNerds.soundEnabled)
		{
			this.settingValues[0] = 0;
			this.lastSettingValues[0] = 0;
		}
		if (FCNerds.vibrationEnabled)
		{
			settingValues[1] = 0;
			lastSettingValues[1] = 0;
		}
	}

	public final void update()
	{
		// The fade and the geek animation advance on every frame, whatever menu is shown.
		SoundManager.updateFade();
		this.updateGeek();
		// The pending request is cleared as soon as it is handled. Vibration only accompanies it
		// when vibration is enabled.
		if (FCNerds.soundEnabled && this.soundPending)
		{
			SoundManager.queuePlay(0, true);
			this.soundPending = false;
			if (FCNerds.vibrationEnabled)
			{
				FCNerds.vibrate(200);
			}
		}
		// curveValue only takes non-negative positions, so negative slides are mirrored.
		// Multiplication binds before >>, giving (width*curve)>>8. Examples: slideX 256 gives
		// cameraX = width; with width 240 and slideX 128, the curve gives 125, so cameraX = 117.
		if (slideX > 0)
		{
			GameCanvas.getInstance().cameraX = GameCanvas.width*curveValue(slideX)>>8;
		}
		else
		{
			GameCanvas.getInstance().cameraX = -(GameCanvas.width*curveValue(-slideX)>>8);
		}
		// Same mapping for the vertical axis, using the screen height.
		if (slideY > 0)
		{
			GameCanvas.getInstance().cameraY = GameCanvas.height*curveValue(slideY)>>8;
		}
		else
		{
			GameCanvas.getInstance().cameraY = -(GameCanvas.height*curveValue(-slideY)>>8);
		}
		// Each case first completes any slide into its own screen, then handles that screen's
		// keys. A key can change menuState mid-frame, and the new case's slide starts on the next
		// frame.
		switch (menuState)
		{
			// Main menu. Returning slides walk slideX and slideY back to 0 by slideSpeed, clamping
			// so they never cross 0.
			case 4:

				if (this.slideActive)
				{
					if (slideY < 0)
					{
						this.slideY += slideSpeed;
						if (this.slideY > 0)
						{
							this.slideY = 0;
						}
					}
					if (slideY > 0)
					{
						this.slideY -= slideSpeed;
						if (this.slideY < 0)
						{
							this.slideY = 0;
						}
					}
					if (slideX > 0)
					{
						this.slideX -= slideSpeed;
						if (this.slideX < 0)
						{
							this.slideX = 0;
						}
					}
					if (slideX < 0)
					{
						this.slideX += slideSpeed;
						if (this.slideX > 0)
						{
							this.slideX = 0;
						}
					}
					// Once both axes are at 0, stateBits drops the screen that was left so only
					// the main menu is drawn.
					if (this.slideX == 0 && this.slideY == 0)
					{
						this.slideActive = false;
						menuState = 4;
						stateBits = 4;
					}
				}
				// getPressedKeys reports the keys pressed since the last frame as a bitmask; each
				// bit is tested on its own.
				if ((GameCanvas.getInstance().getPressedKeys() & 4) != 0) //left
				{
					// Wraps around. Example: moving left from 0 (Start) lands on 4 (Exit).
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = menuLabels.length-1;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x20) != 0) //right
				{
					menuIndex++;
					if (menuIndex >= menuLabels.length)
					{
						menuIndex = 0;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0) //select
				{
					slideActive = true;
					// The target state takes over the slide, and its bit is ORed into stateBits so
					// the main menu stays drawn until arrival.
					switch (menuIndex)
					{
						case 0:
							menuState = 64;
							stateBits |= 64;
							break;
						case 1:
							menuState = 16;
							stateBits |= 16;
							break;
						case 2:
							menuState = 8;
							stateBits |= 8;
							break;
						case 3:
							menuState = 32;
							stateBits |= 32;
							break;
						case 4:
							menuState = 128;
							stateBits |= 128;
							break;
					}
				}
				// Simple fall: after n frames dropY is 100000*n*(n-1)/2. With groundY 220
				// (14417920 in 16.16), frame 17 reaches about 207 px and frame 18 about 233 px, so
				// the logo lands on frame 18. It only falls while this case runs.
				this.dropY += this.fallSpeed;
				this.fallSpeed += 100000;
				if (dropY >> 16 > this.groundY)
				{
					// Landing clamps the logo to the ground and stops it. This repeats on every
					// later frame, which keeps it there.
					this.dropY = this.groundY << 16;
					this.logoDirt.visible = true;
					this.fallSpeed = 0;
					// geekStartTime is -1 only before the first landing, so knocking the geek over
					// and queuing the sound happen once here. render restamps the time later for
					// the second shake.
					if (this.geekStartTime == -1)
					{
						this.currentGeek = this.geekFallAir;
						this.geekFrame = 0;
						this.geekStartTime = System.currentTimeMillis();
						if (FCNerds.soundEnabled)
						{
							soundPending = true;
						}
					}
				}
				if (System.currentTimeMillis()-this.geekStartTime < 500 && this.geekStartTime != -1)
				{
					GameCanvas.getInstance().cameraY += (java.lang.Math.abs(random.nextInt()) % 6)-3;
					// Keeps the hints hidden during the shake. Because both slides are 0, the
					// slide check at the top of the next frame clears it again before this sets it
					// anew.
					this.slideActive = true;
					if (this.shakeCount < 3)
					{
						this.shakeCount++;
					}
				}
				break;
			// Settings, drawn above the main screen. The slide runs to -257, one step past -256,
			// clamped so that the == test is reached.
			case 8:

				if (this.slideActive)
				{
					this.slideY -= slideSpeed;
					if (this.slideY < -257)
					{
						this.slideY = -257;
					}
					if (this.slideY == -257)
					{
						this.slideActive = false;
						menuState = 8;
						stateBits = 8;
					}
				}
				// Going back applies the difficulty row to FCNerds and copies rows from index 1 on
				// into lastSettingValues. Highscores.save(1) runs only if one of those rows
				// differs; row 0 is not part of this check.
				if ((GameCanvas.getInstance().getPressedKeys() & 0x400) != 0)
				{
					FCNerds.difficulty = this.settingValues[this.settingValues.length-1];
					boolean changed = false;
					for (int i = 1;i < this.settingValues.length;i++)
					{
						if (this.settingValues[i] != this.lastSettingValues[i])
						{
							changed = true;
						}
						this.lastSettingValues[i] = this.settingValues[i];
					}
					if (changed)
					{
						Highscores.save(1);
					}
					menuState = 4;
					stateBits |= 4;
					this.slideActive = true;
				}
				// Up and down move between rows and wrap. Example: up from row 0 goes to row 2.
				if ((GameCanvas.getInstance().getPressedKeys() & 2) != 0)
				{
					this.settingRow--;
					if (this.settingRow < 0)
					{
						settingRow = settingValues.length-1;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x40) != 0)
				{
					this.settingRow++;
					if (this.settingRow >= this.settingValues.length)
					{
						this.settingRow = 0;
					}
				}
				// The sound and vibration flags are set from the value before it is stepped. With
				// two options, either direction flips the row, so the flag ends up matching the
				// new value. Example: sound at 0 (On) stops the music and turns sound off, then
				// 0-1 wraps to 1 (Off).
				if ((GameCanvas.getInstance().getPressedKeys() & 4) != 0)
				{
					if (this.settingRow == 0)
					{
						if (this.settingValues[settingRow] == 0)
						{
							SoundManager.stopSound();
							FCNerds.soundEnabled = false;
						}
						else
						{
							FCNerds.soundEnabled = true;
							SoundManager.queuePlay(0, true);
						}
					}
					if (this.settingRow == 1)
					{
						if (this.settingValues[settingRow] == 0)
						{
							FCNerds.vibrationEnabled = false;
						}
						else
						{
							FCNerds.vibrationEnabled = true;
							FCNerds.vibrate(200);
						}
					}
					// Wraps below 0 to this row's last option. Example: difficulty 0 becomes 2.
					this.settingValues[this.settingRow]--;
					if (this.settingValues[this.settingRow] < 0)
					{
						this.settingValues[settingRow] = settingsValues[this.settingRow].length-1;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x20) != 0)
				{
					if (this.settingRow == 0)
					{
						if (this.settingValues[settingRow] == 0)
						{
							SoundManager.stopSound();
							FCNerds.soundEnabled = false;
						}
						else
						{
							FCNerds.soundEnabled = true;
							SoundManager.queuePlay(0, true);
						}
					}
					if (this.settingRow == 1)
					{
						if (this.settingValues[settingRow] == 0)
						{
							FCNerds.vibrationEnabled = false;
						}
						else
						{
							FCNerds.vibrationEnabled = true;
							FCNerds.vibrate(200);
						}
					}
					// Wraps past the last option to 0. Example: difficulty 2 becomes 0.
					this.settingValues[this.settingRow]++;
					if (this.settingValues[this.settingRow] >= this.settingsValues[this.settingRow].length)
					{
						this.settingValues[settingRow] = 0;
					}
				}
				break;
			// Highscore board, drawn one screen to the right. The slide runs 0, 30, ... 240, then
			// 270 clamped to 256.
			case 16:

				if (this.slideActive)
				{
					this.slideX += slideSpeed;
					if (this.slideX > 256)
					{
						this.slideX = 256;
					}
					if (this.slideX == 256)
					{
						this.slideActive = false;
						menuState = 16;
						stateBits = 16;
					}
				}
				if (!nameEntryMode)
				{
					// Browsing: left and right cycle the three categories with wrap-around and
					// clear the highlighted row.
					if ((GameCanvas.getInstance().getPressedKeys() & 4) != 0)
					{
						this.highscoreCategoryIndex--;
						if (this.highscoreCategoryIndex < 0)
						{
							this.highscoreCategoryIndex = this.highscoreCategories.length-1;
						}
						selectedIndex = -1;
					}
					if ((GameCanvas.getInstance().getPressedKeys() & 0x20) != 0)
					{
						this.highscoreCategoryIndex++;
						if (this.highscoreCategoryIndex >= this.highscoreCategories.length)
						{
							this.highscoreCategoryIndex = 0;
						}
						selectedIndex = -1;
					}
					if ((GameCanvas.getInstance().getPressedKeys() & 0x400) != 0)
					{
						// The back key (0x400) returns to the main menu with a slide.
						menuState = 4;
						stateBits |= 4;
						slideActive = true;
						selectedIndex = -1;
					}
				}
				else
				{
					// Name entry: left and right move one cell and stop at 0 and at
					// alphabet.length(), the end prompt, without wrapping.
					if ((GameCanvas.getInstance().getPressedKeys() & 4) != 0)
					{
						if (this.cursorIndex > 0)
						{
							this.cursorIndex--;
						}
					}
					if ((GameCanvas.getInstance().getPressedKeys() & 0x20) != 0)
					{
						if (this.cursorIndex < alphabet.length())
						{
							this.cursorIndex++;
						}
					}
					// Up and down jump by a row of letterStep cells, and only move when the target
					// stays within 0..alphabet.length(). Example with 11 per row: from 12 ('M') up
					// goes to 1 ('B'); down from 15 ('P') goes to 26, the end prompt, while down
					// from 16 would reach 27 and is refused.
					if ((GameCanvas.getInstance().getPressedKeys() & 2) != 0)
					{
						if (this.cursorIndex-letterStep > -1)
						{
							this.cursorIndex-=letterStep;
						}
					}
					if ((GameCanvas.getInstance().getPressedKeys() & 0x40) != 0)
					{
						if (this.cursorIndex+letterStep <= alphabet.length())
						{
							this.cursorIndex+=letterStep;
						}
					}
					if ((GameCanvas.getInstance().getPressedKeys() & 0x200) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x100) != 0)
					{
						// On a letter, select appends it while the name is under 10 characters. On
						// the end prompt, select leaves entry mode, turns an empty name into a
						// single space, stores PlayScreen.score under the category
						// FCNerds.startupScene and shows that category.
						if (cursorIndex < alphabet.length())
						{
							if (this.enteredName.length() < 10)
							{
								this.enteredName = this.enteredName + this.alphabet.charAt(this.cursorIndex);
							}
						}
						else
						{
							nameEntryMode = false;
							menuState = 16;
							stateBits |= 16;
							if (this.enteredName == null || this.enteredName.length() == 0)
							{
								this.enteredName = " ";
							}
							Highscores.addEntry(FCNerds.startupScene, this.enteredName, PlayScreen.score);
							this.highscoreCategoryIndex = FCNerds.startupScene;
						}
					}
					// In name entry, the back key deletes the last character instead of leaving
					// the screen. Nothing happens on an empty name.
					if ((GameCanvas.getInstance().getPressedKeys() & 0x400) != 0)
					{
						if (this.enteredName.length() > 0)
						{
							this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
						}
					}
				}
				break;
			// About page, drawn one screen below. The slide runs to 256 on slideY, and back
			// returns to the main menu.
			case 32:

				if (this.slideActive)
				{
					this.slideY += slideSpeed;
					if (this.slideY > 256)
					{
						this.slideY = 256;
					}
					if (this.slideY == 256)
					{
						this.slideActive = false;
						menuState = 32;
						stateBits = 32;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x400) != 0)
				{
					menuState = 4;
					stateBits |= 4;
					slideActive = true;
				}
				break;
			// Game picker, drawn one screen to the left. The slide runs to -256, and up and down
			// choose a sign with wrap-around.
			case 64:

				if (this.slideActive)
				{
					this.slideX -= slideSpeed;
					if (this.slideX < -256)
					{
						this.slideX = -256;
					}
					if (this.slideX == -256)
					{
						this.slideActive = false;
						menuState = 64;
						stateBits = 64;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 2) != 0)
				{
					this.gameIndex--;
					if (this.gameIndex < 0)
					{
						this.gameIndex = this.gameLabels.length-1;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x40) != 0)
				{
					this.gameIndex++;
					if (this.gameIndex >= this.gameLabels.length)
					{
						this.gameIndex = 0;
					}
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x100) != 0 || (GameCanvas.getInstance().getPressedKeys() & 0x200) != 0)
				{
					// The music is stopped and soundPending is set before running is cleared.
					SoundManager.stopSound();
					this.soundPending = true;
					// Clearing running ends this screen so play starts. The chosen tab becomes the
					// scene, and the last settings row becomes the difficulty.
					running = false;
					FCNerds.startupScene = this.gameIndex;
					FCNerds.difficulty = this.settingValues[this.settingValues.length-1];
				}
				if ((GameCanvas.getInstance().getPressedKeys() & 0x400) != 0)
				{
					menuState = 4;
					stateBits |= 4;
					slideActive = true;
				}
				break;
			// Exit. slideX keeps growing past 256 until it exceeds 256+slideSpeed, so the white
			// panel drawn by render covers the whole view. From 0 this takes 10 frames (300 >
			// 286); then the scene stops with exitRequested set.
			case 128:

				if (slideActive)
				{
					this.slideX += slideSpeed;
					if (this.slideX > 256+slideSpeed)
					{
						slideActive = false;
						this.exitRequested = true;
						SoundManager.stopSound();
						running = false;
					}
				}
				break;
		}
		// The ball only moves once the logo has landed. Its floor is dropY minus the ball's
		// height, the top of the landed logo area.
		if (this.logoDirt.visible)
		{
			this.ballX += this.ballVelX;
			this.ballY += this.ballVelY;
			this.ballVelY += gravity;
			if (this.ballY > this.dropY - (this.ball.getHeight() << 16))
			{
				// A bounce clamps to the floor and reverses the vertical speed at 3/4 strength.
				// Example: 800000 down becomes -600000 up.
				this.ballY = this.dropY - (this.ball.getHeight() << 16);
				this.ballVelY *= -1;
				this.ballVelY *= 3;
				this.ballVelY /= 4;
			}
			// After leaving three screen widths on either side, the ball restarts at the far left,
			// at the top, with its starting speed.
			if (this.ballX > GameCanvas.width*3<<16||this.ballX < -(GameCanvas.width*3<<16))
			{
				this.ballVelX = 500000;
				this.ballX = -GameCanvas.width*3<<16;
				this.ballY = 0;
			}
		}
		// The geek stands 5 px in from the right edge; both coordinates are recomputed every frame
		// from the current sprite sizes.
		this.geekX = GameCanvas.width-(this.geekIdle.getWidth()+5);
		this.geekY = this.groundY+this.logoDirt.getHeight() -(this.geekIdle.getHeight()/2);
		// bounceOff writes its results back into these arrays, so the fields are copied in and
		// read back after a hit.
		int[] ballPos = new int[2];
		int[] ballVel = new int[2];
		int[] geekPos = new int[2];
		ballPos[0] = this.ballX;
		ballPos[1] = this.ballY;
		ballVel[0] = this.ballVelX;
		ballVel[1] = this.ballVelY;
		geekPos[0] = this.geekX << 16;
		geekPos[1] = this.geekY << 16;
		// radius: 36 pixels in 16.16 fixed point
		if (this.currentGeek == this.geekIdle && bounceOff(ballPos, ballVel, geekPos, 36 << 16))
		{
			// A hit applies a further 3/4 damping on top of bounceOff's own, and knocks the geek
			// into its fall animation. The idle check stops a second hit until the geek is idle
			// again.
			this.ballX = ballPos[0];
			this.ballY = ballPos[1];
			this.ballVelX = ballVel[0] * 3 / 4;
			this.ballVelY = ballVel[1] * 3 / 4;
			this.currentGeek = this.geekFallAir;
			if (FCNerds.vibrationEnabled)
			{
				FCNerds.vibrate(200);
			}
			this.geekFrame = 0;
		}
		// Clouds drift 1 px right per update. Past 2*width, a cloud reappears just left of
		// -2*width, offset by its own width.
		for (int i = 0; i < cloudPositions.length;i++)
		{
			cloudPositions[i][1]++;
			if (cloudPositions[i][1] > GameCanvas.width*2)
			{
				cloudPositions[i][1] = -(GameCanvas.width*2)-clouds[cloudPositions[i][0]].getWidth();
			}
		}
	}

	/** Draw the back hint at the bottom right.*/
	private void drawBackHint(Graphics g)
	{
		// Hidden while sliding. It is right-aligned at the bottom by subtracting the text width
		// and the font height.
		if (!this.slideActive)
		{
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			String menuname;
			int width = g.getFont().stringWidth((menuname = backLabel));
			int height = g.getFont().getHeight();
			//draw text
			g.setColor(255, 255, 255);
			g.drawString(menuname, GameCanvas.width-width,GameCanvas.height-height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draw the select hint at the bottom left.*/
	private void drawSelectHint(Graphics g)
	{
		// Also waits for the logo to land, so select cannot be prompted before the menu is usable.
		if (!this.slideActive&&this.logoDirt.visible)
		{
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			String menuname;
			int width = g.getFont().stringWidth((menuname = selectLabel));
			int height = g.getFont().getHeight();
			//draw text
			g.setColor(255, 255, 255);
			g.drawString(menuname, 2,GameCanvas.height-height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draw the delete hint at the bottom right.*/
	private void drawDeleteHint(Graphics g)
	{
		// Shown on the highscore name entry while there is a character to delete. It shares the
		// bottom-right spot with the back hint.
		if (!this.slideActive&&this.logoDirt.visible)
		{
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			String menuname;
			int width = g.getFont().stringWidth((menuname = deleteLabel));
			int height = g.getFont().getHeight();
			//draw text
			g.setColor(255, 255, 255);
			g.drawString(menuname, GameCanvas.width-width,GameCanvas.height-height, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Update the geek animation*/
	private void updateGeek()
	{
		// % 40 gives -39..39, and XOR maps negative values to -x-1, so the roll ends up in 0..39.
		// Example: -1 becomes 0 and -39 becomes 38.
		this.randomRoll = random.nextInt() % 40;
		if (this.randomRoll < 0)
		{
			this.randomRoll ^= 0xffffffff;
		}
		// Geek state machine: 4 rests; 0 bobs frames 7..9; 1 rises through 0..3; 2 hops between 4
		// and 5; 3 sinks back to 0 and returns to rest. States 0 to 3 change one frame per step
		// and then enter state 10, which holds the frame for 175 ms.
		switch (this.geekState)
		{
			case 0:
				if (this.geekGoingUp)
				{
					this.geekAnimFrame++;
				}
				else
				{
					this.geekAnimFrame--;
				}
				// At the low end of the bob, a roll above 3 (36 of 40 values) ends it and returns
				// to rest at frame 7; otherwise the bob turns upward again.
				if (this.geekAnimFrame <= 7)
				{
					if (this.randomRoll > 3)
					{
						this.geekState = 4;
						this.geekAnimFrame = 7;
					}
					else
					{
						this.geekGoingUp = true;
						geekAnimFrame = 7;
					}
				}
				// Frame 9 is the top of the bob, where it turns downward.
				if (this.geekAnimFrame >= 9)
				{
					this.geekGoingUp = false;
					this.geekAnimFrame = 9;
				}
				this.previousGeekState = this.geekState;
				this.geekState = 10;
				break;
			case 1:
				// Rising ends after frame 3 by entering the hop state at frame 4, moving up.
				if (this.geekAnimFrame == 3)
				{
					geekState = 2;
					geekAnimFrame = 4;
					geekGoingUp = true;
				}
				else
				{
					this.geekAnimFrame++;
				}
				this.previousGeekState = this.geekState;
				this.geekState = 10;
				break;
			case 2:
				// Up and down:
				if (this.geekGoingUp)
				{
					this.geekAnimFrame++;
				}
				else
				{
					this.geekAnimFrame--;
				}
				if (this.geekAnimFrame <= 4)
				{
					// Leaving the hop needs a roll above 3 and at least one completed hop, so the
					// geek hops at least twice before sinking.
					if (this.randomRoll > 3 && this.hopCount >= 1)
					{
						this.geekState = 3;
						this.geekAnimFrame = 4;
						this.hopCount = 0;
					}
					else
					{
						this.geekGoingUp = true;
						this.geekAnimFrame = 4;
						this.hopCount++;
					}
				}
				if (this.geekAnimFrame >= 5)
				{
					this.geekGoingUp = false;
					this.geekAnimFrame = 5;
				}
				this.previousGeekState = this.geekState;
				this.geekState = 10;
				break;
			case 3:
				// Sinks one frame per step to 0, then rests again on frame 7, the resting frame of
				// the bob.
				if (this.geekAnimFrame == 0)
				{
					geekState = 4;
					geekAnimFrame = 7;
					this.geekGoingUp = true;
				}
				else
				{
					this.geekAnimFrame--;
				}
				this.previousGeekState = this.geekState;
				this.geekState = 10;
				break;
			case 4:
				// Resting skips the pause, so these rolls happen every update: 8 or 9 (2 in 40)
				// start a bob, and 10 (1 in 40) starts the rise.
				if (this.randomRoll == 8 || this.randomRoll == 9)
				{
					this.geekState = 0;
					this.geekGoingUp = true;
				}
				if (this.randomRoll == 10)
				{
					this.geekState = 1;
					this.geekAnimFrame = 0;
					break;
				}
				break;
			case 10:
				// The first frame spent in state 10 stamps the start time, and later frames wait
				// for more than 175 ms to pass.
				if (this.stateStartTime == -1)
				{
					this.stateStartTime = System.currentTimeMillis();
				}
				if (System.currentTimeMillis()-this.stateStartTime > 175)
				{
					System.currentTimeMillis();
					// Resumes the state that entered the pause and clears the stamp for the next
					// pause.
					this.geekState = previousGeekState;
					this.stateStartTime = -1;
				}
				break;
		}
	}

	/** Square root of a 16.16 fixed-point value (Newton iteration). */
	public static int isqrt(int n)
	{
		// Starts from n/2 and runs at most six Newton steps x = (n<<16 / x + x) / 2, which
		// approach the 16.16 root sqrt(n*65536). Example: n = 4.0 (262144) gives x = 131072 (2.0),
		// and the step keeps it at 2.0. The x != 0 test stops the loop before a division by zero,
		// which happens when n is 0 or 1.
		int x = n >> 1;

		for(int i=0;i<6 && x!=0; i++)
		{
			x = (int)(( ((long)n<<16)/(long)x + x) >> 1);
		}

		return x;
	}

	/** Pushes the ball out of the circle around geekPos and bounces it off; returns true on contact. */
	private static boolean bounceOff(int[] ballPos, int[] ballVel, int[] geekPos, int radius)
	{
		// Offset from the geek's centre to the ball. Every value here is 16.16 fixed, and the
		// products are widened to long before scaling back with >>16.
		int[] difference = new int[2];
		difference[0] = ballPos[0] - geekPos[0];
		difference[1] = ballPos[1] - geekPos[1];
		// Squared distance, compared with the squared radius at the same scale, avoids a root when
		// there is no contact.
		long distSquaredL = ((long)difference[0] * (long)difference[0] + (long)difference[1] * (long)difference[1]) >> 16;
		if (distSquaredL < ((long)radius * (long)radius) >> 16)
		{
			// Only on contact are the distance and the speed reduced to lengths with isqrt.
			int distanceL = isqrt((int)distSquaredL);
			long speedBallL = isqrt((int)(((long)ballVel[0] * (long)ballVel[0] + (long)ballVel[1] * (long)ballVel[1]) >> 16));
			int[] directionBall = new int[2];
	    	// Unit vector of the ball's motion in 16.16.
	    	directionBall[0] = (int)(((long)ballVel[0] << 16) / speedBallL);
	    	directionBall[1] = (int)(((long)ballVel[1] << 16) / speedBallL);
	    	int[] directionGeek = new int[2];
	    	// Unit normal pointing from the geek's centre out to the ball.
	    	directionGeek[0] = (int)(((long)difference[0] << 16) / distanceL);
	    	directionGeek[1] = (int)(((long)difference[1] << 16) / distanceL);
	    	// Dot product of the two unit vectors: the cosine between motion and normal, in 16.16.
	    	long impactAngleL = ((long)directionBall[0]*(long)directionGeek[0] + (long)directionBall[1]*(long)directionGeek[1]) >> 16;
	    	// Shifting by 15 instead of 16 doubles the result, so speed is twice the normal
	    	// component of the velocity. Adding it along the outward normal turns an inward normal
	    	// component into an equal outward one.
	    	int speed = (int)((Math.abs(impactAngleL)*speedBallL) >> 15);
	    	// How far the ball has sunk into the circle. Pushing it out along the normal by this
	    	// amount leaves it on the rim.
	    	long overlapL = (long)radius-(long)distanceL;
	    	ballPos[0] += (directionGeek[0]*overlapL) >> 16;
	    	ballPos[1] += (directionGeek[1]*overlapL) >> 16;
	    	ballVel[0] += ((long)directionGeek[0]*(long)speed) >> 16;
	    	ballVel[1] += ((long)directionGeek[1]*(long)speed) >> 16;
	    	// 248/256 is about 0.97 damping per contact, applied on top of the 3/4 in update.
	    	ballVel[0] = (int)(((long)ballVel[0] * 248) >> 8);
	    	ballVel[1] = (int) (((long)ballVel[1] * 248) >> 8);
	    	return true;
		}
		return false;
	}

	private static void initCurve()
	{
		// The first divisor of 256 makes the next call return the raw value at 256: 5632/256 = 22.
		// Storing 22 as the divisor then maps 256 to 5632/22 = 256.
		curveDivisor = 256/1;
		// With a = -42 and b = 64, the raw curve is d*d/4 - 42*d*d*d/65536, which flattens towards
		// d = 256.
		curveA = -41L-1;
		curveB = 64;
		curveDivisor = curveValue(1*256/1);
	}

	/** Cubic easing of a slide position; initCurve scales it so that 256 maps to 256. */
	private static int curveValue(int dist)
	{
		// Kept in long, since d cubed times 42 overflows an int at d = 256.
		long dist_d = dist;
		long dist_qd = dist_d*dist_d;
		// After initCurve: 64 maps to 38, 128 to 125, 192 to 212 and 256 to 256, so slides start
		// slowly and ease into place.
		long value = (((curveA*dist_d*dist_qd)>>16)+((curveB*dist_qd)>>8));
		return (int)(value/curveDivisor);
	}

	/**
	 * Checks every pair of clouds as rectangles from {x, y} to x and y plus the size of the
	 * cloud's variant sprite, using Sprite.intersects. It returns the lower index of the first
	 * overlapping pair, or -1 if none overlap. It reads the cloud sprites, so it must run after
	 * they are loaded.
	 */
	private int findOverlappingPair(int[][] cloudi)
	{
		for (int i = 0; i < cloudi.length; i++)
		{
			for (int j = i + 1; j < cloudi.length; j++)
			{
				if (Sprite.intersects(cloudi[i][1], cloudi[i][2], cloudi[i][1]+clouds[cloudi[i][0]].getWidth(), cloudi[i][2]+clouds[cloudi[i][0]].getHeight(),
						cloudi[j][1], cloudi[j][2], cloudi[j][1]+clouds[cloudi[j][0]].getWidth(), cloudi[j][2]+clouds[cloudi[j][0]].getHeight()))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Paints back to front: sky, ground, clouds, three grass bands, gradient and bushes, then each
	 * screen whose stateBits bit is set. The ball is drawn after the start screen so it passes
	 * over the menus; the highscore board and the exit panel come last. Screens are placed by
	 * offset: settings at -screenHeight, about at +screenHeight, the picker at -screenWidth, and
	 * the board and exit panel at +screenWidth.
	 */
	public final void render(Graphics g)
	{
		// Sky covers the settings screen above and the top half of the main screen, from -height
		// down to height/2.
		g.setColor(66, 166, 255);
		g.fillRect(0,-GameCanvas.height-GameCanvas.getInstance().cameraY, GameCanvas.width, GameCanvas.height+GameCanvas.height/2);
		g.setColor(115, 178, 22);
		// Ground starts at half the screen height and extends one and a half screens down, under
		// the about screen.
		g.fillRect(0,GameCanvas.height/2-GameCanvas.getInstance().cameraY, GameCanvas.width, GameCanvas.height+GameCanvas.height/2);
		for (int i = 0; i < this.cloudPositions.length; i++)
		{
			// Adding cameraX/3 before subtracting cameraX moves clouds at two thirds of the camera
			// speed. Example: cameraX 240 shifts them by 160 px.
			this.clouds[this.cloudPositions[i][0]].paintAt(g, (this.cloudPositions[i][1]+(GameCanvas.getInstance().cameraX/3)-GameCanvas.getInstance().cameraX),  this.cloudPositions[i][2]-GameCanvas.getInstance().cameraY);
		}
		int grassIndex = 0;
		int row;
		for (row = 0; row < this.grassPositions.length/3; row++)
		{
			// The first two grass bands scroll with the full camera.
			this.grass[this.grassPositions[row + grassIndex][0]].paintAt(g, this.grassPositions[row + grassIndex][1]-GameCanvas.getInstance().cameraX, this.grassPositions[row + grassIndex][2]-GameCanvas.getInstance().cameraY);
		}
		grassIndex += row;
		for (row = 0; row < this.grassPositions.length/3; row++)
		{
			this.grass[this.grassPositions[row + grassIndex][0]].paintAt(g, this.grassPositions[row + grassIndex][1]-GameCanvas.getInstance().cameraX, this.grassPositions[row + grassIndex][2]-GameCanvas.getInstance().cameraY);
		}
		grassIndex += row;
		for (row = 0; row < this.grassPositions.length/3; row++)
		{
			// The third band subtracts only half of cameraX, so it scrolls slower than the other
			// two.
			this.grass[this.grassPositions[row + grassIndex][0]].paintAt(g, this.grassPositions[row + grassIndex][1]-GameCanvas.getInstance().cameraX/2, this.grassPositions[row + grassIndex][2]-GameCanvas.getInstance().cameraY);
		}
		//gradient overlay on foreground tiles
		this.gradient.ignoreCamera = true;
		// The gradient is placed one screen width left of the origin and centred vertically.
		this.gradient.setPosition(GameCanvas.toFixed(-GameCanvas.width), GameCanvas.toFixed((GameCanvas.height-this.gradient.getHeight())/2));
		this.gradient.paint(g);
		this.bushes[0].ignoreCamera = true;
		// Tiles the bush strip across three screen widths in steps of the sprite width. It moves
		// at half the camera's X speed and at the full Y speed.
		for (int bushX = -GameCanvas.width; bushX < GameCanvas.width*2; bushX += this.bushes[0].getWidth())
		{
			this.bushes[0].paintAt(g, bushX-GameCanvas.getInstance().cameraX/2, (GameCanvas.height-this.bushes[0].getHeight())/2-GameCanvas.getInstance().cameraY);
		}
		// The settings text follows cameraY only, so this page comes into view as cameraY reaches
		// -height.
		if ((stateBits & 8) == 8)// Settings Menu
		{
			g.setFont(this.font);
			String menuname;
			int width = g.getFont().stringWidth((menuname = menuLabels[2]));
			int height = g.getFont().getHeight();
			int x = (GameCanvas.width-width)/2;
			int y = height/2-5;
			//draw Text
			g.setColor(255,255,255);
			g.drawString(menuname, x, y-GameCanvas.getInstance().cameraY-1-screenHeight, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
			// Centres three rows of three font heights each, plus 10. Example with a 12 px font
			// and height 320: (320 - 108)/2 + 10 = 116.
			int offset = (GameCanvas.height-(g.getFont().getHeight()*settingsLabels.length*3)) / 2 + 10;
			for (int i = 0; i < settingsLabels.length;i++)
			{
				int width2 = g.getFont().stringWidth(menuname = ""+settingsLabels[i]);
				//draw text
				g.drawString(menuname, (GameCanvas.width-width2)/2, offset+(i*(3*g.getFont().getHeight()))-GameCanvas.getInstance().cameraY-1-screenHeight, Graphics.TOP | Graphics.LEFT);
			}
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			for (int i = 0; i < this.settingsValues.length;i++)
			{
				// The chosen option sits one line below its label. The highlighted row gets
				// menuArrowRight frame 0 to its left and frame 1 to its right, 4 px from the text.
				int width2 = g.getFont().stringWidth(menuname = ""+this.settingsValues[i][this.settingValues[i]]);
				//draw text
				g.drawString(menuname, (GameCanvas.width-width2)/2, g.getFont().getHeight()+offset+(i*(3*g.getFont().getHeight()))-GameCanvas.getInstance().cameraY-1-screenHeight, Graphics.TOP | Graphics.LEFT);
				if (this.settingRow == i)
				{
					this.menuArrowRight.frame = 0;
					this.menuArrowRight.paintAt(g, (GameCanvas.width-width2)/2-(this.menuArrowRight.getWidth()+4), 4+g.getFont().getHeight()+offset+(i*(3*g.getFont().getHeight()))-GameCanvas.getInstance().cameraY-1-screenHeight);
					this.menuArrowRight.frame = 1;
					this.menuArrowRight.paintAt(g, (GameCanvas.width-width2)/2+width2+4, 4+g.getFont().getHeight()+offset+(i*(3*g.getFont().getHeight()))-GameCanvas.getInstance().cameraY-1-screenHeight);
				}
			}
			drawBackHint(g);
		}
		if ((stateBits & 4) == 4)// Main menu
		{

			// The logo's bottom follows dropY, and logoDirt sits along that bottom edge with the
			// shake count as its frame (0..3).
			this.logo.setPosition(GameCanvas.toFixed((GameCanvas.width-this.logo.getWidth())/2), GameCanvas.toFixed(-this.logo.getHeight() + (this.dropY >> 16)));
			this.logo.paint(g);
			this.logoDirt.setPosition(this.logo.x, this.logo.y+GameCanvas.toFixed(this.logo.getHeight()-this.logoDirt.getHeight()));
			this.logoDirt.frame = this.shakeCount;
			this.logoDirt.paint(g);
			// The shadow is centred under the idle geek's box, whichever geek sprite is shown.
			this.bigShadow.setPosition(GameCanvas.toFixed((this.geekX-(this.geekIdle.getWidth()/2))+((this.geekIdle.getWidth()-this.bigShadow.getWidth())/2)), GameCanvas.toFixed(this.geekY-(this.geekIdle.getHeight()*3/4)+this.geekIdle.getHeight()-(this.bigShadow.getHeight()/2)));
			this.bigShadow.paint(g);
			if (this.currentGeek == this.geekIdle)
			{
				this.currentGeek.setPosition(GameCanvas.toFixed(this.geekX-this.geekIdle.getWidth()/2), GameCanvas.toFixed(this.geekY-(this.geekIdle.getHeight()*3/4)));
				// The idle sprite shows the frame picked by updateGeek.
				this.currentGeek.frame = this.geekAnimFrame;
				this.currentGeek.paint(g);
			}
			else if (this.currentGeek == this.geekFallAir)
			{
				// Wider fall frames are shifted left by a fifth of their extra width. Example: 60
				// px against a 40 px idle sprite gives 4 px.
				int offset = (this.geekFallAir.getWidth()-this.geekIdle.getWidth())/5;
				this.currentGeek.setPosition(GameCanvas.toFixed(this.geekX-(this.geekIdle.getWidth()/2)-offset), GameCanvas.toFixed(this.geekY-(this.geekIdle.getHeight()*3/4)));
				// Past the last frame, the sprite holds its last frame while geekFrame keeps
				// counting towards 50, so the geek lies still for a while.
				if (this.geekFrame < this.currentGeek.getFrameCount())
				{
					this.currentGeek.frame = this.geekFrame;
				}
				else
				{
					this.currentGeek.frame = this.currentGeek.getFrameCount()-1;
				}
				this.currentGeek.paint(g);
				if (this.frameCounter % 2 == 1)
				{
					this.geekFrame++;
				}
				// On an even render that shows the second-last fall frame, the shake timer
				// restarts, giving update a second 500 ms shake for the impact, and any pending
				// sound is dropped.
				if (this.frameCounter % 2 == 0 && this.currentGeek.frame == this.currentGeek.getFrameCount()-2)
				{
					this.geekStartTime = System.currentTimeMillis();
					this.soundPending = false;
				}
				// geekFrame grows every other render, so reaching 50 takes about 100 renders
				// before the get-up animation starts.
				if (this.geekFrame >= 50)
				{
					this.currentGeek = this.geekGetUp;
					this.geekFrame = 0;
				}
			}
			else if (this.currentGeek == this.geekGetUp)
			{
				int offset = (this.geekGetUp.getWidth()-this.geekIdle.getWidth())/5;
				this.currentGeek.setPosition(GameCanvas.toFixed(this.geekX-(this.geekIdle.getWidth()/2)-offset), GameCanvas.toFixed(this.geekY-(this.geekIdle.getHeight()*3/4)));
				if (this.geekFrame < this.currentGeek.getFrameCount())
				{
					this.currentGeek.frame = this.geekFrame;
				}
				else
				{
					// When the get-up frames run out, the idle sprite takes over, and updateGeek's
					// frame applies from the next render.
					this.currentGeek = this.geekIdle;
				}
				this.currentGeek.paint(g);
				if (this.frameCounter % 2 == 1)
				{
					this.geekFrame++;
				}
			}
			// The title moves with both camera axes. The same menuArrowLeft sprite is drawn twice,
			// with frame 0 at the left and frame 1 at the right.
			g.setFont(this.font);
			String menuname;
			int width = g.getFont().stringWidth((menuname = menuLabels[this.menuIndex]));
			int height = g.getFont().getHeight();
			int x = (GameCanvas.width-width)/2;
			int y = height/2;
			//draw text
			g.setColor(255,255,255);
			g.drawString(menuname, x-GameCanvas.getInstance().cameraX, y-GameCanvas.getInstance().cameraY, Graphics.TOP | Graphics.LEFT);
			this.menuArrowLeft.setPosition(GameCanvas.toFixed(8), GameCanvas.toFixed(y+(height-this.menuArrowLeft.getHeight())/2));
			this.menuArrowLeft.frame = 0;
			this.menuArrowLeft.paint(g);
			this.menuArrowLeft.setPosition(GameCanvas.toFixed(GameCanvas.width-(this.menuArrowLeft.getWidth()+8)), GameCanvas.toFixed(y+(height-this.menuArrowLeft.getHeight())/2));
			this.menuArrowLeft.frame = 1;
			this.menuArrowLeft.paint(g);
			drawSelectHint(g);
		}
		// The about page is drawn one screen height down. Its lines start two font heights below
		// the title, 10 px from the left edge.
		if ((stateBits & 0x20) == 0x20)// About Menu
		{
			g.setFont(this.font);
			String menuname;
			int width = g.getFont().stringWidth((menuname = menuLabels[3]));
			int height = g.getFont().getHeight();
			int x = (GameCanvas.width-width)/2;
			int y = height/2;
			//draw text
			g.setColor(255,255,255);
			g.drawString(menuname, x, y+screenHeight-GameCanvas.getInstance().cameraY, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			for (int i=0;i<this.aboutLines.length;i++)
			{
				g.drawString(this.aboutLines[i], 10, y+screenHeight-GameCanvas.getInstance().cameraY + ((i+2)*g.getFont().getHeight()), Graphics.TOP | Graphics.LEFT);
			}
			drawBackHint(g);
		}
		// Two poles are centred with a gap of the pole-end width plus 40. The left pole uses 16
		// middle pieces and the right one 15.
		if ((stateBits & 0x40) == 0x40)// Start Game Menu
		{
			drawBackHint(g);
			g.setFont(this.font);
			String menuname;
			int width = g.getFont().stringWidth((menuname = menuLabels[0]));
			int height = g.getFont().getHeight();
			int x = (GameCanvas.width-poleEnd.getWidth()-40)/2;
			int x2 = (GameCanvas.width+poleEnd.getWidth()+40)/2;
			int bound = 0;
			final int yoffset = 80;
			this.poleEnd.setPosition(GameCanvas.toFixed(x-this.poleEnd.getWidth()/2-screenWidth), GameCanvas.toFixed(GameCanvas.height-this.poleEnd.getHeight()-yoffset));
			this.poleEnd.paint(g);
			int i;
			for (i = 1; i < 17; i++)
			{
				this.poleMiddle.setPosition(GameCanvas.toFixed(x-this.poleMiddle.getWidth()/2-screenWidth), GameCanvas.toFixed(GameCanvas.height-(this.poleEnd.getHeight()/2)-this.poleMiddle.getHeight()*i-yoffset));
				this.poleMiddle.paint(g);
			}
			// Undoes the loop's final increment, so the top piece sits on the last middle piece
			// drawn.
			i--;
			this.poleTop.setPosition(GameCanvas.toFixed(x-(this.poleTop.getWidth()/2)-screenWidth), GameCanvas.toFixed(GameCanvas.height-( (this.poleEnd.getHeight()/2)+this.poleTop.getHeight())-this.poleMiddle.getHeight()*i-yoffset));
			this.poleTop.paint(g);
			this.poleEnd.setPosition(GameCanvas.toFixed(x2-this.poleEnd.getWidth()/2-screenWidth), GameCanvas.toFixed(GameCanvas.height-this.poleEnd.getHeight()-yoffset));
			this.poleEnd.paint(g);
			for (i = 1; i < 16; i++)
			{
				this.poleMiddle.setPosition(GameCanvas.toFixed(x2-this.poleMiddle.getWidth()/2-screenWidth), GameCanvas.toFixed(GameCanvas.height-(this.poleEnd.getHeight()/2)-this.poleMiddle.getHeight()*i-yoffset));
				this.poleMiddle.paint(g);
			}
			i--;
			this.poleTop.setPosition(GameCanvas.toFixed(x2-(this.poleTop.getWidth()/2)-screenWidth), GameCanvas.toFixed(GameCanvas.height-( (this.poleEnd.getHeight()/2)+this.poleTop.getHeight())-this.poleMiddle.getHeight()*i-yoffset));
			this.poleTop.paint(g);
			// The bottom sign carries gameLabels[2]; each later sign is moved up by one sign
			// height plus one pole piece, so labels 1 and 0 follow above it.
			this.signEnd01.setPosition(GameCanvas.toFixed(x+5-screenWidth-(this.signEnd01.getWidth()*2)) , GameCanvas.toFixed(GameCanvas.height-this.poleEnd.getHeight()-this.signEnd01.getHeight()-this.poleMiddle.getHeight()-yoffset));
			this.signEnd01.paint(g);
			this.poleShadow.setPosition(GameCanvas.toFixed(x-(this.poleShadow.getWidth()/2)-screenWidth), this.signEnd01.y + GameCanvas.toFixed(this.signEnd01.getHeight()));
			this.poleShadow.paint(g);
			this.poleShadow.setPosition(GameCanvas.toFixed(x2-(this.poleShadow.getWidth()/2)-screenWidth), this.signEnd01.y + GameCanvas.toFixed(this.signEnd01.getHeight()));
			this.poleShadow.paint(g);
			for (i = 0; i < 5; i++)
			{
				this.signMiddle.setPosition(this.signEnd01.x+GameCanvas.toFixed(i*this.signMiddle.getWidth()+this.signEnd01.getWidth()), this.signEnd01.y);
				this.signMiddle.paint(g);
			}
			this.signBolt.setPosition(GameCanvas.toFixed((x)-screenWidth-(this.signBolt.getWidth()/2)), this.signEnd01.y);
			this.signBolt.paint(g);
			this.signBolt.setPosition(GameCanvas.toFixed((x2)-screenWidth-(this.signBolt.getWidth()/2)), this.signEnd01.y);
			this.signBolt.paint(g);
			this.signEnd02.setPosition(this.signMiddle.x+GameCanvas.toFixed(this.signMiddle.getWidth()), this.signEnd01.y);
			this.signEnd02.paint(g);
			g.setFont(this.font);
			String menuname2;
			width = g.getFont().stringWidth((menuname2 = gameLabels[2]));
			int textX = (GameCanvas.width-width)/2;
			// Labels are centred on the screen and vertically within the current sign row.
			// GameCanvas.fromFixed turns the sprite's fixed Y back into pixels.
			int textY = GameCanvas.fromFixed(this.signEnd01.y)+((this.signEnd01.getHeight()-g.getFont().getHeight())/2);
			g.setColor(255,255,255);
			g.drawString(menuname2, textX+(-GameCanvas.getInstance().cameraX-1)-screenWidth, textY, Graphics.TOP | Graphics.LEFT);
			this.signEnd01.setPosition(GameCanvas.toFixed(x-screenWidth-(this.signEnd01.getWidth()*2)), this.signEnd01.y + GameCanvas.toFixed(-(this.signEnd01.getHeight()+this.poleMiddle.getHeight())));
			this.signEnd02.setPosition(this.signEnd01.x+GameCanvas.toFixed(this.signEnd01.getWidth()-this.signEnd02.getWidth()), this.signEnd01.y);
			this.signEnd02.frame = 1;
			this.signEnd02.paint(g);
			this.signEnd02.frame = 0;
			this.poleShadow.setPosition(GameCanvas.toFixed((x)-(this.poleShadow.getWidth()/2)-screenWidth), this.signEnd01.y + GameCanvas.toFixed(this.signEnd01.getHeight()));
			this.poleShadow.paint(g);
			this.poleShadow.setPosition(GameCanvas.toFixed((x2)-(this.poleShadow.getWidth()/2)-screenWidth), this.signEnd01.y + GameCanvas.toFixed(this.signEnd01.getHeight()));
			this.poleShadow.paint(g);
			for (i = 0; i < 5; i++)
			{
				this.signMiddle.setPosition(this.signEnd01.x+GameCanvas.toFixed(-5+i*this.signMiddle.getWidth()+this.signEnd01.getWidth()), this.signEnd01.y);
				this.signMiddle.paint(g);
			}
			this.signBolt.setPosition(GameCanvas.toFixed((x)-screenWidth-(this.signBolt.getWidth()/2)), this.signEnd01.y);
			this.signBolt.paint(g);
			this.signBolt.setPosition(GameCanvas.toFixed((x2)-screenWidth-(this.signBolt.getWidth()/2)), this.signEnd01.y);
			this.signBolt.paint(g);
			this.signEnd02.setPosition(this.signMiddle.x+GameCanvas.toFixed(this.signMiddle.getWidth()), this.signEnd01.y);
			this.signEnd02.paint(g);
			g.setFont(this.font);
			width = g.getFont().stringWidth((menuname2 = gameLabels[1]));
			textX = (GameCanvas.width-width)/2;
			textY = GameCanvas.fromFixed(this.signEnd01.y)+((this.signEnd01.getHeight()-g.getFont().getHeight())/2);
			g.setColor(255,255,255);
			g.drawString(menuname2, textX+(-GameCanvas.getInstance().cameraX-1)-screenWidth, textY, Graphics.TOP | Graphics.LEFT);
			this.signEnd01.setPosition(GameCanvas.toFixed(x-screenWidth-(this.signEnd01.getWidth()*2)), this.signEnd01.y + GameCanvas.toFixed(-(this.signEnd01.getHeight()+this.poleMiddle.getHeight())));
			this.signEnd01.paint(g);
			this.poleShadow.setPosition(GameCanvas.toFixed((x)-(this.poleShadow.getWidth()/2)-screenWidth), this.signEnd01.y + GameCanvas.toFixed(this.signEnd01.getHeight()));
			this.poleShadow.paint(g);
			this.poleShadow.setPosition(GameCanvas.toFixed((x2)-(this.poleShadow.getWidth()/2)-screenWidth), this.signEnd01.y + GameCanvas.toFixed(this.signEnd01.getHeight()));
			this.poleShadow.paint(g);
			for (i = 0; i < 5; i++)
			{
				this.signMiddle.setPosition(this.signEnd01.x+GameCanvas.toFixed(i*this.signMiddle.getWidth()+this.signEnd01.getWidth()), this.signEnd01.y);
				this.signMiddle.paint(g);
			}
			this.signBolt.setPosition(GameCanvas.toFixed((x)-screenWidth-(this.signBolt.getWidth()/2)), this.signEnd01.y);
			this.signBolt.paint(g);
			this.signBolt.setPosition(GameCanvas.toFixed((x2)-screenWidth-(this.signBolt.getWidth()/2)), this.signEnd01.y);
			this.signBolt.paint(g);
			this.signEnd01.setPosition(this.signMiddle.x+GameCanvas.toFixed(this.signMiddle.getWidth()), this.signEnd01.y);
			this.signEnd01.frame = 1;
			this.signEnd01.paint(g);
			this.signEnd01.frame = 0;
			g.setFont(this.font);
			width = g.getFont().stringWidth((menuname2 = gameLabels[0]));
			textX = (GameCanvas.width-width)/2;
			textY = GameCanvas.fromFixed(this.signEnd01.y)+((this.signEnd01.getHeight()-g.getFont().getHeight())/2);
			g.setColor(255,255,255);
			g.drawString(menuname2, textX+(-GameCanvas.getInstance().cameraX-1)-screenWidth, textY, Graphics.TOP | Graphics.LEFT);

			// Bobs the pointer by one step per render; see pointerDirection.
			if (pointerDirection == 1)
			{
				this.pointerOffset++;
			}
			else
			{
				this.pointerOffset--;
			}
			if (this.pointerOffset > 5 || this.pointerOffset < 0)
			{
				this.pointerDirection ^= 1;
			}
			// The pointer sits left of the left pole and is raised (2 - gameIndex) sign rows above
			// the bottom sign. Example: gameIndex 0 points two rows up, at the top sign, which
			// shows gameLabels[0].
			pointer.paintAt(g,
			pointerOffset+x-(pointer.getWidth()/2)-screenWidth-(GameCanvas.getInstance().cameraX)-7,
			this.signEnd01.getHeight()-(this.pointer.getHeight())-pointerOffset-yoffset+GameCanvas.height-((this.poleEnd.getHeight()+this.signEnd01.getHeight()+this.poleMiddle.getHeight()))-((2-gameIndex)*(this.signEnd01.getHeight()+this.poleMiddle.getHeight()))+(g.getFont().getHeight()/2));
			g.setFont(this.font);
			width = g.getFont().stringWidth((menuname2 = menuLabels[0]));
			textX = (GameCanvas.width-width)/2;
			textY = height/2;
			g.setColor(255,255,255);
			g.drawString(menuname2, textX+(-GameCanvas.getInstance().cameraX-1)-screenWidth, textY, Graphics.TOP | Graphics.LEFT);
			drawBackHint(g);
			drawSelectHint(g);
		}
		// Adding ballVelX makes the ball roll faster as it moves faster. A negative total is
		// lifted by frameCount*1000000 before use. At speed 500000, a new frame every 2^19 =
		// 524288 units means about one frame per 1.05 renders.
		if (this.logoDirt.visible)
		{
			this.ballFrame += this.ballVelX;
			if (this.ballFrame < 0)
			{
				this.ballFrame += this.ball.getFrameCount()*1000000;
			}
			int frame = (this.ballFrame>>19)%this.ball.getFrameCount();
			this.ball.frame = frame;
			this.ball.paintAt(g, (this.ballX >> 16)-(GameCanvas.getInstance().cameraX+this.ball.getWidth()/2), (this.ballY >> 16)-(GameCanvas.getInstance().cameraY+this.ball.getHeight()/2));
		}
		// The highscore board is drawn one screen width to the right, with the name-entry prompt
		// replacing the title while entry is on.
		if ((stateBits & 0x10) == 0x10)// Highscore Menu
		{
			g.setFont(this.font);
			String menuname;
			if (!MainMenu.nameEntryMode)
			{
				menuname = menuLabels[1];
			}
			else
			{
				menuname = this.enterPrompt;
			}
			int width = g.getFont().stringWidth(menuname);
			int height = g.getFont().getHeight();
			int x = (GameCanvas.width-width)/2;
			int y = height/2;
			this.menuArrowLeft.setPosition(GameCanvas.toFixed(8), GameCanvas.toFixed(y+(height-this.menuArrowLeft.getHeight())/2));
			this.menuArrowLeft.frame = 0;
			this.menuArrowLeft.paint(g);
			this.menuArrowLeft.setPosition(GameCanvas.toFixed(GameCanvas.width-(this.menuArrowLeft.getWidth()+8)), GameCanvas.toFixed(y+(height-this.menuArrowLeft.getHeight())/2));
			this.menuArrowLeft.frame = 1;
			this.menuArrowLeft.paint(g);
			int scoreboardFrameX = (GameCanvas.width-this.scoreboardFrame.getWidth())/2+screenWidth;
			// The board starts four title heights plus one frame height down. Its middle fill runs
			// to the top of the bottom piece at the foot of the screen.
			int scoreboardFrameY = (height*4)+(this.scoreboardFrame.getHeight());
			int scoreboardMiddleHeight = (GameCanvas.height-scoreboardFrameY-this.scoreboardBottom.getHeight());
			int scoreboardFrameW = (this.scoreboardFrame.getWidth());
			g.setColor(30,30,30);
			// A dark panel is filled between the frame pieces, with two lighter 2 px stripes just
			// inside its left and right edges.
			g.fillRect(scoreboardFrameX-(GameCanvas.getInstance().cameraX)+2, scoreboardFrameY-(GameCanvas.getInstance().cameraY), scoreboardFrameW-4, scoreboardMiddleHeight);
			g.setColor(73,73,73);
			g.fillRect(scoreboardFrameX-(GameCanvas.getInstance().cameraX)+3, scoreboardFrameY-(GameCanvas.getInstance().cameraY), 2, scoreboardMiddleHeight);
			g.setColor(73,73,73);
			g.fillRect(scoreboardFrameX-(GameCanvas.getInstance().cameraX)+(scoreboardFrameW-5), scoreboardFrameY-(GameCanvas.getInstance().cameraY), 2, scoreboardMiddleHeight);
			// The bottom piece is drawn twice, 20 px to either side of centre.
			this.scoreboardBottom.setPosition(GameCanvas.toFixed(((GameCanvas.width-this.scoreboardBottom.getWidth())/2)+20+screenWidth), GameCanvas.toFixed(GameCanvas.height-this.scoreboardBottom.getHeight()));
			this.scoreboardBottom.paint(g);
			this.scoreboardBottom.setPosition(GameCanvas.toFixed(((GameCanvas.width-this.scoreboardBottom.getWidth())/2)-20+screenWidth), GameCanvas.toFixed(GameCanvas.height-this.scoreboardBottom.getHeight()));
			this.scoreboardBottom.paint(g);
			//FrameTop:
			this.scoreboardFrame.setPosition(GameCanvas.toFixed(scoreboardFrameX), GameCanvas.toFixed(scoreboardFrameY));
			this.scoreboardFrame.paint(g);
			//FrameBottom:
			this.scoreboardFrame.setPosition(GameCanvas.toFixed(scoreboardFrameX), GameCanvas.toFixed(scoreboardFrameY+scoreboardMiddleHeight-this.scoreboardFrame.getHeight()));
			this.scoreboardFrame.paint(g);
			g.setFont(this.font);
			if (!MainMenu.nameEntryMode)
			{

		//draw regular text
				g.setColor(255,255,255);
				g.drawString(menuname, x+(screenWidth)-(GameCanvas.getInstance().cameraX), y, Graphics.TOP | Graphics.LEFT);
				int width2 = g.getFont().stringWidth((menuname = highscoreCategories[this.highscoreCategoryIndex]));
				int x2 = (GameCanvas.width-width2)/2;
				int y2 = scoreboardFrameY+this.scoreboardFrame.getHeight()+8;
				g.setColor(255,255,255);
				g.drawString(menuname, x2+(screenWidth)-(GameCanvas.getInstance().cameraX), y2, Graphics.TOP | Graphics.LEFT);
				this.menuArrowRight.setPosition(GameCanvas.toFixed(x2-(this.menuArrowRight.getWidth()*2)+screenWidth), GameCanvas.toFixed(y2+(height-this.menuArrowLeft.getHeight())/2));
				this.menuArrowRight.frame = 0;
				this.menuArrowRight.paint(g);
				this.menuArrowRight.setPosition(GameCanvas.toFixed(x2+width2+this.menuArrowRight.getWidth()+screenWidth), GameCanvas.toFixed(y2+(height-this.menuArrowLeft.getHeight())/2));
				this.menuArrowRight.frame = 1;
				this.menuArrowRight.paint(g);
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				String[] players = Highscores.names[this.highscoreCategoryIndex];
				int[] scores = Highscores.scores[this.highscoreCategoryIndex];
				// Centres the score rows vertically within the middle height, measured from the
				// category line.
				int top = y2+(scoreboardMiddleHeight-(g.getFont().getHeight()*players.length))/2;
				g.setColor(255,255,255);
				for (int index = 0;index<players.length;index++)
				{
					// selectedIndex is stored one above the row it marks, so 0 and -1 highlight
					// nothing.
					if (selectedIndex-1 == index)
					{
						g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
					}
					else
					{
						g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					}
					g.drawString(players[index], 15+(scoreboardFrameX)-(GameCanvas.getInstance().cameraX), top+index*g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
					width2 = g.getFont().stringWidth(menuname = ""+scores[index]);
					g.drawString(menuname, -15+(scoreboardFrameW-width2)+scoreboardFrameX-(GameCanvas.getInstance().cameraX), top+index*g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				drawBackHint(g);
			}
			else
			{
				//draw regular text
				g.setColor(255,255,255);
				g.drawString(menuname, x+(screenWidth)-(GameCanvas.getInstance().cameraX), y, Graphics.TOP | Graphics.LEFT);
				String keys = this.alphabet;
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				int charPosXTemp = 0;
				int charPosYTemp = scoreboardFrame.getHeight()+5;
				// Each letter cell is twice the width of 'A', and narrower letters are centred in
				// it.
				int charWidth = 2*g.getFont().charWidth(keys.charAt(0));
				boolean linechanged = true;
				// letterStep is recounted every frame from the first grid row's width, which feeds
				// the up and down moves in update.
				this.letterStep = 0;
				g.setColor(255,255,255);
				for (int index = 0; index < keys.length(); index++)
				{
					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					this.letterX[index] = 10+scoreboardFrameX-(GameCanvas.getInstance().cameraX)+charPosXTemp+(charWidth-g.getFont().charWidth(keys.charAt(index)))/2;
					if (cursorIndex == index)
					{
						g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
					}
					g.drawChar(keys.charAt(index), letterX[index], scoreboardFrameY-GameCanvas.getInstance().cameraY+charPosYTemp, Graphics.TOP | Graphics.LEFT);
					charPosXTemp+=charWidth;
					// letterStep counts the letters of the first row
					if (linechanged)
					{
						// letterStep is only counted while the first row is still being laid out.
						this.letterStep++;
					}
					// Wraps once the row passes the frame width less 20. Example: a 180 px frame
					// with 16 px cells wraps after 11 letters (176 > 160), giving rows A-K, L-V
					// and W-Z.
					if (charPosXTemp > (scoreboardFrameW-10)-10)
					{
						linechanged = false;
						charPosXTemp = 0;
						charPosYTemp += (g.getFont().getHeight()*3)/2;
					}
				}
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				if (cursorIndex == alphabet.length())
				{
					g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
				}
				// The letter at index length minus letterStep sets the prompt's X. In the example
				// above this is index 15 ('P'), which stands in column 4, right after 'Z' on the
				// last row. If the prompt would not fit there, it drops one line and starts at the
				// first letter's X.
				if (g.getFont().stringWidth(enterEndPrompt)+letterX[keys.length()-letterStep]<(scoreboardFrameW-10)-10)
				{
					g.drawString(enterEndPrompt, letterX[keys.length()-letterStep], scoreboardFrameY-GameCanvas.getInstance().cameraY+charPosYTemp, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					charPosYTemp += g.getFont().getHeight();
					g.drawString(enterEndPrompt, letterX[0], scoreboardFrameY-GameCanvas.getInstance().cameraY+charPosYTemp, Graphics.TOP | Graphics.LEFT);
				}
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				// The typed name is shown in quotes, centred, below the grid.
				String string = "\""+this.enteredName+"\"";
				charPosYTemp += (g.getFont().getHeight()*4)/3;
				g.drawString(string, (GameCanvas.width-g.getFont().stringWidth(string))/2-(GameCanvas.getInstance().cameraX)+screenWidth, scoreboardFrameY+charPosYTemp-(GameCanvas.getInstance().cameraY), Graphics.TOP | Graphics.LEFT);
				// Select is offered while letters can still be added or the end prompt is chosen,
				// and delete while the name is not empty.
				if (this.enteredName.length() < 10 || cursorIndex == alphabet.length())
				{
					drawSelectHint(g);
				}
				if (this.enteredName.length() > 0)
				{
					drawDeleteHint(g);
				}
			}
		}
		// The white exit panel sits one screen to the right of the main screen and slides into
		// view as cameraX grows during the exit slide.
		if ((stateBits & 0x80) == 0x80)// Exit
		{
			g.setColor(255,255,255);
			g.fillRect(-GameCanvas.getInstance().cameraX+GameCanvas.width, 0, GameCanvas.width, GameCanvas.height);
		}
		// Counted last, so the odd and even tests earlier in this render see the value from before
		// this frame.
		++this.frameCounter;
	}
}
