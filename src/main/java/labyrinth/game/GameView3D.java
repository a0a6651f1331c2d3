package labyrinth.game;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's surface: its holder's callbacks drive the GameLoopThread that draws on it, in 3D with
 * OpenGL (renderMode 1) or in 2D on a canvas.
 */
public final class GameView3D extends SurfaceView implements SurfaceHolder.Callback {
	final Context container;
	final Activity activity;
	final int renderMode;
	/** The surface's size changed since the loop last drew. */
	boolean sizeChanged;
	final SurfaceHolder surfaceHolder;
	final GameLoopThread loop;

	public GameView3D(final Activity activity, final int renderMode) {
		super(activity);
		this.activity = activity;
		container = activity;
		this.renderMode = renderMode;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		final Renderer renderer = renderMode == 1 ? new GameRenderer(activity) : new CanvasRenderer(activity);
		final GameState state = GameState.getInstance(container);
		renderer.setBoard(state.physics);
		state.renderer = renderer;
		loop = new GameLoopThread(this, renderer);
		loop.start();
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		loop.surfaceCreated();
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		loop.setSurfaceSize(width, height);
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		loop.surfaceDestroyed();
	}
}
