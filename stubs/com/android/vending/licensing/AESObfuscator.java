/*
 * Stand-in for the Android Market licensing library: the obfuscator that a policy keeps its cached
 * licence answer with. The stand-in policy caches no answer, so there is nothing to obfuscate.
 */
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
