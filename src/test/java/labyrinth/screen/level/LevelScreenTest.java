/*
 * Checks the level list screen against files and preferences: installing the shipped packs,
 * starting a game from a row, deleting a pack from the context menu, the options menu, and the
 * parsing and ordering of pack files. open() starts the app, presses play and builds
 * LevelScreenActivity from the intent this starts, then await() polls until the adapter holds the
 * expected count. Pack progress lives in the LabyrinthLevelpacks preferences, keyed by the pack
 * name followed by current, completed or numberoflevels. open, await and row are public and static
 * so the download tests reuse them.
 */
package labyrinth.screen.level;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import labyrinth.AppContainer;
import labyrinth.TestSupport;
import labyrinth.game.GameActivity;
import labyrinth.screen.level.download.RemoteLevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;
import se.cyreno.labyrinth.full.LevelPackLoader;
import se.cyreno.labyrinth.full.StartUpActivity;

@RunWith(RobolectricTestRunner.class)
public class LevelScreenTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences packs = app.getSharedPreferences("LabyrinthLevelpacks", 0);

	/** Starts the app, presses play and opens the level list it starts, with count packs loaded. */
	public static ActivityController<LevelScreenActivity> open(final int count) throws Exception {
		final StartUpActivity start = TestSupport.startApp();
		start.onButtonClick(start.playButton);
		final ActivityController<LevelScreenActivity> c = Robolectric
				.buildActivity(LevelScreenActivity.class, shadowOf(start).getNextStartedActivity()).setup();
		// count must match what the screen will load, or await times out.
		await(() -> c.get().getLevelAdapter().getCount() == count);
		return c;
	}

	public static void await(final BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of a 20 ms sleep and a main-looper idle, about 10 s; the final assert
		// fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	public static String row(final LevelAdapter adapter, final int i) {
		// The row's second child holds its text, such as "Beginner\nCompleted 0 of 2 levels".
		return ((TextView) ((ViewGroup) adapter.getView(i, null, null)).getChildAt(1)).getText().toString();
	}

	private static String rows(final LevelAdapter adapter) {
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is followed by '|', so two rows end in '|'.
			s.append(row(adapter, i)).append('|');
		}
		return s.toString();
	}

	@Test
	public void firstStartInstallsShippedPacksInOrderAndSecondStartKeepsFiles() throws Exception {
		LevelScreenActivity a = open(2).get();
		// The shipped packs appear in number order with no progress.
		assertEquals("Beginner\nCompleted 0 of 2 levels|Advanced\nCompleted 0 of 2 levels|", rows(a.getLevelAdapter()));
		final File dir = a.getFilesDir();
		// Installing leaves a plist and a zip for each pack.
		assertEquals(Arrays.asList("1_Beginner.plist", "1_Beginner.zip", "2_Advanced.plist", "2_Advanced.zip"),
				Arrays.asList(dir.list()).stream().sorted().toList());
		assertEquals(2, packs.getInt("Beginnernumberoflevels", 0));

		final File zip = new File(dir, "1_Beginner.zip");
		// A one-byte zip and stored progress stand for a pack that is already installed.
		Files.write(zip.toPath(), new byte[] { 1 });
		packs.edit().putInt("Beginnercurrent", 1).putInt("Beginnercompleted", 1).commit();
		a = open(2).get();
		// The second start shows the stored progress and keeps the one-byte zip, so existing files
		// are not copied over.
		assertEquals("Beginner\nCompleted 1 of 2 levels|Advanced\nCompleted 0 of 2 levels|", rows(a.getLevelAdapter()));
		assertEquals(1, zip.length());
	}

	@Test
	public void tappingInstalledPackStartsGameAndResumeShowsItsProgress() throws Exception {
		final ActivityController<LevelScreenActivity> c = open(2);
		final ListView list = c.get().findViewById(AppContainer.getResourceIds().levelListViewId);
		// Position 1 is Advanced; tapping it selects that pack, starts GameActivity and sets
		// threeD in the settings.
		list.performItemClick(null, 1, 1);
		assertEquals(GameActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Advanced", labyrinth.game.LevelPack.getName());
		assertTrue(app.getSharedPreferences("LabyrinthSettings", 0).getBoolean("threeD", false));

		labyrinth.game.LevelPack.setCurrentLevel(2);
		labyrinth.game.LevelPack.setCompletedLevels(2);
		// Resuming reads the progress again, so the row shows 2 of 2, and nothing further is
		// started.
		c.pause().resume();
		assertEquals("Advanced\nCompleted 2 of 2 levels", row(c.get().getLevelAdapter(), 1));
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void deleteRemovesZipPlistAndProgressCancelKeepsPack() throws Exception {
		open(2);
		// A downloaded pack whose name holds "zip" besides its extension.
		TestSupport.writePack(app.getFilesDir(), "3_Unzipped.plist", "3_Unzipped.zip", "Unzipped", "3_Unzipped.zip");
		packs.edit().putInt("Unzippedcurrent", 1).putInt("Unzippedcompleted", 1).commit();
		// Three packs now load, and loading writes the new pack's numberoflevels key.
		final LevelScreenActivity a = open(3).get();
		assertTrue(packs.contains("Unzippednumberoflevels"));

		// Item 7 leaves the pack as it is; item 6 then deletes its zip, its plist and all three
		// progress keys, while the shipped Advanced pack keeps its files.
		assertTrue(a.onContextItemSelected(contextItem(7, 2)));
		assertTrue(new File(a.getFilesDir(), "3_Unzipped.zip").exists());
		assertTrue(a.onContextItemSelected(contextItem(6, 2)));
		assertFalse(new File(a.getFilesDir(), "3_Unzipped.zip").exists());
		assertFalse(new File(a.getFilesDir(), "3_Unzipped.plist").exists());
		assertTrue(new File(a.getFilesDir(), "2_Advanced.plist").exists());
		for (final String key : new String[] { "current", "completed", "numberoflevels" }) {
			assertFalse(key, packs.contains("Unzipped" + key));
		}
		// The row stays, now as Not installed, and the count is unchanged.
		assertEquals("Unzipped\nNot installed", row(a.getLevelAdapter(), 2));
		assertEquals(3, a.getLevelAdapter().getCount());
	}

	private static RoboMenuItem contextItem(final int id, final int position) {
		// The position serves as both the position and the id of the context menu info.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void optionsMenuOffersMoreLevelsOnlyUntilLevelsAreDownloaded() throws Exception {
		final LevelScreenActivity a = open(2).get();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Item 2 is Settings, 4 is Create your own level and 5 starts the remote level screen.
		assertEquals("Settings", menu.findItem(2).getTitle());
		assertEquals("Create your own level", menu.findItem(4).getTitle());
		a.onOptionsItemSelected(menu.findItem(2));
		assertEquals(SettingsScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onOptionsItemSelected(menu.findItem(5));
		assertEquals(RemoteLevelScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Once a third pack is in the files dir, the rebuilt menu keeps item 4 and drops item 5.
		TestSupport.writePack(a.getFilesDir(), "3_X.plist", "3_X.zip", "X", "3_X.zip");
		menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(4));
		assertNull(menu.findItem(5));
	}

	@Test
	public void parseLevelPackAnswersNullForNonPacksAndComparatorOrdersByNumber() throws Exception {
		final File dir = app.getFilesDir();
		TestSupport.writePack(dir, "5_Ok.plist", "5_Ok.zip", "Ok", "5_Ok.zip");
		Files.writeString(new File(dir, "broken.plist").toPath(), "<plist><dict><key>name");
		Files.writeString(new File(dir, "nolevels.plist").toPath(),
				"<plist><dict><key>name</key><string>N</string><key>file</key><string>n.zip</string></dict></plist>");
		packs.edit().putInt("Okcompleted", 1).commit();
		final SharedPreferences.Editor editor = packs.edit();
		final LevelPackManager manager = new LevelPackLoader();
		// A zip, an unfinished plist, a plist with only a name and a file, and a missing file all
		// parse to null.
		for (final String name : new String[] { "5_Ok.zip", "broken.plist", "nolevels.plist", "missing.plist" }) {
			assertNull(name, manager.parseLevelPack(new File(dir, name), packs, editor,
					DocumentBuilderFactory.newInstance().newDocumentBuilder()));
		}
		// The valid plist gives its name, its file, 2 levels and the completed count 1 from the
		// preferences.
		final LevelPack ok = manager.parseLevelPack(new File(dir, "5_Ok.plist"), packs, editor,
				DocumentBuilderFactory.newInstance().newDocumentBuilder());
		assertEquals("Ok 5_Ok.zip 2 1", ok.getName() + " " + ok.getFileName() + " " + ok.getNumberOfLevels() + " " + ok.getCompleted());
		// numberoflevels reaches the preferences only once the shared editor is committed.
		editor.commit();
		assertEquals(2, packs.getInt("Oknumberoflevels", 0));

		final File[] files = { new File("readme"), new File("10_x.plist"), new File("2_x.zip"), new File("2_x.plist"),
				new File("0_CustomLevels_1.plist") };
		// Names sort by their leading number as a value, so 2 comes before 10, with a plist before
		// a zip of the same number; a name without a number comes last.
		Arrays.sort(files, new LevelPackFileComparator());
		assertEquals("[0_CustomLevels_1.plist, 2_x.plist, 2_x.zip, 10_x.plist, readme]", Arrays.toString(files));
	}
}
