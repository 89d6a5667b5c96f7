/*
 * Tests the unread-message check. open stores a login, starts NotificationAlarmService directly
 * and answers bindService with its binder, then opens forum 1, after which an alarm is scheduled.
 * ping clears the last-run time, runs onStartCommand and waits until a new time is stored, so each
 * check is known to have finished. Results are read from toasts, the notification manager and the
 * scheduled alarms.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.syledor.tapatalkouthub.activity.directory.EntryActivity;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.alarm.NotificationAlarmService;
import com.syledor.tapatalkouthub.alarm.NotificationSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class NotificationAlarmServiceTest extends ForumTest {
	/**
	 * Forum 1's key in the default preferences for the time of the last check; a value above 0
	 * means a check has run.
	 */
	private static final String LAST_RUN = "1|tapatalk_service_last_run_time";
	private NotificationAlarmService service;

	/** Opens forum 1 as the user, its bindService answered by a service built here as the host would. */
	private void open(String user, String password) {
		storeLogin(1, user, password);
		service = Robolectric.setupService(NotificationAlarmService.class);
		// Robolectric answers a bind to this component with the given binder, so the forum's
		// bindService reaches the service built above.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, NotificationAlarmService.class), service.onBind(null));
		openForum("ohiogamefishing", 1);
	}

	/** Runs the check the alarm starts and waits for the forum's answer. */
	private void ping(Intent intent) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Removing the time first makes the wait below pass only on a fresh run.
		prefs.edit().remove(LAST_RUN).commit();
		service.onStartCommand(intent, 0, 1);
		waitFor(() -> prefs.getLong(LAST_RUN, 0) > 0);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notices() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void unreadPmGivesToastAndNoticeUntilForumOpens() {
		open("alice", "alicepass");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The alarm's pending intent targets the service, so running its saved intent does what
		// the alarm would.
		Intent started = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(NotificationAlarmService.class.getName(), started.getComponent().getClassName());
		ping(started);
		assertEquals("You have 1 unread private message(s)", ShadowToast.getTextOfLatestToast());
		// The notice is keyed by the hash of the forum id and user name joined, "1alice". Tapping
		// it opens the forum home on the Messages tab for forum 1's URL, and the notice is gone
		// once that home is open.
		Intent tap = shadowOf(shadowOf(notices()).getNotification("1alice".hashCode()).contentIntent).getSavedIntent();
		EntryActivity.webView = null; // the alarm started the app: the directory never ran
		ForumNavigationActivity forum = Robolectric.buildActivity(ForumNavigationActivity.class, tap).setup().get();
		waitFor(() -> forum.initial == 1);
		assertEquals(url("ohiogamefishing") + " 1 " + forum.PMTITLE, forum.getForumStatus().getUrl() + " "
				+ forum.getForumStatus().getForumId() + " " + forum.getTabHost().getCurrentTabTag());
		assertNull(shadowOf(notices()).getNotification("1alice".hashCode()));
	}

	@Test
	public void settingsRowOpensNotificationSettingWhichSetsPings() {
		TapPreferenceActivity settings = Robolectric.buildActivity(TapPreferenceActivity.class).setup().get();
		Preference row = settings.findPreference(TapPreferenceActivity.NOTIFICATION);
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(NotificationSetting.class.getName(), intent.getComponent().getClassName());
		NotificationSetting notification = Robolectric.buildActivity(NotificationSetting.class, intent).setup().get();
		ListPreference rate = (ListPreference) notification.findPreference(NotificationSetting.NOTIFICATION_CHECK_RATE);
		// The rate starts at choice 4, 240 minutes between checks. Choice 1 reschedules the alarm
		// at 15 minutes, going back restores 240, and turning notices off cancels the alarm.
		assertEquals(TapPreferenceActivity.NOTIFICATION_CHECK_CHOICE_4, rate.getValue());
		rate.setValue("notification_checkrate_1");
		assertEquals(15 * 60000L, alarms().getNextScheduledAlarm().interval);
		rate.setValue(TapPreferenceActivity.NOTIFICATION_CHECK_CHOICE_4);
		assertEquals(240 * 60000L, alarms().getNextScheduledAlarm().interval);
		((CheckBoxPreference) notification.findPreference(NotificationSetting.NOTIFICATION_ON)).setChecked(false);
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void noNoticeAtZeroUnreadNorWhenNoticesAreOff() {
		// Notices are switched off before the forum opens, so bob's check adds no toast and posts
		// no notification.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(NotificationSetting.NOTIFICATION_ON, false).commit();
		open("bob", "bobpass");
		int toasts = ShadowToast.shownToastCount();
		ping(new Intent(app, NotificationAlarmService.class));
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
	}
}
