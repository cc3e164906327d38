/*
 * Keeps local media, picture-stream and collection tables in step with cloud metadata from a
 * background Android service. onStartCommand reads an action code from the start intent. If the
 * client library is not yet bound, it starts initialization, and the init listener later
 * dispatches the same action. Each action starts a worker thread: a full media reconciliation, a
 * count comparison that can trigger it, a picture-stream index reconciliation, a collection
 * refresh, or a queue of collection thumbnail prefetches. Every worker is registered in a shared
 * thread list, removes itself when done, and posts a delayed stop message. The service then stops
 * itself only once no listed thread is alive, and a sign-out broadcast interrupts the running
 * workers.
 */
package com.galdador.cloudbaselib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.MediaColumns;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.MediaObjectBuilder;
import com.galdador.aop.httpclient.PcsManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.BaseCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.MusicCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.ObsoletePinInfo;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PhotoCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PhotoRelationItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PicstreamCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.VideoCloudMediaItem;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;

import belvolia.cloud.media_metadata.pb.MediaMetadata.ContentDirectoryObject;
import belvolia.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;
import belvolia.gvm.pb.CcdiRpc.PicStreamContentDirectoryObject;
import belvolia.gvm.pb.CcdiRpc.PicStreamQueryObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A started, unbound service. The int extra "com.galdador.ccd.extra.EXTRA_SYNC_ACTION" selects which
 * sync job runs on a worker thread. The service stops itself only once no tracked worker is alive.
 */
public class CloudMediaSyncService extends Service{

    private static final String TAG = "CloudMediaSyncService";

    /**
     * Result codes sent in EXTRA_SYNC_COMPLETE_RESULT by the completion broadcasts. Workers start
     * from SYNC_RESULT_SUCCESS_NO_CHANGE and switch to SYNC_RESULT_SUCCESS_HAS_CHANGE after any
     * insert, update or delete they count as a change. The failure codes are set just before a
     * worker leaves its pass early.
     */
    public static final int SYNC_RESULT_SUCCESS_HAS_CHANGE = 1;
    public static final int SYNC_RESULT_SUCCESS_NO_CHANGE = 2;
    public static final int SYNC_RESULT_FAIL_INVALID_PSN = 3;
    public static final int SYNC_RESULT_FAIL_INVALID_DATABASE = 4;
    public static final int SYNC_RESULT_FAIL_INVALID_ACCOUNT = 5;
    public static final int SYNC_RESULT_FAIL_CANT_GET_CCD_RAW_DATA = 6;
    
    //Intent extra
    public static final String EXTRA_SYNC_COMPLETE_RESULT = "com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT";
    
    //Handler messages
    private static final int MESSAGE_STOP_SERVICE = 0;
    
    /**
     * Values of the integer extra read in onStartCommand. ACTION_INVALID is the default when the
     * intent carries no such extra, and it leads straight to stopService.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_SYNC_CLOUDMEDIA = 0;
    public static final int ACTION_ROBUST_CLOUD_MEDIA_DB = 1;
    public static final int ACTION_SYNC_PICSTREAM_DB = 2;
    public static final int ACTION_SYNC_COLLECTION_DB = 3;
    
    /**
     * Action of the most recent start command. The init listener reads this field when
     * initialization finishes, so it sees whatever value is current at that moment, not the value
     * present when initSDK was called.
     */
    private int mAction;

    /**
     * References to the latest worker of each kind. The start helpers use them to avoid running
     * two of the same kind at once, and the sign-out receiver uses them to interrupt the workers.
     */
    private SyncThread mSyncThread;
    private PicStreamThread mPicStreamThread;
    private DataRobustThread mDataRobustThread;
    private SyncCollectionThread mSyncCollectionThread;
    private FetchThumbThread mFetchThumbThread;

    /**
     * Every started worker is added here through ThreadPool.addThread and removes itself as it
     * ends. stopService asks ThreadPool whether any listed thread is still alive before it stops
     * the service, and onDestroy hands the list to ThreadPool.destroyThread.
     */
    private ArrayList<Thread> mThreads = new ArrayList<Thread>();
    private CcdiClient mCcdiClient;

    /**
     * Replaced in onCreate by the value read from the application info. The code treats 0 as
     * music, 1 as video and 2 as photo, as the item classes and broadcast actions chosen for each
     * value show.
     */
    private int mAppType = 2;
    /**
     * PicStreamThread waits on this object until the init listener notifies it. The listener then
     * sets the field to null, so a null field means initialization has already reported its result
     * and no wait is needed.
     */
    private Object mCcdiInitMutex;
    /**
     * Guards the check-then-start of mSyncThread in both startSyncThread overloads and its
     * interrupt in the sign-out receiver, so two callers cannot both see no live sync thread and
     * start one each.
     */
    private Object mSyncThreadLocker = new Object();
    /**
     * Guards mFetchThumbThread, its terminated flag and its request queue, so appending requests
     * and the thread deciding to finish cannot interleave.
     */
    private Object mFetchThumbLocker = new Object();

    /**
     * Set when a cloud-media sync is requested while SyncThread is running. At the end of a pass
     * the thread runs one more pass if the flag is set, so any number of requests during a pass
     * collapse into a single extra pass.
     */
    private AtomicBoolean mIsSyncJobRemain;
    
    /**
     * Count reported for the remote metadata when the query returned null. DataRobustThread treats
     * it as unknown and then does not compare it with the local row count.
     */
    private static final int INVALID_CCD_RAW_QUERY_RESPONSE = -1;
    
    /**
     * Created in onCreate only for app type 2. FetchThumbThread uses it to prefetch collection
     * thumbnails and to drop duplicate cached thumbnails.
     */
    private ImageDownloader mImageDownloader;
    
    private AccountChangeReceiver mAccountChangeReceiver;
    
	 /**
	  * Debounce window for ACTION_SYNC_CLOUDMEDIA requests, in milliseconds.
	  */
	 private static final int AGGREGATE_SYNC_EVENT_TIME = 3000;  //ms
	 private AggregateSyncThread mAggregateSyncThread;

	 /**
	  * Waits AGGREGATE_SYNC_EVENT_TIME and then starts a sync. aggregateSyncEvent interrupts the
	  * previous waiter on each new request, so requests less than 3000 ms apart give a single sync
	  * start, 3000 ms after the last of them.
	  */
	 class AggregateSyncThread extends Thread {
		 @Override
		 public void run() 
		 {
		     // An interrupt during the sleep means a newer request replaced this waiter, so it
		     // leaves the list and exits without starting a sync.
		     try {
		         Thread.sleep(AGGREGATE_SYNC_EVENT_TIME);
		     }
		     catch (InterruptedException ex) {
		         ThreadPool.removeThread(mThreads, this);
		         return;
		     }
		     // interrupted() also catches an interrupt that lands after the sleep returns but
		     // before this check. It clears the interrupt status as it reports it.
		     if (!interrupted()) {
		         startSyncThread();
		     }
		     ThreadPool.removeThread(mThreads, this);
		     // The 50 ms delayed stop lets the service end if this waiter was the last tracked
		     // thread and no sync was started.
		     mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
		 }
	 }
    
    @Override
    public IBinder onBind(Intent arg0) 
    {
        // Returning null makes the service start-only; clients drive it through start intents and
        // learn results from broadcasts.
        return null;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        
        // A fresh init mutex and job flag for each service instance. They must exist before
        // onStartCommand can start any worker that reads them.
        mCcdiInitMutex = new Object();
        mIsSyncJobRemain = new AtomicBoolean(false);
        mCcdiClient = new CcdiClient(this);
        // The real app type replaces the default 2, and it selects the content type, item classes,
        // broadcast actions and which workers run.
        mAppType = Sys.getAcerCloudAppType(getApplicationInfo());
        
        // The account receiver is registered before any worker can start, so a sign-out can
        // interrupt every worker this instance starts.
        registerReceiver();

        if(mAppType == 2)
        {
            mImageDownloader = new ImageDownloader(this, true, mAppType);
            float density = Graphic.getDensity(this);
            mImageDownloader.setThumbCropType(ImageDownloader.THUMB_TYPE_NOCROP);
            // Thumbnails are 180 dp square on tablets and 148 dp otherwise, converted to pixels
            // with the screen density. For example, a density of 2.0 gives 360 by 360 on a tablet
            // and 296 by 296 on a phone.
            if(Sys.isTablet(this))
                mImageDownloader.setThumbResolutionSize((int)(180.0F * density), (int)(180.0F * density));
            else
                mImageDownloader.setThumbResolutionSize((int)(148.0F * density), (int)(148.0F * density));

        }        
    }

    @Override
    public void onDestroy() 
    {
    	// The shutdown order is: release the client library, stop the tracked threads, unregister
    	// the account receiver, then free the image downloader.
    	L.e(TAG, "Service onDestroy()");
        try {
			// A state exception while releasing the client is only printed, so teardown continues.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
        // Threads still listed are handed to ThreadPool.destroyThread before the list reference is
        // dropped.
        ThreadPool.destroyThread(mThreads);
        mThreads = null;
        
        unRegisterReceiver();

        if(mImageDownloader!=null)
        {
            // finalize is called directly here to release the downloader while the service is
            // being destroyed.
            mImageDownloader.finalize();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // With START_STICKY the system may restart the service with a null intent. There is no
        // action to run in that case, so the service tries to stop.
        if(intent == null)
        {
            L.e(TAG, "intent is null, do nothing.");
            stopService();
        }
        else
        {
            // A missing extra yields ACTION_INVALID.
            mAction = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", ACTION_INVALID);
            // While the client is unbound, nothing is dispatched here. The init listener
            // dispatches mAction later. Exceptions from initSDK are only printed, which leaves the
            // action undispatched.
            if(!mCcdiClient.isBound())
            {
                try {
					mCcdiClient.initSDK(mOnSDKInitListener, false);
				} catch (AcerCloudIllegalArgumentException e) {
					e.printStackTrace();
				} catch (AcerCloudIllegalStateException e) {
					e.printStackTrace();
				}
            }
            else
            {
                if(mAction == ACTION_INVALID)
                {
                    stopService();
                    return START_STICKY;
                }

                // For app type 2 this action does not sync media here; it only asks the service to
                // stop. The other app types go through the 3000 ms debounce.
                if(mAction == ACTION_SYNC_CLOUDMEDIA)
                {
                	if(mAppType != 2)
                		aggregateSyncEvent();
                	else
                		stopService();
                }
                else if(mAction == ACTION_ROBUST_CLOUD_MEDIA_DB)
                {
                    // A robustness check is skipped while a full sync is running, because that
                    // pass already reconciles the table.
                    if(!isSyncThreadAlive())
                    {
                        // Photo apps check the picture-stream index instead of comparing media
                        // counts.
                        if(mAppType == 2)
                        {
                            startPicStreamThread();
                        }
                        else
                        {
                            startDataRobustThread();
                        }
                    }
                }
            	else if(mAction == ACTION_SYNC_PICSTREAM_DB)
            	{
                    startPicStreamThread();
            	}
            	else if(mAction == ACTION_SYNC_COLLECTION_DB)
            	{
                	// A collection refresh is skipped while a full sync runs, since that pass ends
                	// with its own collection table sync.
                	if(!isSyncThreadAlive())
                	{
                        startSyncCollectionThread();
                    }
            	}
                else
                {
                    stopService();
                }
            }
        }

        // START_STICKY is returned on every path, including after a stop request.
        return START_STICKY;
    }    
    
    /**
     * Runs the pending action once client initialization reports back, whatever result value it
     * carries. Unlike onStartCommand, ACTION_SYNC_CLOUDMEDIA is debounced for every app type here,
     * and the robustness action starts DataRobustThread for every type, plus PicStreamThread for
     * type 2.
     */
    private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) 
        {
        	Log.v(TAG, "ccdiClient is init, result:" + result);

            // ACTION_INVALID matches none of the branches below, so control also reaches the final
            // else, which calls stopService again. stopService only stops when no tracked thread
            // is alive.
            if(mAction == ACTION_INVALID)
            {
                stopService();
            }

            if(mAction == ACTION_SYNC_CLOUDMEDIA)
            {
            	aggregateSyncEvent();
            }
            else if(mAction == ACTION_ROBUST_CLOUD_MEDIA_DB)
            {
                if(!isSyncThreadAlive())
                {
                    if(mAppType == 2)
                    {
                        startPicStreamThread();
                    }

                    startDataRobustThread();
                }
            }
            else if(mAction == ACTION_SYNC_PICSTREAM_DB)
            {
                startPicStreamThread();
            }
            else if(mAction == ACTION_SYNC_COLLECTION_DB)
            {
                if(!isSyncThreadAlive())
                {
                    startSyncCollectionThread();
                }
            }
            else
            {
                stopService();
            }
            
            // Wakes a PicStreamThread already waiting on the mutex. Nulling the field under the
            // same lock means a PicStreamThread that starts later sees null and skips the wait, so
            // the notify cannot be missed.
            synchronized(mCcdiInitMutex)
            {
                mCcdiInitMutex.notify();
                mCcdiInitMutex = null;
            }
        }

    };
    
