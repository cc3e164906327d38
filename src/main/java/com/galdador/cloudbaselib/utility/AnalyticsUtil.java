/*
 * Sends Google Analytics events through EasyTracker under a category string built from the app
 * type, the form factor and the CCD device and user ids. One shared instance is counted up by
 * onCreate and down by onDestroy. onStart starts tracking for the activity and, while signed in
 * and not yet initialized, computes the category on a background task. Events sent before that
 * finishes are queued and flushed once the category is known, or when the last reference is
 * destroyed; signing out clears the category, so later events queue again.
 */
package com.galdador.cloudbaselib.utility;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galdador.ccd.serviceclient.CcdiClient;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

/**
 * This class provided several method to use google analytics.
 */
public class AnalyticsUtil {
	
	private final static boolean ENABLE = true;
	
	private static final String TAG = "AnalyticsUtil";
	private class Event{
		public String action;
		public String label;
		public long value;
	}
	
	private static AnalyticsUtil sInstance = null;
	/**
	 * Counts onCreate calls not yet matched by onDestroy; when it returns to 0 the shared instance
	 * is dropped.
	 */
	public static int sReferenceCount = 0;
	
	private static final int PARAM_POS_CONTEXT = 0;
	private static final int PARAM_POS_CCDICLIENT = 1;
	
	public static final String ACTION_CATEGOTY_ACCESS = "category_access";
    
    public static final String ACTION_SHARE = "share";  
    public static final String ACTION_DETAIL = "detail";  
    public static final String ACTION_DOWNLOAD = "download";  
    public static final String ACTION_SAVE = "save";  
    public static final String ACTION_DELETE = "delete";  
    public static final String Action_SET_AS = "set_as";
    
    public static final String LABEL_UPLOAD = "upload";  
    public static final String LABEL_PICSTREAM = "picstream";  
    public static final String LABEL_SCREENSHOTS = "screenshots";  
    public static final String LABEL_CAMERA = "camera";  
    public static final String LABEL_PHOTOS_TAB = "photos_tab";  
    public static final String LABEL_EVENTS_TAB = "events_tab";
    public static final String LABEL_SEARCH = "search";
    public static final String LABEL_CLOUD = "cloud";
    public static final String LABEL_LIBRARY = "library";
    public static final String LABEL_LOCAL = "local";
    public static final String LABEL_PRIVATE_EVENT = "private_event";
    public static final String LABEL_AUTO_EVENT = "auto_event";
    
    public static final String ACTION_LAUNCH_AP = "launch_ap";  
    public static final String ACTION_PLAY_SLIDE_SHOW = "play_slide_show";
    public static final String ACTION_PLAY_TO = "play_to";
    public static final String LABEL_MIRACAST = "miracast";
    public static final String LABEL_CHROMECAST = "chromecast";
    public static final String LABEL_DLNA = "dlna";
	 
	public static final String ACTION_LAUNCH_PLAYER = "launch_player";
	 
    public static final String ACTION_PICSTREAM_STATUS = "picstream_status";  
    public static final String LABEL_ENABLE = "enable";  
    public static final String LABEL_DISABLE = "disable";  
    
    public static final String ACTION_REMOVE_CACHE = "remove_cache";  
    
    public static final String ACTION_PLAY_TO_RECEIVER_STATUS = "play_to_receiver_status";
    public static final String LABEL_DMR = "dmr";
    
	private String mCategoryString = null;
	private boolean mIsInit = false;
	
	/**
	 * Holds events sent with isSignIn true before the category exists, and is cleared each time it
	 * is flushed.
	 */
	private ArrayList<Event> mQueuedEvents = new ArrayList<Event>();
    
    
	private AnalyticsUtil(){
		
	}
    
    public static AnalyticsUtil getInstance(){
    	
    	if(!ENABLE)
    		return sInstance;
    	
    	// A new instance is made after onDestroy has dropped the old one, so the queue and
    	// category start over.
    	if(sInstance == null){
    		sInstance = new AnalyticsUtil();
    		Log.d(TAG, "analyticsUtil new instance " + sInstance);
    	}
    	
    	return sInstance;
    }
	    
    public void onCreate(){
    	
    	if(!ENABLE)
			return;
    	
    	sReferenceCount++;
    	// Forces the next signed-in onStart to recompute the category.
    	mIsInit = false;
    }
    
