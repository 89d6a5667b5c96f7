/*
 * Builds the rows of a forum thread list: a title head with the page menu, a banner web view, one
 * row per post and, when needed, a footer with an ad and the page menu. Pages are fetched through
 * the inherited engine, and parseCallBack receives the replies. downLoadIcons then turns each raw
 * post into a PostData through MessageContentAdapter and asks the activity to redraw. Every
 * fetched page is kept in dataCache under its page number and written to a cache file, so
 * getThreadByPage can show a page it already holds without a call. Each request sets tempPage
 * first, and mPage takes that value only once the data is shown. mDatas and postDatas use the same
 * row indices: rows 0 and 1 are placeholders and posts start at THREADHEADERSIZE.
 */
package com.syledor.tapatalkouthub.adapter.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.gif.GifView;
import com.syledor.tapatalkouthub.activity.R;
import com.syledor.tapatalkouthub.activity.Tapatalkpro;
import com.syledor.tapatalkouthub.activity.forum.DisplayUserInfoActivity;
import com.syledor.tapatalkouthub.activity.forum.FullScreenPictureActivity;
import com.syledor.tapatalkouthub.activity.forum.TapPreferenceActivity;
import com.syledor.tapatalkouthub.activity.forum.ThreadActivity;
import com.syledor.tapatalkouthub.bean.Ad;
import com.syledor.tapatalkouthub.bean.BaseBean;
import com.syledor.tapatalkouthub.bean.PostData;
import com.syledor.tapatalkouthub.util.Util;
import com.syledor.tapatalkouthub.widget.quick_action.ActionItem;
import com.syledor.tapatalkouthub.widget.quick_action.QuickAction;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThreadAdapter extends ForumRootAdapter{   
	
    /**
     * Number of fixed rows before the first post: the head at 0 and the banner at 1. postDatas
     * keys and jump offsets are shifted by it.
     */
    private static final  int THREADHEADERSIZE = 2;
	/**
	 * Row models: two empty placeholder maps, then one raw post map per post, then an optional
	 * empty map for the footer. getCount returns its size.
	 */
	private ArrayList<HashMap> mDatas = new ArrayList<HashMap>();	
	private ThreadActivity mContext = null;
	/**
	 * Posts in the topic including the first one. The constructor estimates it and each server
	 * reply overwrites it.
	 */
	public int total_post_num = 0; 
	private int mPage = 1;
	/**
	 * First post index of the last range requested by post range rather than by page. getNewest
	 * and getPreviousThread step from it.
	 */
	private int mStart = 0;
	/**
	 * Replaced in the constructor by the user's posts-per-page preference. All page arithmetic
	 * divides by this value.
	 */
	private int countPerPage = 10;
	private String mTopicid;
	private String mPostId;
	private String mTitle;
	private boolean isAnn = false;
	private LinearLayout adBannerTop;
	
	Util.BitMapLoader bmLoader = new Util.BitMapLoader();	
	/**
	 * Row offset to scroll to after a load. Callers read it through getJumpTo, which returns it
	 * only while should_jump is set.
	 */
	public int jump_to = 0;
	private boolean should_jump = false;
	/**
	 * Persisted state: "data" maps a page number to its posts array, next to "total_post_num",
	 * "title", "issubscribe", "last_page" and "last_position".
	 */
	private HashMap dataCache = new HashMap();
	/**
	 * Head and footer views are built once per load and cached. Setting them to null makes getView
	 * rebuild them with the current title and page menu.
	 */
	LinearLayout footLay; 
	LinearLayout headLay; 
	LinearLayout adLay;
	private BaseAdapter mThis;
	/**
	 * Quick-action entries are created once in createActionItems and added to every new
	 * QuickAction, so their listeners always act on the current qa.
	 */
	ActionItem reply = new ActionItem();
	ActionItem quote = new ActionItem();
	ActionItem edit = new ActionItem();
	ActionItem more= new ActionItem();
	ActionItem modify= new ActionItem();
	ActionItem share= new ActionItem();
	public boolean issubscribe; 
	private String cacheFile;

	/**
	 * Popup for the tapped post, recreated on every showQuickAction. Each entry's listener
	 * dismisses it first.
	 */
	QuickAction qa;

	private boolean canReply = true;
	private boolean canUpload = true;
	int tempPage;//page being requested; becomes mPage once its data is shown
	/**
	 * Last position passed to getItemId.
	 */
	protected int mCurPosition = -1;
	private static final String tag = "TapThreadAdapter";
	public AttachmentInfo currentAttach;
	private ArrayList<ImageView> iconViews = new ArrayList<ImageView>();    
	/**
	 * Parsed posts keyed by their list row (THREADHEADERSIZE plus the index within the page), so
	 * getView and getPost look them up by row position directly.
	 */
	HashMap<Integer,PostData> postDatas = new HashMap<Integer,PostData>();    
	/**
	 * Holder for one attachment's view, file details and buttons. This class only declares the
	 * currentAttach field of this type.
	 */
	public static class AttachmentInfo {

		public ImageView iconView;
		public String name;
		public String contentType;
		public long    size;
		public String  localUri;
		public String  mimeType;
		public Uri     scanUri;
		public Button viewButton;
		public Button downloadButton;
	}
	/**
	 * Views of one threaditem row, kept in the row's tag. It also keeps the original colors and
	 * paint flags captured at inflation, so a reused row that showed a deleted post can be
	 * restored.
	 */
	protected static class ThreadViewHolder {
		ImageView iconView;
		ImageView onlineStatus;
		ImageView approve;
		TextView postAuthor;
		TextView postTime;

		LinearLayout content;
		LinearLayout attach;
		ColorStateList  postAuthorColor;
		ColorStateList  postTimeColor;
		int postAuthorFlag;
		int postTimeFlag;
	}

	public ThreadAdapter(Activity c,String url,String topicID,int replyCount,boolean isNew,boolean isAnn,String postId){     	
		super(c,url);
		// The cast means this adapter must be built with a ThreadActivity.
		mContext = (ThreadActivity)c;		
		mThis = this;
		mTitle = mContext.mTopicTitle;
		this.isAnn = isAnn;
		String uriP = url.replace("http://", "").replaceAll("/", "");
		cacheFile = "session/"+uriP+"/getThread.cache."+topicID;
		// replyCount excludes the first post, so 24 replies gives 25 posts until the server
		// reports the real total.
		total_post_num = replyCount+1;
		mTopicid = topicID;
		mPostId = postId;
		countPerPage = TapPreferenceActivity.getPostPerPageChoice(mContext);
		// Only an existing topic reads its old cache. A failed read keeps the empty map created
		// with the field.
		if(!isNew)
		try{
			dataCache = (HashMap) Util.getCacheData(cacheFile);
		}catch(Exception e){

		}		
		// Guarantees "data" exists, because later code casts its value without checking for null.
		if(!dataCache.containsKey("data")){
			dataCache.put("data", new HashMap());
		}		
		// The action items read forumStatus and mContext, which must both be set before this call.
		createActionItems();	
		// Choosing the first page: a given post id wins when the forum supports going to a post,
		// then announcement mode, then the last page cached (with its scroll position restored),
		// then the landing preference when going to unread is supported, and finally the last
		// page.
		if(forumStatus.isSupportGoPost() && postId != null && postId.length() > 0)
			getThreadGoPost();
		else if(isAnn){
			getThreadGoUnread();
		}else if (dataCache != null && dataCache.containsKey("last_page")){
			// Restoring the last page with needSetPosition true makes getThreadByPage reuse the
			// cached "last_position" as the jump target.
			int currentPage = (Integer)dataCache.get("last_page");
			getThreadByPage(currentPage,true);
		}else{		
			if(forumStatus.isSupportGoUnread()){

				if(TapPreferenceActivity.getLandBehavior(mContext).equalsIgnoreCase(mContext.getString(R.string.jump_unread_first_unread)))
					getThreadGoUnread();
				else if(TapPreferenceActivity.getLandBehavior(mContext).equalsIgnoreCase(mContext.getString(R.string.jump_unread_latest_post)))
					getThreadByPage(getPageNum(),false);
				else 
					getThreadByPage(1,false);				
			}
			else
				getThreadByPage(getPageNum(),false);
		}
		// The banner is inflated after the first request has been sent. downloadBanner fills its
		// web view asynchronously.
		adBannerTop = (LinearLayout)mContext.getLayoutInflater().inflate(R.layout.adbanner, null);
		downloadBanner();
	}

	public int getPageNum(){
		// Ceiling division. 25 posts at 10 per page gives 2.5 > 2, so 3 pages, while 20 posts
		// gives exactly 2. A total of 0 gives 0 pages.
		return (double)total_post_num/(double)countPerPage > total_post_num/countPerPage 
		? total_post_num/countPerPage+1 
				: total_post_num/countPerPage;
	} 

	public int getCurrentPage(){
		return mPage;
	} 

	public int getTotalPosts(){
		return total_post_num;
	}	

	public void destory(){
		bmLoader.destory();	
	}
	/**
	 * Returns 0 unless the last load asked for a jump, so a plain page change never scrolls.
	 */
	public int getJumpTo(){
		if(should_jump)
			return jump_to;
		else
			return 0;
	}

	@SuppressWarnings("unchecked")
	public void parseCallBack(List result){

		// result.get(0) names the remote method and result.get(1) carries its payload. Each branch
		// below handles one method.
		String methodName = result.get(0).toString();
		if( (methodName.equals("get_thread")) ||
				(methodName.equals("get_thread_by_unread")) || 
				(methodName.equals("get_thread_by_post"))
		) {			
			// Every thread fetch drops all rows, parsed posts and queued images of the old page,
			// then adds the two head placeholders again before the new posts are appended.
			mDatas.clear();
			postDatas.clear();
			bmLoader.clearDatas();
			iconViews.clear();
			mDatas.add(new HashMap());
			mDatas.add(new HashMap());
			headLay = null;
			footLay = null;
			HashMap data = (HashMap) result.get(1);
			// The server total replaces the estimate, which changes getPageNum and whether a
			// footer is needed.
			total_post_num = (Integer)data.get("total_post_num");
			// The subscribed flag is accepted under either key spelling.
			if(data.containsKey("issubscribed"))
				issubscribe = (Boolean)data.get("issubscribed");
			else if(data.containsKey("is_subscribed"))
				issubscribe = (Boolean)data.get("is_subscribed");				
			if(data.containsKey("can_reply"))
				canReply = (Boolean)data.get("can_reply");
			if(data.containsKey("can_upload"))
				canUpload = (Boolean)data.get("can_upload");
			if(data.containsKey("can_delete"))
				mContext.mTopic.setCanDelete((Boolean)data.get("can_delete"));
			if(data.containsKey("can_close"))
				mContext.mTopic.setCanClose((Boolean)data.get("can_close"));
			if(data.containsKey("can_sticky"))
				mContext.mTopic.setCanStick((Boolean)data.get("can_sticky"));
			if(data.containsKey("is_closed"))
				mContext.mTopic.setClosed((Boolean)data.get("is_closed"));			
			if(data.containsKey("topic_title")){
				try{
				// The title arrives as bytes and is decoded as UTF-8, falling back to the platform
				// charset.
				mTitle = new String((byte[])data.get("topic_title"),"UTF-8"); 	
				} catch(UnsupportedEncodingException e){
					mTitle = new String((byte[])data.get("topic_title")); 
				}
			}
			// The requested page becomes current only now. An unread or go-to-post reply may move
			// it again below.
			mPage = tempPage;		
			Object[] posts = (Object[])data.get("posts");
			if(posts != null){
				// Must run before the jump math, because it fills postDatas, and its first post
				// (key THREADHEADERSIZE) supplies postCount.
				downLoadIcons(posts);		
				if(((methodName.equals("get_thread_by_unread")) ||
						(methodName.equals("get_thread_by_post"))) &&
						(data.containsKey("position"))){
					should_jump = true;
					int position = (Integer)data.get("position");
					// Without a postCount, position 23 at 10 per page gives page 2 and jump_to 3,
					// and the increment makes it page 3. With postCount 21 the result is 21/10 =
					// 2, jump_to = 23 - 20 = 3, and again page 3. Position 20 gives jump_to 0, so
					// the page stays 2.
					if(postDatas.get(THREADHEADERSIZE) == null || postDatas.get(THREADHEADERSIZE).postCount == -1){
						mPage = position/countPerPage;
						jump_to = position%countPerPage;
					}
					else{
						mPage = postDatas.get(THREADHEADERSIZE).postCount/countPerPage;
						jump_to = position - (mPage)*countPerPage;
					}
					if (jump_to != 0)
						++mPage;
				}
				else{
					jump_to = 0;
				}	
				((HashMap) dataCache.get("data")).put(mPage, posts);		
				// Together with the posts stored just above under the final mPage, these keys let
				// a later constructor reopen this page from disk without a call.
				dataCache.put("total_post_num", total_post_num);
				dataCache.put("title", mTitle);	
				dataCache.put("issubscribe", issubscribe);	
				dataCache.put("last_page", mPage);	
				Util.cacheData(cacheFile, dataCache);
				mContext.updateTitle(mPage, getPageNum(), total_post_num);
			}else{
				// A reply without a posts array leaves only the placeholders and sends the
				// activity code 13 with an error message map.
				HashMap errormap = new HashMap();
				errormap.put("errormessage", mContext.getString(R.string.ThreadAdapter_errmsg));
				mContext.updateUI(13,errormap);
			}
		}
		// An announcement rebuilds the rows like a thread page but reads no permissions, title or
		// jump, and caches the page before its posts are built.
		if(methodName.equals("get_announcement")){
			mDatas.clear();
			postDatas.clear();
			bmLoader.clearDatas();
			iconViews.clear();
			mDatas.add(new HashMap());
			mDatas.add(new HashMap());
			headLay = null;
			footLay = null;
			HashMap data = (HashMap) result.get(1);
			total_post_num = (Integer)data.get("total_post_num");
			mPage = tempPage;		
			Object[] posts = (Object[])data.get("posts");
			if(posts != null){	
				((HashMap) dataCache.get("data")).put(mPage, posts);		
				dataCache.put("total_post_num", total_post_num);	
				Util.cacheData(cacheFile, dataCache);
				downLoadIcons(posts);	
			}else{
				HashMap errormap = new HashMap();
				errormap.put("errormessage", mContext.getString(R.string.ThreadAdapter_errmsg));
				mContext.updateUI(13,errormap);
			}
		}else if(methodName.equals("get_raw_post")) {
			// Raw post for editing. The content passes through Util.parseByteArray before UTF-8
			// decoding, while the fallback decodes the raw bytes without it.
			HashMap authorizeRet = (HashMap)result.get(1);	
			String post_id = (String)authorizeRet.get("post_id");
			String post_title = new String( (byte[])authorizeRet.get("post_title"));
			String post_content;
			try{
				byte[] arrays = (byte[])(authorizeRet.get("post_content"));
				post_content = new String(Util.parseByteArray(arrays),"UTF-8");				
			}  catch(UnsupportedEncodingException e){
				post_content = new String((byte[])(authorizeRet.get("post_content")));				
			}					
			mContext.updateUI(26,null);	
			mContext.startEditActivity(post_id,post_title,post_content);			
		} else if(methodName.equals("get_quote_post")) {
			// result.get(2) tells whether the server quote succeeded. When it is false, the
			// focused post's local content is wrapped instead, so "hi" becomes "[QUOTE]hi[/QUOTE]"
			// plus a newline.
			if((Boolean)result.get(2)==false){
				// quote the locally held post content instead
				mContext.updateUI(33,null);
				String quote_content  = getPost(mContext.getFocusItemPosition()).post_content;
				quote_content = "[QUOTE]"+quote_content+"[/QUOTE]"+"\n";
				mContext.startReplyActivity(null,quote_content);

			}else{
				HashMap authorizeRet = (HashMap)result.get(1);	
				String post_title;
				String post_content;

				try{
				post_title = new String( (byte[])authorizeRet.get("post_title"),"UTF-8");	
				byte[] arrays = (byte[])(authorizeRet.get("post_content"));
				post_content = new String(Util.parseByteArray(arrays),"UTF-8");				
				}  catch(UnsupportedEncodingException e){
					post_title = new String( (byte[])authorizeRet.get("post_title"));	
					post_content = new String((byte[])(authorizeRet.get("post_content")));				
				}							
				mContext.updateUI(33,null);	
				mContext.startReplyActivity(post_title,post_content);			
			}
		}else if(methodName.equals("subscribe_topic")){
			mContext.updateUI(16,result.get(1));
		}else if(methodName.equals("m_approve_post")){ 
			// Flips the focused post's approval flag and redraws. getView shows the waiting icon
			// for any post that is not approved.
			mContext.closeProgress();
			PostData p =getPost(mContext.mFocusItemPosition);
			if(p.isApprove){	 		 
				p.isApprove = false;
				Toast.makeText(baseContext, baseContext.getString(R.string.post_unapprove_successful_msg), Toast.LENGTH_LONG).show();
			} else {
				p.isApprove = true;
				Toast.makeText(baseContext, baseContext.getString(R.string.post_approve_successful_msg), Toast.LENGTH_LONG).show();
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Saves the first visible row so that a later constructor reopening the cached last page can
	 * scroll back to it.
	 */
	public void cacheLastPosition(){
		if(dataCache != null){
			dataCache.put("last_position", mContext.threadList.getFirstVisiblePosition());
			Util.cacheData(cacheFile, dataCache);
		}
	}

	@SuppressWarnings("unchecked")
	public void downLoadIcons(Object[] posts) {
		// Each raw post gets a PostData at key i + THREADHEADERSIZE, filled by its own
		// MessageContentAdapter. The caller must already have added the two placeholders so that
		// mDatas indices match these keys.
		for (int i=0; i<posts.length; i++) {				
			HashMap item = (HashMap)posts[i];				
			PostData pData = new PostData();
			postDatas.put(i+THREADHEADERSIZE, pData);				
			Object[] attachments = null;
			if(item.get("attachments") != null ) {
				attachments = (Object[])item.get("attachments");
			}
			MessageContentAdapter mContentAdapter = new MessageContentAdapter(mContext,this,forumStatus,bmLoader);
			mContentAdapter.getThreadView(postDatas.get(i+THREADHEADERSIZE),item,attachments,i+THREADHEADERSIZE);		


			mDatas.add(item);
		}
		// The footer placeholder is appended only in the same case in which getItemViewType and
		// getView treat the last row as the footer.
		if(forumStatus.hasAd() || isFootNeeded()){
			if(forumStatus.hasAd()){
			adLay = getAdView();
			}
			mDatas.add(new HashMap());
		}
		mContext.updateUI(18, null);	
		// Images were queued on bmLoader while the posts were built. A background thread waits
		// until the loader reports it is finished and sends code 14 after each wait so the
		// activity can redraw.
		if(bmLoader.getCount()>0){			
			bmLoader.startDownload();
			new Thread() {
				public void run() {
					while(!bmLoader.isDownloadFinished()){
						bmLoader.waitForDownload();
						mContext.updateUI(14, null);			}
						
					
				}
			}.start();
		}
	}

	public void updateIcons() {
		mThis.notifyDataSetChanged();
	}

	/**
	 * The page menu is needed only when the posts exceed one page. At 10 per page, 11 posts need
	 * it and 10 do not.
	 */
	public boolean isFootNeeded(){		
		return (countPerPage< total_post_num); 
	}

	public String getTitle(){
		return mTitle;
	}
	/**
	 * Every listener dismisses qa before acting. The edit entry has no icon, and the modify title
	 * depends on the moderation right read once here.
	 */
	public void createActionItems() {
		reply.setIcon(mContext.getResources().getDrawable(R.drawable.bubble_reply));  	
		reply.setTitle(mContext.getString(R.string.QuickAction_Reply));	
		reply.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {				
				qa.dismiss();
				mContext.startReplyActivity(null,null);				
			}
		});

		quote.setIcon(mContext.getResources().getDrawable(R.drawable.bubble_quote));   	
		quote.setTitle(mContext.getString(R.string.QuickAction_Quote));		
		quote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				qa.dismiss();
				mContext.actionQuote();
			}

		});

		edit.setTitle(mContext.getString(R.string.QuickAction_Edit));
		edit.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {				
				qa.dismiss();				
		    	mContext.actionEdit();
			}
		});	

		share.setIcon(mContext.getResources().getDrawable(R.drawable.bubble_share));
		share.setTitle(mContext.getString(R.string.QuickAction_Share));
		share.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				qa.dismiss();
				mContext.actionShare();				
			}
		});//share		

		//moderate
		if(forumStatus.isCanModerate())
			modify.setTitle(mContext.getString(R.string.QuickAction_Moderate));
		else
			modify.setTitle(mContext.getString(R.string.QuickAction_Modify));
		modify.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				qa.dismiss();
				mContext.actionModify();
			}
		});  


		//more	    	
		more.setIcon(mContext.getResources().getDrawable(R.drawable.bubble_more));   	
		more.setTitle(mContext.getString(R.string.QuickAction_More));
		more.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				qa.dismiss();
				// Removing dialog 10 before showing it makes the activity create it again rather
				// than reuse the previous instance.
				mContext.removeDialog(10);
				mContext.showDialog(10);
			}
		});  	
	}    
	public void showQuickAction(View v){  		
		// Shows nothing for a guest. mFocusItemPosition must have been set by the row click before
		// this call.
		if(forumStatus.isLogin()){
			qa = new QuickAction(v);  

			PostData p = postDatas.get(mContext.mFocusItemPosition);
			if(isCanReply()){
				qa.addActionItem(reply);
				qa.addActionItem(quote);
			}
			// Modify is offered when the post can be edited or deleted, or when its author matches
			// the logged-in user ignoring case.
			if(p.canEdit || p.authorName.toLowerCase().equalsIgnoreCase(forumStatus.getUser().toLowerCase()) || p.canDelete)
				qa.addActionItem(modify);	    
			qa.addActionItem(share); 
			qa.addActionItem(more);
			qa.setAnimStyle(4);	
			qa.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.quickcontact_drop_shadow));
			qa.show();
		}


	}
	private void getThreadGoUnread(){  	
		mContext.showProgress();
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(mTopicid); 
		para.add(countPerPage);
		// The trailing true is sent only when BBCode is enabled both by the forum and in the
		// user's preferences. Every thread request builds its parameters this way.
		if(!forumStatus.isDisableBBCode() && TapPreferenceActivity.isEnableBBCode(mContext))
			para.add(true);
		engine.call("get_thread_by_unread", para);	        
	}

	private void getThreadGoPost(){  	
		mContext.showProgress();
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(mPostId); 
		para.add(countPerPage);
		if(!forumStatus.isDisableBBCode() && TapPreferenceActivity.isEnableBBCode(mContext))
			para.add(true);
		engine.call("get_thread_by_post", para);	        
	}

	/**
	 * para must already hold the topic id, the start and end indices and the optional BBCode flag.
	 */
	private void get_thread(ArrayList para){  	
		tryTwice = false;
		engine.call("get_thread", para);	        
	}

	public void report_post(ArrayList para){  	
		tryTwice = false;
		mContext.getTracker().trackEvent("Forum", forumStatus.getActionId(), "Report Post", 1);
		engine.call("report_post", para);	        
	}
	private void get_ann(){  	
		tryTwice = false;
		mContext.showProgress();
		ArrayList para = new ArrayList();
		para.add(mTopicid); 
		engine.call("get_announcement", para);	        
	}

	/**
	 * Returns false on the last page. Otherwise mPage moves only once the page is shown, either at
	 * once from cache or when the reply arrives.
	 */
	public boolean getNextThread(){
		if(mPage >= getPageNum())
			return false;
		tempPage = mPage+1;
		getThreadByPage(tempPage,false);	
		return true;
	}

	/**
	 * Page 1 has no previous page, so this returns false and requests nothing.
	 */
	public boolean getPrevThread(){
		if(mPage ==1)
			return false;
		tempPage = mPage-1;
		getThreadByPage(tempPage,false);	
		return true;
	}

	public boolean getThreadByPage(int page,boolean needSetPosition){
		// Pages past the count are refused, except page 1, which stays allowed even when
		// getPageNum is 0.
		if((page > getPageNum()) && (page != 1) )
			return false;		
		tempPage = page;
		jump_to = 0;
		should_jump = false;
		// A cached page is rebuilt synchronously without a network call, and mPage is set right
		// away.
		if(dataCache.containsKey("data") && (((HashMap) dataCache.get("data")).containsKey(page))){	
			mDatas.clear();
			bmLoader.clearDatas();
			postDatas.clear();	
			iconViews.clear();
			headLay = null;
			footLay = null;
			mDatas.add(new HashMap());
			mDatas.add(new HashMap());
			Object[]posts = (Object[]) ((HashMap) dataCache.get("data")).get(page);	
			total_post_num = (Integer)dataCache.get("total_post_num");			
			// The saved scroll position is restored only when the caller asks for it, which is the
			// constructor reopening the last page.
			if(needSetPosition && dataCache.containsKey("last_position")){
				int last_position =  (Integer) dataCache.get("last_position");
				should_jump = true;
				jump_to = last_position ;
			}
			if((mTitle == null || mTitle.length() ==0) && dataCache.containsKey("title"))
				mTitle = (String)dataCache.get("title");
			if(dataCache.containsKey("issubscribe"))
			issubscribe = (Boolean)dataCache.get("issubscribe");	
			mPage = tempPage;
			if(dataCache != null){
				dataCache.put("last_page", mPage);
			}
			Util.cacheData(cacheFile, dataCache);
			downLoadIcons(posts);	       
			mContext.updateTitle(mPage, getPageNum(), total_post_num);
		}else{
			mContext.showProgress(); 			
			// The range is inclusive: page 3 at 10 per page requests posts 20 to 29.
			int start = (page-1)*countPerPage;
			int end  = countPerPage*page - 1;
			mStart = start;
			ArrayList para = new ArrayList(); 
			// A page of 0 or less gives negative bounds, so the range is reset to 0 through
			// countPerPage and mPage to 1.
			if((mStart<0) || (end <0)){
				mStart = 0;
				end  = countPerPage;			
				mPage = 1;
			}
			para.add(mTopicid); 
			para.add(mStart);
			para.add(end);
				if(!forumStatus.isDisableBBCode() && TapPreferenceActivity.isEnableBBCode(mContext))
					para.add(true);
			get_thread(para);
		}
		return true;
	}
	/**
	 * Deletes the cache file and every cached page, so getThreadByPage must fetch from the
	 * network. mPage is clamped because the total may have shrunk since it was shown.
	 */
	public void refresh(){ 			
		mDatas.clear();
		Util.cleanCache(cacheFile);
		((HashMap) dataCache.get("data")).clear();					
		if(isAnn)
			get_ann();
		else{
			if(mPage>getPageNum())
				mPage = getPageNum();
			getThreadByPage(mPage,false);
		}
	}
	/**
	 * Same as refresh but loads the given page, with no announcement branch and no clamping.
	 */
	public void refresh(int page){ 			
		mDatas.clear();
		Util.cleanCache(cacheFile);	
		((HashMap) dataCache.get("data")).clear();
		getThreadByPage(page,false);
	}
	public boolean getNewest(){
		// Requests the last countPerPage posts: 25 posts at 10 per page gives 15 to 24. It returns
		// false when that start is already the last one requested.
		int end = total_post_num-1;
		int start = end+1-countPerPage;			
		if(mStart == start)
			return false;
		mDatas.clear();
		mStart = start;
		ArrayList para = new ArrayList(); 
		para.add(mTopicid); 
		para.add(mStart);
		para.add(end);
		if(!forumStatus.isDisableBBCode() && TapPreferenceActivity.isEnableBBCode(mContext))
			para.add(true);
		get_thread(para);
		return true;

	}
	public void getPostContent(String post_id){ 
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(post_id);
		engine.call("get_raw_post", para);		
	}

	public void getQuotePost(String post_id){ 
		tryTwice = false;
		ArrayList para = new ArrayList();
		para.add(post_id);
		engine.call("get_quote_post", para);		
	}

	public void deletePost(ArrayList para){  
		tryTwice = false;
		engine.call("m_delete_post", para);
	} 
	public boolean getPreviousThread(){
		// Steps the requested range back one page from mStart: a start of 15 becomes 5 to 14. It
		// returns false when the new start would be negative.
		int start = mStart-countPerPage;
		if(start<0)
			return false;
		mStart = start;
		ArrayList para = new ArrayList(); 
		para.add(mTopicid); 
		para.add(mStart);
		para.add(mStart+countPerPage-1);
		if(!forumStatus.isDisableBBCode() && TapPreferenceActivity.isEnableBBCode(mContext))
			para.add(true);
		get_thread(para);			
		return true;
	}


	public int getCount() {
		return  mDatas.size();
	}

	public Object getItem(int position) {
		return mDatas.get(position);
	}

	public PostData getPost(int position) {
		return  postDatas.get(position);
	}

	public long getItemId(int position) {
		// Besides returning the position, records it in mCurPosition.
		mCurPosition = position;	
		return position;
	}	 

	public void subscribeTopic(){    	
		ArrayList para = new ArrayList();
		tryTwice = false;  	
		// The flag is set before the server replies, and the reply is then passed to the activity
		// with code 16.
		issubscribe=true;	
		para.add(mTopicid); 
		engine.call("subscribe_topic", para);  	   
	}
	
	public void unSubscribeTopic(){    	
		ArrayList para = new ArrayList();
		tryTwice = false; 
		issubscribe=false;	
		para.add(mTopicid); 
		engine.call("unsubscribe_topic", para);  	   
	}

	@Override
	public int getViewTypeCount(){
		// Four row types when there is a footer (head, banner, post, footer), otherwise three.
		return forumStatus.hasAd() || isFootNeeded()?4:3;
	}
	
	@Override
	public int getItemViewType(int position){	
			// With a footer: head 0, banner 2, footer 3, posts 1. Without one: head 0, banner 1,
			// posts 2. The count from getViewTypeCount must cover whichever set applies.
			return forumStatus.hasAd() || isFootNeeded()
			?
			(position == 0?0:
			position==1?2:
			position==getCount()-1?3:1)		
				:
			(position == 0?0:
			position==1?1:2);		
	}

	public View getView(int position, View convertView, ViewGroup parent) {			
		if ((position == 0)||(position==1) ||( (forumStatus.hasAd() || isFootNeeded()) && (position==getCount()-1))){
			if(position ==0){ 
				{						
					// The head is built once per load. When paging is needed, its first child is
					// replaced by the page menu. Child 1 of the threadhead layout is taken as the
					// title TextView.
					if(headLay == null){
						headLay = (LinearLayout)mContext.getLayoutInflater().inflate(R.layout.threadhead, null);
						if(forumStatus.isLightTheme())
							headLay.setBackgroundColor(Color.rgb(227,230,235));							
						else
							headLay.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.title_bar));							
						if(isFootNeeded()){
							LinearLayout menuLay = (LinearLayout)getMenuView();												
							headLay.removeViewAt(0);			
							headLay.addView(menuLay,0);						
						}
						TextView tv = (TextView)headLay.getChildAt(1);
						if(forumStatus.isLightTheme())
							tv.setTextColor(Color.rgb(87,107,148));							
						else
							tv.setTextColor(Color.WHITE);							
						tv.setText(mTitle);
					}

				}				
				return headLay;
			}
			else if(position==1){
				// The banner row always returns the same inflated view, so its web view keeps the
				// loaded page.
				return adBannerTop;
			}else if((forumStatus.hasAd() || isFootNeeded()) && (position == getCount()-1)){
				{
					// The footer is built once per load: the ad (the one prepared in
					// downLoadIcons, or a new one) above the page menu.
					if(footLay == null){
						footLay = new LinearLayout(mContext);
						footLay.setOrientation(LinearLayout.VERTICAL);
						if(forumStatus.hasAd()){
						if(adLay != null)
							footLay.addView(adLay);																			
						else
							footLay.addView(getAdView());
				        // getAdView also assigns adLay, so adLay holds the ad's layout here in
				        // both branches.
				        Bitmap bmp = Util.getRemotePic (forumStatus.getAd().getLocalIconUri());
						adLay.setBackgroundDrawable(new BitmapDrawable(bmp));
						}
						if(isFootNeeded()){						
							footLay.addView(getMenuView());
						}
						

					}
				}
				return footLay;
			}else
				return getPostView(position,convertView,parent);
		}else {
			{	
				// First we check to see if the view was saved	
				ThreadViewHolder holder;				
				// Rows are reused through the holder in the tag. A reused row is emptied of the
				// previous post's content and attachments before new ones are added.
				if (convertView == null) {
					LayoutInflater li = LayoutInflater.from(mContext);
					convertView =  li.inflate(R.layout.threaditem, null);
					holder = new ThreadViewHolder();
					holder.iconView = (ImageView) convertView.findViewById(R.id.post_icon);
					holder.postAuthor = (TextView) convertView.findViewById(R.id.post_author_name);
					holder.postTime = (TextView) convertView.findViewById(R.id.post_reply_time);						
					holder.content = (LinearLayout) convertView.findViewById(R.id.post_content);
					holder.attach = (LinearLayout) convertView.findViewById(R.id.post_attach);
					holder.onlineStatus = (ImageView) convertView.findViewById(R.id.onlineStatus);
					holder.approve = (ImageView) convertView.findViewById(R.id.approve);

					holder.postAuthorColor = holder.postAuthor.getTextColors();
					holder.postTimeColor = holder.postTime.getTextColors();
					holder.postAuthorFlag = holder.postAuthor.getPaintFlags();
					holder.postTimeFlag = holder.postTime.getPaintFlags();				

					convertView.setTag(holder);

				} else {
					// We've just avoided calling findViewById() on resource everytime
					// Just use the viewHolder
					holder = (ThreadViewHolder) convertView.getTag();
					holder.content.removeAllViews();
					holder.attach.removeAllViews();
				}

				// Changing the name and description
				final PostData pData = postDatas.get(position);
						
				// Deleted posts get grey, struck-through author and time. Other posts get back the
				// colors and flags captured at inflation, because the row may have shown a deleted
				// post before. The light theme then overrides the color.
				if(pData.isDeleted){
					holder.postAuthor.setTextColor(Color.GRAY);
					holder.postTime.setTextColor(Color.GRAY);
					holder.postAuthor.setPaintFlags(holder.postAuthor.getPaintFlags() | 
							Paint.STRIKE_THRU_TEXT_FLAG);
					holder.postTime.setPaintFlags(holder.postTime.getPaintFlags() | 
							Paint.STRIKE_THRU_TEXT_FLAG);
				}else{
					holder.postAuthor.setPaintFlags( holder.postAuthorFlag);
					holder.postTime.setPaintFlags(holder.postTimeFlag);
					holder.postAuthor.setTextColor(holder.postAuthorColor);
					holder.postTime.setTextColor(holder.postTimeColor);
					if(forumStatus.isLightTheme()){
						holder.postAuthor.setTextColor(Color.rgb(87,107,148));
						holder.postTime.setTextColor(Color.rgb(87,107,148));
					}
				}

				if(pData.authorDisplayName != null)
					holder.postAuthor.setText(pData.authorDisplayName);
				else
					holder.postAuthor.setText(pData.authorName);

				if(pData.isOnline){						
					holder.onlineStatus.setVisibility(View.VISIBLE);
					holder.onlineStatus.setImageResource(android.R.drawable.presence_online);
				} else
					holder.onlineStatus.setVisibility(View.GONE);

				if(pData.isApprove){						
					holder.approve.setVisibility(View.GONE);
				} else {
					holder.approve.setVisibility(View.VISIBLE);
					holder.approve.setImageResource(R.drawable.topic_wait_small);
				}

				holder.postTime.setText(pData.replyTime);

				holder.iconView.setOnClickListener(new OnClickListener(){
					public void onClick(View arg0) {

						if (forumStatus.isLogin()) {    							
							Intent intent = new Intent(mContext, DisplayUserInfoActivity.class);
							intent.putExtra("forumStatus", forumStatus); 
							intent.putExtra("iconusername",pData.authorName);
							mContext.startActivityForResult(intent, 6);
						}else{
							Toast.makeText(mContext, mContext.getString(R.string.ThreadAdapter_pls_login), Toast.LENGTH_LONG).show();
						}
					}
				});

				if(forumStatus.isLightTheme())
					holder.iconView.setBackgroundResource(R.drawable.icon_shape);
				else
					holder.iconView.setBackgroundResource(R.color.all_white);
				// Each post keeps one content view. An Android view can have only one parent, so
				// it is detached from its previous row before being added here. The attachment
				// view below is handled the same way.
				if(pData.content.getParent()!=null){   

					( (LinearLayout)pData.content.getParent()).removeView(pData.content);
					holder.content.addView(pData.content);

				} else 
					holder.content.addView(pData.content);

				if(pData.attach != null && pData.attach.getChildCount()>0){
					if(pData.attach.getParent() != null ) {
						((LinearLayout)pData.attach.getParent()).removeView(pData.attach);
						holder.attach.addView(pData.attach);
					}else
						holder.attach.addView(pData.attach);
				}					

				////icon		
				if((pData.getLocalIconUri() != null) && (pData.getLocalIconUri().length()>0)) {					
					// The avatar bitmap is decoded once and stored on the PostData for later
					// redraws.
					if(pData.getIcon() ==null)
						pData.setIcon(Util.getRemotePic(pData.getLocalIconUri()));
					holder.iconView.setImageBitmap(pData.getIcon());			

				} else {
					holder.iconView.setImageResource(R.drawable.default_avatar);					
				}	

				// A row tap records its position as the focus used by showQuickAction and the
				// activity's post actions.
				final int clickPosition = position;
				convertView.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						mContext.mFocusItemPosition = clickPosition;  
						showQuickAction(v);		        	
					}
				});
				// Each image not yet decoded is decoded and shown, and its uri joins picUris once.
				// picPos counts the uris added in this pass, so the first new one gives 1. That
				// value and the full list go to FullScreenPictureActivity, and a tap handler is
				// set only when the image's extra is present.
				int picPos = 0;
				for(int i =0;i<pData.mImageViews.size();i++){
					final BaseBean item = pData.mBeans.get(i);   			
					ImageView iv = pData.mImageViews.get(i);		
					
					ProgressBar pb = (ProgressBar)pData.mProgresses.get(i);
					
					if((item.getLocalIconUri() != null ) &&
							(item.getLocalIconUri().length()>0) && (item.getIcon() == null)){        						
						if(!pData.picUris.contains(item.getLocalIconUri())){
							picPos++;
							pData.picUris.add(item.getLocalIconUri());
						}	
						if(item.getIcon() == null)
							item.setIcon(Util.getRemotePicSmall(item.getLocalIconUri()));
						iv.setImageBitmap(item.getIcon());

						pb.setVisibility(View.GONE);
						final int finalPos = picPos;
					if(item.getExtra() != null)
						iv.setOnClickListener(new OnClickListener(){
							public void onClick(View arg0) {
								Intent intent = new Intent(mContext, FullScreenPictureActivity.class);
								intent.putExtra("picPos", finalPos);
								intent.putStringArrayListExtra("picUri", pData.picUris);
								mContext.startActivity(intent);

							}});
					}
				}
				return convertView;

			}
		}
	}

	/**
	 * Recycles the inline image bitmaps of every post. The keys are contiguous from
	 * THREADHEADERSIZE because downLoadIcons fills them in order. A recycled bitmap can no longer
	 * be drawn.
	 */
	public void cleanPic(){
		for(int i=THREADHEADERSIZE;i<postDatas.size()+THREADHEADERSIZE;i++){
			PostData p = postDatas.get(i);
			for(int j =0;j<p.mBeans.size();j++){
				if(p.mBeans.get(j).getIcon() != null) p.mBeans.get(j).getIcon().recycle();
			}
		}
	}

	// Plain post row, without the online and approval marks; getView builds the last row with an ad
	private View getPostView(int position, View convertView, ViewGroup parent){		
		{	
			// First we check to see if the view was saved
			View rowView = convertView;
			ThreadViewHolder holder;
			// A given view is reused only if its tag holds a holder. Otherwise a new row is
			// inflated.
			if (rowView == null || ((ThreadViewHolder) rowView.getTag()) == null) {
				LayoutInflater li = LayoutInflater.from(mContext);
				rowView =  li.inflate(R.layout.threaditem, null);
				holder = new ThreadViewHolder();
				holder.iconView = (ImageView) rowView.findViewById(R.id.post_icon);
				holder.postAuthor = (TextView) rowView.findViewById(R.id.post_author_name);
				holder.postTime = (TextView) rowView.findViewById(R.id.post_reply_time);
				holder.content = (LinearLayout) rowView.findViewById(R.id.post_content);
				holder.attach = (LinearLayout) rowView.findViewById(R.id.post_attach);	     

				rowView.setTag(holder);

			} else {
				// We've just avoided calling findViewById() on resource everytime
				// Just use the viewHolder
				holder = (ThreadViewHolder) rowView.getTag();
				holder.content.removeAllViews();
				holder.attach.removeAllViews();
			}
			if(forumStatus.isLightTheme()){
				holder.postAuthor.setTextColor(Color.rgb(87,107,148));							
				holder.postTime.setTextColor(Color.rgb(87,107,148));	
			}
			// Changing the name and description
			final PostData pData = postDatas.get(position);
			if(pData.authorDisplayName != null)
				holder.postAuthor.setText(pData.authorDisplayName);
			else
				holder.postAuthor.setText(pData.authorName);
			holder.postTime.setText(pData.replyTime);
			holder.iconView.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					if (forumStatus.isLogin()) {    							
						Intent intent = new Intent(mContext, DisplayUserInfoActivity.class);
						intent.putExtra("iconusername", pData.authorName);
						intent.putExtra("forumStatus", forumStatus);   

						mContext.startActivityForResult(intent, 6);
					}else
						Toast.makeText(mContext, mContext.getString(R.string.ThreadAdapter_pls_login), Toast.LENGTH_LONG).show();
				}
			});

			if(forumStatus.isLightTheme())
				holder.iconView.setBackgroundResource(R.drawable.icon_shape);
			else
				holder.iconView.setBackgroundResource(R.color.all_white);
			if(pData.content.getParent()!=null){    					  
				( (LinearLayout)pData.content.getParent()).removeView(pData.content);
				holder.content.addView(pData.content);

			} else 
				holder.content.addView(pData.content);

			if(pData.attach != null && pData.attach.getChildCount()>0){
				if(pData.attach.getParent() != null ) {
					((LinearLayout)pData.attach.getParent()).removeView(pData.attach);
					holder.attach.addView(pData.attach);
				}else
					holder.attach.addView(pData.attach);
			}
			////icon		
			if((pData.getLocalIconUri() != null) && 
					(pData.getLocalIconUri().length()>0)) {       	
				// Unlike getView, decodes the avatar with the post's stored size.
				if(pData.getIcon() ==null)
					pData.setIcon(Util.getRemotePic(pData.getLocalIconUri(),pData.getSize()));
				holder.iconView.setImageBitmap(pData.getIcon());			
			} else {
				holder.iconView.setImageResource(R.drawable.default_avatar);					
			}   				

			// Gives the row the platform's list selector background.
			rowView.setBackgroundResource(android.R.drawable.list_selector_background);
			int picPos = 0;
			for(int i =0;i<pData.mImageViews.size();i++){
				final BaseBean item = pData.mBeans.get(i);   			
				ImageView iv = pData.mImageViews.get(i);		
				
				if((item.getLocalIconUri() != null ) &&
						(item.getLocalIconUri().length()>0) && (item.getIcon() == null)){        						
					if(!pData.picUris.contains(item.getLocalIconUri())){
						picPos++;
						pData.picUris.add(item.getLocalIconUri());
					}
					if(item.getIcon() == null)
						item.setIcon(Util.getRemotePicSmall(item.getLocalIconUri()));        					
					iv.setImageBitmap(item.getIcon());
					final int finalPos = picPos;
					if(item.getExtra() != null)
						iv.setOnClickListener(new OnClickListener(){
							public void onClick(View arg0) {
								Intent intent = new Intent(mContext, FullScreenPictureActivity.class);
								intent.putExtra("picPos", finalPos);
								intent.putStringArrayListExtra("picUri", pData.picUris);
								mContext.startActivity(intent);

							}});
				}
			}
			return rowView;
		}

	}

	/**
	 * The page count and current page are captured when the menu is built. Head and footer are
	 * rebuilt after each load, so every menu matches the page it shows.
	 */
	public View getMenuView(){
		final int pageNum = getPageNum();
		final int currentPage = getCurrentPage();
		LinearLayout llay = (LinearLayout)mContext.getLayoutInflater().inflate(R.layout.threadfoot, null);
		ImageButton fastback = (ImageButton)llay.findViewById(R.id.fast_prev);
		ImageButton back = (ImageButton)llay.findViewById(R.id.prev);
		Button pagelist = (Button)llay.findViewById(R.id.page_list);
		ImageButton forward = (ImageButton)llay.findViewById(R.id.next);
		ImageButton fastforward = (ImageButton)llay.findViewById(R.id.fast_next);
		// Both edge checks can apply, so a single page disables all four arrows.
		if(currentPage == 1){
			fastback.setEnabled(false);
			back.setEnabled(false);
		}
		if(currentPage == pageNum){
			forward.setEnabled(false);
			fastforward.setEnabled(false);
		}
		fastback.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(currentPage == 1)
					Toast.makeText(mContext, mContext.getString(R.string.ThreadActivity_firstpage_string), Toast.LENGTH_LONG).show();
				else{
					// Progress is shown only when the request was accepted.
					boolean ret = getThreadByPage(1,false);
					if(ret)
						mContext.showProgress();
				}
			}
		});
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				boolean ret = getPrevThread();
				if(ret)
					mContext.showProgress();
				else
					Toast.makeText(mContext, mContext.getString(R.string.ThreadActivity_firstpost_string), Toast.LENGTH_LONG).show();
			}
		});
		pagelist.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				mContext.getTracker().trackEvent("Forum", forumStatus.getActionId(), "Select page", 1);
				mContext.showDialog(1);
			}
		});
		forward.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				boolean ret = getNextThread();
				if(ret)
					mContext.showProgress();
				else
					Toast.makeText(mContext, mContext.getString(R.string.ThreadActivity_lastpage_string), Toast.LENGTH_LONG).show();
			}
		});
		fastforward.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				if(pageNum == currentPage)
					Toast.makeText(mContext, mContext.getString(R.string.ThreadActivity_lastpost_string), Toast.LENGTH_LONG).show();
				else{
					boolean ret = getThreadByPage(pageNum,false);
					if(ret)
						mContext.showProgress();
				}
			}
		});
		if(forumStatus.isLightTheme())
			llay.setBackgroundColor(Color.rgb(227,230,235));
		else
			llay.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.title_bar));
		llay.setGravity(Gravity.CENTER);
		return llay;
	}

	/**
	 * Every call inflates a new ad layout and stores it in adLay. An exception at any step returns
	 * the layout partly filled.
	 */
	public LinearLayout getAdView(){
		adLay = (LinearLayout)mContext.getLayoutInflater().inflate(R.layout.threadad, null);
		try{
			TextView tv1 = (TextView)adLay.findViewById(R.id.ads_text_1);
			TextView tv2 = (TextView)adLay.findViewById(R.id.ads_text_2);
			GifView v = (GifView)adLay.findViewById(R.id.gif);
			Ad ad = forumStatus.getAd();
			// The ad file is first given to the GIF view. If parsing fails, the code waits 100 ms
			// and decodes the same file as a plain bitmap into pic1.
			try(FileInputStream is = new FileInputStream(ad.getLocalIconUri())){
				v.setGifImage(is);
				// fall back to a plain bitmap when the file is not a readable gif
				if(!v.parseResult){
					Thread.sleep(100);
					ImageView iv = (ImageView)adLay.findViewById(R.id.pic1);
					iv.setImageBitmap(BitmapFactory.decodeFile(ad.getLocalIconUri()));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			tv1.setText(String.format(mContext.getString(R.string.ads_add), forumStatus.getForumName()));
			tv2.setText(ad.getAdsText());
			if(forumStatus.isLightTheme()){
				tv1.setTextColor(Color.rgb(87,107,148));
				tv2.setTextColor(Color.rgb(87,107,148));
			}
			final String targeturl = ad.getAdsTargetUrl();
			// A tap opens the ad target with ACTION_VIEW. A bad url or a missing handler is
			// ignored.
			adLay.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					try{
						Uri tUri = Uri.parse(targeturl);
						Intent returnIt = new Intent(Intent.ACTION_VIEW, tUri);
						mContext.startActivity(returnIt);
					}catch(Exception e1){}
				}
			});
		}catch(Exception e){}
		return adLay;
	}

	public void clearAll(){
		mDatas.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends a raw row with no PostData at its key.
	 */
	public void addItem(HashMap item){
		mDatas.add(item);
	}

	public String[] getPageView(){
		// One label per page. For 25 posts at 10 per page this gives "1-10", "11-20" and "21-25",
		// with the last label ending at the real total.
		String[] pageList = new String[getPageNum()];

		for (int i = 0; i < getPageNum(); i++) {
			if (i == getPageNum() - 1) {
				pageList[i] = ((i * countPerPage) + 1) + "-" + total_post_num;
			} else {
				pageList[i] = ((i * countPerPage) + 1) + "-" + ((i + 1) * countPerPage);
			}	               
		}
		return pageList;
	}



	/**
	 * Acts on any topic id, leaves issubscribe unchanged and clears the cancel flag before the
	 * call.
	 */
	public void unSubscribeTopic(String topicId) {
		this.mStatus.getTracker().trackEvent("Forum", forumStatus.getActionId(), "Unsubscribe Topic", 1);		
		ArrayList para = new ArrayList();
		para.add(topicId);
		tryTwice =false;
		setOpCancel(false);
		engine.call("unsubscribe_topic", para);	        
	}

	public void subscribeTopic(String topicId) {
		mStatus.getTracker().trackEvent("Forum", forumStatus.getActionId(), "Subscribe Topic", 1);		
		ArrayList para = new ArrayList();		
		tryTwice =false;
		setOpCancel(false);
		para.add(topicId);
		engine.call("subscribe_topic", para);	        		
	}	   

	public boolean isCanUpload() {
		return canUpload;
	}


	public boolean isCanReply() {
		return canReply;
	}

	/**
	 * Handles replies to subscription and moderation calls. Topic approve and close flip the
	 * current flag, and post delete or undelete reload the current page through refresh.
	 */
	void parseCallBackCommonMethod(List result) {
		String methodName = result.get(0).toString();
		if((methodName.equals("subscribe_topic")) || methodName.equals("subscribe_forum")){ 	

			// The subscribe reply is handed on to the app-wide subscription refresh.
			Tapatalkpro.refreshSubscribe(result.get(1));
		}else if(methodName.equals("m_stick_topic")) {
			if(mContext.mTopic.isSticked()){
				mContext.mTopic.setSticked(true);
				Toast.makeText(baseContext, baseContext.getString(R.string.sticky_successful_msg), Toast.LENGTH_LONG).show();
				mStatus.closeProgress();
			}else{
				mContext.mTopic.setSticked(false);
				Toast.makeText(baseContext, baseContext.getString(R.string.unsticky_successful_msg), Toast.LENGTH_LONG).show();
				mStatus.closeProgress();
			}

		}else if(methodName.equals("m_delete_topic")) {
			mContext.mTopic.setDeleted(true);
			Toast.makeText(baseContext, baseContext.getString(R.string.delete_successful_msg), Toast.LENGTH_LONG).show();
			mStatus.closeProgress();	
		}else if(methodName.equals("m_approve_topic")) { 	

			if(mContext.mTopic.isApproved()){	 		 
				mContext.mTopic.setApproved(false);
				Toast.makeText(baseContext, baseContext.getString(R.string.unapprove_successful_msg), Toast.LENGTH_LONG).show();
			} else {
				mContext.mTopic.setApproved(true);
				Toast.makeText(baseContext, baseContext.getString(R.string.approve_successful_msg), Toast.LENGTH_LONG).show();
			}
			mStatus.closeProgress();		
		}else if(methodName.equals("m_undelete_topic")) {
			mContext.mTopic.setDeleted(false);
			Toast.makeText(baseContext, baseContext.getString(R.string.undelete_successful_msg), Toast.LENGTH_LONG).show();
			mStatus.closeProgress();	
		}else if(methodName.equals("m_delete_post")) {	
			Toast.makeText(baseContext, baseContext.getString(R.string.delete_post_successful_msg), Toast.LENGTH_LONG).show();
			refresh();		
		} else if(methodName.equals("m_undelete_post")) {
			Toast.makeText(baseContext, baseContext.getString(R.string.undelete_post_successful_msg), Toast.LENGTH_LONG).show();
			refresh();		
		} else if(methodName.equals("m_close_topic")){ 
			if(mContext.mTopic.isClosed()){	 		 
				mContext.mTopic.setClosed(false);
				Toast.makeText(baseContext, baseContext.getString(R.string.open_successful_msg), Toast.LENGTH_LONG).show();
			} else {
				mContext.mTopic.setClosed(true);
				Toast.makeText(baseContext, baseContext.getString(R.string.close_successful_msg), Toast.LENGTH_LONG).show();
			}
			mStatus.closeProgress(); 
		}else if(methodName.equals("subscribe_topic")){
			mContext.updateUI(16,result.get(1));
		} else if(methodName.equals("m_ban_user")) {

			// Marks the focused post's author as banned and redraws.
			String banSuccessfulString = getPost(mContext.mFocusItemPosition).getRealName()+ " " + baseContext.getString(R.string.ban_successful_msg);
			getPost(mContext.mFocusItemPosition).isBan = true;
			Toast.makeText(baseContext, banSuccessfulString, Toast.LENGTH_LONG).show();		  
			notifyDataSetChanged();
			mStatus.closeProgress();
		}
	}

	/**
	 * In the background, builds the banner url from the banner_url string resource followed by the
	 * device id from TelephonyManager. Any failure there leaves the list empty.
	 */
	private void downloadBanner(){
		try{
			AsyncTask<String, Integer, ArrayList> task = new AsyncTask<String, Integer, ArrayList>(){

				@Override
				protected ArrayList doInBackground(String... params) {
					ArrayList url = new ArrayList();
					try {	
						TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

						url.add(mContext.getString(R.string.banner_url)+tm.getDeviceId());
					} catch (Exception e) {}
					return url;
				}

				// the WebView is only driven from the main thread
				@Override
				protected void onPostExecute(ArrayList result) {
					// An empty list leaves the banner web view unloaded.
					if(!result.isEmpty())
						((WebView)adBannerTop.findViewById(R.id.webview_banner)).loadUrl((String)result.get(0));
				}
			};
			task.execute();			 
		}catch (Exception e){e.printStackTrace();}
	}

}
