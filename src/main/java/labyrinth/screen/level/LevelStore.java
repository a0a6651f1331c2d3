package labyrinth.screen.level;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the level packs that the loader thread parses, one a message, and puts each into the
 * level list on the UI thread.
 */
public final class LevelStore extends Handler {
	private final LevelScreenActivity activity;

	public LevelStore(final LevelScreenActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(final Message msg) {
		activity.getLevelAdapter().updateLevel((LevelPack) msg.obj);
		activity.getLevelAdapter().notifyDataSetChanged();
		activity.setProgressBarIndeterminateVisibility(false);
	}
}
