package labyrinth.screen.main;

import android.content.DialogInterface;

/** Closes the dialog that confirms the licence. */
final class LicenseOkListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
