/*
 * Checks in the background whether a cloud device is still linked, and cancels that device's
 * uploads if it is not. The device id comes from an intent extra. onCreate starts SDK
 * initialization and counts down a latch once the init listener reports or initSDK throws.
 * onStartCommand records the device id and start id, then launches a worker thread. The worker
 * waits on the latch, needs valid local HTTP info and a connected network, then lists user
 * storage. If no entry for the device has remote file access enabled, it cancels the device's
 * uploads; its branches end with stopSelf(startId).
 */
package com.galdador.remotefiles.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.remotefiles.utility.Def;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CheckUnlinkService extends Service
{
    public static final String SERVICE_INTENT = "com.galdador.remotefiles.checkunlinkeervice";
    
    private static final String TAG = "CheckUnlinkService";
    
    private CcdiClient mCcdiClient = null;
    
    private NetworkUtility mNetworkUtility = null;
    
    private Thread mCheckUnlinkTask = null;
    
    private UploadManager mUploadManager;
    
    private long mDeviceId = 0;
    
    private int mStartId = 0;
    
    /**
     * This is counted down once in onCreate, either by the init listener or by the catch when
     * initSDK throws. CheckUnlinkTask waits on it before it calls the client.
     */
    private final CountDownLatch mSdkInited = new CountDownLatch(1);
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
        mCcdiClient = new CcdiClient(this);
        try
        {
            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener()
            {
                @Override
                public void onResult(int result)
                {
                    mSdkInited.countDown();
                }
            }, false);
        }
        catch (AcerCloudException e)
        {
            L.e(TAG, "initSDK failed: " + e);
            // The latch is released here as well, or a worker waiting on it would block for good
            // after a failed init.
            mSdkInited.countDown();
        }
        mNetworkUtility = new NetworkUtility(this);
        mUploadManager = new UploadManager(this);
        
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        
        try
        {
            // This pairs with initSDK in onCreate and runs even when that init failed.
            mCcdiClient.deInitSDK();
        }
        catch (AcerCloudIllegalStateException e)
        {
            L.e(TAG, "deInitSDK failed: " + e);
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null)
        {
            // A sticky restart can deliver a null intent. stopSelf() with no id stops the service
            // whatever other starts are pending.
            L.e(TAG, "intent is null, do nothing.");
            this.stopSelf();
        }
        else
        {
            
            mDeviceId = intent.getLongExtra("com.galdador.ccd.extra.EXTRA_CLOUD_DEVICE_ID", -1);
            // The value is -1 when the extra is missing, because -1 is the default passed above.
            if (mDeviceId == -1)
            {
                this.stopSelf();
            }
            else
            {
                // CheckUnlinkTask copies mDeviceId and mStartId into its own final fields when it
                // is constructed. A later start command that overwrites them does not change a
                // task that is already running.
                mStartId = startId;
                mCheckUnlinkTask = new CheckUnlinkTask();
                mCheckUnlinkTask.start();
            }
            
        }
        // START_STICKY lets the system recreate the service after it is killed, which is why the
        // null intent case is handled above.
        return START_STICKY;
    }
    
    class CheckUnlinkTask extends Thread
    {
        private final long mDeviceId = CheckUnlinkService.this.mDeviceId;
        
        private final int mStartId = CheckUnlinkService.this.mStartId;
        
        @Override
        public void run()
        {
            Log.i(TAG, "CheckUnlinkTask start running");
            if (mCcdiClient == null)
            {
                Log.e(TAG, "mCcdiClient is null!");
                // stopSelf(mStartId) stops the service only if this is still the most recent
                // start, so a newer start command keeps it running.
                stopSelf(mStartId);
            }
            else try
            {
                // The checks need the client bound; its init result comes on the main thread.
                mSdkInited.await();
                long userId = mCcdiClient.getUserId();
                CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
                
                int result = mCcdiClient.getLocalHttpInfo(info);
                // A nonzero result or invalid info ends the check without touching any uploads.
                if (result == 0 && info.isValid())
                {
                    if (mNetworkUtility.isNetworkConnected() == false)
                    {
                        Log.e(TAG, "Network is disconnected!");
                        stopSelf(mStartId);
                    }
                    else
                    {
                        // Check whether remote file access is still enabled for this device.
                        List<VsDirectoryServiceTypes.UserStorage> storageInfoList = mCcdiClient.listUserStorage(userId, true);
                        // A null or empty list counts as an error and leaves uploads alone. A
                        // non-empty list with no entry for this device counts as unlinked.
                        if (storageInfoList != null && storageInfoList.size() > 0)
                        {
                            // The device is assumed unlinked unless its matching entry has remote
                            // file access enabled. For example, entries with cluster ids 5 and 7
                            // and mDeviceId 9 leave this true.
                            boolean isDeviceUnlinked = true;
                            for (VsDirectoryServiceTypes.UserStorage storageItem : storageInfoList)
                            {
                                if (storageItem.getStorageClusterId() == mDeviceId)
                                {
                                    if (storageItem.getFeatureRemoteFileAccessEnabled())
                                    {
                                        isDeviceUnlinked = false;
                                    }
                                    
                                    // The loop stops at the first entry whose cluster id matches,
                                    // whether or not access is enabled.
                                    break;
                                }
                            }
                            if (isDeviceUnlinked)
                            {
                                mUploadManager.cancelDeviceUpload(mDeviceId, Def.STATUS_FAILED_UNLINK);
                            }
                            stopSelf(mStartId);
                            return;
                        }
                        else
                        {
                            Log.e(TAG, "listUserStorage error!");
                            stopSelf(mStartId);
                            return;
                        }
                    }
                }
                else
                {
                    // Local HTTP info is unavailable, so stop the service.
                    stopSelf(mStartId);
                    return;
                }
            }
            catch (AcerCloudException | InterruptedException e)
            {
                // An SDK failure or an interrupted latch wait also stops the service without
                // cancelling uploads.
                Log.e(TAG, "check failed: " + e);
                stopSelf(mStartId);
            }
            
        }
    }
}
