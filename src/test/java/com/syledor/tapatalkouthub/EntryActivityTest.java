package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.directory.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
	@Test
	public void directoryShowsFifteenRows() {
		EntryActivity activity = Robolectric.buildActivity(EntryActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.entrylist);
		assertEquals(15, list.getAdapter().getCount());
	}
}
