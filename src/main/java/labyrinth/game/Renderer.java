package labyrinth.game;

import android.graphics.Rect;

import javax.microedition.khronos.opengles.GL11;

/**
 * Draws a level for GameLoopThread: in OpenGL (GameRenderer) with a GL11 for each call, or on a
 * canvas (CanvasRenderer), where the GL11 arguments are null and draw takes the locked Canvas.
 */
interface Renderer {
	void onSurfaceCreated(GL11 gl);

	void onSurfaceChanged(GL11 gl, int width, int height);

	/** Draws a frame on a GL11 or a Canvas. */
	void draw(Object target);

	/** The part of the screen that the next frame changes, or null for all of it. */
	Rect getBounds(LevelPhysics board);

	/** The board picture is built again before the next frame. */
	void invalidate();

	void release();

	void setBoard(LevelPhysics board);
}
