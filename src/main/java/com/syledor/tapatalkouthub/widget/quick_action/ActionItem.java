/*
 * Holds one popup entry's icon, title and click listener; QuickAction copies all three into a
 * button when the item is added, so changing the item afterwards does not change that button.
 */
package com.syledor.tapatalkouthub.widget.quick_action;

import android.graphics.drawable.Drawable;
import android.view.View;

/** One entry of a QuickAction popup: an icon, a title and what a tap on it does. */
public class ActionItem {
	private Drawable mIcon;
	private String mTitle;
	private View.OnClickListener mListener;

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public View.OnClickListener getListener() {
		return mListener;
	}
}
