/*
 * Holds the screen it reports to, that screen's forum and a TapatalkEngine bound to the URL. The
 * engine's answers go through callBack, which drops them after setOpCancel(true) and otherwise
 * runs the common hook and then the subclass's parseCallBack. The moderation methods all send
 * through moderate.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syledor.tapatalkouthub.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.util.TapatalkEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the adapters that talk to the forum. It reports to the screen it is made with, holds the
 * forum and the engine, and hands each answer of the engine to parseCallBackCommonMethod and
 * parseCallBack, unless the call was cancelled.
 */
public abstract class ForumRootAdapter extends BaseAdapter {
	public ForumStatus forumStatus;
	public TapatalkEngine engine;
	/**
	 * Starts true and is cleared before login, logout, moderation and ForumCallActivity calls; it
	 * is never set back to true here.
	 */
	public boolean tryTwice = true;
	public Activity baseContext;
	public ForumActivityStatus mStatus;
	/**
	 * While true, every answer is dropped.
	 */
	private boolean opCancel = false;

	public ForumRootAdapter(Activity c, String url) {
		baseContext = c;
		// The activity must implement ForumActivityStatus, or this cast fails.
		mStatus = (ForumActivityStatus) c;
		forumStatus = mStatus.getForumStatus();
		engine = new TapatalkEngine(this, url);
	}

	public void setOpCancel(boolean cancel) {
		opCancel = cancel;
	}

	/** Called by the engine on the main thread with [methodName, result, ok]. */
	public void callBack(List result) {
		if (opCancel) return;
		// The shared hook runs before the subclass's own handling.
		parseCallBackCommonMethod(result);
		parseCallBack(result);
	}

	public abstract void parseCallBack(List result);

	/* An adapter that only calls the forum lists nothing; the list adapters override these. */
	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	/**
	 * Empty here and package-private, so only adapters in this package can add shared handling.
	 */
	void parseCallBackCommonMethod(List result) {
	}

	public void undeletePost(String postId) {
		moderate("m_undelete_post", postId);
	}

	public void approvePost(String postId, boolean approve) {
		// Mode 1 approves and mode 2 unapproves; stick, close and approveTopic use the same 1 and
		// 2 encoding.
		moderate("m_approve_post", postId, approve ? 1 : 2);
	}

	public void stickTopic(String topicId, boolean stick) {
		moderate("m_stick_topic", topicId, stick ? 1 : 2);
	}

	public void closeTopic(String topicId, boolean close) {
		moderate("m_close_topic", topicId, close ? 1 : 2);
	}

	public void approveTopic(String topicId, boolean approve) {
		moderate("m_approve_topic", topicId, approve ? 1 : 2);
	}

	public void deleteTopic(String topicId, String reason) {
		// Sent with mode 1 and the reason as bytes.
		moderate("m_delete_topic", topicId, 1, reason.getBytes());
	}

	public void undeleteTopic(String topicId) {
		moderate("m_undelete_topic", topicId);
	}

	public void banUser(String userName, String reason) {
		// The user name and reason go as bytes, with mode 1 between them.
		moderate("m_ban_user", userName.getBytes(), 1, reason.getBytes());
	}

	private void moderate(String method, Object... params) {
		tryTwice = false;
		// A growable copy of the parameters, as in ForumCallActivity.call.
		engine.call(method, new ArrayList(Arrays.asList(params)));
	}
}
