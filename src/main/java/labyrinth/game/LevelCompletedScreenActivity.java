package labyrinth.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import labyrinth.AppContainer;

/** Tells which level was completed; a tap or back returns to the game and its next level. */
public final class LevelCompletedScreenActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppContainer.getResourceIds().levelCompletedLayout);
		((TextView) findViewById(AppContainer.getResourceIds().levelCompletedTextId)).setText("Level "
				+ LevelPack.getCompletedLevels() + " of " + LevelPack.getLevelCount() + " completed!\n\nTap to go on");
		findViewById(AppContainer.getResourceIds().levelCompletedId).setOnClickListener(this);
	}

	@Override
	public void onClick(final View view) {
		finish();
	}
}
