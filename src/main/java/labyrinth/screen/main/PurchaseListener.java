package labyrinth.screen.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Opens the market page of the full version, then ends the unlicensed start screen. */
class PurchaseListener implements DialogInterface.OnClickListener {
	private final MainScreenActivity activity;
	private final String marketUri;

	PurchaseListener(final MainScreenActivity activity) {
		this(activity, "market://details?id=com.example.mazeapp.full");
	}

	PurchaseListener(final MainScreenActivity activity, final String marketUri) {
		this.activity = activity;
		this.marketUri = marketUri;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// As with the market button, a device with no market app just ends the screen.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
		} catch (final Exception e) {
		}
		activity.finish();
	}
}
