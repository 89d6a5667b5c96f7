/*
 * Checks the current forum session for unread private messages each time the alarm starts the
 * service. Screens bind to it and register a user and listener per forum id through the
 * IAlarmMonitor binder; the two maps keep that state for as long as the service lives.
 * onStartCommand acts only when the application's current forum is registered and logged in: it
 * sends get_inbox_stat through a one-off adapter and records the run time. On a positive unread
 * count, newPm posts a notification and calls the listener.
 */
package com.syledor.tapatalkouthub.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.bean.ForumStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Watches the registered forum accounts for unread private messages. setupPings starts it at the
 * rate NotificationSetting keeps; each run asks the current forum session (get_inbox_stat) and, for
 * unread messages, posts a notification and tells the account's listener. Its binder is the
 * IAlarmMonitor the forum screen registers with.
 */
public class NotificationAlarmService extends Service {
	private static final String CHANNEL = "pm";
	/**
	 * User name per forum id, read when building the notification id.
	 */
	private HashMap<String, String> mUsers = new HashMap<String, String>();
	/**
	 * Listener per forum id; a forum without one is never checked.
	 */
	private HashMap<String, IAlarmListener> mListeners = new HashMap<String, IAlarmListener>();

	private final IBinder mBinder = new Monitor();

	private class Monitor extends Binder implements IAlarmMonitor {
		public void registerAccount(String forumId, String user, IAlarmListener listener) {
			mUsers.put(forumId, user);
			mListeners.put(forumId, listener);
		}

		public void removeAccount(IAlarmListener listener) {
			// Removes one entry whose value is this listener; the user stays in mUsers.
			mListeners.values().remove(listener);
		}
	}

	/** Starts the service at the chosen rate, or stops the pings when notices are off. */
	public static void setupPings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same request code and intent on every call, so the alarm set here replaces the
		// earlier one and cancel finds it.
		PendingIntent ping = PendingIntent.getService(context, 0,
				new Intent(context, NotificationAlarmService.class), PendingIntent.FLAG_IMMUTABLE);
		if (prefs.getBoolean(NotificationSetting.NOTIFICATION_ON, true)) {
			long rate = NotificationSetting.getCheckRate(prefs);
			// The first check comes one interval from now; an ELAPSED_REALTIME alarm does not wake
			// a sleeping device, so a check waits until it is awake.
			alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + rate, rate, ping);
		} else {
			alarm.cancel(ping);
		}
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final ForumStatus forumStatus = ((Tapatalkpro) getApplication()).getForumStatus();
		// The listener doubles as the registration check: an unregistered forum gets no request.
		final IAlarmListener listener = forumStatus == null ? null : mListeners.get(forumStatus.getForumId());
		if (listener != null && forumStatus.isLogin()) {
			final String user = mUsers.get(forumStatus.getForumId());
			ForumRootAdapter inboxStat = new ForumRootAdapter(Tapatalkpro.getTabHostActivity(), forumStatus.getUrl()) {
				public void parseCallBack(List result) {
					// Stores the time of this answer, in milliseconds, under a key built from the
					// forum id.
					PreferenceManager.getDefaultSharedPreferences(NotificationAlarmService.this).edit().putLong(
							forumStatus.getForumId() + "|tapatalk_service_last_run_time", System.currentTimeMillis()).commit();
					int unread = (Integer) ((HashMap) result.get(1)).get("inbox_unread_count");
					if (unread > 0) newPm(forumStatus, user, listener, unread);
				}
			};
			// The adapter's own status is replaced with the session's status before the call is
			// made.
			inboxStat.forumStatus = forumStatus;
			inboxStat.engine.call("get_inbox_stat", new ArrayList());
		}
		// Not restarted after being killed; the repeating alarm starts it again.
		return START_NOT_STICKY;
	}

	private void newPm(ForumStatus forumStatus, String user, IAlarmListener listener, int unread) {
		String message = getString(R.string.alarm_new_pm, unread);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// One id per forum and user: a later check replaces that account's notice instead of
		// adding another, and the same id keeps each account's tap intent apart.
		int id = (forumStatus.getForumId() + user).hashCode();
		// A tap opens this forum's home the way the directory does, on the Messages tab.
		Intent forum = new Intent(this, ForumNavigationActivity.class).putExtra("url", forumStatus.getUrl())
				.putExtra("forumName", forumStatus.getForumName()).putExtra("forumId", Integer.parseInt(forumStatus.getForumId()))
				.putExtra("forumAction", forumStatus.getActionId()).putExtra("viewpm", true);
		Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.tabpm_icon)
				.setContentTitle(forumStatus.getForumName()).setContentText(message).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, forum,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		// Channels exist from API 26 on; creating one that already exists has no further effect,
		// so it is done on every notice.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.notification_setting),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL);
		}
		manager.notify(id, builder.getNotification());
		listener.newPmStatus(message);
	}
}
