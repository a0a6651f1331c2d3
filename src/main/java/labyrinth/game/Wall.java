package labyrinth.game;

import android.content.Context;

/**
 * A box-shaped wall, from four corner points in any order. Board y grows upwards: A is the top
 * left, B the top right, C the bottom right and D the bottom left corner, and E the centre.
 */
public final class Wall {
	public final Vector2 cornerA = new Vector2();
	public final Vector2 cornerB = new Vector2();
	public final Vector2 cornerC = new Vector2();
	public final Vector2 cornerD = new Vector2();
	public final Vector2 cornerE = new Vector2();
	public final Vector2 topLeft = cornerA;
	public final Vector2 topRight = cornerB;
	public final Vector2 bottomRight = cornerC;
	public final Vector2 bottomLeft = cornerD;

	public Wall(final Context context, final Vector2 p0, final Vector2 p1, final Vector2 p2, final Vector2 p3) {
		final float left = Math.min(Math.min(p0.x, p1.x), Math.min(p2.x, p3.x));
		final float right = Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x));
		final float bottom = Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y));
		final float top = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y));
		set(cornerA, left, top);
		set(cornerB, right, top);
		set(cornerC, right, bottom);
		set(cornerD, left, bottom);
		set(cornerE, (left + right) / 2f, (bottom + top) / 2f);
	}

	private static void set(final Vector2 corner, final float x, final float y) {
		corner.x = x;
		corner.y = y;
	}
}
