package labyrinth.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import labyrinth.AppContainer;

/** Tells that the whole pack was completed; a tap or back returns to the level list. */
public final class LevelPackCompletedScreenActivity extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppContainer.getResourceIds().packCompletedLayout);
		((TextView) findViewById(AppContainer.getResourceIds().levelPackCompletedTextId)).setText("Level pack "
				+ LevelPack.getName() + " completed!\n\nTap to choose another");
		findViewById(AppContainer.getResourceIds().packCompletedId).setOnClickListener(this);
	}

	@Override
	public void onClick(final View view) {
		finish();
	}
}
