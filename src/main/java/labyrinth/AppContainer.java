package labyrinth;

import android.content.Context;

import labyrinth.screen.level.LevelPackManager;

/**
 * Process-wide state shared by the screens: the display and board sizes that the start screen
 * measures, the game's frame timing, the settings flags and the level pack manager with its
 * resource ids.
 */
public final class AppContainer {
	/** Salt for the licence policy's obfuscator. */
	public static final byte[] SALT = new byte[] { 46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

	/** The display in pixels, width the shorter side, with the board's rectangle in it. */
	public static int screenWidth;
	public static int screenHeight;
	/** The board, fitted 2:3 into the display: the game's viewport. */
	public static int viewportWidth;
	public static int viewportHeight;
	public static int viewportX;
	public static int viewportY;
	public static float density;
	public static int offsetX;
	public static int offsetY;
	public static int boardWidth;
	public static int boardHeight;
	/** Pixels per board unit; the board is 320 units wide. */
	public static float scale;
	/** The power-of-two size that holds the board. */
	public static int powerOfTwoWidth;
	public static int powerOfTwoHeight;

	public static long frameTime;
	public static long lastFrameTime;

	/** Settings was opened from a game. */
	public static boolean settingsOpened;
	/** The level list starts the game again when it resumes. */
	public static boolean pendingGameLaunch;

	private static LevelPackManager levelPackManager;
	private static ResourceIdSet resourceIds;

	private AppContainer() {
	}

	public static LevelPackManager getLevelPackManager(final Context context) {
		return levelPackManager;
	}

	public static void setLevelPackManager(final LevelPackManager manager) {
		levelPackManager = manager;
		resourceIds = manager.createResourceIds();
	}

	public static ResourceIdSet getResourceIds() {
		return resourceIds;
	}
}
