package labyrinth.screen.level.download;

import android.content.Context;

import labyrinth.screen.level.LevelPack;

/** Downloads one of the server's packs, its plist and its zip, into the files dir. */
public final class LevelDownloadTask implements Runnable {
	private final RemoteLevelScreenActivity activity;
	private final LevelPack pack;
	private final DownloadProgressTracker tracker;

	public LevelDownloadTask(final RemoteLevelScreenActivity activity, final LevelPack pack,
			final DownloadProgressTracker tracker) {
		this.activity = activity;
		this.pack = pack;
		this.tracker = tracker;
	}

	/** Fetches the pack and records it in the level preferences; answers LevelDownloadHelper's codes. */
	int download() {
		final String base = LevelDownloader.serverUrl(activity) + "levels/";
		final String plist = pack.getFileName().replace(".zip", ".plist");
		int result = LevelDownloadHelper.downloadPlist(activity, base + plist, plist);
		if (result == LevelDownloadHelper.SUCCESS) {
			result = LevelDownloadHelper.downloadZip(activity, base + pack.getFileName(), pack.getFileName());
		}
		if (result == LevelDownloadHelper.SUCCESS) {
			LevelDownloadHelper.saveLevelPack(pack,
					activity.getSharedPreferences("LabyrinthLevelpacks", Context.MODE_PRIVATE));
		}
		return result;
	}

	@Override
	public void run() {
		if (download() == LevelDownloadHelper.SUCCESS) {
			tracker.downloaded(pack);
		} else {
			tracker.failed("Could not download " + pack.getName() + ".\nPlease try again later.");
		}
	}
}
