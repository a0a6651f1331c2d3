/*
 * Stand-in for the Android Market licensing library: the policy that decides from the licence
 * server's answers. No licence server answers here, so it holds nothing; LicenseChecker refuses.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
