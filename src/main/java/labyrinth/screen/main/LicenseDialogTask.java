package labyrinth.screen.main;

import android.app.ProgressDialog;

/** Shows the licence progress dialog on the UI thread while the check still runs. */
final class LicenseDialogTask implements Runnable {
	private final MainScreenActivity activity;

	LicenseDialogTask(final MainScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.checking && activity.progressDialog == null) {
			activity.progressDialog = ProgressDialog.show(activity, "Labyrinth", "Checking license...", true);
		}
	}
}
