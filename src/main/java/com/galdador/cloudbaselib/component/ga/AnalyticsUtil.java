/*
 * Reference-counted process-wide singleton that sends analytics events through EasyTracker under a
 * category built from app type, form factor, device id and user id. onCreate and onDestroy count
 * users. onStart reports the activity start and, while uninitialized, runs an AsyncTask that reads
 * the ids from CcdiClient off the main thread and builds the category when it finishes. Events
 * sent before that wait in mQueuedEvents. On success, the launch event goes out, then the queue.
 * When the count returns to zero, the queue is flushed and the instance is dropped, so the
 * expected order is getInstance, onCreate, onStart, onStop, onDestroy.
 */
package com.galdador.cloudbaselib.component.ga;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

public class AnalyticsUtil {

	private static final String TAG = "AnalyticsUtil";
	// Cloud Server related categories
	public static final String ACTION_POSTFIX_HAS_ACCOUNT = "_login";
	public static final String ACTION_POSTFIX_NO_ACCOUNT = "_not_login";

	// Common Application Activitiy related events
	public static final String ACTION_LAUNCH_AP = "launch_ap";

	// Common Event
	public static final String ACTION_PICSTREAM_STATUS = "picstream_status";
	public static final String ACTION_ACER_SHARE = "acer_share";
	public static final String ACTION_PLAY_TO = "play_to";
	/**
	 * These index the AsyncTask arguments: onStart passes (activity, ccdiClient), so slot 0 is the
	 * Activity used as Context and slot 1 is the client.
	 */
	private static final int PARAM_POS_CONTEXT = 0;
	private static final int PARAM_POS_CCDICLIENT = 1;
	public static final String LABEL_PICSTREAM = "picstream";
	public static final String LABEL_ENABLE = "enable";
	public static final String LABEL_DISABLE = "disable";
	public static final String LABEL_DMR = "dmr";
	public static final String LABEL_DLNA = "dlna";
	public static final String LABEL_MIRACAST = "miracast";
	public static final String LABEL_CHROMECAST = "chromecast";
	public static final String LABEL_RECIPENTS_NUMBER = "share_recipients_number";
	public static final String LABEL_SHARE_PHOTOS_NUMBER = "share_photos_number";

	// GA APP Home
	public static final String ACTION_PLAY_TO_SELECT_DEVICE = "play_to_select_device";
	public static final String ACTION_PLAY_TO_RECEIVER_STATUS = "play_to_receiver_status";

	// Gallery
	public static final String ACTION_CREATE_NEW_SHARED_ALBUM = "create_new_shared_album";
	public static final String ACTION_PLAY_VIA_PLAYLIST = "play_via_playlist";
	public static final String ACTION_PLAY_VIA_ALBUM = "play_via_album";
	public static final String ACTION_PLAY_VIA_ARTIST = "play_via_artist";
	public static final String ACTION_PLAY_VIA_GENRE = "play_via_genre";
	public static final String ACTION_PLAY_VIA_SONG = "play_via_song";
	public static final String LABEL_CLOUD = "cloud";
	public static final String LABEL_LOCAL = "local";
	public static final String LABEL_PHOTOS_TAB = "photos_tab";
	public static final String LABEL_EVENTS_TAB = "events_tab";
	public static final String LABEL_CREATE_SHARED_ALBUM = "create_shared_album";

	// Music
	public static final String ACTION_TOTAL_COUNT = "total_count";
	public static final String ACTION_LIBRARY_AMOUNT_CLOUD = "library_amount_cloud";
	public static final String ACTION_LIBRARY_AMOUNT_LOCAL = "library_amount_local";
	public static final String LABEL_LIBRARY = "library";

	// Photo
	public static final String ACTION_CATEGOTY_ACCESS = "category_access";
	public static final String LABEL_ALL_PHOTOS = "all_photos";
	public static final String LABEL_MY_ALBUMS = "my_albums";
	public static final String LABEL_SHARED_WITH_ME = "shared_with_me";
	public static final String LABEL_SCREENSHOTS = "screenshots";
	public static final String LABEL_AUTO_EVENT = "auto_event";
	public static final String Action_SET_AS = "set_as";
	public static final String LABEL_ACER_SHARE_1 = "acer_share_1";
	public static final String LABEL_ACER_SHARE_2 = "acer_share_2";
	public static final String ACTION_PLAY_TO_1 = "play_to_1";
	public static final String ACTION_PLAY_TO_2 = "play_to_2";
	public static final String LABEL_ACER_SHARED = "acer_shared";
	public static final String LABEL_DOWNLOAD = "download";
	public static final String LABEL_SAVE_PHOTO_FROM_SWM = "save_photo_from_swm";
	public static final String LABEL_PRIVATE_EVENT = "private_event";
	public static final String LABEL_CAMERA = "camera";
	public static final String LABEL_REMOTE = "remote";

