/*
 * Hosts a forum's tabbed screen: on creation it builds a ForumStatus, either from intent extras
 * and saved preferences or, in rebranded builds, from a cached copy if the last visit was under
 * thirty minutes ago. It then either builds the tabs at once or sends a config request through
 * ConfigAdapter, and the tabs are rebuilt by createTabHost. Background adapters report back
 * through updateUI, which posts to a Handler so that dialogs, toasts and logout cleanup run on the
 * main thread. onPause writes cookies and the ForumStatus to the longterm cache and writes
 * credentials to preferences, which initialForumStatus reads on the next start. A bound alarm
 * service gets the account registered on connect and resume and removed on pause, and it reports
 * new private messages through a listener.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.directory.EntryActivity;
import com.syledor.tapatalkouthub.adapter.forum.ConfigAdapter;
import com.syledor.tapatalkouthub.adapter.forum.ForumAdapter;
import com.syledor.tapatalkouthub.adapter.forum.ForumRootAdapter;
import com.syledor.tapatalkouthub.alarm.IAlarmListener;
import com.syledor.tapatalkouthub.alarm.IAlarmMonitor;
import com.syledor.tapatalkouthub.alarm.NotificationAlarmService;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.util.CustomTracker;
import com.syledor.tapatalkouthub.util.DialogUtil;
import com.syledor.tapatalkouthub.util.TapatalkEngine;
import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also acts as the TabContentFactory for the hidden placeholder tab that onCreate adds before the
 * real tabs exist.
 */
public class ForumNavigationActivity extends TabActivity implements TabContentFactory, ForumActivityStatus {

    /**
     * Per-forum session state, built by initialForumStatus, handed to the application object, and
     * written to the cache in onPause; almost every other method reads it.
     */
    private ForumStatus forumStatus;
    public static String FORUM_URL = "";
    private ForumNavigationActivity mActivity;
    /**
     * These titles are also the tab tags; createTabHost, getStartAction and the tab change
     * listener compare against them, so onCreate fills them in before any real tab is built.
     */
    public String FORUMTITLE = "";
    public String TOPICTITLE = "";
    public String SUBSCRIBETITLE="";
    public String PMTITLE="";
    public String MORETITLE = "";
    /**
     * Held at 0 while createTabHost clears and re-adds tabs and set to 1 afterwards; the tab
     * change listener only refreshes the latest-topics tab when this is 1, so the tab switches
     * made during a rebuild trigger no refresh.
     */
    public int initial = 0;

    /**
     * The progress dialog's back-key handler marks this adapter as cancelled; it stays null until
     * something outside this class assigns it.
     */
    public ForumRootAdapter activeAdapter;
    /**
     * Managed dialog id 0, created in onCreateDialog and discarded again by closeProgress.
     */
    private ProgressDialog mProgressDlg = null;
    /**
     * Full-screen splash dialog id 99; it holds the shared splash web view while connecting.
     */
    private ProgressDialog mProgressDlgInitial = null;
    private TabHost tabHost = null;
    private String cacheUrl = null;
    /**
     * Set from the "viewpm" extra in onCreate; it makes the private-message tab the start tab in
     * getStartAction.
     */
    private boolean mViewPrivateMsg = false;
    public boolean mViewSubscribedTopic = false;
    /**
     * Stays true unless a recent cached ForumStatus is restored; onCreate uses it to choose
     * between requesting the forum config and building the tabs directly.
     */
    private Boolean loginExpired = true;
    /**
     * Path of the longterm cache file that holds the forum's cookie map; it is written in onPause
     * and read back in the rebranding branch of initialForumStatus.
     */
    public String cookieCache;

    /**
     * Name of the private preference file; every key in it is the forum id (or, in some removals,
     * the URL) followed by "|" and a field name.
     */
    public static final String PREFERENCE = "com.syledor.tapatalkouthub.activity.ForumNavigationActivity";

    public ForumStatus getForumStatus() {
        return forumStatus;
    }

