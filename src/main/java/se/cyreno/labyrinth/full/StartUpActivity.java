/*
 * Startup activity for the full edition. It supplies the level pack manager and runs the license
 * check alongside the delayed splash. checkLicense builds a ServerManagedPolicy keyed to the
 * device id, starts the asynchronous check with a LicenseCallback, and then schedules
 * SplashTimerTask for 4000 ms later. The callback later posts its results back through the
 * activity's handler.
 */
package se.cyreno.labyrinth.full;

import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.util.Timer;

import labyrinth.AppContainer;
import labyrinth.screen.level.LevelPackManager;
import labyrinth.screen.main.MainScreenActivity;

public class StartUpActivity extends MainScreenActivity
{
	private ServerManagedPolicy policy;
	
	private LicenseChecker licenseChecker;
	private LicenseCheckerCallback licenseCallback;

	@Override
	public final LevelPackManager getLevelState()
	{
		// Reuses the manager stored in AppContainer. A LevelPackLoader is created and stored only
		// when none exists yet.
		LevelPackManager manager = AppContainer.getLevelPackManager(getApplicationContext());
		if( manager == null )
		{
			manager = new LevelPackLoader();
			AppContainer.setLevelPackManager((LevelPackLoader) manager);
		}
		return manager;
	}

	@Override
	public final void checkLicense()
	{
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);    
		AESObfuscator obfuscator = new AESObfuscator(AppContainer.SALT, getPackageName(), deviceId);
		policy = new ServerManagedPolicy(this , obfuscator);

		licenseCallback = new LicenseCallback(this);

		licenseChecker = new LicenseChecker( this, policy, "MIIBIjANBgkqhkiG9w0CXLFBLCMEIC3LSMXAZyUTRFBJb/lUTTH2zwr0+coboukOB1VqRvVkMi27S7DHOURmSvfPaJXDQhO/VpBtC3AJpVj94jHescBcRfZYQ3xKKPnBHQgzgZucLQqG/7mAsDgpGNuIdN1NZArGh5AhCwzaNNcOT4zcjdwPlybHogZSYDosA4ScNd6GR8uvEr8W25Fslgubdu6cQ66tkboBQwILL5+lsmtWOgUGgpXxdoXMz22u16a52RqQzGQHDp2YhjeA4tSO46Z01EtotXsQsXifWVHCFyK83OVE8D5X2AKxIAwdzkdtaAd3KYbqCS+pJQ7avPtW8+AE7MKie5x/BFgsNq8ff9Js/82Gev4BMQtx8lDEZEXAYKYL" );
		licenseChecker.checkAccess(licenseCallback);

		// Do normal delaed splash stuff now
		
		timer = new Timer();
		// Fires on the Timer's own thread, not the UI thread, 4 seconds after the check starts.
		timer.schedule(new SplashTimerTask(this), 4000);
		splashStarted = true;
	}

	@Override
	protected void onDestroy()
	{
		// Releases the checker's connection when the activity goes away; the null check covers a
		// destroy that happens before checkLicense ran.
		super.onDestroy();
		if( licenseChecker != null )
			licenseChecker.onDestroy();
	}
}
