package labyrinth.screen.main;

import android.view.View;

/** Told when a LabyrinthButton is released. */
public interface ButtonCallback {
	void onButtonClick(View view);
}