    private boolean isSyncThreadAlive()
    {
        if(mSyncThread != null && mSyncThread.isAlive())
            return true;
        else
            return false;
    }
	 
	/**
	 * Restarts the debounce timer: any live waiter is interrupted and replaced. The interrupted
	 * waiter removes itself from mThreads in its catch block.
	 */
	private void aggregateSyncEvent() {
		if (mAggregateSyncThread != null && mAggregateSyncThread.isAlive()) {
			mAggregateSyncThread.interrupt();
			mAggregateSyncThread = null;
		}
		mAggregateSyncThread = new AggregateSyncThread();
		mAggregateSyncThread.start();
		ThreadPool.addThread(mThreads, mAggregateSyncThread);
	}
	 
	/**
	 * A Handler built with no looper binds to the thread that creates the service, normally the
	 * main thread. Workers post MESSAGE_STOP_SERVICE here, so stopService runs on that thread
	 * rather than on the worker that just ended.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STOP_SERVICE:
                stopService();
				break;
			default:
				break;
            }

        }
	};

    /**
     * Starts a full sync, or, when one is already running, sets mIsSyncJobRemain so that the
     * running thread makes one more pass instead of a second thread starting.
     */
    private void startSyncThread()
    {
        L.i(TAG, "startSyncThread(), triggered by ACTION_SYNC_CLOUDMEDIA");
        synchronized(mSyncThreadLocker)
        {
            if(!isSyncThreadAlive())
            {
                mSyncThread = new SyncThread();
                mSyncThread.start();
                ThreadPool.addThread(mThreads, mSyncThread);
            }
            else
            {
                mIsSyncJobRemain.set(true);
            }
        }
    }

    /**
     * Used by DataRobustThread to hand over the metadata it already fetched. When a SyncThread is
     * already running, this call does nothing: the list is not stored and no extra pass is
     * requested.
     */
    private void startSyncThread(List<MCAMetadataQueryObject> metaDataList, boolean refreshByApp)
    {
        L.i(TAG, "startSyncThread(), triggered by DataRobustThread");
        synchronized(mSyncThreadLocker)
        {
            if(!isSyncThreadAlive())
            {
            	mSyncThread = new SyncThread(metaDataList, refreshByApp);
                mSyncThread.start();
                ThreadPool.addThread(mThreads, mSyncThread);
            }
        }        
    }
    private boolean isDataRobustThreadAlive()
    {
        if(mDataRobustThread!=null && mDataRobustThread.isAlive())
            return true;
        else
            return false;
    }

    /**
     * Starts a count check unless one is still running.
     */
    private void startDataRobustThread()
    {
    	if(!isDataRobustThreadAlive())
    	{
            mDataRobustThread = new DataRobustThread();
            mDataRobustThread.start();
            ThreadPool.addThread(mThreads, mDataRobustThread);
        }
    }

    /**
     * Starts a picture-stream reconciliation unless one is still running. A thread that ended or
     * was nulled by the sign-out receiver is replaced by a new one.
     */
    private void startPicStreamThread()
    {
    	if(mPicStreamThread==null || !mPicStreamThread.isAlive())
    	{
            mPicStreamThread = new PicStreamThread();
            mPicStreamThread.start();
            ThreadPool.addThread(mThreads, mPicStreamThread);
        }
    }

    /**
     * Starts a collection refresh unless one is still running.
     */
    private void startSyncCollectionThread()
    {
    	if(mSyncCollectionThread==null || !mSyncCollectionThread.isAlive())
    	{
    	    mSyncCollectionThread = new SyncCollectionThread();
    	    mSyncCollectionThread.start();
    	    ThreadPool.addThread(mThreads, mSyncCollectionThread);
    	}
    }

    /**
     * Called after workers end and on invalid commands. stopSelf is reached only when ThreadPool
     * reports no listed thread alive, so the last worker to post its delayed stop message is the
     * one that ends the service.
     */
    private void stopService() 
    {
        if(!ThreadPool.isThreadAlive(mThreads))
        {
        	stopSelf();
        }
    }

    /**
     * Reconciles the local media table for one cloud id with the full remote metadata list. Rows
     * are updated, inserted, unpinned or deleted, relation and collection tables are refreshed,
     * and a completion broadcast is sent.
     */
    private class SyncThread extends Thread
    {
        /**
         * Interrupt flag kept by the thread itself. run checks it between steps, and it also
         * suppresses the completion broadcast.
         */
        private boolean mIsInterrupted = false;
        /**
         * True when there is no obsolete pin data to merge. While true, pinItemList is never read,
         * and the obsolete pin cleanup is skipped.
         */
        private boolean mIsDBEmpty = true;
        private long mCloudId;
        private Uri mPsnUri;
        private ContentResolver mResolver;
        private ThumbsDBManager mThumbManager;
        private PinManager mPinManager;
        /**
         * Metadata for the current pass. It is either supplied by the constructor from
         * DataRobustThread or fetched in run, and it is cleared at the end of each pass so that
         * the next pass queries again.
         */
        private List<MCAMetadataQueryObject> mCCDMetaDataList;

         public SyncThread()
         {
             mResolver = getContentResolver();
             mThumbManager = new ThumbsDBManager(CloudMediaSyncService.this, mAppType);
             mPinManager = new PinManager(CloudMediaSyncService.this);
         }

         /**
          * Takes a list already fetched so that the first pass can skip its own metadata query.
          * The refreshByApp argument is not stored.
          */
         public SyncThread(List<MCAMetadataQueryObject> metaDataList, boolean refreshByApp)
         {
             mResolver = getContentResolver();
             setMetaDataList(metaDataList);
             mThumbManager = new ThumbsDBManager(CloudMediaSyncService.this, mAppType);
             mPinManager = new PinManager(CloudMediaSyncService.this);
         }
         
         /**
          * Returns a copy made under the list's lock, or null when no list is held, so that
          * callers can iterate while another thread replaces the contents.
          */
         private List<MCAMetadataQueryObject> getMetaDataList()
         {
         	List<MCAMetadataQueryObject> ret = new ArrayList<MCAMetadataQueryObject>();
             if(mCCDMetaDataList == null)
             	ret =  null;
             else
             {
	             synchronized(mCCDMetaDataList)
	             {
	             	ret.addAll(mCCDMetaDataList);
	             }
             }
             return ret;
         }
         
         /**
          * Null drops the list. Otherwise the given items replace the contents of the held list,
          * which is created on first use, under that list's lock.
          */
         private void setMetaDataList(List<MCAMetadataQueryObject> metadataList)
         {
         	if(metadataList==null)
         	{
         		if(mCCDMetaDataList != null)
                 {
                     synchronized(mCCDMetaDataList)
                     {
                     	mCCDMetaDataList = null;
                     }
                 }
         	}
         	else
         	{
         		if(mCCDMetaDataList==null)
         		{
                     mCCDMetaDataList = new ArrayList<MCAMetadataQueryObject>();
         		}
         		synchronized(mCCDMetaDataList)
         		{
         			mCCDMetaDataList.clear();
                 	mCCDMetaDataList.addAll(metadataList);
         		}
         	}
         }
         
         /**
          * The flag is set before the Thread interrupt, so a sleep in the compId retry ends early
          * and the next flag check stops the pass.
          */
         public void interrupt()
         {
             mIsInterrupted = true;
             super.interrupt();
         }

         /**
          * Reports only this thread's own flag, not the Thread interrupt status, which the sleep
          * in the retry loop clears.
          */
         public boolean isInterrupted()
         {
             return mIsInterrupted;
         }