    public void onStart(Activity activity ,CcdiClient client){
    	
    	if(!ENABLE)
			return;
    	
		if(activity != null){
	    	
	    	EasyTracker.getInstance().activityStart(activity);
	    	EasyTracker.getInstance().setContext(activity);
	    	
	    	// When not signed in, the category is cleared, so later events queue until a signed-in
	    	// onStart completes initialization.
	    	if(!Sys.isSignedInAcerCloud(activity)){
	    		mIsInit = false;
	    		mCategoryString = null;
	    	}
	    	else{
	    				
		        if(!mIsInit && client != null){
		        	
		        	new AsyncTask<Object, Integer, String>(){
						
						@Override
						protected String doInBackground(Object... params) {
							
							String result = null;
							
							Log.d(TAG, "Init analyticsUtil begin");
							
							// Parameters arrive in execute order: the activity at
							// PARAM_POS_CONTEXT and the client at PARAM_POS_CCDICLIENT. A negative
							// device or user id yields null, which leaves the util uninitialized
							// and its events queued.
							if(params != null && params.length > 1){
								
								Context context = (Context)params[PARAM_POS_CONTEXT];
								CcdiClient ccdiClient = (CcdiClient)params[PARAM_POS_CCDICLIENT];
			 					
								long deviceId = ccdiClient.getDeviceId();
								long userId = ccdiClient.getUserId();
								if(deviceId >= 0 && userId >= 0)
									result = genCategory(Sys.getAcerCloudAppType(context.getApplicationInfo()), Sys.isTablet(context), deviceId, userId);
							}
							 					
							return result;
						}
						
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							
							Log.d(TAG, "Init analyticsUtil finish: "+result);
							
							// Runs on the main thread. A null result is stored as well, and
							// mIsInit then stays false.
							mCategoryString = result;
							if(result  != null){
								mIsInit = true;
								// The launch event uses launch_ap as both action and label and
								// goes out before the queued events.
								sendEvent(ACTION_LAUNCH_AP, ACTION_LAUNCH_AP, 0, true);
 					    		sendQueuedEvent();
							}
						}		 				
					}.execute(activity, client);
		        }    		
	    	}
		}
    }
    
    public void onStop(Activity activity){
    	
    	if(!ENABLE)
			return;
    	
		if(activity != null)
		    EasyTracker.getInstance().activityStop(activity);
    }
    
    public void onDestroy(){
    	
    	if(!ENABLE)
			return;
    	
    	sReferenceCount--;
    	
    	// The final flush uses whatever category exists. If initialization never finished it is
    	// null, so each queued event is logged as unsent and the queue is cleared anyway.
    	if(sReferenceCount == 0){
    		Log.d(TAG, "analyticsUtil destroy instance "+sInstance);
    		
			sendQueuedEvent();
				
			sInstance =  null;
    	}
    }
    
	private void sendQueuedEvent() {
		if(mQueuedEvents != null && mQueuedEvents.size() > 0){
			
			Log.d(TAG, "sendQueuedEvent");
			
			for(Event event : mQueuedEvents){
				if(event != null)
					sendEvent(mCategoryString, event.action, event.label, event.value, true);
			}
			mQueuedEvents.clear();
		}
	}
	
	/**
	 * E.g. appType 2 on a tablet with device 7 and user 42 gives photo_tablet_7_42. An app type
	 * other than 0, 1, 2 or 4 gives an empty prefix, such as _phone_7_42.
	 */
	public static String genCategory(int appType, boolean isTablet, long deviceId, long userId){
		
		String deviceType = "";
		String categoryString;
		
		switch(appType){
			case 0:
				deviceType = "music";
				break;	
			
			case 1:
				deviceType = "video";
				break;	
			
			case 2:
				deviceType = "photo";
				break;	
			
			case 4:
				deviceType = "docs";
				break;	
		}
		
		if(isTablet)
			categoryString = deviceType+"_tablet_"+deviceId + "_" + userId;
		else
			categoryString = deviceType+"_phone_"+deviceId + "_" + userId;
		
		return categoryString;
	}
    
    public void sendEvent(String action, String label, long value, boolean isSignIn){
    	
		if(!ENABLE)
			return;
		
		if(mIsInit)
    	    sendEvent(mCategoryString, action, label, value, isSignIn);
    	else{
    		
    		// When not initialized and isSignIn is false, the event is dropped rather than queued.
    		if(isSignIn && mQueuedEvents != null){
	    		Event event = new Event();
	    		
	    		Log.d(TAG, "queue the analytics event for not init, action: " + action + " label:" + label + " value: " + value);
	    		event.action = action;
	    		event.label = label;
	    		event.value = value;
	    		mQueuedEvents.add(event);	    		
    		}
    	}
    }
	
	public void sendEvent(String category, String action, String label, long value, boolean isSignIn){
    	
		if(!ENABLE)
			return;
		
		// With isSignIn false nothing is sent; a missing tracker or a null category, action or
		// label only logs the event.
		if(isSignIn){
	    	Tracker tracker = EasyTracker.getTracker();
	    	if(tracker != null && category != null && action != null && label != null){
		        tracker.sendEvent(category, action, label, value);
	        	Log.d(TAG, "send analytics event, category:"+category+" action: "+action+" label:"+label+" value: "+value);
	    	}
	    	else
	    		Log.d(TAG, "can't send analytics event for some error, category:"+category+" action: "+action+" label:"+label+" value: "+value);
		}
	}
}
