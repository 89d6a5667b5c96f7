/*
 * Requests get_user_info for the named member as soon as the screen opens, and fills one TextView
 * from the answer through the user_info format string.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.os.Bundle;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.util.Util;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows the profile of the member the "iconusername" extra names (get_user_info): name, post
 * count, registration date and whether the member is online.
 */
public class DisplayUserInfoActivity extends ForumCallActivity {
	private TextView mInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInfo = new TextView(this);
		setContentView(mInfo);
		// The "iconusername" extra must be set; the name goes as bytes.
		call("get_user_info", getIntent().getStringExtra("iconusername").getBytes());
	}

	protected void onAnswer(HashMap answer) {
		// The answer must hold reg_time as a Date and is_online as a Boolean; a missing is_online
		// fails when it is unboxed.
		mInfo.setText(getString(R.string.user_info, Util.text(answer.get("user_name")), answer.get("post_count"),
				DateFormat.getDateInstance().format((Date) answer.get("reg_time")),
				getString((Boolean) answer.get("is_online") ? R.string.user_online : R.string.user_offline)));
	}
}