    /**
     * Its device id is the key for PasswordCrypt and is hashed for the usage log, so onCreate must
     * assign it before calling initialForumStatus.
     */
    TelephonyManager tManager;
    /**
     * Needs mActivity and tManager set first; it calls requestWindowFeature, which Android only
     * accepts before any content is added, so it runs before the tabs are built. The
     * non-rebranding branch always starts a fresh status, while the rebranding branch may reuse a
     * cached one.
     */
    public void initialForumStatus() {
        SharedPreferences prefs;
        if (!getResources().getBoolean(R.bool.is_rebranding)){

            String url = getString(R.string.forum_url);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            forumStatus = new ForumStatus();
            forumStatus.setUrl(url);
            ((Tapatalkpro) getApplication()).setForumStatus(forumStatus);

            forumStatus.setTheme(TapPreferenceActivity.isLightTheme(this));

            // Static counter shared by every ForumStatus; it is reset for each newly built status.
            ForumStatus.adNumber = 0;
            try {
                forumStatus.setForumName(getIntent().getStringExtra("forumName"));
                forumStatus.setForumName(getString(R.string.app_title));
                forumStatus.setFolder(getIntent().getStringExtra("folder"));
                forumStatus.setExt(getIntent().getStringExtra("ext"));
                forumStatus.admob_id = getIntent().getStringExtra("admob_id");
                forumStatus.setForumId(String.valueOf(getIntent().getIntExtra("forumId", 0)));
                // String concatenation turns a missing extra into the text "null" rather than a
                // null reference.
                forumStatus.setActionId("" + getIntent().getStringExtra("forumAction"));

            } catch (Exception e) {
                System.out.println(e.toString());
            }

            // The forum id defaults to 0 when the extra is missing, so the lookups then read keys
            // such as "0|username".
            prefs= mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            String username = prefs.getString(forumStatus.getForumId() + "|username", null);
            forumStatus.setSupportSignature(prefs.getBoolean(forumStatus.getForumId() + "|supportSig", true));
            String passwordEncoded = prefs.getString(forumStatus.getForumId() + "|password", null);

            SharedPreferences prefs1 = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // Copies the last-read-PM time into the last-run time under the same forum prefix in
            // the default preferences; both values are 0 when never stored.
            prefs1.edit().putLong(
                    forumStatus.getForumId() + "|tapatalk_service_last_run_time",
                    prefs1.getLong(
                            forumStatus.getForumId() + "|tapatalk_service_last_read_pm_time",
                            0)).commit();

            String password = "";
            // onPause stores the password encrypted with the device id, so the same id is used
            // here to decrypt it.
            if (passwordEncoded != null && passwordEncoded.length() > 0) {
                PasswordCrypt pc = new PasswordCrypt();
                pc.setPassword(tManager.getDeviceId());
                password = pc.decrypt(passwordEncoded);
            }

            // When decryption gives nothing, the stored value is used as it is.
            if((password==null||password.length()==0)&&passwordEncoded!=null){
                password=passwordEncoded;
            }

            // The status only gets a user when both the name and the password are non-empty;
            // otherwise the forum is treated as a guest session and only the description is set.
            if (username != null && username.length() > 0 && password != null
                    && password.length() > 0) {

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels the notification whose id is the hash code of forum id plus username,
                // the same id formula used here for every forum account.
                mNotificationManager.cancel((forumStatus.getForumId() + username)
                        .hashCode());

                forumStatus.setUser(username);
                forumStatus.setPassword(password);

            } else {
                forumStatus.setForumDescription(getIntent().getStringExtra("description"));
            }

            forumStatus.setUrl(getIntent().getStringExtra("url"));
            forumStatus.setUrl(FORUM_URL);
            // Both ids may come back null; onCreate then clears the pair together.
            forumStatus.setInboxId(prefs.getString(forumStatus.getForumId() + "|inbox", null));
            forumStatus.setOutboxId(prefs.getString(forumStatus.getForumId() + "|outbox", null));
       }else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            prefs= mActivity.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
           int id = getIntent().getIntExtra("forumId", 0);
           Long lastVisitTime=prefs.getLong(id+"|last_visit_time",0);
           Long currenttime= System.currentTimeMillis();
           String url = getIntent().getStringExtra("url");
           // onPause only writes last_visit_time for logged-in sessions, so 0 means none yet.
           // Example: a last visit 20 minutes ago gives 1,200,000 ms, which is below 1,800,000
           // (thirty minutes), so the cache is tried; after 31 minutes it is skipped.
           if(lastVisitTime!=0&&(currenttime-lastVisitTime)<1800000){

               String cacheUrl = url.replace("http://", "");
               cacheUrl = cacheUrl.replaceAll("/", "");
               // onPause writes the whole ForumStatus to "2.cache" under the status's own cache
               // path; this read instead looks in the folder derived from the intent URL.
               String forumStatusCache = "longterm/"+cacheUrl+"/2.cache";
               try{
                   if(Util.checkCacheData(forumStatusCache))
                       forumStatus=(ForumStatus) Util.getCacheData( forumStatusCache);
               }catch (Exception e){
                   // Any read or cast failure falls back to a fresh status and a new login.
                   forumStatus = null;
               }
               if(forumStatus!=null){
                   // A restored status is treated as a still-valid session, so onCreate builds the
                   // tabs without a config request.
                   loginExpired= false;
               }

           }
           // Reached when the cache is too old, missing or unreadable; it rebuilds the status from
           // the intent and the preferences the same way as the other branch.
           if(forumStatus==null){
               loginExpired= true;
               forumStatus = new ForumStatus();
               forumStatus.setUrl(url);
               ForumStatus.adNumber = 0;
               try {
                   forumStatus.setForumName(getIntent().getStringExtra("forumName"));
                   forumStatus.setFolder(getIntent().getStringExtra("folder"));
                   forumStatus.setExt(getIntent().getStringExtra("ext"));
                   forumStatus.admob_id = getIntent().getStringExtra("admob_id");
                   forumStatus.setForumId(String.valueOf(getIntent().getIntExtra("forumId",0)));
                   // In this branch the action id is the forum id, not the "forumAction" extra.
                   forumStatus.setActionId(""+getIntent().getIntExtra("forumId", 0));
               }catch (Exception e){

               }
               String username = prefs.getString(forumStatus.getForumId() + "|username", null);
               forumStatus.setSupportSignature(prefs.getBoolean(forumStatus.getForumId() + "|supportSig", true));
               // The viglink flag is only read in this branch and defaults to false.
               forumStatus.setViglinkSupport(prefs.getBoolean(forumStatus.getForumId() + "|viglink", false));
               String passwordEncoded = prefs.getString(forumStatus.getForumId() + "|password", null);

               String password = "";
               if (passwordEncoded != null && passwordEncoded.length() > 0) {
                   PasswordCrypt pc = new PasswordCrypt();
                   pc.setPassword(tManager.getDeviceId());
                   password = pc.decrypt(passwordEncoded);
               }
               // As in the other branch, a value that does not decrypt is used as it is.
               if ((password == null || password.length() == 0) && passwordEncoded != null) {
                   password = passwordEncoded;
               }
               if (username != null && username.length() > 0 && password != null
                       && password.length() > 0) {

                   NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                   mNotificationManager.cancel((forumStatus.getForumId() + username)
                           .hashCode());

                   forumStatus.setUser(username);
                   forumStatus.setPassword(password);
               } else {
                   forumStatus.setForumDescription(getIntent().getStringExtra("description"));
               }
               try {
                   // The cookie map saved by onPause is merged into the fresh status; the cast is
                   // unchecked, and any failure is only logged, leaving the cookies as they were.
                   cookieCache = "longterm/" + forumStatus.getCachePath() + "/1.cache";

                   if (Util.checkCacheData(cookieCache)) {
                       HashMap<String,Object> m =
                               (HashMap<String,Object>) Util.getCacheData( cookieCache);
                       forumStatus.cookies.putAll(m);

                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
               forumStatus.setInboxId(prefs.getString(forumStatus.getForumId() + "|inbox", null));
               forumStatus.setOutboxId(prefs.getString(forumStatus.getForumId() + "|outbox", null));

           }
            // The theme and last-run-time updates apply to both restored and fresh statuses; this
            // is why they sit outside the cache check.
            forumStatus.setTheme(TapPreferenceActivity.isLightTheme(this));
            SharedPreferences prefs1 = PreferenceManager
                    .getDefaultSharedPreferences(this);
            prefs1.edit().putLong(
                    forumStatus.getForumId() + "|tapatalk_service_last_run_time",
                    prefs1.getLong(
                            forumStatus.getForumId() + "|tapatalk_service_last_read_pm_time",
                            0)).commit();
            ((Tapatalkpro) getApplication()).setForumStatus(forumStatus);

       }
    }

    /**
     * The private-message flag takes priority over the subscription flag, and the forum tab is the
     * default; onCreate sets at most one flag because it uses else-if.
     */
    public String getStartAction() {
        return mViewPrivateMsg ? PMTITLE : mViewSubscribedTopic ? SUBSCRIBETITLE : FORUMTITLE;
    }

    public ForumRootAdapter getActiveAdapter() {
        return activeAdapter;
    }

    /**
     * Builds the "More" submenu (id 20) once and rebuilds it only when the login state changes.
     * Item 5 (logout) exists only if the menu was built while logged in, so comparing its presence
     * to isLogin() finds a stale menu. Example: built as a guest with item 4, then logged in:
     * false != true, so the menu is removed and rebuilt with logout.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Build.VERSION.SDK is the API level as a string; level 9 and above gets the newer icon.
        int sdk = Integer.parseInt(Build.VERSION.SDK);

        if (menu.findItem(20) != null && (menu.findItem(5) != null) != forumStatus.isLogin()) {
            menu.removeItem(20);
        }
        if (menu.findItem(20) == null) {
            SubMenu moreItem = menu.addSubMenu(0, 20, 0, getText(R.string.More).toString());
            if (sdk >= 9)
                moreItem.setIcon(R.drawable.menu_more_new);
            else
                moreItem.setIcon(R.drawable.menu_more);

            if (forumStatus.isLogin()) {
                moreItem.add(0, 5, 0, mActivity.getString(R.string.forumnavigateactivity_menu_logout)).setIcon(
                        R.drawable.menu_logoff);
            } else {
                moreItem.add(0, 4, 0, mActivity.getString(R.string.forumnavigateactivity_menu_login));
            }
            moreItem.add(0, 16, 0, getString(R.string.menu_setting)).setIcon(
                    android.R.drawable.ic_menu_preferences);
            moreItem.add(0, 3, 0, mActivity.getString(R.string.forumnavigateactivity_menu_exit)).setIcon(
                    android.R.drawable.ic_menu_close_clear_cancel);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The ids are the submenu items from onPrepareOptionsMenu: 5 logout, 3 exit (confirmed
        // through dialog 16), 4 login (dialog 3), 16 settings.
        switch (item.getItemId()) {

            case 5:
                showProgress();
                ConfigAdapter adapter = new ConfigAdapter(mActivity, forumStatus
                        .getUrl());
                // Stored credentials and caches are cleared in the handler's what == 9 branch, not
                // here.
                adapter.logout_user();
                break;

            case 3:
                mActivity.showDialog(16);
                break;

            case 4:
                mActivity.showDialog(3);
                break;

            case 16:
                Intent settingIntent = new Intent(this, TapPreferenceActivity.class);

                mActivity.startActivity(settingIntent);
                break;

            default:
                // Returning false lets the framework pass unknown items on to other handlers.
                result = false;
                break;
        }

        return result;
    }

    /**
     * Order matters: the listener is unregistered first, then the cookies and the whole status are
     * cached, then credentials are saved. All of these are wrapped so that a null service or a
     * cache write error still reaches super.onPause.
     */
    @Override
    protected void onPause() {
        try {
            service.removeAccount(listener);
        } catch (Exception ex) {
        }

        try {
            cookieCache = "longterm/" + forumStatus.getCachePath() + "/1.cache";

                Util.cacheData(cookieCache, forumStatus.cookies);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String forumStatusCache = "longterm/"+forumStatus.getCachePath()+"/2.cache";
            Util.cacheData(forumStatusCache, forumStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Guest sessions save nothing here, so they never set last_visit_time and never take the
        // cached-status path on the next start.
        if (forumStatus.isLogin()) {

            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
                    .edit();
            // Removes the URL-prefixed keys; the values written below use the forum-id prefix,
            // which is what initialForumStatus reads.
            editor.remove(forumStatus.getUrl() + "|username");
            editor.remove(forumStatus.getUrl() + "|password");
            editor.remove(forumStatus.getUrl() + "|inbox");
            editor.remove(forumStatus.getUrl() + "|outbox");
            Long currenttime=System.currentTimeMillis();
            // initialForumStatus compares this timestamp against its thirty-minute window.
            editor.putLong(forumStatus.getForumId()+"|last_visit_time",currenttime);
            editor.putInt(forumStatus.getForumId()+"|api_level",forumStatus.getApiLevel());
            if (forumStatus.getUser() != null && forumStatus.getPassWord() != null) {
                editor.putString(forumStatus.getForumId() + "|username", forumStatus
                        .getUser());
                // The raw password is encrypted with the device id, the same key
                // initialForumStatus uses to decrypt it.
                PasswordCrypt pc = new PasswordCrypt();
                pc.setPassword(tManager.getDeviceId());
                editor.putString(forumStatus.getForumId() + "|password", pc
                        .encrypt(forumStatus.getRawPassWord()));

                // The inbox and outbox ids are only saved as a pair of non-empty values, which
                // matches onCreate clearing both when either is missing.
                if (forumStatus.getInboxId() != null
                        && forumStatus.getInboxId().length() > 0
                        && forumStatus.getOutboxId() != null
                        && forumStatus.getOutboxId().length() > 0) {
                    editor.putString(forumStatus.getForumId() + "|inbox", forumStatus
                            .getInboxId());
                    editor.putString(forumStatus.getForumId() + "|outbox", forumStatus
                            .getOutboxId());
                }

            }

            // commit writes synchronously, so the values are on disk before the activity may be
            // killed.
            editor.commit();

        }

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that finishes with result 3 closes this screen too, and the result is passed on
        // so the chain of activities unwinds.
        if (resultCode == 3) {
            setResult(3, null);
            finish();
        }
    }

    private CustomTracker tracker;



    public CustomTracker getTracker() {
        return tracker;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause removed the listener, so it is registered again here; before the service binds,
        // service is null and onServiceConnected does the registration instead.
        try {
            if (service != null) {
                service.registerAccount(forumStatus.getForumId(), forumStatus.getUser(), listener);
            }
        } catch (Exception ex) {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Progress dialogs are closed before finishing so that none outlives the window; the event
        // still goes to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeProgress();
            finish();
        }

        return super.onKeyDown(keyCode, event);

    }

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    /**
     * Builds a LicenseChecker whose ServerManagedPolicy is given SALT, the package name and
     * ANDROID_ID, then starts the check; the result arrives at MyLicenseCheckerCallback.
     */
    private void doCheck() {
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Construct the LicenseChecker with a Policy.
        mChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY  // Your public licensing key.
        );
        mChecker.checkAccess(mLicenseCheckerCallback);
    }


    private LicenseCheckerCallback mLicenseCheckerCallback;

    private LicenseChecker mChecker;

    private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * setTheme must run before super.onCreate so that the views are inflated with it. mActivity
     * and tManager are set before initialForumStatus because it uses both, and the titles are set
     * before any call to createTabHost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (TapPreferenceActivity.isLightTheme(this)) {
            setTheme(R.style.BlueLight);
        }

        super.onCreate(savedInstanceState);
        NotificationAlarmService.setupPings(this);
        Tapatalkpro.setTabHostActivity(this);

        mActivity = this;
        //getting the phone device id
        tManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        tracker = CustomTracker.getInstance();
        tracker.start(getString(R.string.analytics_code), 20, this);
        initialForumStatus();
        FORUMTITLE = getString(R.string.forumnavigateactivity_string_FORUMTITLE);
        TOPICTITLE = getString(R.string.forumnavigateactivity_string_TOPICTITLE);
        SUBSCRIBETITLE= getString(R.string.forumnavigateactivity_string_SUBSCRIBETITLE);
        PMTITLE=getText(R.string.PM_Title).toString();
        MORETITLE = getString(R.string.forumnavigateactivity_string_MORETITLE);

        // showDialog(99) runs onCreateDialog, which assigns mProgressDlgInitial, so it is non-null
        // on the next line; closeProgress later detaches the web view again.
        if (getResources().getBoolean(R.bool.use_splash) && EntryActivity.webView != null) {
            showDialog(99);
            mProgressDlgInitial.setContentView(EntryActivity.webView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            showProgress();
        }

        // Called after initialForumStatus because the action id comes from the status it builds.
        tracker.trackEvent("Forum", forumStatus.getActionId(), "Enter forum", 1);

        cacheUrl = forumStatus.getUrl().replace("http://", "");
        cacheUrl = cacheUrl.replaceAll("/", "");

        if (getIntent().hasExtra("viewpm")) {
            mViewPrivateMsg = true;
        } else if (getIntent().hasExtra("viewsubscribe")) {
            mViewSubscribedTopic = true;
        }

        // Keeps the inbox and outbox ids as a pair: if either is missing, both are cleared.
        if (forumStatus.getInboxId() == null || forumStatus.getOutboxId() == null) {
            forumStatus.setInboxId(null);
            forumStatus.setOutboxId(null);
        }
        // Cleans the cache first and then recreates the base, session and longterm folders for
        // this forum before anything reads or writes them.
        Util.cleanCache();
        Util.createCacheDir();
        Util.createCacheSessionDir(cacheUrl);
        Util.createCacheLongtermDir(cacheUrl);
        tabHost = getTabHost();
        tabHost.getTabWidget().setBackgroundColor(Color.BLACK);

        Intent intentAlarm = new Intent(this, NotificationAlarmService.class);
        // BIND_AUTO_CREATE starts the service if needed; svcConn registers the account once it is
        // connected.
        bindService(intentAlarm,
                svcConn, Context.BIND_AUTO_CREATE);

        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Only fires a refresh after the first build (initial == 1), so the switches made
                // inside createTabHost do not refresh the latest-topics tab twice.
                if (tabHost.getCurrentTabTag().equalsIgnoreCase(TOPICTITLE) && initial == 1) {
                    if (Tapatalkpro.getTabLatestActivity() != null)
                        Tapatalkpro.getTabLatestActivity().updateLatestTopic(false);
                }
            }
        });

