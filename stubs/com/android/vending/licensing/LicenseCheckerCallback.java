/*
 * Stand-in for the Android Market licensing library (no registry serves it under this package).
 * The callback through which a licence check reports its result.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	/** The licence server allowed this copy. */
	void allow();

	/** The licence server refused this copy, or could not be reached. */
	void dontAllow();

	/** The check could not be made as asked. */
	void applicationError(ApplicationErrorCode errorCode);

	enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}
}
