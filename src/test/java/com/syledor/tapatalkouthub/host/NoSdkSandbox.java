/*
 * Robolectric shadow, applied from API 34, that makes isSdkSandboxActivityIntent answer false for
 * every context and intent.
 */
package com.syledor.tapatalkouthub.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No activity here comes from the SDK sandbox; without this, starting a tab's activity fails. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
public class NoSdkSandbox {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
