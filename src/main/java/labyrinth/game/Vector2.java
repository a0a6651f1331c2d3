package labyrinth.game;

/** A point or direction on the board, in board units. */
public final class Vector2 {
	public float x;
	public float y;
}
