/*
 * Builds the notice settings screen in code from two preferences stored under NOTIFICATION_ON and
 * NOTIFICATION_CHECK_RATE. While the screen exists it listens to its shared preferences, and each
 * change re-runs setupPings. setupPings reads the same keys back, getting the interval through
 * getCheckRate.
 */
package com.syledor.tapatalkouthub.alarm;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;

import java.util.Arrays;

/**
 * The new-message notice settings: notices on or off and how often the forum is asked. Any change
 * sets NotificationAlarmService's pings again.
 */
public class NotificationSetting extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	public final static String NOTIFICATION_ON = "notification_on";
	public final static String NOTIFICATION_CHECK_RATE = "notification_checkrate";
	/**
	 * Stored values of the rate list; each index matches MINUTES, so the stored value must be one
	 * of these.
	 */
	private final static String[] CHOICES = { "notification_checkrate_1", "notification_checkrate_2",
			"notification_checkrate_3", TapPreferenceActivity.NOTIFICATION_CHECK_CHOICE_4 };
	/**
	 * Minutes per choice, by the same index as CHOICES.
	 */
	private final static int[] MINUTES = { 15, 30, 60, 240 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		CheckBoxPreference on = new CheckBoxPreference(this);
		on.setKey(NOTIFICATION_ON);
		on.setTitle(R.string.notification_setting);
		on.setSummary(R.string.notification_summary);
		on.setDefaultValue(true);
		root.addPreference(on);
		ListPreference rate = new ListPreference(this);
		rate.setKey(NOTIFICATION_CHECK_RATE);
		rate.setTitle(R.string.alarm_check_rate);
		rate.setDialogTitle(R.string.alarm_check_rate);
		rate.setEntries(R.array.alarm_check_rates);
		rate.setEntryValues(CHOICES);
		rate.setDefaultValue(TapPreferenceActivity.NOTIFICATION_CHECK_CHOICE_4);
		root.addPreference(rate);
		setPreferenceScreen(root);
		// Registered here and removed in onDestroy, so changes are seen only while this screen
		// exists.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Runs for any changed key, whether the switch or the rate.
		NotificationAlarmService.setupPings(this);
	}

	/** Milliseconds between two checks, as the chosen rate says. */
	static long getCheckRate(SharedPreferences prefs) {
		String choice = prefs.getString(NOTIFICATION_CHECK_RATE, TapPreferenceActivity.NOTIFICATION_CHECK_CHOICE_4);
		// Looks the choice up in CHOICES and converts its minutes: the second choice gives 30 ×
		// 60000 = 1,800,000 ms, the default fourth gives 14,400,000 ms.
		return MINUTES[Arrays.asList(CHOICES).indexOf(choice)] * 60000L;
	}
}
