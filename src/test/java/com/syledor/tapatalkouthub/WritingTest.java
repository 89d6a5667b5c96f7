/*
 * Robolectric tests of what alice, logged in, writes in topic 15, where row 2 is her own post (id
 * 170) and row 3 is bob's (id 171). openThread keeps the navigation screen for its subscription
 * tab and keeps the server's Forum, so each test checks both the screens and the server's stored
 * state. A write follows one path: a menu item or a quick action makes the thread start a screen,
 * follow builds it from that intent, send fills it and clicks send, and sendAndReload returns the
 * result to the thread and waits for the text in its list.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.forum.CreatePmActivity;
import com.syledor.tapatalkouthub.activity.forum.CreateTopicActivity;
import com.syledor.tapatalkouthub.activity.forum.DisplayUserInfoActivity;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter;

import forum.Forum;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Replying, quoting, editing, subscribing and the post actions of a thread, as alice in topic 15. */
public class WritingTest extends ForumTest {
	/**
	 * Bob's post text, which quoting, copying and the quote fallback must reproduce.
	 */
	private static final String BOB_POST = "Fluoro for clear water, braid in the weeds.";
	/**
	 * The server's live state for this forum; tests read it and change it directly.
	 */
	private Forum forum;
	private ThreadActivity thread;
	/**
	 * Kept so subscribeThenUnsubscribe can switch its tab.
	 */
	private ForumNavigationActivity nav;

	private void openThread() {
		storeLogin(1, "alice", "alicepass");
		nav = openForum("ohiogamefishing", 1).get();
		forum = server.forum("ohiogamefishing");
		Intent intent = new Intent(app, ThreadActivity.class).putExtra("topic_id", "15").putExtra("reply_count", 1)
				.putExtra("topic_title", "Best line for bass").putExtra("forumid", "1");
		thread = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
		// More than three rows means both posts, at rows 2 and 3, are in the list.
		waitFor(() -> adapter() != null && adapter().getCount() > 3);
	}

	private ThreadAdapter adapter() {
		return (ThreadAdapter) thread.threadList.getAdapter();
	}

	private boolean shows(String text) {
		// Rows 0 and 1 hold no post; any row without a post gives null and is skipped.
		for (int i = 2; i < adapter().getCount(); i++)
			if (adapter().getPost(i) != null && adapter().getPost(i).post_content.contains(text)) return true;
		return false;
	}

