/*
 * A transparent surface placed above the window that caches the board, piece and side bitmaps from
 * BitmapLoader, sizes itself from them and keeps tilt offsets for calibration. A DrawThread given
 * this view is started when the surface is created and joined when it is destroyed. saveOffsets
 * takes the current reading from the shared TiltSensor, negates it and stores it as offsetx and
 * offsety.
 */
package labyrinth.screen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import labyrinth.AppContainer;
import labyrinth.game.BitmapLoader;
import labyrinth.sensor.TiltSensor;

public class CalibrationView extends SurfaceView implements
		SurfaceHolder.Callback {

	Bitmap pieceBitmap;
	Bitmap boardBitmap;
	Bitmap leftBitmap;
	Bitmap rightBitmap;

	int boardHeight;
	int boardWidth;

	int pieceWidth;
	int pieceHeight;

	int rightHeight;
	int rightWidth;

	int leftHeight;
	int leftWidth;

	float offsetX;
	float offsetY;

	TiltSensor tiltSensor;

	float marginX;
	float marginY;
	private SurfaceHolder holder;
	private DrawThread drawThread;

	public CalibrationView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);

		// The BitmapLoader bitmaps must already be loaded, since their sizes are read right away.
		pieceBitmap = BitmapLoader.getInstance(context).pieceBitmap;
		boardBitmap = BitmapLoader.getInstance(context).boardBitmap;
		leftBitmap = BitmapLoader.getInstance(context).leftBitmap;
		rightBitmap = BitmapLoader.getInstance(context).rightBitmap;

		boardHeight = boardBitmap.getHeight();
		boardWidth = boardBitmap.getWidth();
		pieceWidth = pieceBitmap.getWidth();
		pieceHeight = pieceBitmap.getHeight();

		rightHeight = rightBitmap.getHeight();
		rightWidth = rightBitmap.getWidth();

		leftHeight = leftBitmap.getHeight();
		leftWidth = leftBitmap.getWidth();

		offsetX = 0;
		offsetY = 0;
		tiltSensor = TiltSensor.getInstance(context);

		holder = getHolder();
		holder.addCallback(this);
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		drawThread = new DrawThread(this, holder);

	}

	/** Calibrate */
	public final void saveOffsets(final SharedPreferences settings) {
		// Negating stores the correction that cancels the current tilt, so a reading of 0.2 is
		// saved as -0.2.
		offsetX = tiltSensor.getOffsetX() * -1;
		offsetY = tiltSensor.getOffsetY() * -1;

		final SharedPreferences.Editor edit = settings.edit();
		edit.putFloat("offsety", offsetY);
		edit.putFloat("offsetx", offsetX);
		edit.commit();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The measure specs are ignored. Width is the viewport width minus 10, and height is the
		// board plus the piece with two 10-pixel gaps, so a 300 board and a 30 piece give 350.
		final int desiredWidth = AppContainer.viewportWidth - 10;
		final int desiredHeight = boardHeight + 10 + pieceHeight + 10;
		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	public void setOffset(final float x, final float y) {
		offsetX = x;
		offsetY = y;

	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format,
			final int width, final int height) {

	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// A new DrawThread is built each time the surface is created, because a Java Thread can be
		// started only once.
		drawThread = new DrawThread(this, this.holder);
		drawThread.setRunning(true);
		drawThread.start();

	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {

		boolean retry = true;
		drawThread.setRunning(false);

		// The join is retried until it returns, so this callback does not return while the thread
		// is still alive. Interrupts are swallowed.
		while (retry) {
			try {
				drawThread.join();
				retry = false;
			} catch (final InterruptedException e) {

			}
		}
	}

}
