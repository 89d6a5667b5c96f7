/*
 * Fetches the forum tree once, caches it under the forum's session folder and then browses it
 * locally. mPath is the stack of forums stepped into, and showLevel rebuilds the rows mForums from
 * its top. openItem either pushes a forum or returns it for its topics, and back pops. In
 * refresh-only mode nothing is shown: the answer is only written to the cache.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The forum tree (get_forum), cached for the session, shown one level at a time: the top forums,
 * or a forum's sub-forums after the forum itself (standing for its own topics) unless it holds
 * sub-forums only. With setOnlyRefresh(true) it only fetches and caches the tree. It also marks
 * the whole forum read (mark_all_as_read).
 */
public class ForumAdapter extends ForumRootAdapter {
	private boolean mOnlyRefresh = false;
	/**
	 * The root array of the tree; each forum is a map whose "child" holds its sub-forums.
	 */
	private Object[] mTree;
	/**
	 * Forums stepped into, outermost first; empty at the top level.
	 */
	private ArrayList<HashMap> mPath = new ArrayList<HashMap>();
	/**
	 * The rows now shown, rebuilt on each step.
	 */
	private ArrayList<HashMap> mForums = new ArrayList<HashMap>();

	public ForumAdapter(Activity c, String url) {
		super(c, url);
	}

	public void setOnlyRefresh(boolean onlyRefresh) {
		mOnlyRefresh = onlyRefresh;
	}

	private String cachePath() {
		// One cache file per forum, keyed by the forum's cache path.
		return "session/" + forumStatus.getCachePath() + "/forum.cache";
	}

	/** Shows the cached tree, or asks the forum for it (always when only refreshing). */
	public void getForum() {
		// If reading the cache fails, the code falls through and fetches from the forum.
		if (!mOnlyRefresh && Util.checkCacheData(cachePath())) {
			try {
				setTree((Object[]) Util.getCacheData(cachePath()));
				return;
			} catch (Exception e) {
			}
		}
		// Refresh-only fetches run without a progress dialog.
		if (!mOnlyRefresh) mStatus.showProgress();
		engine.call("get_forum", new ArrayList());
	}

	public void markAllRead() {
		engine.call("mark_all_as_read", new ArrayList());
	}

	public void parseCallBack(List result) {
		// Every answer other than mark_all_as_read is taken to be the tree.
		if (result.get(0).equals("mark_all_as_read")) {
			Toast.makeText(baseContext, baseContext.getString(R.string.tabs_marked_read), Toast.LENGTH_LONG).show();
			return;
		}
		// Cached in both modes, so a later getForum can show it without a call.
		Util.cacheData(cachePath(), result.get(1));
		if (!mOnlyRefresh) {
			setTree((Object[]) result.get(1));
			mStatus.closeProgress();
		}
	}

	private void setTree(Object[] tree) {
		mTree = tree;
		// A new tree always starts at the top level.
		mPath.clear();
		showLevel();
	}

	private void showLevel() {
		mForums.clear();
		Object[] children = mTree;
		if (!mPath.isEmpty()) {
			HashMap forum = mPath.get(mPath.size() - 1);
			// Example: path [A] with A's children B and C gives rows A, B, C; with A's sub_only
			// true the rows are B and C only.
			if (!Boolean.TRUE.equals(forum.get("sub_only"))) mForums.add(forum);
			children = (Object[]) forum.get("child");
		}
		for (Object child : children) mForums.add((HashMap) child);
		notifyDataSetChanged();
	}

	/**
	 * The forum at position when its topics are to be shown; otherwise steps into its sub-forums
	 * and returns null.
	 */
	public HashMap openItem(int position) {
		HashMap forum = mForums.get(position);
		Object[] children = (Object[]) forum.get("child");
		// A forum already in the path is the row standing for its own topics, so it is returned; a
		// forum without children is returned too.
		if (mPath.contains(forum) || children == null || children.length == 0) return forum;
		mPath.add(forum);
		showLevel();
		return null;
	}

	/** Steps up a level; false at the top. */
	public boolean back() {
		if (mPath.isEmpty()) return false;
		mPath.remove(mPath.size() - 1);
		showLevel();
		return true;
	}

	public int getCount() {
		return mForums.size();
	}

	public Object getItem(int position) {
		return mForums.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap forum = mForums.get(position);
		return TopicAdapter.twoLines(baseContext, convertView, parent, Util.text(forum.get("forum_name")),
				Util.text(forum.get("description")));
	}
}
