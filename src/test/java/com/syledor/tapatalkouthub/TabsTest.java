package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.TabForumActivity;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.adapter.forum.ForumAdapter;
import com.syledor.tapatalkouthub.bean.Topic;

import forum.Forum;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The five tab screens, each chosen through the forum home's TabHost, against the forum stand-in. */
public class TabsTest extends ForumTest {
	/**
	 * Logs in as alice, opens forum 1 and switches the home to the tab with the given tag. Each
	 * tab's ListActivity is then taken from Tapatalkpro's static getters.
	 */
	private ForumNavigationActivity member(String tag) {
		storeLogin(1, "alice", "alicepass");
		ForumNavigationActivity nav = openForum("ohiogamefishing", 1).get();
		nav.getTabHost().setCurrentTabByTag(tag);
		return nav;
	}

	/**
	 * Waits for an exact row count, so a list that grows past it fails on timeout.
	 */
	private void rows(ListActivity tab, int count) {
		waitFor(() -> tab.getListAdapter().getCount() == count);
	}

	private void click(ListActivity tab, int position) {
		// No row view is passed; the click is given only by position.
		tab.getListView().performItemClick(null, position, 0);
	}

	private void back(ListActivity tab) {
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private Intent opened(String topicId) {
		// Takes the next intent started in the app and checks it opens ThreadActivity for the
		// given topic.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ThreadActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(topicId, intent.getStringExtra("topic_id"));
		return intent;
	}

	@Test
	public void forumsTabOpensATopicOfAForum() {
		ForumNavigationActivity nav = member("Forums");
		TabForumActivity tab = Tapatalkpro.getTabForumActivity();
		rows(tab, 2);
		// The forum list starts under a ForumAdapter with two rows. Row 1 leads to a one-row list,
		// and after back, row 0 lists two rows, whose first lists eight topic rows; at that point
		// the home's activeAdapter is the tab's adapter.
		assertTrue(tab.mForumAdapter instanceof ForumAdapter);
		click(tab, 1); // Hunting holds sub-forums only
		rows(tab, 1);
		back(tab);
		click(tab, 0); // Fishing Talk: itself (its topics), then Lake Erie Reports
		rows(tab, 2);
		click(tab, 0);
		rows(tab, 8);
		assertEquals(nav.activeAdapter, tab.mForumAdapter);
		click(tab, 0);
		// Topic 10 opens with its title, its forum id as a string and a Topic record marked
		// sticky. Back from the topics returns to the two-row forum list under a ForumAdapter.
		Intent intent = opened("10");
		assertEquals("Forum rules", intent.getStringExtra("topic_title"));
		assertEquals("1", intent.getStringExtra("forumid"));
		assertTrue(((Topic) intent.getSerializableExtra("topic")).isSticked());
		back(tab);
		assertTrue(tab.mForumAdapter instanceof ForumAdapter);
		assertEquals(2, tab.getListAdapter().getCount());
	}

	@Test
	public void latestTabOpensTheLatestTopic() {
		member("Latest");
		ListActivity tab = Tapatalkpro.getTabLatestActivity();
		// The Latest tab lists ten topics. The first, 30, opens with one reply and marked new.
		rows(tab, 10);
		click(tab, 0);
		Intent intent = opened("30");
		assertEquals(1, intent.getIntExtra("reply_count", -1));
		assertTrue(intent.getBooleanExtra("isNew", false));
	}

	@Test
	public void subscribedTabReloadsAfterASubscribe() {
		member("Subscribed");
		ListActivity tab = Tapatalkpro.getTabFavActivity();
		rows(tab, 1);
		Forum forum = server.forum("ohiogamefishing");
		// The subscription is added on the server only. refreshSubscribe(null) makes the tab
		// reload to two rows, the second being topic 11.
		forum.users.get("alice").subscribed.add(forum.topics.get("12"));
		Tapatalkpro.refreshSubscribe(null);
		rows(tab, 2);
		click(tab, 1);
		opened("11");
	}

	@Test
	public void messagesTabOpensAMessageThatBecomesRead() {
		ForumNavigationActivity nav = member("Messages");
		ListActivity tab = Tapatalkpro.getTabPMActivity();
		rows(tab, 2);
		// Loading messages also sets the status's inbox id to "1" and outbox id to "2". The first
		// message starts with msg_state 1; opening it shows its text in an alert, and its row
		// turns to state 2.
		assertEquals("1", nav.getForumStatus().getInboxId());
		assertEquals("2", nav.getForumStatus().getOutboxId());
		TextView subject = tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(android.R.id.text1);
		assertEquals("Lures", subject.getText().toString());
		assertEquals(1, ((HashMap) tab.getListAdapter().getItem(0)).get("msg_state"));
		click(tab, 0);
		waitFor(() -> Integer.valueOf(2).equals(((HashMap) tab.getListAdapter().getItem(0)).get("msg_state")));
		assertEquals("I found the crankbaits you wanted.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Row 0 of the More tab opens a search dialog whose view is the text field itself.
	 */
	private void search(ListActivity tab, String text) {
		click(tab, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void moreTabSearchesListsParticipatedAndMarksAllRead() {
		member("More");
		ListActivity tab = Tapatalkpro.getTabMoreActivity();
		// Searching "walleye" finds one topic, 11. Back shows the tab's three rows, row 1 lists
		// six topics, and row 2 marks all read, after which alice has read every post on the
		// server.
		search(tab, "walleye");
		rows(tab, 1);
		click(tab, 0);
		opened("11");
		back(tab);
		rows(tab, 3);
		click(tab, 1);
		rows(tab, 6);
		back(tab);
		click(tab, 2);
		waitFor(() -> "All topics marked as read".equals(ShadowToast.getTextOfLatestToast()));
		Forum forum = server.forum("ohiogamefishing");
		assertEquals(forum.posts.size(), forum.users.get("alice").read.size());
	}

	@Test
	public void forumTopicsComeTwentyAPage() {
		Forum forum = server.forum("ohiogamefishing");
		// Fifteen more topics in board 1, each with a single post by bob, push the board past one
		// page.
		for (int i = 0; i < 15; i++) {
			Forum.Topic t = new Forum.Topic();
			Forum.Post p = new Forum.Post();
			t.id = p.id = "90" + i;
			t.boardId = "1";
			t.title = p.title = p.text = "Extra " + i;
			t.author = p.author = "bob";
			p.topic = t;
			p.time = new Date(0);
			t.posts.add(p);
			forum.topics.put(t.id, t);
		}
		openForum("ohiogamefishing", 1); // a guest: the Forums tab only
		TabForumActivity tab = Tapatalkpro.getTabForumActivity();
		rows(tab, 2);
		// Two clicks on row 0 open the first forum, then the list of its own topics.
		click(tab, 0);
		click(tab, 0);
		// The first page holds twenty topics and a null row at index 20. Clicking that row fetches
		// more, and the list grows to 23 rows.
		rows(tab, 21);
		assertNull(tab.mForumAdapter.getItem(20));
		click(tab, 20);
		rows(tab, 23);
	}
}
