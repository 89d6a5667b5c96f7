/*
 * Stand-in for the licence library's obfuscator (the licence server is not rebuilt here).
 */
package com.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores its arguments; the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
