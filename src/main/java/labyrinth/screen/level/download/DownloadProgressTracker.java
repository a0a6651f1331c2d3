/*
 * Each method posts a Runnable through runOnUiThread, so the loader and download threads can call
 * it while only the UI thread touches the adapter and the activity. Listing sends listed for each
 * pack, then listFinished; downloads end in downloaded, allDownloaded or failed.
 */
package labyrinth.screen.level.download;

import labyrinth.screen.level.LevelAdapter;
import labyrinth.screen.level.LevelPack;

/** Brings what the download threads find and do to the remote level screen, on its UI thread. */
public final class DownloadProgressTracker {
	private final RemoteLevelScreenActivity activity;

	public DownloadProgressTracker(final RemoteLevelScreenActivity activity) {
		this.activity = activity;
	}

	/** A pack that the server lists. */
	void listed(final LevelAdapter adapter, final LevelPack pack) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The list is refreshed after each pack, so packs appear one by one as they
				// arrive.
				adapter.updateLevel(pack);
				adapter.notifyDataSetChanged();
			}
		});
	}

	void listFinished() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.setProgressBarIndeterminateVisibility(false);
			}
		});
	}

	void downloaded(final LevelPack pack) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.addLevel(pack);
			}
		});
	}

	void allDownloaded() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getLevelAdapter().notifyDataSetChanged();
				activity.onDownloadFinished();
			}
		});
	}

	void failed(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The spinner is hidden here as in listFinished, so an aborted listing or download
				// leaves no busy indicator behind the message.
				activity.setProgressBarIndeterminateVisibility(false);
				activity.showMessage(message);
			}
		});
	}
}
