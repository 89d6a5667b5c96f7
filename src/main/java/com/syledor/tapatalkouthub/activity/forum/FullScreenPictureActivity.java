/*
 * Shows, full screen and without a title bar, the one picture of the "picUri" list that "picPos"
 * selects, scaled to fit.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;

/** Shows one picture of a post full screen: extras picUri (local files) and picPos (1-based). */
public class FullScreenPictureActivity extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ArrayList<String> pics = getIntent().getStringArrayListExtra("picUri");
		// picPos counts from 1, so the default 1 reads index 0; the list must be set and the
		// position within 1 to its size.
		int pos = getIntent().getIntExtra("picPos", 1);
		ImageView view = new ImageView(this);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Shows whatever bitmap Util.getRemotePic returns for that entry.
		view.setImageBitmap(Util.getRemotePic(pics.get(pos - 1)));
		setContentView(view);
	}
}
