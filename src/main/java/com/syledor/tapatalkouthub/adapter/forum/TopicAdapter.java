/*
 * Pages through a forum topic list. The constructor fixes which method is called and its leading
 * parameters; load adds the page's first and last index and calls it, and parseCallBack appends
 * the answer's topics and keeps the forum's total. The first page replaces the list, later pages
 * extend it. getCount, getView and openItem all treat the position just past the loaded topics as
 * the row that asks for the next page, present only while fewer topics are loaded than the total.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.bean.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A list of topics, the answer of one of the forum's topic-list methods (get_topic,
 * get_latest_topic, get_subscribed_topic, get_participated_topic, search_topic), loaded a page of
 * 20 at a time: while the forum has more, a last row loads the next page. A topic row opens the
 * topic in ThreadActivity.
 */
public class TopicAdapter extends ForumRootAdapter {
	/**
	 * Topics asked for per call.
	 */
	private static final int PAGE = 20;
	private String mMethod;
	private Object[] mParams;
	private ArrayList<Topic> mTopics = new ArrayList<Topic>();
	private int mTotal = 0;
	/**
	 * Start index of the last request; parseCallBack reads it to tell a first page from a later
	 * one.
	 */
	private int mStart = 0;

	/** params are those the method takes before the page's start and end. */
	public TopicAdapter(Activity c, String method, Object... params) {
		super(c, ((Tapatalkpro) c.getApplication()).getForumStatus().getUrl());
		mMethod = method;
		mParams = params;
	}

	/** Loads the first page again; clear empties the list while it loads. */
	public void refresh(boolean clear) {
		if (clear) {
			mTopics.clear();
			mTotal = 0;
			notifyDataSetChanged();
		}
		load(0);
	}

	private void load(int start) {
		mStart = start;
		// Copied into a new list, so adding the range leaves mParams unchanged for the next page.
		ArrayList para = new ArrayList(Arrays.asList(mParams));
		para.add(start);
		// The end is inclusive: start 20 asks for topics 20 to 39.
		para.add(start + PAGE - 1);
		mStatus.showProgress();
		engine.call(mMethod, para);
	}

	public void parseCallBack(List result) {
		HashMap map = (HashMap) result.get(1);
		// Cleared on arrival, so a refresh without clear keeps the old topics on screen until the
		// new first page comes.
		if (mStart == 0) mTopics.clear();
		mTotal = (Integer) map.get("total_topic_num");
		for (Object topic : (Object[]) map.get("topics")) {
			mTopics.add(Topic.fromMap((HashMap) topic));
		}
		notifyDataSetChanged();
		mStatus.closeProgress();
	}

	/** Opens the topic at position, or loads the next page from the last row. */
	public void openItem(int position) {
		if (position == mTopics.size()) {
			load(position);
			return;
		}
		Topic topic = mTopics.get(position);
		Intent intent = new Intent(baseContext, ThreadActivity.class);
		intent.putExtra("topic_id", topic.getId());
		intent.putExtra("topic_title", topic.getTitle());
		intent.putExtra("reply_count", topic.getReplyCount());
		intent.putExtra("forumid", topic.getForumId());
		intent.putExtra("isNew", topic.isNewPost());
		intent.putExtra("topic", topic);
		baseContext.startActivity(intent);
	}

	public int getCount() {
		// One extra row while more remain: with a total of 45 and 20 loaded, the count is 21 and
		// row 20 loads topics 20 to 39.
		return mTopics.size() < mTotal ? mTopics.size() + 1 : mTopics.size();
	}

	public Object getItem(int position) {
		// The load-more row has no item behind it, so it gives null.
		return position < mTopics.size() ? mTopics.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == mTopics.size()) {
			return twoLines(baseContext, convertView, parent, baseContext.getString(R.string.tabs_more_topics), "");
		}
		Topic topic = mTopics.get(position);
		return twoLines(baseContext, convertView, parent, topic.getTitle(),
				baseContext.getString(R.string.tabs_topic_info, topic.getRealName(), topic.getReplyCount()));
	}

	/** A row of the tab lists: the plain two-line list item. */
	static View twoLines(Context context, View convertView, ViewGroup parent, String first, String second) {
		// Reuses the given row when there is one, so callers must only pass rows this method made.
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(first);
		((TextView) view.findViewById(android.R.id.text2)).setText(second);
		return view;
	}
}
