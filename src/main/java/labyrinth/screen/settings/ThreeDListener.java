package labyrinth.screen.settings;

/** Saves the 3D (OpenGL) graphics checkbox as "threeD". */
final class ThreeDListener extends SettingListener {
	ThreeDListener(final SettingsScreenActivity activity) {
		super(activity, "threeD");
	}
}
