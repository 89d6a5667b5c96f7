/*
 * Builds the dialogs the forum screens use to moderate topics and members and to log in from a
 * thread. Every action button follows the same order: show the adapter's progress, then start the
 * forum call on that adapter, whose answer comes back later through the adapter's own callback.
 * Where the screen has no adapter for the call, the private DialogCall is built as a one-shot
 * adapter that makes a single call and reports the result as a toast. The moderate dialog opens
 * the delete dialog through the activity's managed dialog id, so the activity must build that
 * dialog under the same id.
 */
package com.syledor.tapatalkouthub.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.ForumActivityStatus;
import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.bean.Topic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Dialogs shared by the forum screens: the call's progress and the moderation dialogs. */
public class DialogUtil {

	/** Shows how far a forum call is: 0 connecting, 1 sending, 2 receiving, 3 processing. */
	public static void updateProgressDialog(ProgressDialog dialog, int type, Activity activity) {
		// A null dialog is ignored, and a type outside 0 to 3 leaves the current message
		// unchanged; type 2, for example, selects the third string.
		if (dialog == null) return;
		int[] messages = { R.string.connecting_to_server, R.string.sending_request_to_server,
				R.string.receiving_from_server, R.string.processing };
		if (type >= 0 && type < messages.length) dialog.setMessage(activity.getString(messages[type]));
	}

