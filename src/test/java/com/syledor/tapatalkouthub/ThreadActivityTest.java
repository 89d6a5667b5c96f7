/*
 * Robolectric tests of ThreadActivity against the forum that ForumTest serves. Each test opens a
 * forum, then a topic through openThread, which builds the intent a topic row would send and waits
 * until the list holds a post. The tests then click, pick menu items and dialogs, or change the
 * server's state, and wait for the adapter to show the outcome. Rows 0 and 1 of the adapter are
 * not posts: row 0 carries the page buttons and row 1 the banner, so the first post is at position
 * 2. Each openThread replaces the activity field, so the helpers always act on the newest screen.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.FullScreenPictureActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkouthub.bean.PostData;
import com.syledor.tapatalkouthub.bean.Topic;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class ThreadActivityTest extends ForumTest {
	/**
	 * Reassigned by every openThread; text and pageButton go through it, so after a second
	 * openThread they read the new screen.
	 */
	private ThreadActivity activity;

	/** Opens a topic as a topic row does, and waits for its page. */
	private ThreadAdapter openThread(String topicId, int replies) {
		// The record mimics one topic entry of a topic list; the title is bytes because the forum
		// sends its text fields as UTF-8 byte arrays.
		HashMap record = new HashMap();
		record.put("topic_id", topicId);
		record.put("topic_title", "Topic".getBytes());
		Intent intent = new Intent(app, ThreadActivity.class).putExtra("topic_id", topicId).putExtra("topic_title", "Topic")
				.putExtra("reply_count", replies).putExtra("forumid", "1").putExtra("topic", Topic.fromMap(record));
		activity = Robolectric.buildActivity(ThreadActivity.class, intent).setup().get();
		// More than two rows means at least one post has arrived after the page-button and banner
		// rows.
		waitFor(() -> activity.threadList.getAdapter() != null && activity.threadList.getAdapter().getCount() > 2);
		return (ThreadAdapter) activity.threadList.getAdapter();
	}

	private String text(PostData post, int block) {
		// A post's content holds one LinearLayout whose children are its blocks in order; block
		// picks one, and the cast fails if that block is not a TextView, such as a quote box.
		return ((TextView) ((LinearLayout) post.content.getChildAt(0)).getChildAt(block)).getText().toString();
	}

	private View pageButton(ThreadAdapter adapter, int id) {
		// Builds row 0 afresh on each call, so the buttons' enabled state matches the adapter's
		// current page.
		return ((ViewGroup) adapter.getView(0, null, activity.threadList)).findViewById(id);
	}

	@Test
	public void readsPostsWithQuotesPicturesAndLinks() {
		openForum("ohiogamefishing", 1);
		ThreadAdapter adapter = openThread("12", 1);
		// Topic 12 has one reply, so its two posts fit on one page.
		assertEquals("1/1 pages", ((TextView) activity.findViewById(R.id.page_text)).getText().toString());
		// Position 2 is the first post, bob's picture post, and position 3 is the reply that
		// quotes it.
		PostData picture = adapter.getPost(2);
		PostData reply = adapter.getPost(3);
		assertEquals("bob", picture.authorName);
		assertNotNull(picture.replyTime);
		assertEquals("Caught this today:", text(picture, 0));
		assertEquals(1, picture.mImageViews.size());
		// The reply's first block is a quote box whose first child names the quoted author; the
		// reply's own text follows as block 1.
		LinearLayout quote = (LinearLayout) ((LinearLayout) reply.content.getChildAt(0)).getChildAt(0);
		assertEquals("bob:", ((TextView) quote.getChildAt(0)).getText().toString());
		assertEquals("Nice one! What bait? See the bait guide.", text(reply, 1));
		// The full-screen intent needs the picture's local uri, so the click waits until the
		// picture and the author icon both have one.
		waitFor(() -> picture.mBeans.get(0).getLocalIconUri() != null && picture.getLocalIconUri() != null);
		// Runs the tasks posted to the main thread, so the row built next already has the
		// downloaded icon.
		shadowOf(activity.getMainLooper()).idle();
		View row = adapter.getView(2, null, activity.threadList);
		picture.mImageViews.get(0).performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenPictureActivity.class.getName(), full.getComponent().getClassName());
		// For the post's only picture the intent carries picPos 1 and the picture's local uri
		// first in picUri.
		assertEquals(1, full.getIntExtra("picPos", 0));
		assertEquals(picture.mBeans.get(0).getLocalIconUri(), full.getStringArrayListExtra("picUri").get(0));
		assertNotNull(((ImageView) row.findViewById(R.id.post_icon)).getDrawable());
	}

	@Test
	public void pagesThroughButtonsJumpDialogAndRefresh() {
		openForum("ohiogamefishing", 1);
		// 24 replies make 25 posts, which at ten a page give three pages: 1-10, 11-20 and 21-25.
		ThreadAdapter adapter = openThread("11", 24);
		assertEquals(1, adapter.getCurrentPage());
		// On page 1 there is no previous page.
		assertFalse(pageButton(adapter, R.id.prev).isEnabled());
		pageButton(adapter, R.id.next).performClick();
		waitFor(() -> adapter.getCurrentPage() == 2);
		// Page 2 starts with the eleventh post, whose text carries its number.
		assertTrue(text(adapter.getPost(2), 0).startsWith("Catch report number 11"));
		pageButton(adapter, R.id.fast_next).performClick();
		// fast_next lands on the last page, page 3, whose list is the two top rows, posts 21 to
		// 25, and one more row.
		waitFor(() -> adapter.getCurrentPage() == 3 && adapter.getCount() == 2 + 5 + 1);
		assertFalse(pageButton(adapter, R.id.next).isEnabled());
		// opened again, the thread comes back at its last page, from the cache
		ThreadAdapter again = openThread("11", 24);
		assertEquals(3, again.getCurrentPage());
		// Dialog 1 is the page jump; its item 0 is page 1.
		activity.showDialog(1);
		AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(jump).clickOnItem(0);
		waitFor(() -> again.getCurrentPage() == 1);
		// Only the server's copy changes, so the new text can appear only if refresh fetches the
		// page again instead of reading the cache.
		server.forum("ohiogamefishing").posts.get("110").text = "Edited on the forum";
		activity.onOptionsItemSelected(new RoboMenuItem(ThreadActivity.MENU_REFRESH));
		waitFor(() -> again.getPost(2) != null && text(again.getPost(2), 0).equals("Edited on the forum"));
	}

	@Test
	public void pageRulesAndUnreadLanding() {
		storeLogin(1, "alice", "alicepass");
		openForum("ohiogamefishing", 1);
		ThreadAdapter adapter = openThread("11", 24);
		// alice read 12 posts: the page of post 13 opens, on its third post
		assertEquals(2, adapter.getCurrentPage());
		assertEquals(3, adapter.getJumpTo());
		assertEquals(3, adapter.getPageNum());
		// Each label gives a page's range of posts; the last one stops at post 25.
		assertArrayEquals(new String[] { "1-10", "11-20", "21-25" }, adapter.getPageView());
	}

	@Test
	public void timeFollowsTheTwentyFourHourSetting() {
		openForum("ohiogamefishing", 1);
		// With the default format overridden and 24-hour time off, times end in AM or PM.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(TapPreferenceActivity.TIMEFORMATDEFAULT, true)
				.putBoolean(TapPreferenceActivity.TIMEFORMAT, false).commit();
		// The thread is opened again after each setting change, so the post time is formatted
		// under the new setting.
		assertTrue(openThread("16", 0).getPost(2).replyTime.matches("\\d{4}-\\d\\d-\\d\\d \\d{1,2}:\\d\\d [AP]M"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(TapPreferenceActivity.TIMEFORMAT, true).commit();
		assertTrue(openThread("16", 0).getPost(2).replyTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
	}

	@Test
	public void sharesAndOpensTopicAndPostInBrowser() {
		openForum("ohiogamefishing", 1);
		openThread("12", 1);
		activity.onOptionsItemSelected(new RoboMenuItem(ThreadActivity.MENU_SHARE));
		// The started activity is a chooser; the share intent itself is in its EXTRA_INTENT.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The topic link and the title, joined by CRLF.
		assertEquals(url("ohiogamefishing") + "showthread.php?t=12\r\nTopic", share.getStringExtra(Intent.EXTRA_TEXT));
		activity.onOptionsItemSelected(new RoboMenuItem(ThreadActivity.MENU_BROWSER));
		assertEquals(url("ohiogamefishing") + "showthread.php?t=12", shadowOf(activity).getNextStartedActivity().getDataString());
		// Focusing position 3, the reply, makes the share link point at that post (id 141) instead
		// of at the topic.
		activity.mFocusItemPosition = 3;
		activity.actionShare();
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(url("ohiogamefishing") + "showthread.php?p=141\r\nTopic", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadsAnAttachmentThenOpensIt() throws Exception {
		openForum("ohiogamefishing", 1);
		ThreadAdapter adapter = openThread("13", 1);
		// Each attachment row has its download button at child 2 and its view button at child 3;
		// the view button shows once the file is saved.
		ViewGroup row = (ViewGroup) adapter.getPost(2).attach.getChildAt(0);
		row.getChildAt(2).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		Button view = (Button) row.getChildAt(3);
		waitFor(() -> view.getVisibility() == View.VISIBLE);
		// Once the download ends, the progress dialog's positive button is enabled, and clicking
		// it opens the saved file.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertTrue(open.getData().getPath().endsWith("manual.txt"));
		assertEquals(247, new java.io.File(open.getData().getPath()).length());
		// a name without a dot, listed without a size, from a server that sends no length and no type
		HttpServer noLength = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		noLength.createContext("/", x -> {
			// A length of 0 makes HttpServer send the body chunked, with no Content-Length, and no
			// Content-Type is set.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("no length".getBytes());
			x.close();
		});
		noLength.start();
		// Reuses adapter.currentAttach as the record and overrides its name and size, from which
		// the save path and the progress are built.
		ThreadAdapter.AttachmentInfo notes = adapter.currentAttach;
		notes.name = "notes";
		notes.size = 0;
		// Hidden again so the wait below passes only when this second download finishes.
		notes.viewButton.setVisibility(View.GONE);
		activity.downFile("http://localhost:" + noLength.getAddress().getPort() + "/notes", notes);
		waitFor(() -> notes.viewButton.getVisibility() == View.VISIBLE);
		noLength.stop(0);
		// A name without a dot is saved under the bare name.
		assertTrue(notes.localUri.endsWith("/notes"));
		assertEquals("no length", new String(Files.readAllBytes(Paths.get(notes.localUri))));
	}

	@Test
	public void bannerBackAndNoAd() {
		openForum("ohiogamefishing", 1);
		ThreadAdapter adapter = openThread("12", 1);
		// Row 1 is the banner row.
		WebView banner = adapter.getView(1, null, activity.threadList).findViewById(R.id.webview_banner);
		// The banner loads the banner_url string with DEVICE appended.
		waitFor(() -> (getString(R.string.banner_url) + DEVICE).equals(((ShadowWebView) shadowOf(banner)).getLastLoadedUrl()));
		// The ad view stays disabled, since no ad ever arrives.
		assertFalse(activity.findViewById(R.id.ad).isEnabled());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// Back finishes the screen with RESULT_OK and passes the topic id back to the screen that
		// opened the thread.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("12", shadowOf(activity).getResultIntent().getStringExtra("com.syledor.tapatalkouthub.apk.topicid"));
	}

	private String getString(int id) {
		return app.getString(id);
	}
}
