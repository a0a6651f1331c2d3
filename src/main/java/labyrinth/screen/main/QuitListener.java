package labyrinth.screen.main;

import android.content.DialogInterface;

/** Ends the start screen from the refused licence dialog. */
class QuitListener implements DialogInterface.OnClickListener {
	private final MainScreenActivity activity;

	QuitListener(final MainScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
