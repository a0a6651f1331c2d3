/*
 * A settings screen that restores the vibrate, sound and 3D checkboxes and the calibration offsets
 * from the "LabyrinthSettings" preferences. Its Calibrate LabyrinthButton reports releases to
 * onButtonClick, which saves the current tilt as the new calibration. Pressing back while
 * AppContainer.settingsOpened and calibrationTouched are both set marks AppContainer.pendingGameLaunch
 * and returns to LevelScreenActivity. Any other key clears settingsOpened.
 */
package labyrinth.screen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import labyrinth.AppContainer;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.main.ButtonCallback;
import labyrinth.screen.main.LabyrinthButton;

public class SettingsScreenActivity extends Activity implements ButtonCallback {

	private CalibrationView calibrationView;
	boolean calibrationTouched = false;

	@Override
	public final void onButtonClick(final View view) {

		// The Calibrate button is the only view given this callback, so every release of it saves
		// the offsets.
		final SharedPreferences settings = getSharedPreferences(
				"LabyrinthSettings", Context.MODE_PRIVATE);
		calibrationView.saveOffsets(settings);
		calibrationTouched = true;
	}

	/**
	 * Each checkbox gets the listener that saves it under its own key.
	 */
	private CompoundButton.OnCheckedChangeListener vibrateListener = new VibrateListener(this);

	private CompoundButton.OnCheckedChangeListener soundListener = new SoundListener(this);

	private CompoundButton.OnCheckedChangeListener threeDListener = new ThreeDListener(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calibrationTouched = false;
		setTitle("Settings");
		setContentView(AppContainer.getResourceIds().settingsLayout);

		final LabyrinthButton button = (LabyrinthButton) findViewById(AppContainer
				.getResourceIds().butCalibrateId);
		button.setCallback(this);
		button.setBackgroundDrawable(getResources().getDrawable(
				AppContainer.getResourceIds().btnCalibrateDrawable));
		button.setDrawables(
				AppContainer.getResourceIds().btnCalibrateDrawable,
				AppContainer.getResourceIds().btnCalibrateDownDrawable);
		button.setClickable(true);

		/* _________Checkboxes __________________ */

		final CheckBox vibrateCheckbox = (CheckBox) findViewById(AppContainer
				.getResourceIds().chkVibrateId);
		vibrateCheckbox.setOnCheckedChangeListener(vibrateListener);

		final CheckBox soundCheckbox = (CheckBox) findViewById(AppContainer
				.getResourceIds().chkSoundId);
		soundCheckbox.setOnCheckedChangeListener(soundListener);

		final CheckBox threeDCheckbox = (CheckBox) findViewById(AppContainer
				.getResourceIds().chk3DId);
		threeDCheckbox.setOnCheckedChangeListener(threeDListener);

		calibrationView = (CalibrationView) findViewById(AppContainer
				.getResourceIds().cviewId);

		final SharedPreferences settings = getSharedPreferences(
				"LabyrinthSettings", Context.MODE_PRIVATE);
		// When a key is missing, the checkboxes default to checked and the offsets to 0. The
		// listeners are attached first, so they fire whenever a restored value changes a
		// checkbox's state.
		vibrateCheckbox.setChecked(settings.getBoolean("vibrate", true));
		soundCheckbox.setChecked(settings.getBoolean("sound", true));
		threeDCheckbox.setChecked(settings.getBoolean("threeD", true));
		calibrationView.setOffset(settings.getFloat("offsetx", 0),
				settings.getFloat("offsety", 0));
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled;

		// This starts LevelScreenActivity with CLEAR_TOP. If it is already in the task, the
		// activities above it, including this one, are finished.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (AppContainer.settingsOpened)
				&& calibrationTouched) {
			AppContainer.pendingGameLaunch = true;
			AppContainer.settingsOpened = false;
			final Intent i = new Intent();
			i.setClass(this, LevelScreenActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			handled = false;
		} else {
			// Every other key also clears settingsOpened before normal handling.
			AppContainer.settingsOpened = false;
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}
}
