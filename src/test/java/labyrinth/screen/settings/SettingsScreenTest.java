/*
 * Robolectric tests of the settings screen. Before each test, startApp runs the app's start
 * through TestSupport. Each test then builds SettingsScreenActivity and drives it with clicks, raw
 * touch events, a fake sensor reading, surface callbacks or the back key. Results are read from
 * the "LabyrinthSettings" preferences, from static state in AppContainer and TiltSensor, and from
 * the intents the activity starts. That static state outlives a test, so a test that depends on it
 * resets it first.
 */
package labyrinth.screen.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Set;

import labyrinth.AppContainer;
import labyrinth.ResourceIdSet;
import labyrinth.TestSupport;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.sensor.TiltSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * The same preferences file the screen writes. Tests read it back directly, so the file name
	 * must match the app's.
	 */
	private SharedPreferences prefs;
	private ResourceIdSet ids;

	@Before
	public void startApp() {
		// The licence check is ended so that no splash timer runs on into later tests.
		TestSupport.startApp().stopChecking();
		ids = AppContainer.getResourceIds();
		// Mode 0 is Context.MODE_PRIVATE.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("LabyrinthSettings", 0);
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so its views exist and
	 * are laid out before the test looks them up.
	 */
	private static SettingsScreenActivity open() {
		return Robolectric.buildActivity(SettingsScreenActivity.class).setup().get();
	}

	/**
	 * A complete press, down then up at (5, 5), sent straight to the view's onTouchEvent so no
	 * window hit-testing is involved.
	 */
	private static void release(final SettingsScreenActivity a, final int id) {
		a.findViewById(id).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		a.findViewById(id).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Each default passed to getBoolean is the opposite of the expected value, so a missing key
	 * fails instead of passing by default. For example, expecting (true, false, true) with no
	 * "sound" key reads "true true true". Joining the three values shows all of them in one
	 * failure message.
	 */
	private void assertSaved(final boolean vibrate, final boolean sound, final boolean threeD) {
		assertEquals(vibrate + " " + sound + " " + threeD, prefs.getBoolean("vibrate", !vibrate) + " "
				+ prefs.getBoolean("sound", !sound) + " " + prefs.getBoolean("threeD", !threeD));
	}

	@Test
	public void checkboxesRestoreAndSaveUnderTheirOwnKeys() {
		// Mixed values, so a checkbox bound to the wrong key shows up. commit() writes at once,
		// before the activity reads them.
		prefs.edit().putBoolean("vibrate", false).putBoolean("sound", false).putBoolean("threeD", true).commit();
		final SettingsScreenActivity a = open();
		final CheckBox vibrate = a.findViewById(ids.chkVibrateId);
		final CheckBox sound = a.findViewById(ids.chkSoundId);
		final CheckBox threeD = a.findViewById(ids.chk3DId);
		assertEquals("false false true", vibrate.isChecked() + " " + sound.isChecked() + " " + threeD.isChecked());
		// Opening the screen alone leaves the saved values as they were.
		assertSaved(false, false, true);
		// Each click flips only its own key: vibrate goes false to true while sound stays false
		// and threeD stays true.
		vibrate.performClick();
		assertSaved(true, false, true);
		sound.performClick();
		assertSaved(true, true, true);
		threeD.performClick();
		assertSaved(true, true, false);
	}

	@Test
	public void calibrateStoresTheNegatedTilt() throws Exception {
		// TiltSensor keeps one shared instance in a static field. Clearing it before the
		// accelerometer is added makes the next getInstance build one that finds the sensor.
		final Field tilt = TiltSensor.class.getDeclaredField("instance");
		tilt.setAccessible(true);
		tilt.set(null, null); // another test may have made it with no accelerometer
		final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final SettingsScreenActivity a = open();
		// One reading, x 1.5, y -2.5, z 9, delivered to every registered listener.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 1.5f, -2.5f, 9f }).build());
		// TiltSensor reports x and y negated: 1.5 gives -1.5 and -2.5 gives 2.5.
		assertEquals(-1.5f, TiltSensor.getInstance(a).getX(), 0);
		assertEquals(2.5f, TiltSensor.getInstance(a).getY(), 0);
		// Calibrating saves the negation of the current tilt: -(-1.5) = 1.5 as offsetx and -(2.5)
		// = -2.5 as offsety.
		release(a, ids.butCalibrateId);
		assertEquals(1.5f, prefs.getFloat("offsetx", 0), 0);
		assertEquals(-2.5f, prefs.getFloat("offsety", 0), 0);
	}

	@Test
	public void drawThreadRunsWhileTheSurfaceExists() throws Exception {
		final CalibrationView view = open().findViewById(ids.cviewId);
		final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// A snapshot of live threads, so only a thread started by surfaceCreated can match below.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Robolectric makes no real surface, so the test calls the view's holder callbacks itself.
		holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
		Thread.sleep(100); // a thread not set running has ended by now
		final Thread draw = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().equals("CalibrationDrawThread")).findFirst().orElse(null);
		assertNotNull("no drawing thread runs", draw);
		// surfaceDestroyed runs on its own thread with a 2 s join. If it blocks, the test still
		// ends and fails on the check below.
		final Thread destroy = new Thread(() -> holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder)));
		destroy.start();
		destroy.join(2000);
		assertFalse(draw.isAlive());
	}

	@Test
	public void calibrationViewDrawsWithinTheWindow() {
		// Two small screens, 320x470 dp and 360x640 dp. The qualifiers are set before open, so the
		// layout is built at that size.
		for (final String qualifiers : new String[] { "w320dp-h470dp", "w360dp-h640dp" }) {
			RuntimeEnvironment.setQualifiers(qualifiers);
			final SettingsScreenActivity a = open();
			final CalibrationView view = a.findViewById(ids.cviewId);
			// One frame of the view's DrawThread, on a canvas that keeps the right and bottom edge drawn.
			final float[] drawn = { 1, 0, 0 }; // scale, right, bottom
			// Records the scale and the furthest right and bottom edge of any bitmap, in scaled
			// pixels. For example, a 100 px wide bitmap at left 20 under scale 1.5 reaches (20 +
			// 100) * 1.5 = 180.
			final Canvas canvas = new Canvas() {
				@Override
				public void scale(final float sx, final float sy) {
					drawn[0] = sx;
				}

				@Override
				public void drawBitmap(final Bitmap bitmap, final float left, final float top, final Paint paint) {
					drawn[1] = Math.max(drawn[1], (left + bitmap.getWidth()) * drawn[0]);
					drawn[2] = Math.max(drawn[2], (top + bitmap.getHeight()) * drawn[0]);
				}
			};
			// A one-element array lets the handler below reach the thread that is built after it.
			final DrawThread[] thread = new DrawThread[1];
			// Any call on this holder stops the loop, and lockCanvas hands out the recording
			// canvas. So run() draws exactly one frame and then returns.
			thread[0] = new DrawThread(view, (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { SurfaceHolder.class }, (holder, method, args) -> {
						thread[0].setRunning(false);
						return method.getName().equals("lockCanvas") ? canvas : null;
					}));
			thread[0].setRunning(true);
			// run() is called on the test thread, not start(), so the frame is drawn before the
			// assertions.
			thread[0].run();
			final int[] at = new int[2];
			// The view's offset in the window plus the drawn extent must fit inside the decor
			// view.
			view.getLocationInWindow(at);
			final View window = a.getWindow().getDecorView();
			assertTrue(qualifiers + " bottom " + (at[1] + drawn[2]), at[1] + drawn[2] <= window.getHeight());
			assertTrue(qualifiers + " right " + (at[0] + drawn[1]), at[0] + drawn[1] <= window.getWidth());
			// The spirit level lies under the board.
			assertTrue(drawn[2] >= (view.boardHeight + view.leftHeight) * drawn[0]);
		}
	}

	@Test
	public void backReturnsToTheGameOnlyAfterACalibrationFromIt() {
		// Both flags are static in AppContainer and would carry over from earlier tests, so they
		// are set here.
		AppContainer.pendingGameLaunch = false;
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		AppContainer.settingsOpened = true;
		SettingsScreenActivity a = open();
		// Back without a calibration: no game launch is queued and no activity starts.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(AppContainer.pendingGameLaunch);
		assertNull(shadowOf(a).getNextStartedActivity());
		AppContainer.settingsOpened = true;
		a = open();
		// After a calibration, back queues the game launch, clears settingsOpened and starts
		// LevelScreenActivity.
		release(a, ids.butCalibrateId);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(AppContainer.pendingGameLaunch);
		assertFalse(AppContainer.settingsOpened);
		final Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LevelScreenActivity.class.getName(), i.getComponent().getClassName());
		// The mask checks that the CLEAR_TOP bit is set, whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
