package labyrinth.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device's tilt from the accelerometer, one listener for the whole process. Readings are in
 * board directions: x grows to the right and y upwards, so a positive x rolls the ball right.
 */
public final class TiltSensor implements SensorEventListener {
	private static TiltSensor instance;

	private volatile float x;
	private volatile float y;

	private TiltSensor(final Context context) {
		final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		final Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public static synchronized TiltSensor getInstance(final Context context) {
		if (instance == null) {
			instance = new TiltSensor(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// The accelerometer reads the opposite of gravity: a device whose right edge is lowered
		// reads a negative x, and the ball should roll right.
		x = -event.values[0];
		y = -event.values[1];
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/** Sideways acceleration in m/s², for the ball. */
	public float getX() {
		return x;
	}

	/** Upwards acceleration in m/s², for the ball. */
	public float getY() {
		return y;
	}

	/** The sideways reading that a calibration cancels. */
	public float getOffsetX() {
		return x;
	}

	/** The upwards reading that a calibration cancels. */
	public float getOffsetY() {
		return y;
	}

	/** Sideways lean as a fraction of gravity, -1 to 1. */
	public float getTiltX() {
		return x / SensorManager.GRAVITY_EARTH;
	}

	/** Upwards lean as a fraction of gravity, -1 to 1. */
	public float getTiltY() {
		return y / SensorManager.GRAVITY_EARTH;
	}
}