	/** Starts the screen the thread asked for (waiting for the forum's answer first). */
	private <T extends Activity> T follow(Class<T> c) {
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(thread).peekNextStartedActivity() != null);
		Intent intent = shadowOf(thread).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.content)).setText(text);
		a.findViewById(R.id.send).performClick();
	}

	private String content(Activity a) {
		return ((EditText) a.findViewById(R.id.content)).getText().toString();
	}

	/** Sends the text, and hands the screen's result back to the thread, which reloads. */
	private void sendAndReload(CreateTopicActivity a, String text) {
		send(a, text);
		waitFor(a::isFinishing);
		// Passing the intent the thread started lets the shadow match the thread's request code,
		// so the thread handles the result as after a real send.
		shadowOf(thread).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), null);
		waitFor(() -> shows(text));
	}

	/** Taps the post's row, then the quick action item with that title. */
	private void quickAction(int position, String title) {
		// A click on a post row opens the quick action popup; the children of its content view are
		// the item TextViews.
		adapter().getView(position, null, thread.threadList).performClick();
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		// Every item whose title matches is clicked.
		for (int i = 0; i < items.getChildCount(); i++)
			if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) items.getChildAt(i).performClick();
	}

	/** Quick action More on bob's post, then that item of the actions dialog (10). */
	private void action(int item) {
		// Row 3 is bob's post.
		quickAction(3, "More");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void replyAndQuote() {
		openThread();
		// A reply to the whole topic starts with the topic title as its subject.
		shadowOf(thread).clickMenuItem(ThreadActivity.MENU_REPLY);
		CreateTopicActivity reply = follow(CreateTopicActivity.class);
		assertEquals("Best line for bass", ((EditText) reply.findViewById(R.id.subject)).getText().toString());
		sendAndReload(reply, "Mono for me.");
		List<Forum.Post> posts = forum.topics.get("15").posts;
		// The app appends its default signature to the sent text; index 2 is the new third post.
		assertEquals("Mono for me.\n\nSent from my robolectric using OH Campfire", posts.get(2).text);
		assertEquals("alice", posts.get(2).author);

		quickAction(3, "Reply");
		// A plain reply only starts the editor with modifytype 2; that screen is not built here.
		assertEquals(2, shadowOf(thread).getNextStartedActivity().getIntExtra("modifytype", 0));
		quickAction(3, "Quote");
		CreateTopicActivity quote = follow(CreateTopicActivity.class);
		// The server's get_quote_post wraps the raw text in a quote tag named after the author and
		// adds a newline.
		assertEquals("[quote=bob]" + BOB_POST + "[/quote]\n", content(quote));
		sendAndReload(quote, content(quote) + "Agreed.");
	}

	@Test
	public void editOwnPost() {
		openThread();
		quickAction(2, "Modify");
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		CreateTopicActivity edit = follow(CreateTopicActivity.class);
		// The editor gets the raw text with its bbcode, from get_raw_post, not the displayed form.
		assertEquals("Braid or fluorocarbon? [i]Opinions welcome.[/i]", content(edit));
		sendAndReload(edit, "Braid, always.");
		// No signature is added on an edit; the server stores the text exactly as sent.
		assertEquals("Braid, always.", forum.posts.get("170").text);
	}

	@Test
	public void subscribeThenUnsubscribe() {
		openThread();
		Forum.User alice = forum.users.get("alice");
		Forum.Topic topic = forum.topics.get("15");
		// Showing the subscription tab makes its list load; it holds one topic before the
		// subscribe.
		nav.getTabHost().setCurrentTabByTag(nav.SUBSCRIBETITLE);
		ListAdapter subscribed = Tapatalkpro.getTabFavActivity().getListAdapter();
		waitFor(() -> subscribed.getCount() == 1);
		shadowOf(thread).clickMenuItem(ThreadActivity.MENU_SUBSCRIBE);
		// The toast appears only once the server has answered, so the subscription can be checked
		// right after it.
		waitFor(() -> "Subscribed to this topic".equals(toast()));
		assertTrue(alice.subscribed.contains(topic));
		// The tab's adapter picks up the new subscription without being reopened.
		waitFor(() -> subscribed.getCount() == 2);
		shadowOf(thread).clickMenuItem(ThreadActivity.MENU_UNSUBSCRIBE);
		// Unlike the subscribe toast, this one is checked right after the click, while the server
		// change is only waited for.
		assertEquals("Unsubscribed from this topic", toast());
		waitFor(() -> !alice.subscribed.contains(topic));
	}

	@Test
	public void postActions() {
		openThread();
		// Item 0 of the actions dialog sends a message, with bob already filled in as the
		// recipient.
		action(0);
		CreatePmActivity pm = follow(CreatePmActivity.class);
		assertEquals("bob", ((EditText) pm.findViewById(R.id.pm_to)).getText().toString());
		((EditText) pm.findViewById(R.id.subject)).setText("Line");
		send(pm, "Which brand?");
		waitFor(pm::isFinishing);
		assertEquals("Message sent", toast());
		List<Forum.Message> inbox = forum.users.get("bob").inbox;
		// The newest message in bob's inbox is the one just sent by alice.
		assertEquals("alice: Line / Which brand?", inbox.get(inbox.size() - 1).from + ": " + inbox.get(inbox.size() - 1).subject
				+ " / " + inbox.get(inbox.size() - 1).body);

		// Item 1 reports the post; the positive button sends the dialog's default reason.
		action(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !forum.reports.isEmpty());
		// The report names bob's post 171 and carries the default reason with the signature
		// appended.
		assertEquals(new Forum.Report("171", "alice", "This post breaks the forum rules.\n\nSent from my robolectric using OH Campfire"),
				forum.reports.get(0));

		action(2);
		// Item 2 copies the post's text to the clipboard, with a trailing newline.
		assertEquals(BOB_POST + "\n", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// Item 3 opens bob's profile, which is filled in after the server answers.
		action(3);
		DisplayUserInfoActivity profile = follow(DisplayUserInfoActivity.class);
		TextView info = (TextView) shadowOf(profile).getContentView();
		waitFor(() -> info.getText().length() > 0);
		String registered = java.text.DateFormat.getDateInstance().format(forum.users.get("bob").regTime);
		// Posts counts bob's undeleted posts across the forum, the date uses the default date
		// format, and Offline follows because bob has no session.
		assertEquals("bob\nPosts: 13\nRegistered: " + registered + "\nOffline", info.getText().toString());

		// Item 4 opens bob's post in the browser, linked by its id.
		action(4);
		assertEquals(url("ohiogamefishing") + "showthread.php?p=171", shadowOf(thread).getNextStartedActivity().getDataString());
		// on one's own post, opened after bob's, no message to oneself
		quickAction(2, "More");
		// Opened after bob's, the dialog for alice's own post has no send message item.
		assertFalse(java.util.Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems())
				.contains(thread.getString(R.string.ThreadActivity_dlgitem_sendmsg)));
	}

	@Test
	public void replyRules() {
		openThread();
		// A deleted post is hidden from alice, who is not a moderator, so the server's
		// get_quote_post answers Post not found.
		forum.posts.get("171").deleted = true;
		quickAction(3, "Quote");
		CreateTopicActivity quote = follow(CreateTopicActivity.class);
		// The quote is then built from the post as shown, with an uppercase QUOTE tag and no
		// author.
		assertEquals("[QUOTE]" + BOB_POST + "[/QUOTE]\n", content(quote));

		// The server refuses a reply in a closed topic from a non-moderator; the refusal shows as
		// a toast and the editor stays open, so the same screen can send again.
		forum.topics.get("15").closed = true;
		send(quote, "Too late?");
		waitFor(() -> "This topic is closed.".equals(toast()));
		assertFalse(quote.isFinishing());

		forum.topics.get("15").closed = false;
		// With the signature setting set to the tapatalk_singature_1 string, the text is sent
		// without a signature.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(TapPreferenceActivity.SIGNPREFENCE, app.getString(R.string.tapatalk_singature_1)).commit();
		send(quote, "No signature here.");
		waitFor(quote::isFinishing);
		List<Forum.Post> posts = forum.topics.get("15").posts;
		assertEquals("No signature here.", posts.get(posts.size() - 1).text);
	}
}
