/*
 * Plain stand-in for the Google services hook that the start screen calls on creation. The
 * service is not rebuilt here: initialising it does nothing.
 */
package com.google.android;

import android.app.Activity;

public final class GoogleManager {
	private GoogleManager() {
	}

	public static void initGoogle(Activity activity) {
	}
}
