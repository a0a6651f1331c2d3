/*
 * Plays the game activity in 2D under Robolectric, with the test stepping the game itself. After a
 * pack is selected and GameActivity started, game() waits until the view's loop thread is WAITING.
 * The test then calls GameState.update(16) once per frame, while tilt() pushes fake accelerometer
 * events through the shadow SensorManager. Shared state lives in the settings and level-pack
 * preferences, the selected LevelPack and the TiltSensor singleton that setUp clears. Sound checks
 * reach the game's SoundPool by reflection on SoundEventListener, and RollVolumeSoundPool records
 * the roll volume that the stock shadow drops.
 */
package labyrinth.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

import labyrinth.AppContainer;
import labyrinth.ResourceIdSet;
import labyrinth.TestSupport;
import labyrinth.game.listener.SoundEventListener;
import labyrinth.screen.level.LevelScreenActivity;
import labyrinth.sensor.TiltSensor;

/** The game in 2D: tilt, walls, holes, the goal, settings, the completed screens and the canvas. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Every controller made by game(), so tearDown can take each through pause, stop and destroy;
	 * activities a test builds directly are not in it.
	 */
	private final List<ActivityController<GameActivity>> games = new ArrayList<>();
	private Context app;
	/**
	 * Its shadow gets the accelerometer in setUp and delivers the events that tilt() builds.
	 */
	private SensorManager sensors;
	private ResourceIdSet ids;

	@Before
	public void setUp() throws Exception {
		TestSupport.startApp().stopChecking(); // no splash timer left to fire into later tests
		app = RuntimeEnvironment.getApplication();
		ids = AppContainer.getResourceIds();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Added before any activity starts, since tilt() finds the sensor with getDefaultSensor
		// and would otherwise have none to put on its events.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// TiltSensor registers once a process; Robolectric drops its listeners after each test.
		final Field tilt = TiltSensor.class.getDeclaredField("instance");
		tilt.setAccessible(true);
		tilt.set(null, null);
		// Games then render through CanvasRenderer, as the settings test checks; commit writes the
		// value before any game reads it.
		settings().putBoolean("threeD", false).commit();
	}

	@After
	public void tearDown() {
		// The order follows the activity lifecycle, and pausing first also stops the roll sound,
		// as the roll sound test shows.
		games.forEach(c -> c.pause().stop().destroy());
	}

	@Test
	public void tiltRollsBallOfChosenPackToRestAgainstWall() throws Exception {
		final LevelScreenActivity list = Robolectric.buildActivity(LevelScreenActivity.class).setup().get();
		// waitFor only sleeps between checks, so this condition idles the main looper itself,
		// letting queued main-thread work run before it counts the two shipped packs.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return list.getLevelAdapter().getCount() == 2;
		});
		final ListView view = list.findViewById(ids.levelListViewId);
		// Position 0 is Beginner, the first shipped pack; the click starts GameActivity, and its
		// intent is handed on to game().
		view.performItemClick(view, 0, 0);
		final GameState game = state(game(shadowOf(list).getNextStartedActivity()));
		final Ball ball = game.physics.ball;
		// 160 is the ball's start x in Beginner's first level.
		assertEquals(160, ball.position.x, 0.01);
		// Setting both flags makes the ball roll at once, skipping the fade-in at the start that
		// the wrong-hole test waits out.
		ball.active = ball.rolling = true;
		// tilt() negates its arguments, so the accelerometer reads x = -5 and the ball rolls
		// towards larger x.
		tilt(5, 0);
		float maxX = 0;
		// 400 frames of 16 ms give 6.4 s of play; maxX keeps the furthest x reached, so a ball
		// that sank into the wall and was pushed back out still fails below.
		for (int i = 0; i < 400; i++) {
			game.update(16);
			maxX = Math.max(maxX, ball.position.x);
		}
		// It rests at (227, 420), with the same y as the start, so only x changed.
		assertEquals(227, ball.position.x, 0.5);
		assertEquals(420, ball.position.y, 0.5);
		// 228 is one unit past the resting x, so the ball never went deeper than that.
		assertTrue("into the wall: " + maxX, maxX < 228);
	}

	@Test
	public void wrongHoleShowsFallThenBallFadesInAtStart() throws Exception {
		selectBeginner();
		final GameState game = state(game(null));
		final Ball ball = game.physics.ball;
		ball.active = ball.rolling = true;
		// Tilting the other way rolls the ball towards smaller x until it falls into hole 1.
		tilt(-5, 0);
		// update returns 0 on every frame while the ball rolls; the loop ends once the capture
		// clears ball.active, or after 400 frames.
		for (int i = 0; i < 400 && ball.active; i++) {
			assertEquals(0, game.update(16));
		}
		assertEquals(1, ball.fallHoleIndex);
		assertTrue(pool(game).wasResourcePlayed(ids.holeSoundsRaw));
		// The frame right after the fall still returns 0, because the fall is shown for a stretch
		// of real time.
		assertEquals(0, game.update(16));
		Thread.sleep(320);
		// After 320 ms of wall-clock sleep, update returns 1 and clears fallHoleIndex to -1, with
		// the ball back at the start.
		assertEquals(1, game.update(16));
		assertEquals(-1, ball.fallHoleIndex);
		// Still tilted, the ball waits at the start while it fades in for 1.5 s.
		assertEquals(0, game.update(16));
		assertFalse(ball.active);
		assertEquals(160, ball.position.x, 0.01);
		assertEquals(420, ball.position.y, 0.01);
		// Moving the stored time 1500 ms back ends the fade-in on the next frame without sleeping.
		ball.stateChangeTime -= 1500;
		game.update(16);
		assertTrue(ball.active && ball.rolling);
	}

	@Test
	public void goalInRunningGameCompletesLevelThenPack() throws Exception {
		selectBeginner();
		final ActivityController<GameActivity> c = game(null);
		final GameActivity activity = c.get();
		final GameState game = state(c);
		final SharedPreferences progress = app.getSharedPreferences("LabyrinthLevelpacks", 0);
		// (160, 60) is where the canvas test finds the goal drawn, so the first frame the loop
		// runs finds the ball in the goal.
		place(game.physics.ball, 160, 60);
		final SurfaceHolder holder = view(activity).getHolder();
		// Announcing a 320x480 surface to every callback wakes the view's loop, which then runs
		// frames on its own thread; from here on the test only waits.
		for (SurfaceHolder.Callback cb : shadowOf(view(activity)).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
		}
		// Reaching the goal stores one completed level and moves Beginnercurrent on to 1.
		waitFor(() -> progress.getInt("Beginnercompleted", 0) == 1);
		assertEquals(1, progress.getInt("Beginnercurrent", 0));
		assertEquals(LevelCompletedScreenActivity.class.getName(), started(activity));
		// The game stays paused on level 0 while the completed screen is up.
		assertTrue(game.isPaused());
		assertEquals(0, game.getLevel());
		// A pause and resume, as on returning from the completed screen, moves the game on to
		// level 1.
		c.pause().resume();
		waitFor(() -> game.getLevel() == 1);
		// The loop must be parked again before the ball is moved, or the loop thread and the test
		// could write the ball at the same time.
		c.pause();
		waitFor(() -> view(activity).loop.getState() == Thread.State.WAITING);
		// (280, 60) lies in level 1's goal, as the completion below shows.
		place(game.physics.ball, 280, 60);
		c.resume();
		// Finishing the last of 2 levels ends the activity, sets completed to 2 and wraps current
		// back to 0.
		waitFor(activity::isFinishing);
		waitFor(() -> progress.getInt("Beginnercompleted", 0) == 2);
		assertEquals(0, progress.getInt("Beginnercurrent", -1));
		assertEquals(LevelPackCompletedScreenActivity.class.getName(), started(activity));
	}

	/** Records the volume last set on a playing stream, which the stock shadow leaves out. */
	@Implements(SoundPool.class)
	public static class RollVolumeSoundPool extends ShadowSoundPool {
		/**
		 * Static so the test can read it without the shadow instance; -1 until any volume is set.
		 */
		static float volume = -1;

		@Implementation
		protected void _setVolume(final int stream, final float left, final float right) {
			// Only the left volume is kept, since the tests read a single number.
			volume = left;
		}
	}

	@Test
	@Config(shadows = RollVolumeSoundPool.class)
	public void rollSoundFallsSilentWhileBallIsCapturedOrGamePaused() throws Exception {
		selectBeginner();
		final ActivityController<GameActivity> c = game(null);
		final GameState game = state(c);
		final Ball ball = game.physics.ball;
		ball.active = ball.rolling = true;
		tilt(-5, 0);
		for (int i = 0; i < 400 && ball.active; i++) {
			game.update(16);
		}
		assertEquals(1, ball.fallHoleIndex);
		// While the ball sits in the hole, the roll stream's volume is 0.
		assertEquals(0, RollVolumeSoundPool.volume, 0);
		// Back at the start with the tilt still held, 5 frames of rolling raise the volume above
		// 0.
		place(ball, 160, 420);
		roll(game, 5);
		assertTrue(RollVolumeSoundPool.volume > 0);
		// Pausing the activity sets the volume back to 0, though the ball was rolling.
		c.pause();
		assertEquals(0, RollVolumeSoundPool.volume, 0);
	}

	@Test
	public void settingsPickCanvasVibrationSilenceAndTiltOffset() throws Exception {
		selectBeginner();
		// Sound off, plus stored tilt offsets of 30 and 10; commit lands them before the game
		// reads its settings.
		settings().putBoolean("sound", false).putFloat("offsetx", 30).putFloat("offsety", 10).commit();
		final ActivityController<GameActivity> c = game(null);
		final GameState game = state(c);
		// renderMode 0 and a CanvasRenderer follow from threeD being false after setUp.
		assertEquals(0, view(c.get()).renderMode);
		assertTrue(game.renderer instanceof CanvasRenderer);
		final Ball ball = game.physics.ball;
		// No tilt event is sent in this test, so only the offsets move the ball, from (160, 420)
		// to rest at (227, 459).
		place(ball, 160, 420);
		roll(game, 400);
		assertEquals(227, ball.position.x, 0.5);
		assertEquals(459, ball.position.y, 0.5);
		// Wall hits ran the vibrator, since vibration was left on; with sound off, none of the
		// listed sounds played.
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
		assertFalse(IntStream.of(ids.wallSoundLightRaw, ids.wallSoundMediumRaw, ids.wallSoundHardRaw, ids.ballSoundsRaw,
				ids.pingSoundsRaw).anyMatch(pool(game)::wasResourcePlayed));
	}

	@Test
	public void wallHitSoundFollowsHitStrength() throws Exception {
		selectBeginner();
		settings().putBoolean("vibrate", false).commit();
		final GameState game = state(game(null));
		final ShadowSoundPool pool = pool(game);
		// sounds[i] is expected for tilts[i]: 4 gives the light hit, 10 the medium and 30 the hard
		// one.
		final int[] sounds = { ids.wallSoundLightRaw, ids.wallSoundMediumRaw, ids.wallSoundHardRaw };
		final float[] tilts = { 4, 10, 30 };
		for (int s = 0; s < 3; s++) {
			// Resetting physics puts the ball back at the start each round; it must be set rolling
			// again and the played list cleared, or the last round's sound would count.
			game.physics.reset(false, false, 0);
			game.physics.ball.active = game.physics.ball.rolling = true;
			pool.clearPlayed();
			tilt(tilts[s], 0);
			// Frames run until the first wall sound plays, capped at 300 (4.8 s), so only the
			// first hit of each round is judged.
			for (int i = 0; i < 300 && !IntStream.of(sounds).anyMatch(pool::wasResourcePlayed); i++) {
				game.update(16);
			}
			for (int t = 0; t < 3; t++) {
				// Only the sound matching this round's tilt played: for tilt 10, medium is true
				// and light and hard are false.
				assertEquals("tilt " + tilts[s] + ", sound " + t, s == t, pool.wasResourcePlayed(sounds[t]));
			}
		}
		// With vibrate off, no wall hit ran the vibrator.
		assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
	}

	@Test
	public void levelLoadTakesWallCornersInAnyOrderAndABrokenPackAsEmpty() throws Exception {
		// Builds a one-level pack by hand: a bounce factor, the start at (160, 420) and one wall
		// whose four corners come in mixed order, spanning x 240 to 256 and y 200 to 472.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "9_T.zip")))) {
			out.putNextEntry(new ZipEntry("level0.txt"));
			out.write("factorBounce\n0.4\nstartPos\n160 420\nbx0\n256 200\n240 472\n240 200\n256 472\nend\n".getBytes());
		}
		// The selected pack points at that zip and holds 1 level.
		LevelPack.setSelected(new labyrinth.screen.level.LevelPack("T", "9_T.zip", 1));
		final GameState game = GameState.getInstance(app);
		game.loadLevel(0);
		place(game.physics.ball, 160, 420);
		tilt(5, 0);
		// Rolling right, the ball rests at 227, 13 units short of the wall's left edge at 240, so
		// the mixed corners still make a solid wall.
		roll(game, 400);
		assertEquals(227, game.physics.ball.position.x, 0.5);
		// Overwriting the zip with plain text makes loading fail; a new game then starts with no
		// walls instead of failing.
		Files.write(new File(app.getFilesDir(), "9_T.zip").toPath(), "no zip".getBytes());
		assertEquals(0, state(game(null)).physics.wallCount);
	}

	@Test
	public void completedScreensNameLevelAndPackAndCloseOnTap() {
		// Beginner with 2 levels and 1 completed, which the level-completed screen shows as "Level
		// 1 of 2".
		LevelPack.setSelected(new labyrinth.screen.level.LevelPack("Beginner", "1_Beginner.zip", 2));
		LevelPack.setCompletedLevels(1);
		tapScreen(LevelCompletedScreenActivity.class, ids.levelCompletedTextId, ids.levelCompletedId, "Level 1 of 2 completed");
		tapScreen(LevelPackCompletedScreenActivity.class, ids.levelPackCompletedTextId, ids.packCompletedId,
				"Level pack Beginner completed");
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void canvasRendererDrawsBoardAndBallInFittedViewport() throws Exception {
		selectBeginner();
		final GameState game = GameState.getInstance(app);
		game.loadLevel(0);
		final LevelPhysics board = game.physics;
		board.ball.active = true;
		final CanvasRenderer renderer = new CanvasRenderer(app);
		renderer.setBoard(board);
		// Before the first draw there are no bounds to report.
		assertNull(renderer.getBounds(board));
		final Canvas canvas = new Canvas(Bitmap.createBitmap(AppContainer.screenWidth, AppContainer.screenHeight,
				Bitmap.Config.ARGB_8888));
		renderer.draw(canvas);
		// Robolectric's legacy graphics (native ones lack Linux on Arm) record what is drawn where.
		final String drawn = shadowOf(canvas).getDescription();
		// Each sprite's centre is checked at its board point, mapped to pixels by x() and y().
		assertDrawnAt(drawn, "goal", 160, 60);
		assertDrawnAt(drawn, "hole", 50, 420);
		assertDrawnAt(drawn, "ball", 160, 421);
		// Each frame redraws where the ball was and where it is.
		final Rect before = renderer.getBounds(board);
		board.ball.position.x += 40;
		final Rect after = renderer.getBounds(board);
		assertTrue(after.contains(before));
		// x 216 is the right edge of the moved ball: 160 + 40 = 200, plus half of its 32 units.
		assertTrue(after.contains((int) x(216), (int) y(421)));
	}

	/**
	 * Board x to pixels: scaled, then offset by the viewport's left edge.
	 */
	private static float x(float x) {
		return AppContainer.viewportX + x * AppContainer.scale;
	}

	/**
	 * Board y grows upward while canvas y grows downward, so the scaled value is measured up from
	 * the viewport's bottom edge.
	 */
	private static float y(float y) {
		return AppContainer.viewportY + AppContainer.viewportHeight - y * AppContainer.scale;
	}

	/** The last drawing of the sprite is 32 units across and centred on the board point. */
	private static void assertDrawnAt(String drawn, String name, float x, float y) {
		// Each match is one drawing of the sprite as left, top, height and width; the loop keeps
		// the last, whose centre is left + width/2 and top + height/2, so left 100 and width 40
		// give x 120. With no match the centre stays NaN and the check fails.
		final Matcher m = Pattern.compile("drawable/" + name + " at \\(([-\\d.]+),([-\\d.]+)\\) with height=([\\d.]+) and width=([\\d.]+)")
				.matcher(drawn);
		float cx = Float.NaN, cy = Float.NaN, w = 0;
		while (m.find()) {
			w = Float.parseFloat(m.group(4));
			cx = Float.parseFloat(m.group(1)) + w / 2;
			cy = Float.parseFloat(m.group(2)) + Float.parseFloat(m.group(3)) / 2;
		}
		assertEquals(name + " x", x(x), cx, 0.5);
		assertEquals(name + " y", y(y), cy, 0.5);
		// The width is compared with 32 board units at the current scale.
		assertEquals(name + " size", 32 * AppContainer.scale, w, 0.5);
	}

	private SharedPreferences.Editor settings() {
		// Callers must commit the edits before starting a game.
		return app.getSharedPreferences("LabyrinthSettings", 0).edit();
	}

	private void selectBeginner() throws Exception {
		// Copies the shipped asset, read relative to the working directory, over any earlier copy
		// so the pack loads without going through the level list.
		Files.copy(Paths.get("assets/levels/1_Beginner.zip"), new File(app.getFilesDir(), "1_Beginner.zip").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		LevelPack.setSelected(new labyrinth.screen.level.LevelPack("Beginner", "1_Beginner.zip", 2));
	}

	/** A started game whose loop waits for its surface, so only the test drives it. */
	private ActivityController<GameActivity> game(Intent intent) throws Exception {
		// Tests pass null after choosing the pack with LevelPack.setSelected.
		final ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, intent).setup();
		games.add(c);
		// The loop thread parks in WAITING until a surface exists; only the goal test gives it
		// one.
		waitFor(() -> view(c.get()).loop.getState() == Thread.State.WAITING);
		return c;
	}

	private static GameState state(ActivityController<GameActivity> c) {
		return GameState.getInstance(c.get());
	}

	private static GameView3D view(Activity activity) {
		// The content view's first child is the game view, typed GameView3D even when it renders
		// in 2D.
		return (GameView3D) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void place(Ball ball, float x, float y) {
		ball.position.x = x;
		ball.position.y = y;
		// With both flags set, the ball rolls from here on the next update.
		ball.active = ball.rolling = true;
	}

	private static void roll(GameState game, int frames) {
		for (int i = 0; i < frames; i++) {
			game.update(16);
		}
	}

	private static String started(Activity activity) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next start.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void tapScreen(Class<? extends Activity> screen, int textId, int rootId,
			String text) {
		final Activity activity = Robolectric.buildActivity(screen).setup().get();
		// The text only has to start with the expected words.
		assertTrue(((TextView) activity.findViewById(textId)).getText().toString().startsWith(text));
		// A tap on the root view must finish the screen.
		activity.findViewById(rootId).performClick();
		assertTrue(activity.isFinishing());
	}

	private void tilt(float x, float y) {
		// Accelerometer x and y are the negated tilt, with z about 9.8 as for a device lying flat;
		// the current time stamps the event.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { -x, -y, 9.8f })
				.setTimestamp(System.nanoTime()).build());
	}

	private static ShadowSoundPool pool(GameState game) throws Exception {
		// The SoundPool is private in SoundEventListener, so reflection reads it from game.sounds
		// before wrapping it in its shadow.
		final Field pool = SoundEventListener.class.getDeclaredField("pool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(game.sounds));
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Up to 500 checks 10 ms apart, about 5 s; the final check turns a timeout into a failed
		// "timed out" assertion.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
