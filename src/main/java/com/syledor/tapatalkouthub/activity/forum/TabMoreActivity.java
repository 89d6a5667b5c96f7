/*
 * Shows a fixed menu from tabs_more_items. A choice either swaps a TopicAdapter into the same list
 * or sends mark_all_as_read through a fresh ForumAdapter. mTopics being non-null marks the
 * topic-list state: clicks then open topics, and back returns to the menu.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.ForumAdapter;
import com.syledor.tapatalkouthub.adapter.forum.TopicAdapter;

/**
 * The More tab: search topics, the member's participated topics (both shown as topic lists; back
 * returns to the choices) and mark all as read.
 */
public class TabMoreActivity extends ListActivity {
	/**
	 * The menu, kept so back can restore it.
	 */
	private ArrayAdapter mMenu;
	/**
	 * The topic list shown, or null while the menu shows.
	 */
	private TopicAdapter mTopics;
	private ForumNavigationActivity mHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tapatalkpro.setTabMoreActivity(this);
		mHost = Tapatalkpro.getTabHostActivity();
		mMenu = ArrayAdapter.createFromResource(this, R.array.tabs_more_items, android.R.layout.simple_list_item_1);
		setListAdapter(mMenu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions are decided by the state: topic rows while a list shows, menu rows otherwise.
		if (mTopics != null) {
			mTopics.openItem(position);
		} else if (position == 0) {
			final EditText text = new EditText(this);
			new AlertDialog.Builder(mHost).setTitle(R.string.entry_search).setView(text)
					.setPositiveButton(R.string.entry_search, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The search text is sent as bytes when the dialog's search button is
							// pressed; cancel shows nothing.
							showTopics(new TopicAdapter(mHost, "search_topic", text.getText().toString().getBytes()));
						}
					}).setNegativeButton(R.string.dlg_negative_button, null).show();
		} else if (position == 1) {
			// The stored user name goes as bytes, so a user must be set.
			showTopics(new TopicAdapter(mHost, "get_participated_topic", mHost.getForumStatus().getUser().getBytes()));
		} else {
			// A fresh adapter is used only to send the call; its own answer handling shows the
			// marked-read toast.
			ForumAdapter forum = new ForumAdapter(mHost, mHost.getForumStatus().getUrl());
			mHost.activeAdapter = forum;
			forum.markAllRead();
		}
	}

	private void showTopics(TopicAdapter topics) {
		mTopics = topics;
		mHost.activeAdapter = topics;
		setListAdapter(topics);
		topics.refresh(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only leaves a topic list; from the menu it reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mTopics != null) {
			mTopics = null;
			setListAdapter(mMenu);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
