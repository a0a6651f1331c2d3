/*
 * Dismisses the dialog it is attached to, whichever button was pressed.
 */
package labyrinth.screen.level;

import android.content.DialogInterface;

/** Closes the download dialog. */
final class CancelDialogListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
