/*
 * Runnable that LicenseCallback.applicationError posts to the activity's handler; it calls
 * onLicenseResult.
 */
package se.cyreno.labyrinth.full;

final class DenyRunnable implements Runnable
{
	private LicenseCallback callback;

	DenyRunnable(LicenseCallback cb)
	{
		callback = cb;
	}

	@Override
	public final void run()
	{
		callback.activity.onLicenseResult();
	}
}
