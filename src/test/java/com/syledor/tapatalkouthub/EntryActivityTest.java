/*
 * Robolectric tests for the directory screen. They build the activity with an optional intent,
 * read the list adapter's rows, click rows, open view links, check the settings menu and the
 * splash web view, and check the favourite star icons after a forum opens. The started() helper
 * flattens the next started intent into one string, so a single assertion compares the target,
 * url, name, id and action together.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.directory.EntryActivity;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The directory: its rows, opening a forum, the link, the menu, the splash. */
public class EntryActivityTest extends ForumTest {
	private EntryActivity open(Intent intent) {
		return Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
	}

	/**
	 * Returns null when nothing was started, which the negative cases assert. Otherwise it joins
	 * the component short name, url, forumName, forumId (0 when absent) and forumAction with
	 * spaces, and consumes that intent.
	 */
	private String started(EntryActivity activity) {
		Intent i = shadowOf(activity).getNextStartedActivity();
		return i == null ? null : i.getComponent().getShortClassName() + " " + i.getStringExtra("url") + " "
				+ i.getStringExtra("forumName") + " " + i.getIntExtra("forumId", 0) + " " + i.getStringExtra("forumAction");
	}

	@Test
	public void directoryShowsGroupsAndTenLogos() {
		ListView list = open(null).findViewById(R.id.entrylist);
		String headers = "";
		int logos = 0;
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Logo rows come back as bare ImageViews; every other row is read as a group header
			// through its textViewGroup label.
			if (row instanceof ImageView) logos++;
			else headers += ((TextView) row.findViewById(R.id.textViewGroup)).getText() + ",";
		}
		assertEquals("Fishing,Hunting Dogs,Regional,Taxidermy,Shooting,", headers);
		assertEquals(10, logos);
		// Row 14 is the last logo, identified by the resource its drawable was created from.
		View last = list.getAdapter().getView(14, null, list);
		assertEquals(R.drawable.shotgunworld, shadowOf(((ImageView) last).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void forumRowsOpenForumsOneToTenAndHeadersNothing() {
		EntryActivity activity = open(null);
		ListView list = activity.findViewById(R.id.entrylist);
		Resources r = activity.getResources();
		// The positions of the ten logo rows; rows 0, 3, 5, 9 and 11 are headers. Logo i, counting
		// from 0, must open forum i+1 with the i-th entry of the link, title and action arrays.
		int[] rows = {1, 2, 4, 6, 7, 8, 10, 12, 13, 14};
		for (int i = 0; i < 10; i++) {
			list.performItemClick(null, rows[i], rows[i]);
			assertEquals(".forum.ForumNavigationActivity " + r.getStringArray(R.array.forum_links)[i] + " " + r.getStringArray(R.array.forum_titles)[i]
					+ " " + (i + 1) + " " + r.getStringArray(R.array.forum_actions)[i], started(activity));
		}
		// Header rows start nothing. Because started() returns null only when no intent is
		// waiting, one null check covers both clicks.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 11, 11);
		assertNull(started(activity));
	}

	@Test
	public void linkOpensItsForumAndUnknownIdNothing() {
		// The number in the link selects a forum, but it need not equal the forumId that is
		// started: link 4 starts id 3, 13 starts 9, 14 starts 10, and 3 starts nothing. The action
		// extra is null for links.
		EntryActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("ohubcampfire://4")));
		assertEquals(".forum.ForumNavigationActivity http://localhost:8089/coondawgs/ Coon Dawgs 3 null", started(activity));
		assertEquals(".forum.ForumNavigationActivity http://localhost:8089/glocktalk/ Glock Talk 9 null",
				started(open(new Intent(Intent.ACTION_VIEW, Uri.parse("ohubcampfire://13")))));
		assertEquals(".forum.ForumNavigationActivity http://localhost:8089/shotgunworld/ Shotgun World 10 null",
				started(open(new Intent(Intent.ACTION_VIEW, Uri.parse("ohubcampfire://14")))));
		assertNull(started(open(new Intent(Intent.ACTION_VIEW, Uri.parse("ohubcampfire://3")))));
	}

	@Test
	public void menuSettingsOpensPreferences() {
		EntryActivity activity = open(null);
		RoboMenu menu = new RoboMenu(activity);
		// The menu must be prepared before its first item can be read.
		activity.onPrepareOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertEquals(".forum.TapPreferenceActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
	}

	@Test
	public void splashLoadsUrlWithDeviceId() {
		// Runs async tasks inline, so the splash load has finished before the assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open(null);
		// webView is a static field of the activity, read after setup.
		WebView splash = EntryActivity.webView.findViewById(R.id.webview_splash);
		// The expected address is the splash_url string with DEVICE appended.
		assertEquals(app.getString(R.string.splash_url) + DEVICE, shadowOf(splash).getLastLoadedUrl());
	}

	private String stars() {
		// The resources the static favourite icons were created from, on icon first and then off
		// icon.
		return shadowOf(Tapatalkpro.mFavoriteIconOn).getCreatedFromResId() + " " + shadowOf(Tapatalkpro.mFavoriteIconOff).getCreatedFromResId();
	}

	@Test
	public void openForumIsKeptWithStarsOfTheTheme() {
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		// The opened forum's status is the very object the application holds.
		assertSame(activity.getForumStatus(), ((Tapatalkpro) app).getForumStatus());
		assertEquals(R.drawable.btn_star_big_buttonless_on + " " + R.drawable.btn_star_big_buttonless_off, stars());
		// commit writes synchronously, so the next openForum already sees the Dark theme.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(TapPreferenceActivity.THREADTHEME, "Dark").commit();
		// Opening a forum again reloads the static icons for the current theme.
		openForum("ohiogamefishing", 1);
		assertEquals(R.drawable.btn_star_big_buttonless_dark_on + " " + R.drawable.btn_star_big_buttonless_dark_off, stars());
	}
}
