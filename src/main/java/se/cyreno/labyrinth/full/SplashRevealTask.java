package se.cyreno.labyrinth.full;

import android.view.View;

import labyrinth.AppContainer;

// Shows the start button once the license check allows it
final class SplashRevealTask implements Runnable
{
	private StartUpActivity activity;

	SplashRevealTask(StartUpActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Posted to the UI handler, because it touches views.
	 */
	@Override
	public final void run()
	{
		// Remove first splash
		if( activity.splashDialog != null )
			activity.splashDialog.dismiss();

		// Add play button image
		activity.playButton.setBackgroundDrawable(activity.getResources().getDrawable(AppContainer.getResourceIds().startBigDrawable));
		// The start button gets both its normal and pressed images from the current resource id
		// set.
		activity.playButton.setDrawables(AppContainer.getResourceIds().startBigDrawable, AppContainer.getResourceIds().startBigPressedDrawable);
		activity.playButton.setClickable(true);
		// The button becomes visible and clickable only here.
		activity.playButton.setVisibility(View.VISIBLE);
	}
}
