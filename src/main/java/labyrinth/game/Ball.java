package labyrinth.game;

import android.content.Context;

/**
 * The ball of one LevelPhysics: where it is and what it is doing. While it is not active it waits:
 * falling into the hole fallHoleIndex, or fading in at the start, since stateChangeTime.
 */
public final class Ball {
	public final Vector2 position = new Vector2();
	public float radius = 13f;
	public boolean inHole;
	public boolean rolling;
	public boolean active;
	public long stateChangeTime;
	public int fallHoleIndex = -1;

	public Ball(final Context context, final LevelPhysics physics) {
	}

	/** Puts the ball at rest, about to fade in at the start from the given time. */
	public void reset(final boolean cleanWalls, final boolean cleanHoles, final long time, final int sideMask) {
		active = false;
		rolling = false;
		fallHoleIndex = -1;
		stateChangeTime = time;
	}
}
