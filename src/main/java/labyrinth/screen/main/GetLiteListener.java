package labyrinth.screen.main;

/** Opens the market page of the free lite version, then ends the unlicensed start screen. */
final class GetLiteListener extends PurchaseListener {
	GetLiteListener(final MainScreenActivity activity) {
		super(activity, "market://details?id=com.example.mazeapp.lite");
	}
}