	/**
	 * The topic actions its flags allow. Stick sets the stuck state before the call, as the answer's
	 * toast reads it; the answers to close and approve toggle the state themselves. Delete asks for
	 * a reason in dialog 27.
	 */
	public static Dialog getModerateDialog(final Activity activity, ForumStatus forumStatus, final ForumRootAdapter adapter, final Topic topic) {
		// The string resource ids serve both as the list labels and as the action codes read back
		// in onClick, so each label must stand for exactly one action.
		final ArrayList<Integer> actions = new ArrayList<Integer>();
		// Each pair offers the opposite of the topic's current state; a sticked topic, for
		// example, is offered unstick.
		if (topic.isCanStick()) actions.add(topic.isSticked() ? R.string.moderate_unstick : R.string.moderate_stick);
		if (topic.isCanClose()) actions.add(topic.isClosed() ? R.string.moderate_open : R.string.moderate_close);
		if (topic.isCanDelete()) actions.add(topic.isDeleted() ? R.string.ThreadActivity_dlgitem_undelete : R.string.ThreadActivity_dlgitem_delete);
		if (topic.isCanApprove()) actions.add(topic.isApproved() ? R.string.ThreadActivity_dlgitem_unapprove : R.string.ThreadActivity_dlgitem_approve);
		// When no flag allows anything, the list is empty and the dialog shows only its title.
		String[] items = new String[actions.size()];
		for (int i = 0; i < items.length; i++) items[i] = activity.getString(actions.get(i));
		return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.ThreadActivity_menu_moderate)).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the same list the labels were built from, so a tapped
						// position maps straight back to its resource id.
						int action = actions.get(which);
						if (action == R.string.ThreadActivity_dlgitem_delete) {
							// Removing the managed dialog first makes the activity create it
							// afresh rather than reuse an earlier instance, so the reason prompt
							// belongs to the current topic.
							activity.removeDialog(27);
							activity.showDialog(27);
							return;
						}
						// Every branch below this point starts from a shown progress; only delete
						// returns before it.
						adapter.mStatus.showProgress();
						if (action == R.string.moderate_stick || action == R.string.moderate_unstick) {
							topic.setSticked(action == R.string.moderate_stick);
							adapter.stickTopic(topic.getId(), topic.isSticked());
						} else if (action == R.string.moderate_close || action == R.string.moderate_open) {
							adapter.closeTopic(topic.getId(), action == R.string.moderate_close);
						} else if (action == R.string.ThreadActivity_dlgitem_undelete) {
							adapter.undeleteTopic(topic.getId());
						} else {
							// The remaining choices are approve and unapprove, because delete
							// returned earlier and undelete is handled above.
							adapter.approveTopic(topic.getId(), action == R.string.ThreadActivity_dlgitem_approve);
						}
					}
				}).create();
	}

	/** Asks the reason for deleting the topic, then deletes it. */
	public static Dialog getDeleteDialog(Activity activity, final Topic topic, final ForumRootAdapter adapter) {
		// The cast and getChildAt(0) rely on the deletetopic layout having a LinearLayout root
		// whose first child is the reason field.
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.deletetopic, null);
		final EditText reason = (EditText) view.getChildAt(0);
		return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.delete_reason_dialog_title)).setView(view)
				.setPositiveButton(activity.getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						adapter.mStatus.showProgress();
						// The reason is read when the button is tapped, not when the dialog is
						// built; an empty field sends an empty reason.
						adapter.deleteTopic(topic.getId(), reason.getText().toString());
					}
				}).setNegativeButton(activity.getString(R.string.dlg_negative_button), null).create();
	}

	/** Asks the reason for banning the member, then bans them; cancel closes the progress dialog 28 opened. */
	public static Dialog getBanDialog(Activity activity, final String userName, final ForumRootAdapter adapter) {
		// Reuses the delete dialog's layout for the reason field.
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.deletetopic, null);
		final EditText reason = (EditText) view.getChildAt(0);
		// The member name follows the header after a space; because the dialog is not cancelable,
		// back and outside taps leave it open, and only the two buttons end it.
		return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.ban_dialog_header) + " " + userName).setView(view)
				.setCancelable(false).setPositiveButton(activity.getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						adapter.mStatus.showProgress();
						adapter.banUser(userName, reason.getText().toString());
					}
				}).setNegativeButton(activity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						adapter.mStatus.closeProgress();
					}
				}).create();
	}

	/** Logs in from a thread (to moderate it): name and password, then the forum's login. */
	public static Dialog getLoginModDialog(final Activity activity, final ForumStatus forumStatus, ForumRootAdapter adapter) {
		// textentry is read by position, with child 1 as the name field and child 3 as the
		// password field, so reordering that layout breaks the login.
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.textentry, null);
		final EditText user = (EditText) view.getChildAt(1);
		final EditText password = (EditText) view.getChildAt(3);
		// Only the name is prefilled from the forum state; the password field starts empty.
		user.setText(forumStatus.getUser());
		return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.dialog_mod_title)).setView(view)
				.setPositiveButton(activity.getString(R.string.forumnavigateactivity_menu_login), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Both values are stored in forumStatus before the call, which then reads
						// them back from there.
						forumStatus.setUser(user.getText().toString());
						forumStatus.setPassword(password.getText().toString());
						// The name goes as bytes in the platform's default charset. done is null,
						// so a successful login shows no toast and only changes the login state in
						// parseCallBack.
						new DialogCall(activity, forumStatus.getUrl(), null, "login", forumStatus.getUser().getBytes(), forumStatus.getPassWord());
					}
				}).setNegativeButton(activity.getString(R.string.dlg_negative_button), null).create();
	}

	/** Asks to delete all posts of the member: the forum does it by banning them in mode 2. */
	public static Dialog getDeleteAllPostDialog(final Activity activity, final String userName) {
		return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.moderate_deleteall_title))
				.setMessage(activity.getString(R.string.moderate_deleteall_msg, userName))
				.setPositiveButton(activity.getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The cast requires the activity to implement ForumActivityStatus. The
						// parameters are the name as bytes, the fixed 2 and an empty reason; on
						// success the toast shows the done text with the name filled in.
						new DialogCall(activity, ((ForumActivityStatus) activity).getForumStatus().getUrl(),
								activity.getString(R.string.moderate_deleteall_done, userName), "m_ban_user", userName.getBytes(), 2, "".getBytes());
					}
				}).setNegativeButton(activity.getString(R.string.dlg_negative_button), null).create();
	}

	/**
	 * One forum call of a dialog that has no adapter for it: shows the progress, then the answer
	 * (the given text, or the forum's refusal); a login's answer also sets the login state.
	 */
	private static class DialogCall extends ForumRootAdapter {
		/**
		 * Text shown when the call succeeds; null shows nothing on success.
		 */
		private final String done;

		DialogCall(Activity activity, String url, String done, String method, Object... params) {
			super(activity, url);
			this.done = done;
			// The engine reads tryTwice when call() starts, so it must be set before engine.call
			// for this single attempt to apply.
			tryTwice = false;
			// Progress opens in the constructor, so a button starts the whole call just by
			// constructing this object.
			mStatus.showProgress();
			// The varargs become the call's parameter list in the order they were given.
			engine.call(method, new ArrayList(Arrays.asList(params)));
		}

		/**
		 * Reads the answer list [method, result, ok], taking index 1 as the forum's struct.
		 */
		public void parseCallBack(List result) {
			mStatus.closeProgress();
			HashMap ret = (HashMap) result.get(1);
			// Anything other than Boolean TRUE, including a missing key, counts as a refusal;
			// can_moderate below follows the same rule.
			boolean ok = Boolean.TRUE.equals(ret.get("result"));
			if (ok && result.get(0).equals("login")) {
				forumStatus.setLogin(true);
				forumStatus.setCanModerate(Boolean.TRUE.equals(ret.get("can_moderate")));
			}
			// On a refusal the forum's result_text is shown, decoded as UTF-8 when it arrives as
			// bytes; if the forum sends no text, no toast appears.
			String text = ok ? done : Util.text(ret.get("result_text"));
			if (text != null) Toast.makeText(baseContext, text, Toast.LENGTH_LONG).show();
		}
	}
}
