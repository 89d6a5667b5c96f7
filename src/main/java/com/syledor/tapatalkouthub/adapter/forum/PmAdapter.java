/*
 * Lists the forum account's private inbox and shows one message at a time. load first asks
 * get_box_info when the status has no inbox id yet; parseCallBack then stores the inbox and sent
 * box ids in the shared ForumStatus and requests get_box, so the id lookup runs once per status.
 * openItem remembers the chosen message map and asks get_message. When that answer arrives, the
 * same map is marked and the list redrawn. Every answer comes through parseCallBack, told apart by
 * the method name in the result's first element.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The inbox's messages (get_box; the inbox and sent box ids come from get_box_info once and are
 * kept in the forum's status), unread ones in bold. A message opens its text (get_message) in a
 * dialog, which makes it read.
 */
public class PmAdapter extends ForumRootAdapter {
	/**
	 * The message maps of the last get_box answer; empty until then, so getCount is 0.
	 */
	private Object[] mMessages = new Object[0];
	/**
	 * The message map openItem asked for; the get_message answer changes this map in place, so the
	 * list row sees the new state.
	 */
	private HashMap mOpened;

	public PmAdapter(Activity c) {
		super(c, ((Tapatalkpro) c.getApplication()).getForumStatus().getUrl());
	}

	public void load() {
		mStatus.showProgress();
		if (forumStatus.getInboxId() == null) {
			engine.call("get_box_info", new ArrayList());
		} else {
			getBox();
		}
	}

	private void getBox() {
		ArrayList para = new ArrayList();
		para.add(forumStatus.getInboxId());
		// The range is inclusive, 0 to 49: at most the first 50 messages of the inbox.
		para.add(0);
		para.add(49);
		engine.call("get_box", para);
	}

	public void openItem(int position) {
		mOpened = (HashMap) mMessages[position];
		ArrayList para = new ArrayList();
		para.add(mOpened.get("msg_id"));
		para.add(forumStatus.getInboxId());
		mStatus.showProgress();
		engine.call("get_message", para);
	}

	public void parseCallBack(List result) {
		String method = (String) result.get(0);
		HashMap map = (HashMap) result.get(1);
		if (method.equals("get_box_info")) {
			for (Object o : (Object[]) map.get("list")) {
				HashMap box = (HashMap) o;
				if ("INBOX".equals(box.get("box_type"))) forumStatus.setInboxId((String) box.get("box_id"));
				if ("SENT".equals(box.get("box_type"))) forumStatus.setOutboxId((String) box.get("box_id"));
			}
			// Progress stays shown here; it closes only after the get_box answer that follows.
			getBox();
			return;
		}
		mStatus.closeProgress();
		if (method.equals("get_box")) {
			mMessages = (Object[]) map.get("list");
		} else {
			// Any state other than 1 drops the bold face in getView.
			mOpened.put("msg_state", 2);
			new AlertDialog.Builder(baseContext).setTitle(Util.text(map.get("msg_subject")))
					.setMessage(Util.text(map.get("text_body"))).setPositiveButton(R.string.Okay, null).show();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return mMessages.length;
	}

	public Object getItem(int position) {
		return mMessages[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap msg = (HashMap) mMessages[position];
		View view = TopicAdapter.twoLines(baseContext, convertView, parent, Util.text(msg.get("msg_subject")),
				Util.text(msg.get("msg_from")));
		// Only the Integer 1 counts as unread; the typeface is set both ways because rows are
		// reused.
		boolean unread = Integer.valueOf(1).equals(msg.get("msg_state"));
		((TextView) view.findViewById(android.R.id.text1)).setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}
}
