package labyrinth.game.listener;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import labyrinth.AppContainer;
import labyrinth.ResourceIdSet;

/**
 * Plays the game's sounds while the "sound" setting is on: wall hits by their strength, the rolling
 * ball, a wrong hole and a level being loaded.
 */
public final class SoundEventListener implements GameEventListener {
	private final boolean enabled;
	private final SoundPool pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private final int hitLight;
	private final int hitMedium;
	private final int hitHard;
	private final int roll;
	private final int hole;
	private final int ping;
	private int rollStream;

	public SoundEventListener(final Context context) {
		enabled = context.getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE).getBoolean("sound", true);
		final ResourceIdSet ids = AppContainer.getResourceIds();
		hitLight = pool.load(context, ids.wallSoundLightRaw, 1);
		hitMedium = pool.load(context, ids.wallSoundMediumRaw, 1);
		hitHard = pool.load(context, ids.wallSoundHardRaw, 1);
		roll = pool.load(context, ids.ballSoundsRaw, 1);
		hole = pool.load(context, ids.holeSoundsRaw, 1);
		ping = pool.load(context, ids.pingSoundsRaw, 1);
	}

	@Override
	public void playHitSound(final float strength) {
		if (enabled) {
			final float volume = Math.min(1f, 0.3f + strength / 10f);
			// Light hits below 3, medium below 8, hard ones above.
			pool.play(strength < 3f ? hitLight : strength < 8f ? hitMedium : hitHard, volume, volume, 1, 0, 1f);
		}
	}

	@Override
	public void onWrongHole() {
		if (enabled) {
			pool.play(hole, 1f, 1f, 1, 0, 1f);
		}
	}

	@Override
	public void updateRollSound(final float volume, final float rate) {
		if (!enabled) {
			return;
		}
		final float v = Math.min(1f, volume);
		// The loop starts once its sound has loaded; until then play answers 0.
		if (rollStream == 0) {
			rollStream = pool.play(roll, v, v, 0, -1, rate);
		} else {
			pool.setVolume(rollStream, v, v);
			pool.setRate(rollStream, rate);
		}
	}

	@Override
	public void onLevelLoading() {
		if (enabled) {
			pool.play(ping, 1f, 1f, 1, 0, 1f);
		}
	}

	/** Frees the sounds once the game ends. */
	public void release() {
		pool.release();
	}
}
