/*
 * Runs moderation from a thread screen against the forum server. open logs in as a moderator or a
 * member, opens the forum home, then builds a ThreadActivity for topic 15 with a Topic record and
 * focuses row 3. pick shows dialog 28 for the focused post or 31 for the topic afresh, and clicks
 * an item by its label. reason fills in and sends the follow-up dialog, and toast waits for the
 * forum's answer. The asserts then read the server's Forum objects and the adapter's PostData.
 */
package com.syledor.tapatalkouthub;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkouthub.bean.PostData;
import com.syledor.tapatalkouthub.bean.Topic;

import forum.Forum;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Moderation from a thread: the post's dialog 28 and the topic's dialog 31, as moderator and member. */
public class ModerationTest extends ForumTest {
	/**
	 * The forum's message for a refused action, as it reaches the user in a toast.
	 */
	private static final String REFUSED = "You do not have permission to do that.";
	private ThreadActivity thread;
	private Forum forum;

	/**
	 * Logs in, then opens topic 15 as its forum list would; the record claims every moderation
	 * right (a member's is refused by the forum), the thread's page then sets all but approve.
	 */
	private void open(String user, String password) {
		storeLogin(1, user, password);
		openForum("ohiogamefishing", 1);
		forum = server.forum("ohiogamefishing");
		Forum.Topic t = forum.topics.get("15");
		HashMap r = new HashMap();
		r.put("topic_id", t.id);
		r.put("forum_id", t.boardId);
		// The record is built from the server's own topic, with the title put in as bytes.
		r.put("topic_title", t.title.getBytes());
		for (String k : new String[] { "can_delete", "can_close", "can_stick", "can_approve" }) r.put(k, true);
		Intent intent = new Intent(app, ThreadActivity.class).putExtra("topic_id", t.id).putExtra("topic_title", t.title)
				.putExtra("reply_count", t.posts.size() - 1).putExtra("forumid", t.boardId).putExtra("topic", Topic.fromMap(r));
		thread = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
		// More than two rows must be loaded so that positions 2 and 3 exist. Position 3 holds post
		// 171, and position 2 holds the first post, 170.
		waitFor(() -> thread.threadList.getAdapter() != null && thread.threadList.getAdapter().getCount() > 2);
		thread.mFocusItemPosition = 3;
	}

	private PostData post(int i) {
		return ((ThreadAdapter) thread.threadList.getAdapter()).getPost(i);
	}

	private AlertDialog show(int id) {
		// An activity keeps a created dialog by id and would show it again unchanged. Removing it
		// first makes showDialog build it anew, so its items follow the latest state, such as a
		// ban already done.
		thread.removeDialog(id);
		thread.showDialog(id);
		return latest();
	}

	private AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private List<CharSequence> items(int id) {
		return asList(shadowOf(show(id)).getItems());
	}

	/** Picks an item of dialog 28 or 31, as the quick action's Moderate or the menu shows them. */
	private void pick(int id, String item) {
		AlertDialog d = show(id);
		// The item is found by its label; a label the dialog lacks gives index -1.
		shadowOf(d).clickOnItem(asList(shadowOf(d).getItems()).indexOf(item));
	}

	/** Types a reason into the dialog asking for one and sends it. */
	private void reason(String text) {
		AlertDialog d = latest();
		((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void toast(String text) {
		// The toast is cleared once seen, so the next wait cannot pass on the same text.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	@Test
	public void moderatorModeratesAPost() {
		open("moderator", "modpass");
		Forum.Post p = forum.posts.get("171");
		// Delete asks for a reason, and the server keeps it. The row's isDeleted flag follows once
		// the thread shows the change.
		pick(28, "Delete");
		reason("Spam");
		toast("Post deleted");
		assertTrue(p.deleted);
		assertEquals("Spam", p.deleteReason);
		waitFor(() -> post(3).isDeleted);
		pick(28, "Undelete");
		toast("Post undeleted");
		assertFalse(p.deleted);
		waitFor(() -> !post(3).isDeleted);
		pick(28, "Unapprove");
		toast("Post unapproved");
		assertFalse(p.approved);
		pick(28, "Approve");
		toast("Post approved");
		assertTrue(p.approved);
		// After a ban, the row's isBan is set and the rebuilt dialog no longer offers to ban that
		// author.
		pick(28, "Ban bob");
		reason("Trolling");
		toast("bob has been banned");
		assertTrue(post(3).isBan);
		assertFalse(items(28).contains("Ban bob"));
		// the first post: dialog 30 warns, then 29 asks the reason
		thread.mFocusItemPosition = 2;
		pick(28, "Delete");
		// On the first post, Delete first warns with delete_first_post_msg, and confirming it
		// leads on to the reason dialog.
		assertEquals(thread.getString(R.string.delete_first_post_msg), shadowOf(latest()).getMessage());
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(thread.getMainLooper()).idle();
		reason("Duplicate");
		toast("Post deleted");
		assertTrue(forum.posts.get("170").deleted);
		// a second ban on the same screen asks for its own member
		pick(28, "Ban alice");
		// The ban dialog's title names the author of the focused post, here alice, not the member
		// banned before.
		assertEquals("Ban alice", shadowOf(latest()).getTitle());
		reason("Spam");
		toast("alice has been banned");
		assertTrue(forum.users.get("alice").banned);
	}

	@Test
	public void memberIsRefusedWithTheForumsMessage() {
		open("alice", "alicepass");
		// A member is offered only Unapprove on the topic. The forum refuses it with its own
		// message and the topic stays approved, while the post dialog offers nothing.
		assertEquals(asList("Unapprove"), items(31));
		pick(31, "Unapprove");
		toast(REFUSED);
		assertTrue(forum.topics.get("15").approved);
		assertEquals(asList(), items(28));
	}

	@Test
	public void moderatorModeratesTheTopic() {
		open("moderator", "modpass");
		Forum.Topic t = forum.topics.get("15");
		// Each action and then its reverse, checking the toast and the server's topic field each
		// time; of these, only Delete asks for a reason.
		pick(31, "Stick");
		toast("Topic stuck");
		assertTrue(t.sticky);
		pick(31, "Unstick");
		toast("Topic unstuck");
		assertFalse(t.sticky);
		pick(31, "Close");
		toast("Topic closed");
		assertTrue(t.closed);
		pick(31, "Open");
		toast("Topic opened");
		assertFalse(t.closed);
		pick(31, "Delete");
		reason("Off topic");
		toast("Topic deleted");
		assertTrue(t.deleted);
		assertEquals("Off topic", t.deleteReason);
		pick(31, "Undelete");
		toast("Topic undeleted");
		assertFalse(t.deleted);
		pick(31, "Unapprove");
		toast("Topic unapproved");
		assertFalse(t.approved);
		pick(31, "Approve");
		toast("Topic approved");
		assertTrue(t.approved);
	}
}
