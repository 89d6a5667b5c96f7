/*
 * An Application subclass that holds process-wide state for the forum screens. It keeps the
 * current ForumStatus, an analytics tracker, and static references to the tab host and five tab
 * activities, which those activities register through the static setters and others read back.
 * setForumStatus also picks the favorite-star drawables to match the forum's theme and stores them
 * in public static fields. refreshSubscribe forwards data to the favorites tab if one is
 * registered. cleanActivity rebuilds the launch intent for ForumNavigationActivity from the stored
 * ForumStatus, so setForumStatus must have run before it.
 */
package com.syledor.tapatalkouthub.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.syledor.tapatalkouthub.activity.forum.ForumNavigationActivity;
import com.syledor.tapatalkouthub.activity.forum.TabFavoritesActivity;
import com.syledor.tapatalkouthub.activity.forum.TabForumActivity;
import com.syledor.tapatalkouthub.activity.forum.TabLatestActivity;
import com.syledor.tapatalkouthub.activity.forum.TabMoreActivity;
import com.syledor.tapatalkouthub.activity.forum.TabPMActivity;
import com.syledor.tapatalkouthub.bean.ForumStatus;
import com.syledor.tapatalkouthub.util.CustomTracker;

public class Tapatalkpro extends Application 
{
	/**
	 * Shared by other screens and replaced on each setForumStatus call; null until the first call.
	 */
	public static Drawable mFavoriteIconOn;
	public static Drawable mFavoriteIconOff;	
	private ForumStatus forumStatus;    
	private CustomTracker tracker;
	/**
	 * Static references, null until the matching activity registers itself; they stay set until
	 * overwritten.
	 */
	private static ForumNavigationActivity tabHostActivity;
	private static TabLatestActivity tabLatestActivity;
	private static TabForumActivity tabForumActivity;
	private static TabFavoritesActivity tabFavActivity;
	private static TabPMActivity tabPMActivity;
	private static TabMoreActivity tabMoreActivity;
	
	
    @Override
  	public void onCreate() {
	
  		super.onCreate();
  		

  	}

    @Override
  	public void onTerminate() {
  	
  		

  	}    
    
    public void setForumStatus(ForumStatus fm)
    {
    	Resources resources = getResources();
         
    	// A light theme gets the plain star pair and a dark theme gets the dark pair, so the icons
    	// are chosen before the status is stored.
    	if(fm.isLightTheme())
    	{
    		mFavoriteIconOn = resources.getDrawable(R.drawable.btn_star_big_buttonless_on);
    		mFavoriteIconOff = resources.getDrawable(R.drawable.btn_star_big_buttonless_off);  
    	}
    	else
    	{
    		mFavoriteIconOn = resources.getDrawable(R.drawable.btn_star_big_buttonless_dark_on);
    		mFavoriteIconOff = resources.getDrawable(R.drawable.btn_star_big_buttonless_dark_off);  
    	}
  
    	this.forumStatus = fm; 
    }
    
    
    public ForumStatus getForumStatus()
    {
    	return forumStatus;
    }
    
    public void setTracker(CustomTracker track) {
		this.tracker = track;
	}

	public CustomTracker getTracker() {
		return tracker;
	}
	
	public static void setTabHostActivity(ForumNavigationActivity act)
	{
		tabHostActivity = act;
	}
	
	public static ForumNavigationActivity getTabHostActivity()
	{
		return tabHostActivity;
	}

	public static void setTabLatestActivity(TabLatestActivity act)
	{
		tabLatestActivity = act;
	}
	
	public static TabLatestActivity getTabLatestActivity()
	{
		return tabLatestActivity;
	}
	
	public static void setTabForumActivity(TabForumActivity act) 
	{
		tabForumActivity = act;
	}
	
	public static TabForumActivity getTabForumActivity()
	{
		return tabForumActivity;
	}
	
	public static void setTabFavActivity(TabFavoritesActivity act) 
	{
		tabFavActivity = act;
	}

	public static TabFavoritesActivity getTabFavActivity()
	{
		return tabFavActivity;
	}

	public static void setTabPMActivity(TabPMActivity act)
	{
		tabPMActivity = act;
	}
	
	public static TabPMActivity getTabPMActivity()
	{
		return tabPMActivity;
	}
	public static void setTabMoreActivity(TabMoreActivity act)
	{
		tabMoreActivity = act;
	}
	/**
	 * Does nothing when no favorites tab has registered yet.
	 */
	public static void refreshSubscribe(Object data){
		if(tabFavActivity!=null){
			tabFavActivity.refreshSubscribe(data);
		}
	}
	public static TabMoreActivity getTabMoreActivity()
	{
		return tabMoreActivity;
	}

	public void cleanActivity(Activity act)
	{
		Intent intent = new Intent();
		intent.setClass(this, ForumNavigationActivity.class);
		// Copies the stored forum's fields into the same extra keys the entry screen uses to open
		// a forum.
		intent.putExtra("url", this.forumStatus.getUrl());   
		intent.putExtra("forumName", this.forumStatus.getForumName());
		// The forum id is kept as a string and parsed here, so a non-numeric id throws
		// NumberFormatException before any activity starts.
		intent.putExtra("forumId", Integer.parseInt(this.forumStatus.getForumId()));
		intent.putExtra("folder", this.forumStatus.getFolder());
		intent.putExtra("ext", this.forumStatus.getExt());  
        intent.putExtra("admob_id", forumStatus.admob_id); 
        intent.putExtra("description", forumStatus.getForumDescription()); 
       	// With FLAG_ACTIVITY_CLEAR_TOP, an existing ForumNavigationActivity in the task has the
       	// activities above it finished and receives this intent.
       	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 	 				
		// Launched from the caller with request code 1, so the result comes back to that caller.
		act.startActivityForResult(intent,1); 
	}
	
}
