package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import javax.microedition.khronos.opengles.GL11;

import labyrinth.AppContainer;
import labyrinth.ResourceIdSet;

/**
 * Draws a level in 2D on the canvas that GameLoopThread locks: the board picture (floor, wall
 * shadows, holes and walls), built once a level into the shared board bitmap, then the ball.
 */
final class CanvasRenderer implements Renderer {
	/** The ball's sprites are 32 board units across. */
	private static final float SPRITE = 32f;

	private final Context context;
	private final Bitmap ball;
	private final Bitmap shadow;
	private final Bitmap fall;
	private final Bitmap box;
	private final Paint ballPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect lastBall = new Rect();
	private LevelPhysics board;

	CanvasRenderer(final Context context) {
		this.context = context;
		final ResourceIdSet ids = AppContainer.getResourceIds();
		BitmapLoader.getInstance(context);
		ball = BitmapLoader.load(ids.ballDrawable);
		shadow = BitmapLoader.load(ids.ballShadowDrawable);
		fall = BitmapLoader.load(ids.fallHoleDrawable);
		box = BitmapLoader.load(ids.texBoxDrawable);
	}

	private static float screenX(final float x) {
		return AppContainer.viewportX + x * AppContainer.scale;
	}

	private static float screenY(final float y) {
		return AppContainer.viewportY + AppContainer.viewportHeight - y * AppContainer.scale;
	}

	/** A sprite's rectangle on the screen, centred on a board point. */
	private static RectF sprite(final float x, final float y) {
		final float half = SPRITE / 2f * AppContainer.scale;
		return new RectF(screenX(x) - half, screenY(y) - half, screenX(x) + half, screenY(y) + half);
	}

	private void buildBoard() {
		final Bitmap picture = BitmapLoader.getInstance(context).boardBitmap;
		final Canvas canvas = new Canvas(picture);
		canvas.drawBitmap(BitmapLoader.load(AppContainer.getResourceIds().floorDrawable), null,
				new Rect(0, 0, picture.getWidth(), picture.getHeight()), null);
		final Paint shade = new Paint();
		shade.setMaskFilter(new BlurMaskFilter(6.0f, BlurMaskFilter.Blur.NORMAL));
		shade.setARGB(180, 0, 0, 0);
		final Paint walls = new Paint();
		walls.setShader(new BitmapShader(box, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		for (int i = 0; i < board.wallCount; i++) {
			final Wall wall = board.walls[i];
			// Shadows fall 3 units right of and 4 units below their walls.
			canvas.drawRect(screenX(wall.topLeft.x + 3f), screenY(wall.topLeft.y - 4f),
					screenX(wall.bottomRight.x + 3f), screenY(wall.bottomRight.y - 4f), shade);
		}
		for (int i = 0; i < board.holeCount; i++) {
			board.holes[i].draw(canvas, AppContainer.viewportX, AppContainer.viewportY);
		}
		for (int i = 0; i < board.wallCount; i++) {
			final Wall wall = board.walls[i];
			canvas.drawRect(screenX(wall.topLeft.x), screenY(wall.topLeft.y), screenX(wall.bottomRight.x),
					screenY(wall.bottomRight.y), walls);
		}
		board.setDirty(false);
	}

	@Override
	public void onSurfaceCreated(final GL11 gl) {
		invalidate();
	}

	@Override
	public void onSurfaceChanged(final GL11 gl, final int width, final int height) {
		invalidate();
	}

	@Override
	public void draw(final Object target) {
		final Canvas canvas = (Canvas) target;
		// lockCanvas answers null while the surface cannot be drawn on.
		if (canvas == null) {
			return;
		}
		if (board.dirty) {
			buildBoard();
		}
		canvas.drawBitmap(BitmapLoader.getInstance(context).boardBitmap, 0, 0, null);
		final Ball b = board.ball;
		// The ball fades in over 1.5 s while it waits at the start, as in 3D.
		float alpha = 1f;
		if (!b.active) {
			alpha = board.levelFinished ? 0f : Math.min(1f, (board.startTime - b.stateChangeTime) / 1500f);
		}
		ballPaint.setAlpha((int) (alpha * 255));
		canvas.drawBitmap(shadow, null, sprite(b.position.x + 2f, b.position.y - 2f), ballPaint);
		canvas.drawBitmap(ball, null, sprite(b.position.x, b.position.y + 1f), ballPaint);
		if (!b.active && b.fallHoleIndex >= 0) {
			// 15 frames of 20 ms, each a 1024/15-row strip of the fall sheet.
			final int frame = (int) ((board.startTime - b.stateChangeTime) / 20L);
			if (frame < 15) {
				final Hole hole = board.holes[b.fallHoleIndex];
				final int rows = fall.getHeight() / 15;
				canvas.drawBitmap(fall, new Rect(0, frame * rows, fall.getWidth(), (frame + 1) * rows),
						sprite(hole.position.x - 0.7f, hole.position.y - 3f), null);
			}
		}
	}

	/** Where the ball was drawn last and where it is now, or null while the board is rebuilt. */
	@Override
	public Rect getBounds(final LevelPhysics board) {
		if (board.dirty) {
			return null;
		}
		final Rect now = new Rect();
		sprite(board.ball.position.x + 1f, board.ball.position.y).roundOut(now);
		now.inset(-(int) (2 * AppContainer.scale) - 1, -(int) (2 * AppContainer.scale) - 1);
		final Rect dirty = new Rect(now);
		if (!lastBall.isEmpty()) {
			dirty.union(lastBall);
		}
		lastBall.set(now);
		if (!board.ball.active && board.ball.fallHoleIndex >= 0) {
			final Hole hole = board.holes[board.ball.fallHoleIndex];
			final Rect fallRect = new Rect();
			sprite(hole.position.x - 0.7f, hole.position.y - 3f).roundOut(fallRect);
			dirty.union(fallRect);
		}
		return dirty;
	}

	@Override
	public void invalidate() {
		if (board != null) {
			board.setDirty(true);
		}
	}

	@Override
	public void release() {
		// The canvas renderer draws into shared bitmaps and holds nothing of its own to free.
	}

	@Override
	public void setBoard(final LevelPhysics board) {
		this.board = board;
		invalidate();
	}
}
