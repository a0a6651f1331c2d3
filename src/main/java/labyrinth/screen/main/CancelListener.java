package labyrinth.screen.main;

import android.content.DialogInterface;

/** Ends the start screen when the refused licence dialog is cancelled. */
class CancelListener implements DialogInterface.OnCancelListener {
	private final MainScreenActivity activity;

	CancelListener(final MainScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		activity.finish();
	}
}
