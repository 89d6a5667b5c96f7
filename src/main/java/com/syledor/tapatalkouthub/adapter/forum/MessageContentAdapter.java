package com.syledor.tapatalkouthub.adapter.forum;

import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.bean.PostData;
import com.syledor.tapatalkouthub.util.Util;

import java.util.HashMap;

// TODO skeleton (issue 5)
public class MessageContentAdapter {
	public MessageContentAdapter(ThreadActivity activity, ThreadAdapter adapter, ForumStatus forumStatus, Util.BitMapLoader bmLoader) {
	}

	public void getThreadView(PostData pData, HashMap post, Object[] attachments, int position) {
	}
}
