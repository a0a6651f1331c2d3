/*
 * Receives the license checker's verdict and turns each outcome into a runnable posted on the
 * activity's handler. Unless the activity is finishing, it then either reveals the play button or
 * shows a dialog.
 */
package se.cyreno.labyrinth.full;

import com.android.vending.licensing.LicenseCheckerCallback;

final class LicenseCallback implements LicenseCheckerCallback
{
	final StartUpActivity activity;

	LicenseCallback(StartUpActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void allow()
	{
		activity.handler.post(new AllowRunnable(this));
		// Checked so that no UI work is queued for an activity that is closing.
		if( !activity.isFinishing() )
		{
			activity.handler.post(new SplashRevealTask(activity));
		}
	}

	@Override
	public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode policyResolution)
	{
		activity.handler.post(new DenyRunnable(this));
		// Each listed error code maps to its own dialog id, and any other code falls through to
		// 4096.
		if( !activity.isFinishing() )
			switch(policyResolution)
			{
				case INVALID_PACKAGE_NAME:
					activity.showDialog(4097);
					break;

				case NOT_MARKET_MANAGED:
					activity.showDialog(4098);
					break;

				case INVALID_PUBLIC_KEY:
					activity.showDialog(4099);
					break;

				case MISSING_PERMISSION:
					activity.showDialog(4100);
					break;

				default:
					activity.showDialog(4096);
					break;
			}
	}

	@Override
	public final void dontAllow()
	{
		activity.handler.post(new ErrorRunnable(this));
		if( !activity.isFinishing() )
		{
			activity.showDialog(2048);
		}
	}
}
