package labyrinth.screen.main;

/** Ends the start screen when the licence error dialog is cancelled. */
final class ErrorCancelListener extends CancelListener {
	ErrorCancelListener(final MainScreenActivity activity) {
		super(activity);
	}
}
