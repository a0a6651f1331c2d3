/*
 * Subclasses only fix the key. Each checkbox change writes its boolean under that key in the
 * private LabyrinthSettings preferences.
 */
package labyrinth.screen.settings;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

/** Saves a settings checkbox to "LabyrinthSettings" under its key whenever it changes. */
abstract class SettingListener implements CompoundButton.OnCheckedChangeListener {
	private final Activity activity;
	private final String key;

	SettingListener(final Activity activity, final String key) {
		this.activity = activity;
		this.key = key;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		// commit writes synchronously, so the value is stored before the callback returns.
		activity.getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE).edit()
				.putBoolean(key, isChecked).commit();
	}
}
