/*
 * Lists level packs and routes a tap on a pack. If the pack's zip is missing from the app files
 * directory, the tap opens the custom-level download dialog. Otherwise the pack is stored as the
 * selected one and GameActivity starts. LevelPackManager.reloadLevels fills the pack data on a
 * low-priority background thread, both at creation and again on the resume after the remote
 * download screen was opened. On return from a game, onResume copies the game's current and
 * completed counts back into the tapped pack, and a long press offers deleting a pack's zip, plist
 * and stored progress.
 */
package labyrinth.screen.level;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import labyrinth.AppContainer;
import labyrinth.game.GameActivity;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.download.LevelDownloadHelper;
import labyrinth.screen.level.download.LevelDownloader;
import labyrinth.screen.level.download.RemoteLevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

public class LevelScreenActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener, Runnable {

	private ListView levelList;

	/**
	 * The app's private files directory; pack zips and plists are looked up here by file name.
	 */
	private File levelsDir;
	/**
	 * Set when the remote download screen is opened, so the next onResume rebuilds the adapter and
	 * reloads packs; an onResume that handles a return from a game clears it instead.
	 */
	private boolean reloadPending = false;
	/**
	 * Adapter position of the pack last launched into a game, or -1 when there is none; onResume
	 * uses it once and resets it.
	 */
	private int selectedPosition;

	/**
	 * Replaced with a new instance each time the download dialog is opened from a click or menu;
	 * showDownloadDialog and refreshLevels both read it, so it must be set before either runs.
	 */
	private LevelDownloader levelDownloader;
	private LevelPackManager levelPackManager;
	private LevelStore levelStore;
	private LevelAdapter levelAdapter;

