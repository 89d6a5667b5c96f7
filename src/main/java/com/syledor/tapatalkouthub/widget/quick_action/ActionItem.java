package com.syledor.tapatalkouthub.widget.quick_action;

import android.graphics.drawable.Drawable;
import android.view.View;

// TODO skeleton (issue 5)
public class ActionItem {
	public void setIcon(Drawable icon) {
	}

	public void setTitle(String title) {
	}

	public void setOnClickListener(View.OnClickListener listener) {
	}
}
