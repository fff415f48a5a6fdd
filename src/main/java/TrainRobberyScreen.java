/*
 * Runs a side-scrolling train shooter on a canvas. keyPressed and keyReleased set intent fields
 * such as scrollSpeed, pedroDucking, jumpDirection and gunState. updateGame advances the world one
 * frame from those fields, and paintScene draws it; paintScene also moves pickups and places the
 * lever and hand, so the two share state through fields. Enemies live in a fixed int table
 * addressed by the ENEMY_* column indices, while bullets, pickups and popups are Vectors rebuilt
 * by resetGame. loadResources must run before any paint, and the first key in the info state calls
 * loadGameImages, which supplies the wire image, and then resetGame, which reads image sizes.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The superclass constructor takes the screen size, and startThread and stopThread, called below
 * but not defined here, are inherited through it.
 */
public final class TrainRobberyScreen extends GameCanvas
{
	/**
	 * Used to close the canvas and to read soundOn before music starts.
	 */
	private Tamagotchi owner;
	/**
	 * Receives onResult(won) when the continue key is pressed in STATE_OVER.
	 */
	private GameListener listener;
	/**
	 * Created lazily on the first randomInt call with a nonzero bound.
	 */
	private Random random = null;

	private String title = "Train Robbery";
	/**
	 * The newlines survive wrapping, because drawStateMessage wraps to 103 px and then splits on
	 * "\n" to draw one centred line at a time.
	 */
	private String description = "Duck, jump and shoot your way to the front of the train and pull the brake lever to grab the loot.\nUse the right soft key to reload your gun";
	/**
	 * Static, so every instance draws the same soft-key labels.
	 */
	public static String menuLabel = "Menu";
	public static String continueLabel = "Continue";
	public static String pausedText = "\nGame Paused\n\nPress 5 to Continue";

	/**
	 * Value 4 is unused.
	 */
	private int STATE_INFO = 0;
	/**
	 * Flow is INFO until a key other than menu, then GAMEPLAY, then GAMEOVER on death or a full
	 * stop, then OVER after the continue key. PAUSED is entered only from onStop during GAMEPLAY.
	 */
	private int STATE_GAMEPLAY = 1;
	private int STATE_GAMEOVER = 2;
	private int STATE_OVER = 3;
	private int STATE_PAUSED = 5;

	/**
	 * updateGame advances the world only in STATE_GAMEPLAY, and paintScene picks labels and the
	 * message box from this value.
	 */
	private int state = STATE_INFO;
	/**
	 * Restored on key 5 when leaving STATE_PAUSED.
	 */
	private int previousState = state;
	/**
	 * Keeps onStop from pausing twice, and is cleared again on resume or by loadResources.
	 */
	private boolean paused = false;
	/**
	 * Copied from the frame number passed to updateGame; its parity drives every blink effect and
	 * its remainders drive HUD flicker.
	 */
	private int frameCount = 0;
	/**
	 * Becomes true on the first update after the lever is touched, before the train has fully
	 * stopped. It picks the overlay image, the money sprite, the end text and the value sent to
	 * the listener.
	 */
	private boolean won = false;

	private int screenWidth;
	private int screenHeight;

	// scrolling wire posts
	private int postX = 0;
	/**
	 * Posts are filled from screenHeight - postHeight down past the bottom, and wires hang 10 px
	 * below the post tops.
	 */
	private int postHeight = 100;
	private int postWidth = 7;

	// background scroll speeds
	private int trainSpeed = 6;
	/**
	 * Reduced during braking and forced to 0 when the train stops, so the mountains stop
	 * scrolling.
	 */
	private int mountainSpeed = 2;
	private int mountainX = 0;

	// screen scrolling
	private int scrollOffset = 0;
	/**
	 * Set to -2 while walking right, 2 while walking left and 0 when idle. Each frame it is added
	 * to scrollOffset and to every enemy x, and each paint adds it to pickup x, so the world
	 * slides past a Pedro whose screen x stays fixed.
	 */
	private int scrollSpeed = 0;

	// enemies
	private int enemyMaxHealth = 4;

	// column indices into the enemies table
	private int ENEMY_X = 0;
	private int ENEMY_Y = 1;
	private int ENEMY_W = 2;
	private int ENEMY_H = 3;
	private int ENEMY_KIND = 4;
	private int ENEMY_CARRIAGE = 5;
	private int ENEMY_HEALTH = 6;
	/**
	 * Set from the enemy's world x divided by carriage width at spawn. shiftCarriage uses it to
	 * drag enemies that are in the shifted carriage or an earlier one.
	 */
	private int ENEMY_CARRIAGE_INDEX = 7;
	/**
	 * Set to 25 on a hit and counted down each frame; while positive, the sprite is skipped on odd
	 * frames, so it blinks.
	 */
	private int ENEMY_HIT_TIMER = 8;
	/**
	 * 0 is idle. tryEnemyShoot sets 1, and each frame counts it up to 5, which wraps to 0. Values
	 * 1, 3 and 4 show the gun sprite, and 2 shows the firing sprite.
	 */
	private int ENEMY_ACTION = 9;
	private int ENEMY_HASPICKUP = 10;
	/**
	 * Only read for dead enemies: 1 shifts the dead strip left by half its width, showing the
	 * right-hand frame.
	 */
	private int ENEMY_FACING = 11;
	/**
	 * Mirrors barrierVisible every frame; a ducking enemy neither shoots nor takes player bullets.
	 */
	private int ENEMY_DUCKING = 12;

	private static int hitDamage = 1;

	private int enemyCount = 0;

	/**
	 * Set by the duck key and cleared only when that key is released.
	 */
	private boolean pedroDucking = false;

	// player sprite
	private int pedroX = 60;
	/**
	 * Indexes a four-frame walk strip, advanced on odd frames while walking and wrapped from 4 to
	 * 0.
	 */
	private int pedroWalkFrame = 0;
	/**
	 * 0 faces right, and 1 faces left, which flips bullet direction and the sprite half chosen in
	 * drawPedro.
	 */
	private int pedroFacing = 0;
	/**
	 * 0 on the ground, 1 rising and 2 falling; only the jump key leaves 0.
	 */
	private int jumpDirection = 0;
	/**
	 * Firing sets 1, and odd frames step it through 2, 3 and 4 to 5, which resets to 0, so the gun
	 * pose lasts about eight frames.
	 */
	private int gunState = 0;
	private int jumpStep = 0;

	/**
	 * Pedro's distance along the train in world pixels. It starts at pedroX and grows by 2 each
	 * frame of rightward walking, because it subtracts scrollSpeed. For example, with 100 px
	 * carriages a value of 215 gives carriageIndex 2 and carriageRemainder 15.
	 */
	private int trainDistance = 0;
	private int pedroFrameWidth = 0;
	private int carriageRemainder = 0;
	private int carriageIndex = 0;
	/**
	 * Tracks how far Pedro has walked into the current carriage, dropping by scrollSpeed on odd
	 * walking frames. It snaps to 0 near each carriage start, and walking left is allowed only
	 * while it is positive.
	 */
	private int pedroCarriageX = 0;

	/**
	 * Set to 15 after any hit and counted down on odd frames. While positive, Pedro takes no
	 * damage, blinks, and has his walk cancelled.
	 */
	private int hitCooldown = 0;
	private int maxHealth = 100;
	private int health = maxHealth;
	private int maxBullets = 6;
	private int bulletsLeft = maxBullets;

	/**
	 * While positive, firing is refused, and each odd frame decrements it and may add a round.
	 */
	private int reloadTimer = 0;
	/**
	 * 30 odd-frame ticks span 60 frames, and a round returns on each frame where (frame - 1) % 10
	 * == 0, so an empty gun regains all 6 rounds within one reload.
	 */
	private int reloadTime = 30;

	private int pedroY = 0;
	/**
	 * Starting a jump sets jumpStep to this value; a fall ends when jumpStep climbs back to it.
	 */
	private int jumpMaxSteps = 9;
	/**
	 * Gains 30 per kill, 100 per money bag and 1 per braking step.
	 */
	private int score = 0;
	/**
	 * Set to 4 every stopStepInterval frames and counted down. At phases 4 and 1, paintScene
	 * lowers groundY by one pixel for that paint only, so the train jolts.
	 */
	private int bobPhase = 0;

	// train carriages
	private int carriageCount = 6;
	/**
	 * World x of each carriage, tiled end to end by resetGame; the last entry is the engine, and
	 * drawing adds scrollOffset.
	 */
	private int[] carriageXs = new int[carriageCount];
	private int enemiesPerCarriage = 2;
	/**
	 * 6 carriages times 2 gives 12 rows, the bound every enemy loop uses. resetGame fills only 1
	 * or 2 rows for each of the first 5 carriages, so unused rows stay all zero with health 0.
	 */
	private int enemyTotal = carriageCount * enemiesPerCarriage;
	/**
	 * 14 columns are allocated, and the ENEMY_* indices use columns 0 to 12.
	 */
	private int[][] enemies = new int[enemyTotal][14];

	/**
	 * Set when Pedro enters a new carriage. While true, updateGame calls shiftCarriage on the
	 * carriage behind him every frame until that carriage is far enough left.
	 */
	private boolean cullPending = false;

	/**
	 * Set once Pedro touches the lever on the engine; it starts braking and blocks walking,
	 * jumping, ducking and new barriers.
	 */
	private boolean trainStopped = false;
	/**
	 * Both the braking step and the bob use frame % stopStepInterval == 0, and each braking step
	 * adds 20, so steps come further apart.
	 */
	private int stopStepInterval = 50;
	/**
	 * The top of the carriage roofs; Pedro, enemies and pickups stand at fixed offsets above it.
	 */
	private int groundY = 0;
	/**
	 * Gives each pickup a distinct id, so collectPickup adds only one popup per pickup.
	 */
	private int pickupCount = 0;
	/**
	 * Kind 0 is the med kit and kind 1 the money bag.
	 */
	private int pickupTypes = 2;
	/**
	 * Popups, pickups and bullets are replaced with empty Vectors by resetGame.
	 */
	private Vector popups = new Vector();
	private Vector pickups = new Vector();
	private Vector bullets = new Vector();

