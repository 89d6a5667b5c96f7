/*
 * Reads a whole stream into memory and keeps a decoded picture only when the bytes start with the
 * GIF signature. setGifImage resets the picture, sets parseResult, then asks for a new layout and
 * a redraw, which onMeasure and onDraw serve from mFrame.
 */
package com.syledor.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Shows the first picture of a GIF stream; parseResult tells whether the stream was a readable GIF. */
public class GifView extends View {
	public boolean parseResult;
	private Bitmap mFrame;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(InputStream in) {
		mFrame = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			byte[] data = out.toByteArray();
			// ISO-8859-1 maps each byte to one char, so the first four bytes are compared exactly;
			// data shorter than four bytes gives a shorter string and fails.
			if (new String(data, 0, Math.min(4, data.length), "ISO-8859-1").equals("GIF8"))
				mFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set after the catch, so a read or decode failure leaves it false.
		parseResult = mFrame != null;
		requestLayout();
		invalidate();
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored: the view is exactly the picture's size, or 0 by 0 without
		// one.
		setMeasuredDimension(mFrame == null ? 0 : mFrame.getWidth(), mFrame == null ? 0 : mFrame.getHeight());
	}

	protected void onDraw(Canvas canvas) {
		if (mFrame != null)
			canvas.drawBitmap(mFrame, 0, 0, null);
	}
}