        // The hidden placeholder tab gives the TabHost something to show until createTabHost
        // clears it and adds the real tabs.
        tabHost.getTabWidget().setVisibility(View.INVISIBLE);
        TabSpec tx = tabHost.newTabSpec("dummy").setIndicator(getText(R.string.Dummy).toString(), getResources()
                .getDrawable(R.drawable.tablatest_icon)).setContent(this);
        tabHost.addTab(tx);

        // With no valid session, the tabs are not built here; only a restored session calls
        // createTabHost directly.
        if(loginExpired){
            configCheckAdapter=  new ConfigAdapter(mActivity, forumStatus.getUrl());
            configCheckAdapter.get_config();
        }else{
            createTabHost(true, getString(R.string.forumnavigateactivity_string_FORUMTITLE), this);
        }
        if (!getResources().getBoolean(R.bool.is_rebranding)){

            // Ads are fetched on a separate thread so the network call does not block onCreate.
            new Thread() {
                public void run() {
                    TapatalkEngine.getAds(forumStatus);
                }
            }.start();

            logForumUsage();
        }

    }

    /**
     * Sends a list in this order: forum id, whether a non-empty user name is set, "Android:" plus
     * the device model, and the MD5 of the device id.
     */
    public void logForumUsage() {

        ArrayList para = new ArrayList();
        para.add(forumStatus.getForumId());
        if (forumStatus.getUser() != null && forumStatus.getUser().length() > 0) {
            para.add(Boolean.valueOf(true));
        } else {
            para.add(Boolean.valueOf(false));
        }
        para.add("Android:" + Build.MODEL);
        para.add(Util.getMD5(tManager.getDeviceId()));
        TapatalkEngine.log_usage(para);

    }

    /**
     * Rebuilds every tab from the current login and permission state. The forum tab is always
     * present. Latest topics needs a login and not isDisableLatest, subscriptions and more need a
     * login, and PM needs both isCanPm and a login. Example: a guest gets only the forum tab, and
     * the widget is hidden with GONE.
     */
    public void createTabHost(boolean show, String tabTag, Activity context) {

        // While initial is 0, the tab switches below do not trigger the latest-topics refresh in
        // the listener.
        initial = 0;
        tabHost.getTabWidget().setVisibility(View.INVISIBLE);
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        closeProgress();
        if (!forumStatus.isDisableLatest() && forumStatus.isLogin()) {

            TabSpec t1 = tabHost.newTabSpec(TOPICTITLE).setIndicator(TOPICTITLE,
                    getResources().getDrawable(R.drawable.tablatest_icon)).setContent(
                    new Intent(this, TabLatestActivity.class));
            tabHost.addTab(t1);
        }
        TabSpec t2 = tabHost.newTabSpec(FORUMTITLE).setIndicator(FORUMTITLE,
                getResources().getDrawable(R.drawable.tabforum_icon)).setContent(
                new Intent(this, TabForumActivity.class));
        tabHost.addTab(t2);

        if (forumStatus.isLogin()) {

            TabSpec t3 = tabHost.newTabSpec(SUBSCRIBETITLE).setIndicator(SUBSCRIBETITLE,
                    getResources().getDrawable(R.drawable.tabbookmark_icon)).setContent(
                    new Intent(this, TabFavoritesActivity.class));
            tabHost.addTab(t3);
        }
        if (forumStatus.isCanPm() && forumStatus.isLogin()) {

            TabSpec t4 = tabHost.newTabSpec(PMTITLE).setIndicator(PMTITLE,
                    getResources().getDrawable(R.drawable.tabpm_icon)).setContent(
                    new Intent(this, TabPMActivity.class));
            tabHost.addTab(t4);
        }
        if (forumStatus.isLogin()) {
            TabSpec t5 = tabHost.newTabSpec(MORETITLE).setIndicator(MORETITLE,
                    getResources().getDrawable(R.drawable.tabmore_icon)).setContent(
                    new Intent(this, TabMoreActivity.class));
            tabHost.addTab(t5);
        }

        // For a logged-in user the next check makes the widget visible whatever show is, so show
        // only matters when no one is logged in.
        if (!forumStatus.isLogin()) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        } else if (show) {
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
        }

        if (forumStatus.isLogin()) {
            tabHost.getTabWidget().setVisibility(View.VISIBLE);
        }

        // When called from the forum tab, that tab re-initialises its view and reloads the forum
        // list itself.
        if (context != null && context instanceof TabForumActivity) {

            ((TabForumActivity) context).initialView(false);
            if (((TabForumActivity) context).mForumAdapter instanceof ForumAdapter)
                ((ForumAdapter) ((TabForumActivity) context).mForumAdapter).getForum();
        }

        initial = 1;

        // The start tab comes from the intent extras when they asked for PM or subscriptions;
        // otherwise it comes from the initial-tab preference.
        if (forumStatus.isLogin()) {
            String tag;
            if (!getStartAction().equalsIgnoreCase(FORUMTITLE))
                tag = getStartAction();
            else
                tag = TapPreferenceActivity.getInitialTab(mActivity);

            tabHost.setCurrentTabByTag(tag);
            // The listener already fired while initial was 1, but only with false; this call
            // passes true for the first load of the chosen latest tab.
            if (tag.equalsIgnoreCase(TOPICTITLE) && !forumStatus.isDisableLatest()) {
                Tapatalkpro.getTabLatestActivity().updateLatestTopic(true);
            }

            // When the forum tab is not the start tab, the forum list is still refreshed in the
            // background, unless the caller is the forum tab, which already reloaded it above.
            if (!tag.equalsIgnoreCase(FORUMTITLE)) {
                new Thread() {
                    public void run() {

                        ForumAdapter tempAdapter = new ForumAdapter(mActivity, forumStatus.getUrl());
                        if (!(context instanceof TabForumActivity)) {
                            tempAdapter.setOnlyRefresh(true);
                            tempAdapter.getForum();
                        }
                    }
                }.start();
            }
        } else {

            // Guests land on the tag passed in by the caller.
            tabHost.setCurrentTabByTag(tabTag);
        }

        if(forumStatus.isCanModerate()&&!forumStatus.isVersionSupportMod()){
            // The notice is shown once: after the first showing, the flag in this activity's own
            // preferences (not PREFERENCE) is set to false.
            if (getPreferences(Context.MODE_PRIVATE).getBoolean("dialogshow_notification_mod", true)) {
                showDialog(33);
                SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
                editor.putBoolean("dialogshow_notification_mod", false);
                editor.commit();
            }
        }
    }

    /**
     * Safe to call from any thread because the message is handled by mUIhandler, which was built
     * on the main thread when the activity was constructed. The codes are 5 close and finish, 9
     * logout cleanup, 13 error map, and 35 toast.
     */
    public void updateUI(int actionType, Object data) {
        Message msg = mUIhandler.obtainMessage();
        msg.what = actionType;
        msg.obj = data;
        mUIhandler.sendMessage(msg);

    }

    public void updateDialog(int type){
        DialogUtil.updateProgressDialog(mProgressDlg, type, mActivity);

    }

    /**
     * Set each time dialog 3 is built; managed dialogs are built once per id and reused until
     * removed, so these keep pointing to the first built dialog's fields.
     */
    private EditText mUser;
    private EditText mPass;

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                // Indices 1 and 3 depend on the child order in the textentry layout; changing the
                // layout means changing these indices.
                LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.textentry, null);
                mUser = ((EditText) textEntryView.getChildAt(1));
                mPass = ((EditText) textEntryView.getChildAt(3));
                mUser.setText(forumStatus.getUser());
                mPass.setText("");

                return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.forumnavigateactivity_menu_login)).setView(
                        textEntryView).setCancelable(false).setPositiveButton(
                        mActivity.getString(R.string.forumnavigateactivity_menu_login), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                forumStatus.setUser(mUser.getText().toString());
                                forumStatus.setPassword(mPass.getText().toString());
                                // An empty user name resets both fields and shows a toast;
                                // otherwise authorize_user is sent with the typed credentials
                                // already on forumStatus.
                                if (forumStatus.getUser().length() <= 0) {
                                    Toast.makeText(mActivity,
                                            mActivity.getString(R.string.forumnavigateactivity_username_not_be_empty), Toast.LENGTH_LONG).show();
                                    forumStatus.setUser("");
                                    forumStatus.setPassword("");
                                } else {
                                    configCheckAdapter= new ConfigAdapter(mActivity, forumStatus.getUrl());
                                    configCheckAdapter.authorize_user();
                                    showProgress();
                                }

                            }
                        }).setNegativeButton(mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */

                    }
                }).create();
            case 99:
                // Full-screen splash. The back key finishes the whole activity, and returning
                // false still lets the dialog handle the key.
                mProgressDlgInitial = new ProgressDialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);

                mProgressDlgInitial.setMessage(mActivity.getString(R.string.connecting_to_server));
                mProgressDlgInitial.setIndeterminate(true);
                mProgressDlgInitial.setCancelable(true);

                mProgressDlgInitial.setOnKeyListener(new OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            mActivity.finish();
                        }
                        return false;
                    }
                });

                dialog = mProgressDlgInitial;
                break;

            case 0:
                mProgressDlg = new ProgressDialog(this);
                mProgressDlg.setMessage(mActivity.getString(R.string.connecting_to_server));
                mProgressDlg.setIndeterminate(true);
                mProgressDlg.setCancelable(true);

                mProgressDlg.setOnKeyListener(new OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Checking ACTION_DOWN marks the adapter cancelled once per press instead
                        // of again on key up.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getActiveAdapter() != null
                                && event.getAction() == KeyEvent.ACTION_DOWN) {
                            getActiveAdapter().setOpCancel(true);
                        }
                        return false;
                    }
                });

                dialog = mProgressDlg;
                break;

            case 2:
                // A prompt whose positive button opens the login dialog, id 3.
                return new AlertDialog.Builder(this).setMessage(mActivity.getString(
                        R.string.login_alert_msg)).setPositiveButton(mActivity.getString(
                        R.string.dlg_positive_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        mActivity.showDialog(3);
                    }
                }).create();
            // Moderation notice shown once by createTabHost; the button only closes it.
            case 33:

                return new AlertDialog.Builder(this).setMessage(mActivity.getString(
                        R.string.dialog_mod_message)).setTitle(mActivity.getString(R.string.dialog_mod_title)).setPositiveButton(mActivity.getString(
                        R.string.dlg_positive_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create();
            // Exit confirmation opened from menu item 3.
            case 16:

                return new AlertDialog.Builder(this).setTitle(
                        mActivity.getString(R.string.exit_forum_confirm)).setPositiveButton(
                        mActivity.getString(R.string.dlg_positive_button), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                mActivity.finish();

                            }
                        }).setNegativeButton(mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */

                    }
                }).create();

            case 25: // license is not certified, block app
                licenseDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(R.string.unlicensed_dialog_body)
                        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("market://search?q=pname:com.syledor.tapatalkouthub.activity");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                mActivity.startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
                // Clicking either button dismisses the dialog, so this listener finishes the
                // activity in both cases, including after the store is opened.
                licenseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        mActivity.finish();
                    }
                });
                dialog= licenseDialog;
                break;
        }

        // Ids not handled above return null.
        return dialog;
    }
    AlertDialog licenseDialog;
    /**
     * Null until onServiceConnected and again after a disconnect; onResume and onPause check for
     * that or catch the failure.
     */
    private IAlarmMonitor service = null;
    @Override
    public void onDestroy() {
        try{
            // Each step runs inside one try block, so an exception stops the remaining steps
            // without being reported.
            tracker.stop();
            unbindService(svcConn);
            super.onDestroy();
            mChecker.onDestroy();
        }catch (Exception e){

        }
    }

    /**
     * allow only checks isFinishing, dontAllow shows license dialog 25, and applicationError is
     * handled the same as dontAllow.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
        }

        public void dontAllow() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Show a dialog that takes the user to Market.
            showDialog(25);
        }

        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            dontAllow();
        }
    }

    public void closeProgress() {
        // removeDialog discards the cached progress dialog so the next showDialog(0) builds a
        // fresh one.
        mActivity.removeDialog(0);
        try {
            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mActivity.dismissDialog(0);
            }

            // The shared web view must be detached from the splash dialog's layout before it can
            // be given a parent again.
            ViewGroup parentView = (ViewGroup) EntryActivity.webView.getParent();
            if (parentView != null) {
                parentView.removeView(EntryActivity.webView);
            }
            if(mProgressDlgInitial != null && mProgressDlgInitial.isShowing()){
                // The orientation is reset to unspecified, and only when the splash dialog was
                // actually showing.
                this.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                mActivity.dismissDialog(99);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // mPBar is only assigned from outside this class; a null is caught here.
            mPBar.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }

    }

    public void showProgress() {
    }

    public ProgressBar mPBar;

    private Handler mUIhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 5 ends the screen after closing the progress dialogs.
            if (5 == msg.what) {
                closeProgress();
                mActivity.finish();
            } else if (35 == msg.what) {
                Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();

            } else if (9 == msg.what) {
                closeProgress();

                SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
                        .edit();
                editor.remove(forumStatus.getUrl() + "|username");
                editor.remove(forumStatus.getUrl() + "|password");
                editor.remove(forumStatus.getUrl() + "|inbox");
                editor.remove(forumStatus.getUrl() + "|outbox");
                editor.remove(forumStatus.getForumId() + "|username");
                editor.remove(forumStatus.getForumId() + "|password");
                editor.remove(forumStatus.getForumId() + "|inbox");
                editor.remove(forumStatus.getForumId() + "|outbox");

                forumStatus.setLogin(false);
                editor.commit();
                Util.cleanCache("longterm/" + forumStatus.getCachePath());
                Util.cleanCache("session/" + forumStatus.getCachePath());
                // cleanCache removes the folders, so they are recreated before any later cache
                // write.
                Util.createCacheSessionDir(cacheUrl);
                Util.createCacheLongtermDir(cacheUrl);

                ((Tapatalkpro) mActivity.getApplicationContext()).cleanActivity(mActivity);
            } else if (13 == msg.what) {
                HashMap map = (HashMap) msg.obj;

                String errormessage = (String) map.get("errormessage");
                if (map.containsKey("faultCode")) {
                    int faultCode = ((Integer) map.get("faultCode")).intValue();
                    String methodName = (String) map.get("methodName");
                    // mark_all_as_read faults are silent, and get_unread_topic faults also leave
                    // the progress dialog open.
                    if (!methodName.equalsIgnoreCase("mark_all_as_read")) {

                        if (!methodName.equalsIgnoreCase("get_unread_topic"))
                            closeProgress();

                        if (methodName.equalsIgnoreCase("search_topic")) {
                            // For search_topic, fault 18 shows a fixed string, fault 20 shows the
                            // server's message, and any other fault shows a generic error.
                            if (faultCode == 18) {
                                Toast.makeText(mActivity,
                                        ForumNavigationActivity.this.getText(R.string.Search_Topic_Failed).toString(),
                                        Toast.LENGTH_LONG).show();
                            } else if (faultCode == 20) {
                                Toast.makeText(mActivity, errormessage,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mActivity,
                                        ForumNavigationActivity.this.getText(R.string.Display_Error_Message).toString(),
                                                Toast.LENGTH_LONG).show();
                            }
                        } else if (methodName.equalsIgnoreCase("get_unread_topic")
                                || methodName.equalsIgnoreCase("get_participated_topic")){
                            // do nothing
                        } else {
                            // For other methods, fault 18 shows the server's message, and any
                            // other fault gets its text from Util.getErrorString using the code
                            // and method name.
                            if (faultCode == 18)
                                Toast.makeText(mActivity, errormessage,
                                        Toast.LENGTH_LONG).show();
                            else {

                                Toast.makeText(
                                        mActivity,
                                        Util.getErrorString(mActivity, faultCode,
                                                methodName), Toast.LENGTH_LONG)
                                        .show();
                            }

                        }
                    }
                } else {
                    // Errors without a fault code always close the progress dialog and show the
                    // message.
                    closeProgress();

                    Toast.makeText(mActivity, errormessage, Toast.LENGTH_LONG).show();
                }
            }

        }

    };

    private ConfigAdapter configCheckAdapter;

    /**
     * Shows only the forum tab and hides the tab bar, as createTabHost does for a guest.
     */
    public void guestLogin() {

        closeProgress();
        tabHost.setCurrentTabByTag(FORUMTITLE);
        tabHost.getTabWidget().setVisibility(View.GONE);
    }

    protected void onSaveInstanceState(Bundle outState)  {
        try {
            // dismissDialog throws when dialog 0 was never shown; the error is swallowed so that
            // saving the state still happens.
            dismissDialog(0);
        } catch (Exception e) {}

        super.onSaveInstanceState(outState);
    }

    private ServiceConnection svcConn = new ServiceConnection() {


            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast straight to IAlarmMonitor, so the service must return an
                // object implementing it from the same process. Registration errors are ignored.
                service = ((IAlarmMonitor) binder);
                try {
                    service.registerAccount(forumStatus.getForumId(), forumStatus.getUser(), listener);
                } catch (Throwable t) {
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                service = null;
            }

    };
    /**
     * Receives new-PM messages and routes them through updateUI with code 35, so the toast is
     * shown on the main thread.
     */
    private IAlarmListener listener = new IAlarmListener() {
        @Override
        public void newPmStatus(String message) {
            mActivity.updateUI(35,message);
        }
    };

    /**
     * Content for the placeholder tab only: a blank view that createTabHost removes with
     * clearAllTabs.
     */
    public View createTabContent(String tag) {

        return new View(mActivity.getApplicationContext());
    }

}
