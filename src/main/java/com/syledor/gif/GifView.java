package com.syledor.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

// TODO skeleton (issue 5)
public class GifView extends View {
	public boolean parseResult;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(InputStream in) {
	}
}
