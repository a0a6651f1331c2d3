/*
 * Sets up the game from the "LabyrinthSettings" preferences. The shared GameState's physics gets
 * the vibrator, the vibration flag and the tilt offset, then the pack's current level is loaded.
 * After that a GameView3D, drawing in 3D or 2D, becomes the content view. Resume and pause switch
 * the state and the view's loop together, and destroy stops the loop before it frees the sounds.
 */
package labyrinth.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;

import labyrinth.AppContainer;
import labyrinth.screen.settings.SettingsScreenActivity;

/**
 * Plays the selected level pack from its current level, with the settings of "LabyrinthSettings":
 * 3D or 2D drawing, vibration, sound and the tilt calibration.
 */
public final class GameActivity extends Activity {
	private GameView3D gameView;
	private GameState gameState;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SharedPreferences settings = getSharedPreferences("LabyrinthSettings", Context.MODE_PRIVATE);
		// getInstance makes a fresh GameState for each new activity, because it compares its
		// stored context with this one.
		gameState = GameState.getInstance(this);
		final LevelPhysics physics = gameState.physics;
		physics.setVibrator((Vibrator) getSystemService(Context.VIBRATOR_SERVICE));
		physics.setVibrationEnabled(settings.getBoolean("vibrate", true));
		physics.setTiltOffset(settings.getFloat("offsetx", 0), settings.getFloat("offsety", 0));
		gameState.loadLevel(LevelPack.getCurrent());
		gameView = new GameView3D(this, settings.getBoolean("threeD", true) ? 1 : 0);
		setContentView(gameView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameState.setPaused(false);
		gameView.loop.onResume();
		gameView.loop.setVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the state first silences the roll sound and makes update answer 0, and only then
		// is the loop itself paused.
		gameState.setPaused(true);
		gameView.loop.setVisible(false);
		gameView.loop.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameView.loop.requestExitAndWait();
		gameState.sounds.release();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, 2, 0, "Settings").setIcon(AppContainer.getResourceIds().icoSettingsDrawable);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Id 2 is the Settings item that onCreateOptionsMenu adds.
		if (item.getItemId() == 2) {
			// Settings knows to start the game again after a calibration made from here.
			AppContainer.settingsOpened = true;
			final Intent i = new Intent();
			i.setClass(this, SettingsScreenActivity.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}
}
