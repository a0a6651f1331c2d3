package labyrinth.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import labyrinth.AppContainer;
import labyrinth.ResourceIdSet;

/**
 * Decodes the game's bitmaps and keeps the ones that the calibration view and the renderers share:
 * the board (a display-sized bitmap that the renderers draw each level's board into), the piece
 * (the ball) and the spirit level under it: its tube (leftBitmap) and its bubble (rightBitmap).
 */
public final class BitmapLoader {
	private static BitmapLoader instance;
	private static Resources resources;

	public Bitmap pieceBitmap;
	public Bitmap boardBitmap;
	public Bitmap leftBitmap;
	public Bitmap rightBitmap;

	private BitmapLoader() {
		final ResourceIdSet ids = AppContainer.getResourceIds();
		final int width = AppContainer.screenWidth > 0 ? AppContainer.screenWidth : 320;
		final int height = AppContainer.screenHeight > 0 ? AppContainer.screenHeight : 480;
		boardBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(boardBitmap).drawBitmap(load(ids.floorDrawable), null, new Rect(0, 0, width, height), null);
		pieceBitmap = load(ids.ballDrawable);
		leftBitmap = load(ids.levelBackDrawable);
		rightBitmap = load(ids.levelBoubleDrawable);
	}

	public static synchronized BitmapLoader getInstance(final Context context) {
		if (instance == null) {
			resources = context.getApplicationContext().getResources();
			instance = new BitmapLoader();
		}
		return instance;
	}

	/** Decodes a drawable resource at its own size. */
	public static Bitmap load(final int resourceId) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, resourceId, options);
	}

	/** The start screen's background: 0 the logo, 1 the board's floor. */
	public static Bitmap loadBitmap(final int index) {
		final ResourceIdSet ids = AppContainer.getResourceIds();
		return load(index == 0 ? ids.logoDrawable : ids.floorDrawable);
	}
}
