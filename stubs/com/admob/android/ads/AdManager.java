/*
 * Stand-in for the ad service's settings (the ad SDK is not rebuilt here): it only keeps what it
 * is told.
 */
package com.admob.android.ads;

public class AdManager {
	private static String publisherId;
	private static String[] testDevices;

	public static void setPublisherId(String id) {
		publisherId = id;
	}

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
