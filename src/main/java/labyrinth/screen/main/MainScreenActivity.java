/*
 * Builds the game's start screen. onCreate measures the display, fits a 2:3 board into it and
 * publishes the board size, offset, scale and power-of-two size through AppContainer statics, then
 * wires the play and market buttons and writes default settings on first run. Subclasses supply
 * the license state through getLevelState and start a check through checkLicense. While the state
 * is unlicensed, the progress dialog and timer are shared by stopChecking, onButtonClick and
 * onCreateDialog, and onCreateDialog turns numeric dialog ids into license result dialogs.
 */
package labyrinth.screen.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.GoogleManager;

import java.util.Timer;

import labyrinth.AppContainer;
import labyrinth.game.BitmapLoader;
import labyrinth.screen.credits.CreditsScreenActivity;
import labyrinth.screen.level.LevelPackManager;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.screen.settings.SettingsScreenActivity;

public abstract class MainScreenActivity extends Activity implements
		ButtonCallback {

	/*****************************************************************************************************************************************************/
	/** ********************************License Checking Stuff **********************************************************************************************/
	/*****************************************************************************************************************************************************/

	/** Smallest power-of-two size that holds the given width and height */
	private static Rect powerOfTwoSize(final int width, final int height) {
		// Each side doubles from 1 until it reaches the requested size, so 320 by 480 gives 512 by
		// 512. A size of 0 or less leaves that side at 1.
		int w = 1;
		int h = 1;
		while (width > w) {
			w *= 2;
		}
		while (height > h) {
			h *= 2;
		}
		return new Rect(0, 0, w, h);
	}

	public LabyrinthButton playButton;
	/** Set once the splash timer is scheduled */
	public boolean splashStarted = false;
	/** A splash shown over the start screen until the start button is revealed */
	public Dialog splashDialog;
	/** Handler */
	public Handler handler;

	/** Progress dialog */

	public ProgressDialog progressDialog;
	/**
	 * Cleared by stopChecking and by the generic error dialog in onCreateDialog.
	 */
	protected boolean checking = false;
	protected Context context;

	/**
	 * When the level state is unlicensed, onButtonClick cancels this without a null check, so it
	 * must exist by the time play is pressed. A cancelled Timer cannot be scheduled again.
	 */
	protected Timer timer;

	/** Stop checking / progress */
	public final void stopChecking() {
		checking = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Clearing the reference makes later dismiss calls in this class skip the
		// already-dismissed dialog.
		progressDialog = null;
		if (timer != null) {
			timer.cancel();
		}

	}

	/** The licence check has answered: it is no longer running. */
	public final void onLicenseResult() {
		stopChecking();
	}

	/** The splash has ended; called on the Timer thread. */
	public final void onSplashTimeout() {
		if (checking) {
			showLicenseDialog();
		}
	}

	/** Show license check dialog */
	public final void showLicenseDialog() {
		// Skipped while the activity is finishing. The task is posted to handler instead of
		// running directly, and handler is only created in onCreate, so this must not be called
		// before that.
		if (!isFinishing()) {
			final LicenseDialogTask licenseTask = new LicenseDialogTask(this);
			handler.post(licenseTask);
		}
	}

	/************************************************************************************************************************************************/
	/** **********************************Main Screen Code ********************************************************************************************/
	/************************************************************************************************************************************************/

	private LabyrinthButton marketButton;
	/** Abstract method that checks license */
	public abstract void checkLicense();

	@Override
	public final void onButtonClick(final View view) {
		// Buttons are told apart by identity, so playButton and marketButton must hold the same
		// instances that were given this callback.
		if (view == playButton) {
			// Pressing play while unlicensed abandons any check in progress before the level
			// screen opens.
			if (!getLevelState().isLicensed()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				timer.cancel();
			}
			final Intent intent = new Intent();
			intent.setClass(this, LevelScreenActivity.class);
			startActivity(intent);
		} else if (view == marketButton) {
			// Any failure to start the market intent is ignored, for example when no installed app
			// handles the URI.
			try {
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.example.mazeapp.full"));
				startActivity(marketIntent);
			} catch (final Exception e) {
			}

		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		GoogleManager.initGoogle(this);

		Toast.makeText(this, "Released by example_user", Toast.LENGTH_LONG).show();
		super.onCreate(savedInstanceState);
		final SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// getSensors returns a bitmask of sensor flags. A missing accelerometer only brings up a
		// warning, and startup goes on either way.
		if ((sensors.getSensors() & SensorManager.SENSOR_ACCELEROMETER) != SensorManager.SENSOR_ACCELEROMETER) {
			new AlertDialog.Builder(this).setTitle("Labyrinth")
					.setMessage("No accelerometer found.")
					.setNegativeButton("OK", new OkListener()).show();
		}

		// This must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;

		getLevelState();
		// The level pack is loaded before its layout, view ids and drawables are used below.
		AppContainer.getResourceIds().loadIds();

		handler = new Handler();

		if (!getLevelState().isLicensed()) {
			// call to check license
			checking = true;
			checkLicense();
		}

		setContentView(AppContainer.getResourceIds().mainLayout);

		
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AppContainer.viewportWidth = metrics.widthPixels;
		AppContainer.viewportHeight = metrics.heightPixels;
		AppContainer.density = metrics.density;

		// After the swap, width is the shorter side whatever the orientation: 800 by 480 becomes
		// width 480 and height 800.
		if (AppContainer.viewportWidth > AppContainer.viewportHeight) {
			final int temp = AppContainer.viewportHeight;
			AppContainer.viewportHeight = AppContainer.viewportWidth;
			AppContainer.viewportWidth = temp;
		}

		int boardHeight, boardWidth, offsetX, offsetY;

		if (AppContainer.viewportWidth <= AppContainer.viewportHeight) {
			float ratio = 1.0f * AppContainer.viewportHeight
					/ AppContainer.viewportWidth;
			// A screen taller than 3:2 keeps its full width and centers the board vertically. For
			// 480 by 854 the board is 480 by 720, and offsetY is (854 - 720) / 2 = 67.
			if (ratio > 1.5f) {
				final float scaledHeight = 480 * AppContainer.viewportWidth * 1.0f / 320;
				boardHeight = (int) scaledHeight;
				boardWidth = AppContainer.viewportWidth;
				offsetX = 0;
				offsetY = 0;

				final float yD = (AppContainer.viewportHeight - scaledHeight) / 2f;
				offsetY = (int) (offsetY + yD);

			} else if (ratio < 1.5f) {
				// A screen wider than 3:2 keeps its full height and centers the board
				// horizontally. For 600 by 800 the board width is 320 * 800 / 480 = 533.33,
				// truncated to 533, and offsetX is (600 - 533.33) / 2 = 33.
				final float scaledWidth = 320 * AppContainer.viewportHeight * 1.0f / 480;
				boardHeight = AppContainer.viewportHeight;
				boardWidth = (int) scaledWidth;
				offsetX = 0;
				offsetY = 0;
				final float xD = (AppContainer.viewportWidth - scaledWidth) / 2f;
				offsetX = (int) (offsetX + xD);

			} else {
				// At exactly 1.5 the board fills the viewport with no offset.
				boardHeight = AppContainer.viewportHeight;
				boardWidth = AppContainer.viewportWidth;
				offsetX = 0;
				offsetY = 0;
			}
		} else {
			// This mirrors the branch above for a viewport wider than tall, fitting a 480 by 320
			// board.
			float ratio = 1.0f * AppContainer.viewportWidth
					/ AppContainer.viewportHeight;
			if (ratio > 1.5f) {
				final float scaledWidth = 480 * AppContainer.viewportHeight * 1.0f / 320;
				boardHeight = AppContainer.viewportHeight;
				boardWidth = (int) scaledWidth;
				offsetX = 0;
				offsetY = 0;

				final float xD = (AppContainer.viewportWidth - scaledWidth) / 2f;
				offsetX = (int) (offsetX + xD);

			} else if (ratio < 1.5f) {
				final float scaledHeight = 320 * AppContainer.viewportWidth * 1.0f / 480;
				boardHeight = (int) scaledHeight;
				boardWidth = AppContainer.viewportWidth;
				offsetX = 0;
				offsetY = 0;

				final float yD = (AppContainer.viewportHeight - scaledHeight) / 2f;
				offsetY = (int) (offsetY + yD);
			} else {
				boardHeight = AppContainer.viewportHeight;
				boardWidth = AppContainer.viewportWidth;
				offsetX = 0;
				offsetY = 0;
			}
		}

		AppContainer.offsetX = offsetX;
		AppContainer.offsetY = offsetY;
		AppContainer.boardWidth = boardWidth;
		AppContainer.boardHeight = boardHeight;
		// The game draws the display as the screen and the board as its viewport.
		AppContainer.screenWidth = AppContainer.viewportWidth;
		AppContainer.screenHeight = AppContainer.viewportHeight;
		AppContainer.viewportWidth = boardWidth;
		AppContainer.viewportHeight = boardHeight;
		AppContainer.viewportX = offsetX;
		AppContainer.viewportY = offsetY;

		// scale maps 320-unit layout coordinates to pixels, so a board 480 wide gives 1.5.
		AppContainer.scale = AppContainer.boardWidth / 320.0f;
		final Rect pow = powerOfTwoSize(AppContainer.boardWidth,
				AppContainer.boardHeight);

		// These hold the power-of-two size that contains the board, so 480 by 720 gives 512 by
		// 1024.
		AppContainer.powerOfTwoWidth = pow.right;
		AppContainer.powerOfTwoHeight = pow.bottom;

		System.out.println("WinWidth " + metrics.widthPixels + " WinHeight "
				+ metrics.heightPixels);
		System.out.println("Ratio  " + 1.0f * metrics.heightPixels
				/ metrics.widthPixels);

		// The background bitmap index is 0 when licensed and the level pack's backgroundIndex
		// otherwise.
		int idx = 0;
		if (!getLevelState().isLicensed()) {
			idx = AppContainer.getResourceIds().backgroundIndex;
		}

		final ImageView imgView = (ImageView) findViewById(AppContainer
				.getResourceIds().imgLogoId);

		System.out.println("imgView" + imgView);
		BitmapLoader.getInstance(imgView.getContext());

		imgView.setImageBitmap(BitmapLoader.loadBitmap(idx));

		playButton = (LabyrinthButton) findViewById(AppContainer
				.getResourceIds().btStartId);
		playButton.setCallback(this);

		// The released image is set here because LabyrinthButton changes its background only on
		// touch.
		playButton.setBackgroundDrawable(getResources().getDrawable(
				AppContainer.getResourceIds().startBigDrawable));
		playButton.setDrawables(AppContainer.getResourceIds().startBigDrawable,
				AppContainer.getResourceIds().startBigPressedDrawable);

		playButton.setClickable(true);

		if (!getLevelState().isLicensed()) {
			playButton.setVisibility(View.INVISIBLE);
		}

		// When unlicensed, the market button is only hidden and gets no callback, so its touches
		// are never reported to onButtonClick.
		if (!getLevelState().isLicensed()) {
			marketButton = (LabyrinthButton) findViewById(AppContainer
					.getResourceIds().btBannerId);
			marketButton.setVisibility(View.INVISIBLE);
		}

		if (getLevelState().isLicensed()) {
			marketButton = (LabyrinthButton) findViewById(AppContainer
					.getResourceIds().btBannerId);

			marketButton.setDrawables(0, 0);
			marketButton.setCallback(this);

			marketButton.setBackgroundDrawable(getResources().getDrawable(0));
			marketButton.setClickable(true);
			marketButton.setVisibility(View.VISIBLE);
		}

		// First launch is recognized by first_time being missing or false. The defaults are
		// written once with a synchronous commit. SettingsScreenActivity and CalibrationView read
		// and write the same "LabyrinthSettings" file and keys.
		final SharedPreferences settings = getSharedPreferences(
				"LabyrinthSettings", Context.MODE_PRIVATE);
		if (settings.getBoolean("first_time", false) == false) {
			final SharedPreferences.Editor edit = settings.edit();

			edit.putBoolean("first_time", true);
			edit.putInt("input_mode", 2);
			edit.putBoolean("time", false);
			edit.putBoolean("sound", true);
			edit.putFloat("offsety", 0f);
			edit.putFloat("offsetx", 0f);
			edit.commit();
		}
	}

	/** Create dialogue */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Every dialog request cancels the timer first, whatever the id.
		if (timer != null) {
			timer.cancel();
		}
		Dialog dialog;
		// Id 1024 confirms the license, 2048 reports a failed check with choices, and any other id
		// is treated as a license error code.
		if (id == 1024) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			dialog = new AlertDialog.Builder(this)
					.setTitle("Labyrinth License")
					.setMessage("This copy of Labyrinth is legal")
					.setNegativeButton("OK", new LicenseOkListener()).create();
		} else if (id == 2048) {
			// license check dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			dialog = new AlertDialog.Builder(this).setTitle("")
					.setMessage("Could not verify Android Market license.\n\nPlease check your internet connection.")
					.setPositiveButton("Get Lite version", new GetLiteListener(this))
					.setNeutralButton("Purchase Labyrinth", new PurchaseListener(this))
					.setOnCancelListener(new CancelListener(this))
					.setNegativeButton("Quit", new QuitListener(this))
					.create();

		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			checking = false;

			// Four known codes get text, and any other id shows as its number, so 5000 shows
			// "License error: 5000".
			String error = Integer.toString(id);

			if (id == 4097) {
				error = "Invalid Package name";

			} else if (id == 4099) {
				error = "Invalid public key";

			} else if (id == 4100) {
				error = "Missing permisson";

			} else if (id == 4098) {
				error = "Not Market Managed";

			}
			dialog = new AlertDialog.Builder(this).setTitle("")
					.setMessage("License error: " + error)
					.setOnCancelListener(new ErrorCancelListener(this))
					.setNegativeButton("Quit", new ErrorQuitListener(this))
					.create();

		}

		return dialog;
	}

	/** Abstract method that gets the LevelPackState */
	public abstract LevelPackManager getLevelState();

	/** Menu create */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Icons are loaded through the context of the level pack's menu view, so that view must be
		// in the current layout or view is null.
		final View view = findViewById(AppContainer.getResourceIds().imgLogoId);
		final Context context = view.getContext();

		// Item ids 2 and 3 are the ones matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 2, Menu.NONE, "Settings").setIcon(
				context.getResources().getDrawable(
						AppContainer.getResourceIds().icoSettingsDrawable));
		menu.add(Menu.NONE, 3, Menu.NONE, "Credits").setIcon(
				context.getResources().getDrawable(
						AppContainer.getResourceIds().icoCreditsDrawable));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		final int id = menuItem.getItemId();
		final Intent intent = new Intent();

		// Any other item id is passed only to the superclass.
		if (id == 2) {
			intent.setClass(this, SettingsScreenActivity.class);
			startActivity(intent);
		} else if (id == 3) {
			intent.setClass(this, CreditsScreenActivity.class);
			startActivity(intent);
		}

		return super.onOptionsItemSelected(menuItem);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}
}
