package labyrinth.screen.settings;

/** Saves the vibration checkbox as "vibrate". */
final class VibrateListener extends SettingListener {
	VibrateListener(final SettingsScreenActivity activity) {
		super(activity, "vibrate");
	}
}
