/*
 * Fills the recipient from the "pmto" extra and, on Send, sends create_message with the recipient,
 * subject and text. The base class shows progress and refusals; an accepted answer shows a toast
 * and closes the screen.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syledor.tapatalkouthub.activity.R;

import java.util.HashMap;

/** Writes a private message (create_message) to the member the "pmto" extra names. */
public class CreatePmActivity extends ForumCallActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writing);
		final EditText to = (EditText) findViewById(R.id.pm_to);
		final EditText subject = (EditText) findViewById(R.id.subject);
		final EditText content = (EditText) findViewById(R.id.content);
		to.setText(getIntent().getStringExtra("pmto"));
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The recipient goes as a one-element array of its bytes. Subject and text follow
				// as bytes in the platform's default charset.
				call("create_message", new Object[] { to.getText().toString().getBytes() },
						subject.getText().toString().getBytes(), content.getText().toString().getBytes());
			}
		});
	}

	/**
	 * Runs only when the answer's result is not false, so a refusal keeps the screen open with its
	 * text.
	 */
	protected void onAnswer(HashMap answer) {
		Toast.makeText(this, getString(R.string.pm_sent), Toast.LENGTH_LONG).show();
		finish();
	}
}
