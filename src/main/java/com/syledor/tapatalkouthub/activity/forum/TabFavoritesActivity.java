/*
 * Registers itself with Tapatalkpro, lists the subscribed topics through a TopicAdapter and loads
 * them at once. refreshSubscribe lets other screens ask for a reload after a subscription changes.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.TopicAdapter;

/**
 * The Subscribed tab: the topics the member subscribed to (get_subscribed_topic), reloaded after a
 * subscription changes; a topic opens its thread.
 */
public class TabFavoritesActivity extends ListActivity {
	private TopicAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered first, so other screens can reach this tab through Tapatalkpro.
		Tapatalkpro.setTabFavActivity(this);
		mAdapter = new TopicAdapter(Tapatalkpro.getTabHostActivity(), "get_subscribed_topic");
		setListAdapter(mAdapter);
		// The host's active adapter is set before the load starts.
		Tapatalkpro.getTabHostActivity().activeAdapter = mAdapter;
		mAdapter.refresh(false);
	}

	/** Called with the forum's answer to a (un)subscribe: the list is loaded again. */
	public void refreshSubscribe(Object data) {
		// The answer's data is not read; the whole list is fetched again.
		mAdapter.refresh(false);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.openItem(position);
	}
}
