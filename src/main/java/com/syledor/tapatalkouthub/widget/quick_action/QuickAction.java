package com.syledor.tapatalkouthub.widget.quick_action;

import android.graphics.drawable.Drawable;
import android.view.View;

// TODO skeleton (issue 5)
public class QuickAction {
	public QuickAction(View anchor) {
	}

	public void addActionItem(ActionItem item) {
	}

	public void setAnimStyle(int style) {
	}

	public void setBackgroundDrawable(Drawable background) {
	}

	public void show() {
	}

	public void dismiss() {
	}
}
