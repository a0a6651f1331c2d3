/*
 * Runs a LevelServer over a temporary folder and points the levelserver setting at it, then drives
 * the level list's Create Level dialog and the remote level screen against it. Packs are put in
 * the folder with TestSupport.writePack: under levels for the remote list, and under users/<id>
 * for a player's own pack. Every test stops the server in finally, and the assertions after that
 * check how the screens report a failed connection. Dialogs are found through ShadowAlertDialog
 * and ShadowDialog, and each button press idles the main looper so its handler runs.
 */
package labyrinth.screen.level.download;

import static labyrinth.screen.level.LevelScreenTest.await;
import static labyrinth.screen.level.LevelScreenTest.open;
import static labyrinth.screen.level.LevelScreenTest.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import labyrinth.AppContainer;
import labyrinth.TestSupport;
import labyrinth.screen.level.LevelAdapter;
import labyrinth.screen.level.LevelScreenActivity;
import levelserver.LevelServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0);
	private final SharedPreferences packs = RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthLevelpacks", 0);

	private LevelServer serve() throws Exception {
		// Port 0 lets the server pick a free port, which getPort reads back for the URL stored
		// before any screen opens.
		final LevelServer server = new LevelServer(folder.getRoot(), 0);
		server.start();
		settings.edit().putString("levelserver", "http://127.0.0.1:" + server.getPort() + "/").commit();
		return server;
	}

	private static AlertDialog dialog(final String title) {
		// Takes the latest alert dialog and checks that it is showing with this title.
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertTrue(d.isShowing());
		return d;
	}

	private static void press(final AlertDialog d, final int which) {
		d.getButton(which).performClick();
		// Idling lets the work the click queued on the main looper run before the test checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createOwnLevelDownloadsPlayersPackIntoList() throws Exception {
		final LevelServer server = serve();
		try {
			final LevelScreenActivity a = open(2).get();
			// Item 4 opens the Create Level dialog, whose message carries the player's id.
			a.onOptionsItemSelected(new RoboMenuItem(4));
			final AlertDialog d = dialog("Create Level");
			final String id = settings.getString("userid", null);
			assertTrue(shadowOf(d).getMessage().toString().contains("This is your id: " + id + " "));
			// The pack is put in the id's folder only once the dialog has made the id known.
			TestSupport.writePack(new File(folder.getRoot(), "users/" + id), "levels.plist", "levels.zip", "Custom levels",
					"0_CustomLevels_1.zip");
			press(d, AlertDialog.BUTTON_POSITIVE);
			assertFalse(d.isShowing());
			// The custom pack lands first in the list, its 0_ name sorting before the shipped
			// packs.
			await(() -> a.getLevelAdapter().getCount() == 3);
			assertEquals("Custom levels\nCompleted 0 of 2 levels", row(a.getLevelAdapter(), 0));
			assertTrue(new File(a.getFilesDir(), "0_CustomLevels_1.plist").exists());
			assertTrue(new File(a.getFilesDir(), "0_CustomLevels_1.zip").exists());
			// Installing records 2 levels and 0 completed for the new pack.
			assertEquals(2, packs.getInt("Custom levelsnumberoflevels", 0));
			assertEquals(0, packs.getInt("Custom levelscompleted", -1));
		} finally {
			server.stop();
		}
	}

	@Test
	public void createOwnLevelReportsMissingLevelsAndFailedConnection() throws Exception {
		final LevelServer server = serve();
		final LevelScreenActivity a;
		final AlertDialog notFound;
		try {
			a = open(2).get();
			new File(a.getFilesDir(), "2_Advanced.zip").delete();
			((ListView) a.findViewById(AppContainer.getResourceIds().levelListViewId)).performItemClick(null, 1, 1);
			assertNull(shadowOf(a).getNextStartedActivity());
			// No users folder exists, so the server has no level to give.
			press(dialog("Create Level"), AlertDialog.BUTTON_POSITIVE);
			notFound = dialog("No level found");
		} finally {
			server.stop();
		}
		assertEquals("Try again", notFound.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The server has stopped, so Try again reaches nothing and the next dialog reports a
		// failed connection.
		press(notFound, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Try again", dialog("Connection failed").getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(new File(a.getFilesDir(), "0_CustomLevels_1.plist").exists());
		// A new downloader keeps the player's id.
		final String id = settings.getString("userid", null);
		a.onOptionsItemSelected(new RoboMenuItem(4));
		assertTrue(shadowOf(dialog("Create Level")).getMessage().toString().contains("id: " + id + " "));
	}

	private static boolean progressShowing() {
		// True while any shown ProgressDialog is still up, the sign that a download is running.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The level list with the remote screen that its "Download more levels" item starts. */
	private static ActivityController<RemoteLevelScreenActivity> remote(final LevelScreenActivity a) {
		a.onOptionsItemSelected(new RoboMenuItem(5));
		return Robolectric.buildActivity(RemoteLevelScreenActivity.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	@Test
	public void downloadMoreLevelsInstallsOneThenAll() throws Exception {
		final File levels = new File(folder.getRoot(), "levels");
		TestSupport.writePack(levels, "3_Extra.plist", "3_Extra.zip", "Extra", "3_Extra.zip");
		TestSupport.writePack(levels, "4_Expert.plist", "4_Expert.zip", "Expert", "4_Expert.zip");
		final LevelServer server = serve();
		try {
			final ActivityController<LevelScreenActivity> list = open(2);
			final RemoteLevelScreenActivity r = remote(list.get()).get();
			final LevelAdapter adapter = r.getLevelAdapter();
			// The remote list fills from the server's levels folder, with both packs not
			// installed.
			await(() -> adapter.getCount() == 2);
			assertEquals("Extra\nNot installed", row(adapter, 0));
			assertEquals("Expert\nNot installed", row(adapter, 1));

			// Tapping Expert downloads only that pack behind a progress dialog.
			list(r).performItemClick(null, 1, 1);
			assertTrue(progressShowing());
			await(() -> !progressShowing());
			assertEquals("Expert\nCompleted 0 of 2 levels", row(adapter, 1));
			assertTrue(new File(r.getFilesDir(), "4_Expert.plist").exists());
			assertFalse(new File(r.getFilesDir(), "3_Extra.zip").exists());

			// Item 2 is Download All.
			shadowOf(r).clickMenuItem(2);
			// Left with back, the Download All dialog gives way to the dialog of another pack tapped.
			ShadowDialog.getLatestDialog().cancel();
			list(r).performItemClick(null, 1, 1);
			// The tap ends in the all-downloaded message, and once progress closes, Extra is
			// installed with 2 levels.
			final AlertDialog done = message("All levels downloaded. \nCheck back later for more.");
			await(() -> !progressShowing());
			assertEquals("Extra\nCompleted 0 of 2 levels", row(adapter, 0));
			assertTrue(new File(r.getFilesDir(), "3_Extra.plist").exists());
			assertEquals(2, packs.getInt("Extranumberoflevels", 0));
			press(done, AlertDialog.BUTTON_NEGATIVE);
			assertFalse(done.isShowing());

			// Resuming reloads the list with all 4 packs, Expert fourth, and the menu no longer
			// offers item 5.
			list.pause().resume();
			await(() -> list.get().getLevelAdapter().getCount() == 4);
			assertEquals("Expert\nCompleted 0 of 2 levels", row(list.get().getLevelAdapter(), 3));
			final RoboMenu menu = new RoboMenu(list.get());
			list.get().onCreateOptionsMenu(menu);
			assertNull(menu.findItem(5));
		} finally {
			server.stop();
		}
	}

	@Test
	public void downloadMoreLevelsReportsFailures() throws Exception {
		final File levels = new File(folder.getRoot(), "levels");
		TestSupport.writePack(levels, "3_Extra.plist", "3_Extra.zip", "Extra", "3_Extra.zip");
		// The plist is served but its zip is not, so the list shows Extra while its download
		// fails.
		Files.delete(new File(levels, "3_Extra.zip").toPath());
		final LevelServer server = serve();
		final LevelScreenActivity a;
		try {
			a = open(2).get();
			final RemoteLevelScreenActivity r = remote(a).get();
			await(() -> r.getLevelAdapter().getCount() == 1);
			list(r).performItemClick(null, 0, 0);
			final AlertDialog failed = message("Could not download Extra.\nPlease try again later.");
			press(failed, AlertDialog.BUTTON_NEGATIVE);
			assertFalse(failed.isShowing());
			// Download All reports the same failure and leaves Extra not installed.
			shadowOf(r).clickMenuItem(2);
			message("Could not download Extra.\nPlease try again later.");
			assertEquals("Extra\nNot installed", row(r.getLevelAdapter(), 0));
		} finally {
			server.stop();
		}
		// With the server stopped, the remote screen cannot fetch its list and stays empty after
		// the message.
		final RemoteLevelScreenActivity r = remote(a).get();
		final AlertDialog failed = message("Could not get the list of levels.\nPlease check your internet connection.");
		press(failed, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(failed.isShowing());
		assertEquals(0, r.getLevelAdapter().getCount());
	}

	/** Waits for a showing message with this text, titled "Labyrinth". */
	private static AlertDialog message(final String text) throws Exception {
		await(() -> {
			final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into text that never matches.
			return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		// Plain messages are expected to carry the title Labyrinth.
		return dialog("Labyrinth");
	}

	private static ListView list(final RemoteLevelScreenActivity r) {
		// The remote screen's content view holds its ListView as the first child.
		return (ListView) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
	}
}
