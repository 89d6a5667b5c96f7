package com.syledor.tapatalkouthub.alarm;

import android.preference.PreferenceActivity;

// TODO skeleton (issue 8)
public class NotificationSetting extends PreferenceActivity {
}
