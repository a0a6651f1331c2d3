/*
 * Turns four corner points into an axis-aligned box. The smallest and largest x and y give the
 * four named corners, with top the larger y because board y grows upwards, and centre is their
 * midpoint.
 */
package labyrinth.game;

import android.content.Context;

/** A box-shaped wall, from four corner points in any order. Board y grows upwards. */
public final class Wall {
	public final Vector2 topLeft = new Vector2();
	public final Vector2 topRight = new Vector2();
	public final Vector2 bottomRight = new Vector2();
	public final Vector2 bottomLeft = new Vector2();
	public final Vector2 centre = new Vector2();

	public Wall(final Context context, final Vector2 p0, final Vector2 p1, final Vector2 p2, final Vector2 p3) {
		// For corners (10,5), (40,5), (40,20) and (10,20): left is 10, right 40, bottom 5 and top
		// 20, so centre is (25, 12.5).
		final float left = Math.min(Math.min(p0.x, p1.x), Math.min(p2.x, p3.x));
		final float right = Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x));
		final float bottom = Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y));
		final float top = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y));
		set(topLeft, left, top);
		set(topRight, right, top);
		set(bottomRight, right, bottom);
		set(bottomLeft, left, bottom);
		set(centre, (left + right) / 2f, (bottom + top) / 2f);
	}

	private static void set(final Vector2 corner, final float x, final float y) {
		corner.x = x;
		corner.y = y;
	}
}
