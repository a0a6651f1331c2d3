package labyrinth.game;

import android.content.Context;
import android.graphics.Rect;

import labyrinth.game.listener.SoundEventListener;

/**
 * The game of one GameActivity: the current level of the selected pack and its ball's progress.
 * update() advances it and answers 0 while playing, 1 when the ball or a level starts again, 2
 * when the goal is reached and 3 when that was the pack's last level.
 */
public final class GameState {
	/** How long the fall into a wrong hole is shown, in ms. */
	private static final long FALL_TIME = 300;
	/** How long the ball fades in at the start, in ms. */
	private static final long FADE_TIME = 1500;

	private static GameState instance;

	private final Context container;
	final SoundEventListener sounds;
	final LevelPhysics physics;
	/** What draws the frames, for the dirty rectangle. */
	Renderer renderer;
	private int level;
	private boolean paused;
	private boolean levelPending;
	/** When the ball last started, for the level's elapsed time. */
	private long startTime;

	private GameState(final Context container) {
		this.container = container;
		sounds = new SoundEventListener(container);
		physics = new LevelPhysics(container, sounds);
	}

	public static synchronized GameState getInstance(final Context container) {
		if (instance == null || instance.container != container) {
			instance = new GameState(container);
		}
		return instance;
	}

	/** Loads a level of the selected pack, with the ball at its start. */
	void loadLevel(final int index) {
		level = index;
		physics.levelIndex = index;
		physics.loadLevel(index);
		startTime = System.currentTimeMillis();
		setLastUpdateTime(startTime);
		physics.reset(false, false, 0);
		if (renderer != null) {
			renderer.invalidate();
		}
	}

	public synchronized int update(final long dt) {
		if (paused) {
			return 0;
		}
		if (levelPending) {
			levelPending = false;
			loadLevel(level + 1);
			return 1;
		}
		final long now = System.currentTimeMillis();
		setLastUpdateTime(now);
		physics.setElapsedTime(now - startTime);
		final Ball ball = physics.ball;
		if (!ball.active) {
			if (ball.fallHoleIndex >= 0) {
				if (now - ball.stateChangeTime >= FALL_TIME) {
					physics.reset(false, false, 0);
					return 1;
				}
			} else if (now - ball.stateChangeTime >= FADE_TIME) {
				ball.active = true;
				ball.rolling = true;
			}
			return 0;
		}
		final int hole = physics.update(dt / 1000f);
		if (hole == -1) {
			return 0;
		}
		physics.vibrateShort();
		// A captured ball rolls no more, so its sound falls silent until it rolls again.
		sounds.updateRollSound(0, 1);
		ball.active = false;
		ball.rolling = false;
		ball.stateChangeTime = now;
		if (hole != physics.endHoleIndex) {
			ball.fallHoleIndex = hole;
			return 0;
		}
		physics.levelFinished = true;
		return level + 1 < LevelPack.getLevelCount() ? 2 : 3;
	}

	public void setStartTime(final long time) {
		startTime = time;
	}

	/** The physics' clock, which the ball's fading and falling are timed by. */
	public void setLastUpdateTime(final long time) {
		physics.startTime = time;
	}

	/** A paused game's ball rolls silently; an update that is under way finishes first. */
	public synchronized void setPaused(final boolean paused) {
		this.paused = paused;
		if (paused) {
			sounds.updateRollSound(0, 1);
		}
	}

	public boolean isPaused() {
		return paused;
	}

	/** The next level is loaded when the game goes on. */
	public void nextLevel() {
		levelPending = true;
	}

	public int getLevel() {
		return level;
	}

	public Rect getDirtyRect() {
		return renderer == null ? null : renderer.getBounds(physics);
	}
}
