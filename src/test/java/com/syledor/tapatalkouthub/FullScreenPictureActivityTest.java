/*
 * Checks that the full-screen picture screen shows the file at the position given in its intent.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syledor.tapatalkouthub.activity.forum.FullScreenPictureActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenPictureActivityTest {
	/** picPos counts from 1: position 2 shows the second file of picUri. */
	@Test
	public void showsThePictureAtPicPos() throws Exception {
		ArrayList<String> pics = new ArrayList<String>();
		// Two empty temporary files are enough, since only the path the shown bitmap was created
		// from is compared, not its pixels.
		pics.add(File.createTempFile("pic", ".png").getPath());
		pics.add(File.createTempFile("pic", ".png").getPath());
		Intent i = new Intent().putExtra("picPos", 2).putStringArrayListExtra("picUri", pics);
		FullScreenPictureActivity a = Robolectric.buildActivity(FullScreenPictureActivity.class, i).setup().get();
		// The picture is the first child of the activity's content view.
		ImageView v = (ImageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(pics.get(1), shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getCreatedFromPath());
	}
}
