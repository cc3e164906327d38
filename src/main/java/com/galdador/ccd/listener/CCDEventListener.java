/*
 * Keeps one shared instance that owns five handler lists, a worker thread and a cached id for the
 * owned dataset named "Doc Save and Go". startListening starts the worker, which creates an event
 * queue through the client, records its handle here, blocks on dumps and calls the trigger
 * methods; stopListening stops the worker and destroys the last recorded handle. Three handlers
 * added in the constructor keep the cache in step with login and logout, and turn a content change
 * on the cached dataset into a DSnG content event. Handler lists are copy-on-write, so callers can
 * register while the worker iterates over a snapshot.
 */
package com.galdador.ccd.listener;

import android.util.Log;

import com.galdador.ccd.serviceclient.CcdiClient;
import com.galdador.ccd.util.belvolia.Dataset;

import belvolia.gvm.pb.CcdiRpc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CCD event listener is a singleton instance that will get CCD events
 * to trigger event handlers that have registered to it.
 */
public class CCDEventListener {
	protected static final String LOG_TAG = "CCD Event Listener";
	/**
	 * Return code from a dump that the worker thread treats as its queue handle no longer
	 * existing, which makes it create and register a new queue.
	 */
	protected static final int 		CCD_ERROR_NO_QUEUE			= -14162;

	/**
	 * Upper bound on events returned by one dump, so one loop pass dispatches at most five events.
	 */
	public static final int MAX_NUM_OF_RETRIVED_EVENTS		= 5;
	/**
	 * Passed as the wait timeout for every dump call made by the worker thread.
	 */
	public static final int WAITING_FOR_EVENT_TIMEOUT 		= 180000;
	
	private CcdiClient								mCcdiClient;
	private List<UserLoginEventHandler> 			mUserLoginEventHandlers;
	private List<UserLogoutEventHandler> 			mUserLogoutEventHandlers;
	private List<DatasetContentChangedEventHandler>	mDatasetContentChangedEventHandlers;
	private List<DSnGContentChangedEventHandler> 	mDSnGContentChangedEventHandlers;
	private List<DeviceInfoChangedEventHandler>		mDeviceInfoChangedEventHandlers;
	private CCDEventListeningThread 				mListeningWorker;
	/**
	 * Written by the worker each time it creates a queue and read by stopListening, which destroys
	 * whichever handle was recorded last.
	 */
	private long									mWorkerEventQueueHandle;
	private boolean									mIsCachedDataAvailable;
	/**
	 * The value -1 marks that no "Doc Save and Go" id has been found.
	 */
	private long									mCachedDSnGDatasetId;

	private static CCDEventListener me = null;
	
	private CCDEventListener(CcdiClient ccdiClient) {
		mCcdiClient = ccdiClient;
		
		mUserLoginEventHandlers = new CopyOnWriteArrayList<UserLoginEventHandler>();
		mUserLogoutEventHandlers = new CopyOnWriteArrayList<UserLogoutEventHandler>();
		mDatasetContentChangedEventHandlers = new CopyOnWriteArrayList<DatasetContentChangedEventHandler>();
		mDSnGContentChangedEventHandlers = new CopyOnWriteArrayList<DSnGContentChangedEventHandler>();
		mDeviceInfoChangedEventHandlers = new CopyOnWriteArrayList<DeviceInfoChangedEventHandler>();
		
		mIsCachedDataAvailable	= false;
		mCachedDSnGDatasetId	= -1; 
		
		// Built-in handler: a login refreshes the cache only when the event's user matches the
		// client's current user id.
		addUserLoginEventHandler(new UserLoginEventHandler() {
			@Override
			public void onUserLogin(long userId) {
				if (userId == getUserId()) {
					updateCachedData();
				}
			}
		});
		
		// A logout of the current user clears the cache, so the next dataset change must look the
		// dataset up again.
		addUserLogoutEventHandler(new UserLogoutEventHandler() {
			@Override
			public void onUserLogout(long userId) {
				if (userId == getUserId()) {
					clearCachedData();
				}
			}
		});
		
		// Fills the cache lazily when it is empty; with no matching dataset nothing fires.
		// Example: with cached id 42, a change on dataset 42 fires the DSnG event and a change on
		// 7 does not.
		addDatasetContentChangedEventHandler(new DatasetContentChangedEventHandler() {
			@Override
			public void onDatasetContentChanged(long datasetId) {
				if (isCachedDataAvailable() || updateCachedData()) {
					if (datasetId == getDocSaveAndGoDatasetId()) {
						triggerDSnGContentChangedEvent();
					}				
				}
			}
		});
	}
	
	/**
	 * Only the first call's client is kept; later calls ignore their argument and return the same
	 * instance until dropInstance.
	 */
	public static CCDEventListener getInstance(CcdiClient ccdiClient) {
		if(me == null) {
			me = new CCDEventListener(ccdiClient);	
			Log.i(LOG_TAG, String.format(
					"Create new CCDEventListener instance - %s with %s", me, ccdiClient));
		}
		
		return me;
	}
	
	/**
	 * Empties every handler list, including the three built-in ones, so a later getInstance builds
	 * a new instance with fresh built-in handlers.
	 */
	public static void dropInstance() {
		if(me != null) {
			me.clearUserLoginEventHandler();
			me.clearUserLogoutEventHandler();
			me.clearDatasetContentChangedEventHandler();
			me.clearDSnGContentChangedEventHandler();
			me.clearDeviceInfoChangedEventHandler();
			
			Log.i(LOG_TAG, "Drop CCDEventListener instance - " + me);
			me = null;	
		}
	}
	
	/*
	 * Functions for registering Event Handler.
	 */

