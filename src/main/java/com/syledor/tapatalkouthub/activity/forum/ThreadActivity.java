/*
 * Shows one forum thread as a list and hosts every action on the thread and its posts. onCreate
 * reads the forum session and topic extras, builds the custom title bar and the ad view, and
 * creates a ThreadAdapter that is handed this activity. Results come back through updateUI, which
 * posts integer-coded messages to a Handler on the main thread. Most actions open progress dialog
 * 0 and call the adapter, and the handler closes that dialog when a result or an error arrives.
 * Post actions are picked from dialogs that onCreateDialog builds by id, and downFile streams
 * attachments to external storage on a background thread that reports progress through the same
 * handler.
 */
package com.syledor.tapatalkouthub.activity.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter;
import com.syledor.tapatalkouthub.adapter.forum.ThreadAdapter.AttachmentInfo;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.bean.PostData;
import com.syledor.tapatalkouthub.bean.Topic;
import com.syledor.tapatalkouthub.util.CustomTracker;
import com.syledor.tapatalkouthub.util.DialogUtil;
import com.syledor.tapatalkouthub.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * mFocusItemPosition chooses the post that every per-post action works on. It must be set before
 * dialogs 10, 19, 28, 29 or 35 are shown, and before any action method is called.
 */
public class ThreadActivity extends Activity implements ForumActivityStatus {
	/**
	 * Key in this activity's private preferences. It reads true until the first received ad shows
	 * dialog 2, and is then stored as false, so that dialog appears only once.
	 */
	private final static String ADMOBALERT = "tapatalkouthub.admob_alert";
	/**
	 * Item ids for menu group 0. onPrepareOptionsMenu adds items under these ids, and
	 * onOptionsItemSelected switches on the same values.
	 */
	public final static int MENU_REFRESH = 0;
	public final static int MENU_NEWESTPOST = 1;
	public final static int MENU_REPLY = 2;
	public final static int MENU_QUOTE = 4;
	public final static int MENU_EDIT = 5;
	public final static int USER_PROFILE = 6;
	public final static int THREAD_CLOSE = 7;
	public final static int MENU_SUBSCRIBE = 8;
	public final static int MENU_UNSUBSCRIBE = 9;
	public final static int MENU_BROWSER = 10;
	public final static int MENU_THREAD_MODERATE = 11;
	public final static int MENU_SHARE = 12;
	public ListView threadList = null;
	public Topic mTopic;
	/**
	 * Topic, post and forum ids are read from intent extras in onCreate. They are passed on to the
	 * adapter, the reply and edit screens, and the result intent.
	 */
	String mTopicId = null;
	String mPostId = null;
	String mForumId = null;
	public String mTopicTitle = null;
	public boolean isNew = false;
	ThreadAdapter mThreadAdapter = null;
	/**
	 * Public so other code can set which list position the next post action targets. actionDelete
	 * treats position 2 on page 1 specially.
	 */
	public int mFocusItemPosition;
	/**
	 * Set from the isAnn extra. When true, the Reply item is left out of the menu, and the flag is
	 * also passed to the adapter.
	 */
	private boolean isAnn = false;
	/**
	 * Assigned only when dialog 0 is created. Handler code 31 changes its message only when this
	 * is non-null.
	 */
	ProgressDialog mProgressDialog = null;
	/**
	 * Recreated for every download, because downFile removes dialog 17 before showing it again.
	 */
	ProgressDialog mDownloadProgressDialog = null;
	/**
	 * Written on the main thread, when the download dialog is dismissed or cancelled, and read by
	 * the download thread's copy loop, which stops at the next chunk once it becomes true.
	 */
	boolean isDownloadCancel = false;
	private Handler mUIhandler;
	private int mReplyCount;
	private ForumStatus forumStatus;
	public String getActivityID(){
		return getHost(forumStatus.getUrl())+"."+forumStatus.getUser();
	}
	private ThreadActivity mActivity;
	private CustomTracker tracker;
	public CustomTracker getTracker() {
		return tracker;
	}



