package com.syledor.tapatalkouthub.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its real code, so choosing a tab creates its activity. */
@Implements(TabHost.class)
public class CallThroughTabHost extends ShadowViewGroup {
}
