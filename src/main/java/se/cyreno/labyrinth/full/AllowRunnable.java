/*
 * Runnable that LicenseCallback.allow posts to the activity's handler; it calls onLicenseResult.
 */
package se.cyreno.labyrinth.full;

final class AllowRunnable implements Runnable
{
	private LicenseCallback callback;

	AllowRunnable(LicenseCallback cb)
	{
		callback = cb;
	}

	@Override
	public final void run()
	{
		callback.activity.onLicenseResult();
	}
}
