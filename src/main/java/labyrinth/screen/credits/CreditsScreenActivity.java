/*
 * Shows the credits screen: a full-screen activity with no title bar whose whole content is a
 * layout resource.
 */
package labyrinth.screen.credits;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import labyrinth.AppContainer;

public class CreditsScreenActivity extends Activity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppContainer.getResourceIds().creditsLayout);
	}
}