         // 
         // 1. Query all local items(pin, upload or downloaded) in MasterTable
         // 2. Query all items in CCDBBackend database
         // 3. Check which item will be removed from MasterTable
         // 4. Delete all items in Download table if needed
         // 5. Add or update data to MasterTable if needed
         //
         public void run()
         {
             L.i(TAG, "SyncThread begin!");
             // Each pass is a full reconciliation. A break or return inside the try still runs the
             // finally block (broadcast) and then leaves the loop for good, so early exits skip the
             // mIsSyncJobRemain check at the bottom. removeThread and the stop message run once the
             // thread leaves the loop.
             try
             {
             // One iteration is one full reconciliation pass. A further pass runs only when
             // mIsSyncJobRemain was set during the previous one.
             while(true)
             {
            	 long timeA = System.currentTimeMillis();
            	 // Stays SYNC_RESULT_SUCCESS_NO_CHANGE unless some step below writes to a table.
            	 int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;
                 int contentType;
                 List<MCAMetadataQueryObject> metaDataList = null;

                 try 
                 {
                     // A failed install or sign-in check ends the loop with
                     // SYNC_RESULT_FAIL_INVALID_ACCOUNT. The finally block still broadcasts that
                     // code, since mIsInterrupted is false.
                     if(!ensureAcerCloudRobustness())
                     {
                         syncResult = SYNC_RESULT_FAIL_INVALID_ACCOUNT;
                         break;
                     }

                     // The cloud id comes from global shared preferences, and -1 marks that none
                     // is stored.
                     mCloudId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id", -1L);
                     if(mCloudId == -1)
                     {
                         L.e(TAG, "CloudPC's id is invalid, skip sync process.");
                         syncResult = SYNC_RESULT_FAIL_INVALID_PSN;
                         break;
                     }

                     // Each cloud id has its own media table, and every read and write below on
                     // mPsnUri goes to it.
                     mPsnUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, mCloudId);

                     if(mIsInterrupted)
                         break;

                     HashMap<String, ObsoletePinInfo> pinItemList = null;
                     mIsDBEmpty = CloudMediaManager.checkPinItemEmpty(CloudMediaSyncService.this);
                     if(!mIsDBEmpty)
                     {
                         L.i(TAG, "obsolete pin db is not empty.");
                         pinItemList = CloudMediaManager.getPinItems(CloudMediaSyncService.this);
                         // Recomputed so that a failed or empty pin query also counts as empty.
                         // Later code therefore touches pinItemList only when it holds at least
                         // one entry.
                         mIsDBEmpty = pinItemList == null||pinItemList.size()<=0 ? true:false;
                     }
                     
                     // Maps app type 0, 2 and 1 to content types 1, 3 and 4.
                     contentType = getContentTypeByAppType(mAppType);
                     
                     if(contentType==2)
                     {
                    	 updateDateFilter();
                     }
                     
                     // Queries only when no list was supplied. A query failure leaves the list
                     // null, and the pass then ends at the check below.
                     if(getMetaDataList() == null)
                     {
                         L.i(TAG, "SyncThread() mMetaDataList is empty. Query metadata again!");
                         
                         try
                         {
                             setMetaDataList(mCcdiClient.getRawMetaData(mCloudId, "", "", contentType));
                         }
                         catch (AcerCloudException e)
                         {
                         	L.e(TAG, "getRawMetaData failed, Error is: " + e.getMessage());
                        	 e.printStackTrace();
                        	 setMetaDataList(null);
                         }
                     }
                     
                     if(mIsInterrupted)
                         break;

                     // Breaking here still broadcasts, with syncResult still at
                     // SYNC_RESULT_SUCCESS_NO_CHANGE, because the local metaDataList is null and
                     // the interrupt flag is false.
                     if(getMetaDataList() == null)
                     {
                         L.e(TAG, "getRawMetaData failed, skip this job.");
                         break;
                     }
                     // Takes a private copy, so later calls to setMetaDataList do not change the
                     // list being iterated.
                     metaDataList = getMetaDataList();
                     
                     // An empty list is a valid answer. Nothing matches, so every local row
                     // without DIRECTION_UPLOAD falls into the removal pass below.
                     if(metaDataList != null && metaDataList.size()==0)
                     {
                         L.e(TAG, "getRawMetaData() return empty list, should clear all item in DB");
                     }

                     // Only music rows carry an album id. The map goes from collection id to album
                     // object id and is applied to each music item built or updated below.
                     HashMap<String, String> albumIdList = null;
                     if(mAppType==0)
                         albumIdList = getAlbumIdList();

                     // The objectId index drives matching and removal. The hashCode index collects
                     // successfully uploaded rows.
                     HashMap<String, BaseCloudMediaItem> cloudMediaObjectIdList = new HashMap<String, BaseCloudMediaItem>();
                     HashMap<String, BaseCloudMediaItem> hashCodeCloudMediaList = new HashMap<String, BaseCloudMediaItem>();
                     HashMap<String, PhotoCloudMediaItem> compIdList = null;
                     HashMap<String, PhotoCloudMediaItem> cameraInsertList = null;
                     
                     // Photo rows are also indexed by compId, and rows created locally by the
                     // camera with no compId yet are gathered in cameraInsertList, keyed by their
                     // original path.
                     if(mAppType==2)
                     {
                         compIdList = new HashMap<String, PhotoCloudMediaItem>();
                         cameraInsertList = new HashMap<String, PhotoCloudMediaItem>();
                         queryCloudMediaListForPhoto(compIdList, cloudMediaObjectIdList, hashCodeCloudMediaList, cameraInsertList);
                     }
                     else
                         queryCloudMediaList(cloudMediaObjectIdList, hashCodeCloudMediaList);
                     
                     // Sizes are computed only for the log line below.
                     int metaDataListSize = 0;
                     int cloudMediaObjectIdListSize = 0;
                     if (metaDataList!=null)
                    	 metaDataListSize = metaDataList.size();
                     if (cloudMediaObjectIdList!=null)
                    	 cloudMediaObjectIdListSize = cloudMediaObjectIdList.size();
                     
                     L.i(TAG, "SyncThread() mMetaDataList.size() = " + metaDataListSize 
                    		 + ", cloudMediaObjectIdList.size() = " + cloudMediaObjectIdListSize);
                     
                     // compIdList is non-null only for app type 2. The loop counts the remote
                     // photo items that carry a non-empty compId.
                     if(compIdList != null)
                     {
                         L.i(TAG, "compIdList.size() = " + compIdList.size());
                         int MetadataWithCompIdSize = 0;
                         for(MCAMetadataQueryObject obj : metaDataList)
                         {
                        	 ContentDirectoryObject currentObject = obj.getCdo();
                        	 if(currentObject != null && currentObject.hasPhotoItem() && currentObject.getPhotoItem().hasCompId())
                        	 {
                        		 String compId = currentObject.getPhotoItem().getCompId();
                        		 if(compId!= null && !compId.isEmpty())
                        		 {
                        			 MetadataWithCompIdSize++;
                        		 }
                        	 }
                         }
                         // When the remote list has more compIds than the local table and local
                         // camera rows are still unmatched, the pass waits 1.5 s and reloads all
                         // four maps, at most three times. Example: 10 remote compIds against 8
                         // local ones with 2 camera rows pending triggers a reload; after the
                         // third try the pass goes on regardless.
                         int tryCount = 0;
                         do{
                            if ( MetadataWithCompIdSize > compIdList.size() && cameraInsertList.size() > 0)
                            {
                            	L.e(TAG, "MetadataWithCompIdSize > CompId size, and cameraInsertList.size() > 0, wait 2 seconds for picstream index syncdown......");
                            	try {
    								// An interrupt during the wait is swallowed here; the
    								// interrupt flag set by interrupt() is checked after the retry
    								// loop.
    								Thread.sleep(1500);
    							} catch (InterruptedException e) {
    							}
	                           	// All four maps are cleared before the reload, since the query
	                           	// helper only adds entries.
	                           	compIdList.clear();
	                           	cloudMediaObjectIdList.clear();
	                           	hashCodeCloudMediaList.clear();
	                           	cameraInsertList.clear();
	                           	queryCloudMediaListForPhoto(compIdList, cloudMediaObjectIdList, hashCodeCloudMediaList, cameraInsertList);
                            }
                            else
                            {
                            	break;
                            }
                            tryCount++;
                         }while(tryCount < 3);
                     }

                     // Photo relation rows are loaded as object id, then collection id, then row.
                     // Each remote item is checked against this map, and rows never confirmed are
                     // deleted after the loop.
                     Uri photoAlbumRefUri = null;
                     HashMap<String, HashMap<String, PhotoRelationItem>> relationObjectMap = null;
                     ArrayList<ContentValues> relationValuesList = null;
                     if(mAppType==2)
                     {
                    	 relationObjectMap = new HashMap<String, HashMap<String, PhotoRelationItem>>();
                    	 relationValuesList = new ArrayList<ContentValues>();
                    	 photoAlbumRefUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, CloudMediaManager.PsnMediaTable.CATEGORY_RELATION, mCloudId, 2);
                    	 Cursor cursor = mResolver.query(photoAlbumRefUri, new String[]{"*"}, null, null, null);
                    	 if(cursor != null && cursor.moveToFirst())
                    	 {
                    		 try
                    		 {
                	    		 do
                	    		 {
                	    			 PhotoRelationItem item = new PhotoRelationItem();
	    		                     item.parseFromCursor(cursor);
	    		                     // Only the first row for each object and collection pair goes
	    		                     // into the map.
	    		                     if(!relationObjectMap.containsKey(item.objectId))
	    		                    	 relationObjectMap.put(item.objectId, new HashMap<String, PhotoRelationItem>());
	    		                     HashMap<String, PhotoRelationItem> relationMap = relationObjectMap.get(item.objectId);
	    		                     if(!relationMap.containsKey(item.collectionId))
	    		                    	 relationMap.put(item.collectionId, item);
	    		                     
                	    		 }while(cursor.moveToNext());
                    		 }
                    		 finally
                    		 {
                    			 cursor.close();
                    		 }
                    	 }
                    	 else if(cursor != null)
                    	 {
                    		 cursor.close();
                    	 }
                     }

                     // New rows are collected here and written in batches with bulkInsert.
                     ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

                     if(metaDataList == null)
                     {
                         L.e(TAG, "SyncThread() error. can't get data from CCD metaDB. skip the data sync process. cloudMediaList.size() = " + cloudMediaObjectIdList.size());
                         syncResult = SYNC_RESULT_FAIL_CANT_GET_CCD_RAW_DATA;
                         break;
                     }
                     
                     if(mIsInterrupted)
                         break;

                     // Each metadata object either updates a matching local row or is queued for
                     // insert. Photos are matched first by compId, then any type by objectId.
                     // Matched rows get traverseBit set; unmatched rows whose direction is not DIRECTION_UPLOAD
                     // are removed after the loop.
                     for(MCAMetadataQueryObject obj : metaDataList)
                     {
                         // Returning here leaves the batches not yet written and skips the removal
                         // steps. The finally block sees the flag and sends no broadcast.
                         if(mIsInterrupted)
                             return;

                         ContentDirectoryObject currObject = obj.getCdo();
                         String objectId = currObject.getObjectId();
                         // Items without an object id cannot be matched or keyed, so they are
                         // skipped.
                         if(objectId==null)
                             continue;

							// compId is read for every app type, but only app type 2 uses it to
							// match; the other types fall through to the objectId check.
							String compId = currObject.getPhotoItem().getCompId();         			
							if (mAppType==2 && compId != null && !compId.isEmpty()
									&& compIdList.containsKey(compId)) 
							{
								PhotoCloudMediaItem item = compIdList.get(compId);
								// This row was created locally with DIRECTION_UPLOAD and is now matched
								// to cloud metadata through comp_id. The update is keyed by
								// comp_id because it also rewrites object_id to the cloud value.
								// The row becomes DIRECTION_DOWNLOAD / STATUS_SUCCESS when a local copy path
								// exists, and DIRECTION_NONE / STATUS_NONE otherwise.
								if(item.direction == CloudMediaManager.DIRECTION_UPLOAD
										&& item.localOriginalPath != null
										&& !item.localOriginalPath.isEmpty()) 
								{
									// cloneFromMetadata overwrites the item's fields with the
									// remote values before the update values are built from them.
									item.cloneFromMetadata(obj, mCloudId);
		                            ContentValues values = item.getUpdateContentValues();
									if(item.localCopyPath != null && !item.localCopyPath.isEmpty())
									{
										values.put("direction", CloudMediaManager.DIRECTION_DOWNLOAD);
                                        values.put("status", DownloadDefines.STATUS_SUCCESS);
									}else{
										values.put("direction", CloudMediaManager.DIRECTION_NONE);
                                        values.put("status", DownloadDefines.STATUS_NONE);
									}
									L.i(TAG, "SyncThread() update data for camera event item from cloud metadat, objectId = " + objectId +
										", compId = " + compId +", localCopyPath = " +( item.localCopyPath != null?item.localCopyPath:"NULL"));
									values.put("object_id", objectId);
									mResolver.update(mPsnUri, values, "comp_id = ?", new String[]{compId});
									// The pass reports a change as soon as one row is rewritten.
									syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
								}
								else if (item.needUpdate(obj))
								{
									// needUpdate compares the stored row with the remote item, so
									// that unchanged rows cost no write.
									item.cloneFromMetadata(obj, mCloudId);
									ContentValues values = item.getUpdateContentValues();
									mResolver.update(mPsnUri, values, "comp_id = ?", new String[]{compId});
									syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
								}
								// Marks the row as present remotely. The copy pass after the loop
								// also marks the objectId map entry found under the item's object
								// id, which cloneFromMetadata may have replaced with the remote
								// id.
								item.traverseBit = true;
                         	}
                         	else if(cloudMediaObjectIdList.containsKey(objectId)) 
                         	{
                        		// Rows without a compId match, or of other app types, are matched
                        		// by object id.
                        		BaseCloudMediaItem item = cloudMediaObjectIdList.get(objectId);
                        		// The same upload-to-downloaded transition as in the compId
                        		// branch, but keyed by object_id, which is already the remote
                        		// value here.
                        		if(item.direction == CloudMediaManager.DIRECTION_UPLOAD
                        				&& item.localOriginalPath != null
                        				&& !item.localOriginalPath.isEmpty()) 
	                            {
	                            	item.cloneFromMetadata(obj, mCloudId);
	                            	// albumIdList is non-null only for app type 0, so the cast to
	                            	// the music item class matches the item built for that type.
	                            	if(albumIdList != null)
	                            		((MusicCloudMediaItem)item).appendAlbumId(albumIdList);

	                            	ContentValues values = item.getUpdateContentValues();
                                    if(item.localCopyPath != null && !item.localCopyPath.isEmpty())
                                    {
                                    	values.put("direction", CloudMediaManager.DIRECTION_DOWNLOAD);
                                        values.put("status", DownloadDefines.STATUS_SUCCESS);
                                    }
                                    else
                                    {
                                    	values.put("direction", CloudMediaManager.DIRECTION_NONE);
                                        values.put("status", DownloadDefines.STATUS_NONE);
                                    }
                                    
                                	L.i(TAG, "Update data for DIRECTION_UPLOAD item, objectId = " + objectId);
	                                mResolver.update(mPsnUri, values, "object_id = ?", new String[]{objectId});
	                                
	                                syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
	                            }                                
	                            else if(item.needUpdate(obj))
	                            {
	                            	item.cloneFromMetadata(obj, mCloudId);
	                            	if(albumIdList != null)
	                            		((MusicCloudMediaItem)item).appendAlbumId(albumIdList);

	                            	ContentValues values = item.getUpdateContentValues();
	                                mResolver.update(mPsnUri, values, "object_id = ?", new String[]{objectId});
	                                
	                                syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
	                            }

	                            // Matched rows, whether rewritten or not, are kept out of the
	                            // removal pass.
	                            item.traverseBit = true;
                            }
                            else
                            {
                                // An item with no local match becomes a new row of the class that
                                // belongs to the app type.
                                BaseCloudMediaItem item = null;
                                switch(mAppType)
                                {
                                case 0:
                                    item = new MusicCloudMediaItem();
                                    break;
                                case 2:
                                    item = new PhotoCloudMediaItem();
                                    break;
                                case 1:
                                    item = new VideoCloudMediaItem();
                                    break;
                                }
                                item.cloneFromMetadata(obj, mCloudId);
                                if(albumIdList != null)
                                    ((MusicCloudMediaItem)item).appendAlbumId(albumIdList);

                                // If the obsolete pin table holds an entry with this object id,
                                // its pin details are carried into the new row.
                                if(!mIsDBEmpty)
                                {
                                    if(pinItemList.containsKey(item.objectId))
                                    {
                                        L.i(TAG, "found a pin item whose objectId is the same with CloudMediaData, objectId = " + item.objectId);
                                        ObsoletePinInfo info = pinItemList.get(item.objectId);
                                        item.appendPinInfo(info);
                                    }
                                }
                                
                                ContentValues values = item.getInsertContentValues();
                                valuesList.add(values);
                                // Inserts are flushed every 300 rows to bound memory. For example,
                                // 650 new items give two bulk inserts of 300 inside the loop and
                                // one of 50 after it.
                                if(valuesList.size()>= 300)
                                {
                                    ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
                                    mResolver.bulkInsert(mPsnUri, list);
                                    valuesList.clear();
                                    syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                                }
                            }
                         
                         //update special photo album relation ship DB
                         if(mAppType==2 && photoAlbumRefUri != null)
                         {
                        	 
                        	 // Relation sync for photos: the item's collection is its collection
                        	 // id, replaced by the photo's album reference when that is not null.
                        	 if(relationObjectMap.containsKey(objectId))
                        	 {
                        		 HashMap<String, PhotoRelationItem> collectionMap = relationObjectMap.get(objectId);
                        		 String collectionId = obj.getCollectionId();
                        		 if(obj.getCdo().getPhotoItem().getAlbumRef() != null)
                        			 collectionId = obj.getCdo().getPhotoItem().getAlbumRef();
                        		 // An unseen object and collection pair is queued for insert, and
                        		 // a known pair is flagged so that it survives the cleanup below.
                        		 if(!collectionMap.containsKey(collectionId))
                        		 {
                        	         PhotoRelationItem item = new PhotoRelationItem();
                    	             item.cloneFromMetadata(obj, mCloudId);
                    	             ContentValues values = item.getInsertContentValues();
                    	             relationValuesList.add(values);
                    	             if(relationValuesList.size()>= 300)
                    	             {
                    	                 ContentValues[] list = relationValuesList.toArray(new ContentValues[relationValuesList.size()]);
                    	                 mResolver.bulkInsert(photoAlbumRefUri, list);
                    	                 relationValuesList.clear();
                    	                 syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                    	             }
                        		 }
                        		 else
                        		 {
                        			 PhotoRelationItem item = collectionMap.get(collectionId);
                                	 item.checkCollectionExistFlag = 1;
                        		 }
                        	 }
                        	 else
                        	 {
                        		 // An object with no relation rows at all gets one for its current
                        		 // collection.
                        		 PhotoRelationItem item = new PhotoRelationItem();
                	             item.cloneFromMetadata(obj, mCloudId);
                	             ContentValues values = item.getInsertContentValues();
                	             relationValuesList.add(values);
                	             if(relationValuesList.size()>= 300)
                	             {
                	                 ContentValues[] list = relationValuesList.toArray(new ContentValues[relationValuesList.size()]);
                	                 mResolver.bulkInsert(photoAlbumRefUri, list);
                	                 relationValuesList.clear();
                	                 syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                	             }
                        	 }                        	 
                         }
                     }
                     
                     // Writes the relation rows still queued, then removes every loaded relation
                     // row that no remote item confirmed.
                     if(relationValuesList!=null)
                     {
                    	 if(relationValuesList.size()>0)
                    	 {
                    		 ContentValues[] list = relationValuesList.toArray(new ContentValues[relationValuesList.size()]);
             				 mResolver.bulkInsert(photoAlbumRefUri, list);
             				 relationValuesList.clear();
             				 syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                    	 }
                    	 
                    	 int hr;
                    	 
                    	 // The delete clause joins row ids with or. For example, unconfirmed rows
                    	 // 4 and 9 give "_id=4 or _id=9", so all unconfirmed rows go in a single
                    	 // delete.
                    	 if(relationObjectMap.size()>0)
                    	 {
                    		 //remove obsolete collection in relationship table
                    		 String where = null;
                    		 Collection<HashMap<String, PhotoRelationItem>> tmp = relationObjectMap.values();
                    		 for(HashMap<String, PhotoRelationItem> value:tmp)
                    		 {
                    			 Collection<PhotoRelationItem> subValues = value.values();
                    			 for(PhotoRelationItem item : subValues)
                    			 {
                    				 if(item.checkCollectionExistFlag != 1)
                    				 {
                    					 if(where == null)
                    						 where = "_id=" + item.id;
                    					 else
                    						 where += " or _id=" + item.id;
                    				 }
                    			 }
                    		 }
                    		 if(where != null)
                    		 {
                    			 hr = mResolver.delete(photoAlbumRefUri, where, null);
                    			 L.i(TAG, "Delete non-exist item from relation table, hr = " + hr);
                    		 }
                    	 }
                     }

                     if(mIsInterrupted)
                         break;
                     
                     L.i(TAG, "valuesList.size() = " + valuesList.size());
                     // Writes the remaining new rows, fewer than 300.
                     if(valuesList.size()>0)
                     {
                         ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
                         L.i(TAG, "list = " + list);
                         mResolver.bulkInsert(mPsnUri, list);
                         syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                     }
 					// Carries traverseBit from compId-matched items to the objectId map, so that
 					// these rows are not removed as unmatched.
 					if(mAppType==2) 
 					{
 						for (PhotoCloudMediaItem item : compIdList.values()) 
 						{
 							if(item.traverseBit && item.objectId!=null)
 							{
                 				BaseCloudMediaItem cItem = cloudMediaObjectIdList.get(item.objectId);
                 				if(cItem != null)
                 				{
                 					cItem.traverseBit = true;
                 				}
 							}
 						}
 					}
                     
                     int size;
                     size = cloudMediaObjectIdList.size();

                     // Unmatched rows whose direction is not DIRECTION_UPLOAD are unpinned and their thumbnails
                     // deleted first. The rows themselves are deleted only after the iteration, so
                     // an interrupt in between leaves them for the next pass.
                     if(size>0)
                     {
                         List<String> removedObjectIds = new ArrayList<String>();
                         Collection<BaseCloudMediaItem> subValues = cloudMediaObjectIdList.values();
                         for(BaseCloudMediaItem item : subValues)
                         {
                             if(mIsInterrupted)
                                 break;
                             
                             // Rows confirmed by the remote list, and rows still marked
                             // DIRECTION_UPLOAD, are kept.
                             if(item.traverseBit == true || item.direction==CloudMediaManager.DIRECTION_UPLOAD)
                                 continue;

                             L.e(TAG, "the item will be remove from CloudMediaTable, item.traverseBit = " + item.traverseBit + ", item.objectId = " + item.objectId);
                             // The unpin request is queued by row id before the row itself is
                             // deleted.
                             mPinManager.addItemUnpinRequest(item.id);
                             removedObjectIds.add(String.valueOf(item.objectId));

                             // Music thumbnails are keyed by the md5 of the cache key parsed from
                             // a thumbnail URL. That URL is built from the cloud id as 16 hex
                             // digits, port 0, the album id in Base64 without line wraps, and the
                             // collection id. For example, cloud id 255 gives "00000000000000ff".
                             if(mAppType==0)
                             {
                                 String url  = CloudMediaManager.getThumbUrl(String.format("%016x", mCloudId), 0,
                                         Base64.encodeToString(((MusicCloudMediaItem)item).albumId.getBytes(), Base64.NO_WRAP),
                                         item.collectionId, "jpg");

                                 if(url!=null)
                                 {
                                     mThumbManager.deleteCloudthumbnail(Sys.md5(Sys.parseCloudKeyFromUrl(url)));
                                 }
                             }
                             else
                             {
                                 // The other app types key their thumbnails by object id.
                                 if(item.objectId != null)
                                 {
                                     mThumbManager.deleteCloudthumbnail(item.objectId);
                                 }
                             }
                         }

                         // An interrupt at this point leaves the rows in place; their unpin
                         // requests are already queued.
                         if(mIsInterrupted)
                        	 break;

                         if(removedObjectIds.size()>0)
                         {
                             for(String removedObjectId : removedObjectIds)
                             {
                                 mResolver.delete(mPsnUri, "object_id = ?", new String[]{removedObjectId});
                             }
                             syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                         }
                     }
                     else
                     {
                         L.i(TAG, "no item need to be removed.");
                     }

                     if(mIsInterrupted)
                    	 break;

                     // Obsolete pin entries flagged for deletion are removed from the pin table
                     // and the matching download rows are removed from the download table.
                     if(!mIsDBEmpty)
                     {
                         L.i(TAG, "Check if pin item will be deleted.");
                         List<String> pinObjectIds = new ArrayList<String>();
                         List<String> downloadIds = new ArrayList<String>();
                         for(ObsoletePinInfo info : pinItemList.values())
                         {
                             if(info.delete)
                             {
                                 pinObjectIds.add(String.valueOf(info.objectId));
                                 downloadIds.add(String.valueOf(info.downloadId));
                             }
                         }

                         // Both id lists are built before this check, so an interrupt here deletes
                         // neither pin rows nor download rows.
                         if(mIsInterrupted)
                             break;
                         
                         L.i(TAG, "Below items will be deleted : " + pinObjectIds.toString());
                         if(pinObjectIds.size()>0)
                         {
                             Uri pinItemUri = CloudMediaManager.getPinItemUri(CloudMediaSyncService.this);
                             for(String pinObjectId : pinObjectIds)
                             {
                                 mResolver.delete(pinItemUri, "_object_id = ?", new String[]{pinObjectId});
                             }

                             Uri downloadItemUri = CloudMediaManager.getDownloadItemUri(CloudMediaSyncService.this);
                             for(String downloadId : downloadIds)
                             {
                                 mResolver.delete(downloadItemUri, "_id = ?", new String[]{downloadId});
                             }
                         }
                     }

                     // syncCollectionTable fills this map with thumbnail references as keys and
                     // their collection ids as values, which is the form downloadColThumb reads.
                     HashMap<String, String> thumbRefHashMap = new HashMap<String, String>();
                     List<MCAMetadataQueryObject> albumDataList = null;
                     // Photo apps also pass the album list, queried with content type 7. A failed
                     // query passes null instead.
                     if(mAppType == 2) {
                    	    try {
                    	    	albumDataList = mCcdiClient.getRawMetaData(mCloudId, "", "", 7);
                    	    } catch (AcerCloudException e) {
                    	    	L.e(TAG, "getRawMetaData error: " + e.getMessage());
                    	         e.printStackTrace();
                    	         albumDataList = null;
                    	    }
                     }
            	     // A return of SYNC_RESULT_SUCCESS_HAS_CHANGE means the collection table changed. Only
            	     // then are thumbnails fetched for the references the call put in thumbRefHashMap.
            	     if(CloudMediaManager.syncCollectionTable(CloudMediaSyncService.this, mCloudId, mAppType, null, thumbRefHashMap,  albumDataList, mCcdiClient) == SYNC_RESULT_SUCCESS_HAS_CHANGE) {
            	    	 syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
            	    	 
            	    	 downloadColThumb(mCloudId, thumbRefHashMap);
            	     }
                 } 
                 catch (SQLException e) 
                 {
                	 e.printStackTrace();
                	 mIsInterrupted = true;
                 }
                 catch (OutOfMemoryError e) 
                 {
                	 e.printStackTrace();
                 } 
                 finally
                 {
                	 L.i(TAG, "SyncThread end! total time = " + (System.currentTimeMillis()-timeA) + " mIsInterrupted = " + mIsInterrupted);
                	 if(!mIsInterrupted)
	                 {
	                     // Download recovery from external storage runs only after a pass whose
	                     // remote list was not empty.
	                     if(metaDataList != null && metaDataList.size() > 0)
	                     {
	                        String externalMountedPoint = Sys.getExternalStorageDirectory(CloudMediaSyncService.this.getApplicationContext());
	                         if(externalMountedPoint != null)
	                         {
	                             L.i(TAG, "externalMountedPoint: " + externalMountedPoint + ", will traverse pin files in SD card");
	                             
	                             //Check where is downloadLocation for current user
	                             String extPath = Sys.getExternalStorageDirectory(CloudMediaSyncService.this);
	                             String savedLocation = Sys.getDownloadStorageLocation(CloudMediaSyncService.this);
	                             boolean isPinnedInExtSD = false;
	                             // indexOf returning 0 means the saved download location starts
	                             // with the external storage path. For example, a path under
	                             // "/storage/sdcard1" with that root counts as pinned on the SD
	                             // card.
	                             if(savedLocation.indexOf(extPath)==0)
	                             {
	                                 isPinnedInExtSD = true;
	                             }

	                             if(isPinnedInExtSD)
	                             {
                                     Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, true, true);
	                             }
	                             else
	                             {
                                     Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, false,true);
	                             }
	                         }
	                     }
	                     
	                     broadcastMediaSyncCompleteIntent(mAppType, syncResult);
	                 }
                	 
