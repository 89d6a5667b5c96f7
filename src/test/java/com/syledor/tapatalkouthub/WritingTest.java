package com.syledor.tapatalkouthub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.CreatePmActivity;
import com.syledor.tapatalkouthub.activity.forum.CreateTopicActivity;
import com.syledor.tapatalkouthub.activity.forum.DisplayUserInfoActivity;

import forum.Forum;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WritingTest extends ForumTest {
	private Forum forum;

	private void login(String user, String password) {
		storeLogin(1, user, password);
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity.TABPREF, "Forums").commit();
		openForum("ohiogamefishing", 1);
		forum = server.forum("ohiogamefishing");
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent.setClass(app, c)).setup().get();
	}

	private void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.content)).setText(text);
		a.findViewById(R.id.send).performClick();
	}

	@Test
	public void replyDirect() {
		login("alice", "alicepass");
		CreateTopicActivity a = start(CreateTopicActivity.class, new Intent().putExtra("modifytype", 2)
				.putExtra("topicid", "15").putExtra("forumid", "1").putExtra("posttitle", "Best line for bass"));
		send(a, "Mono for me.");
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Forum.Post p = forum.topics.get("15").posts.get(2);
		assertEquals("alice", p.author);
		assertTrue(p.text, p.text.startsWith("Mono for me.\n\nSent from my "));
	}

	@Test
	public void pmAndProfile() {
		login("alice", "alicepass");
		CreatePmActivity pm = start(CreatePmActivity.class, new Intent().putExtra("pmto", "bob"));
		((EditText) pm.findViewById(R.id.subject)).setText("Trip");
		send(pm, "Saturday?");
		waitFor(pm::isFinishing);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		assertEquals("Saturday?", forum.users.get("bob").inbox.get(forum.users.get("bob").inbox.size() - 1).body);
		DisplayUserInfoActivity u = start(DisplayUserInfoActivity.class, new Intent().putExtra("iconusername", "bob"));
		TextView info = (TextView) shadowOf(u).getContentView();
		waitFor(() -> info.getText().length() > 0);
		assertEquals("", info.getText().toString());
	}
}
