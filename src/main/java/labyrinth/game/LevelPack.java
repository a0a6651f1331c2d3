package labyrinth.game;

/**
 * The level pack being played: the one the level list selected, with the player's progress in it.
 */
public final class LevelPack {
	private static labyrinth.screen.level.LevelPack selected;
	private static int currentLevel;
	private static int completedLevels;

	private LevelPack() {
	}

	public static void setSelected(final labyrinth.screen.level.LevelPack pack) {
		selected = pack;
		currentLevel = pack.getCurrent();
		completedLevels = pack.getCompleted();
	}

	public static String getName() {
		return selected.getName();
	}

	public static String getFileName() {
		return selected.getFileName();
	}

	public static int getLevelCount() {
		return selected.getNumberOfLevels();
	}

	/** The level to play next. */
	public static int getCurrent() {
		return currentLevel;
	}

	public static void setCurrentLevel(final int level) {
		currentLevel = level;
	}

	public static int getCompletedLevels() {
		return completedLevels;
	}

	public static void setCompletedLevels(final int completed) {
		completedLevels = completed;
	}
}
