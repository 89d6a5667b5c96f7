/*
 * Opens the settings screen fresh before each test and changes settings by clicking their rows and
 * the dialogs they open. Each change is checked both in the summary the screen shows and in the
 * value TapPreferenceActivity's static getters read back from the default shared preferences.
 * Other tests write stored strings directly to see how the getters map labels and fall back to
 * defaults. One test checks that clearing search history empties the suggestion provider.
 */
package com.syledor.tapatalkouthub;

import static com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.directory.SearchDirectorySuggestionProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and the rules of its getters. */
@RunWith(RobolectricTestRunner.class)
public class TapPreferenceActivityTest {
	private Context app = RuntimeEnvironment.getApplication();
	private TapPreferenceActivity activity;
	/**
	 * The device signature is "Sent from my " followed by Build.MODEL.
	 */
	private String sent = "Sent from my " + Build.MODEL;

	@Before
	public void openSettings() {
		activity = Robolectric.buildActivity(TapPreferenceActivity.class).setup().get();
	}

	/** Taps the preference's row on the settings screen. */
	private Preference tap(String key) {
		// assertNotNull catches a key missing from the screen before the scan. The scan stops at
		// the first row whose adapter item is the preference and clicks it, with its position as
		// id.
		Preference p = activity.findPreference(key);
		assertNotNull(key + " is not on the screen", p);
		ListView list = activity.getListView();
		for (int i = 0;; i++)
			if (list.getAdapter().getItem(i) == p) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return p;
			}
	}

	private void press(int button) {
		// button is a DialogInterface constant: -1 is the positive button and -2 the negative.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks entry i of a list preference; returns the summary. */
	private String choose(String key, int i) {
		Preference p = tap(key);
		// Clicking an entry of the list dialog stores its value, and idling lets the summary
		// update before it is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		return p.getSummary().toString();
	}

	private String type(String key, String text) {
		EditTextPreference p = (EditTextPreference) tap(key);
		// Types into the preference's own field and confirms with the positive button, -1.
		p.getEditText().setText(text);
		press(-1);
		return p.getSummary().toString();
	}

	@Test
	public void eachSettingIsStoredShownAndRead() {
		// Each setting is read back from its summary and from its getter. Dark is not a light
		// theme, Large is font size 17, and after one tap each BBCode is on, smilies are off and
		// SFR is on.
		assertEquals("Dark", choose(THREADTHEME, 1));
		assertFalse(isLightTheme(app));
		assertEquals("Messages", choose(TABPREF, 3));
		assertEquals("Messages", getInitialTab(app));
		assertEquals("Large", choose(FONTSIZE, 1));
		assertEquals(17, getFontSize(app));
		tap(BBCODE);
		tap(SMILIES);
		tap(SFRPREF);
		assertTrue(isEnableBBCode(app) && !isEnableSmilies(app) && getSFR(app));
		// The time row flips whatever it was: its summary shows the sample time in the newly
		// chosen format, and the getter flips with it.
		boolean h24 = is24TimeFormat(app);
		assertEquals(h24 ? "1:00 PM" : "13:00", tap(TIMEFORMAT).getSummary());
		assertEquals(!h24, is24TimeFormat(app));
		assertEquals("/sdcard/fish", type(DOWNLOADLOCATION, "/sdcard/fish"));
		assertEquals("/sdcard/fish", getDownloadLocation(app));
		// Entry 2 of the signature choices is the device line. After a custom text is typed, entry
		// 3 makes the getter return that text.
		assertEquals(sent + " device", choose(SIGNPREFENCE, 2));
		assertEquals(sent + " device", getSingature(app));
		assertEquals("Tight lines", type(CUSTOMERSIGNPREFENCE, "Tight lines"));
		assertEquals("Custom signature", choose(SIGNPREFENCE, 3));
		assertEquals("Tight lines", getSingature(app));
		assertEquals("30 posts per page", choose(POSTCOUNTPREF, 2));
		assertEquals(30, getPostPerPageChoice(app));
		assertEquals("Latest post", choose(JUMPUNREAD, 1));
		assertEquals("Latest post", getLandBehavior(app));
	}

	@Test
	public void clearSearchHistoryEmptiesTheProvider() throws Exception {
		new SearchRecentSuggestions(app, SearchDirectorySuggestionProvider.AUTHORITY, 1).saveRecentQuery("walleye", null);
		// saveRecentQuery writes on its own thread, so the count is polled up to 200 times, 20 ms
		// apart, before the check.
		for (int i = 0; i < 200 && searches() == 0; i++) Thread.sleep(20);
		assertEquals(1, searches());
		tap(CLEANSEARCHHISTORY);
		press(-1);
		assertEquals(0, searches());
	}

	private int searches() {
		Uri uri = Uri.parse("content://" + SearchDirectorySuggestionProvider.AUTHORITY + "/suggestions");
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void adsOffAsksFirst() {
		// Unticking the ads box asks first. The negative button leaves it ticked with ads on, and
		// the positive one turns both off.
		CheckBoxPreference ads = (CheckBoxPreference) tap(AD);
		press(-2);
		assertTrue(ads.isChecked() && isAdsOpen(app));
		tap(AD);
		press(-1);
		assertFalse(ads.isChecked() || isAdsOpen(app));
	}

	private void store(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	@Test
	public void signatureChoices() {
		// The signature getter that takes a format gives the same "using" line for the expected
		// format and for any other text.
		String using = sent + " using " + app.getString(com.syledor.tapatalkouthub.activity.R.string.app_title);
		assertEquals(using, getSingature(app, "Sent from my %1$s using %2$s"));
		assertEquals(using, getSingature(app, "anything else"));
	}

	private String labels(String posts, String tab, String font, String theme) {
		store(POSTCOUNTPREF, posts);
		store(TABPREF, tab);
		store(FONTSIZE, font);
		store(THREADTHEME, theme);
		return getPostPerPageChoice(app) + " " + getInitialTab(app) + " " + getFontSize(app) + " " + isLightTheme(app);
	}

	@Test
	public void labelsMapToChoicesElseDefaults() {
		// Empty strings fall back to 10 posts, Latest, font 0 and the light theme. Labels match
		// regardless of case, so "forums", "LARGE" and "dark" give Forums, 17 and not light.
		assertEquals("10 Latest 0 true", labels("", "", "", ""));
		assertEquals("50 Forums 17 false", labels("50", "forums", "LARGE", "dark"));
	}

	@Test
	public void timeFormatFollowsSystemUntilChosen() {
		// With the system set to 24-hour and the stored flag false, the getter still reports
		// 24-hour. Once the row is tapped, the chosen value holds even after the system turns to
		// 12-hour.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(TIMEFORMAT, false).commit();
		assertTrue(is24TimeFormat(app));
		tap(TIMEFORMAT);
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertTrue(is24TimeFormat(app));
	}
}
