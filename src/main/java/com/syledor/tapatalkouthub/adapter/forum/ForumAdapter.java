package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

// TODO skeleton (issue 4)
public class ForumAdapter extends ForumRootAdapter {
	public ForumAdapter(Activity c, String url) {
		super(c, url);
	}

	public void setOnlyRefresh(boolean onlyRefresh) {
	}

	public void getForum() {
	}

	public void parseCallBack(List result) {
	}

	public int getCount() { return 0; }
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
