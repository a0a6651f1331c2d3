/*
 * Shows the level packs available for download and fetches them on tap or all at once.
 * LevelListLoader fills the list on a low-priority thread started in onCreate. Its progress goes
 * to a DownloadProgressTracker built around this activity, and the same tracker is given to each
 * single-pack and download-all task. Each download shows an indeterminate progress dialog, which
 * addLevel or onDownloadFinished dismisses. isActive follows pause and resume, so showMessage
 * opens no alert while the screen is in the background.
 */
package labyrinth.screen.level.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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

import labyrinth.AppContainer;
import labyrinth.screen.level.LevelAdapter;
import labyrinth.screen.level.LevelPack;

public class RemoteLevelScreenActivity extends Activity implements
		AdapterView.OnItemClickListener, Runnable {

	private ListView levelList;
	LevelAdapter levelAdapter;
	private LevelListLoader remoteSource;
	private DownloadProgressTracker downloadListener;
	private ProgressDialog progressDialog;
	private boolean isActive;

	public final LevelAdapter getLevelAdapter() {
		return levelAdapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is the whole content view, built in code with a background drawable from the
		// resource table instead of a layout.
		levelList = new ListView(getBaseContext());
		levelList.setBackgroundDrawable(getResources().getDrawable(
				AppContainer.getResourceIds().backRepeatDrawable));
		levelList.setOnItemClickListener(this);
		levelList.setDrawSelectorOnTop(true);

		int[] colors = { Color.argb(64, 0, 0, 0), Color.argb(64, 0, 0, 0) };
		GradientDrawable backgroundGradient = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		levelList.setSelector(backgroundGradient);

		// Still ahead of setContentView below, as window features must be requested before content
		// is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setTitle("Tap level pack to download");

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

		// The adapter is attached to the list before the loader thread that fills it starts.
		levelAdapter = new LevelAdapter(this);
		levelList.setAdapter(levelAdapter);
		setContentView(levelList);

		downloadListener = new DownloadProgressTracker(this);
		remoteSource = new LevelListLoader();
		remoteSource.setProgressTracker(downloadListener);
		this.setProgressBarIndeterminateVisibility(true);
		isActive = true;
		Thread thread = new Thread(this);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The cached dialog is removed before each show, so a new dialog is built every time and
		// the one field, which the dismiss calls close, holds the dialog shown last.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Labyrinth");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		// Id 1 is the download-all dialog and id 2 the single-pack one; any other id gets no
		// message.
		if (id == 1)
			progressDialog.setMessage("Downloading all levels...");
		else if (id == 2)
			progressDialog.setMessage("Downloading level...");

		return progressDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Context context = levelList.getContext();
		menu.add(0, 2, 0, "Download All").setIcon(
				context.getResources().getDrawable(
						AppContainer.getResourceIds().icoDownloadAllDrawable));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		LevelPack selectedPack = (LevelPack) levelAdapter.getItem(position);
		// removeDialog drops the cached dialog, so showDialog calls onCreateDialog again and
		// progressDialog refers to the new dialog.
		removeDialog(2);
		showDialog(2);
		// The single-pack download runs on a thread at default priority and reports through the
		// shared tracker.
		LevelDownloadTask task = new LevelDownloadTask(this, selectedPack,
				downloadListener);
		Thread thread = new Thread(task);
		thread.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == 2) {
			// The title spinner turned on here is turned off again in onDownloadFinished.
			this.setProgressBarIndeterminateVisibility(true);
			DownloadAllTask task = new DownloadAllTask(this);
			task.setProgressTracker(downloadListener);
			Thread thread = new Thread(task);
			thread.start();
			removeDialog(1);
			showDialog(1);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
	}

	@Override
	public void run() {
		remoteSource.loadLevels(levelAdapter, this);
	}

	/**
	 * No alert is shown while paused, since isActive is false between onPause and onResume; the OK
	 * button goes to a CancelDownloadListener holding this activity.
	 */
	public final void showMessage(String message) {
		if (isActive) {
			new AlertDialog.Builder(RemoteLevelScreenActivity.this).setTitle(
					"Labyrinth").setCancelable(false).setMessage(message)
					.setNegativeButton("OK", new CancelDownloadListener(this))
					.show();
		}
	}

	/**
	 * Called through DownloadProgressTracker when a download task has fetched a pack; it touches
	 * views and a dialog, so callers must be on the UI thread.
	 */
	public final void addLevel(LevelPack pack) {
		levelAdapter.updateLevel(pack);
		levelAdapter.notifyDataSetChanged();
		progressDialog.dismiss();
	}

	/**
	 * Ends a download-all run: hides the title spinner, closes the progress dialog and reports
	 * completion; it touches views, so callers must be on the UI thread.
	 */
	public final void onDownloadFinished() {
		this.setProgressBarIndeterminateVisibility(false);
		progressDialog.dismiss();
		showMessage("All levels downloaded. \nCheck back later for more.");
	}
}
