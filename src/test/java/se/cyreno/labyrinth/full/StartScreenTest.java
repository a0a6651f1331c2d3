/*
 * Robolectric tests of the start screen and its licence handling. Each test starts the app through
 * TestSupport.startApp(), which returns the StartUpActivity. Some tests call stopChecking so the
 * licence timeout never fires. Others advance the main looper 10 s so the refusal arrives, or call
 * a LicenseCallback directly. The checks cover AppContainer's static layout fields, the
 * "LabyrinthSettings" preferences, the dialogs shown and the intents started.
 */
package se.cyreno.labyrinth.full;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;

import java.time.Duration;

import labyrinth.AppContainer;
import labyrinth.TestSupport;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
	/**
	 * Runs only main-looper tasks that are already due, without moving the clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static View startButton(final Activity a) {
		return a.findViewById(AppContainer.getResourceIds().btStartId);
	}

	@Test
	public void startFitsBoardWritesDefaultsOnceAndHidesStart() {
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0);
		final StartUpActivity a = TestSupport.startApp();
		a.stopChecking(); // no splash timer left to fire into later tests
		// On the default 320x470 screen the board is 313x470. The 7 px left over across are split
		// with 3 on the left.
		assertArrayEquals(new int[] { 320, 470, 313, 470, 313, 470, 3, 0, 3, 0 },
				new int[] { AppContainer.screenWidth, AppContainer.screenHeight, AppContainer.viewportWidth,
						AppContainer.viewportHeight, AppContainer.boardWidth, AppContainer.boardHeight,
						AppContainer.viewportX, AppContainer.viewportY, AppContainer.offsetX, AppContainer.offsetY });
		assertEquals(313 / 320f, AppContainer.scale, 1e-6);
		// The first start writes the defaults. Each read passes the opposite default, so a key
		// that was never written fails.
		assertTrue(prefs.getBoolean("first_time", false));
		assertTrue(prefs.getBoolean("sound", false));
		assertEquals(0f, prefs.getFloat("offsetx", 1), 0);
		assertEquals(0f, prefs.getFloat("offsety", 1), 0);
		// Start stays hidden until the licence check allows.
		assertEquals(View.INVISIBLE, startButton(a).getVisibility());
		// A later start keeps the player's settings.
		prefs.edit().putBoolean("sound", false).putFloat("offsetx", 2f).commit();
		TestSupport.startApp().stopChecking();
		assertFalse(prefs.getBoolean("sound", true));
		assertEquals(2f, prefs.getFloat("offsetx", 0), 0);
	}

	@Test
	public void tallOrLandscapeDisplayCentresTheBoardVertically() {
		// Portrait and landscape both report 480x854. The board is 480x720, centred with (854 -
		// 720) / 2 = 67 above it.
		for (final String display : new String[] { "w480dp-h854dp-port-mdpi", "w854dp-h480dp-land-mdpi" }) {
			RuntimeEnvironment.setQualifiers(display);
			TestSupport.startApp().stopChecking();
			// 512 and 1024 are powers of two no smaller than 480 and 854.
			assertArrayEquals(new int[] { 480, 854, 480, 720, 0, 67, 512, 1024 },
					new int[] { AppContainer.screenWidth, AppContainer.screenHeight, AppContainer.boardWidth,
							AppContainer.boardHeight, AppContainer.offsetX, AppContainer.offsetY, AppContainer.powerOfTwoWidth,
							AppContainer.powerOfTwoHeight });
			// 1.5 is 480 / 320.
			assertEquals(1.5f, AppContainer.scale, 0);
		}
	}

	@Test
	public void refusalDialogLeadsToMarketOrQuits() {
		// Four cases: positive, neutral and negative button, then a cancel, marked by 0. The first
		// two open a market page, the last two start nothing, and every case finishes the
		// activity.
		final String[] uris = { "market://details?id=com.example.mazeapp.lite", "market://details?id=com.example.mazeapp.full", null, null };
		final int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, 0 };
		for (int i = 0; i < 4; i++) {
			final StartUpActivity a = TestSupport.startApp();
			// Ten seconds on the looper fire the checker's refusal, which shows the dialog.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			final AlertDialog d = dialog();
			if (buttons[i] == 0) {
				d.cancel();
			} else {
				d.getButton(buttons[i]).performClick();
			}
			idle();
			assertFalse(d.isShowing());
			assertTrue(a.isFinishing());
			final Intent next = shadowOf(a).getNextStartedActivity();
			if (uris[i] == null) {
				assertNull(next);
			} else {
				assertEquals(Intent.ACTION_VIEW, next.getAction());
				assertEquals(uris[i], next.getDataString());
			}
		}
	}

	@Test
	public void applicationErrorShowsItsMessageAndQuitFinishes() {
		final StartUpActivity a = TestSupport.startApp();
		// Calling the callback directly sends errors without waiting for a check.
		final LicenseCallback callback = new LicenseCallback(a);
		final Object[][] cases = { { ApplicationErrorCode.INVALID_PACKAGE_NAME, "Invalid Package name" },
				{ ApplicationErrorCode.INVALID_PUBLIC_KEY, "Invalid public key" },
				{ ApplicationErrorCode.MISSING_PERMISSION, "Missing permisson" },
				{ ApplicationErrorCode.CHECK_IN_PROGRESS, "4096" },
				{ ApplicationErrorCode.NOT_MARKET_MANAGED, "Not Market Managed" } };
		for (final Object[] c : cases) {
			callback.applicationError((ApplicationErrorCode) c[0]);
			idle();
			// Each error shows a newer dialog, so dialog() always reads the latest message.
			assertEquals("License error: " + c[1], shadowOf(dialog()).getMessage().toString());
		}
		// Quit on the last dialog finishes the activity.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void allowRevealsStartWhoseReleaseOpensLevels() {
		final StartUpActivity a = TestSupport.startApp();
		// idle() runs the work that allow() posts, which reveals the start button.
		new LicenseCallback(a).allow();
		idle();
		final View start = startButton(a);
		assertEquals(View.VISIBLE, start.getVisibility());
		// The press alone starts nothing. The level screen opens only on release.
		start.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(shadowOf(a).getNextStartedActivity());
		start.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(LevelScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuOpensSettingsAndCredits() {
		final StartUpActivity a = TestSupport.startApp();
		a.stopChecking();
		// Menu item id 2 opens settings and id 3 opens credits.
		shadowOf(a).clickMenuItem(2);
		assertEquals(SettingsScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(3);
		final Intent credits = shadowOf(a).getNextStartedActivity();
		assertEquals(CreditsScreenActivity.class.getName(), credits.getComponent().getClassName());
		// Credits is built from the started intent. The second child of its content view holds the
		// text.
		final CreditsScreenActivity c = Robolectric.buildActivity(CreditsScreenActivity.class, credits).setup().get();
		final TextView text = (TextView) ((ViewGroup) shadowOf(c).getContentView()).getChildAt(1);
		assertTrue(text.getText().toString().contains("A tilt maze game"));
	}
}
