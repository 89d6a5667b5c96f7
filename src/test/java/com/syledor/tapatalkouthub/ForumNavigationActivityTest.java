package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;

import org.junit.Test;

public class ForumNavigationActivityTest extends ForumTest {
	@Test
	public void guestGetsForumsTabOnly() {
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		assertEquals(1, activity.getTabHost().getTabWidget().getTabCount());
		assertEquals(View.GONE, activity.getTabHost().getTabWidget().getVisibility());
		assertTrue(activity.getForumStatus().isVB());
	}

	@Test
	public void storedLoginGivesMemberTabs() {
		storeLogin(1, "alice", "alicepass");
		ForumNavigationActivity activity = openForum("ohiogamefishing", 1).get();
		assertTrue(activity.getForumStatus().isLogin());
		assertEquals(5, activity.getTabHost().getTabWidget().getTabCount());
	}
}
