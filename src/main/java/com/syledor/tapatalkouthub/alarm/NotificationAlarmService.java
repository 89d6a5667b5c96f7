package com.syledor.tapatalkouthub.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// TODO skeleton (issue 8)
public class NotificationAlarmService extends Service {
	public static void setupPings(Context context) {
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
}
