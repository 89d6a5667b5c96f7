/*
 * Describes one topic of a forum list, built by fromMap from a topic record and passed whole to
 * ThreadActivity, so it is Serializable. The state and moderation flags can be changed after
 * creation through the setters, which change only this object. actionShareTopic turns the id and
 * title into shared text.
 */
package com.syledor.tapatalkouthub.bean;

import android.app.Activity;
import android.content.Intent;

import com.syledor.tapatalkouthub.util.Util;

import java.io.Serializable;
import java.util.Map;

/** A topic of a forum list, with its state and the moderation rights the viewer has on it. */
public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String title;
	private String forumId;
	private String authorName;
	private int replyCount;
	private boolean newPost;
	private boolean closed;
	private boolean sticked;
	/**
	 * Defaults to true; fromMap keeps that unless the record says false.
	 */
	private boolean approved = true;
	private boolean deleted;
	private boolean canDelete;
	private boolean canClose;
	private boolean canStick;
	private boolean canApprove;

	/** A topic from a topic record of the forum's answer. */
	public static Topic fromMap(Map map) {
		Topic t = new Topic();
		t.id = (String) map.get("topic_id");
		t.forumId = (String) map.get("forum_id");
		// Text fields go through Util.text; the ids are taken as the record gives them and must be
		// strings.
		t.title = Util.text(map.get("topic_title"));
		t.authorName = Util.text(map.get("topic_author_name"));
		// A missing reply_number counts as 0 replies.
		t.replyCount = map.get("reply_number") == null ? 0 : (Integer) map.get("reply_number");
		// Each flag is true only for Boolean TRUE; a missing key or any other value gives false.
		t.newPost = Boolean.TRUE.equals(map.get("new_post"));
		t.closed = Boolean.TRUE.equals(map.get("is_closed"));
		t.sticked = Boolean.TRUE.equals(map.get("is_sticky"));
		// The one inverted check: a missing or non-Boolean value leaves the topic approved.
		t.approved = !Boolean.FALSE.equals(map.get("is_approved"));
		t.deleted = Boolean.TRUE.equals(map.get("is_deleted"));
		t.canDelete = Boolean.TRUE.equals(map.get("can_delete"));
		t.canClose = Boolean.TRUE.equals(map.get("can_close"));
		t.canStick = Boolean.TRUE.equals(map.get("can_stick"));
		t.canApprove = Boolean.TRUE.equals(map.get("can_approve"));
		return t;
	}

	public String getId() { return id; }
	public String getTitle() { return title; }
	public String getForumId() { return forumId; }
	public String getRealName() { return authorName; }
	public int getReplyCount() { return replyCount; }
	public boolean isNewPost() { return newPost; }
	public boolean isClosed() { return closed; }
	public void setClosed(boolean closed) { this.closed = closed; }
	public boolean isSticked() { return sticked; }
	public void setSticked(boolean sticked) { this.sticked = sticked; }
	public boolean isApproved() { return approved; }
	public void setApproved(boolean approved) { this.approved = approved; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean deleted) { this.deleted = deleted; }
	public boolean isCanDelete() { return canDelete; }
	public void setCanDelete(boolean canDelete) { this.canDelete = canDelete; }
	public boolean isCanClose() { return canClose; }
	public void setCanClose(boolean canClose) { this.canClose = canClose; }
	public boolean isCanStick() { return canStick; }
	public void setCanStick(boolean canStick) { this.canStick = canStick; }
	public boolean isCanApprove() { return canApprove; }

	/** Shares the topic's web address and title through the system's share chooser. */
	public void actionShareTopic(ForumStatus forumStatus, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The shared text is the topic's web address, a CRLF line break, then the title.
		intent.putExtra(Intent.EXTRA_TEXT, Util.getTopicUrl(forumStatus, id, title) + "\r\n" + title);
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}
}
