package labyrinth.screen.level.download;

import android.content.DialogInterface;

/** Closes a download message, and the download progress dialog that it ends. */
final class CancelDownloadListener implements DialogInterface.OnClickListener {
	private final RemoteLevelScreenActivity activity;

	CancelDownloadListener(final RemoteLevelScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		activity.removeDialog(1);
		activity.removeDialog(2);
	}
}
