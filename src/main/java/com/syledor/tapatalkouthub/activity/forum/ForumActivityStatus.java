/*
 * Lets adapters reach their screen without knowing its class: the forum they serve, a channel for
 * results, progress steps and the tracker.
 */
package com.syledor.tapatalkouthub.activity.forum;

import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.util.CustomTracker;

/**
 * A screen that talks to the forum through an adapter: it holds the forum, shows the adapter's
 * answers (updateUI), its errors (action 13) and its progress.
 */
public interface ForumActivityStatus {
	public ForumStatus getForumStatus();

	public void updateUI(int actionType, Object data);

	public void updateDialog(int type);

	public void showProgress();

	public void closeProgress();

	public CustomTracker getTracker();
}
