package labyrinth.screen.settings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * Draws the calibration view about 30 times a second while it runs: the board with the piece
 * placed by the calibrated tilt, and under it the spirit level whose bubble shows the sideways lean.
 */
final class DrawThread extends Thread {
	private final CalibrationView view;
	private final SurfaceHolder holder;
	private volatile boolean running;

	DrawThread(final CalibrationView view, final SurfaceHolder holder) {
		super("CalibrationDrawThread");
		this.view = view;
		this.holder = holder;
	}

	void setRunning(final boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (running) {
			final Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					draw(canvas);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			try {
				sleep(30);
			} catch (final InterruptedException e) {
				return;
			}
		}
	}

	/** A reading as a fraction of gravity, held to -1..1. */
	private static float lean(final float reading) {
		return Math.max(-1f, Math.min(1f, reading / SensorManager.GRAVITY_EARTH));
	}

	private void draw(final Canvas canvas) {
		final CalibrationView v = view;
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// The view is measured from the display-sized board: the board, the piece and the spirit
		// level shrink together to the room that the layout leaves below the view's top.
		final View parent = (View) v.getParent();
		final float scale = Math.min(1f, (parent.getHeight() - parent.getPaddingBottom() - v.getTop())
				/ (v.boardHeight + 10f + v.leftHeight));
		canvas.scale(scale, scale);
		canvas.drawBitmap(v.boardBitmap, 0, 0, null);
		final float leanX = lean(v.tiltSensor.getX() + v.offsetX);
		final float leanY = lean(v.tiltSensor.getY() + v.offsetY);
		final int width = Math.min(v.getWidth(), v.boardWidth);
		// A level device, once calibrated, holds the piece in the middle of the board.
		canvas.drawBitmap(v.pieceBitmap, (width - v.pieceWidth) / 2f * (1 + leanX),
				(v.boardHeight - v.pieceHeight) / 2f * (1 - leanY), null);
		final float levelLeft = (width - v.leftWidth) / 2f;
		final float levelTop = v.boardHeight + 10;
		canvas.drawBitmap(v.leftBitmap, levelLeft, levelTop, null);
		// The bubble rises away from the lowered side.
		canvas.drawBitmap(v.rightBitmap, levelLeft + (v.leftWidth - v.rightWidth) / 2f * (1 - leanX),
				levelTop + (v.leftHeight - v.rightHeight) / 2f, null);
	}
}
