package com.syledor.tapatalkouthub.activity.directory;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.util.CustomTracker;
import com.syledor.tapatalkouthub.util.Util;

import java.util.ArrayList;

public class EntryActivity extends Activity implements AdapterView.OnItemSelectedListener
{		
	private static final int DIALOG_MESSAGE = 0;
	private static final int DIALOG_INFO = 1;
	private static final int DIALOG_INFO_END = 2;
	/**
	 * The only id onCreateDialog builds; any other id gets a null dialog.
	 */
	private static final int DIALOG_PROGRESS_INITIAL = 99;
	/**
	 * Item id of the settings menu entry, matched in onOptionsItemSelected.
	 */
	private static final int SETTING = 0;
	/**
	 * Static so the forum screen can show the splash while it connects; inflated with the
	 * application context, so it holds no activity.
	 */
	public static View webView = null;

	private String version = "";		
	private String alert_msg;	
	private ListView entryList;
	private EntryActivity mActivity;
	private View iv;	
	private TextView forumname;	
	private ProgressDialog mProgressDlgInitial;
	/**
	 * Entries 0 to 2 are replaced in onCreate by localized labels with a three-space prefix, and
	 * entry 3 is emptied; entries 4 and 5 keep their empty strings.
	 */
	private String[] mStrings = {"  Browse","  Search","  Favorites","  Just In","",""}; 
	public CustomTracker tracker = null;
	
	public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Build.VERSION.SDK is a string, parsed here so API level 9 or higher gets the newer
        // settings icon.
        int sdk = Integer.parseInt(Build.VERSION.SDK);
        // Clearing group 0 first stops the settings item from piling up, since this runs each time
        // the menu is prepared.
        menu.removeGroup(0);
        MenuItem gallery_settings = menu.add(0, SETTING, 0,getString(R.string.menu_setting));

        if (sdk >= 9) {
        	gallery_settings.setIcon(R.drawable.menu_preferences_new);
        } else {
        	gallery_settings.setIcon(R.drawable.menu_preferences);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item){
        boolean r = false;
        Intent settingIntent;
        switch (item.getItemId()) {
	       case SETTING:
	        	settingIntent = new Intent(this, TapPreferenceActivity.class);
	        	// mActivity is this same instance, set in onCreate.
	        	mActivity.startActivity(settingIntent);
	        	r = true;
	        	break;
        }
        // Other items return false, so they are left unhandled for the framework.
        return r;
    }
    
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The theme is set before super.onCreate and setContentView so the views are built with
		// it.
		setTheme(R.style.LightThread);
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String myScheme = intent.getScheme();
        int ID = -1;
        if(myScheme != null && myScheme.equals("ohubcampfire")){
        	String strData = intent.getDataString();
        	String strID = strData.substring("ohubcampfire://".length());
        	try { ID = Integer.parseInt(strID); } catch (NumberFormatException e) { }
        }

		LayoutInflater proInflater = LayoutInflater.from(getApplicationContext());
		// The splash view must exist before downloadSplash, whose onPostExecute looks up the
		// WebView inside it.
		webView = proInflater.inflate(R.layout.splash,null);
		downloadSplash();		
		
		mActivity = this;
		String space = "   ";
		mStrings[0] = space + getString(R.string.entry_browse);
		mStrings[1] = space + getString(R.string.entry_search);
		mStrings[2] = space + getString(R.string.entry_favorites);
		mStrings[3] = "";
	
		this.setTitle(getString(R.string.app_title)); 	
		setContentView(R.layout.entryview);
		entryList = (ListView) findViewById(R.id.entrylist);
		// cleanCache runs before createCacheDir, so the directory step comes last.
		Util.cleanCache();
		Util.createCacheDir();
		entryList.setAdapter(new MyListAdapter(this));
	    entryList.setOnItemClickListener(new entryItemClickListener());	
	      
	    tracker = CustomTracker.getInstance();
	    // The tracker is a shared instance started with this activity, and one splash impression
	    // event is recorded per creation.
	    tracker.start(getString(R.string.analytics_code),20,this);
	    tracker.trackEvent("OH_Campfire", "IMPRESSION", "SPLASH", 1);

