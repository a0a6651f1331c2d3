/*
 * Runs the whole start once under Robolectric. A LevelServer on a free loopback port serves the
 * assets folder, and its address is committed as the "levelserver" setting before StartUpActivity
 * is built. The looper is then advanced in two steps, and the screen is printed at each stage. The
 * run passes when a showing alert dialog has a negative button labelled Quit.
 */
package se.cyreno.labyrinth.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import levelserver.LevelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start as a user sees it, under Robolectric: StartUpActivity launches, its splash runs
 * out while the licence check waits, and the check's refusal shows. Prints what the screen shows.
 * The level server stand-in serves the shipped packs meanwhile, and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reads back the one chosen.
		final LevelServer server = new LevelServer(new File("assets"), 0);
		server.start();
		// Committed before the activity is built, so the app finds the server address when it
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0).edit()
				.putString("levelserver", "http://127.0.0.1:" + server.getPort() + "/").commit();
		final ActivityController<StartUpActivity> controller = Robolectric.buildActivity(StartUpActivity.class).setup();
		final StartUpActivity activity = controller.get();
		print("At start", activity.getWindow().getDecorView());
		// The real 4.5 s wait outlasts the 4 s splash. idle() then runs the main-looper tasks that
		// are due.
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		print("After the 4 s splash", activity.getWindow().getDecorView());
		// idleFor moves Robolectric's clock on 10 s and runs what falls due. That covers
		// LicenseChecker's 10 s timeout, which calls dontAllow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		print("After the licence check", activity.getWindow().getDecorView());
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		server.stop();
	}

	/**
	 * Prints a header and the visible view tree, then the title, message and visible buttons of
	 * the latest dialog if it is still showing.
	 */
	private static void print(final String when, final View root) {
		System.out.println("== " + when + ":");
		printViews(root, "  ");
		final android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  dialog: " + shadowOf(dialog).getTitle());
			if (dialog instanceof AlertDialog) {
				System.out.println("  message: " + shadowOf((AlertDialog) dialog).getMessage());
				// Buttons are checked in positive, neutral, negative order. Missing or hidden ones
				// are skipped.
				for (final int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					final View button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						System.out.println("  button: " + ((TextView) button).getText());
					}
				}
			}
		}
	}

	private static void printViews(final View view, final String indent) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) {
			// getResourceEntryName throws for an id with no resource entry. The view is then
			// printed without a name.
			try {
				name += " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (final Exception e) {
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			name += " \"" + ((TextView) view).getText() + "\"";
		}
		System.out.println(indent + name);
		// Children are printed two spaces deeper than their parent.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
