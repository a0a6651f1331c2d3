package labyrinth.screen.level;

import android.content.DialogInterface;

/** Downloads the player's own levels when the download dialog's button is pressed. */
final class DownloadDialogListener implements DialogInterface.OnClickListener {
	private final LevelScreenActivity activity;

	DownloadDialogListener(final LevelScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		activity.refreshLevels();
	}
}
