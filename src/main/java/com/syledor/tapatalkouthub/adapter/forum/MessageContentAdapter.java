/*
 * Builds a thread row's data from one post map. getThreadView copies the flags and time, then
 * fills the content layout through addContent. addContent splits quotes and pictures, recursing
 * into quotes, and hands the plain text to addText, which strips link tags and turns b, i and u
 * tags into spans. Pictures and the avatar go to the shared BitMapLoader, with the session cookie
 * only for the forum's own host. Attachments become rows whose buttons call back into
 * ThreadActivity.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter.AttachmentInfo;
import com.syledor.tapatalkouthub.bean.BaseBean;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.bean.PostData;
import com.syledor.tapatalkouthub.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a post record of the forum into the PostData a thread row shows: its fields, its content
 * built from the BBCode (quotes, pictures, links, bold, italic, underline) and its attachments with
 * download and view buttons. Pictures and the avatar are queued on the thread's BitMapLoader.
 */
public class MessageContentAdapter {
	/**
	 * Case-insensitive and across lines; group 1 is the optional name after "=", group 2 the body
	 * up to the first closing tag.
	 */
	private static final Pattern QUOTE = Pattern.compile("(?is)\\[quote(?:=([^\\]]*))?\\](.*?)\\[/quote\\]");
	private static final Pattern IMG = Pattern.compile("(?is)\\[img\\](.*?)\\[/img\\]");
	/**
	 * Group 1 is the optional target and group 2 the link text; addText keeps only group 2.
	 */
	private static final Pattern URL = Pattern.compile("(?is)\\[url(?:=([^\\]]*))?\\](.*?)\\[/url\\]");
	/**
	 * The back-reference makes the closing tag use the same letter as the opening one, so [b]x[/i]
	 * does not match.
	 */
	private static final Pattern STYLE = Pattern.compile("(?is)\\[([biu])\\](.*?)\\[/\\1\\]");
	private ThreadActivity mContext;
	private ThreadAdapter mAdapter;
	private ForumStatus forumStatus;
	private Util.BitMapLoader bmLoader;
	/**
	 * A value of 0 or less keeps the TextView's default size.
	 */
	private int fontSize;

	public MessageContentAdapter(ThreadActivity activity, ThreadAdapter adapter, ForumStatus forumStatus, Util.BitMapLoader bmLoader) {
		mContext = activity;
		mAdapter = adapter;
		this.forumStatus = forumStatus;
		this.bmLoader = bmLoader;
		fontSize = TapPreferenceActivity.getFontSize(activity);
	}

	/**
	 * Fills pData in place; position is not read here.
	 */
	public void getThreadView(PostData pData, HashMap post, Object[] attachments, int position) {
		pData.postId = (String) post.get("post_id");
		pData.authorName = Util.text(post.get("post_author_name"));
		pData.post_content = Util.text(post.get("post_content"));
		pData.isOnline = Boolean.TRUE.equals(post.get("is_online"));
		pData.canEdit = Boolean.TRUE.equals(post.get("can_edit"));
		pData.canDelete = Boolean.TRUE.equals(post.get("can_delete"));
		pData.isDeleted = Boolean.TRUE.equals(post.get("is_deleted"));
		pData.canApprove = Boolean.TRUE.equals(post.get("can_approve"));
		// Approved unless the post says false, so a missing flag counts as approved.
		pData.isApprove = !Boolean.FALSE.equals(post.get("is_approved"));
		pData.canBan = Boolean.TRUE.equals(post.get("can_ban"));
		pData.isBan = Boolean.TRUE.equals(post.get("is_ban"));
		// The time is set only when the forum sent a Date; otherwise replyTime keeps its previous
		// value.
		if (post.get("post_time") instanceof Date) {
			String format = TapPreferenceActivity.is24TimeFormat(mContext) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd h:mm a";
			pData.replyTime = new SimpleDateFormat(format).format((Date) post.get("post_time"));
		}
		String icon = Util.text(post.get("icon_url"));
		// The avatar is loaded only when an icon URL is present.
		if (icon != null && icon.length() > 0) bmLoader.add(icon, pData, cookieFor(icon));

		pData.content = new LinearLayout(mContext);
		pData.content.setOrientation(LinearLayout.VERTICAL);
		// A post without content gets an empty block.
		addContent(pData, pData.content, pData.post_content == null ? "" : pData.post_content);

		pData.attach = new LinearLayout(mContext);
		pData.attach.setOrientation(LinearLayout.VERTICAL);
		if (attachments != null) {
			for (Object attachment : attachments) addAttachment(pData.attach, (HashMap) attachment);
		}
	}

