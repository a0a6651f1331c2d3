package se.cyreno.labyrinth.full;

import java.util.TimerTask;

// Timer task that ends the splash delay
final class SplashTimerTask extends TimerTask
{
	private StartUpActivity activity;

	/**
	 * Runs on the Timer thread, not the UI thread.
	 */
	SplashTimerTask(StartUpActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Signals the activity that the 4000 ms splash delay has passed.
		activity.onSplashTimeout();
	}
}