	    // An ID of -1 means no link or an unparsable one, so the list stays on screen; otherwise
	    // the forum opens after setup is complete.
	    if(-1==ID) return;
	    enterForum(ID);
	}	
	
    public void onDestroy() {

        // Stops the tracker that onCreate started.
        tracker.stop();
        super.onDestroy();
    }
    
	/**
	 * Selection events are ignored; opening a forum goes through entryItemClickListener.
	 */
	public void onNothingSelected(AdapterView<?> arg0) 
	{
		
	}
	

	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3)
	{
				
	}


	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
        switch(id) 
        { 
	        case DIALOG_PROGRESS_INITIAL:
	        	// A full-screen progress dialog with no title that the user can cancel.
	        	this.mProgressDlgInitial = new ProgressDialog(this,android.R.style.Theme_NoTitleBar_Fullscreen);
	        	this.mProgressDlgInitial.setMessage(this.mActivity.getString(R.string.connecting_to_server));
	            this.mProgressDlgInitial.setIndeterminate(true);
	            this.mProgressDlgInitial.setCancelable(true);
	            this.mProgressDlgInitial.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// The back key finishes the entry screen; returning false leaves the key
						// unconsumed, so the dialog still handles it too.
						if(keyCode == KeyEvent.KEYCODE_BACK){
							mActivity.finish();
						}
						return false;
					}
				});
	            dialog = this.mProgressDlgInitial;
    			break;	
        	default:
        	dialog = null;
        	break;
        } 
        return dialog;
	}
	
	/**
	 * Builds the splash URL with the device id appended inside an AsyncTask and loads it on the main
	 * thread; any failure to build it, such as a missing service, is swallowed and nothing loaded.
	 */
	private void downloadSplash(){

		try {
			AsyncTask<String, Integer, ArrayList> exceptionTask = new AsyncTask<String, Integer, ArrayList>() {
					protected ArrayList doInBackground(String... params) {

						ArrayList returnArray;

						try {		
							TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
							returnArray = new ArrayList();
							// On success the list holds exactly one url, the splash url followed
							// by the device id; onPostExecute checks for this single entry.
							returnArray.add(getString(R.string.splash_url) + tm.getDeviceId());
							return returnArray;
						} catch (Exception e) {
							returnArray = new ArrayList();
							return returnArray;
						}
					}

					// The WebView is loaded here, on the main thread, with the url the task built.
					@Override
					protected void onPostExecute(ArrayList result) {
						if (!result.isEmpty())
							((WebView) EntryActivity.webView.findViewById(R.id.webview_splash)).loadUrl((String) result.get(0));
					}
				};
				// Runs with no parameters, since doInBackground reads nothing from them.
				exceptionTask.execute();
			} catch (Exception e) {
					e.printStackTrace();
			}
	}
	
	/**
	 * Maps a link id to a forum. The ids follow list positions: 1, 2, 4, 6, 7, 8, 10 and 12 open
	 * link entries 0 to 7 with forumId 1 to 8; 13 and 14 open entries 8 and 9 with forumId 9 and
	 * 10. Unknown ids open nothing.
	 */
	private void enterForum(int id){
      	// Both arrays need at least 10 entries, because ids 13 and 14 read index 8 and 9.
      	String[] link = mActivity.getResources().getStringArray(R.array.forum_links);
      	String[] name = mActivity.getResources().getStringArray(R.array.forum_titles);
 	  
      	if(1==id)
      	{
      		// Unlike a tap on the list, a deep link passes no forumAction extra.
      		Intent intent = new Intent();
      		intent.setClass(mActivity, ForumNavigationActivity.class);
      		intent.putExtra("url", link[0]);  
      		intent.putExtra("forumName", name[0]);
      		intent.putExtra("forumId", 1);
      		mActivity.startActivity(intent);
      	}	 
      	else
      	if(2==id)
      	{
      		Intent intent = new Intent();
      		intent.setClass(mActivity, ForumNavigationActivity.class);
      		intent.putExtra("url", link[1]);  
      		intent.putExtra("forumName", name[1]); 
      		intent.putExtra("forumId", 2);
      		mActivity.startActivity(intent);
      	}  
      	else
      	if(4==id)
      	{
      		Intent intent = new Intent();
      		intent.setClass(mActivity, ForumNavigationActivity.class);
      		intent.putExtra("url", link[2]);  
      		intent.putExtra("forumName", name[2]);
      		intent.putExtra("forumId", 3);
      		mActivity.startActivity(intent);
      	}      
      	else
      	if(6==id)
      	{
      		Intent intent = new Intent();
      		intent.setClass(mActivity, ForumNavigationActivity.class);
      		intent.putExtra("url", link[3]);
       	    intent.putExtra("forumName", name[3]);  
       	    intent.putExtra("forumId", 4);
       		mActivity.startActivity(intent);
       	}      
       	else
       	if(7==id)
       	{
       		Intent intent = new Intent();
       		intent.setClass(mActivity, ForumNavigationActivity.class);
       		intent.putExtra("url", link[4]);  
       		intent.putExtra("forumName", name[4]);
       		intent.putExtra("forumId", 5);
       		mActivity.startActivity(intent);
       	}      
       	else
       	if(8==id)
       	{
       		Intent intent = new Intent();
       		intent.setClass(mActivity, ForumNavigationActivity.class);
       		intent.putExtra("url", link[5]);  
       		intent.putExtra("forumName", name[5]);
       		intent.putExtra("forumId", 6);
       		mActivity.startActivity(intent);
       	} 
       	else
       	if(10==id)
       	{
       		Intent intent = new Intent();
       		intent.setClass(mActivity, ForumNavigationActivity.class);
       		intent.putExtra("url", link[6]);  
       		intent.putExtra("forumName", name[6]);
       		intent.putExtra("forumId", 7);
       		mActivity.startActivity(intent);
       	}      
       	else
       	if(12==id)
       	{
       		Intent intent = new Intent();
       		intent.setClass(mActivity, ForumNavigationActivity.class);
       		intent.putExtra("url", link[7]);  
       		intent.putExtra("forumName", name[7]);
       		intent.putExtra("forumId", 8);
       		mActivity.startActivity(intent);
       	}
       	else
       	if(13==id)
		{
			Intent intent = new Intent();
			intent.setClass(mActivity, ForumNavigationActivity.class);
			intent.putExtra("url", link[8]);  
			intent.putExtra("forumName", name[8]);
			intent.putExtra("forumId", 9);
			mActivity.startActivity(intent);
		}			
       	else
       	if(14==id)
		{
			Intent intent = new Intent();
			intent.setClass(mActivity, ForumNavigationActivity.class);
			intent.putExtra("url", link[9]);  
			intent.putExtra("forumName", name[9]);
			intent.putExtra("forumId", 10);
			mActivity.startActivity(intent);
		}		
	}
	
    /**
     * Fixed 15-row list: header rows at positions 0, 3, 5, 9 and 11, forum image rows at the other
     * ten positions.
     */
    private class MyListAdapter extends BaseAdapter
    {
        private Context mContext;

        public MyListAdapter(Context c)
        {
            mContext = c;
        }

        @Override
        public int getCount()
        {
            // Must match the positions getView handles; any position past 14 would reach the null
            // branch.
            return 15;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public Object getItem(int position)
        {
            // Both the item and its id are just the position.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// convertView is never reused, so each call inflates a fresh view.
        	View view;
            // The five headers read forum_groups index 0 to 4, in the order they appear at
            // positions 0, 3, 5, 9 and 11.
            String[] name = mContext.getResources().getStringArray(R.array.forum_groups);        
 		           
            if(0==position)
            {
            	// Uses the enclosing activity's inflater, while forum rows inflate through
            	// mActivity.
            	view = getLayoutInflater().inflate(R.layout.entrygroup, null);
                TextView textView = (TextView) view.findViewById(R.id.textViewGroup); 
                textView.setText(name[0]);
            }else
            if(1==position)
            {
            	// The root of the entryitem layout must be an ImageView, or this cast throws
            	// ClassCastException.
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.ohiogamefishing);
            	view = img;
            }else
            if(2==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.ultimatebass);
            	view = img;
            }else
            if(3==position)
            {
            	view = getLayoutInflater().inflate(R.layout.entrygroup, null);
                TextView textView = (TextView) view.findViewById(R.id.textViewGroup); 
                textView.setText(name[1]);
            }else
            if(4==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.coondawgs);
            	view = img;
            }else
            if(5==position)
            {
            	view = getLayoutInflater().inflate(R.layout.entrygroup, null);
                TextView textView = (TextView) view.findViewById(R.id.textViewGroup); 
                textView.setText(name[2]);
            }else
            if(6==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.indianasportsman);
            	view = img;
            }else
            if(7==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.michigansportsman);
            	view = img;
            }else
            if(8==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.ohiosportsman);
            	view = img;
            }else
            if(9==position)
            {
            	view = getLayoutInflater().inflate(R.layout.entrygroup, null);
                TextView textView = (TextView) view.findViewById(R.id.textViewGroup); 
                textView.setText(name[3]);
            }else
            if(10==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.taxidermynet);
            	view = img;
            }else
            if(11==position)
            {
            	view = getLayoutInflater().inflate(R.layout.entrygroup, null);
                TextView textView = (TextView) view.findViewById(R.id.textViewGroup); 
                textView.setText(name[4]);
            }else
            if(12==position)
            {
            	ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
            	img.setImageResource(R.drawable.threedshoots);
            	view = img;
            }else
            if(13==position)
            {
                ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
                img.setImageResource(R.drawable.glocktalk);
                view = img;
            }else  
            if(14==position)
            {
                ImageView img = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.entryitem, null);
                img.setImageResource(R.drawable.shotgunworld);
                view = img;
            }else
            {
            	// Reached only by positions outside 0 to 14, which getCount never produces.
            	view = null;
            }
                                               
            return view;
        }
    }

	class entryItemClickListener implements AdapterView.OnItemClickListener{

	    /**
	     * Forum rows at list positions 1, 2, 4, 6, 7, 8, 10, 12, 13 and 14 map to array
	     * index 0 to 9 and forumId index plus 1; for example position 10 uses index 6 and forumId
	     * 7.
	     */
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          	// All three arrays are read on every click and must share the same order, because one
          	// index picks the url, title and action together.
          	String[] link = mActivity.getResources().getStringArray(R.array.forum_links);
          	String[] name = mActivity.getResources().getStringArray(R.array.forum_titles);
          	String[] action = mActivity.getResources().getStringArray(R.array.forum_actions);
          	
          	if(1==position)
          	{
          		Intent intent = new Intent();
          		intent.setClass(mActivity, ForumNavigationActivity.class);
          		intent.putExtra("url", link[0]);  
          		intent.putExtra("forumName", name[0]);
          		intent.putExtra("forumId", 1);
          		// The forumAction extra is passed only on taps; enterForum leaves it out.
          		intent.putExtra("forumAction", action[0]);    
          		mActivity.startActivity(intent);
          	}	 
          	else
          	if(2==position)
          	{
          		Intent intent = new Intent();
          		intent.setClass(mActivity, ForumNavigationActivity.class);
          		intent.putExtra("url", link[1]);  
          		intent.putExtra("forumName", name[1]); 
          		intent.putExtra("forumId", 2);
          		intent.putExtra("forumAction", action[1]);
          		mActivity.startActivity(intent);
          	}  
          	else
          	if(4==position)
          	{
          		Intent intent = new Intent();
          		intent.setClass(mActivity, ForumNavigationActivity.class);
          		intent.putExtra("url", link[2]);  
          		intent.putExtra("forumName", name[2]);
          		intent.putExtra("forumId", 3);
          		intent.putExtra("forumAction", action[2]);
          		mActivity.startActivity(intent);
          	}      
          	else
          	if(6==position)
          	{
          		Intent intent = new Intent();
          		intent.setClass(mActivity, ForumNavigationActivity.class);
          		intent.putExtra("url", link[3]);
           	    intent.putExtra("forumName", name[3]);  
           	    intent.putExtra("forumId", 4);
           	    intent.putExtra("forumAction", action[3]);
           		mActivity.startActivity(intent);
           	}      
           	else
           	if(7==position)
           	{
           		Intent intent = new Intent();
           		intent.setClass(mActivity, ForumNavigationActivity.class);
           		intent.putExtra("url", link[4]);  
           		intent.putExtra("forumName", name[4]);
           		intent.putExtra("forumId", 5);
           		intent.putExtra("forumAction", action[4]);
           		mActivity.startActivity(intent);
           	}      
           	else
           	if(8==position)
           	{
           		Intent intent = new Intent();
           		intent.setClass(mActivity, ForumNavigationActivity.class);
           		intent.putExtra("url", link[5]);  
           		intent.putExtra("forumName", name[5]);
           		intent.putExtra("forumId", 6);
           		intent.putExtra("forumAction", action[5]);
           		mActivity.startActivity(intent);
           	} 
           	else
           	if(10==position)
           	{
           		Intent intent = new Intent();
           		intent.setClass(mActivity, ForumNavigationActivity.class);
           		intent.putExtra("url", link[6]);  
           		intent.putExtra("forumName", name[6]);
           		intent.putExtra("forumId", 7);
           		intent.putExtra("forumAction", action[6]);
           		mActivity.startActivity(intent);
           	}      
           	else
           	if(12==position)
           	{
           		Intent intent = new Intent();
           		intent.setClass(mActivity, ForumNavigationActivity.class);
           		intent.putExtra("url", link[7]);  
           		intent.putExtra("forumName", name[7]);
           		intent.putExtra("forumId", 8);
           		intent.putExtra("forumAction", action[7]);
           		mActivity.startActivity(intent);
           	}
           	else
           	if(13==position)
			{
				Intent intent = new Intent();
				intent.setClass(mActivity, ForumNavigationActivity.class);
				intent.putExtra("url", link[8]);  
				intent.putExtra("forumName", name[8]);
				intent.putExtra("forumId", 9);
				intent.putExtra("forumAction", action[8]);
				mActivity.startActivity(intent);
			}			
           	else
           	if(14==position)
			{
				Intent intent = new Intent();
				intent.setClass(mActivity, ForumNavigationActivity.class);
				intent.putExtra("url", link[9]);  
				intent.putExtra("forumName", name[9]);
				intent.putExtra("forumId", 10);
				intent.putExtra("forumAction", action[9]);
				mActivity.startActivity(intent);
			}
          	
        }

    }
	
}