                     // Clears the list so that the next pass queries fresh metadata instead of
                     // reusing this one.
                     if(getMetaDataList()!=null)
                     {
                         setMetaDataList(null);
                     }
                 }
                 
                 // Leaves unless another request arrived during this pass. The flag is reset
                 // before the next pass, so requests during that pass set it again.
                 if(!mIsSyncJobRemain.get())
                 {
                     L.i(TAG, "Leave SyncThread");
                     break;
                 }
                 mIsSyncJobRemain.set(false);
             }
             }
             finally
             {
                 // Runs on every exit from the loop, including returns, so the thread always
                 // leaves the list and lets the service stop.
                 ThreadPool.removeThread(mThreads, this);
                 mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
             }
         }
         
         /**
          * Fills in date_filter for photo rows where it is 0, as dateTime divided by 100000000.
          * For example, 2014031512345678 gives 20140315.
          */
         private void updateDateFilter()
         {
             Cursor cursor = mResolver.query(mPsnUri,
                     new String[]{"*"}, 
                     null, 
                     null, 
                     "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
             if(cursor == null)
                 L.i(TAG, "cursor is null");
             else
             {
                 try
                 {
                 	if(cursor.moveToFirst())
                 	{                    	
                 		do {                    	
                            BaseCloudMediaItem item = null;
                            switch(mAppType)
                            {
                            case 0:
                                item = new MusicCloudMediaItem();
                                break;
                            case 2:
                                item = new PhotoCloudMediaItem();
                                break;
                            case 1:
                                item = new VideoCloudMediaItem();
                                break;
                            }

                 			if(item.parseFromCursor(cursor))
                 			{
                 			    if(mAppType==2)
                 			    {
                 			    	if(((PhotoCloudMediaItem)item).date_filter == 0)
	                 			    {
                 			    		((PhotoCloudMediaItem)item).date_filter = item.dateTime/100000000; 
                 			    		Log.d("debug","update item.date_filter ="+((PhotoCloudMediaItem)item).date_filter);
		                                // The update uses the item's insert values, so every
		                                // stored column is rewritten, not only date_filter.
		                                ContentValues values = item.getInsertContentValues();
		                                String selection = "object_id = ?";
		                                Log.d("debug","update selection ="+selection);
                 			    		Log.d("debug","update mPsnUri ="+mPsnUri);
		                                int hr = mResolver.update(mPsnUri, values, selection, new String[]{String.valueOf(item.objectId)});
		                                Log.d("debug","update hr ="+hr);
	                 			    }
                 			    }

                 			}
                 		} while(cursor.moveToNext());
                 	}
                 	else
                 	{
                 	    L.e("debug","cursor.moveToFirst() is failure");
                 	}
                 }
                 finally
                 {
                     cursor.close();
                 }
             }
         }

         /**
          * A later row with the same objectId replaces an earlier one. Rows with DIRECTION_UPLOAD and
          * STATUS_SUCCESS are also indexed by hashCode.
          */
         private void queryCloudMediaList(HashMap<String, BaseCloudMediaItem> objectIdHash, HashMap<String, BaseCloudMediaItem> hashCodeHash)
         {
             L.i(TAG, "PsnUri = " + mPsnUri);
             Cursor cursor = mResolver.query(mPsnUri,
                     new String[]{"*"}, 
                     null, 
                     null, 
                     "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
             if(cursor == null)
                 L.i(TAG, "cursor is null");
             else
             {
                 try
                 {
                 	if(cursor.moveToFirst())
                 	{                    	
                 		do {                    	
			                 BaseCloudMediaItem item = null;
			                 switch(mAppType)
			                 {
			                 case 0:
			                     item = new MusicCloudMediaItem();
			                     break;
			                 case 2:
			                     item = new PhotoCloudMediaItem();
			                     break;
			                 case 1:
			                     item = new VideoCloudMediaItem();
			                     break;
			                 }

			                 // An item that fails to parse is left out of the objectId map, but
			                 // the upload check below still reads its fields.
			                 if(item.parseFromCursor(cursor))
			                 {
			                     objectIdHash.put(item.objectId, item);
			                 }
			                 
			                 if(item.direction == CloudMediaManager.DIRECTION_UPLOAD && item.status == DownloadDefines.STATUS_SUCCESS)
			                 {
			                     hashCodeHash.put(item.hashCode, item);
			                 }
                 		} while(cursor.moveToNext());
                 	}
                 	else
                 	{
                 	    L.e(TAG,"cursor.moveToFirst() is failure");
                 	}
                 }
                 finally
                 {
                     cursor.close();
                 }
             }
         }

         /**
          * Rows with a non-empty compId go into compIdHash. Otherwise, rows with DIRECTION_UPLOAD and a
          * local object id go into cameraInsertList, keyed by local original path. Every parsed
          * row also goes into objectIdHash.
          */
         private void queryCloudMediaListForPhoto(HashMap<String, PhotoCloudMediaItem> compIdHash,  HashMap<String, BaseCloudMediaItem> objectIdHash, HashMap<String, BaseCloudMediaItem> hashCodeHash, HashMap<String, PhotoCloudMediaItem> cameraInsertList)
         {
             L.i(TAG, "PsnUri = " + mPsnUri);
             Cursor cursor = mResolver.query(mPsnUri,
                     new String[]{"*"}, 
                     null, 
                     null, 
                     "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
             if(cursor == null)
                 L.i(TAG, "cursor is null");
             else
             {
                 try
                 {
                 	if(cursor.moveToFirst())
                 	{                    	
                 		do {                    	
			                 BaseCloudMediaItem item = null;

			                 // Every row is parsed as a photo item, whatever the app type.
			                 item = new PhotoCloudMediaItem();

			                 if(item.parseFromCursor(cursor))
			                 {
			            	     if (((PhotoCloudMediaItem) item).compId != null && !((PhotoCloudMediaItem) item).compId.isEmpty())
			            	     {
			            	    	 compIdHash.put(((PhotoCloudMediaItem) item).compId, ((PhotoCloudMediaItem) item));
			            	     }
			            	     else if (item.objectId != null && ((PhotoCloudMediaItem) item).localOriginalPath != null
			            	    		 && CloudMediaManager.isLocalObjectId(item.objectId, ((PhotoCloudMediaItem) item).localOriginalPath)
			            	    		 && item.direction == CloudMediaManager.DIRECTION_UPLOAD)
			            	     {
			            	    	 cameraInsertList.put(((PhotoCloudMediaItem) item).localOriginalPath, ((PhotoCloudMediaItem) item));
			            	     }
			                     // Parsed rows are also indexed by object id; a row with a null
			                     // object id is stored under the null key, which HashMap allows.
			                     objectIdHash.put(item.objectId, item);
			                 }
			                 
			                 if(item.direction == CloudMediaManager.DIRECTION_UPLOAD && item.status == DownloadDefines.STATUS_SUCCESS)
			                 {
			                     hashCodeHash.put(item.hashCode, item);
			                 }
                 		} while(cursor.moveToNext());
                 	}
                 	else
                 	{
                 	    L.e(TAG,"cursor.moveToFirst() is failure");
                 	}
                 }
                 finally
                 {
                     cursor.close();
                 }
             }
         }

         /**
          * Builds a map from collection id to album object id from the metadata of content type 2.
          * A failed query yields an empty map, never null, and a later album with the same
          * collection id replaces an earlier one.
          */
         public HashMap<String, String> getAlbumIdList()
         {
        	 HashMap<String, String> result = new HashMap<String, String>();
        	 
        	 List<MCAMetadataQueryObject> albumDataList = null;
        	 
        	 try 
        	 {
        		 albumDataList = mCcdiClient.getRawMetaData(mCloudId, "", "", 2);
			 } 
        	 catch (AcerCloudException e) 
			 {
        		 L.e(TAG, "getRawMetaData error: " + e.getMessage());
				 e.printStackTrace();
				 albumDataList = null;
			 }
        	 
        	 if(albumDataList!=null)
        	 {
        		for(MCAMetadataQueryObject obj : albumDataList)
            	{
        			String collectionId = obj.getCollectionId();
                    String albumObjectId = obj.getCdo().getObjectId();
                    result.put(collectionId, albumObjectId);
            	}
        	 }
        	 
        	 return result;
         }
    }

    /**
     * Compares the remote item count with the local row count. On a mismatch it hands the fetched
     * list to SyncThread; otherwise it may recover downloads and refresh the collection table
     * itself.
     */
    private class DataRobustThread extends Thread
    {
        private boolean mIsInterrupted = false;
        private List<MCAMetadataQueryObject> mMetaDataList;
        private ContentResolver mResolver;

        public DataRobustThread()
        {
            mResolver = getContentResolver();
        }
        
        public void interrupt()
        {
            mIsInterrupted = true;
            super.interrupt();
        }

        public boolean isInterrupted()
        {
            return mIsInterrupted;
        }

        public void run()
        {
            L.i(TAG, "DataRobustThread begin!");

            long timeA = System.currentTimeMillis();
            long cloudPCId = -1L;
            boolean needSync = false;

            try
            {
                // Returning here still runs the finally block, which, with neither flag set, syncs
                // the collection table and broadcasts.
                if(!ensureAcerCloudRobustness())
                    return;

                cloudPCId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id", -1L);
                if(cloudPCId == -1)
                {
                    L.e(TAG, "Cloud PC's id is invalid, skip sync process.");
                    return;
                }

                //get PSN
                Uri psnUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, cloudPCId);
                int contentType = getContentTypeByAppType(mAppType);

                if(mIsInterrupted)
                    return;

                // A failure here throws a client exception, which is caught below and suppresses
                // the broadcast.
                mMetaDataList = mCcdiClient.getRawMetaData(cloudPCId, "", "", contentType);
                
                if(mIsInterrupted)
                    return;

               	// A null list yields INVALID_CCD_RAW_QUERY_RESPONSE.
               	int ccdMetaDbCnt = getCCDMetadataDbCount(mMetaDataList);
               	// Local rows with direction 2 are left out of the count. For example, 120 rows of
               	// which 5 have direction 2 count as 115.
               	int cloudMediaDbCnt = getCloudMediaDbCount(psnUri, true, false);

               	if(mIsInterrupted)
               		return;
                
                L.i(TAG, "DataRobustThread()"
        				+ " contentType = " + contentType
        				+ ", ccdMetaDbCnt = " + ccdMetaDbCnt
                		+ ", cloudMediaDbCnt = " + cloudMediaDbCnt);
                
                // needSync makes the finally block skip its own collection sync and broadcast,
                // since SyncThread sends those. If a SyncThread is already running, the list
                // handed over here is dropped.
                if(ccdMetaDbCnt!=INVALID_CCD_RAW_QUERY_RESPONSE && ccdMetaDbCnt != cloudMediaDbCnt)
                {
                	needSync = true;            		
                    L.i(TAG, "ccdMetaDbCnt != cloudMediaDbCnt, start to sync cloud content.");
                    startSyncThread(mMetaDataList, true);
                }
                else if(cloudMediaDbCnt>0)
                {
                    String externalMountedPoint = Sys.getExternalStorageDirectory(CloudMediaSyncService.this.getApplicationContext());
                    if(externalMountedPoint != null)
                    {
                        L.i(TAG, "externalMountedPoint: " + externalMountedPoint + ", will traverse pin files in SD card");
                        
                        //Check where is downloadLocation for current user
                        String extPath = Sys.getExternalStorageDirectory(CloudMediaSyncService.this);
                        String savedLocation = Sys.getDownloadStorageLocation(CloudMediaSyncService.this);
                        boolean isPinnedInExtSD = false;
                        if(savedLocation.indexOf(extPath)==0)
                        {
                            isPinnedInExtSD = true;
                        }

                        if(isPinnedInExtSD)
                        {
                            Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, true, true);
                        }
                        else
                        {
                            Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, false,true);
                        }
                    }
                }
            }
            catch (SQLException e) 
            {
           	 	e.printStackTrace();
           	  mIsInterrupted = true;
            } 
            catch (AcerCloudException e) 
            {
                e.printStackTrace();
                mIsInterrupted = true;
            }
            finally
            {
            	L.i(TAG, "DataRobustThread end! needSync = " + needSync + ". Total time = " + (System.currentTimeMillis()-timeA) + " mIsInterrupted = " + mIsInterrupted);
                if(!needSync && !mIsInterrupted)
                {
                    int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;
                    HashMap<String, String> thumbRefHashMap = new HashMap<String, String>();

            	    // This overload takes no album list.
            	    if(CloudMediaManager.syncCollectionTable(CloudMediaSyncService.this, cloudPCId, mAppType, null, thumbRefHashMap, mCcdiClient) == SYNC_RESULT_SUCCESS_HAS_CHANGE)
            	    {
                       syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                       downloadColThumb(cloudPCId, thumbRefHashMap);
            	    }
            	    
                   broadcastMediaSyncCompleteIntent(mAppType, syncResult);
                }

                ThreadPool.removeThread(mThreads, this);
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
            }
        }
        
        private int getCCDMetadataDbCount(List<MCAMetadataQueryObject> metaDataList)
        {
            int count = INVALID_CCD_RAW_QUERY_RESPONSE;
            if(metaDataList != null)
            {
            	count = metaDataList.size();
            }

            return count;
        }

        /**
         * includeDeleteditem only chooses the sort order argument. Passing false for
         * includeUploaditem adds the filter direction <> 2. A null cursor counts as 0 rows.
         */
        private int getCloudMediaDbCount(Uri psnUri, boolean includeDeleteditem, boolean includeUploaditem)
        {
            String sortOrder = null;
            if(includeDeleteditem)
                sortOrder = "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8";
            
            Cursor cursor = mResolver.query(psnUri,
                    new String[]{"*"}, 
                    (includeUploaditem ? null : "direction <> 2"), 
                    null, 
                    sortOrder);

            L.i(TAG, "getCloudMediaDbCount() psnUri = " + psnUri);
            int count = 0;
            try
            {
            	if(cursor == null)
                {
                    L.e(TAG, "getCloudMediaDbCount() cursor is null");
                }
	            else
	            {
	                count = cursor.getCount();
	            }
            }
            finally
            {
                if(cursor!=null)
                    cursor.close();
            }
            
            return count;
        }
    }
    
    /**
     * Reconciles the local picture-stream index table, keyed by compId, with the remote index. It
     * links new entries to photo rows by local copy path and removes entries that no longer exist
     * remotely.
     */
    private class PicStreamThread extends Thread
    {
        private boolean mIsInterrupted = false;
        private List<PicStreamQueryObject> mPicStreamIndexMetadataList;
        private ContentResolver mResolver;

        public PicStreamThread()
        {
            mResolver = getContentResolver();
        }

        public void interrupt()
        {
            mIsInterrupted = true;
            super.interrupt();
        }

        public boolean isInterrupted()
        {
            return mIsInterrupted;
        }

        public void run()
        {
            L.i(TAG, "PicStreamThread waiting for CCD init finished");
            // The mutex is read once into a local variable. The second null check runs under the
            // lock the init listener also takes, so the thread either waits before the notify or
            // sees that initialization has already finished.
            Object initMutex = mCcdiInitMutex;
            if(initMutex != null)
            {
                synchronized(initMutex)
                {
                    if(mCcdiInitMutex != null)
                    {
                        try 
                        {
                            // An interrupt during the wait is swallowed and the thread goes on
                            // with the sync.
                            initMutex.wait();
                        } 
                        catch (InterruptedException e) {
                        }
                    }
                }
            }
            L.i(TAG, "PicStreamThread begin!");

            long timeA = System.currentTimeMillis();
            int result = SYNC_RESULT_SUCCESS_NO_CHANGE;

            try
            {
                if(!ensureAcerCloudRobustness())
                {
                    result = SYNC_RESULT_FAIL_INVALID_ACCOUNT;
                }
                else 
                {

                    long cloudPCId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id", -1L);
                    // With no cloud PC id stored, MY_CLOUDPC_ID is used instead of skipping, so the photo
                    // table URI can still be built.
                    if(cloudPCId == -1L)
                    {
                    	cloudPCId = CloudMediaManager.MY_CLOUDPC_ID;
                    }

                    Uri picStreamUri = CloudMediaManager.getPicStreamIndexUri(CloudMediaSyncService.this);
                    Log.i(TAG, "picStreamUri="+picStreamUri);
                    // No index URI is treated as having no account, and the result is broadcast as
                    // such.
                    if(picStreamUri == null)
                    {
                        result = SYNC_RESULT_FAIL_INVALID_ACCOUNT;
                    }
                    else
                    {
                        int hr;
                        
                        if(mIsInterrupted)
                            return;

                        HashMap<String, PicstreamCloudMediaItem> currentPicStreamDBHashMap = new HashMap<String, PicstreamCloudMediaItem>();
                        // Loads the current index rows keyed by compId; matched entries are
                        // removed from this map as the loop goes.
                        queryPicStreamDB(mResolver, currentPicStreamDBHashMap, picStreamUri);

                        if(mPicStreamIndexMetadataList == null)
                        {
                            L.i(TAG, "PicstreamThread(): mPicStreamIndexDataList is empty. Query metadata again!");
                            try
                            {
                                // The manager is built on the shared client, and queryItem is
                                // called with both arguments null.
                                PcsManager pcsMgr = new MediaObjectBuilder(CloudMediaSyncService.this)
                                                                                                            .setCcdiClient(mCcdiClient)
                                                                                                            .setTitleId("0000000602000002")
                                                                                                            .buildPcsManager();

                                mPicStreamIndexMetadataList = pcsMgr.queryItem(null,null);
                            }
                            catch (AcerCloudException e)
                            {
                                L.e(TAG, "SyncPicstreamThread():getRawMetaData error: " + e.getMessage());
                                e.printStackTrace();
                                mPicStreamIndexMetadataList = null;
                            }
                        }
                        
                        if(mPicStreamIndexMetadataList != null)
                        {
                        	 if(mIsInterrupted)
                                 return;
                            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
                            L.i(TAG, "SyncPicstreamThread() mPicStreamIndexMetadataList.size() = " + mPicStreamIndexMetadataList.size() + ", currentPicStreamDBHashMap.size() = " + currentPicStreamDBHashMap.size());

                            if(mIsInterrupted)
                                return;

                            // Photo table of the resolved cloud id, the fallback id included,
                            // where compIds and local paths are written.
                            Uri photoUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, CloudMediaManager.PsnMediaTable.CATEGORY_ITEM, cloudPCId, 2);
                            for(PicStreamQueryObject obj : mPicStreamIndexMetadataList)
                            {
                                if(mIsInterrupted)
                                    return;

                                PicStreamContentDirectoryObject currObject = obj.getPcdo();
                                String compId = currObject.getCompId();
                                if(compId == null)
                                    continue;

                                if(currentPicStreamDBHashMap.containsKey(compId))
                                {                            		
                                    // Removing the matched entry means that whatever is left in
                                    // the map after the loop is missing from the remote index.
                                    PicstreamCloudMediaItem item = currentPicStreamDBHashMap.remove(compId);
                                    if(item.needUpdate(obj))
                                    {
                                    	item.cloneFromMetadata(obj);
                                        ContentValues values = item.getUpdateContentValues();
                                        mResolver.update(picStreamUri, values, "comp_Id = ?", new String[]{compId});
                                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;                                      
                                    }
                                    else
                                    {
                                        item.cloneFromMetadata(obj);
                                        ContentValues updateValues = new ContentValues();
                                        // For an unchanged entry that was downloaded, the photo
                                        // row with the same local copy path gets that path as its
                                        // original path too.
                                        if (item.localCopyPath != null && !item.localCopyPath.isEmpty() && item.status == DownloadDefines.STATUS_SUCCESS) 
                                        {
                                        	updateValues.put("local_original_path",
                                                 item.localCopyPath);
                                        	  
                                             String selection = "local_copy_path=?";
                                             mResolver.update(photoUri, updateValues, selection, new String[]{item.localCopyPath});
     									}
                                    }
                                }
                                else
                                {
                                    PicstreamCloudMediaItem item = new PicstreamCloudMediaItem();
                                    item.cloneFromMetadata(obj);

                                    if(item.lowResolutionPath == null|| item.lowResolutionPath.isEmpty())
                                    {
                                    	 L.e(TAG, "PCS item [" + item.compId + "] lowResolutionPath is null or empty");
                                    }

                                    // The new compId is attached to the photo row with the same
                                    // local_copy_path. If the update does not hit exactly one row
                                    // and the item has a local copy with STATUS_SUCCESS, a photo row is
                                    // inserted for it. A null path becomes the text "null" through
                                    // String.valueOf and matches no row.
                                    if(photoUri != null)
                                    {
	                                    ContentValues updateValues = new ContentValues();
	                                    updateValues.put("comp_id",compId);
	                                    updateValues.put("local_original_path",
   		                                             item.localCopyPath);
		                                String selection = "local_copy_path=?";
		                                hr = mResolver.update(photoUri, updateValues, selection, new String[]{String.valueOf(item.localCopyPath)});
		                                if (hr != 1)
		                                {
			                                if (item.localCopyPath != null && !item.localCopyPath.isEmpty() && item.status == DownloadDefines.STATUS_SUCCESS)
					            			{
		 		                                L.e(TAG, "SyncPicstreamThread(): update failed, this data not exist in photo table, insert new for this is a local pic.");
		 		                                insertNewPicstreamItemToDB(item);
					            			}
		                                }
	                                }
	                                // The new entry is queued for the index table even when no
	                                // photo row was updated or inserted for it.
	                                ContentValues values = item.getInsertContentValues();
                                    valuesList.add(values);

                                    if(valuesList.size()>= 300)
                                    {
                                        ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
                                        hr = mResolver.bulkInsert(picStreamUri, list);
                                        L.i(TAG, "bulkInsert list, hr = " + hr);
                                        valuesList.clear();
                                        result = SYNC_RESULT_SUCCESS_HAS_CHANGE;                                       
                                    }
                                }
                            }

                            // Entries left over were removed remotely. They are deleted from the
                            // index one by one, and their compIds are then unlinked from the photo
                            // table.
                            if(currentPicStreamDBHashMap.size()>0)
                            {
                                Collection<PicstreamCloudMediaItem> values = currentPicStreamDBHashMap.values();
                                List<String> compIdList = new ArrayList<String>();
                                for(PicstreamCloudMediaItem value : values)
                                {
                                    L.i(TAG, "Delete non-exist item from picstream table, comp_Id = " + value.compId);
                                    hr = mResolver.delete(picStreamUri, "comp_Id = ?", new String[]{String.valueOf(value.compId)});
                                    //delete compId from phototable
                                    compIdList.add(value.compId);
                                }

                                if(!compIdList.isEmpty())
                                {
                                    deleteCompIdFromDB(compIdList);
                                    result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                                }
                            }
                            
                            if(mIsInterrupted)
                                return;
                            
                            L.i(TAG, "valuesList.size() = " + valuesList.size());
                            if(valuesList.size()>0)
                            {
                                ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
                                hr = mResolver.bulkInsert(picStreamUri, list);
                                L.d(TAG, "bulk insert hr = " + hr);
                                result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                            }
                        }
                        else
                        {
                            // A null remote index clears the whole local index table and reports a
                            // change.
                            L.e(TAG, "SyncPicstreamThread() error. can't get data from PicStream metaDB. skip the data sync process. Clean local picstream db");
                            hr = mResolver.delete(picStreamUri, null, null);
                            result = SYNC_RESULT_SUCCESS_HAS_CHANGE;
                        }
                    }
                }
            }
            catch (SQLException e) 
            {
                e.printStackTrace();
                mIsInterrupted = true;
            }
            catch (OutOfMemoryError e) 
            {
           	 	// This return still runs the finally block, which broadcasts unless the flag was
           	 	// set.
           	 	e.printStackTrace();
           	 	return;
            } 
            finally
            {
            	
                // Interrupted or failed runs send no broadcast; the others send the index-complete
                // action with the result.
                if(mIsInterrupted)
                {
                    L.w(TAG, "PicStreamThread end for being interruped or error");
                }
                else
                {
                	L.i(TAG, "PicStreamThread end! result = " + result + ". Total time = " + (System.currentTimeMillis()-timeA));
	                Intent intent = new Intent("com.galdador.c5photo.action.ACTION_PICSTREAM_SYNC_COMPLETE");
	                intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, result);
	                CloudMediaSyncService.this.sendBroadcast(intent);
	            }

            	ThreadPool.removeThread(mThreads, this);
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
                
                // Dropping the list means a reused thread object would query again.
                if(mPicStreamIndexMetadataList!=null)
	            {
	                mPicStreamIndexMetadataList = null;
	            }
            }
        }
        /**
         * Looks up the media store image row whose data path equals path and returns its micro
         * thumbnail, or null when no row matches. Exceptions pass to the caller.
         */
        public Bitmap getThumbnail(ContentResolver contentResolver, String path) throws Exception {
        	Bitmap bitmap = null;     
        	Cursor cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI, new String[] { MediaColumns._ID }, MediaColumns.DATA +"=?", new String[] { path }, null);
        	if (cursor!=null&&cursor.moveToFirst()) 
        	{
        		int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                cursor.close();        
                bitmap = Thumbnails.getThumbnail(contentResolver, id,Thumbnails.MICRO_KIND, null);
             } 
        	else 
             {   
        		cursor.close();     
             }
           return bitmap; 
        }
        /**
         * Stores a thumbnail for a local photo in the photo thumbnail database, keyed by the md5
         * of its path and a subkey for the 180 dp no-crop size that onCreate uses on tablets. For
         * example, density 2.0 gives the size part "360x360". Missing thumbnails and exceptions
         * end the call quietly.
         */
        private void insertThumbnailToDB(String imagePath)
		{     		
           Bitmap bitmap;    
           try {
				 bitmap =  getThumbnail(mResolver,imagePath);  
				 Log.d(TAG,"New Photo thumbnail is : " + bitmap);
				 if(bitmap==null)
	           		return;			
			}catch (Exception e) {
				 Log.d(TAG,"New Photo thumbnail is e: " +  e);
				 return;
			}

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	// PNG is lossless, so the quality argument of 100 has no effect on the output.
        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
       		byte[] thumbnailData = bos.toByteArray();  		
			float density = Graphic.getDensity(CloudMediaSyncService.this.getApplicationContext());
			int thumbW;
            int thumbH;
           
			thumbW = (int) (180.0F *  density); 
            thumbH = (int) (180.0F * density);
            
            String	subKey = String.format("%dx%d_%d", thumbW, thumbH, ImageDownloader.THUMB_TYPE_NOCROP); 			
			ThumbsDBManager thumbManager = new ThumbsDBManager(CloudMediaSyncService.this.getApplicationContext(), ThumbsDBManager.SOURCE_PHOTO);  
			thumbManager.insertCloudThumbnail(Sys.md5(imagePath), subKey, thumbnailData, 0);
		}   
		/**
		 * Inserts a photo row for a local file that matches a new index entry. Nothing is inserted
		 * when no cloud id is stored. When the file is missing, the row holds only the cloud id,
		 * compId and collection.
		 */
		private void insertNewPicstreamItemToDB(PicstreamCloudMediaItem item)
		{
            Uri cloudMediaUri = null;
			long cloudPcId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this.getApplicationContext(), "cloud_pc_device_id", -1L);
			if(cloudPcId != -1L)
            {
                cloudMediaUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, CloudMediaManager.PsnMediaTable.CATEGORY_ITEM , cloudPcId, 2);
            }
            if(cloudMediaUri != null)
            {
            	Log.d(TAG,"cloudMediaUri=" + cloudMediaUri);
                ContentValues value = new ContentValues();
                value.put("cloud_pc_id_ref", cloudPcId);
	  	   		File file = new File(item.localCopyPath);
	  	   		if(file!=null && file.exists())
	  	   		{
	  	   			String fileName = file.getName();
					// getName holds no slash, so start is 0. For "IMG_1.jpg", end is 5, giving
					// title "IMG_1" and format "JPG". For "README" there is no dot, so end becomes
					// the length and format stays null.
					int start = fileName.lastIndexOf("/")+1;
					int end = fileName.lastIndexOf(".");
					if (start>=end)
						end = fileName.length();
	  	   			String mediaId = fileName.substring(start, end);	  	   			
					String format = null;
					if(fileName.length() > end)
						format = fileName.substring(end+1, fileName.length()).toUpperCase();
					
					// The object id is the md5 of the local path, which marks the row as local
					// rather than cloud-assigned.
					value.put("object_id", Sys.md5(item.localCopyPath));
					value.put("title", mediaId);
					value.put("file_format", format);
					value.put("file_size", file.length());
					value.put("date_time", item.dateTime+ "");
					value.put("date_time_updated", item.dateTimeUpdated + "");
					// date_filter here is the first six characters of the dateTime text. For
					// example, 20140315123045 gives "201403".
					value.put("date_filter", (item.dateTime + "").substring(0, 6));
					value.put("direction", CloudMediaManager.DIRECTION_UPLOAD);
	                value.put("status", DownloadDefines.STATUS_SUCCESS);	                
	                value.put("local_copy_path", item.localCopyPath);
	                value.put("local_original_path", item.localCopyPath);
	                value.put("orientation",getExifOrientation(item.localCopyPath));	                
	                insertThumbnailToDB(item.localCopyPath);	                
	  	   		}
	  	   		
 				value.put("comp_id", item.compId);
 				value.put("collection_id_ref", "default collection");

 				mResolver.insert(cloudMediaUri, value);
            }
		}

        /**
         * Given compIds that vanished remotely, deletes photo rows that hold a local object id for
         * them, then blanks comp_id on any rows still carrying those compIds.
         */
        private void deleteCompIdFromDB(List<String> compIdList)
        {
        	if(compIdList == null || compIdList.size()==0)
        		return;
        	
        	Uri cloudMediaUri = null;
			long cloudPcId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id", -1L);
			// Like the index sync, this falls back to MY_CLOUDPC_ID when no cloud id is stored.
			if(cloudPcId == -1L)
            {
                cloudPcId = CloudMediaManager.MY_CLOUDPC_ID; 
            }
			L.d(TAG, "cloudPcId=" + cloudPcId);
			if(cloudPcId != -1L)
            {
                cloudMediaUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, CloudMediaManager.PsnMediaTable.CATEGORY_ITEM , cloudPcId, 2);
            }
			L.d(TAG, "cloudMediaUri=" + cloudMediaUri);
			if(cloudMediaUri != null)
			{
				String where = "comp_Id = ?";
			   	L.d(TAG, "try query  comp_Id list: " + compIdList);

				List<String> deleteIds = new ArrayList<String>();
				for(String compId : compIdList)
				{
				Cursor cursor =  mResolver.query(cloudMediaUri, CloudMediaManager.PROJECTION_CLOUD_PHOTO_OBJECT_AND_LOCALCOPYPATH, where, new String[]{String.valueOf(compId)}, null);
				if(cursor!=null)
				{
					try
					{
						if(cursor.moveToFirst())
						{
							do{
								int objectIdColIdx = cursor.getColumnIndexOrThrow("object_id");
								int localCopyPathColIdx = cursor.getColumnIndexOrThrow("local_copy_path");
								String objectId = cursor.getString(objectIdColIdx);
								String localCopyPath = cursor.getString(localCopyPathColIdx);
								// Only rows whose object id isLocalObjectId accepts for their copy
								// path are deleted; rows with remote ids only lose the compId link
								// below.
								if (objectId != null && localCopyPath != null && CloudMediaManager.isLocalObjectId(objectId, localCopyPath))
								{
									deleteIds.add(objectId);
								}
							}while(cursor.moveToNext());
						}
						else
						{
						    L.e(TAG,"cursor.moveToFirst() is failure");
						}
					}
					finally
					{
						cursor.close();
					}
				}
				}
				if(!deleteIds.isEmpty())
				{
					//delete all in photo table
					L.i(TAG, "Delete all photo table for PCS global delete, object ids: " + deleteIds);
					int rc = 0;
					for(String id:deleteIds)
					{
						rc += mResolver.delete(cloudMediaUri, "object_id = ?", new String[]{id});
					}
					L.i(TAG, "Delete all photo , rc=" + rc);					
				}
					
				// An empty comp_id unlinks the row. The rows deleted above no longer match this
				// update.
				ContentValues value = new ContentValues();
				value.put("comp_id", "");
				int hr = 0;
				for(String compId : compIdList)
				{
					hr += mResolver.update(cloudMediaUri, value, where, new String[]{String.valueOf(compId)});
				}
				L.i(TAG, "Delete compid  from all photo table, hr = " + hr + ", comp_Id list="+compIdList);
			}
        }

        /**
         * Returns the EXIF orientation tag value, or 0 when the file cannot be read or the tag is
         * absent.
         */
        private int  getExifOrientation(String filepath)
      	{
      		
      		ExifInterface exif = null;
      		try {
      		     exif = new ExifInterface(filepath);
      		} catch (IOException e) {
      		     e.printStackTrace();
      		}
      		if (exif==null)
      			return 0;
      		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
      		Log.d(TAG,"exif orientation : "+orientation);
      		if(orientation==-1)
      				return 0;
          return orientation;  
      	}

    }

    /**
     * Loads every index row, all columns, into compIdHash keyed by compId; a later row with the
     * same compId replaces an earlier one.
     */
    private void queryPicStreamDB(ContentResolver cResolver, HashMap<String, PicstreamCloudMediaItem> compIdHash, Uri picStreamUri)
    {	   	
	    L.i(TAG, "uri = " + picStreamUri);
	
	    Cursor cursor = cResolver.query(picStreamUri,
	            null, 
	            null, 
	            null, 
	            "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
	    if(cursor == null)
	    {
	        L.i(TAG, "[get Picstream DB]cursor is null");
	    }
	    else
	    {
	        try
	        {
	        	if(cursor.moveToFirst())
	        	{                    	
	        		do {  
			            PicstreamCloudMediaItem item = new PicstreamCloudMediaItem();
			
			            if(item.parseFromCursor(cursor))
			            {
			            	compIdHash.put(item.compId, item);
			            }
	        		} while(cursor.moveToNext());
			        L.i(TAG, "[get Picstream DB], compIdHash size="+compIdHash.size() );	        		
	        	}
	        	else
	        	{
	        	    L.e(TAG,"cursor.moveToFirst() is failure");
	        	}
	        }
	        finally
	        {
	            cursor.close();
	        }
	    }
	}

    /**
     * True only when the install check passes, or is skipped because Sys.isMVP accepts the app
     * type, and an account is signed in. Each worker calls it at the start of a run.
     */
    private boolean ensureAcerCloudRobustness()
    {
        boolean ret = false;

        if(!Sys.isMVP(mAppType) && !Sys.isAcerCloudInstalled(CloudMediaSyncService.this))
        {
            L.e(TAG, "AcerCloud is not installed, skip syncing action");
        }
        else if(!Sys.isSignedInAcerCloud(CloudMediaSyncService.this))
        {
            L.e(TAG, "there is no signed-in AcerCloud ID, skip syncing action");
        }
        else
        {            
            ret = true;
        }

        return ret;
    }
    
    /**
     * Content type for metadata queries: app type 0 maps to 1, 2 maps to 3, 1 maps to 4, and any
     * other value also maps to 3.
     */
    private int getContentTypeByAppType(int appType)
    {
        int contentType = 3;

        switch(appType)
        {
        case 0:
            contentType = 1;
            break;
        case 2:
            contentType = 3;
            break;
        case 1:
            contentType = 4;
            break;
        default:
            break;
        }

        return contentType;
    }
    
    /**
     * Sends the media-complete broadcast chosen by app type, with the result as its extra.
     */
    private void broadcastMediaSyncCompleteIntent(int appType, int syncResult)
    {
        String action = getIntentActionByContentType(appType);
        Intent intent = new Intent(action);
        
        L.i(TAG, "broadcastMediaSyncCompleteIntent() appType = " + appType + ", syncResult = " + syncResult);
        intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, syncResult);
        CloudMediaSyncService.this.sendBroadcast(intent);
    }
    
    /**
     * Takes an app type despite its name. It returns the music, video or photo action for 0, 1 or
     * 2, and null for any other value.
     */
    public static String getIntentActionByContentType(int appType)
    {
        String action = null;
        
        if(appType == 0)
        {
            action = "com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE";
        }
        else if(appType == 1)
        {
            action = "com.galdador.c5video.action.ACTION_MEDIA_SYNC_COMPLETE";
        }
        else if(appType == 2)
        {
            action = "com.galdador.c5photo.action.ACTION_MEDIA_SYNC_COMPLETE";
        }

        return action;
    }
    
    
    /**
     * Queues a prefetch for each thumbnail reference in the map, photo apps only. The map holds
     * references as keys and collection ids as values, and an empty map or an id of -1 does
     * nothing.
     */
    private void downloadColThumb(long cloudPCId, HashMap<String, String> colThumbRefMap) {
    	if(mAppType!=2 || colThumbRefMap==null ||
    	  colThumbRefMap.size()<=0 || cloudPCId==-1) {
    		return;
    	}
    	
    	ArrayList<FetchThumbRequest> requestList = new ArrayList<FetchThumbRequest>();
    			
   	    Iterator<String> iterator = colThumbRefMap.keySet().iterator();
    	while(iterator.hasNext()) {
   		    String thumbRef = iterator.next();
   		    if(thumbRef != null) {
   		    	FetchThumbRequest request = new FetchThumbRequest();
   		    	request.cloudPcId = cloudPCId;
   		    	request.collectionId = colThumbRefMap.get(thumbRef);
   		    	request.thumbRef = thumbRef;
   		    	requestList.add(request);
   		    }
   	    }

    	// The thumbnail thread sets its terminated flag under this same lock when its queue runs
    	// dry. So requests are either appended before it checks the queue again or handed to a
    	// newly started thread.
    	synchronized (mFetchThumbLocker) {
        	if(mFetchThumbThread==null ||
        	   mFetchThumbThread.isThrminated() ) {
        		mFetchThumbThread = new FetchThumbThread(requestList);
        		mFetchThumbThread.start();
        		ThreadPool.addThread(mThreads, mFetchThumbThread);
            	L.i(TAG, "start fetch col thumb by starting thread: " + requestList.size());
        	} else {
        		mFetchThumbThread.addRequests(requestList);
            	L.i(TAG, "start fetch col thumb by adding request: " + requestList.size());
        	}
    	}
    }
    /**
     * One thumbnail to fetch. A cloudPcId of -1 or a null field makes the worker skip it.
     */
    private class FetchThumbRequest {
    	public long cloudPcId = -1;
    	public String collectionId;
    	public String thumbRef;
    }
    /**
     * Drains its request queue in order and prefetches each collection thumbnail. It marks itself
     * terminated when the queue is empty or it is interrupted, then drops duplicate cached
     * thumbnails.
     */
    private class FetchThumbThread extends Thread  {
        private boolean mIsTerimated = false;
        private ArrayList<FetchThumbRequest> mFetchThumbReqList = new ArrayList<FetchThumbRequest>();
        private long mCloudPcId = -1;
        private String mCloudPcIdHex;
        /**
         * The first batch is added before start, so no lock is needed for it.
         */
        public FetchThumbThread(ArrayList<FetchThumbRequest> requestList) {
        	addRequests(requestList);
		}
        public void interrupt()
        {
            mIsTerimated = true;
            super.interrupt();
        }

        public boolean isThrminated()
        {
            return mIsTerimated;
        }
        
        public void addRequests(ArrayList<FetchThumbRequest> requestList) {
        	if(requestList!=null && requestList.size()>0) {
        		mFetchThumbReqList.addAll(requestList);
        	}
        }

		@Override
		public void run() {
			// The thread was built without a Runnable, so this super call does nothing.
			super.run();
        	L.i(TAG, "FetchThumbThread start");
			while(true) {
				FetchThumbRequest request;
				// Requests are removed from the front under the shared lock. An empty queue or an
				// interrupt sets the flag and ends the loop in the same locked step.
				synchronized(mFetchThumbLocker) {
					if(mFetchThumbReqList.size()>0 && !mIsTerimated) {
						request = mFetchThumbReqList.remove(0);
					} else {
						mIsTerimated = true;
						break;
					}
					
				}
				if(request==null
				   || request.collectionId==null || request.thumbRef==null || request.cloudPcId==-1) {
					continue;
				}
				// The hex form is cached while consecutive requests share a cloud id. For example,
				// id 4096 gives "0000000000001000".
				if(mCloudPcId != request.cloudPcId) {
					mCloudPcId = request.cloudPcId;
					mCloudPcIdHex = String.format("%016x", mCloudPcId);
				}
				int port;
				try {
					// The proxy port is read for each request; if it fails, only that request is
					// skipped.
					port = mCcdiClient.getProxyAgentPort();
				} catch (AcerCloudException e) {
			    	L.e(TAG, "getProxyAgentPort error: " + e.getMessage());
					e.printStackTrace();
					continue;
				}
				String thumbUrl = CloudMediaManager.getThumbUrl(mCloudPcIdHex, port,
				        Base64.encodeToString(request.thumbRef.getBytes(), Base64.NO_WRAP), request.collectionId, "jpg");
				mImageDownloader.prefetchCloudColThumb(thumbUrl, request.thumbRef);
			}
			// Runs once the queue is drained; the count is only logged.
			int delDupCount = mImageDownloader.delDupCloudThumb();
			ThreadPool.removeThread(mThreads, this);
		    mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);	    
        	L.i(TAG, "FetchThumbThread end, delete dup count: " + delDupCount);	
		}

    }
    /**
     * Refreshes only the collection table, fetches its new thumbnails and broadcasts the
     * collection-complete action.
     */
    private class SyncCollectionThread extends Thread {
    	 private boolean mIsInterrupted = false;
    	 
         public void interrupt()
         {
             mIsInterrupted = true;
             super.interrupt();
         }

		@Override
		public void run() {
			super.run();
        	int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;
        	Intent intent;
        	try {
				// These returns still reach the finally block, which broadcasts the current
				// syncResult unless the flag is set. For example, a missing cloud id broadcasts
				// SYNC_RESULT_FAIL_INVALID_PSN.
				if (!ensureAcerCloudRobustness()) {
					return;
				}
				long cloudId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id", -1L);
				if (cloudId == -1) {
					L.e(TAG, "Cloud PC's id is invalid, skip sync process.");
					syncResult = SYNC_RESULT_FAIL_INVALID_PSN;
					return;
				}
				if (mIsInterrupted)
					return;				
            	HashMap<String, String> thumbRefHashMap = new HashMap<String, String>();
            	syncResult = CloudMediaManager.syncCollectionTable(CloudMediaSyncService.this, cloudId, mAppType, null, thumbRefHashMap, mCcdiClient);	
            	downloadColThumb(cloudId, thumbRefHashMap);	
			} catch (SQLException e) {
				e.printStackTrace();
            	mIsInterrupted = true;
			} finally {
				if (mIsInterrupted) {
		            L.w(TAG, "SyncCollectionThread end for being interruped");
				} else {
		            intent = new Intent("com.galdador.c5photo.action.ACTION_COLLECTION_SYNC_COMPLETE");
		   
            		L.i(TAG, "broadcastMediaSyncCompleteIntent() appType = " + mAppType + ", syncResult = " + syncResult);
		            intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, syncResult);
		            
		            CloudMediaSyncService.this.sendBroadcast(intent); 
				}
                ThreadPool.removeThread(mThreads, this);
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);	
			}
		}    	 
     }
     
    /**
     * On an account change with no account signed in, interrupts each live worker and clears its
     * reference, so that the next start command creates new ones. The sync and thumbnail threads
     * are handled under their own locks.
     */
    private class AccountChangeReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(context!=null && intent!=null)
            {
                final String action = intent.getAction();

                if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action))
                {
                    if(!Sys.isSignedInAcerCloud(context))
                    {
                        L.w(TAG, "receive logout account, stop threads");
                        if(mPicStreamThread!=null && mPicStreamThread.isAlive())
                        {
                            mPicStreamThread.interrupt();
                            mPicStreamThread = null;
                        }

                        if(mSyncCollectionThread!=null && mSyncCollectionThread.isAlive())
                        {
                            mSyncCollectionThread.interrupt();
                            mSyncCollectionThread = null;
                        }
                    
                        if(mDataRobustThread!=null && mDataRobustThread.isAlive())
                        {
                            mDataRobustThread.interrupt();
                            mDataRobustThread = null;
                        }
                        
                        synchronized(mSyncThreadLocker)
                        {
                            if(mSyncThread!=null && mSyncThread.isAlive())
                            {
                                mSyncThread.interrupt();
                                mSyncThread = null;
                            }
                        }
                        
                        synchronized(mFetchThumbLocker) {
                        	if(mFetchThumbThread!=null && !mFetchThumbThread.isThrminated()) {
                        		mFetchThumbThread.interrupt();
                        		mFetchThumbThread = null;
                        	}
                        }
                    }
                }
            }
        }

        /**
         * Only the account-list change broadcast is received.
         */
        public IntentFilter getIntentFilter()
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
            return intentFilter;
        }
    }

	/**
	 * The null check keeps the receiver from being registered twice.
	 */
	private void registerReceiver() 
	{
		if(mAccountChangeReceiver == null)
		{
			mAccountChangeReceiver = new AccountChangeReceiver();
			registerReceiver(mAccountChangeReceiver, mAccountChangeReceiver.getIntentFilter());
		}
	}
	
	/**
	 * Clearing the reference lets a later registerReceiver call register again.
	 */
	private void unRegisterReceiver()
    {
        if (mAccountChangeReceiver != null)
        {
            unregisterReceiver(mAccountChangeReceiver);
            mAccountChangeReceiver = null;
        }
    }
}
