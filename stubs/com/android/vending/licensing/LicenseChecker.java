/*
 * Stand-in for the licence library's checker. There is no licence server here, so it always
 * refuses: checkAccess calls dontAllow.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
	}

	/**
	 * Answers at once; the library answers later, after asking the licensing service.
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
