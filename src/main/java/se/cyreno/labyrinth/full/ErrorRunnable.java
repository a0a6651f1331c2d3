/*
 * Runnable that LicenseCallback.dontAllow posts to the activity's handler; it calls
 * onLicenseResult.
 */
package se.cyreno.labyrinth.full;

final class ErrorRunnable implements Runnable
{
	private LicenseCallback callback;

	ErrorRunnable(LicenseCallback cb)
	{
		callback = cb;
	}

	@Override
	public final void run()
	{
		callback.activity.onLicenseResult();
	}
}
