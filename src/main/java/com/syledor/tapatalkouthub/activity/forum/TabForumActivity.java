/*
 * Shows a ForumAdapter tree and, once a forum's topics are chosen, swaps a TopicAdapter into the
 * same list. The tree adapter is kept so back can restore it at the level it was left. Every swap
 * goes through show, which keeps mForumAdapter, the host's active adapter and the list in step.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.ForumAdapter;
import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.adapter.forum.TopicAdapter;

import java.util.HashMap;

/**
 * The Forums tab: the forum tree; a forum shows its sub-forums or, in the same list, its topics
 * (get_topic); back returns from the topics to the forums and from sub-forums to their parent.
 */
public class TabForumActivity extends ListActivity {
	/** The adapter shown: the ForumAdapter while the forum tree shows, else the forum's topics. */
	public ForumRootAdapter mForumAdapter;
	/**
	 * The tree adapter, kept while topics show so its current level survives.
	 */
	private ForumAdapter mTree;
	private ForumNavigationActivity mHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tapatalkpro.setTabForumActivity(this);
		mHost = Tapatalkpro.getTabHostActivity();
		initialView(true);
	}

	/** Shows a new forum tree; load also fetches it (else the caller calls getForum). */
	public void initialView(boolean load) {
		// A new adapter starts at the top level with an empty path.
		mTree = new ForumAdapter(mHost, mHost.getForumStatus().getUrl());
		show(mTree);
		// With load false, the tree stays empty until getForum is called on it.
		if (load) mTree.getForum();
	}

	private void show(ForumRootAdapter adapter) {
		mForumAdapter = adapter;
		mHost.activeAdapter = adapter;
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// While topics show, clicks open topics instead of forums.
		if (mForumAdapter != mTree) {
			((TopicAdapter) mForumAdapter).openItem(position);
			return;
		}
		// null means the adapter stepped into the forum's sub-forums and now shows them itself.
		HashMap forum = mTree.openItem(position);
		if (forum != null) {
			// The topic list is requested with the forum's forum_id.
			TopicAdapter topics = new TopicAdapter(mHost, "get_topic", forum.get("forum_id"));
			show(topics);
			topics.refresh(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// From topics, back restores the tree at the level where the forum was opened.
			if (mForumAdapter != mTree) {
				show(mTree);
				return true;
			}
			// At the top level back() returns false and the key reaches the default handling.
			if (mTree.back()) return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