	// For video
	public static final String ACTION_DETAIL = "detail";
	public static final String ACTION_SHARE = "share";
	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_FILTER = "filter";
	public static final String ACTION_DELETE = "delete";
	public static final String LABEL_SEARCH = "search";
	public static final String ACTION_PLAY_SLIDE_SHOW = "play_slide_show";
	public static final String ACTION_LAUNCH_PLAYER = "launch_player";

	// GA for Document Manager
	public static final String LABEL_UPLOAD = "upload";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_REMOVE_CACHE = "remove_cache";

	// Playlist
	public static final String ACTION_DELETE_FROM_PLAYLIST = "delete_from_playlist";
	public static final String ACTION_DELETE_PLAYLIST = "delete_playlist";
	public static final String ACTION_CREATE_PLAYLIST = "create_playlist";
	public static final String ACTION_ADD_SONG_TO_NEW_PLAYLIST = "add_song_to_new_playlist";
	public static final String ACTION_ADD_SONG_TO_EXISTING_PLAYLIST = "add_song_to_existing_playlist";

	private Context mContext;
	/**
	 * Holds the genCategory result, for example "photo_tablet_7_42". It stays null until init
	 * succeeds and is the category for every direct send.
	 */
	private String mCategoryString = null;
	/**
	 * True only once a category was built; the public sendEvent sends while it is true and queues
	 * otherwise.
	 */
	private boolean mIsInit = false;

	private static final boolean ENABLE = true;
	/**
	 * Net count of onCreate minus onDestroy calls across all users of the shared instance.
	 */
	public static int sReferenceCount = 0;
	private static AnalyticsUtil sInstance = null;
	/**
	 * Events recorded before init, in arrival order; sendQueuedEvent empties it.
	 */
	private ArrayList<Event> mQueuedEvents = new ArrayList<Event>();

	/**
	 * Holds the arguments of one deferred call to the public sendEvent.
	 */
	private class Event {
		public String action;
		public String label;
		public long value;
	}

	private AnalyticsUtil() {
		super();
	}

	/**
	 * Creates the instance lazily; after onDestroy drops it, the next call builds a fresh one with
	 * an empty queue and no category.
	 */
	public static AnalyticsUtil getInstance() {
		if (sInstance == null) {
			sInstance = new AnalyticsUtil();
			if (ENABLE) {
				Log.d(TAG, "analyticsUtil new instance " + sInstance);
			}
		}
		return sInstance;
	}

	/**
	 * Resetting mIsInit makes the next onStart fetch the ids and rebuild the category, even if an
	 * earlier user had already done so.
	 */
	public void onCreate() {
		sReferenceCount++;
		mIsInit = false;
	}

	public void onStart(Activity act, CcdiClient ccdiClient)
	{
		if (act == null) {
			return;
		}
		EasyTracker easyTracker = EasyTracker.getInstance(act);
		easyTracker.activityStart(act);
		// The fetch starts only while uninitialized and with a non-null client; with a null client
		// the activity start is still reported, but events stay queued.
		if (mIsInit == false && ccdiClient != null) {
			AsyncTask<Object, Integer, String> init = new AsyncTask<Object, Integer, String>() {
				@Override
				protected String doInBackground(Object... params) {
					String categoryString = null;
					if (ENABLE) {
						Log.d(TAG, "Init analyticsUtil begin");
					}
					// Guards against fewer than two arguments, which would leave no client slot.
					if (params == null || params.length <= PARAM_POS_CCDICLIENT) {
						return null;
					}
					Context context = (Context)params[PARAM_POS_CONTEXT];
					CcdiClient ccdiClient = (CcdiClient)params[PARAM_POS_CCDICLIENT];
					// The -1 defaults survive an exception, so the non-negative check below then
					// fails and the task returns null.
					long deviceId = -1, userId = -1;

					try {
						deviceId = ccdiClient.getDeviceId();
						userId = ccdiClient.getUserId();
					} catch (AcerCloudException e) {
						if (ENABLE) {
							Log.e(TAG, "AcerCloudException: " + e.getMessage());
						}
						e.printStackTrace();
					}
					if (deviceId >= 0 && userId >= 0) {
						categoryString = genCategory(Sys.getAcerCloudAppType(context.getApplicationInfo()),	Sys.isTablet(context) ,
								deviceId, userId);

					}
					return categoryString;
				}

				@Override
				protected void onPostExecute(String categoryString) {
					// onPostExecute runs on the main thread, so this task sets the category, the
					// init flag and the flushed queue there.
					super.onPostExecute(categoryString);
					if (ENABLE) {
						Log.d(TAG, "Init analyticsUtil finish: " + categoryString);
					}
					mCategoryString = categoryString;
					// A null result leaves mIsInit false, so events keep queuing and the next
					// onStart retries.
					if (categoryString == null) {
						return;
					}
					mIsInit = true;
					// The launch event is sent before the queued events, even though those were
					// recorded earlier.
					AnalyticsUtil.this.sendEvent(ACTION_LAUNCH_AP, ACTION_LAUNCH_AP, 0);
					sendQueuedEvent();
				}
			};
			init.execute(act,ccdiClient);
		}
	}

