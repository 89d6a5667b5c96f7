/*
 * Lists the inbox through a PmAdapter, loads it on creation and opens the message at a clicked
 * row.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.PmAdapter;

/** The Messages tab: the inbox; a message opens its text. */
public class TabPMActivity extends ListActivity {
	private PmAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tapatalkpro.setTabPMActivity(this);
		mAdapter = new PmAdapter(Tapatalkpro.getTabHostActivity());
		setListAdapter(mAdapter);
		// Made the host's active adapter before load is called.
		Tapatalkpro.getTabHostActivity().activeAdapter = mAdapter;
		mAdapter.load();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.openItem(position);
	}
}
