package labyrinth.screen.main;

import android.content.DialogInterface;

/** Closes the missing accelerometer alert; the start screen goes on. */
final class OkListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
