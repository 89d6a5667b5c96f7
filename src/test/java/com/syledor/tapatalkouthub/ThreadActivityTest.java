package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.bean.PostData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ThreadActivityTest extends ForumTest {
	private ThreadActivity openThread(String topicId, int replies) {
		Intent intent = new Intent(app, ThreadActivity.class).putExtra("topic_id", topicId)
				.putExtra("reply_count", replies).putExtra("forumid", "1");
		final ThreadActivity activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
		waitFor(() -> activity.threadList.getAdapter() != null && activity.threadList.getAdapter().getCount() > 2);
		return activity;
	}

	@Test
	public void readsThreadPosts() {
		openForum("ohiogamefishing", 1);
		ThreadActivity activity = openThread("12", 1);
		activity.threadList.getAdapter().getView(3, null, activity.threadList);
		PostData quoted = ((com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter) activity.threadList.getAdapter()).getPost(3);
		assertEquals("alice", quoted.authorName);
		LinearLayout block = (LinearLayout) quoted.content.getChildAt(0);
		assertTrue(block.getChildAt(0) instanceof LinearLayout);
		assertEquals("Nice one! What bait? See the bait guide.", ((TextView) block.getChildAt(1)).getText().toString());
	}
}