	private boolean spareFlag = false;
	/**
	 * When set, the next paint fills the screen white and skips the scene, then clears the flag;
	 * game-over paths set it.
	 */
	private boolean clearScreen = false;
	/**
	 * Once set, updateGame stops advancing gameplay, and paintScene draws the win or lose image.
	 */
	private boolean showOverlay = false;
	/**
	 * Starts at -100, below the -30 floor, so it does not count until an end path sets it to 12.
	 * From there it falls by one each frame to -30, and the image shakes while it is above 0.
	 */
	private int overlayTimer = -100;
	/**
	 * 3 selects the win image and 4 the lose image, refreshed from won each frame while the
	 * overlay shows.
	 */
	private int overlayType = 4;

	// lever
	private int leverBoxX = 0;
	private int leverBoxY = 1;
	private int leverBoxW = 2;
	private int leverBoxH = 3;
	/**
	 * Lever strip frame from 0 to 2, raised to 1 and then 2 as braking proceeds.
	 */
	private int leverFrame = 4;
	/**
	 * Holds x, y, width and height of one lever frame plus the frame number. Its x is rewritten by
	 * every gameplay paint from the engine position, so hitsLever tests the position from the last
	 * paint.
	 */
	private int[] leverBox = new int[5];

	// hand-pointer UI
	private int handX = 0;
	private int handY = 1;
	private int handW = 2;
	private int handH = 3;
	/**
	 * Holds x, y, width and height of the pointer image. Its y bobs between 0 and 4, and paint
	 * derives its x from the lever.
	 */
	private int[] hand = new int[4];
	/**
	 * Flips at y 4 and y 0, so the pointer bobs up and down while on screen.
	 */
	private boolean handRising = false;
	private int handOffset = 5;
	private Image handImage;

	// barrier
	private boolean barrierVisible = false;
	/**
	 * Moves left 6 px per gameplay frame from screenWidth + 60 and hides once it reaches -13.
	 */
	private int barrierX = 0;
	private int barrierSpeed = 6;
	/**
	 * Recomputed as barrierX + 2 during paint; hitsBarrier tests this value rather than barrierX.
	 */
	private int barrierDrawX;
	private int barrierY;
	private int barrierW;
	private int barrierH;
	private int barrierPoleHeight = 40;

	// images
	private Image carriageImage;
	/**
	 * Loaded by loadGameImages, not by loadResources, and drawn only outside STATE_INFO.
	 */
	private Image wireImage;
	private Image mountainsImage;
	private Image engineImage;
	private Image barrierImage;
	private Image pedroRightImage;
	private Image pedroLeftImage;
	private Image pedroGunImage;
	private Image pedroFireImage;
	private Image pedroDuckImage;
	private Image pedroMoneyImage;
	private Image topbarImage;
	private Image bulletImage;
	private Image bulletUiImage;
	private Image yeehawImage;
	private Image darnitImage;
	private Image yahooImage;
	private Image healthFrameImage;
	private Image healthBarImage;
	private Image enemyHealthBarImage;
	private Image medKitImage;
	private Image moneyBagImage;
	private Image leverImage;
	private Image enemyImage;
	private Image enemyGunImage;
	private Image enemyFireImage;
	private Image enemyDuckImage;
	private Image enemyDeadImage;

	// fonts
	private BitmapFont titleFont;
	private BitmapFont bodyFont;

	/**
	 * Gates the console messages for hits, pickups, reloads and braking.
	 */
	private boolean debugEnabled = false;

	private SoundPlayer soundPlayer;
	/**
	 * Resource path and content type, passed to play with -1 when the game starts or resumes.
	 */
	private String[] gameMusic = { "/sounds/8more_mi_short.mid", "audio/midi" };

	/**
	 * Matched by isMenuKey; keyPressed tests menu keys before continue keys.
	 */
	public int[] menuKeyCodes = { -6 };
	public int[] continueKeyCodes = { -7 };

	/**
	 * Only stores collaborators and the size; images load later in loadResources.
	 */
	public TrainRobberyScreen(Tamagotchi owner, GameListener listener, int screenWidth, int screenHeight,
							  SoundPlayer soundPlayer)
	{
		super(screenWidth, screenHeight);
		this.owner = owner;
		this.listener = listener;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.soundPlayer = soundPlayer;
	}

	/**
	 * Loads every image except the wire, then both fonts, inside one try, so the first failure
	 * skips everything after it and leaves those fields null. The stack trace is printed, and the
	 * screen still resets to an unpaused info state.
	 */
	public final void loadResources()
	{
		System.out.println("loadResources called");
		try
		{
			carriageImage = Image.createImage("/games/train/carriage.png");
			if (carriageImage != null)
			{
				System.out.println("1] carriage image loaded");
			}
			mountainsImage = Image.createImage("/games/train/mountains.png");
			if (mountainsImage != null)
			{
				System.out.println("3] mountain image loaded");
			}
			topbarImage = Image.createImage("/games/topbar.png");
			if (topbarImage != null)
			{
				System.out.println("4] topbar image loaded");
			}
			healthFrameImage = Image.createImage("/games/progress_frame.png");
			if (healthFrameImage != null)
			{
				System.out.println("5] pedroHealthFrame image loaded");
			}
			healthBarImage = Image.createImage("/games/progress_bar.png");
			if (healthBarImage != null)
			{
				System.out.println("6] pedroHealthBar image loaded");
			}
			pedroRightImage = Image.createImage("/games/train/pedro_r.png");
			if (pedroRightImage != null)
			{
				System.out.println("7] pedroRight image loaded");
			}
			pedroLeftImage = Image.createImage("/games/train/pedro_l.png");
			if (pedroLeftImage != null)
			{
				System.out.println("8] pedroLeft image loaded");
			}
			pedroGunImage = Image.createImage("/games/train/pedro_gun.png");
			if (pedroGunImage != null)
			{
				System.out.println("9] pedroGun image loaded");
			}
			pedroFireImage = Image.createImage("/games/train/pedro_fire.png");
			if (pedroFireImage != null)
			{
				System.out.println("10] pedroGunFire image loaded");
			}
			pedroDuckImage = Image.createImage("/games/train/pedro_duck.png");
			if (pedroDuckImage != null)
			{
				System.out.println("11] pedroDuck image loaded");
			}
			pedroMoneyImage = Image.createImage("/games/train/pedro_money.png");
			if (pedroMoneyImage != null)
			{
				System.out.println("12] pedroMoney image loaded");
			}
			enemyImage = Image.createImage("/games/train/enemy.png");
			if (enemyImage != null)
			{
				System.out.println("13] enemyImage image loaded");
			}
			enemyDeadImage = Image.createImage("/games/train/enemy_dead.png");
			if (enemyDeadImage != null)
			{
				System.out.println("14] enemyDead image loaded");
			}
			enemyGunImage = Image.createImage("/games/train/enemy_gun.png");
			if (enemyGunImage != null)
			{
				System.out.println("15] enemyGun image loaded");
			}
			enemyFireImage = Image.createImage("/games/train/enemy_fire.png");
			if (enemyFireImage != null)
			{
				System.out.println("16] enemyGunFire image loaded");
			}
			enemyDuckImage = Image.createImage("/games/train/enemy_duck.png");
			if (enemyDuckImage != null)
			{
				System.out.println("17] enemyDuck image loaded");
			}
			enemyHealthBarImage = Image.createImage("/games/train/enemy_health_bar.png");
			if (enemyHealthBarImage != null)
			{
				System.out.println("18] enemyHealthBar image loaded");
			}
			medKitImage = Image.createImage("/games/train/med_kit.png");
			if (medKitImage != null)
			{
				System.out.println(" 19] medkit image loaded");
			}
			moneyBagImage = Image.createImage("/games/train/money_bag.png");
			if (moneyBagImage != null)
			{
				System.out.println("20] moneyBag image loaded");
			}
			leverImage = Image.createImage("/games/train/lever_single.png");
			if (leverImage != null)
			{
				System.out.println("21] lever image loaded");
			}
			barrierImage = Image.createImage("/games/train/barrier.png");
			if (barrierImage != null)
			{
				System.out.println("22] barrier image loaded");
			}
			engineImage = Image.createImage("/games/train/train_engine.png");
			if (engineImage != null)
			{
				System.out.println("23] train image loaded");
			}
			bulletImage = Image.createImage("/games/train/bullet.png");
			if (bulletImage != null)
			{
				System.out.println(" 24] bulletImage image loaded");
			}
			bulletUiImage = Image.createImage("/games/train/bullet_UI.png");
			if (bulletUiImage != null)
			{
				System.out.println("25] bulletUI image loaded");
			}
			yahooImage = Image.createImage("/games/yahooMsg.png");
			if (yahooImage != null)
			{
				System.out.println("26] yahooImage image loaded");
			}
			yeehawImage = Image.createImage("/games/yeehaw.png");
			if (yeehawImage != null)
			{
				System.out.println("27] yeehaw image loaded");
			}
			darnitImage = Image.createImage("/games/darnit.png");
			if (darnitImage != null)
			{
				System.out.println("28] darnit image loaded");
			}
			handImage = Image.createImage("/games/train/hand_down.png");
			if (handImage != null)
			{
				System.out.println("29] handDown image loaded");
			}

			titleFont = new BitmapFont("/fonts/cartoon");
			if (titleFont != null)
			{
				System.out.println("30] titleFont loaded");
			}
			bodyFont = new BitmapFont("/fonts/pxlhgr_outline");
			if (bodyFont != null)
			{
				System.out.println("31] font loaded");
			}
		}
		catch (Exception e)
		{
			System.out.println("load Failed!");
			e.printStackTrace();
		}

		// Runs whether or not loading succeeded, so each load returns the screen to its opening
		// message.
		paused = false;
		state = STATE_INFO;
	}

	/**
	 * Drops the image references and asks for garbage collection; the fonts stay loaded, so
	 * loadResources must run again before the next paint.
	 */
	public final void unloadResources()
	{
		this.leverImage = null;
		this.mountainsImage = null;
		this.wireImage = null;
		this.carriageImage = null;
		this.engineImage = null;
		this.pedroFireImage = null;
		this.pedroGunImage = null;
		this.pedroLeftImage = null;
		this.pedroRightImage = null;
		this.pedroMoneyImage = null;
		this.bulletImage = null;
		this.bulletUiImage = null;
		this.topbarImage = null;
		this.enemyFireImage = null;
		this.enemyImage = null;
		this.healthFrameImage = null;
		this.healthBarImage = null;
		this.enemyDeadImage = null;
		this.enemyGunImage = null;
		this.enemyDuckImage = null;
		this.yeehawImage = null;
		this.darnitImage = null;
		this.enemyHealthBarImage = null;
		this.yahooImage = null;
		this.moneyBagImage = null;
		this.medKitImage = null;
		this.handImage = null;
		this.barrierImage = null;
		System.gc();
	}

