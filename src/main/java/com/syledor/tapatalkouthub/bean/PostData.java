/*
 * Holds one post of a thread page: the fields filled from the forum's post record plus the views
 * built for it, all public so the adapter sets them directly. The moderation methods hand this
 * post's id to the ThreadAdapter, which makes the forum call.
 */
package com.syledor.tapatalkouthub.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter;

import java.util.ArrayList;

/**
 * One post of a thread page as shown: the record's fields, the built content and attachment
 * views, and the pictures of the post with their views and progress bars.
 */
public class PostData extends BaseBean {
	public String postId;
	public String authorName;
	public String authorDisplayName;
	public String replyTime;
	public String post_content;
	/**
	 * Stays -1 until a count is set.
	 */
	public int postCount = -1;
	public boolean isOnline;
	public boolean canEdit;
	public boolean canDelete;
	public boolean isDeleted;
	public boolean canApprove;
	/**
	 * Starts as approved until set otherwise.
	 */
	public boolean isApprove = true;
	public boolean canBan;
	public boolean isBan;
	public LinearLayout content;
	public LinearLayout attach;
	public ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();
	public ArrayList<BaseBean> mBeans = new ArrayList<BaseBean>();
	public ArrayList<View> mProgresses = new ArrayList<View>();
	public ArrayList<String> picUris = new ArrayList<String>();

	public String getRealName() {
		// The account name, not authorDisplayName.
		return authorName;
	}

	/** Asks the forum to restore this deleted post; the adapter reloads the page on success. */
	public void unDeletePost(ThreadAdapter adapter, ThreadActivity activity) {
		adapter.undeletePost(postId);
	}

	/** Asks the forum to approve (true) or unapprove this post. */
	public void approvePost(ThreadAdapter adapter, ThreadActivity activity, boolean approve) {
		adapter.approvePost(postId, approve);
	}
}
