/*
 * Holds the Android resource ids that shared code reads through AppContainer.getResourceIds(),
 * which returns the set that setLevelPackManager got from the manager's createResourceIds(). Every
 * field is a plain int that stays 0 until a subclass's loadIds() assigns it.
 */
package labyrinth;

/**
 * The resource ids that the shared screens and the game use; each build assigns them from its own
 * generated R in loadIds().
 */
public abstract class ResourceIdSet {
	public int ballDrawable;
	public int ballShadowDrawable;
	public int goalDrawable;
	public int holeDrawable;

	public int icoCreateLevelDrawable;
	public int icoCreditsDrawable;
	public int icoLevelSelectDrawable;
	public int icoNextDrawable;
	public int icoPreviousDrawable;
	public int icoSettingsDrawable;
	public int icoDownloadAllDrawable;
	public int icoMoreLevelsDrawable;

	/**
	 * These serve twice: LevelAdapter uses them as the background and bubble of an installed
	 * pack's row, and BitmapLoader uses them as the spirit level's tube and bubble. The Y variants
	 * mark packs whose zip is not in the files dir.
	 */
	public int levelBackDrawable;
	public int levelBackYDrawable;
	public int levelBoubleDrawable;
	public int levelBoubleYDrawable;
	public int startBigDrawable;
	public int startBigPressedDrawable;

	public int btnCalibrateDrawable;
	public int btnCalibrateDownDrawable;

	public int wallsDrawable;
	public int floorDrawable;
	public int logoDrawable;
	public int backRepeatDrawable;

	public int texBoxDrawable;
	public int texBackDrawable;
	public int fallHoleDrawable;

	public int btStartId;
	public int btBannerId;
	public int butCalibrateId;
	public int imgLogoId;

	public int cviewId;
	public int introTextId;
	public int levelCompletedId;
	public int levelCompletedTextId;
	public int levelListViewId;
	public int levelPackCompletedTextId;
	public int packCompletedId;

	public int chkVibrateId;
	public int chkSoundId;
	public int chk3DId;

	public int creditsLayout;
	public int levelCompletedLayout;
	public int levelListLayout;
	public int mainLayout;
	public int packCompletedLayout;
	public int settingsLayout;

	public int holeSoundsRaw;
	public int pingSoundsRaw;
	/**
	 * SoundEventListener picks the light sound below strength 3, medium below 8, and hard from 8
	 * up.
	 */
	public int wallSoundLightRaw;
	public int wallSoundMediumRaw;
	public int wallSoundHardRaw;
	public int ballSoundsRaw;

	/** Index of the start screen's background for BitmapLoader.loadBitmap while unlicensed. */
	public int backgroundIndex;

	public abstract void loadIds();
}
