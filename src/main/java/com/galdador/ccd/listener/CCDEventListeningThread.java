/*
 * Runs the loop that feeds CCDEventListener: it creates an event queue, registers the handle,
 * repeatedly dumps a batch into a reused list and dispatches each event by its first matching
 * type. Connection change, save-and-go completion and update progress events are only logged. A
 * failed dump sleeps and retries, first replacing the handle on the no-queue code; more than
 * MAX_RETRY consecutive failures end the thread. keepRunning is volatile so stopRunning from
 * another thread is seen.
 */
package com.galdador.ccd.listener;

import android.os.SystemClock;
import android.util.Log;

import belvolia.gvm.pb.CcdiRpc;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker thread that dumps CCD events into an event list
 * and checks each event to inform the Event Listener.
 */

class CCDEventListeningThread extends Thread {
	/**
	 * Milliseconds, as taken by SystemClock.sleep, between retries after a failed dump.
	 */
	private static final int RETRY_TIMEOUT 	= 1000;
	private static final int MAX_RETRY 		= 5;

	private CCDEventListener	boss; 		// a.k.a. CCDEventListener
	private long				eventQueueHandle;
	private volatile boolean	keepRunning;
	/**
	 * Counts consecutive failed dumps; a successful dump resets it to 0.
	 */
	private int					times_of_retry;
	
	public CCDEventListeningThread(CCDEventListener boss)
	{
		this.boss 		= boss;
		keepRunning	= true;
	}
	
	public void run() {
		List<CcdiRpc.CcdiEvent> evnetList = new ArrayList<CcdiRpc.CcdiEvent>();
        
		eventQueueHandle = boss.createEventQueueHandle();
		boss.registerEventQueueHandle(eventQueueHandle);
		
		log("Got queue_handle:" + eventQueueHandle);
		log("Start to listen events.");
		
		while(keepRunning) {
			log("Waiting for event dequeue..");
			// The list is reused, so it must be emptied or the previous batch would be dispatched
			// again.
			evnetList.clear();
			int rv = boss.dumpEventQueue(eventQueueHandle, evnetList);

			// A dump can block for its full timeout, so a stop requested meanwhile is honoured
			// here and the just-dumped events are dropped.
			if (!keepRunning) {
				break;	// Prior to notify events
			}
					
			if (rv == 0) {
				// Reset the retry count when get the event successfully.
				times_of_retry = 0;
				
				log(String.format("Get %d event(s)", evnetList.size()));
				if(keepRunning) {
					for(CcdiRpc.CcdiEvent event : evnetList) {
						// The else-if chain means only the first matching kind in each event is
						// handled.
						if(event.hasDatasetContentChange()) {
							log("event.hasDatasetContentChange()");
							boss.triggerDatasetContentChangedEvent(event.getDatasetContentChange().getDatasetId());
						} else if(event.hasDeviceConnectionChange()) {
							log("hasDeviceConnectionChange()");
						} else if(event.hasDeviceInfoChange()) {
							log("hasDeviceInfoChange()");
							CcdiRpc.DeviceInfoChangeType_t type = event.getDeviceInfoChange().getChangeType(); 
							// Change types other than these three are not dispatched.
							switch(type) {
							case DEVICE_INFO_CHANGE_TYPE_LINK:
								boss.triggerDeviceInfoChangedEvent(DeviceInfoChangedEventHandler.DeviceInfoChangeType.Link, event.getDeviceInfoChange().getDeviceId(), event.getDeviceInfoChange().getDeviceName());
								break;
							case DEVICE_INFO_CHANGE_TYPE_UNLINK:
								boss.triggerDeviceInfoChangedEvent(DeviceInfoChangedEventHandler.DeviceInfoChangeType.Unlink, event.getDeviceInfoChange().getDeviceId(), event.getDeviceInfoChange().getDeviceName());
								break;
							case DEVICE_INFO_CHANGE_TYPE_UPDATE:
								boss.triggerDeviceInfoChangedEvent(DeviceInfoChangedEventHandler.DeviceInfoChangeType.Update, event.getDeviceInfoChange().getDeviceId(), event.getDeviceInfoChange().getDeviceName());
								break;
							}
						} else if(event.hasDocSaveAndGoCompletion()) {
							log("hasDocSaveAndGoCompletion()");
						} else if(event.hasSwUpdateProgress()) {
							log("hasSwUpdateProgress()");
						} else if(event.hasUserLogin()) {
							log("hasUserLogin()");
							boss.triggerUserLoginEvent(event.getUserLogin().getUserId());
						} else if(event.hasUserLogout()) {
							log("hasUserLogout()");
							boss.triggerUserLogoutEvent(event.getUserLogout().getUserId());
						}
					}
				} else {
					log("This listener stop running, drop these events.");
				}
				continue;
			} else {
				Log.w(CCDEventListener.LOG_TAG, String.format("Dump event queue get return code: %d (event_handle:%d)", rv, eventQueueHandle));
				
				// The old handle is dead, so retrying with it would fail forever; a new queue is
				// created and registered before the sleep.
				if (rv == CCDEventListener.CCD_ERROR_NO_QUEUE) { // event_handle is not available any more.
					Log.w(CCDEventListener.LOG_TAG, String.format("event_handle-%d not available anymore.", eventQueueHandle));
					eventQueueHandle = boss.createEventQueueHandle();
					boss.registerEventQueueHandle(eventQueueHandle);
					Log.w(CCDEventListener.LOG_TAG, String.format("Get a new event_handle-%d from CCD.", eventQueueHandle));
				}
				
				SystemClock.sleep(RETRY_TIMEOUT);

				// Example: six failed dumps in a row bring the count to 6, which exceeds 5, so the
				// loop ends after about six one-second sleeps.
				times_of_retry++;
				if (times_of_retry > MAX_RETRY) {
					Log.w(CCDEventListener.LOG_TAG, String.format("Retry too many times, can not get event from queue(event_handle:%d).",eventQueueHandle));
					break;
				}
			}
		}
		
		log("Stop to listen events.");
	}
	
	/**
	 * Only sets the flag; a dump already blocking runs until it returns.
	 */
	public void stopRunning() {
		keepRunning = false;
	}
	
	private void log(String s) {
		// Each log line carries the current handle, which changes after a no-queue recovery.
		Log.i(CCDEventListener.LOG_TAG, String.format("(event_handle:%d):%s", eventQueueHandle, s));
	}
}
