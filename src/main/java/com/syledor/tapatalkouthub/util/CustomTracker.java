/*
 * Gives one shared tracker whose start, stop, event and page-view calls each write a single line
 * to the log and do nothing else, so callers may use it freely from any screen.
 */
package com.syledor.tapatalkouthub.util;

import android.content.Context;
import android.util.Log;

/**
 * Usage tracker. The analytics service it reported to is not rebuilt here: events and page views
 * are only written to the log.
 */
public class CustomTracker {
	private static final String TAG = "CustomTracker";
	private static CustomTracker instance;

	public static synchronized CustomTracker getInstance() {
		// Created on first use under the class lock, so concurrent first calls still get one
		// instance.
		if (instance == null) instance = new CustomTracker();
		return instance;
	}

	public void start(String code, int interval, Context context) {
		Log.i(TAG, "start " + code);
	}

	public void stop() {
		Log.i(TAG, "stop");
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page " + page);
	}
}
