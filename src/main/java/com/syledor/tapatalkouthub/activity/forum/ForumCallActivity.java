/*
 * Each subclass calls call() with a method name and parameters; the adapter's engine answers
 * through parseCallBack. That answer is forwarded as action 1 to a main-thread Handler, which
 * closes the progress dialog and picks a branch. Errors arriving as action 13 become toasts. The
 * progress dialog is shared state between showProgress, updateDialog and closeProgress.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.util.CustomTracker;
import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the screens that send one call to the forum at a time (CreateTopicActivity,
 * CreatePmActivity, DisplayUserInfoActivity): holds the forum (the "forumStatus" extra, else the
 * one Tapatalkpro holds), shows the call's progress and errors, shows the forum's result_text when
 * it refuses, and hands any other answer to onAnswer.
 */
public abstract class ForumCallActivity extends Activity implements ForumActivityStatus {
	/**
	 * Progress messages indexed by updateDialog's type, 0 to 3; showProgress always starts at 0.
	 */
	private static final int[] PROGRESS = { R.string.connecting_to_server, R.string.sending_request_to_server,
			R.string.receiving_from_server, R.string.processing };
	protected ForumStatus forumStatus;
	private ForumRootAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private Handler mUIhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
		// The extra wins, so a screen started with its own forum does not depend on the
		// application's current one.
		if (forumStatus == null) forumStatus = ((Tapatalkpro) getApplication()).getForumStatus();
		mAdapter = new ForumRootAdapter(this, forumStatus.getUrl()) {
			public void parseCallBack(List result) {
				// Every answer of the engine is forwarded as action 1 with its result part,
				// element 1 of [methodName, result, ok].
				updateUI(1, result.get(1));
			}
		};
		// Built in onCreate on the main thread, so handleMessage runs there and may touch views
		// and show toasts.
		mUIhandler = new Handler() {
			public void handleMessage(Message msg) {
				closeProgress();
				HashMap data = (HashMap) msg.obj;
				// Only an explicit false counts as a refusal; an answer with no "result" key goes
				// to onAnswer.
				if (msg.what == 1 && Boolean.FALSE.equals(data.get("result"))) {
					Toast.makeText(ForumCallActivity.this, Util.text(data.get("result_text")), Toast.LENGTH_LONG).show();
				} else if (msg.what == 1) {
					onAnswer(data);
				} else if (msg.what == 13) {
					String errorMsg = (String) data.get("errormessage");
					// Fault code 18 keeps the server's own message; any other code is replaced by
					// the text Util.getErrorString builds from the code and method name.
					if (data.containsKey("faultCode") && (Integer) data.get("faultCode") != 18)
						errorMsg = Util.getErrorString(ForumCallActivity.this, (Integer) data.get("faultCode"), (String) data.get("methodName"));
					Toast.makeText(ForumCallActivity.this, errorMsg, Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/** Sends the call; user text goes as bytes. */
	protected void call(String method, Object... params) {
		showProgress();
		// Every call of these screens is sent with tryTwice cleared.
		mAdapter.tryTwice = false;
		// Copied into an ArrayList because Arrays.asList gives a fixed-size list backed by params.
		mAdapter.engine.call(method, new ArrayList(Arrays.asList(params)));
	}

	/** The forum's answer, unless it refused. */
	protected abstract void onAnswer(HashMap answer);

	public ForumStatus getForumStatus() {
		return forumStatus;
	}

	public void updateUI(int actionType, Object data) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;
		mUIhandler.sendMessage(msg);
	}

	public void updateDialog(int type) {
		// type must be 0 to 3; a call before any showProgress does nothing.
		if (mProgressDialog != null) mProgressDialog.setMessage(getString(PROGRESS[type]));
	}

	public void showProgress() {
		// An indeterminate dialog with no title, starting at the first progress message.
		mProgressDialog = ProgressDialog.show(this, null, getString(PROGRESS[0]), true);
	}

	public void closeProgress() {
		if (mProgressDialog != null) mProgressDialog.dismiss();
	}

	public CustomTracker getTracker() {
		return CustomTracker.getInstance();
	}
}
