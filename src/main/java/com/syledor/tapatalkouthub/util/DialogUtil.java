package com.syledor.tapatalkouthub.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.bean.Topic;

/** Dialogs shared by the forum screens: the call's progress and the moderation dialogs. */
public class DialogUtil {

	/** Shows how far a forum call is: 0 connecting, 1 sending, 2 receiving, 3 processing. */
	public static void updateProgressDialog(ProgressDialog dialog, int type, Activity activity) {
		if (dialog == null) return;
		int[] messages = { R.string.connecting_to_server, R.string.sending_request_to_server,
				R.string.receiving_from_server, R.string.processing };
		if (type >= 0 && type < messages.length) dialog.setMessage(activity.getString(messages[type]));
	}

	// TODO(issue 7): moderation dialogs
	public static Dialog getModerateDialog(Activity activity, ForumStatus forumStatus, ForumRootAdapter adapter, Topic topic) {
		return null;
	}

	public static Dialog getDeleteDialog(Activity activity, Topic topic, ForumRootAdapter adapter) {
		return null;
	}

	public static Dialog getBanDialog(Activity activity, String userName, ForumRootAdapter adapter) {
		return null;
	}

	public static Dialog getLoginModDialog(Activity activity, ForumStatus forumStatus, ForumRootAdapter adapter) {
		return null;
	}

	public static Dialog getDeleteAllPostDialog(Activity activity, String userName) {
		return null;
	}
}
