/*
 * Fills the shared ResourceIdSet with this build's Android resource ids, taken from the
 * se.cyreno.labyrinth.fullhd R class. Code in the labyrinth package reads drawables, view ids,
 * layouts and raw sounds through ResourceIdSet, as SplashRevealTask does through
 * AppContainer.getResourceIds(), so it never refers to this package's R class directly.
 */
package se.cyreno.labyrinth.full;

import labyrinth.ResourceIdSet;
import se.cyreno.labyrinth.fullhd.R;

public final class ResourceIds extends ResourceIdSet
{
	/**
	 * Assigns every field in one pass. It must have run before any of these ids are read through
	 * the shared set.
	 */
	@Override
	public final void loadIds()
	{
		ballDrawable = R.drawable.ball;
		ballShadowDrawable = R.drawable.ball_shadow;

		goalDrawable = R.drawable.goal;
		holeDrawable = R.drawable.hole;

		icoCreateLevelDrawable = R.drawable.ico_create_level;
		icoCreditsDrawable = R.drawable.ico_credits;
		icoLevelSelectDrawable = R.drawable.ico_level_select;
		icoNextDrawable = R.drawable.ico_next;
		icoPreviousDrawable = R.drawable.ico_previous;
		icoSettingsDrawable = R.drawable.ico_settings;
		icoDownloadAllDrawable = R.drawable.ico_download_all;
		icoMoreLevelsDrawable = R.drawable.ico_more_levels;

		levelBackDrawable = R.drawable.level_back;
		levelBackYDrawable = R.drawable.level_back_y;
		levelBoubleDrawable = R.drawable.level_bouble;
		levelBoubleYDrawable = R.drawable.level_bouble_y;
		startBigDrawable = R.drawable.start_big;
		// Pressed state of the big start button, paired with startBigDrawable in SplashRevealTask.
		startBigPressedDrawable = R.drawable.start_big_nedtryckt;

		btnCalibrateDrawable = R.drawable.btn_calibrate;
		btnCalibrateDownDrawable = R.drawable.btn_calibrate_down;

		// The wall and floor images are the 480x720 versions.
		wallsDrawable = R.drawable.walls_480x720;
		floorDrawable = R.drawable.floor_480x720;
		logoDrawable = R.drawable.logo;
		backRepeatDrawable = R.drawable.backrepeat;

		texBoxDrawable = R.drawable.tex_box;
		texBackDrawable = R.drawable.tex_back;

		fallHoleDrawable = R.drawable.fall_hole_64x1024px;

		btStartId = R.id.btStart;
		btBannerId = R.id.btBanner;
		butCalibrateId = R.id.butCalibrate;
		imgLogoId = R.id.imgLogo;

		cviewId = R.id.cview;
		introTextId = R.id.introText;
		levelCompletedId = R.id.levelcompleted;
		levelCompletedTextId = R.id.levelcompletedtext;
		levelListViewId = R.id.levellistView;
		levelPackCompletedTextId = R.id.levelpackcompletedtext;
		packCompletedId = R.id.packcompleted;

		chkVibrateId = R.id.chkVibrate;
		chkSoundId = R.id.chkSound;
		chk3DId = R.id.chk3D;

		creditsLayout = R.layout.credits;
		levelCompletedLayout = R.layout.levelcompleted;
		levelListLayout = R.layout.levellist;
		mainLayout = R.layout.main;
		packCompletedLayout = R.layout.packcompleted;
		settingsLayout = R.layout.settings;

		// Raw sound resources, including three separate wall-hit strengths.
		holeSoundsRaw = R.raw.hole_sounds;
		pingSoundsRaw = R.raw.ping_sounds;
		wallSoundLightRaw = R.raw.wall_sound_light;
		wallSoundMediumRaw = R.raw.wall_sound_medium;
		wallSoundHardRaw = R.raw.wall_sound_hard;
		ballSoundsRaw = R.raw.ball_sounds;
	}
}
