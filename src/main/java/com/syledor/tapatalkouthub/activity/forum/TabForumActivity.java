package com.syledor.tapatalkouthub.activity.forum;

import android.app.Activity;

import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;

// TODO skeleton
public class TabForumActivity extends Activity {
	public ForumRootAdapter mForumAdapter;
	public void initialView(boolean refresh) {
	}
}
