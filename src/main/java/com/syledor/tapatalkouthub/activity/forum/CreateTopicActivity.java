/*
 * Chooses its mode once from the "modifytype" extra and fills the fields from the thread's extras.
 * On Send it builds either a save_raw_post call for the post id or a reply_post call for the forum
 * and topic ids. ForumCallActivity runs the call and reports errors, and onAnswer ends the screen.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syledor.tapatalkouthub.activity.R;

import java.util.HashMap;

/**
 * Writes a reply to a topic (modifytype 2: reply_post, with the signature the settings give
 * appended) or edits a post (modifytype 5: save_raw_post). Subject and text come filled from the
 * thread (posttitle; quotecontent for a quote, postcontent for an edit). When the forum takes it,
 * the screen returns RESULT_OK so the thread reloads.
 */
public class CreateTopicActivity extends ForumCallActivity {
	private EditText mSubject;
	private EditText mContent;
	private int mModifyType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writing);
		findViewById(R.id.pm_to).setVisibility(View.GONE);
		// A missing extra means 2, a reply. Only 5 switches to editing; any other value is also
		// treated as a reply.
		mModifyType = getIntent().getIntExtra("modifytype", 2);
		mSubject = (EditText) findViewById(R.id.subject);
		mContent = (EditText) findViewById(R.id.content);
		mSubject.setText(getIntent().getStringExtra("posttitle"));
		// An edit starts from the post's own text, a reply from the quoted text.
		mContent.setText(getIntent().getStringExtra(mModifyType == 5 ? "postcontent" : "quotecontent"));
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = mContent.getText().toString();
				byte[] subject = mSubject.getText().toString().getBytes();
				if (mModifyType == 5) {
					call("save_raw_post", getIntent().getStringExtra("postid"), subject, text.getBytes());
				} else {
					String singature = TapPreferenceActivity.getSingature(CreateTopicActivity.this);
					// The signature is added only to replies, after a blank line: text "Hi" with
					// signature "Sam" sends "Hi\n\nSam". A null or empty signature leaves the text
					// as typed.
					if (singature != null && singature.length() > 0) text = text + "\n\n" + singature;
					call("reply_post", getIntent().getStringExtra("forumid"), getIntent().getStringExtra("topicid"), subject, text.getBytes());
				}
			}
		});
	}

	protected void onAnswer(HashMap answer) {
		// Reached only for an answer whose result is not false.
		setResult(RESULT_OK);
		finish();
	}
}