	/**
	 * Draws three nested rectangles: black, then white inset 1 px, then beige inset 3 px. For a
	 * 123 by 60 box, the beige area is 117 by 54.
	 */
	private static void drawFramedBox(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0);
		g.fillRect(x, y, width, height);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0xf3e0b9);
		g.fillRect(x + 3, y + 3, width - 6, height - 6);
	}

	/**
	 * Reloads the four scene images, including the only load of the wire image. Any exception
	 * returns quietly, leaving fields loaded earlier in the try set and the rest unchanged.
	 */
	private void loadGameImages()
	{
		try
		{
			carriageImage = Image.createImage("/games/train/carriage.png");
			topbarImage = Image.createImage("/games/topbar.png");
			engineImage = Image.createImage("/games/train/train_engine.png");
			wireImage = Image.createImage("/games/train/wire.png");
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Rebuilds every gameplay field for a new run; it reads carriage, lever, hand, barrier and
	 * Pedro image sizes, so both load methods must have run first.
	 */
	private void resetGame()
	{
		this.popups = new Vector();
		this.pickups = new Vector();
		this.bullets = new Vector();
		cullPending = false;
		scrollOffset = 0;
		// Carriage images sit flush with the bottom of the screen, so their top edge becomes the
		// ground line.
		groundY = screenHeight - carriageImage.getHeight();
		scrollSpeed = 0;

		for (int i = 0; i < carriageXs.length; ++i)
		{
			// Carriage i starts at i times the carriage width, which makes carriageIndex equal
			// trainDistance divided by that width.
			carriageXs[i] = i * carriageImage.getWidth();
		}

		// The lever image is a three-frame strip, so one frame is a third of its width; its x is
		// set during paint.
		leverBox = new int[5];
		leverBox[leverFrame] = 0;
		leverBox[leverBoxY] = this.groundY - 21;
		leverBox[leverBoxW] = leverImage.getWidth() / 3;
		leverBox[leverBoxH] = leverImage.getHeight();

		this.hand[handX] = leverBoxX;
		this.hand[handY] = 0;
		this.hand[handW] = handImage.getWidth();
		this.hand[handH] = handImage.getHeight();
		this.handRising = true;
		this.handOffset = 1;

		// Pedro starts facing right at x 15, and trainDistance starts at the same value, so
		// carriageIndex and carriageRemainder begin in step with him.
		pedroFacing = 0;
		jumpDirection = 0;
		pedroX = 15;
		gunState = 0;
		score = 0;
		trainDistance = pedroX;
		// The walk strips hold four frames, so one frame is a quarter of the image width.
		pedroFrameWidth = pedroLeftImage.getWidth() >> 2;
		carriageRemainder = 0;
		carriageIndex = 0;
		pedroCarriageX = 0;
		hitCooldown = 0;
		reloadTimer = 0;
		health = maxHealth;
		jumpStep = 0;
		// Standing Pedro's top is 24 px above the roof; jumps and paint return him here.
		pedroY = groundY - 24;
		barrierVisible = false;
		// Parks the barrier off screen until updateGame shows it.
		barrierX = screenWidth + 60;
		barrierPoleHeight = 36;
		barrierDrawX = barrierX + 1;
		barrierY = screenHeight - (barrierPoleHeight + 1);
		barrierW = barrierImage.getWidth();
		barrierH = barrierImage.getHeight();
		enemyCount = 0;
		enemies = new int[enemyTotal][14];

		// the engine carriage gets no enemies
		for (int carriage = 0; carriage < carriageCount - 1; ++carriage)
		{
			// randomInt(2) gives 0 or 1, and enemiesPerCarriage >> 1 is 1, so each of carriages 0
			// to 4 gets 1 or 2 enemies, 5 to 10 in all.
			int count = randomInt(2) + (enemiesPerCarriage >> 1);
			for (int n = 0; n < count; ++n)
			{
				initEnemy(enemyCount++, carriage);
			}
		}
	}

	/**
	 * Draws the 123 px framed box for info, end and pause states; other states draw nothing here.
	 */
	private void drawStateMessage(Graphics g)
	{
		// Subtraction binds tighter than the shift, so this is (screenWidth - 123) / 2; a 176 px
		// screen gives x 26.
		int boxX = screenWidth - 123 >> 1;
		int textY;
		String[] lines;
		if (state == STATE_INFO)
		{
			int boxY = 2;
			drawFramedBox(g, boxX, boxY, 123, 110);
			titleFont.draw(g, title, screenWidth - titleFont.stringWidth(title) >> 1, boxY + 5);
			textY = boxY + 5 + (titleFont.lineHeight + 2);
			// 103 px leaves a margin inside the 123 px box, and each wrapped line is centred on
			// the screen, not on the box.
			lines = BitmapFont.split("\n", bodyFont.wrap(description, 103));

			for (int line = 0; line < lines.length; ++line)
			{
				bodyFont.draw(g, lines[line], screenWidth - bodyFont.stringWidth(lines[line]) >> 1, textY);
				textY += bodyFont.lineHeight;
			}
		}
		else if (state == STATE_OVER)
		{
			// Centres a 60 px tall box vertically; the text starts 12 px below its top.
			textY = screenHeight - 60 >> 1;
			drawFramedBox(g, boxX, textY, 123, 60);
			textY += 12;
			if (won)
			{
				lines = BitmapFont.split("\n", bodyFont.wrap("YOU DID IT, PARTNER!\nYou've stopped the train and robbed it's loot", 108));

				for (int line = 0; line < lines.length; ++line)
				{
					bodyFont.draw(g, lines[line], screenWidth - bodyFont.stringWidth(lines[line]) >> 1, textY);
					textY += bodyFont.lineHeight;
				}
			}
			else
			{
				lines = BitmapFont.split("\n", bodyFont.wrap("GAME OVER\nYou died. Press Continue.", 108));

				for (int line = 0; line < lines.length; ++line)
				{
					bodyFont.draw(g, lines[line], screenWidth - bodyFont.stringWidth(lines[line]) >> 1, textY);
					textY += bodyFont.lineHeight;
				}
			}
		}
		else if (state == STATE_PAUSED)
		{
			textY = screenHeight - 60 >> 1;
			drawFramedBox(g, boxX, textY, 123, 60);
			lines = BitmapFont.split("\n", bodyFont.wrap(pausedText, 103));

			for (int line = 0; line < lines.length; ++line)
			{
				bodyFont.draw(g, lines[line], screenWidth - bodyFont.stringWidth(lines[line]) >> 1, textY);
				textY += bodyFont.lineHeight;
			}
		}
	}

	/**
	 * Shrinks the given box by inset on every side and tests inclusive overlap with each pickup in
	 * order. The first overlapping one is applied, removed and reported with true; false means
	 * none touched. A width of 20 with inset 4 leaves a 12 px test box.
	 */
	private boolean collectPickup(int x, int y, int width, int height, int inset)
	{
		int left = x + inset;
		int top = y + inset;
		int boxW = width - 2 * inset;
		int boxH = height - 2 * inset;

		for (int i = 0; i < pickups.size(); ++i)
		{
			Pickup pickup = (Pickup)pickups.elementAt(i);
			// Edges that only touch count as overlap, because both comparisons are inclusive.
			if ((left + boxW >= pickup.x && left <= pickup.x + pickup.w) && (top + boxH >= pickup.y && top <= pickup.y + pickup.h))
			{
				boolean popupShown = false;

				Popup popup;
				for (int n = 0; n < popups.size(); ++n)
				{
					if (((Popup)popups.elementAt(n)).id == pickup.id)
					{
						popupShown = true;
					}
				}

				// The popup appears at Pedro's position, and only if none with this pickup id is
				// already showing.
				if (!popupShown)
				{
					popup = new Popup(pedroX, pedroY, 0, pickup.id);
					popups.addElement(popup);
				}

				// A med kit heals 10 up to maxHealth, so 95 health becomes 100; a money bag adds
				// 100 score.
				switch (pickup.kind)
				{
					case 0:
						health += 10;
						if (health > maxHealth)
						{
							health = maxHealth;
						}

						if (this.debugEnabled)
						{
							System.out.println("pickup " + this.pickupCount + " collected: HEALTH");
						}
						break;
					case 1:
						score += 100;
						if (this.debugEnabled)
						{
							System.out.println("pickup " + this.pickupCount + " collected: KERCHING");
						}
						break;
				}

				pickups.removeElementAt(i);
				return true;
			}
		}

		return false;
	}

	private void spawnPickup(int id, int x, int y)
	{
		int width = 0;
		int height = 0;
		// randomInt(2) picks med kit or money bag with equal chance, and the box takes that
		// image's size for later overlap tests.
		int kind = randomInt(pickupTypes);
		switch (kind)
		{
			case 0:
				width = medKitImage.getWidth();
				height = medKitImage.getHeight();
				break;
			case 1:
				width = moneyBagImage.getWidth();
				height = moneyBagImage.getHeight();
		}
		pickups.addElement(new Pickup(x, y, width, height, kind, id));
	}

	/**
	 * Also moves each pickup by scrollSpeed and pins it 10 px above the roof, so pickups keep pace
	 * with the train only while paint runs, and the spawn y is replaced on the first paint.
	 */
	private void drawPickups(Graphics g)
	{
		for (int i = 0; i < pickups.size(); ++i)
		{
			Pickup pickup = (Pickup)pickups.elementAt(i);
			if (pickup != null)
			{
				switch (pickup.kind)
				{
					case 0:
						pickup.y = groundY - 10;
						pickup.x += scrollSpeed;
						g.drawImage(medKitImage, pickup.x, pickup.y, Graphics.TOP | Graphics.LEFT);
						break;
					case 1:
						pickup.y = groundY - 10;
						pickup.x += scrollSpeed;
						g.drawImage(moneyBagImage, pickup.x, pickup.y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawPopups(Graphics g)
	{
		for (int i = 0; i < popups.size(); ++i)
		{
			Popup popup = (Popup)popups.elementAt(i);
			if (popup != null)
			{
				switch (popup.kind)
				{
					case 0:
						// The popup climbs as its timer falls: timer 7 draws it 1 px above its y,
						// and timer 1 draws it 13 px above.
						g.drawImage(yahooImage, popup.x, popup.y - (15 - 2 * popup.timer), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Each call lowers a popup's timer, moves it with the scroll, and removes it when the timer
	 * reaches 0, seven updates after it appeared.
	 */
	private void updatePopups()
	{
		for (int i = 0; i < popups.size(); ++i)
		{
			Popup popup = (Popup)popups.elementAt(i);
			if (popup != null)
			{
				if (popup.timer > 0)
				{
					--popup.timer;
					popup.x += scrollSpeed;
					if (popup.timer == 0)
					{
						popups.removeElementAt(i);
					}
				}
			}
		}
	}

	/**
	 * Places one enemy at a random spot in its carriage, in world coordinates before any
	 * scrolling. In carriage 0 only the right half is used, keeping enemies away from Pedro's
	 * start. The random bound leaves 5 px at the far end plus Pedro's frame width.
	 */
	private void initEnemy(int index, int carriage)
	{
		System.out.println(enemyTotal + " " + carriage);
		if (carriage == 0)
		{
			enemies[index][ENEMY_X] = (carriageImage.getWidth() >> 1) + randomInt((carriageImage.getWidth() >> 1) - 5 - pedroFrameWidth);
		}
		else
		{
			enemies[index][ENEMY_X] = 5 + randomInt(carriageImage.getWidth() - 10 - pedroFrameWidth);
		}

		// Converts the in-carriage offset to world x: carriage 2 with 100 px carriages adds 200.
		enemies[index][ENEMY_X] += carriage * carriageImage.getWidth();
		// Provisional; drawEnemies sets y from groundY on every paint.
		enemies[index][ENEMY_Y] = screenHeight - carriageImage.getHeight() - 24;
		enemies[index][ENEMY_KIND] = 0;
		enemies[index][ENEMY_HEALTH] = enemyMaxHealth;
		// Derived from x rather than the carriage argument, so both stay in step with the tiling.
		enemies[index][ENEMY_CARRIAGE_INDEX] = enemies[index][ENEMY_X] / carriageImage.getWidth();
		enemies[index][ENEMY_HIT_TIMER] = 0;
		// Half of enemies carry a pickup, dropped when they die.
		enemies[index][ENEMY_HASPICKUP] = randomInt(2);
		if (enemies[index][ENEMY_HASPICKUP] == 1 && this.debugEnabled)
		{
			System.out.println("Enemy " + index + " has a pickup");
		}

		switch (enemies[index][ENEMY_KIND])
		{
			case 0:
				// The enemy image is a two-frame strip, so the hit box is half its width.
				enemies[index][ENEMY_W] = enemyImage.getWidth() >> 1;
				enemies[index][ENEMY_H] = enemyImage.getHeight();
		}
		enemies[index][ENEMY_ACTION] = 0;
		// Inside this call enemyCount has already been incremented by resetGame, so this stores
		// index + 1.
		enemies[index][ENEMY_CARRIAGE] = this.enemyCount;
		enemies[index][ENEMY_DUCKING] = 0;
	}

	/**
	 * Draws every row whose box overlaps the screen. Living enemies draw one half of a two-frame
	 * strip chosen by which side of Pedro they stand on, then a health bar; dead ones draw a
	 * corpse frame.
	 */
	private void drawEnemies(Graphics g)
	{
		for (int i = 0; i < enemyTotal; ++i)
		{
			if (health <= 0)
			{
				enemies[i][ENEMY_HIT_TIMER] = 0;
			}

			// Rows follow the ground each paint, so they move with the bob at phases 4 and 1.
			enemies[i][ENEMY_Y] = groundY - 24;
			if (enemies[i][ENEMY_X] < screenWidth && enemies[i][ENEMY_X] + enemies[i][ENEMY_W] > 0)
			{
				if (enemies[i][ENEMY_HEALTH] > 0)
				{
					// An enemy right of Pedro draws the left half unshifted; one on his left is
					// shifted by half a strip to show the right half, the same half Pedro uses
					// when facing right.
					if (enemies[i][ENEMY_X] > pedroX)
					{
						switch (enemies[i][ENEMY_KIND])
						{
							case 0:
								// The break leaves only the sprite switch, so the health bar is
								// still drawn on blink frames.
								if (enemies[i][ENEMY_HIT_TIMER] > 0 && (frameCount & 1) == 1)
								{
									break;
								}

								// Action 2 shows the firing frame, 1, 3 and 4 the gun frame, and 0
								// the idle or ducking frame.
								if (enemies[i][ENEMY_ACTION] != 1 && enemies[i][ENEMY_ACTION] != 3 && enemies[i][ENEMY_ACTION] != 4)
								{
									if (enemies[i][ENEMY_ACTION] == 2)
									{
										if (this.enemyFireImage != null)
										{
											g.setClip(enemies[i][ENEMY_X] - 10, enemies[i][ENEMY_Y], this.enemyFireImage.getWidth() >> 1, enemies[i][ENEMY_H]);
											g.drawImage(this.enemyFireImage, enemies[i][ENEMY_X] - 10, enemies[i][ENEMY_Y], Graphics.TOP | Graphics.LEFT);
										}
									}
									else if (enemies[i][ENEMY_DUCKING] == 1)
									{
										if (this.enemyDuckImage != null)
										{
											g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y] + 14, this.enemyDuckImage.getWidth() >> 1, this.enemyDuckImage.getHeight());
											g.drawImage(this.enemyDuckImage, enemies[i][ENEMY_X], enemies[i][ENEMY_Y] + 14, Graphics.TOP | Graphics.LEFT);
										}
									}
									else if (this.enemyImage != null)
									{
										g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y], enemies[i][ENEMY_W], enemies[i][ENEMY_H]);
										g.drawImage(this.enemyImage, enemies[i][ENEMY_X], enemies[i][ENEMY_Y], Graphics.TOP | Graphics.LEFT);
									}
								}
								else if (this.enemyGunImage != null)
								{
									g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y], this.enemyGunImage.getWidth() >> 1, enemies[i][ENEMY_H]);
									g.drawImage(this.enemyGunImage, enemies[i][ENEMY_X], enemies[i][ENEMY_Y], Graphics.TOP | Graphics.LEFT);
								}
						}
					}
					else
					{
						switch (enemies[i][ENEMY_KIND])
						{
							case 0:
								if (enemies[i][ENEMY_HIT_TIMER] > 0 && (frameCount & 1) == 1)
								{
									break;
								}

								if (enemies[i][ENEMY_ACTION] != 1 && enemies[i][ENEMY_ACTION] != 3 && enemies[i][ENEMY_ACTION] != 4)
								{
									if (enemies[i][ENEMY_ACTION] == 2)
									{
										if (this.enemyFireImage != null)
										{
											g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y], this.enemyFireImage.getWidth() >> 1, enemies[i][ENEMY_H]);
											g.drawImage(this.enemyFireImage, enemies[i][ENEMY_X] - (this.enemyFireImage.getWidth() >> 1), enemies[i][ENEMY_Y], Graphics.TOP | Graphics.LEFT);
										}
									}
									else if (enemies[i][ENEMY_DUCKING] == 1)
									{
										if (this.enemyDuckImage != null)
										{
											g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y] + 14, this.enemyDuckImage.getWidth() >> 1, this.enemyDuckImage.getHeight());
											g.drawImage(this.enemyDuckImage, enemies[i][ENEMY_X] - (this.enemyDuckImage.getWidth() >> 1), enemies[i][ENEMY_Y] + 14, Graphics.TOP | Graphics.LEFT);
										}
									}
									else if (this.enemyImage != null)
									{
										g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y], enemies[i][ENEMY_W], enemies[i][ENEMY_H]);
										g.drawImage(this.enemyImage, enemies[i][ENEMY_X] - enemies[i][ENEMY_W], enemies[i][ENEMY_Y], Graphics.TOP | Graphics.LEFT);
									}
								}
								else if (this.enemyGunImage != null)
								{
									g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y], this.enemyGunImage.getWidth() >> 1, enemies[i][ENEMY_H]);
									g.drawImage(this.enemyGunImage, enemies[i][ENEMY_X] - (this.enemyGunImage.getWidth() >> 1), enemies[i][ENEMY_Y], Graphics.TOP | Graphics.LEFT);
								}
						}
					}

					g.setClip(0, 0, screenWidth, screenHeight);
					if (this.enemyHealthBarImage != null)
					{
						// Clips the bar to the health fraction: 3 of 4 health shows three quarters
						// of the image width.
						g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y] - 4, this.enemyHealthBarImage.getWidth() * enemies[i][ENEMY_HEALTH] / enemyMaxHealth, this.enemyHealthBarImage.getHeight());
						g.drawImage(this.enemyHealthBarImage, enemies[i][ENEMY_X], enemies[i][ENEMY_Y] - 4, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0);
						g.drawRect(enemies[i][ENEMY_X] - 1, enemies[i][ENEMY_Y] - 5, this.enemyHealthBarImage.getWidth() + 1, this.enemyHealthBarImage.getHeight() + 1);
					}
					else
					{
						g.setColor(0xbe2c1c);
						// Without the bar image, draws a 20 px red bar scaled the same way, so 2
						// of 4 health gives 10 px.
						g.fillRect(enemies[i][ENEMY_X], enemies[i][ENEMY_Y] - 4, 20 * enemies[i][ENEMY_HEALTH] / enemyMaxHealth, 2);
						g.setColor(0);
						g.drawRect(enemies[i][ENEMY_X] - 1, enemies[i][ENEMY_Y] - 5, 21, 3);
					}
				}
				else if (this.enemyDeadImage != null && enemies[i][ENEMY_X] < screenWidth && enemies[i][ENEMY_X] + (this.enemyDeadImage.getWidth() >> 1) > 0)
				{
					g.setClip(enemies[i][ENEMY_X], enemies[i][ENEMY_Y] + 12, this.enemyDeadImage.getWidth() >> 1, 20);
					g.drawImage(this.enemyDeadImage, enemies[i][ENEMY_X] - enemies[i][ENEMY_FACING] * (this.enemyDeadImage.getWidth() >> 1), enemies[i][ENEMY_Y] + 12, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	/**
	 * Gives an on-screen, living, standing enemy a 2% chance per call to fire 4 px per frame
	 * toward Pedro's side. Both rolls are taken on every call that passes the first test.
	 */
	private void tryEnemyShoot(int index)
	{
		if (enemies[index][ENEMY_X] < screenWidth + 3 && enemies[index][ENEMY_X] + enemies[index][ENEMY_W] > 0 && enemies[index][ENEMY_HEALTH] > 0 && enemies[index][ENEMY_DUCKING] == 0)
		{
			int shootRoll = this.randomInt(100);
			int aimRoll = this.randomInt(100);
			if (shootRoll < 2)
			{
				int dx = 4;
				int bulletX = enemies[index][ENEMY_X] + 20;
				int bulletY = enemies[index][ENEMY_Y] + 13;
				boolean aimedHigh = false;
				// When Pedro ducks, one shot in five starts 6 px lower and is flagged aimedHigh;
				// only flagged shots can hit a ducking Pedro.
				if (this.pedroDucking && aimRoll < 20)
				{
					bulletY = enemies[index][ENEMY_Y] + 19;
					aimedHigh = true;
				}

				// Enemies right of Pedro fire leftward from 7 px before their x; others fire
				// rightward from 20 px past it.
				if (enemies[index][ENEMY_X] > this.pedroX)
				{
					dx = -4;
					bulletX = enemies[index][ENEMY_X] - 7;
				}

				Bullet bullet = new Bullet(bulletX, bulletY, dx, 0, false, this.bulletImage.getWidth(), this.bulletImage.getHeight(), aimedHigh);
				this.bullets.addElement(bullet);
				// Starts the gun animation that updateGame counts from 1 to 5.
				enemies[index][ENEMY_ACTION] = 1;
			}
		}
	}

	/**
	 * Moves each bullet by dx while it is strictly between 0 and screenWidth; a bullet at or past
	 * either edge is removed on a later call instead of moving.
	 */
	private void updateBullets()
	{
		for (int i = 0; i < bullets.size(); ++i)
		{
			Bullet bullet = (Bullet)bullets.elementAt(i);
			if (bullet != null)
			{
				if (bullet.x > 0 && bullet.x < screenWidth)
				{
					bullet.x += bullet.dx;
				}
				else
				{
					bullets.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Uses the same inset box and inclusive overlap as collectPickup, but tests only bullets from
	 * the side named by fromPlayer. The first matching bullet is removed and true returned.
	 */
	private boolean hitsBullet(int x, int y, int width, int height, int inset, boolean fromPlayer)
	{
		int left = x + inset;
		int top = y + inset;
		int boxW = width - 2 * inset;
		int boxH = height - 2 * inset;

		for (int i = 0; i < bullets.size(); ++i)
		{
			Bullet bullet = (Bullet)this.bullets.elementAt(i);
			if (bullet != null)
			{
				if (fromPlayer)
				{
					if ((left + boxW >= bullet.x && left <= bullet.x + bullet.w) && (top + boxH >= bullet.y && top <= bullet.y + bullet.h) && bullet.fromPlayer)
					{
						bullets.removeElementAt(i);
						return true;
					}
				}
				else if ((left + boxW >= bullet.x && left <= bullet.x + bullet.w) && (top + boxH >= bullet.y && top <= bullet.y + bullet.h) && !bullet.fromPlayer)
				{
					// low shots pass over a ducking Pedro
					if (!bullet.aimedHigh && this.pedroDucking)
					{
						return false;
					}

					this.bullets.removeElementAt(i);
					return true;
				}
			}
		}

		return false;
	}

	private boolean hitsLever(int x, int y, int width, int height, int inset)
	{
		x += inset;
		y += inset;
		if (x + (width - 2 * inset) >= this.leverBox[this.leverBoxX] && x <= this.leverBox[this.leverBoxX] + this.leverBox[this.leverBoxW] && y + (height - 2 * inset) >= this.leverBox[this.leverBoxY] && y <= this.leverBox[this.leverBoxY] + this.leverBox[this.leverBoxH])
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean hitsBarrier(int x, int y, int width, int height, int inset)
	{
		x += inset;
		y += inset;
		// A ducking Pedro never collides with the barrier, whatever the boxes say.
		if (x + (width - 2 * inset) >= this.barrierDrawX && x <= this.barrierDrawX + this.barrierW && y + (height - 2 * inset) >= this.barrierY && y <= this.barrierY + this.barrierH && !this.pedroDucking)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Slides one carriage 1 px left, in world coordinates, along with enemies behind Pedro that
	 * belong to it or an earlier carriage. Once the carriage's right edge on screen is past -100,
	 * it clears cullPending instead, which ends the calls.
	 */
	private void shiftCarriage(int carriage)
	{
		if (carriageXs[carriage] + carriageImage.getWidth() + scrollOffset >= -100)
		{
			--carriageXs[carriage];

			for (int i = 0; i < enemyTotal; ++i)
			{
				if (enemies[i][ENEMY_X] < pedroX && enemies[i][ENEMY_CARRIAGE_INDEX] <= carriage)
				{
					--enemies[i][ENEMY_X];
				}
			}
		}
		else
		{
			this.cullPending = false;
		}
	}

	/**
	 * Draws bullets whose x is between -5 and screenWidth, exclusive.
	 */
	private void drawBullets(Graphics g)
	{
		for (int i = 0; i < this.bullets.size(); ++i)
		{
			Bullet bullet = (Bullet)bullets.elementAt(i);
			if (bullet != null)
			{
				if (bullet.x < screenWidth && bullet.x > -5)
				{
					g.drawImage(bulletImage, bullet.x, bullet.y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	private void drawPedro(Graphics g)
	{
		// After a win the money sprite replaces every other pose, drawn 9 px left of pedroX.
		if (state == STATE_GAMEOVER && won)
		{
			g.drawImage(pedroMoneyImage, pedroX - 9, pedroY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			if (pedroFacing == 0)
			{
				// During hitCooldown, Pedro is skipped on odd frames, making him blink.
				if (hitCooldown > 0 && (frameCount & 1) == 1)
				{
					return;
				}
				else
				{
					// Facing right, two-frame strips are drawn shifted left by half their width,
					// so the clip exposes the right half.
					if (pedroDucking)
					{
						g.setClip(this.pedroX, this.pedroY + 13, this.pedroDuckImage.getWidth() >> 1, this.pedroDuckImage.getHeight());
						g.drawImage(this.pedroDuckImage, this.pedroX - (this.pedroDuckImage.getWidth() >> 1), this.pedroY + 13, Graphics.TOP | Graphics.LEFT);
					}
					else if (gunState != 1 && gunState != 3 && gunState != 4)
					{
						if (gunState == 2)
						{
							g.setClip(this.pedroX, this.pedroY, pedroFireImage.getWidth() >> 1, this.pedroFireImage.getHeight());
							g.drawImage(this.pedroFireImage, this.pedroX - (this.pedroFireImage.getWidth() >> 1), this.pedroY, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							g.setClip(this.pedroX, this.pedroY, this.pedroFrameWidth, this.pedroRightImage.getHeight());
							// Shifts the strip by walkFrame frames under a one-frame clip: frame 2
							// with 16 px frames draws 32 px left and shows the third frame.
							g.drawImage(this.pedroRightImage, this.pedroX - this.pedroWalkFrame * this.pedroFrameWidth, this.pedroY, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, screenWidth, screenHeight);
						}
					}
					else
					{
						g.setClip(this.pedroX, this.pedroY, this.pedroGunImage.getWidth() >> 1, this.pedroGunImage.getHeight());
						g.drawImage(this.pedroGunImage, this.pedroX - (this.pedroGunImage.getWidth() >> 1), this.pedroY, Graphics.TOP | Graphics.LEFT);
					}

					g.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			else
			{
				if (hitCooldown > 0 && (frameCount & 1) == 1)
				{
					return;
				}

				if (pedroDucking)
				{
					g.setClip(this.pedroX, this.pedroY + 13, this.pedroDuckImage.getWidth() >> 1, this.pedroDuckImage.getHeight());
					// Facing left, the strip is drawn unshifted, so the clip shows its left half.
					g.drawImage(this.pedroDuckImage, this.pedroX, this.pedroY + 13, Graphics.TOP | Graphics.LEFT);
				}
				else if (gunState != 1 && gunState != 3 && gunState != 4)
				{
					if (gunState == 2)
					{
						g.setClip(this.pedroX - 19, this.pedroY, pedroFireImage.getWidth() >> 1, this.pedroFireImage.getHeight());
						g.drawImage(this.pedroFireImage, this.pedroX - 19, this.pedroY, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						g.setClip(this.pedroX, this.pedroY, this.pedroFrameWidth, this.pedroLeftImage.getHeight());
						g.drawImage(this.pedroLeftImage, this.pedroX - this.pedroWalkFrame * this.pedroFrameWidth, this.pedroY, Graphics.TOP | Graphics.LEFT);
					}
				}
				else
				{
					g.setClip(this.pedroX - 6, this.pedroY, this.pedroGunImage.getWidth() >> 1, this.pedroGunImage.getHeight());
					g.drawImage(this.pedroGunImage, this.pedroX - 6, this.pedroY, Graphics.TOP | Graphics.LEFT);
				}

				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	/**
	 * With shadow set, a copy is drawn 1 px right and down first, so the text sits on an offset
	 * shadow.
	 */
	private void drawLeftLabel(Graphics g, String text, boolean shadow)
	{
		if (shadow)
		{
			bodyFont.draw(g, text, 4, screenHeight - bodyFont.lineHeight);
		}

		bodyFont.draw(g, text, 3, screenHeight - bodyFont.lineHeight - 1);
	}

	private void drawRightLabel(Graphics g, String text, boolean shadow)
	{
		if (shadow)
		{
			bodyFont.draw(g, text, screenWidth - bodyFont.stringWidth(text) - 2, screenHeight - bodyFont.lineHeight);
		}

		bodyFont.draw(g, text, screenWidth - bodyFont.stringWidth(text) - 3, screenHeight - bodyFont.lineHeight - 1);
	}

	/**
	 * Paints back to front: sky, mountains, ground, posts and wires, barrier pole, train and
	 * lever, then the gameplay layers and HUD, overlay, and state message. The width and height
	 * arguments size the fills and visibility tests, while clips and HUD use the stored screen
	 * size.
	 */
	public final void paintScene(Graphics g, int width, int height)
	{
		// A cleared frame draws nothing else, so the white flash lasts exactly one paint.
		if (clearScreen)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			clearScreen = false;
		}
		else
		{
			g.setColor(0x83adf7);
			g.fillRect(0, 0, screenWidth, 100);
			// Two side-by-side copies cover the gap as mountainX moves left, and updateGame wraps
			// it to 0 after one full image width.
			g.drawImage(mountainsImage, mountainX, 100 - mountainsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(mountainsImage, mountainX + mountainsImage.getWidth(), 100 - mountainsImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setColor(0xd7b67b);
			g.fillRect(0, 100, width, height - 100);
			if (state != STATE_INFO)
			{
				// Two wire spans hang from the post tops; each span starts after a post and the
				// second sits one wire width plus 14 px later.
				g.drawImage(wireImage, postX + postWidth, height - postHeight + 10, Graphics.TOP | Graphics.LEFT);
				g.drawImage(wireImage, postX + wireImage.getWidth() + 14, height - postHeight + 10, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x39271e);
				g.fillRect(postX, screenHeight - postHeight, postWidth, postHeight + 5);
				g.fillRect(postX + postWidth + wireImage.getWidth(), screenHeight - postHeight, postWidth, postHeight + 5);
			}

			if (barrierVisible)
			{
				g.setColor(0x43352f);
				// The pole is drawn at barrierX, two lines then a 2 px strip, while the barrier
				// image itself is drawn later at barrierX + 2.
				g.drawLine(barrierX, screenHeight - barrierPoleHeight, barrierX, screenHeight);
				g.setColor(0x544139);
				g.drawLine(barrierX + 1, screenHeight - barrierPoleHeight, barrierX + 1, screenHeight);
				g.setColor(0x6d5247);
				g.fillRect(barrierX + 2, screenHeight - barrierPoleHeight, 2, barrierPoleHeight);
			}

			// the train bobs down for this frame
			if (bobPhase == 4 || bobPhase == 1)
			{
				++groundY;
			}

			if (state != STATE_INFO)
			{
				for (int i = 0; i < carriageXs.length; ++i)
				{
					// The last carriage entry is the engine, drawn 22 px above the roof line and
					// carrying the lever 15 px in from its left edge.
					if (i == carriageXs.length - 1)
					{
						// The engine is drawn if its left edge or its right edge lies within the
						// screen width.
						if (carriageXs[i] + scrollOffset <= width && carriageXs[i] + scrollOffset >= 0 || carriageXs[i] + scrollOffset + engineImage.getWidth() >= 0 && carriageXs[i] + scrollOffset + engineImage.getWidth() <= width)
						{
							g.drawImage(engineImage, carriageXs[i] + scrollOffset, groundY - 22, Graphics.TOP | Graphics.LEFT);
						}

						// Updated every gameplay paint even when the engine is off screen, so the
						// pointer and hitsLever follow it.
						leverBox[leverBoxX] = carriageXs[i] + scrollOffset + 15;
						if (leverBox[leverBoxX] <= width && leverBox[leverBoxX] + leverBox[leverBoxW] >= 0)
						{
							// The lever strip has three frames, so the clip keeps exactly one.
							int frameWidth = leverImage.getWidth() / 3;
							g.setColor(0);
							g.setClip(leverBox[leverBoxX], leverBox[leverBoxY], frameWidth, leverBox[leverBoxH]);
							// With the TOP | RIGHT anchor, the strip's left edge lands at leverX -
							// frame * frameWidth and the clip shows only that frame. For example,
							// frame 2 moves the strip two frames left and exposes its third frame.
							g.drawImage(leverImage, leverBox[leverBoxX] - leverBox[leverFrame] * frameWidth + leverImage.getWidth(), leverBox[leverBoxY], Graphics.TOP | Graphics.RIGHT);
							g.setClip(0, 0, this.screenWidth, this.screenHeight);
						}
					}
					else if (carriageXs[i] + scrollOffset >= 0 && carriageXs[i] + scrollOffset <= width || carriageXs[i] + scrollOffset + carriageImage.getWidth() / 2 >= 0 && carriageXs[i] + scrollOffset + carriageImage.getWidth() / 2 <= width || carriageXs[i] + scrollOffset + carriageImage.getWidth() >= 0 && carriageXs[i] + scrollOffset + carriageImage.getWidth() <= width)
					{
						g.drawImage(carriageImage, carriageXs[i] + scrollOffset, groundY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// Only INFO, GAMEPLAY and GAMEOVER show gameplay layers; OVER and PAUSED show the
			// background and train under their message.
			if (state == STATE_INFO)
			{
				drawLeftLabel(g, menuLabel, false);
			}
			else if (state != STATE_GAMEPLAY && state != STATE_GAMEOVER)
			{
				if (state == STATE_OVER)
				{
					drawRightLabel(g, continueLabel, false);
				}
			}
			else
			{
				// The pointer x is the lever x plus half the pointer width, and it is drawn only
				// while that x is strictly inside the screen.
				this.hand[this.handX] = this.leverBox[this.leverBoxX] + (this.hand[this.handW] >> 1);
				if (this.hand[this.handX] > 0 && this.hand[this.handX] < screenWidth)
				{
					// Draws 55 px above the roof line, plus the 0 to 4 bob and handOffset.
					g.drawImage(this.handImage, this.hand[this.handX], this.hand[this.handY] + this.groundY - 55 + this.handOffset, Graphics.TOP | Graphics.LEFT);
				}

				// Jump arc: the key sets jumpStep to 9, and updateGame lowers it before each
				// paint. Pedro therefore rises 8+7+...+1 = 36 px, falls back by 1..8 = 36 px, and
				// lands on groundY - 24 again.
				if (jumpDirection != 0)
				{
					if (jumpDirection == 1)
					{
						pedroY -= this.jumpStep;
					}
					else
					{
						pedroY += this.jumpStep;
					}
				}
				else
				{
					pedroY = this.groundY - 24;
				}

				// Enemies, pickups, Pedro, barrier, bullets and popups are drawn in that order, so
				// later layers overlap earlier ones.
				drawEnemies(g);
				drawPickups(g);
				if (health > 0)
				{
					drawPedro(g);
				}

				if (this.barrierVisible)
				{
					this.barrierDrawX = this.barrierX + 2;
					g.drawImage(this.barrierImage, this.barrierDrawX, this.barrierY, Graphics.TOP | Graphics.LEFT);
				}

				drawBullets(g);
				drawPopups(g);
				g.drawImage(this.topbarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(this.healthFrameImage, 48, 1, Graphics.TOP | Graphics.LEFT);
				// Clips the bar to the health fraction: 70 of 100 health shows 70% of the image.
				g.setClip(48, 1, this.healthBarImage.getWidth() * health / maxHealth, this.healthBarImage.getHeight());
				g.drawImage(this.healthBarImage, 48, 1, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				bodyFont.draw(g, "Health ", 10, 2);
				// During a reload the ammo counter is hidden on odd frames.
				if (reloadTimer <= 0 || (frameCount & 1) != 1)
				{
					g.drawImage(this.bulletUiImage, screenWidth - (this.bulletUiImage.getWidth() + 20), screenHeight - 10, Graphics.TOP | Graphics.LEFT);
					bodyFont.draw(g, "x" + bulletsLeft, screenWidth - 20, screenHeight - 12);
				}

				if (state == STATE_GAMEPLAY)
				{
					// Shows the reload text while reloadTimer is nonzero, except on frames 1, 16,
					// 31 and so on, where (frameCount - 1) % 15 is 0.
					if ((reloadTimer <= 0 || (frameCount - 1) % 15 != 0) && reloadTimer != 0)
					{
						bodyFont.draw(g, "Reloading Gun...", screenWidth - bodyFont.stringWidth("Reloading Gun..."), screenHeight - 12 - bodyFont.lineHeight);
					}

					// Reduces to barrierVisible with frameCount % 3 nonzero, so the warning shows
					// two frames in three.
					if ((!this.barrierVisible || frameCount % 3 != 0) && barrierVisible)
					{
						titleFont.draw(g, "Duck!!!", screenWidth - titleFont.stringWidth("Duck!!!") >> 1, screenHeight - titleFont.lineHeight >> 1);
					}
				}

				if (state == STATE_GAMEPLAY)
				{
					drawLeftLabel(g, menuLabel, false);
				}
				else if (state == STATE_GAMEOVER)
				{
					drawRightLabel(g, continueLabel, false);
				}
			}

			// While overlayTimer is above 0, the image shifts by +1 and -1 on alternate frames
			// before halving.
			if (showOverlay)
			{
				int shake = 0;
				if (overlayTimer > 0)
				{
					if ((overlayTimer & 1) == 1)
					{
						shake = 1;
					}
					else
					{
						shake = -1;
					}
				}

				if (overlayType == 3)
				{
					// The shift binds last, so the x is (shake + width - image width) / 2,
					// centred; the y sits 20 px above centre.
					g.drawImage(yeehawImage, shake + width - yeehawImage.getWidth() >> 1, (height - yeehawImage.getHeight() >> 1) - 20, Graphics.TOP | Graphics.LEFT);
				}
				else if (overlayType == 4)
				{
					g.drawImage(darnitImage, shake + width - darnitImage.getWidth() >> 1, (height - darnitImage.getHeight() >> 1) - 20, Graphics.TOP | Graphics.LEFT);
				}
			}

			drawStateMessage(g);
			// Undoes the bob, so updateGame and the next paint start from the true roof line.
			if (bobPhase == 4 || bobPhase == 1)
			{
				--groundY;
			}

		}
	}

	/**
	 * Enters the lose ending: health is floored at 0, music stops, and the overlay and white flash
	 * are triggered with a 12-frame shake.
	 */
	private void onPedroDied()
	{
		health = 0;
		state = STATE_GAMEOVER;
		soundPlayer.stop();
		won = false;
		showOverlay = true;
		clearScreen = true;
		overlayTimer = 12;
	}

	/**
	 * Steps one frame in a fixed order: overlay timer, braking, bob, background scroll, walking
	 * and jump, bullets and popups, odd-frame timers, enemies, hits on Pedro, odd-frame pickups,
	 * lever and barrier checks, carriage shifting, then the pointer bob.
	 */
	public final void updateGame(int frame)
	{
		frameCount = frame;
		// The overlay timer runs in every state, so the end shake counts down after gameplay
		// stops.
		if (overlayTimer > -30)
		{
			--overlayTimer;
			if (showOverlay)
			{
				if (won)
				{
					overlayType = 3;
				}
				else
				{
					overlayType = 4;
				}
			}
		}

		// Once either ending shows its overlay, the world freezes.
		if (state == STATE_GAMEPLAY && !showOverlay)
		{
			if (trainStopped)
			{
				won = true;
				// the brake slows the train down step by step
				if (frame % stopStepInterval == 0)
				{
					// From speed 6, the first step gives 4, lever frame 1, mountains 1. The next,
					// at a multiple of 70, gives 2, mountains 0, frame 2. The third, at a multiple
					// of 90, gives 0 and ends the game as a win.
					++score;
					stopStepInterval += 20;
					if (trainSpeed > 0)
					{
						trainSpeed -= 2;
					}

					leverBox[leverFrame] = 1;
					if (trainSpeed <= 4)
					{
						--mountainSpeed;
						leverBox[leverFrame] = 1;
					}

					if (trainSpeed <= 2)
					{
						leverBox[leverFrame] = 2;
					}

					if (trainSpeed == 0)
					{
						mountainSpeed = 0;
						trainSpeed = 0;
						leverBox[leverFrame] = 2;
						state = STATE_GAMEOVER;
						soundPlayer.stop();
						showOverlay = true;
						clearScreen = true;
						overlayTimer = 12;
						if (debugEnabled)
						{
							System.out.println("TRAIN STOPPED");
						}
					}
				}
			}

			// Uses the current braking interval, so bobs also come further apart once braking
			// begins.
			if (frame % stopStepInterval == 0)
			{
				bobPhase = 4;
			}
			else if (bobPhase > 0)
			{
				--bobPhase;
			}

			postX -= trainSpeed;
			// The posts repeat every postWidth + wire width, matching the posts drawn in
			// paintScene, so wrapping to 0 shows no jump.
			if (postX <= -(postWidth + wireImage.getWidth()))
			{
				postX = 0;
			}

			if (barrierVisible)
			{
				barrierX -= barrierSpeed;
				// The barrier disappears once it is 13 px past the left edge, and barrierX is
				// parked at 0 until a new one spawns.
				if (barrierX <= -13)
				{
					barrierX = 0;
					barrierVisible = false;
				}
			}

			mountainX -= mountainSpeed;
			if (mountainX <= -mountainsImage.getWidth())
			{
				mountainX = 0;
			}

			// Walking right at -2 per frame moves scrollOffset down and trainDistance up by 2 each
			// frame; the clamp below stops scrollOffset going above 0.
			scrollOffset += scrollSpeed;
			trainDistance -= scrollSpeed;
			carriageIndex = trainDistance / carriageImage.getWidth();
			carriageRemainder = trainDistance % carriageImage.getWidth();
			if (scrollOffset > 0)
			{
				scrollOffset = 0;
			}

			if (jumpDirection != 0)
			{
				// Rising counts jumpStep down from 9 to 0, then falling counts it back up to 9,
				// where the jump ends; paint applies each step to pedroY.
				if (jumpDirection == 1)
				{
					--jumpStep;
					if (jumpStep == 0)
					{
						jumpDirection = 2;
					}
				}
				else
				{
					++jumpStep;
					if (jumpStep == jumpMaxSteps)
					{
						jumpDirection = 0;
						jumpStep = 0;
					}
				}
			}
			else
			{
				pedroY = groundY - 24;
			}

			if (bullets.size() > 0)
			{
				updateBullets();
			}

			if (popups.size() > 0)
			{
				updatePopups();
			}

			// These timers run on odd frames only, at half the frame rate.
			if ((frame & 1) == 1)
			{
				if (gunState > 0)
				{
					++gunState;
				}

				if (gunState == 5)
				{
					gunState = 0;
				}

				if (hitCooldown > 0)
				{
					--hitCooldown;
					// A hit also halts walking until the cooldown ends, even if the key stays
					// held.
					scrollSpeed = 0;
				}

				if (reloadTimer > 0)
				{
					--reloadTimer;
					if (bulletsLeft < maxBullets)
					{
						// On odd frames 11, 21, 31 and so on, one round returns; the timer is
						// cleared early once the gun is full.
						if ((frame - 1) % 10 == 0)
						{
							++bulletsLeft;
						}
					}
					else
					{
						reloadTimer = 0;
					}
				}

				// While the gun is empty, this keeps resetting the reload timer to its full length
				// until the first round returns.
				if (bulletsLeft == 0)
				{
					if (debugEnabled)
					{
						System.out.println("CLICK: start reloading");
					}

					reloadTimer = reloadTime;
				}

				if (scrollSpeed != 0)
				{
					++pedroWalkFrame;
					pedroCarriageX -= scrollSpeed;
					// Within the first 4 px of a carriage other than the engine, pedroCarriageX is
					// reset and the carriage behind is marked for shifting, so walking left cannot
					// reach it.
					if (carriageRemainder >= 0 && carriageRemainder <= 3 && carriageIndex < carriageCount - 1)
					{
						pedroCarriageX = 0;
						if (pedroCarriageX == 0)
						{
							cullPending = true;
						}
					}

					// A leftward walk stops at the start of the carriage and leaves Pedro facing
					// left.
					if (pedroCarriageX == 0 && scrollSpeed == 2)
					{
						scrollSpeed = 0;
						pedroFacing = 1;
					}

					// On the engine carriage, a rightward walk stops when pedroCarriageX is 0 and
					// leaves Pedro facing right.
					if (carriageIndex == carriageCount - 1 && pedroCarriageX == 0 && scrollSpeed == -2)
					{
						scrollSpeed = 0;
						pedroFacing = 0;
					}

					if (pedroWalkFrame == 4)
					{
						pedroWalkFrame = 0;
					}
				}
			}

			for (int i = 0; i < enemyTotal; ++i)
			{
				// Enemy x shifts with the scroll, keeping enemies fixed to the moving train.
				enemies[i][ENEMY_X] += scrollSpeed;
				if (enemies[i][ENEMY_ACTION] > 0)
				{
					// Counts a shooting enemy through actions 2, 3 and 4 to 5, which wraps to 0.
					++enemies[i][ENEMY_ACTION];
				}

				if (enemies[i][ENEMY_ACTION] == 5)
				{
					enemies[i][ENEMY_ACTION] = 0;
				}

				// Player and enemy shots share one list, and passing true matches only player
				// shots. Ducking enemies cannot be hit, and rows left with health 0 are skipped.
				if (enemies[i][ENEMY_HEALTH] > 0 && enemies[i][ENEMY_DUCKING] == 0 && bullets.size() > 0 && hitsBullet(enemies[i][ENEMY_X], enemies[i][ENEMY_Y], enemies[i][ENEMY_W], enemies[i][ENEMY_H], 0, true))
				{
					if (debugEnabled)
					{
						System.out.println("ENEMY " + i + ": ARGH");
					}

					// With enemyMaxHealth 4 and hitDamage 1, four hits kill; each hit sets a
					// 25-frame blink.
					enemies[i][ENEMY_HIT_TIMER] = 25;
					enemies[i][ENEMY_HEALTH] -= hitDamage;
					// Only the exact step to 0 scores 30 and may drop a pickup at the enemy's x;
					// later frames skip rows at 0.
					if (enemies[i][ENEMY_HEALTH] == 0)
					{
						score += 30;
						if (enemies[i][ENEMY_HASPICKUP] == 1)
						{
							this.randomInt(1);
							this.spawnPickup(this.pickupCount++, enemies[i][ENEMY_X], this.groundY - 22);
						}

						// The dead frame follows which side of Pedro the enemy was on when killed.
						if (enemies[i][ENEMY_X] > pedroX)
						{
							if (debugEnabled)
							{
								System.out.println("enemy died facing LEFT");
							}

							enemies[i][ENEMY_FACING] = 0;
						}
						else
						{
							if (debugEnabled)
							{
								System.out.println("enemy died facing RIGHT");
							}

							enemies[i][ENEMY_FACING] = 1;
						}
					}
				}

				// All enemies duck while a barrier is on screen and stand again once it leaves.
				if (barrierVisible)
				{
					enemies[i][ENEMY_DUCKING] = 1;
				}
				else
				{
					enemies[i][ENEMY_DUCKING] = 0;
				}

				if (enemies[i][ENEMY_HIT_TIMER] > 0)
				{
					--enemies[i][ENEMY_HIT_TIMER];
				}

				if (health <= 0)
				{
					enemies[i][ENEMY_HIT_TIMER] = 0;
				}

				// No enemy fires while Pedro is dead or a barrier is showing.
				if (health > 0 && !barrierVisible)
				{
					tryEnemyShoot(i);
				}
			}

			// Pedro's box is his frame width minus 4 px, even while ducking; the aimedHigh check
			// inside hitsBullet decides whether a duck avoids the shot.
			if (bullets.size() > 0 && hitCooldown == 0 && hitsBullet(pedroX, pedroY, this.pedroFrameWidth - 4, this.pedroLeftImage.getHeight(), 0, false))
			{
				if (debugEnabled)
				{
					System.out.println("Pedro: OUCH");
				}

				hitCooldown = 15;
				// Each bullet or barrier hit costs 10, so ten hits from full health end the run.
				health -= 10;
				if (health <= 0)
				{
					onPedroDied();
				}
			}

			if ((frame & 1) == 1)
			{
				if (pedroDucking)
				{
					// A ducking Pedro collects with a box that starts 13 px lower, matching the
					// duck sprite.
					collectPickup(pedroX, pedroY + 13, pedroDuckImage.getWidth() >> 1, pedroDuckImage.getHeight(), 2);
				}
				else
				{
					collectPickup(pedroX, pedroY, pedroFrameWidth - 4, pedroLeftImage.getHeight(), 4);
				}

				// The lever only counts while Pedro is on the engine carriage.
				if (carriageIndex == carriageCount - 1 && hitsLever(pedroX, pedroY, pedroFrameWidth, pedroLeftImage.getHeight(), 0))
				{
					trainStopped = true;
				}

				// About one odd frame in a hundred starts a barrier, never on the engine. On the
				// carriage before the engine it starts only while pedroX is below 60.
				if (!barrierVisible && !trainStopped && carriageIndex != carriageCount - 1 && (frame & 1) == 1 && randomInt(100) == 0)
				{
					if (carriageIndex < carriageCount - 2)
					{
						barrierVisible = true;
					}
					else if (carriageIndex == carriageCount - 2 && pedroX < 60)
					{
						barrierVisible = true;
					}

					barrierX = screenWidth + 60;
				}

				// A barrier hit uses the same cooldown and damage as a bullet, with a 2 px inset
				// box.
				if (barrierVisible && hitCooldown == 0 && hitsBarrier(pedroX, pedroY, pedroFrameWidth - 2, pedroLeftImage.getHeight(), 2))
				{
					if (debugEnabled)
					{
						System.out.println("Pedro: OUCH barrier");
					}

					hitCooldown = 15;
					health -= 10;
					if (health <= 0)
					{
						onPedroDied();
					}
				}
			}

			// Shifts the carriage Pedro just left each frame until shiftCarriage clears the flag.
			if (cullPending && carriageIndex > 0)
			{
				shiftCarriage(carriageIndex - 1);
			}

			// The pointer bobs only while gameplay runs, the lever is untouched, and the pointer
			// is on screen.
			if (!trainStopped && state == STATE_GAMEPLAY && this.hand[this.handX] > 0 && this.hand[this.handX] < screenWidth)
			{
				if (handRising)
				{
					++this.hand[this.handY];
					if (this.hand[this.handY] == 4)
					{
						this.handRising = false;
					}
				}
				else
				{
					--this.hand[this.handY];
					if (this.hand[this.handY] == 0)
					{
						this.handRising = true;
					}
				}
			}
		}
	}

	/**
	 * Returns a value from 0 to max - 1 for positive max. Java's remainder keeps the sign of
	 * nextInt, so Math.abs folds negatives: -7 with max 5 gives -2, then 2. A max of 0 returns 0
	 * instead of dividing by zero.
	 */
	private int randomInt(int max)
	{
		if (max == 0)
		{
			System.out.println("Sanity check " + max);
			return 0;
		}
		else
		{
			if (random == null)
			{
				random = new Random();
			}

			return Math.abs(random.nextInt() % max);
		}
	}

	/**
	 * True when keyCode equals any entry of menuKeyCodes.
	 */
	private boolean isMenuKey(int keyCode)
	{
		for (int i = 0; i < menuKeyCodes.length; ++i)
		{
			if (keyCode == menuKeyCodes[i])
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True when keyCode equals any entry of continueKeyCodes.
	 */
	private boolean isContinueKey(int keyCode)
	{
		for (int i = 0; i < continueKeyCodes.length; ++i)
		{
			if (keyCode == continueKeyCodes[i])
			{
				return true;
			}
		}

		return false;
	}

	public final void onStart()
	{
		System.out.println("Thread started.");
	}

	/**
	 * Pauses only a running, unpaused game, saving STATE_GAMEPLAY to restore and stopping the
	 * music.
	 */
	public final void onStop()
	{
		System.out.println("Thread stopped.");
		if (this.state == this.STATE_GAMEPLAY && !this.paused)
		{
			this.paused = true;
			this.previousState = this.state;
			this.state = this.STATE_PAUSED;
			this.soundPlayer.stop();
		}

	}

	/**
	 * Keys match by digit code or game action, for example 6 or RIGHT. The tests run right, left,
	 * jump (2/UP), duck (8/DOWN), fire (5/FIRE), and the first match wins.
	 */
	public final void keyPressed(int keyCode)
	{

		// A key code of 0 is ignored before any other test.
		if (keyCode == 0)
		{
			return;
		}
		else
		{
			// The menu key leaves the game only from INFO or GAMEPLAY, stopping the thread before
			// closing the canvas; in other states it does nothing.
			if (isMenuKey(keyCode))
			{
				if (state == STATE_INFO || state == STATE_GAMEPLAY)
				{
					stopThread();
					this.owner.closeGameCanvas();
				}

			}
			else if (isContinueKey(keyCode))
			{
				// During play the continue key starts a reload unless the gun is already full.
				if (state == STATE_GAMEPLAY)
				{
					if (bulletsLeft < maxBullets)
					{
						reloadTimer = reloadTime;
					}
				}
				else if (state == STATE_GAMEOVER)
				{
					// The first continue after an ending hides the overlay and shows the end
					// message.
					state = STATE_OVER;
					showOverlay = false;
				}
				else if (state == STATE_OVER)
				{
					// The second continue reports the outcome and closes the canvas.
					listener.onResult(won);
					owner.closeGameCanvas();
				}

			}
			else if (state == STATE_PAUSED)
			{
				// While paused, only key 5 resumes: it restores the saved state, restarts the
				// music if sound is on, and restarts the thread.
				if (keyCode == KEY_NUM5)
				{
					state = previousState;
					paused = false;

					if (owner.soundOn)
					{
						soundPlayer.play(gameMusic[0], gameMusic[1], -1);
					}
					startThread();
				}
			}
			else if (state == STATE_INFO)
			{

				// Any other key on the info screen starts a run: images load, everything resets,
				// and the thread starts.
				loadGameImages();
				resetGame();
				state = STATE_GAMEPLAY;
				pickupCount = 0;

				if (owner.soundOn)
				{
					soundPlayer.play(gameMusic[0], gameMusic[1], -1);
				}
				startThread();

			}
			else
			{
				// Each test accepts either the digit key or the game action, so both keypads work.
				int gameAction = this.getGameAction(keyCode);
				if (keyCode != KEY_NUM6 && gameAction != RIGHT)
				{
					if (keyCode != KEY_NUM4 && gameAction != LEFT)
					{
						if (keyCode != KEY_NUM2 && gameAction != UP)
						{
							if (keyCode != KEY_NUM8 && gameAction != DOWN)
							{
								if (keyCode != KEY_NUM5 && gameAction != FIRE)
								{
									if (keyCode == KEY_STAR && this.debugEnabled)
									{
										System.out.println("PedroCarriageX " + this.pedroCarriageX);
									}
								}
								else
								{
									// fire
									if (this.state == STATE_GAMEPLAY && !this.pedroDucking && this.bulletsLeft > 0 && this.reloadTimer == 0)
									{
										// Firing needs a standing Pedro, ammo and no reload. The
										// shot moves 5 px per frame from 20 px right of pedroX, or
										// 7 px left of it when facing left.
										gunState = 1;
										int dx = 5;
										int bulletX = this.pedroX + 20;
										int bulletY = this.pedroY + 13;
										if (this.pedroFacing != 0)
										{
											dx = -5;
											bulletX = this.pedroX - 7;
										}

										Bullet bullet = new Bullet(bulletX, bulletY, dx, 0, true, this.bulletImage.getWidth(), this.bulletImage.getHeight(), false);
										this.bullets.addElement(bullet);
										if (this.bulletsLeft > 0)
										{
											--this.bulletsLeft;
										}
									}

								}
							}
							else
							{
								// duck
								if (this.state == STATE_GAMEPLAY && this.jumpDirection == 0 && !this.trainStopped)
								{
									// Ducking cannot start mid-jump or after the lever, and it
									// stops any walk.
									pedroDucking = true;
									scrollSpeed = 0;
								}

							}
						}
						else
						{
							// jump
							if (this.state == STATE_GAMEPLAY && !this.pedroDucking && !this.trainStopped && jumpDirection == 0)
							{
								// Starts the rise at full step, so the first update moves Pedro up
								// 8 px.
								jumpStep = jumpMaxSteps;
								jumpDirection = 1;
							}

						}
					}
					else
					{
						// walk left
						if (this.state == STATE_GAMEPLAY && !this.pedroDucking && !this.trainStopped && pedroCarriageX > 0)
						{
							// Walking left is refused until Pedro has moved into the current
							// carriage, which is what keeps him from backing into the one behind.
							scrollSpeed = 2;
							pedroFacing = 1;
						}

					}
				}
				else
				{
					// walk right
					if (state == STATE_GAMEPLAY && !pedroDucking && !trainStopped)
					{
						// Walking right has no position limit here; updateGame stops it on the
						// engine.
						scrollSpeed = -2;
						pedroFacing = 0;
					}

				}
			}
		}
	}

	/**
	 * Runs in every state: releasing a walk key stops walking and resets the walk frame, and
	 * releasing the duck key stands Pedro up.
	 */
	public final void keyReleased(int keyCode)
	{
		int gameAction = this.getGameAction(keyCode);
		if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || gameAction == LEFT || gameAction == RIGHT)
		{
			scrollSpeed = 0;
			pedroWalkFrame = 0;
		}

		if (keyCode == KEY_NUM8 || gameAction == DOWN)
		{
			pedroDucking = false;
		}

	}

	// pickup lying on the carriage roof
	private class Pickup
	{
		public int x;
		public int y;
		public int w;
		public int h;
		public int kind;
		public int id;

		/**
		 * The box is tested by collectPickup, and kind selects the image and the effect.
		 */
		Pickup(int x, int y, int w, int h, int kind, int id)
		{
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.kind = kind;
			this.id = id;
		}
	}

	// a shot in flight, Pedro's or an enemy's
	private class Bullet
	{
		public int x;
		public int y;
		public int dx;
		public int dy;
		public boolean fromPlayer;
		public int w;
		public int h;
		/**
		 * Set only on enemy shots fired low at a ducking Pedro; player shots are created with
		 * false.
		 */
		public boolean aimedHigh;

		Bullet(int x, int y, int dx, int dy, boolean fromPlayer, int w, int h, boolean aimedHigh)
		{
			this.x = x;
			this.y = y;
			this.dx = dx;
			this.dy = dy;
			this.fromPlayer = fromPlayer;
			this.w = w;
			this.h = h;
			this.aimedHigh = aimedHigh;
		}
	}

	// a message rising over a collected pickup
	private class Popup
	{
		public int x;
		public int y;
		public int kind;
		public int id;
		/**
		 * Counts down once per update, setting how high the popup rises and when it is removed.
		 */
		public int timer = 7;

		Popup(int x, int y, int kind, int id)
		{
			this.x = x;
			this.y = y;
			this.kind = kind;
			this.id = id;
		}
	}
}
