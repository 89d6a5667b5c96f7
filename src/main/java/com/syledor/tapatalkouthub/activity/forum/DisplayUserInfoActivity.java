package com.syledor.tapatalkouthub.activity.forum;

import android.app.Activity;

import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;

// TODO skeleton
public class DisplayUserInfoActivity extends Activity {

}
