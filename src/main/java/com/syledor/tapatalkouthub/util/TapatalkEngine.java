/*
 * Runs one XML-RPC call per call() on a new thread and routes every outcome back to the main
 * thread through a Handler. execute builds a fresh client whose transport carries the forum's
 * cookies and collects new ones. As the call moves on, progress posts step numbers 0 to 3 to the
 * adapter's status. answer delivers success and fail delivers errors. A connection error is
 * retried once when the adapter allowed it when call() started; a forum fault is never retried.
 */
package com.syledor.tapatalkouthub.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.bean.ForumStatus;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSun15HttpTransport;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.client.XmlRpcTransportFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the forum's XML-RPC interface at "<forum url>mobiquo/mobiquo.php" on a background thread
 * and answers the adapter on the main thread with [methodName, result, ok]. The session cookies
 * travel in forumStatus.cookies. A fault goes to the screen as updateUI(13, {faultCode,
 * methodName, errormessage}), a failed connection as updateUI(13, {errormessage}).
 */
public class TapatalkEngine {
	private static final String TAG = "TapatalkEngine";
	private final ForumRootAdapter adapter;
	private final String url;
	/**
	 * Bound to the main looper, so every posted progress and answer runs on the UI thread
	 * whichever thread posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public TapatalkEngine(ForumRootAdapter adapter, String url) {
		this.adapter = adapter;
		this.url = url;
	}

	public void call(final String method, final ArrayList params) {
		adapter.setOpCancel(false);
		// tryTwice is read here on the caller's thread, so changing it after call() does not
		// affect this call.
		final boolean retry = adapter.tryTwice;
		new Thread() {
			public void run() {
				progress(0);
				Object result;
				try {
					try {
						result = execute(method, params);
					} catch (Exception e) {
						// A fault is rethrown at once. Any other error gets exactly one more
						// attempt when retry is set, and an exception from that second attempt
						// goes straight to the outer catch.
						if (!retry || isFault(e)) throw e;
						result = execute(method, params);
					}
				} catch (Exception e) {
					// A failure returns without step 3, so the progress shows the last step
					// reached before the error.
					fail(method, e);
					return;
				}
				progress(3);
				answer(method, result, true);
			}
		}.start();
	}

	/** Hands [method, result, ok] to the adapter on the main thread. */
	private void answer(String method, Object result, boolean ok) {
		final List answer = new ArrayList();
		answer.add(method);
		answer.add(result);
		answer.add(Boolean.valueOf(ok));
		handler.post(new Runnable() {
			public void run() {
				adapter.callBack(answer);
			}
		});
	}

	private Object execute(String method, ArrayList params) throws XmlRpcException {
		final ForumStatus forumStatus = adapter.forumStatus;
		// A new client and config for each attempt, so a retry reads the cookies as they stand at
		// that moment.
		final XmlRpcClient client = new XmlRpcClient();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			// url is joined as it stands, so it must end with a slash. A malformed address becomes
			// a client exception, which isFault treats as a connection failure and which may
			// therefore be retried.
			config.setServerURL(new URL(url + "mobiquo/mobiquo.php"));
		} catch (Exception e) {
			throw new XmlRpcClientException(e.toString(), e);
		}
		// 30 seconds to connect and 60 to wait for the reply; either timeout ends in fail after
		// the possible retry.
		config.setConnectionTimeout(30000);
		config.setReplyTimeout(60000);
		client.setConfig(config);
		// The factory supplies the transport for the request, binding a CookieTransport to this
		// forum's state.
		client.setTransportFactory(new XmlRpcTransportFactory() {
			public XmlRpcTransport getTransport() {
				return new CookieTransport(client, forumStatus);
			}
		});
		progress(1);
		Object result = client.execute(method, params);
		progress(2);
		return result;
	}

	/** A fault is the forum's own answer; any other failure is the connection's. */
	private static boolean isFault(Exception e) {
		// The comparison is on the exact class, so subclasses such as XmlRpcClientException count
		// as connection failures.
		return e.getClass() == XmlRpcException.class;
	}

	private void fail(String method, Exception e) {
		Log.w(TAG, method + ": " + e);
		HashMap data = new HashMap();
		if (!isFault(e)) {
			// Only the message is sent, so the screen can recognise a connection failure by the
			// missing faultCode.
			data.put("errormessage", e.getMessage());
		} else {
			data.put("faultCode", ((XmlRpcException) e).code);
			data.put("methodName", method);
			data.put("errormessage", e.getMessage());
		}
		adapter.mStatus.updateUI(13, data);
		// Only get_quote_post also receives an answer, with a null result and ok false; other
		// methods learn of the failure only through updateUI.
		if (method.equals("get_quote_post")) answer(method, null, false);
	}

	private void progress(final int type) {
		handler.post(new Runnable() {
			public void run() {
				adapter.mStatus.updateDialog(type);
			}
		});
	}

	/** Sends the forum's cookies with each call and keeps those the forum sets. */
	private static class CookieTransport extends XmlRpcSun15HttpTransport {
		private final ForumStatus forumStatus;

		CookieTransport(XmlRpcClient client, ForumStatus forumStatus) {
			super(client);
			this.forumStatus = forumStatus;
		}

		protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
			super.initHttpHeaders(request);
			// An empty cookie string adds no Cookie header at all.
			String cookie = forumStatus.getCookie();
			if (cookie.length() > 0) setRequestHeader("Cookie", cookie);
		}

		protected InputStream getInputStream() throws XmlRpcException {
			InputStream in = super.getInputStream();
			// The headers are read once the response stream is open. Each Set-Cookie value keeps
			// only the name=value part before its first semicolon.
			for (Map.Entry<String, List<String>> header : getURLConnection().getHeaderFields().entrySet()) {
				if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
				for (String value : header.getValue()) {
					String pair = value.split(";")[0];
					int eq = pair.indexOf('=');
					// Values with no '=' or an empty name are skipped, and a repeated name
					// overwrites the earlier value; for example, "sid=ab; path=/" stores sid as
					// ab.
					if (eq > 0) forumStatus.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
			return in;
		}
	}

	/** Stand-in: the ad service is not rebuilt, so a forum never gets an ad. */
	public static void getAds(ForumStatus forumStatus) {
		Log.i(TAG, "no ad for " + forumStatus.getUrl());
	}

	/** Stand-in: the usage log service is not rebuilt; the usage is only written to the log. */
	public static void log_usage(ArrayList para) {
		Log.i(TAG, "usage " + para);
	}
}
