package labyrinth.game.listener;

/** What the ball's physics tells the rest of the game as it happens. */
public interface GameEventListener {
	/** The ball hit a wall with the given strength, from 0 upwards. */
	void playHitSound(float strength);

	/** The ball fell into a hole that is not the goal. */
	void onWrongHole();

	/** The rolling ball's sound: its volume (0 when still) and playback rate. */
	void updateRollSound(float volume, float rate);

	/** A level is being loaded. */
	void onLevelLoading();
}
