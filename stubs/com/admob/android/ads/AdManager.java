/*
 * Stand-in for the ad service's settings (the ad SDK is not rebuilt here): it keeps nothing.
 */
package com.admob.android.ads;

public class AdManager {
	public static void setPublisherId(String id) {
	}

	/**
	 * Ignored here; the ad SDK serves test ads to the listed devices.
	 */
	public static void setTestDevices(String[] devices) {
	}
}
