/*
 * Downloads, one after another on the calling thread, each pack in the activity's level list whose
 * zip is absent from the files dir, and reports the outcome through the progress tracker, which
 * must be set before run.
 */
package labyrinth.screen.level.download;

import java.io.File;
import java.util.ArrayList;

import labyrinth.screen.level.LevelAdapter;
import labyrinth.screen.level.LevelPack;

/** Downloads every listed pack that is not installed yet. */
public final class DownloadAllTask implements Runnable {
	private final RemoteLevelScreenActivity activity;
	private DownloadProgressTracker tracker;

	public DownloadAllTask(final RemoteLevelScreenActivity activity) {
		this.activity = activity;
	}

	public void setProgressTracker(final DownloadProgressTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void run() {
		final ArrayList<LevelPack> missing = new ArrayList<LevelPack>();
		final LevelAdapter adapter = activity.getLevelAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final LevelPack pack = (LevelPack) adapter.getItem(i);
			if (!new File(activity.getFilesDir(), pack.getFileName()).exists()) {
				missing.add(pack);
			}
		}
		for (final LevelPack pack : missing) {
			// This calls download() rather than run(), so no per-pack downloaded callback fires.
			// The first failure ends the loop, leaving packs already fetched installed, and
			// allDownloaded is reached only if every absent pack succeeds.
			if (new LevelDownloadTask(activity, pack, tracker).download() != LevelDownloadHelper.SUCCESS) {
				tracker.failed("Could not download " + pack.getName() + ".\nPlease try again later.");
				return;
			}
		}
		tracker.allDownloaded();
	}
}
