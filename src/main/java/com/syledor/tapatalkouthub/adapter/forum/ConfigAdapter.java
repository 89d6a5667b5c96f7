/*
 * Drives the start of a forum session. get_config's answer stores the configuration and then
 * either logs in, when user and password are both set, or enters as a guest. A successful login
 * sets the member's rights and builds the tabs; a failed one clears the password and falls back to
 * guest entry. logout_user's answer clears cookies and reports action 9 to the screen.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.widget.Toast;

import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Connects the forum home to the forum: reads the forum's configuration, logs in with the stored
 * or typed account and logs out, then lets ForumNavigationActivity build its tabs.
 */
public class ConfigAdapter extends ForumRootAdapter {
	private final ForumNavigationActivity mActivity;

	public ConfigAdapter(Activity c, String url) {
		super(c, url);
		// Must be created with a ForumNavigationActivity, or this cast fails.
		mActivity = (ForumNavigationActivity) c;
	}

	public void get_config() {
		engine.call("get_config", new ArrayList());
	}

	public void authorize_user() {
		ArrayList para = new ArrayList();
		// The user name goes as bytes, followed by whatever getPassWord returns.
		para.add(forumStatus.getUser().getBytes());
		para.add(forumStatus.getPassWord());
		// Login and logout are sent with tryTwice cleared.
		tryTwice = false;
		engine.call("login", para);
	}

	public void logout_user() {
		tryTwice = false;
		engine.call("logout_user", new ArrayList());
	}

	public void parseCallBack(List result) {
		// The answer's first element names the call, which selects the branch.
		String methodName = result.get(0).toString();
		if (methodName.equals("get_config")) {
			forumStatus.setConfig((HashMap) result.get(1));
			String user = forumStatus.getUser();
			String password = forumStatus.getRawPassWord();
			// Both values must be non-empty to log in; otherwise the session continues as a guest.
			if (user != null && user.length() > 0 && password != null && password.length() > 0) {
				authorize_user();
			} else {
				enterAsGuest();
			}
		} else if (methodName.equals("login")) {
			HashMap ret = (HashMap) result.get(1);
			// Only an explicit true is success; a missing result counts as failure.
			if (Boolean.TRUE.equals(ret.get("result"))) {
				forumStatus.setLogin(true);
				// Missing rights count as false.
				forumStatus.setCanPm(Boolean.TRUE.equals(ret.get("can_pm")));
				forumStatus.setCanModerate(Boolean.TRUE.equals(ret.get("can_moderate")));
				mActivity.createTabHost(true, mActivity.FORUMTITLE, mActivity);
			} else {
				mActivity.closeProgress();
				Toast.makeText(mActivity, Util.text(ret.get("result_text")), Toast.LENGTH_LONG).show();
				forumStatus.setLogin(false);
				// The stored password is cleared, so the next get_config goes to guest entry
				// instead of repeating the failed login.
				forumStatus.setPassword("");
				enterAsGuest();
			}
		} else if (methodName.equals("logout_user")) {
			// The session cookies are dropped before the screen hears of the logout.
			forumStatus.cookies.clear();
			mStatus.updateUI(9, null);
		}
	}

	/** A guest sees the forum home, unless the forum needs a login: then dialog 2 asks for one. */
	private void enterAsGuest() {
		if (forumStatus.isGuestOkay()) {
			mActivity.createTabHost(true, mActivity.FORUMTITLE, mActivity);
		} else {
			mActivity.closeProgress();
			mActivity.showDialog(2);
		}
	}
}
