/*
 * Base holder for items with a picture; its fields are plain state that loaders and views set and
 * read through the accessors.
 */
package com.syledor.tapatalkouthub.bean;

import android.graphics.Bitmap;

/**
 * Something shown with a picture fetched from the forum: the picture's local file once
 * downloaded, the decoded bitmap, and an extra marking a picture that opens full screen.
 */
public class BaseBean {
	private String localIconUri;
	private Bitmap icon;
	private Object extra;
	private int size;

	public String getLocalIconUri() { return localIconUri; }
	public void setLocalIconUri(String uri) { this.localIconUri = uri; }
	public Bitmap getIcon() { return icon; }
	public void setIcon(Bitmap icon) { this.icon = icon; }
	public Object getExtra() { return extra; }
	public void setExtra(Object extra) { this.extra = extra; }
	public int getSize() { return size; }
}
