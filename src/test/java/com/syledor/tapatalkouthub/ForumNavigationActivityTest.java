/*
 * Drives the forum home screen against the in-process forum server that ForumTest starts. It
 * checks which tabs a guest or a member gets, how a stored login is reused and kept, the login,
 * logout, exit and settings menu items, the once-only moderator notice, and how fault maps turn
 * into toasts. Each test opens the forum through openForum, which builds the directory activity
 * first and waits until the tabs exist. Results are then read from Robolectric's shadows of
 * dialogs, toasts, started intents and shared preferences. The last test checks ForumStatus,
 * PasswordCrypt and the Util cache rules directly, without a screen.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.PasswordCrypt;
import com.syledor.tapatalkouthub.activity.forum.TabLatestActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.bean.Topic;
import com.syledor.tapatalkouthub.util.Util;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ForumNavigationActivityTest extends ForumTest {
	/**
	 * Logins are kept in this store under keys of the form "forumId|username" and
	 * "forumId|password", the same keys storeLogin writes.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences(ForumNavigationActivity.PREFERENCE, 0);
	}

	/**
	 * Fills in and sends the login dialog that menu item 4 opens. The dialog's view is a
	 * LinearLayout whose children 1 and 3 are the user name and password fields.
	 */
	private void login(ForumNavigationActivity activity, String user, String password) {
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout entry = (LinearLayout) shadowOf(dialog).getView();
		((EditText) entry.getChildAt(1)).setText(user);
		((EditText) entry.getChildAt(3)).setText(password);
		// Clicking the positive button posts work to the main looper. Idling it runs whatever can
		// answer at once, such as the empty-name toast, while answers from the forum still need
		// waitFor.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void guestGetsForumsTabOnly() {
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		// A guest gets only the Forums tab, and with a single tab the tab strip is hidden.
		assertEquals(1, activity.getTabHost().getTabWidget().getTabCount());
		assertEquals(View.GONE, activity.getTabHost().getTabWidget().getVisibility());
		assertEquals(activity.FORUMTITLE, activity.getTabHost().getCurrentTabTag());
	}

	@Test
	public void storedLoginGivesMemberTabsAndIsKeptOnPause() {
		storeLogin(1, "alice", "alicepass");
		ActivityController<ForumNavigationActivity> controller = openForum("ohiogamefishing", 1);
		ForumNavigationActivity activity = controller.get();
		// A stored login makes the activity log in by itself, giving the five member tabs and
		// starting on the Latest tab.
		assertTrue(activity.getForumStatus().isLogin());
		assertEquals(5, activity.getTabHost().getTabWidget().getTabCount());
		assertEquals(activity.TOPICTITLE, activity.getTabHost().getCurrentTabTag());
		// After a pause the stored password is still not the plain text, but a PasswordCrypt keyed
		// by the device id decrypts it back to the plain text.
		controller.pause();
		String stored = prefs().getString("1|password", null);
		assertNotEquals("alicepass", stored);
		PasswordCrypt pc = new PasswordCrypt();
		pc.setPassword(DEVICE);
		assertEquals("alicepass", pc.decrypt(stored));
		// a second visit within 30 minutes takes the kept forum and session: no new login
		assertEquals(1, server.forum("ohiogamefishing").sessions.size());
		ForumNavigationActivity again = openForum("ohiogamefishing", 1).get();
		assertTrue(again.getForumStatus().isLogin());
		assertEquals(1, server.forum("ohiogamefishing").sessions.size());
	}

	@Test
	public void latestTabOffStartsOnForumsInstead() {
		// The forum's config turns the Latest tab off. The Latest activity is held statically by
		// Tapatalkpro, so it is cleared before this forum opens without one.
		server.forum("michigansportsman").config.put("disable_latest", "true");
		Tapatalkpro.setTabLatestActivity(null);
		storeLogin(5, "alice", "alicepass");
		ForumNavigationActivity activity = openForum("michigansportsman", 5).get();
		// Without Latest a member has four tabs, and the home starts on Forums instead.
		assertEquals(4, activity.getTabHost().getTabWidget().getTabCount());
		assertEquals(activity.FORUMTITLE, activity.getTabHost().getCurrentTabTag());
	}

	@Test
	public void switchingToLatestRefreshesIt() {
		storeLogin(1, "alice", "alicepass");
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		TabLatestActivity latest = Tapatalkpro.getTabLatestActivity();
		// Waits for the first load, then renames that topic on the server, so only a fresh request
		// can show the new title.
		waitFor(() -> latest.getListAdapter().getCount() > 0);
		String first = ((Topic) latest.getListAdapter().getItem(0)).getId();
		server.forum("ohiogamefishing").topics.get(first).title = "Renamed on the forum";
		// Leaving the Latest tab and coming back is what brings the reload. The wait fails after
		// ten seconds if the old title stays.
		activity.getTabHost().setCurrentTabByTag(activity.FORUMTITLE);
		activity.getTabHost().setCurrentTabByTag(activity.TOPICTITLE);
		waitFor(() -> "Renamed on the forum".equals(((Topic) latest.getListAdapter().getItem(0)).getTitle()));
	}

	@Test
	public void loginDialogFromTheMenu() {
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		// An empty user name is refused on the spot, so its toast is there without waiting.
		login(activity, "", "x");
		assertEquals(app.getString(R.string.forumnavigateactivity_username_not_be_empty), ShadowToast.getTextOfLatestToast());
		// A wrong password brings the forum's own message as a toast and leaves the status logged
		// out. A right one then rebuilds the home with five tabs and records the user.
		login(activity, "alice", "wrong");
		waitFor(() -> "Wrong username or password.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.getForumStatus().isLogin());
		login(activity, "bob", "bobpass");
		waitFor(() -> activity.getTabHost().getTabWidget().getTabCount() == 5);
		assertEquals("bob", activity.getForumStatus().getUser());
	}

	@Test
	public void forumNeedingLoginAsksForIt() {
		// This forum asks for a login before showing anything, so the test waits for the alert
		// with login_alert_msg rather than for tabs. Its positive button opens the login dialog,
		// recognised here by its LinearLayout view.
		ForumNavigationActivity activity = openForumWithoutWaiting("ultimatebass", 2);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(R.string.login_alert_msg).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof LinearLayout);
	}

	@Test
	public void logoutClearsTheLoginAndRestartsAsGuest() {
		storeLogin(1, "alice", "alicepass");
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		// Menu item 5 logs out: the stored user name is removed and the forum's sessions empty.
		// The status drops to guest, and the home is started again for the same forum id.
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		waitFor(() -> !prefs().contains("1|username"));
		assertTrue(server.forum("ohiogamefishing").sessions.isEmpty());
		assertFalse(activity.getForumStatus().isLogin());
		Intent restart = shadowOf((android.app.Activity) activity).getNextStartedActivity();
		assertEquals(ForumNavigationActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(1, restart.getIntExtra("forumId", 0));
	}

	@Test
	public void exitAsksFirstAndSettingsOpen() {
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		// Menu item 16 opens TapPreferenceActivity. Item 3 only asks at first, and the activity
		// finishes after the positive button of that question.
		activity.onOptionsItemSelected(new RoboMenuItem(16));
		assertEquals(TapPreferenceActivity.class.getName(), shadowOf((android.app.Activity) activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void moderatorNoticeOnceWhereModerationIsMissing() {
		// Logged in as moderator on this forum, the first visit shows dialog_mod_message. After
		// ShadowAlertDialog.reset, the latest alert of a second visit carries another message, so
		// the notice comes only once.
		storeLogin(3, "moderator", "modpass");
		openForum("coondawgs", 3);
		assertEquals(app.getString(R.string.dialog_mod_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.reset();
		openForum("coondawgs", 3);
		assertNotEquals(app.getString(R.string.dialog_mod_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void faultsReachTheUserAsToasts() {
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		// Code 18 shows the forum's errormessage for get_topic, but the app's Search_Topic_Failed
		// text for search_topic. Code 20 shows the forum's text for search_topic, and code 5 shows
		// the app's text from Util.getErrorString. After a reset, code 18 for
		// get_participated_topic shows no toast at all.
		assertEquals("The forum's text", toastFor(activity, 18, "get_topic"));
		assertEquals(app.getString(R.string.Search_Topic_Failed), toastFor(activity, 18, "search_topic"));
		assertEquals("The forum's text", toastFor(activity, 20, "search_topic"));
		assertEquals(Util.getErrorString(app, 5, "get_topic"), toastFor(activity, 5, "get_topic"));
		ShadowToast.reset();
		assertNull(toastFor(activity, 18, "get_participated_topic"));
		// With the server stopped, opening the forum still ends in some toast; its text is not
		// checked.
		server.stop();
		openForumWithoutWaiting("ohiogamefishing", 1);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/**
	 * Builds a fault map with the three keys the activity reads and hands it to updateUI with 13
	 * as the first argument. It then idles the main looper so a posted toast is shown, and returns
	 * the latest toast text, which is null when none was shown since the last reset.
	 */
	private String toastFor(ForumNavigationActivity activity, int faultCode, String method) {
		HashMap fault = new HashMap();
		fault.put("faultCode", faultCode);
		fault.put("methodName", method);
		fault.put("errormessage", "The forum's text");
		activity.updateUI(13, fault);
		shadowOf(activity.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void forumStatusPasswordCryptAndCacheRules() throws Exception {
		ForumStatus status = new ForumStatus();
		status.setUrl("http://localhost:8089/ohiosportsman/");
		HashMap config = new HashMap();
		config.put("version", "xf10_1");
		config.put("api_level", 3);
		status.setConfig(config);
		// Version "xf10_1" marks the forum as XF only, and with api_level 3 isVersionSupportMod is
		// false.
		assertTrue(status.isXF() && !status.isVB() && !status.isPB() && !status.isVersionSupportMod());
		assertEquals("localhost:8089ohiosportsman", status.getCachePath());

		PasswordCrypt pc = new PasswordCrypt();
		pc.setPassword(DEVICE);
		// Encrypting then decrypting with the same key returns the text. Decrypting text that was
		// never encrypted gives null rather than throwing.
		assertEquals("secret", pc.decrypt(pc.encrypt("secret")));
		assertNull(pc.decrypt("secret"));

		// Reading an entry that was never cached throws. cleanCache removes entries under session/
		// and keeps those under longterm/.
		Util.createCacheDir();
		try {
			Util.getCacheData("longterm/none/1.cache");
			fail("nothing cached");
		} catch (Exception expected) {
		}
		Util.cacheData("longterm/f/1.cache", "kept");
		Util.cacheData("session/f/1.cache", "dropped");
		Util.cleanCache();
		assertEquals("kept", Util.getCacheData("longterm/f/1.cache"));
		assertFalse(Util.checkCacheData("session/f/1.cache"));
	}
}
