package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import labyrinth.AppContainer;

/** A hole in the board: the goal when its name is "h_end", else one the ball falls through. */
public final class Hole {
	/** Holes are 32 board units across. */
	private static final float SIZE = 32f;

	public final Vector2 position;
	private final Bitmap bitmap;

	public Hole(final Context context, final Vector2 position, final String name) {
		this.position = position;
		BitmapLoader.getInstance(context);
		bitmap = BitmapLoader.load(name.equals("h_end") ? AppContainer.getResourceIds().goalDrawable
				: AppContainer.getResourceIds().holeDrawable);
	}

	/** Draws the hole on a board picture whose viewport starts at offsetX, offsetY. */
	public void draw(final Canvas canvas, final int offsetX, final int offsetY) {
		final float x = offsetX + position.x * AppContainer.scale;
		final float y = offsetY + AppContainer.viewportHeight - position.y * AppContainer.scale;
		final float half = SIZE / 2f * AppContainer.scale;
		canvas.drawBitmap(bitmap, null, new RectF(x - half, y - half, x + half, y + half), null);
	}
}
