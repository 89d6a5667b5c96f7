/*
 * Builds the latest-topics list at creation but fetches nothing until updateLatestTopic is called.
 * Each update makes this list the host's active adapter before loading.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.TopicAdapter;

/** The Latest tab: the forum's latest topics (get_latest_topic); a topic opens its thread. */
public class TabLatestActivity extends ListActivity {
	private TopicAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tapatalkpro.setTabLatestActivity(this);
		mAdapter = new TopicAdapter(Tapatalkpro.getTabHostActivity(), "get_latest_topic");
		// No load here; rows appear only after updateLatestTopic.
		setListAdapter(mAdapter);
	}

	/** Loads the latest topics again; refresh also clears the rows shown until they come. */
	public void updateLatestTopic(boolean refresh) {
		// Set on every update, so the answer is routed to this list even after another tab took
		// over.
		Tapatalkpro.getTabHostActivity().activeAdapter = mAdapter;
		mAdapter.refresh(refresh);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.openItem(position);
	}
}
