/*
 * Gathers static helpers built around a cache directory on external storage. Objects are
 * serialized to and from relative paths under it, and remote pictures are downloaded into
 * session/pics under the MD5 of their URL. Downloads of one URL are serialized through a per-URL
 * lock map that lockReset empties. BitMapLoader runs a queued batch on one background thread and
 * signals each finished picture through a semaphore. The remaining helpers build topic and post
 * web addresses by forum type and turn answer values into text.
 */
package com.syledor.tapatalkouthub.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.bean.BaseBean;
import com.syledor.tapatalkouthub.bean.ForumStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers: the cache on external storage ("session/..." is emptied at each start,
 * "longterm/..." is kept), pictures fetched from the forum into local files, and the forum's web
 * addresses and error texts.
 */
public class Util {
	/**
	 * Maps each URL to the object that serializes its downloads; entries leave the map only
	 * through lockReset.
	 */
	private static final HashMap<String, Object> downloadLocks = new HashMap<String, Object>();

	private static File cacheRoot() {
		return new File(Environment.getExternalStorageDirectory(), "tapatalkouthub/cache");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// Children are deleted depth first because a directory must be empty before it can be
		// deleted; a plain file lists null children and is deleted directly.
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	/** Empties the session cache. */
	public static void cleanCache() {
		delete(new File(cacheRoot(), "session"));
	}

	/**
	 * path is relative to the cache root, for example "longterm/x".
	 */
	public static void cleanCache(String path) {
		delete(new File(cacheRoot(), path));
	}

	public static void createCacheDir() {
		new File(cacheRoot(), "session").mkdirs();
		new File(cacheRoot(), "longterm").mkdirs();
	}

	public static void createCacheSessionDir(String name) {
		new File(cacheRoot(), "session/" + name).mkdirs();
	}

	public static void createCacheLongtermDir(String name) {
		new File(cacheRoot(), "longterm/" + name).mkdirs();
	}

	/**
	 * True only for a regular file, so a directory at that path counts as no data.
	 */
	public static boolean checkCacheData(String path) {
		return new File(cacheRoot(), path).isFile();
	}

	/** Reads what cacheData stored under path; throws when nothing is there. */
	public static Object getCacheData(String path) throws Exception {
		// A missing file throws from the stream constructor; a stored class that no longer matches
		// throws from readObject.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(cacheRoot(), path)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/** Stores data under path; a failure only loses the cached copy. */
	public static void cacheData(String path, Object data) {
		File file = new File(cacheRoot(), path);
		// Missing parent directories are created first, so any path under the root can be written.
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(data);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The partial file is removed so that checkCacheData does not report a broken copy as
			// present.
			file.delete();
		}
	}

	public static String getMD5(String text) {
		try {
			// String.valueOf turns null into the text "null", so a null input still hashes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			// Each byte becomes two lowercase hex digits, giving 32 characters in all.
			for (byte b : digest) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text shown for a fault the forum gave no message of its own for. */
	public static String getErrorString(Context context, int faultCode, String methodName) {
		// methodName and faultCode fill the string's two format arguments, in that order.
		return context.getString(R.string.forum_error, methodName, faultCode);
	}

	/** Text of the forum's answer: user text comes as UTF-8 bytes. */
	public static String text(Object value) {
		if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
		// Any other value uses toString, and null stays null.
		return value == null ? null : value.toString();
	}

	/** The post text bytes without the NUL bytes some forums leave in them. */
	public static byte[] parseByteArray(byte[] bytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
		// Only zero bytes are dropped; all other bytes keep their order.
		for (byte b : bytes) if (b != 0) out.write(b);
		return out.toByteArray();
	}

	public static String getTopicUrl(ForumStatus forumStatus, String topicId, String title) {
		// The forum types are checked in a fixed order and the first match wins; an unknown type
		// gets the base address alone.
		String base = forumStatus.getPrefectUrl();
		if (forumStatus.isVB()) return base + "showthread.php?t=" + topicId;
		// The title is appended as given, after a hyphen.
		if (forumStatus.isIP()) return base + "index.php?/topic/" + topicId + "-" + title;
		if (forumStatus.isPB()) return base + "viewtopic.php?t=" + topicId;
		if (forumStatus.isSMF()) return base + "index.php?topic=" + topicId;
		if (forumStatus.isXF()) return base + "threads/" + topicId + "/";
		if (forumStatus.isMB()) return base + "showthread.php?tid=" + topicId;
		return base;
	}

	public static String getPostUrl(ForumStatus forumStatus, String postId, String topicId, String title) {
		String base = forumStatus.getPrefectUrl();
		if (forumStatus.isVB()) return base + "showthread.php?p=" + postId;
		if (forumStatus.isIP()) return base + "index.php?/topic/" + topicId + "-" + title + "#entry" + postId;
		if (forumStatus.isPB()) return base + "viewtopic.php?t=" + topicId + "#p" + postId;
		// For example, topic 5 and post 9 give index.php?topic=5.msg9#msg9.
		if (forumStatus.isSMF()) return base + "index.php?topic=" + topicId + ".msg" + postId + "#msg" + postId;
		if (forumStatus.isXF()) return base + "posts/" + postId + "/";
		if (forumStatus.isMB()) return base + "showthread.php?pid=" + postId + "#pid" + postId;
		return base;
	}

	public static Bitmap getRemotePic(String path) {
		// decodeFile yields null when the file is missing or cannot be decoded.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** The picture scaled down by the given factor (1 or less: full size). */
	public static Bitmap getRemotePic(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A factor below 1 is raised to 1, so the result is never scaled up.
		options.inSampleSize = Math.max(1, size);
		return path == null ? null : BitmapFactory.decodeFile(path, options);
	}

	/** The picture scaled down to at most about 200 pixels across, for a post's thumbnail. */
	public static Bitmap getRemotePicSmall(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read and no pixels are decoded.
		BitmapFactory.decodeFile(path, bounds);
		// The factor doubles while half the scaled width is still at least 200. For example, a
		// width of 1000 gives 2 (500 wide), then 4 (250 wide), and stops there because 1000/8 is
		// 125.
		int scale = 1;
		while (bounds.outWidth / (scale * 2) >= 200) scale *= 2;
		return getRemotePic(path, scale);
	}

	/** Forgets the downloads that were under way, so a new screen starts its own. */
	public static void lockReset() {
		synchronized (downloadLocks) {
			// After clearing, a later call for the same URL takes a new lock even while an older
			// download still holds the old one.
			downloadLocks.clear();
		}
	}

	/**
	 * Fetches the picture at url (with the given Cookie header, or none) into the session cache
	 * and returns the local file's path; null when it cannot be had.
	 */
	public static String returnBitMap(String url, String cookie) {
		Object lock;
		synchronized (downloadLocks) {
			// The lock is fetched or created under the map's monitor, so all callers for one URL
			// share the same object.
			lock = downloadLocks.get(url);
			if (lock == null) downloadLocks.put(url, lock = new Object());
		}
		// Only downloads of the same URL wait for each other; a later caller finds the finished
		// file and returns at once.
		synchronized (lock) {
			File file = new File(cacheRoot(), "session/pics/" + getMD5(url));
			if (file.isFile()) return file.getAbsolutePath();
			file.getParentFile().mkdirs();
			// Data is written to a .part file and renamed only after the whole body has been read,
			// so the final name appears only for a fully read picture.
			File part = new File(file.getPath() + ".part");
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (cookie != null && cookie.length() > 0) connection.setRequestProperty("Cookie", cookie);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) != -1;) out.write(buf, 0, n);
				out.close();
				in.close();
				// A failed rename yields null, as does any error below after the part file is
				// removed.
				return part.renameTo(file) ? file.getAbsolutePath() : null;
			} catch (Exception e) {
				e.printStackTrace();
				part.delete();
				return null;
			}
		}
	}

	/**
	 * Downloads the pictures queued with add into local files, one after the other, and sets each
	 * bean's local path; waitForDownload returns as each one lands.
	 */
	public static class BitMapLoader {
		/**
		 * Each task is an array of [url, bean, cookie]. The worker checks whether this exact array
		 * is still queued.
		 */
		private final List<Object[]> tasks = new ArrayList<Object[]>();
		/**
		 * Released once per landed picture, and once each by clearDatas and destory, so a waiter
		 * wakes on any of these.
		 */
		private final Semaphore landed = new Semaphore(0);
		/**
		 * The number of beans set since the last clearDatas.
		 */
		private int done;
		private boolean stopped;

		public synchronized void add(String url, BaseBean bean, String cookie) {
			tasks.add(new Object[] { url, bean, cookie });
		}

		public synchronized int getCount() {
			return tasks.size();
		}

		public synchronized boolean isDownloadFinished() {
			// True after destory or once every queued task has landed; with no tasks at all it is
			// true at once.
			return stopped || done >= tasks.size();
		}

		public void startDownload() {
			final List<Object[]> batch;
			synchronized (this) {
				// The task list is copied under the lock, so tasks added after this point are not
				// downloaded by this run.
				batch = new ArrayList<Object[]>(tasks);
			}
			new Thread() {
				public void run() {
					for (Object[] task : batch) {
						String path = returnBitMap((String) task[0], (String) task[2]);
						synchronized (BitMapLoader.this) {
							// The thread stops without setting the bean after destory, or when
							// clearDatas has dropped this task. contains matches arrays by
							// identity, because arrays use Object.equals.
							if (stopped || !tasks.contains(task)) return;
							((BaseBean) task[1]).setLocalIconUri(path);
							done++;
						}
						// The release happens outside the monitor, after the bean has its path; a
						// failed download still sets a null path.
						landed.release();
					}
				}
			}.start();
		}

		public void waitForDownload() {
			try {
				// Waits at most 30 seconds for one release, and a timeout returns the same way a
				// landed picture does.
				landed.tryAcquire(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public synchronized void clearDatas() {
			tasks.clear();
			done = 0;
			// The release wakes a waiter so that it does not sit out the full 30 seconds.
			landed.release();
		}

		public void destory() {
			synchronized (this) {
				// stopped is never reset, so a destroyed loader stays finished.
				stopped = true;
			}
			landed.release();
		}
	}
}