	public void onStop(Activity act)
	{
		if (act == null) {
			return;
		}
		EasyTracker easyTracker = EasyTracker.getInstance(act);
		easyTracker.activityStop(act);
	}

	public void onDestroy()
	{
		sReferenceCount--;
		// The instance is released only when the count lands exactly on zero, so every onDestroy
		// must pair with one onCreate.
		if (sReferenceCount == 0) {
			if (ENABLE) {
				Log.d(TAG, "analyticsUtil destroy instance " + sInstance);
			}
			// Flushes with the current mCategoryString; if init never succeeded it is null, so
			// each queued event only reaches the log branch of the private sendEvent before the
			// queue is cleared.
			sendQueuedEvent();
			sInstance = null;
		}
	}
	/**
	 * Sends each non-null queued event under the current category, then clears the list, so no
	 * queued event is sent twice.
	 */
	private void sendQueuedEvent() {
		if (mQueuedEvents == null || mQueuedEvents.size() <= 0) {
			return;
		}
		if (ENABLE) {
			Log.d(TAG, "sendQueuedEvent");
		}
		for(Event event : mQueuedEvents) {
			if (event != null) {
			sendEvent(mCategoryString, event.action, event.label, event.value);
			}
		}
		mQueuedEvents.clear();
	}
	/**
	 * Traced: appType 2 on a tablet with ids 7 and 42 gives "photo_tablet_7_42"; an unmatched
	 * appType of 3 on a phone gives "_phone_7_42".
	 */
	private static String genCategory(int appType, boolean isTablet , long deviceId, long userId) {
		String category = "";
		// appType values come from Sys.getAcerCloudAppType
		switch (appType) {
			case 2:
				category = "photo";
				break;
			case 0:
				category = "music";
				break;
			case 1:
				category = "video";
				break;
			case 4:
				category = "docs";
				break;
			default:
				break;
		}
		// The form factor and both ids are always appended, even when the app-type prefix stayed
		// empty.
		if (isTablet) {
			category += "_tablet_" + deviceId + "_" + userId;
		} else {
			category += "_phone_" + deviceId + "_" + userId;
		}
		return category;
	}

	public void sendEvent(String action, String label, long value)
	{
		// Queued events keep the action, label and value of this call; only the category is
		// supplied later.
		if (mIsInit) {
			sendEvent(mCategoryString, action, label, value);
		} else {
			if (mQueuedEvents != null) {
				Event event = new Event();
				if (ENABLE) {
					Log.d(TAG, "queue the analytics event for not init, action: " + action + " label:"
						+ label + " value: " + value);
				}
				event.action = action;
				event.label = label;
				event.value = value;
				mQueuedEvents.add(event);
			}
		}
	}

	/**
	 * A null tracker, category or action drops the event to the log only. A null label is sent as
	 * the literal string "null", and MapBuilder.createEvent packs category, action, label and
	 * value into one hit.
	 */
	private void sendEvent(String category, String action, String label, long value) {
		Tracker tracker = EasyTracker.getInstance(mContext);

		if (tracker != null && category != null && action != null) {
			label = label != null ? label : "null";
			MapBuilder builder = new MapBuilder();
			tracker.send(builder.createEvent(category, action, label, value).build());
			if (ENABLE) {
				Log.d(TAG, "send analytics event, category:" + category + " action: " + action + " label:" + label + " value: " + value);
			}
		} else {
			if (ENABLE) {
				Log.d(TAG, "can't send analytics event for some error, category:"
					+ category + " action: " + action + " label:" + label + " value: " + value);
			}
		}
	}
}