	public void addUserLoginEventHandler(UserLoginEventHandler handler) {
		mUserLoginEventHandlers.add(handler);
	}
	public void clearUserLoginEventHandler() {
		mUserLoginEventHandlers.clear();
	}
	
	public void addUserLogoutEventHandler(UserLogoutEventHandler handler) {
		mUserLogoutEventHandlers.add(handler);
	}
	public void clearUserLogoutEventHandler() {
		mUserLogoutEventHandlers.clear();
	}
	
	public void addDatasetContentChangedEventHandler(DatasetContentChangedEventHandler handler) {
		mDatasetContentChangedEventHandlers.add(handler);
	}
	public void clearDatasetContentChangedEventHandler() {
		mDatasetContentChangedEventHandlers.clear();
	}
	
	public void addDSnGContentChangedEventHandler(DSnGContentChangedEventHandler handler) {
		mDSnGContentChangedEventHandlers.add(handler);
	}
	public void clearDSnGContentChangedEventHandler() {
		mDSnGContentChangedEventHandlers.clear();
	}
	
	public void addDeviceInfoChangedEventHandler(DeviceInfoChangedEventHandler handler) {
		mDeviceInfoChangedEventHandlers.add(handler);
	}
	public void clearDeviceInfoChangedEventHandler() {
		mDeviceInfoChangedEventHandlers.clear();
	}
	
	
	/*
	 * Helper functions used by the listening thread.
	 */
	
	protected long createEventQueueHandle() {
		return mCcdiClient.eventsCreateQueue();
	}
	
	/**
	 * The worker treats a return of 0 as success, with the events appended to the given list.
	 */
	protected int dumpEventQueue(long eventQueueHandle, List<CcdiRpc.CcdiEvent> queue) {
	    return mCcdiClient.dumpQueue(eventQueueHandle, 
	    		MAX_NUM_OF_RETRIVED_EVENTS, WAITING_FOR_EVENT_TIMEOUT, queue);
	}
		
	protected int destroyEventQueueHandle(long eventQueueHandle) {
		int rv = mCcdiClient.destroyQueue(eventQueueHandle);
		Log.w(LOG_TAG, String.format("Destroy event_handle:%d Return Code:%d",
				eventQueueHandle, rv));
		return rv;
	}
	
	/**
	 * Lets stopListening, called on another thread, destroy the queue the worker is currently
	 * using.
	 */
	protected void registerEventQueueHandle(long eventQueueHandle) {
		mWorkerEventQueueHandle = eventQueueHandle;
	}
	
	protected long getUserId() {
		return mCcdiClient.getUserId();
	}
	
	protected boolean isCachedDataAvailable() {
		return mIsCachedDataAvailable;
	}
	
	protected void clearCachedData() {
		mIsCachedDataAvailable = false;
		mCachedDSnGDatasetId = -1;
	}
	
	protected long getDocSaveAndGoDatasetId() {
		return mCachedDSnGDatasetId;
	}
	
	/**
	 * Scans owned datasets for an exact name match and the first match wins; a null list or no
	 * match clears the available flag and returns false.
	 */
	protected boolean updateCachedData() {
		Dataset[] datasets = mCcdiClient.listOwnedDataSets();
		if (datasets != null) {			
			for (Dataset dataset : datasets) {
				if (dataset.getName().equals("Doc Save and Go")) {
					mCachedDSnGDatasetId = dataset.getDatasetId();	
					mIsCachedDataAvailable = true;	
					return true;
				}
			}					
		}
		mIsCachedDataAvailable = false;
		return false;
	}
	
	/*
	 * Functions invoked by Listening Thread.
	 */		
	protected void triggerUserLoginEvent(long userId) {
		// Each trigger runs its handlers synchronously on the calling thread in registration
		// order, over a snapshot, so handlers added during dispatch are not called for that event.
		for(UserLoginEventHandler handler : mUserLoginEventHandlers) {
			handler.onUserLogin(userId);
		}
	}
	protected void triggerUserLogoutEvent(long userId) {
		for(UserLogoutEventHandler handler : mUserLogoutEventHandlers) {
			handler.onUserLogout(userId);
		}		
	}
	protected void triggerDatasetContentChangedEvent(long datasetId) {
		for(DatasetContentChangedEventHandler handler : mDatasetContentChangedEventHandlers) {
			handler.onDatasetContentChanged(datasetId);
		}
	}
	protected void triggerDSnGContentChangedEvent() {
		for(DSnGContentChangedEventHandler handler : mDSnGContentChangedEventHandlers) {
			handler.onContentChanged();
		}		
	}
	protected void triggerDeviceInfoChangedEvent(DeviceInfoChangedEventHandler.DeviceInfoChangeType changeType, long deviceId, String deviceName) {
		for(DeviceInfoChangedEventHandler handler : mDeviceInfoChangedEventHandlers) {
			handler.onDeviceInfoChanged(changeType, deviceId, deviceName);
		}
	}


	/*
	 ****************************************************************************
	 * Public access of Event Listener
	 ****************************************************************************
	 */
	public void startListening() {		
		// A second call while a worker exists does nothing, so at most one worker runs per
		// instance.
		if(mListeningWorker == null) {
			mListeningWorker = new CCDEventListeningThread(this);
			mListeningWorker.start();
		}
	}
	
	/**
	 * Interrupts a live worker and clears its flag, so the loop exits at its next check instead of
	 * dispatching further events.
	 */
	public void stopListening() {
		if (mListeningWorker != null) {
			if (mListeningWorker.isAlive()) {
				mListeningWorker.interrupt();
			}
			mListeningWorker.stopRunning();
			mListeningWorker = null;
			destroyEventQueueHandle(mWorkerEventQueueHandle);
		}
	}
}
