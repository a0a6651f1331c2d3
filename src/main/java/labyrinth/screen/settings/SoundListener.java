package labyrinth.screen.settings;

/** Saves the sounds checkbox as "sound". */
final class SoundListener extends SettingListener {
	SoundListener(final SettingsScreenActivity activity) {
		super(activity, "sound");
	}
}
