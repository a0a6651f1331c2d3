/*
 * A settings screen that restores the vibrate, sound and 3D checkboxes and the calibration offsets
 * from the "LabyrinthSettings" preferences. Its back-styled LabyrinthButton reports releases to
 * onButtonClick, which saves the current tilt as the new calibration. Pressing back while
 * AppContainer.settingsOpened and calibrationTouched are both set marks AppContainer.pendingSave
 * and returns to LevelScreenActivity. Any other key clears settingsOpened.
 */
package labyrinth.screen.settings;

import android.app.Activity;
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

		// The back button is the only view given this callback, so every release of it saves the
		// offsets.
		final SharedPreferences settings = getSharedPreferences(
				"LabyrinthSettings", 0);
		calibrationView.saveOffsets(settings);
	}

	/**
	 * As assigned, the vibrate checkbox gets a ThreeDListener and the 3D checkbox gets a
	 * VibrateListener.
	 */
	private CompoundButton.OnCheckedChangeListener vibrateListener = new ThreeDListener(this);

	private CompoundButton.OnCheckedChangeListener soundListener = new SoundListener(this);

	private CompoundButton.OnCheckedChangeListener threeDListener = new VibrateListener(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calibrationTouched = false;
		setTitle("Settings");
		setContentView(AppContainer.getLevelPack().settingsLayout);

		final LabyrinthButton button = (LabyrinthButton) findViewById(AppContainer
				.getLevelPack().backButtonId);
		button.setCallback(this);
		button.setBackgroundDrawable(getResources().getDrawable(
				AppContainer.getLevelPack().backReleasedDrawable));
		button.setDrawables(
				AppContainer.getLevelPack().backReleasedDrawable,
				AppContainer.getLevelPack().backPressedDrawable);
		button.setClickable(true);

		/* _________Checkboxes __________________ */

		final CheckBox checkbox = (CheckBox) findViewById(AppContainer
				.getLevelPack().vibrateCheckBoxId);
		checkbox.setOnCheckedChangeListener(vibrateListener);

		final CheckBox checkbox2 = (CheckBox) findViewById(AppContainer
				.getLevelPack().soundCheckBoxId);
		checkbox2.setOnCheckedChangeListener(soundListener);

		final CheckBox checkbox3 = (CheckBox) findViewById(AppContainer
				.getLevelPack().threeDCheckBoxId);
		checkbox3.setOnCheckedChangeListener(threeDListener);

		calibrationView = (CalibrationView) findViewById(AppContainer
				.getLevelPack().calibrationViewId);

		final SharedPreferences settings = getSharedPreferences(
				"LabyrinthSettings", 0);
		// When a key is missing, the checkboxes default to checked and the offsets to 0. The
		// listeners are attached first, so they fire whenever a restored value changes a
		// checkbox's state.
		checkbox.setChecked(settings.getBoolean("vibrate", true));
		checkbox2.setChecked(settings.getBoolean("sound", true));
		checkbox3.setChecked(settings.getBoolean("threeD", true));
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
			AppContainer.pendingSave = true;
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