	public int getFocusItemPosition() {
		return mFocusItemPosition;
	}
	public static String getHost(String url){
		if(url==null) return null;
		String ret=url;
		if(!url.startsWith("http://"))
			url = "http://"+url;
		URL theUrl;
		try {
			theUrl = new URL(url);
			ret = theUrl.getHost();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(ret.startsWith("www."))ret=ret.replaceFirst("www.", "");
		return ret;
	}
	public static String getRefer(String url){
		if(url==null) return null;
		URL theUrl;
		String ret=url;
		try {
			theUrl = new URL(url);
			ret = theUrl.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return ret;
	}	
	/**
	 * @return the forumStatus
	 */
	public ForumStatus getForumStatus() {
		return forumStatus;
	}
	/**
	 * Replaces the window title with the thread_title layout and fills in page and post counts.
	 * For example, mPage 2, totalPage 5 and mPost 43 show "2/5" and "43", each followed by its
	 * label. Any exception is printed and ignored, which leaves the current title in place.
	 */
	public void updateTitle(int mPage,int totalPage,int mPost){
		try{
			
				
				// Looks up the platform's internal title container id through reflection. When
				// that field does not exist, the lookup throws and the catch below leaves the
				// title untouched.
				Class titleContainerImpl = Class.forName("com.android.internal.R$id");                
			    Field field_titleContainer = titleContainerImpl.getField("title_container");                
			    int titleContainerId = (Integer) field_titleContainer.get(null);                
			    ViewGroup layout = (ViewGroup) getWindow().findViewById(titleContainerId);                
			    layout.removeAllViews();                
			    // Works only because onCreate requested FEATURE_CUSTOM_TITLE before
			    // setContentView.
			    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.thread_title);     
			    TextView PageText = (TextView)findViewById(R.id.page_text);   
			    PageText.setText(String.valueOf(mPage)+"/"+String.valueOf(totalPage)+" "+mActivity.getString(R.string.ThreadActivity_currentpage_4));//totalPage
			    TextView PostText = (TextView)findViewById(R.id.post_text);
			    PostText.setText(String.valueOf(mPost)+" "+mActivity.getString(R.string.ThreadActivity_currentpage_3));//total  posts

		}catch (Exception e) {
			 e.printStackTrace();
		 }
		
		
	}
    @Override
    protected void onPause() {
        
    	// Lets the adapter store the current list position before the activity leaves the
    	// foreground. Failures are swallowed so that super.onPause still runs.
    	try {
			mThreadAdapter.cacheLastPosition();
		} catch (Exception e) {
			e.printStackTrace();
		}       
        super.onPause();
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme must be set before super.onCreate and before the content view is inflated, or
		// the light style would not apply.
		if(TapPreferenceActivity.isLightTheme(this))setTheme(R.style.LightThread);
		super.onCreate(savedInstanceState);
		mActivity = this;
		
		tracker = CustomTracker.getInstance();
		// Starts the tracker, which onDestroy stops. Code 18 in the handler records a page view
		// with it.
		tracker.start(getString(R.string.analytics_code), 20, this);
		
		// The application's shared session is preferred. The intent's serialized copy is used when
		// that lookup throws or returns null. From here on, forumStatus is used without null
		// checks.
		try {
			forumStatus = ((Tapatalkpro)getApplication()).getForumStatus();
		}catch (Exception e) {
			e.printStackTrace();
			forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
		}
		if(forumStatus==null) forumStatus = (ForumStatus) getIntent().getSerializableExtra("forumStatus");
		forumStatus.setTheme(TapPreferenceActivity.isLightTheme(this));
		mForumId = getIntent().getStringExtra("forumid");
        // Must be requested before setContentView at the end of onCreate. updateTitle later relies
        // on this feature.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
        // Uses the same reflection as updateTitle to install forum_title. It shows "user @ forum"
        // when logged in, or the guest label otherwise. Any failure is ignored silently.
        try{
		Class titleContainerImpl = Class.forName("com.android.internal.R$id");                
        Field field_titleContainer = titleContainerImpl.getField("title_container");                
        int titleContainerId = (Integer) field_titleContainer.get(null);                
        ViewGroup layout = (ViewGroup) getWindow().findViewById(titleContainerId);                
        layout.removeAllViews();                
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.forum_title);
        if(forumStatus.isLightTheme())setTitleColor(getResources().getColor(R.color.app_title_blue));
        if(forumStatus.isLogin())
        ((TextView)findViewById(R.id.custom_title_text)).setText(forumStatus.getUser()+" @ "+forumStatus.getForumName());
        else
        ((TextView)findViewById(R.id.custom_title_text)).setText(mActivity.getString(R.string.forumnavigateactivity_guest)+" @ "+forumStatus.getForumName());
        }catch (Exception e) {
		}
        // reply_count defaults to 0. A missing topic extra is replaced by an empty Topic, so the
        // menu and dialog code can call its methods without null checks.
        mReplyCount = getIntent().getIntExtra("reply_count", 0);
		mTopicId = getIntent().getStringExtra("topic_id");
		mPostId = getIntent().getStringExtra("post_id");
		mTopicTitle = getIntent().getStringExtra("topic_title");
		isAnn = getIntent().getBooleanExtra("isAnn", false);
		isNew = getIntent().getBooleanExtra("isNew", false);
		mTopic = (Topic) getIntent().getSerializableExtra("topic");
		if(mTopic==null)mTopic=new Topic();
		Util.lockReset();
		// Created on the main thread, so every branch below runs on the UI thread. This holds even
		// when updateUI is called from the adapter or the download thread. Branches are chosen by
		// msg.what, and msg.obj carries each code's payload.
		mUIhandler = new Handler(){
			public void handleMessage(Message msg) {
				// Code 18 attaches the adapter to the list and scrolls to the adapter's jump
				// position when it is above 0. When no title came with the intent, an ad id is set
				// and no ad has loaded yet, the thread title becomes the ad keywords. Finally, it
				// closes the progress dialog.
				if (msg.what == 18) {
					tracker.trackPageView("/TapatalkThreadView");
					threadList.setAdapter(mThreadAdapter);
					if(mThreadAdapter.getJumpTo() > 0)threadList.setSelection(mThreadAdapter.getJumpTo());
					if(mTopicTitle == null &&(forumStatus.admob_id != null && forumStatus.admob_id.length() > 0)&&!ad.hasAd()){
						ad.setKeywords(mThreadAdapter.getTitle());
					}
					closeProgress();
				}else if (13 == msg.what) {
					HashMap data = (HashMap) msg.obj;
					String errorMsg = (String) data.get("errormessage");
					if (data.containsKey("faultCode")) {
						int faultCode = (Integer) data.get("faultCode");
						String methodName = (String) data.get("methodName");
						closeProgress();
						if (!methodName.equalsIgnoreCase("get_quote_post") && !methodName.equalsIgnoreCase("get_quote_pm")) {
							if (faultCode == 18)
								Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
							else {
								Toast.makeText(mActivity, Util.getErrorString(mActivity, faultCode, methodName), Toast.LENGTH_LONG).show();
							}
						}
					} else {
						closeProgress();
						Toast.makeText(mActivity, errorMsg, Toast.LENGTH_LONG).show();
					}
				}else if (14 == msg.what) {
					// Code 14 only asks the adapter to refresh its icons. It does not touch the
					// progress dialog.
					mThreadAdapter.updateIcons();
				}else if (16 == msg.what) {
					// Code 16 accepts either a Boolean or a HashMap with result and result_text. A
					// true result shows the subscribe message. A false map result shows
					// result_text. Any cast or unboxing exception is swallowed, after the progress
					// dialog is already closed.
					closeProgress();
					try {
						if(msg.obj instanceof Boolean){
							Boolean ret = (Boolean)msg.obj;
							if(ret){
			                    Toast.makeText(mActivity, mActivity.getString(R.string.subscribe_topic_message), Toast.LENGTH_LONG).show();
							}
						}else{
						HashMap ret = (HashMap)msg.obj;
						if((Boolean)ret.get("result")){
		                    Toast.makeText(mActivity, mActivity.getString(R.string.subscribe_topic_message), Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(mActivity, (String)ret.get("result_text"), Toast.LENGTH_LONG).show();
						}
						}
						
					} catch (Exception e) {
					}
				}else if(33 == msg.what){
					// Codes 33 and 26 only close the progress dialog.
					mActivity.closeProgress();
				}else if (26 == msg.what) {
					mActivity.closeProgress();					
				}else if (31 == msg.what) {
					// Code 31 comes from updateDialog. Types 0 to 3 select the stage text:
					// connecting, sending, receiving, processing. Any other type sets an empty
					// message.
					if (mProgressDialog != null) {
						int type = ((Integer) msg.obj);
						String message = "";
						if (type == 0)
							message = getString(R.string.connecting_to_server);
						else if (type == 1)
							message = getString(R.string.sending_request_to_server);
						else if (type == 2)
							message = getString(R.string.receiving_from_server);
						else if (type == 3)
							message = getString(R.string.processing);

						mProgressDialog.setMessage(message);
					}
				}else if (msg.what == 6) {
					// Code 6 is rewrapped as a code 13 payload with faultCode 20 and methodName
					// get_thread, with msg.obj's text as errormessage. It is posted again through
					// updateUI and handled on a later pass of this handler.
					try {
						closeProgress();
						Map data = new HashMap();
						data.put("faultCode", 20);
						data.put("methodName", "get_thread");
						data.put("errormessage", msg.obj.toString());
						mActivity.updateUI(13, data);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(36 == msg.what){
					// Code 36 carries the cumulative byte count from the download thread. For
					// example, with a 5000-byte file, progress moves through 1024, 2048 and so on.
					// After the loop, currentMax becomes 5000 and a final 5000 arrives. That
					// equality updates the attachment row, enables the open button and relabels
					// the cancel button.
					try{
						int progress = (Integer)msg.obj;
						// The maximum is set again on every message, because the download thread
						// replaces currentMax with the real byte count at the end.
						mDownloadProgressDialog.setMax((int)currentMax);
						mDownloadProgressDialog.setProgress(progress);
						if((int)currentMax==progress){
                            // Only image attachments get a thumbnail and a stored mime type. Every
                            // completed attachment gets its view button.
                            if(mThreadAdapter.currentAttach.contentType.equalsIgnoreCase("image")){
                        		mThreadAdapter.currentAttach.iconView.setImageBitmap(Util.getRemotePicSmall(currentFile));
                        		mThreadAdapter.currentAttach.mimeType = currentMime;
                            }
                        	mThreadAdapter.currentAttach.viewButton.setVisibility(android.view.View.VISIBLE);
                        	mDownloadProgressDialog.getButton(DialogInterface.BUTTON1).setEnabled(true);
                        	mDownloadProgressDialog.getButton(DialogInterface.BUTTON2).setText(R.string.dlg_positive_button);
                        	
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}
		};
		setContentView(R.layout.threadview);
		threadList = (ListView)findViewById(R.id.list);
		// The use_admob resource decides whether ads can show at all. When it is false, the view
		// stays disabled, and it is also hidden when ads are enabled in preferences with an ad id.
		// When it is true and both conditions hold, the view is enabled with the forum's publisher
		// id, the topic keywords and a listener.
		if(!getResources().getBoolean(R.bool.use_admob)){
			if(TapPreferenceActivity.isAdsOpen(mActivity)&&(forumStatus.admob_id != null && forumStatus.admob_id.length() > 0)){
				try {
					ad=(AdView)findViewById(R.id.ad);
					ad.setEnabled(false);
					ad.setVisibility(View.GONE);
					AdManager.setTestDevices( 
							new String[] {                 // Android emulator
								"emulator",         
							}
					);	
					ad.setKeywords(mTopicTitle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				ad=(AdView)findViewById(R.id.ad);
				ad.setEnabled(false);
			}
		}else{
			if(TapPreferenceActivity.isAdsOpen(mActivity)&&(forumStatus.admob_id != null && forumStatus.admob_id.length() > 0)){
			try {
				ad=(AdView)findViewById(R.id.ad);
				ad.setEnabled(true);
				ad.setVisibility(View.VISIBLE);
				AdManager.setPublisherId(forumStatus.admob_id);
				AdManager.setTestDevices( 
						new String[] {                 // Android emulator
							"emulator",         
						}
				);	
				ad.setKeywords(mTopicTitle);
				// 注册监听器
		        ad.setAdListener(new AdmobListener());
			} catch (Exception e) {
				e.printStackTrace();
			}
			}else{
				ad=(AdView)findViewById(R.id.ad);
				ad.setEnabled(false);
			}
		}		
		// Created last, after the handler and the list exist. The adapter receives this activity
		// and reports back through updateUI, which needs mUIhandler.
		mThreadAdapter = new ThreadAdapter(mActivity,forumStatus.getUrl(), mTopicId, mReplyCount, isNew, isAnn, mPostId);
	}

	/**
	 * Can be called from any thread. Messages are queued and handled in order on the main thread
	 * by mUIhandler.
	 */
	public void updateUI(int actionType, Object data) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = actionType;
		msg.obj = data;
		mUIhandler.sendMessage(msg);
	}
	/**
	 * Wraps a stage type in code 31. Only types 0 to 3 produce a non-empty progress message.
	 */
	public void updateDialog(int type) {
		Message msg = mUIhandler.obtainMessage();
		msg.what = 31;
		msg.obj = new Integer(type);
		mUIhandler.sendMessage(msg);

	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Build.VERSION.SDK is a string, so it is parsed here. Level 9 and above use the _new icon
		// set throughout this method.
		int sdk = Integer.parseInt(Build.VERSION.SDK);
		// The menu is rebuilt every time it is shown. Clearing group 0 first keeps items from the
		// previous showing from piling up.
		menu.removeGroup(0);
		MenuItem refreshItem = menu.add(0, MENU_REFRESH, 0,  mActivity.getString(R.string.forumnavigateactivity_menu_refresh));
		if(sdk >= 9)refreshItem.setIcon(R.drawable.menu_refresh_new);
		else refreshItem.setIcon(R.drawable.menu_refresh);

		// Reply and subscribe appear only for logged-in users. Reply also needs a non-announcement
		// thread and the adapter's permission. The subscribe item toggles on the adapter's
		// issubscribe flag.
		if (forumStatus.isLogin()) {
			if (!isAnn) {
				if(mThreadAdapter.isCanReply()){
					MenuItem replyItem = menu.add(0, MENU_REPLY, 0,  mActivity.getString(R.string.forumnavigateactivity_dlg_item_reply));
					if(sdk >= 9)replyItem.setIcon(R.drawable.pm_reply_new);
					else replyItem.setIcon(R.drawable.pm_reply);
				}
			}

			if (mThreadAdapter.issubscribe) {
				MenuItem subItem = menu.add(0, MENU_UNSUBSCRIBE, 0, mActivity.getString(R.string.ForumMenuAdapter_subscribe_menu));
				if(sdk >= 9)subItem.setIcon(R.drawable.menu_subscribe_new);
				else subItem.setIcon(R.drawable.menu_subscribe);
			} else {
				MenuItem subItem = menu.add(0, MENU_SUBSCRIBE, 0,  mActivity.getString(R.string.forumnavigateactivity_menu_subscribe));
				if(sdk >= 9)subItem.setIcon(R.drawable.menu_subscribe_new);
				else subItem.setIcon(R.drawable.menu_subscribe);
			}
		}
		// The moderation item needs forum-level moderation plus at least one of the topic's
		// approve, close, delete or stick permissions.
		if (forumStatus.isCanModerate() && mTopic != null) {
			if(mTopic.isCanApprove()||mTopic.isCanClose()||mTopic.isCanDelete()||mTopic.isCanStick()){
			    menu.add(0, MENU_THREAD_MODERATE, 0, mActivity.getString(R.string.ThreadActivity_menu_moderate)).setIcon(R.drawable.menu_moderation);
			}			
		}		
		MenuItem closeItem = menu.add(0, THREAD_CLOSE, 0,  mActivity.getString(R.string.ThreadActivity_menu_close));
		if(sdk >= 9)closeItem.setIcon(R.drawable.menu_close_thread_new);
		else closeItem.setIcon(R.drawable.menu_close_thread);
		
		// Open in browser and Share are offered only for the forum types checked here.
		if (forumStatus.isVB() || forumStatus.isIP() || forumStatus.isSMF() || forumStatus.isPB() || forumStatus.isXF() || forumStatus.isMB()) {
			MenuItem broswerItem = menu.add(0, MENU_BROWSER, 0,  mActivity.getString(R.string.open_in_broswer));
			if(sdk >= 9)broswerItem.setIcon(R.drawable.menu_goto_broswer_new);
			else broswerItem.setIcon(R.drawable.menu_goto_broswer);
			MenuItem shareItem = menu.add(0, MENU_SHARE, 0, mActivity.getString(R.string.action_share));
			if(sdk>=9)shareItem.setIcon(R.drawable.menu_share_new);
			else shareItem.setIcon(R.drawable.menu_share);
		}
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// The progress dialog opens before the refresh. Handler code 18 or 13 closes it.
			showProgress();
			mThreadAdapter.refresh();
			handled = true;
			break;
		case MENU_REPLY:
		    startReplyActivity(null, null);
			handled = true;
			break;
		case MENU_BROWSER:
			try{
				Uri tUri;
				// Any failure building the topic url or starting the viewer is swallowed. The item
				// still counts as handled.
				tUri = Uri.parse(Util.getTopicUrl(forumStatus ,mTopicId,mThreadAdapter.getTitle()));
				Intent returnIt = new Intent(android.content.Intent.ACTION_VIEW,tUri);
				mActivity.startActivity(returnIt);
			}catch (Exception e) {
			}
			handled = true;
			break;
		case THREAD_CLOSE:
			finishActiviry();
			handled = true;
			break;
		case MENU_SUBSCRIBE:
			mThreadAdapter.subscribeTopic();
			handled = true;
			break;
		case MENU_UNSUBSCRIBE:
			mThreadAdapter.unSubscribeTopic();
			// The toast appears right away and does not wait for the server's answer.
			Toast.makeText(ThreadActivity.this, getString(R.string.unsubscribe_topic_message), Toast.LENGTH_SHORT).show();
			handled = true;
			break;
		case MENU_THREAD_MODERATE:
			// Removing the dialog first makes onCreateDialog build it again from the current topic
			// state. Otherwise Android would reuse the cached instance. Every
			// removeDialog/showDialog pair in this class follows the same pattern.
			mActivity.removeDialog(31);
			mActivity.showDialog(31);
			handled = true;
			break;
		case MENU_SHARE:
			mTopic.actionShareTopic(forumStatus, this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}


	@SuppressWarnings("unchecked")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 0 is the shared progress dialog. Pressing Back sets the adapter's cancel flag,
		// and returning false still lets the dialog cancel itself.
		case 0: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(mActivity.getString(R.string.connecting_to_server));
			dialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
						mThreadAdapter.setOpCancel(true);
					return false;
				}

			});
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
			return dialog;
		}
		// Dialog 1 lists the adapter's pages with the last one preselected. The choice index is
		// 0-based, so it gets +1. When getThreadByPage returns false, a toast is shown and the
		// dialog stays open.
		case 1:
			return new AlertDialog.Builder(this)
					       .setTitle(mActivity.getString(R.string.ThreadActivity_jumpto))
							.setSingleChoiceItems(mThreadAdapter.getPageView(), mThreadAdapter.getPageView().length-1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									boolean ret = mThreadAdapter.getThreadByPage(whichButton + 1, false);
									if (ret) {
										mActivity.dismissDialog(1);
										showProgress();
									} else
										Toast.makeText(mActivity, mActivity.getString(R.string.ThreadActivity_firstpost_string), Toast.LENGTH_LONG).show();
								}
							}).create();
		case 2:
			return new AlertDialog.Builder(this).setTitle(getString(R.string.support_forum))
					.setMessage(getString(R.string.support_message)).setPositiveButton(getText(R.string.Okay).toString(),
							new DialogInterface.OnClickListener() {
						        	public void onClick(DialogInterface dialog, int whichButton) {
						        	} }).create(); 
		// Dialog 10 builds its list from permissions, so item positions change. The click handler
		// therefore matches the chosen label text rather than the index. Send message is left out
		// when either name is unknown, or when the author is the current user.
		case 10:
			try {
				PostData p = mThreadAdapter.getPost(mFocusItemPosition);
				ArrayList<String> a = new ArrayList<String>();
				if(p.authorName!=null&&forumStatus.getUser()!=null)
				if(!p.authorName.toLowerCase().equalsIgnoreCase(forumStatus.getUser().toLowerCase())) a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_sendmsg));
				if(forumStatus.isReportPost()) a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_report));
				a.add(mActivity.getString(R.string.copy));
				a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_viewprofile));
				a.add(mActivity.getString(R.string.open_post_in_broswer));
				String[] dialog_items = a.toArray(new String[a.size()]);
				return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.string_actions)).setItems(
						dialog_items, new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog, int which) {
									String action = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);

									if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_viewprofile))) {
										actionViewProfile();
									} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_report))) {
										actionReport();
									} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_sendmsg))) {
										actionPm();
									}else if (action.equalsIgnoreCase(mActivity.getString(R.string.open_post_in_broswer))){
										actionOpenPostInBrowser();
									}
									else if (action.equalsIgnoreCase(mActivity.getString(R.string.copy))){
										actionCopyPost();
									} 
					        	} }).create();
			} catch (Exception e) {
				return null;
			}

		// Dialog 28 offers edit (when allowed or for the user's own post), delete or undelete by
		// isDeleted, approve or unapprove by isApprove, and ban when allowed and not yet banned.
		// Labels are matched the same way as in dialog 10.
		case 28: {
			PostData p = mThreadAdapter.getPost(mFocusItemPosition);
			ArrayList<String> a = new ArrayList<String>();
			if (p.canEdit|| p.authorName.toLowerCase().equalsIgnoreCase(forumStatus.getUser().toLowerCase())) {
				a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_edit));
			}
			if (p.canDelete) {
				
				if(p.isDeleted)
				    a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_undelete));
				else
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_delete));
			}
			if (p.canApprove){
				if(p.isApprove)
				   a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_unapprove));
				else 
					a.add(mActivity.getString(R.string.ThreadActivity_dlgitem_approve));
			}
			if(p.canBan&&!p.isBan){
				a.add(getString(R.string.ban_dialog_header)+" "+p.getRealName());
			}
			String[] dialog_items = a.toArray(new String[a.size()]);
			return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.string_actions)).setItems(dialog_items,
					new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {
								String action = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
								if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_edit))) {
									actionEdit();
								} else if (action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_delete))) {
									actionDelete();
								} else if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_undelete))){
									/*
									 * undelete
									 */
									mActivity.showProgress();
								    p.unDeletePost(mThreadAdapter, mActivity);
								} else if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_approve))){
									mActivity.showProgress();
									p.approvePost(mThreadAdapter, mActivity, true);
								}else if(action.equalsIgnoreCase(mActivity.getString(R.string.ThreadActivity_dlgitem_unapprove))){
									mActivity.showProgress();
									p.approvePost(mThreadAdapter, mActivity, false);
								}else if(action.equalsIgnoreCase(getString(R.string.ban_dialog_header)+" "+p.getRealName())){
									mActivity.showProgress();
									mActivity.removeDialog(35);
									mActivity.showDialog(35);
								}
				        	} }).create();
		}
		case 17:
			/*
			 * download dialog
			 */
			
			mDownloadProgressDialog = new ProgressDialog(mActivity);
			// Dialog 17 starts with MAX_PROGRESS as its maximum, until the first code 36 message
			// sets the real length.
			mDownloadProgressDialog.setIcon(android.R.drawable.stat_sys_download);
			mDownloadProgressDialog.setTitle(R.string.update_download_progress);
			mDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadProgressDialog.setMax(MAX_PROGRESS);
			// Any dismissal, including Back, stops the download loop at its next read.
			mDownloadProgressDialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					isDownloadCancel = true;
				}
			});
		    mDownloadProgressDialog.setButton(getText(R.string.dlg_open_button), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
                   
                	// currentFile is the unique path chosen in downFile. An .apk file is opened
                	// with the package archive type. Other files use the media scanner's uri when
                	// the scan has finished, and otherwise the file with the mime type found
                	// during download.
                	File file = new  File(currentFile);
                	if(currentFile.toLowerCase().endsWith(".apk")){
                		Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        startActivity(intent);
                	}else{
    				    Intent intent = new Intent(Intent.ACTION_VIEW);
    				    if(scanUri!=null)intent.setData(scanUri);
    				    else
    				        intent.setDataAndType(Uri.fromFile(file), currentMime);
	    				    try {
	    						startActivity(intent);
	    					} catch (Exception e) {
	    						// A missing viewer app for the type only shows a toast.
	    						Toast.makeText(mActivity, mActivity.getString(R.string.download_no_application_title), Toast.LENGTH_LONG).show();
	    					}
                	}

		        }
		    });
		    mDownloadProgressDialog.setButton2(getText(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
                   isDownloadCancel = true;
		        }
		    });
			return mDownloadProgressDialog;

		case 19: {
			// Dialog 19 pre-fills the reason with the default report text, followed by a blank
			// line and the signature when one is set. The post id is captured when the dialog is
			// built.
			LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.report, null);
			EditText mReason = (EditText) textEntryView.getChildAt(0);
			String post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
			String default_message = mActivity.getString(R.string.report_dialog_default_message);
			String singature = TapPreferenceActivity.getSingature(mActivity);
			if(singature!=null&&singature.length()>0){
			     default_message = default_message+"\n\n"
		         + singature;
			}
			mReason.setText(default_message);
			return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.report_dialog_title)).setView(textEntryView)
					.setCancelable(false).setPositiveButton(mActivity.getString(R.string.report_dialog_postive_button), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// The report parameters are the post id and the reason as bytes, or
							// null. The success toast appears right away and does not wait for the
							// server.
							ArrayList para = new ArrayList();
							para.add(post_id);
							if (mReason.getText() != null) {
								para.add(mReason.getText().toString().getBytes());
							} else {
								para.add(null);
							}

							mThreadAdapter.report_post(para);
							Toast.makeText(mActivity, mActivity.getString(R.string.report_successful), Toast.LENGTH_LONG).show();

						}

					}).setNegativeButton(mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        	} }).create();
		}
		case 27:
			return DialogUtil.getDeleteDialog(mActivity, mTopic, mThreadAdapter);
		case 29: {
			// Dialog 29 asks for a delete reason. The parameters sent are post id, the number 1,
			// and the reason bytes or null, and progress shows until the adapter reports back.
			LinearLayout textEntryView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.deletetopic, null);
			EditText mReason = (EditText) textEntryView.getChildAt(0);
			String post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
			return new AlertDialog.Builder(this).setTitle(mActivity.getString(R.string.delete_reason_dialog_title)).setView(textEntryView)
					.setCancelable(false).setPositiveButton(mActivity.getString(R.string.report_dialog_postive_button), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							mActivity.showProgress();
							ArrayList para = new ArrayList();
							para.add(post_id);
							para.add(1);
							if (mReason.getText() != null) {
								para.add(mReason.getText().toString().getBytes());
							} else {
								para.add(null);
							}

							mThreadAdapter.deletePost(para);

						}

					}).setNegativeButton(mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        	} }).create();
		}
		case 30:
			/*
			 * delete alert dialog
			 */
			return new AlertDialog.Builder(this).setMessage(getString(R.string.delete_first_post_msg)).setPositiveButton(
					getText(R.string.Okay).toString(), new DialogInterface.OnClickListener() {
				        	
				        	public void onClick(DialogInterface dialog, int whichButton) {
				        		mActivity.removeDialog(29);
				        		mActivity.showDialog(29);
				        	}
				        }).setNegativeButton(mActivity.getString(R.string.dlg_negative_button), new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int whichButton) {
			        	} }).create();
		case 31:
			return DialogUtil.getModerateDialog(mActivity, forumStatus, mThreadAdapter, mTopic);
		case 32:
			return DialogUtil.getLoginModDialog(mActivity, forumStatus, mThreadAdapter);
		case 35:
			return DialogUtil.getBanDialog(mActivity, mThreadAdapter.getPost(mFocusItemPosition).getRealName(),mThreadAdapter);
		case 36:
			return DialogUtil.getDeleteAllPostDialog(mActivity, mTopic.getRealName());
		default:
			return null;
		}

	}

	public void actionQuote() {
		// get_quote_post faults are not shown by handler code 13. That branch only closes the
		// progress dialog.
		String Post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
		this.showProgress();
		mThreadAdapter.getQuotePost(Post_id);
	}

	public void actionEdit() {
		String Post_id = mThreadAdapter.getPost(mFocusItemPosition).postId;
		// The request goes out before progress is shown. Its result comes back through the
		// adapter.
		mThreadAdapter.getPostContent(Post_id);
		showProgress();
	}

	public void actionShare() {
		PostData post = mThreadAdapter.getPost(mFocusItemPosition);
			// The shared text is the post url, a CRLF, then the topic title, sent as text/plain
			// through a chooser.
			String url = Util.getPostUrl(forumStatus,post.postId,mTopicId,mTopicTitle);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_TEXT, url + "\r\n" + mTopicTitle);
			startActivity(Intent.createChooser(intent, "Share"));
		
	}

	public void actionModify() {
		mActivity.removeDialog(28);
		mActivity.showDialog(28);
	}

	public void actionDelete() {
		// Position 2 on page 1 gets confirmation dialog 30 before the reason dialog. For example,
		// position 2 on page 1 opens 30, while the same position on page 2 goes straight to 29.
		if (mFocusItemPosition == 2 && mThreadAdapter.getCurrentPage() == 1) {
			mActivity.removeDialog(30);
			mActivity.showDialog(30);
		} else {
			mActivity.removeDialog(29);
			mActivity.showDialog(29);
		}
	}

	public void actionViewProfile() {
		Intent intent = new Intent(mActivity, DisplayUserInfoActivity.class);
		intent.putExtra("forumStatus", forumStatus);
		String username = mThreadAdapter.getPost(mFocusItemPosition).authorName;
		// A post without an author name shows the invalid-user toast and does not open the
		// profile.
		if (username != null) {
			intent.putExtra("iconusername", username);
			mActivity.startActivity(intent);
		} else
			Toast.makeText(mActivity, mActivity.getString(R.string.forumnavigateactivity_invalid_user), Toast.LENGTH_LONG).show();
	}

	public void actionReport() {
		mActivity.removeDialog(19);
		mActivity.showDialog(19);
	}

	public void actionPm() {
		String username = mThreadAdapter.getPost(mFocusItemPosition).authorName;		
		// When the author name is null, nothing happens and no message is shown.
		if (username != null) { 
			Intent pmIntent = new Intent(mActivity,CreatePmActivity.class);
			pmIntent.putExtra("pmto", username);
			mActivity.startActivity(pmIntent);
		}
	}
	public void actionCopyPost() {
		PostData p = mThreadAdapter.getPost(mFocusItemPosition);
		String content ="";
		if (p != null && p.content !=null){
			// Walks two levels of the post's content view. For each LinearLayout child, the text
			// of every TextView inside it is added, followed by a newline. Other views add
			// nothing. The clipboard is set only when the post and its content view exist.
			for (int i=0; i<p.content.getChildCount(); i++){
				Log.v("yao","copy1 "+content);
				View v1 = p.content.getChildAt(i);
				if (v1 instanceof LinearLayout){
					for (int j=0; j<((LinearLayout)v1).getChildCount(); j++){
						Log.v("yao","copy2 "+content);
						
						if (((LinearLayout)v1).getChildAt(j) instanceof TextView){
							
							if (((TextView)((LinearLayout)v1).getChildAt(j)).getText()instanceof SpannableString){
								SpannableString s= (SpannableString) ((TextView)((LinearLayout)v1).getChildAt(j)).getText();
								content = content + s.toString();
								content = content + "\n";
							}else {
								String s = (String) ((TextView)((LinearLayout)v1).getChildAt(j)).getText();
								content = content + s.toString();
								content = content + "\n";
							}
							
							
						}
					}
					Log.v("yao","copy2 "+content);
				}
			}
			Log.v("yao","copy "+content);
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(content);
		}
		
	}
	public void actionOpenPostInBrowser(){
		PostData p = mThreadAdapter.getPost(mFocusItemPosition);
		try{
			if (p != null){
				String url = "";
				// Builds the post link from the forum's base url in each forum type's own format.
				// For other types the url stays empty. Any exception while parsing or starting the
				// viewer is ignored.
				if (forumStatus.isVB()){
					url =forumStatus.getPrefectUrl()+"showthread.php?p="+p.postId;
				}else if (forumStatus.isIP()){
					url = forumStatus.getPrefectUrl()+"index.php?/topic/"+ mTopicId +"-" +mThreadAdapter.getTitle()+"#entry"+p.postId;	
				}else if (forumStatus.isPB()){
					url = forumStatus.getPrefectUrl()+"viewtopic.php?t="+mTopicId+"#p"+p.postId;
				}else if (forumStatus.isSMF()){
					url = forumStatus.getPrefectUrl()+"index.php?topic="+mTopicId+".msg"+p.postId+"#msg"+p.postId;
				}else if (forumStatus.isXF()){
					url = forumStatus.getPrefectUrl()+"posts/"+p.postId+"/";
				}
				Uri tUri = Uri.parse(url);	
				Intent returnIt = new Intent(android.content.Intent.ACTION_VIEW,tUri);
				mActivity.startActivity(returnIt);
			}
		}catch (Exception e) {
		}

	}
	/**
	 * Opens the editor with modifytype 5 and request code 5. onActivityResult refreshes the thread
	 * when it returns RESULT_OK.
	 */
	public void startEditActivity(String post_id,String post_title,String post_content) {
		Intent newIntent = new Intent(mActivity, CreateTopicActivity.class);
		newIntent.putExtra("postid", post_id);
		newIntent.putExtra("posttitle", post_title);
		newIntent.putExtra("postcontent", post_content);
		newIntent.putExtra("modifytype", 5);
		newIntent.putExtra("forumStatus", forumStatus);
		newIntent.putExtra("canUpload", mThreadAdapter.isCanUpload());
		mActivity.startActivityForResult(newIntent, 5);
	}

	public void startReplyActivity(String quote_title,
			String quote_content) {
		Intent newIntent = new Intent(mActivity,CreateTopicActivity.class);
		// A non-empty quote title is used. Otherwise the topic title becomes the reply title.
		// Quote content is added only when given, and the request code is 2.
		if(quote_title != null && quote_title.length() > 0){	    	
	    	newIntent.putExtra("posttitle", quote_title);
	    }else{
	    	newIntent.putExtra("posttitle", mTopicTitle); 
	    }
		newIntent.putExtra("modifytype", 2); 	
		newIntent.putExtra("topicid", mTopicId); 
		newIntent.putExtra("forumid", mForumId); 
		newIntent.putExtra("forumStatus", forumStatus); 
		if(quote_content != null)newIntent.putExtra("quotecontent", quote_content); 
		newIntent.putExtra("canUpload", mThreadAdapter.isCanUpload());
		mActivity.startActivityForResult(newIntent, 2);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 // After a reply, the cached page dialog 1 is dropped so it is built again with the new page
	 // count. The post total goes up by one before the current page reloads, and progress shows
	 // until the handler closes it.
	 if (requestCode == 2 && resultCode == RESULT_OK) {
		try {
			mActivity.removeDialog(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			mThreadAdapter.total_post_num++;
			mThreadAdapter.refresh(mThreadAdapter.getPageNum());
		} catch (Exception e) {
			e.printStackTrace();
		}		
		showProgress();

	 }
	 if (requestCode == 5 && resultCode == RESULT_OK) {
		 mThreadAdapter.refresh();
		 showProgress();		 
	 }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
	     // Back finishes with a result. Every other key returns false without calling super, so
	     // the activity does not handle those keys.
	     if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
		      finishActiviry();
		      handled = true;
		     }else{
		      handled=false;
		 }
		 return handled;
	}

	public void finishActiviry(){
		// The caller gets the topic id under this extra, with RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("com.syledor.tapatalkouthub.apk.topicid", mTopicId);
		mActivity.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	public void onDestroy() {
		tracker.stop();
		super.onDestroy();
	}
	public void closeProgress() {
		try {

			// dismissDialog throws when dialog 0 was never shown. The catch lets handler branches
			// call this method at any time.
			mActivity.dismissDialog(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    protected void onSaveInstanceState(Bundle outState) {
        try {
		    // Android saves managed dialogs that are showing. Dismissing the progress dialog first
		    // keeps it from coming back after a restart with no request behind it.
		    this.dismissDialog(0);
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        super.onSaveInstanceState(outState);
    }
	public void showProgress() {
		mActivity.showDialog(0);
	}
	/**
	 * Returns filename.extension when that file is free. An empty extension adds no dot. Otherwise
	 * it tries filename-1 and then advances by random steps: nine tries for each magnitude from 1
	 * up to 10^8, each step adding 1 to magnitude. For example, with a.pdf taken, it tries
	 * a-1.pdf, then a-2.pdf at magnitude 1. When every try is taken, it returns null.
	 */
	private static String chooseUniqueFilename(
			String filename, String extension) {
		
		String dotExtension = extension.length() > 0 ? "." + extension : "";
		String fullFilename = filename + dotExtension;
		if (new File(fullFilename).exists()) {
			filename = filename + "-";
		} else {
			return fullFilename;
		}

		int index = 1;

		for (int magnitude = 1; magnitude < 1000000000; magnitude *= 10) {
			for (int iteration = 0; iteration < 9; iteration++) {
				fullFilename = filename + index + dotExtension;
				if (!new File(fullFilename).exists()) {
					return fullFilename;
				} else {
					index += (sRandom.nextInt(magnitude) + 1);
				}
			}
		}
		return null;
	}
	/**
	 * Connects to the media scanner when constructed and scans the file once connected. When the
	 * scan finishes, any uri it returns goes into both scanUri and the attachment info. The
	 * connection is closed in every case.
	 */
	private static class MediaScannerNotifier implements MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private Context mContext;       
		private String mPath;
		private String mMimeType;
		private AttachmentInfo mInfo;
		public MediaScannerNotifier(Context context, String path, String mimetype,AttachmentInfo info) {
			mContext = context;
			mPath = path;
			// Clearing the shared uri means the open button falls back to the file path until this
			// scan reports a uri.
			scanUri = null;
			mInfo = info;
			mMimeType = mimetype;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}   

		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath,mMimeType);
		}

		public void onScanCompleted(String path, Uri uri) {
			try {
				if (uri != null) {
					scanUri = uri;
					mInfo.scanUri = uri;

				}
			} finally {
				mConnection.disconnect();
				mContext = null;
			}
		}
	}
	/**
	 * Seeded from uptime. Only chooseUniqueFilename uses it, to space out its retries.
	 */
	public  static Random sRandom = new Random(SystemClock.uptimeMillis());
	public static int MAX_PROGRESS = 100;
	/**
	 * Written by the download thread and read by the handler and the open button. currentMax holds
	 * the expected length until the download completes, when it becomes the real byte count.
	 */
	long currentMax;
	String currentMime;
	String currentFile;
	public static Uri scanUri;
	/**
	 * The dialog must be removed and shown before getButton, because onCreateDialog(17) assigns
	 * mDownloadProgressDialog. The open button stays disabled until handler code 36 sees the
	 * download complete.
	 */
	public void downFile(final String url,final AttachmentInfo info) {
		mActivity.removeDialog(17);
		mActivity.showDialog(17);
		// Only the last path segment of the attachment name is kept. The file goes under external
		// storage, in the configured download folder, which gets created when missing (one level
		// only).
		final String localName = new File(info.name).getName();
		final int size = (int)info.size;
		mDownloadProgressDialog.getButton(DialogInterface.BUTTON1).setEnabled(false);
		final String storageRoot = Environment.getExternalStorageDirectory() + "";
		final String localPath = storageRoot + File.separator + TapPreferenceActivity.getDownloadLocation(this) + File.separator + localName;
		File fDownload = new File(storageRoot + File.separator + TapPreferenceActivity.getDownloadLocation(this));
		if (!fDownload.exists()) {
			fDownload.mkdir();
		}
		isDownloadCancel = false;
		// When the name has no dot, the split point is the end of the path and the extension is
		// empty. Otherwise it is the last dot. For example, root/dl/a.b.txt splits into
		// root/dl/a.b and txt.
		final int dotIndex = localName.indexOf('.') < 0 ? localPath.length() : localPath.lastIndexOf('.');
		final String extension = localPath.substring(Math.min(dotIndex + 1, localPath.length()));
		String filename = localPath.substring(0, dotIndex);
		final String uniqueUri = chooseUniqueFilename(filename, extension);
		currentFile = uniqueUri;
		// The adapter's current attachment records the chosen local path before the transfer
		// starts.
		mThreadAdapter.currentAttach.localUri = currentFile;
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				if (getHost(forumStatus.getUrl()).equalsIgnoreCase(getHost(url))) {
					get.setHeader("Cookie", forumStatus.getCookie());
				}
				get.setHeader("Referer", "http://" + getRefer(forumStatus.getUrl()));
				get.setHeader("User-Agent", "Mozilla/5.0 Firefox/3.5.6");
				try {
					HttpResponse httpResponse = client.execute(get);
					HttpEntity entity = httpResponse.getEntity();
					long length = entity.getContentLength();
					// A missing content type counts as octet-stream. Generic types are then
					// replaced by the type mapped from the file extension, when one exists.
					String mimeType = entity.getContentType() == null ? "application/octet-stream" : entity.getContentType().getValue();
					if(mimeType.equalsIgnoreCase("text/plain")||mimeType.equalsIgnoreCase("application/octet-stream")){
						String nextType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
						if(nextType != null)mimeType = nextType;
					}

					currentMime = mimeType;

					// A missing or non-positive Content-Length falls back to the attachment size
					// from the forum.
					if (length <= 0) length = size;

					
					// store
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						File file = new File(uniqueUri);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						currentMax = length;		
						// Copies 1 KB chunks and posts the running total after each one. The loop
						// ends at end of stream or when isDownloadCancel becomes true.
						while ((ch = is.read(buf)) != -1 && !isDownloadCancel ) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							mActivity.updateUI(36, count);
						}
						// On completion, currentMax is set to the real count, and the count is
						// posted again. That makes code 36 take its completion branch, and the
						// file is handed to the media scanner. A cancelled download only posts the
						// partial count.
						if (!isDownloadCancel) {							
							currentMax = count;
							mActivity.updateUI(36, count);
							try {
								new MediaScannerNotifier(mActivity, file.getAbsolutePath(), mimeType,info);
							} catch (Exception e) {
							}
						}else{
							mActivity.updateUI(36, count);
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}
    AdView ad;
    private class AdmobListener extends SimpleAdListener {
		@Override
	    public void onFailedToReceiveAd(AdView adView) { 
			adView.setKeywords("android game");
	        super.onFailedToReceiveAd(adView);
	    }
	    
	    @Override
	    public void onFailedToReceiveRefreshedAd(AdView adView) { 
	        super.onFailedToReceiveRefreshedAd(adView);
	    }
	   	    
	    @Override
	    public void onReceiveAd(AdView adView) { 
	    	// The first ad received shows dialog 2, then stores the flag as false so it never
	    	// shows again.
	    	if (getPreferences(MODE_PRIVATE).getBoolean(ADMOBALERT,true)) {
	    		mActivity.showDialog(2);
	    		
                SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	    		editor.putBoolean(ADMOBALERT, false);
	    		editor.commit();
	    	}
	        super.onReceiveAd(adView);
	    }

	    @Override
	    public void onReceiveRefreshedAd(AdView adView) {
	        super.onReceiveRefreshedAd(adView);
	    }
	}

}