	/** Adds the text's blocks: quotes as indented blocks, pictures as images, the rest as text. */
	private void addContent(PostData pData, LinearLayout parent, String text) {
		LinearLayout block = new LinearLayout(mContext);
		block.setOrientation(LinearLayout.VERTICAL);
		parent.addView(block);
		Matcher quote = QUOTE.matcher(text);
		Matcher img = IMG.matcher(text);
		int at = 0;
		// Each pass takes the earlier of the next quote and the next picture. Example:
		// "a[img]u[/img]b" adds text "a", picture u and text "b".
		while (at < text.length()) {
			// find(at) resets each matcher and searches from at, so both matchers restart from the
			// same point on every pass.
			boolean q = quote.find(at);
			boolean i = img.find(at);
			if (!q && !i) break;
			Matcher next = q && (!i || quote.start() < img.start()) ? quote : img;
			addText(block, text.substring(at, next.start()));
			if (next == quote) {
				LinearLayout quoted = new LinearLayout(mContext);
				quoted.setOrientation(LinearLayout.VERTICAL);
				// Quotes are indented and shaded so they stand apart from the post's text.
				quoted.setPadding(20, 4, 4, 4);
				quoted.setBackgroundColor(Color.rgb(227, 230, 235));
				// A named quote gets a "name:" line before its body.
				if (quote.group(1) != null) addText(quoted, quote.group(1) + ":");
				// The body is parsed again, so pictures and quotes inside it are laid out too.
				addContent(pData, quoted, quote.group(2));
				block.addView(quoted);
			} else {
				addPicture(pData, block, img.group(1).trim());
			}
			// The next search starts after the whole matched tag.
			at = next.end();
		}
		// The text after the last tag, or all of it when there were none.
		addText(block, text.substring(at));
	}

	private void addText(LinearLayout block, String text) {
		// [url=x]text[/url] becomes "text" and [url]x[/url] becomes "x". Text that is empty after
		// trimming adds no view.
		text = URL.matcher(text).replaceAll("$2").trim();
		if (text.length() == 0) return;
		TextView tv = new TextView(mContext);
		if (fontSize > 0) tv.setTextSize(fontSize);
		// Tags are removed and each span records where its text lands in the result. Example: "x
		// [b]y[/b] z" gives "x y z" with bold over index 2 to 3.
		if (STYLE.matcher(text).find()) {
			StringBuilder plain = new StringBuilder();
			ArrayList<Object[]> spans = new ArrayList<Object[]>();
			Matcher m = STYLE.matcher(text);
			int at = 0;
			while (m.find()) {
				plain.append(text, at, m.start());
				// The letter is lowercased because the pattern matches [B] as well as [b].
				spans.add(new Object[] { m.group(1).toLowerCase(), plain.length(), plain.length() + m.group(2).length() });
				// The matched text is appended as it stands; tags inside it are not parsed again.
				plain.append(m.group(2));
				at = m.end();
			}
			plain.append(text.substring(at));
			SpannableString styled = new SpannableString(plain.toString());
			for (Object[] span : spans) {
				Object style = span[0].equals("b") ? new StyleSpan(Typeface.BOLD)
						: span[0].equals("i") ? new StyleSpan(Typeface.ITALIC) : new UnderlineSpan();
				styled.setSpan(style, (Integer) span[1], (Integer) span[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tv.setText(styled, TextView.BufferType.SPANNABLE);
		} else {
			tv.setText(text);
		}
		block.addView(tv);
	}

	/**
	 * The image, its progress bar and its bean are added to pData's three lists at the same index,
	 * and the bean carries the URL for the loader.
	 */
	private void addPicture(PostData pData, LinearLayout block, String url) {
		ImageView iv = new ImageView(mContext);
		ProgressBar pb = new ProgressBar(mContext);
		BaseBean bean = new BaseBean();
		bean.setExtra(url);
		block.addView(iv);
		block.addView(pb);
		pData.mImageViews.add(iv);
		pData.mBeans.add(bean);
		pData.mProgresses.add(pb);
		bmLoader.add(url, bean, cookieFor(url));
	}

	private void addAttachment(LinearLayout attach, HashMap map) {
		final AttachmentInfo info = new AttachmentInfo();
		final String url = Util.text(map.get("url"));
		info.name = Util.text(map.get("filename"));
		info.contentType = Util.text(map.get("content_type"));
		// A missing size shows as 0.
		info.size = map.get("filesize") == null ? 0 : ((Number) map.get("filesize")).longValue();
		LinearLayout row = new LinearLayout(mContext);
		info.iconView = new ImageView(mContext);
		info.iconView.setImageResource(R.drawable.default_avatar);
		TextView name = new TextView(mContext);
		// The size is shown in bytes, e.g. "a.zip (2048 B)".
		name.setText(info.name + " (" + info.size + " B)");
		info.downloadButton = new Button(mContext);
		info.downloadButton.setText(R.string.attachment_download);
		info.downloadButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The attachment is recorded on the thread adapter before the download starts.
				mAdapter.currentAttach = info;
				mContext.downFile(url, info);
			}
		});
		info.viewButton = new Button(mContext);
		info.viewButton.setText(R.string.attachment_view);
		// The view button starts hidden.
		info.viewButton.setVisibility(View.GONE);
		info.viewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A scanned URI is opened as it is; otherwise the local file is opened with the
				// attachment's MIME type.
				if (info.scanUri != null) intent.setData(info.scanUri);
				else intent.setDataAndType(Uri.fromFile(new File(info.localUri)), info.mimeType);
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					// Any failure to start a viewer, such as no app for the type, shows this toast
					// instead of crashing.
					Toast.makeText(mContext, mContext.getString(R.string.download_no_application_title), Toast.LENGTH_LONG).show();
				}
			}
		});
		row.addView(info.iconView);
		row.addView(name);
		row.addView(info.downloadButton);
		row.addView(info.viewButton);
		attach.addView(row);
	}

	/** The forum's session cookie goes only to the forum's own host. */
	private String cookieFor(String url) {
		// Hosts are compared case-insensitively; for any other host the loader gets null.
		return ThreadActivity.getHost(forumStatus.getUrl()).equalsIgnoreCase(ThreadActivity.getHost(url)) ? forumStatus.getCookie() : null;
	}
}
