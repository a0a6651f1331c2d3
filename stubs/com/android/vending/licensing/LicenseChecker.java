/*
 * Stand-in for the Android Market licensing library's checker, for a licence server that always
 * refuses: each check ends after a 10 s timeout with dontAllow(), delivered on the main thread.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	/** How long the check waits for the licence server before it refuses. */
	public static final long TIMEOUT_MS = 10 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pendingCheck;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		pendingCheck = new Runnable() {
			@Override
			public void run() {
				callback.dontAllow();
			}
		};
		handler.postDelayed(pendingCheck, TIMEOUT_MS);
	}

	/** Drops a check still waiting for its answer. */
	public synchronized void onDestroy() {
		if (pendingCheck != null) {
			handler.removeCallbacks(pendingCheck);
		}
	}
}
