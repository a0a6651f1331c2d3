package labyrinth.screen.main;

/** Ends the start screen from the licence error dialog. */
final class ErrorQuitListener extends QuitListener {
	ErrorQuitListener(final MainScreenActivity activity) {
		super(activity);
	}
}
