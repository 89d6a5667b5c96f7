package com.syledor.tapatalkouthub.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Lets TabActivity run its real code, so the TabHost starts the tab screens. */
@Implements(TabActivity.class)
public class CallThroughTabActivity extends ShadowActivity {
}
