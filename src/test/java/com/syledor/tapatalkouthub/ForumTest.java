/*
 * Base of the screen tests. Before each test it starts a forum server in-process on a free port,
 * serving from stubs/forum, and gives the Robolectric phone a fixed device id; after each test it
 * stops the server. Its helpers build forum URLs on that port, store logins the way the app keeps
 * them, and open the forum home on top of the directory activity. They also poll the main looper
 * until a condition holds.
 */
package com.syledor.tapatalkouthub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.syledor.tapatalkouthub.activity.directory.EntryActivity;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.PasswordCrypt;

import forum.ForumServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app's screens against the forum stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest {
	/**
	 * The device id given to the phone, and also the key PasswordCrypt is set with for stored
	 * passwords, so tests can encrypt and decrypt as the app does.
	 */
	public static final String DEVICE = "356938035643809";
	protected ForumServer server;
	protected Application app;

	@Before
	public void startForum() {
		// Port 0 lets the system pick a free port; url reads the chosen one back from the server.
		server = ForumServer.start(0, new File("stubs/forum"));
		app = RuntimeEnvironment.getApplication();
		// The phone-state permission is granted alongside the device id so that the app may read
		// the id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
	}

	@After
	public void stopForum() {
		server.stop();
	}

	protected String url(String forum) {
		return "http://localhost:" + server.getPort() + "/" + forum + "/";
	}

	/** Idles the main looper until the condition holds, as the forum's answers arrive. */
	protected void waitFor(BooleanSupplier condition) {
		// The condition is checked after each idle, so one that already holds returns at once.
		// Otherwise it is retried every 20 ms for ten seconds, giving the server's answers time to
		// be posted to the main looper, and the test fails when the time runs out.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Stores a login for the forum as the app keeps it: the password encrypted with the device id. */
	protected void storeLogin(int forumId, String user, String password) {
		PasswordCrypt pc = new PasswordCrypt();
		pc.setPassword(DEVICE);
		// Keys take the forum id as prefix, so forum 1 gets "1|username" and "1|password". commit
		// writes at once, before the activity reads them.
		app.getSharedPreferences(ForumNavigationActivity.PREFERENCE, 0).edit()
				.putString(forumId + "|username", user).putString(forumId + "|password", pc.encrypt(password)).commit();
	}

	/** Opens a forum as the directory does (it starts first, as it holds the splash view). */
	protected ForumNavigationActivity openForumWithoutWaiting(String forum, int forumId) {
		// The directory activity is only set up; its controller is dropped.
		Robolectric.buildActivity(EntryActivity.class).setup();
		// These are the same four extras the directory passes: url, forumName, forumId and
		// forumAction.
		Intent intent = new Intent(app, ForumNavigationActivity.class).putExtra("url", url(forum))
				.putExtra("forumName", forum).putExtra("forumId", forumId).putExtra("forumAction", forum);
		return Robolectric.buildActivity(ForumNavigationActivity.class, intent).setup().get();
	}

	/** Opens a forum and waits until its tabs are built. */
	protected ActivityController<ForumNavigationActivity> openForum(String forum, int forumId) {
		Robolectric.buildActivity(EntryActivity.class).setup();
		Intent intent = new Intent(app, ForumNavigationActivity.class).putExtra("url", url(forum))
				.putExtra("forumName", forum).putExtra("forumId", forumId).putExtra("forumAction", forum);
		ActivityController<ForumNavigationActivity> controller = Robolectric.buildActivity(ForumNavigationActivity.class, intent).setup();
		final ForumNavigationActivity activity = controller.get();
		// The forum's answers arrive while waitFor idles the looper, and initial reaching 1 is
		// taken as the tabs being built.
		waitFor(() -> activity.initial == 1);
		return controller;
	}
}