	/**
	 * The downloader is built before the dialog because the dialog text includes its user id.
	 */
	@Override
	public void onClick(View v) {
		levelDownloader = new LevelDownloader(getBaseContext());
		showDownloadDialog("Create Level", "Download");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		LevelPack levelPack = (LevelPack) levelAdapter
				.getItem(info.position);
		boolean toReturn;

		switch (item.getItemId()) {
		// Item 6 is the Delete entry added in onCreateContextMenu; nothing is removed unless the
		// pack's zip exists, so Delete on a pack not on disk does nothing.
		case 6:
			if (new File(levelsDir + "/" + levelPack.getFileName()).exists()) {
				String packName = levelPack.getName();
				// Deriving the plist name relies on the zip and plist sharing a base name, so
				// "pack.zip" pairs with "pack.plist". replace takes ".zip" literally, so a name
				// such as "3_Unzipped.zip" keeps its "nzip".
				String plistName = levelPack.getFileName().replace(
						".zip", ".plist");
				File zipFile = new File(levelsDir + "/"
						+ levelPack.getFileName());
				File plistFile = new File(levelsDir + "/" + plistName);
				if (zipFile.exists())
					zipFile.delete();
				if (plistFile.exists())
					plistFile.delete();
				// Progress is stored under the pack name plus fixed suffixes, so removing these
				// three keys drops the pack's saved position, level count and completion.
				SharedPreferences.Editor editor = getSharedPreferences(
						"LabyrinthLevelpacks", Context.MODE_PRIVATE).edit();
				editor.remove(packName + "current");
				editor.remove(packName + "numberoflevels");
				editor.remove(packName + "completed");
				editor.commit();
				levelAdapter.updateLevel(levelPack);
				levelAdapter.notifyDataSetChanged();
				levelList.invalidate();
			}
			toReturn = true;
			break;
		// Cancel (item 7) is consumed with no action.
		case 7:
			toReturn = true;
			break;
		default:
			toReturn = super.onContextItemSelected(item);
			break;
		}

		return toReturn;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(AppContainer.getResourceIds().levelListLayout);
		this.levelsDir = getFilesDir();

		levelPackManager = AppContainer
				.getLevelPackManager(getApplicationContext());
		levelPackManager.attach(this);

		// -1 means no pack has been launched yet, so the first onResume skips the progress update.
		selectedPosition = -1;

		levelList = (ListView) findViewById(AppContainer.getResourceIds().levelListViewId);
		levelList.setOnItemClickListener(this);
		levelList.setDrawSelectorOnTop(true);

		// Both gradient stops are the same translucent black, so the selector is a flat dark
		// overlay, drawn over the row because draw-on-top is set above.
		int[] colors = { Color.argb(64, 0, 0, 0), Color.argb(64, 0, 0, 0) };
		GradientDrawable backgroundGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		levelList.setSelector(backgroundGradient);

		this.setProgressBarIndeterminateVisibility(true);
		this.setTitle("Choose level pack");
		// Each row fades in and slides down from one row-height above over 100 ms; the 0.5 delay
		// starts each row 50 ms after the previous one.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		levelList.setLayoutAnimation(controller);
		registerForContextMenu(levelList);
		levelStore = new LevelStore(this);

		levelAdapter = new LevelAdapter(this);
		levelList.setAdapter(levelAdapter);

		// Packs load off the UI thread at minimum priority through run().
		Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Item ids 6 and 7 are the ones onContextItemSelected switches on.
		menu.setHeaderTitle("Delete Levelpack?");
		menu.add(0, 6, 0, "Delete");
		menu.add(0, 7, 0, "Cancel");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Context context = levelList.getContext();
		menu.add(0, 2, 0, "Settings").setIcon(
				context.getResources().getDrawable(
						AppContainer.getResourceIds().icoSettingsDrawable));
		menu.add(0, 4, 0, "Create your own level").setIcon(
				context.getResources().getDrawable(
						AppContainer.getResourceIds().icoCreateLevelDrawable));
		// The download entry (id 5) appears only while the manager reports no downloaded levels.
		if (!levelPackManager.hasDownloadedLevels())
			menu.add(0, 5, 0, "Download more levels").setIcon(
					context.getResources().getDrawable(
							AppContainer.getResourceIds().icoMoreLevelsDrawable));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		LevelPack selectedPack = (LevelPack) levelAdapter.getItem(position);
		// A missing zip means the pack is not installed, so the tap opens the download dialog
		// instead of a game.
		if (!new File(levelsDir + "/" + selectedPack.getFileName()).exists()) {
			levelDownloader = new LevelDownloader(getBaseContext());
			showDownloadDialog("Create Level", "Download");
		} else {
			SharedPreferences preferences = getBaseContext()
					.getSharedPreferences("LabyrinthSettings",
							Context.MODE_PRIVATE);

			selectedPosition = position;

			// threeD is set to true the first time a game starts without a saved value; an
			// existing value is left untouched.
			if (!preferences.contains("threeD")) {
				SharedPreferences.Editor editor = getBaseContext()
						.getSharedPreferences("LabyrinthSettings",
								Context.MODE_PRIVATE).edit();
				editor.putBoolean("threeD", true);
				editor.commit();
			}
			// The pack reaches the game through a static on the game's LevelPack class, and
			// onResume reads the game's progress back from that class.
			labyrinth.game.LevelPack.setSelected((LevelPack) levelAdapter
					.getItem(selectedPosition));
			Intent gameScreen = new Intent();
			gameScreen.setClass(LevelScreenActivity.this, GameActivity.class);
			startActivity(gameScreen);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids match onCreateOptionsMenu: 2 opens settings, 4 opens the create-level dialog, 5
		// opens the remote list; 3 opens credits.
		int menuId = item.getItemId();
		Intent i = new Intent();
		if (menuId == 2) {
			i.setClass(LevelScreenActivity.this, SettingsScreenActivity.class);
			startActivity(i);
		} else if (menuId == 3) {
			i.setClass(LevelScreenActivity.this, CreditsScreenActivity.class);
			startActivity(i);
		} else if (menuId == 4) {
			levelDownloader = new LevelDownloader(getBaseContext());
			this.showDownloadDialog("Create Level", "Download");
		} else if (menuId == 5) {
			// Flagged before leaving, so that onResume reloads the list with whatever was
			// downloaded meanwhile.
			reloadPending = true;
			i.setClass(LevelScreenActivity.this,
					RemoteLevelScreenActivity.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A game launch requested elsewhere through the shared flag starts here, and the flag is
		// cleared so it runs once.
		if (AppContainer.pendingGameLaunch) {
			Intent gameScreen = new Intent();
			gameScreen.setClass(LevelScreenActivity.this, GameActivity.class);
			startActivity(gameScreen);
			AppContainer.pendingGameLaunch = false;
		}
		// Return from a game: with selectedPosition 2, only row 2 takes the game's current level
		// and completed count before the list redraws.
		if (selectedPosition != -1) {

			LevelPack levelToUpdate = (LevelPack) levelAdapter
					.getItem(selectedPosition);
			levelToUpdate
					.setCurrent(labyrinth.game.LevelPack.getCurrent());
			levelToUpdate.setCompleted(labyrinth.game.LevelPack
					.getCompletedLevels());
			levelAdapter.notifyDataSetChanged();
			levelList.invalidate();

			// Clearing reloadPending here means a return from a game never also triggers the full
			// reload below.
			reloadPending = false;
			selectedPosition = -1;
		}
		if (reloadPending) {
			levelAdapter = new LevelAdapter(this);
			levelList.setAdapter(levelAdapter);
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
			reloadPending = false;
		}

	}

	/**
	 * Body of the background threads started in onCreate and onResume.
	 */
	@Override
	public void run() {
		levelPackManager.reloadLevels();
	}

	/**
	 * Three steps, each run only if the previous one returned SUCCESS: downloader status, plist
	 * download, then zip download, using the fixed 0_CustomLevels_1 file names. Then the parsed
	 * plist is saved to the level-pack preferences, and the list gets a new adapter and a reload
	 * that runs on the calling thread.
	 */
	public final void refreshLevels() {
		int result = levelDownloader.getStatus();
		if (result == LevelDownloadHelper.SUCCESS) {

			result = LevelDownloadHelper.downloadPlist(getBaseContext(), levelDownloader
					.getPlistUrl(), "0_CustomLevels_1.plist");
			if (result == LevelDownloadHelper.SUCCESS) {
				result = LevelDownloadHelper.downloadZip(getBaseContext(), levelDownloader
						.getZipUrl(), "0_CustomLevels_1.zip");
				if (result == LevelDownloadHelper.SUCCESS) {
					LevelDownloadHelper
							.saveLevelPack(LevelDownloader
									.parseLevelFile(levelsDir
											+ "/0_CustomLevels_1.plist"),
									getSharedPreferences("LabyrinthLevelpacks",
											Context.MODE_PRIVATE));
					levelAdapter = new LevelAdapter(this);
					levelList.setAdapter(levelAdapter);
					levelPackManager.reloadLevels();
					levelAdapter.notifyDataSetChanged();
					levelList.invalidate();
				}
			}
		}
		// A failure at any step reopens the dialog with a retry button: NOT_FOUND gives the
		// no-level title, any other code the connection-failure title.
		if (result != LevelDownloadHelper.SUCCESS) {
			showDownloadDialog((result == LevelDownloadHelper.NOT_FOUND) ? "No level found"
					: "Connection failed", "Try again");
		}
	}

	/**
	 * The message embeds levelDownloader's user id, so the field must be non-null here; the
	 * positive button goes to a DownloadDialogListener holding this activity.
	 */
	private void showDownloadDialog(String title, String positiveButton) {
		new AlertDialog.Builder(LevelScreenActivity.this).setTitle(title)
				.setMessage(
						"Go to http://levels.example on your computer and create or edit your levels. \n"
								+ "This is your id: "
								+ levelDownloader.getUserId()
								+ " \n"
								+ "When done, press download to get the levels.")
				.setPositiveButton(positiveButton,
						new DownloadDialogListener(this)).setNegativeButton(
						"Cancel", new CancelDialogListener()).show();
	}

	public final LevelStore getLevelStore() {
		return this.levelStore;
	}

	public final LevelAdapter getLevelAdapter() {
		return this.levelAdapter;
	}

}
