/*
 * Stand-in for the licence library's policy (the licence server is not rebuilt here); it holds
 * nothing a check could pass with.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
