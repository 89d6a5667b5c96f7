/*
 * Builds a dropdown popup from a horizontal row of text buttons, one per added item, and shows it
 * below the anchor view. Each button shows the item's icon above its title and hands taps to the
 * item's listener. The animation choice is read on every call to show, so setAnimStyle must come
 * before show to take effect.
 */
package com.syledor.tapatalkouthub.widget.quick_action;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup under the anchor view with one button (icon above title) per added ActionItem;
 * a tap on a button calls that item's listener.
 */
public class QuickAction {
	private View mAnchor;
	private LinearLayout mTrack;
	private PopupWindow mWindow;
	private int mAnimStyle;

	public QuickAction(View anchor) {
		mAnchor = anchor;
		mTrack = new LinearLayout(anchor.getContext());
		mTrack.setOrientation(LinearLayout.HORIZONTAL);
		// The popup is sized to its content, and the true argument makes it focusable, so it takes
		// key and back events while shown.
		mWindow = new PopupWindow(mTrack, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		TextView button = new TextView(mAnchor.getContext());
		button.setText(item.getTitle());
		button.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		button.setGravity(Gravity.CENTER);
		button.setPadding(10, 10, 10, 10);
		// The item's own listener handles the tap, and nothing here dismisses the popup, so it
		// stays open unless that listener calls dismiss.
		button.setOnClickListener(item.getListener());
		mTrack.addView(button);
	}

	/** Any style but 0 lets the popup grow in and out (the dialog animation). */
	public void setAnimStyle(int style) {
		mAnimStyle = style;
	}

	public void setBackgroundDrawable(Drawable background) {
		mWindow.setBackgroundDrawable(background);
	}

	public void show() {
		mWindow.setAnimationStyle(mAnimStyle == 0 ? 0 : android.R.style.Animation_Dialog);
		mWindow.showAsDropDown(mAnchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
