/*
 * Runs a sticky background service that hands each start intent to an Uploader and, for app types
 * 0 to 2, also to a PinWorker. It stops itself when both report they are done and no registered
 * thread is alive. Start commands that arrive before the CCDI SDK reports init are queued and
 * replayed through the Handler once the init callback fires. The same Handler relays every message
 * to the Uploader and acts on stop requests and PSN changes. A connectivity receiver pauses all
 * transfers directly when the network drops.
 */
package com.galdador.cloudbaselib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.downloader.PinWorker;
import com.galdador.cloudbaselib.component.uploader.Uploader;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;

public class CloudService extends Service {

    public static final String PHOTO_CLOUD_SERVICE_INTENT = "com.galdador.c5photo.cloudservice";
    public static final String MUSIC_CLOUD_SERVICE_INTENT = "com.galdador.c5music.cloudservice";
    public static final String VIDEO_CLOUD_SERVICE_INTENT = "com.galdador.c5video.cloudservice";

    public static final String REMOTEFILES_CLOUD_SERVICE_INTENT = "com.galdador.remotefiles.cloudservice";
    /**
     * Message what that the Handler answers by calling stopService, which only stops when no
     * registered thread is alive.
     */
    public static final int MSG_STOP_SERVICE = 0x99;

    public interface CloudServiceImpl {
        public boolean startCommand(Intent intent);
    }

    private static final String TAG = "CloudService";

    private CcdiClient mCcdiClient;
    private NetworkStateReceiver mNetworkStateReceiver;
    private AsyncUploadCompletionBroadcastReceiver mAsyncUploadCompletionReceiver = null;
    private PSNStatusReceiver mPsnStatusReceiver;
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
    /**
     * Holds start commands received while mCcdiClientReady is false; guarded by synchronizing on
     * the deque itself.
     */
    private Deque<QueueItem> mCommandQueue;
    private PinWorker mPinWorker = null;
    private Uploader mUploader = null;
    private int mAppType;
    /**
     * Read from the cloud_pc_device_id preference, where -1 means none is set. That value makes
     * onStartCommand drop commands for app types other than 3, and it leaves the network receiver
     * unregistered.
     */
    private long mCloudPCId;
    private Object mNetworkStateLocker = new Object();
    /**
     * Set on a drop in connectivity and cleared by isNetworkStateChanged, both under
     * mNetworkStateLocker so the read-and-clear is atomic.
     */
    private boolean mNetworkStateChanged = false;
    /**
     * Last connectivity state seen, seeded in onCreate so only real transitions trigger the pause
     * logic.
     */
    private boolean mIsOnline = false;
    /**
     * Set by the SDK init callback whatever its result code; until then onStartCommand queues
     * commands instead of running them.
     */
    private boolean mCcdiClientReady = false;

    private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            Log.v(TAG, "ccdiClient is init, result:" + result);
            // PinWorker is told the CCD is inited only on a zero result, yet queued commands are
            // released either way.
            if (result == 0 && null != mPinWorker) {
                mPinWorker.setCCDInited();
            }
            mCcdiClientReady = true;
            // Each queued command is posted to mHandler rather than run here. It then runs after
            // mCcdiClientReady is true, so onStartCommand dispatches it instead of queueing it
            // again.
            synchronized (mCommandQueue) {
                if (mCommandQueue.size() > 0) {
                    while (true) {
                        QueueItem item = mCommandQueue.poll();
                        if (null == item)
                            break;
                        mHandler.post(new CommandRunnable(item));
                    }
                }
            }
        }
    };

    private class CommandRunnable implements Runnable {
        private QueueItem mItem;

        public CommandRunnable(QueueItem item) {
            mItem = item;
        }

        @Override
        public void run() {
            // Replays the original intent, flags and start id; the START_STICKY return value is
            // discarded.
            onStartCommand(mItem.startIntent, mItem.startFlags, mItem.startId);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread
     * creating the service.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Every message, stop and PSN ones included, reaches the Uploader before the switch
            // below.
            mUploader.handleMessage(msg); //relay message to uploader
            switch (msg.what) {
                case MSG_STOP_SERVICE:
                    stopService();
                    break;
                // PSN created / deleted
                case 6300:
                case 6301:
                    // The message's own cloud PC id is ignored; the preference is reread and
                    // compared with the cached id. Example: cached 12 and preference now 15 pauses
                    // downloads and uploads and caches 15; a second broadcast with 15 then changes
                    // nothing.
                    long cloudPCId = GlobalPreferencesManager.getLong(CloudService.this,
                            "cloud_pc_device_id", -1);
                    L.i(TAG, "received MSG_PSN_CHANGE, mCloudPCId = " + mCloudPCId
                            + ", cloudPCId = " + cloudPCId);
                    if (mCloudPCId != cloudPCId) {
                        if (null != mPinWorker) {
                            mPinWorker.pausedAllDownload();
                        }
                        if (null != mUploader) {
                            Intent intent = new Intent();
                            // The Uploader is paused by handing it a synthetic command intent
                            // naming COMMAND_PAUSE_ALL.
                            intent.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", Uploader.COMMAND_PAUSE_ALL);
                            mUploader.startCommand(intent);
                        }
                        mCloudPCId = cloudPCId;
                    }
                    break;
                default:
                    break;
            }
        };
    };

    public void onCreate() {
        super.onCreate();
        mCcdiClient = new CcdiClient(this);
        try {
            mCcdiClient.initSDK(mOnSDKInitListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        mCommandQueue = new LinkedList<QueueItem>();
        // App type decides which workers exist and whether a missing cloud PC id blocks commands.
        mAppType = Sys.getAcerCloudAppType(getApplicationInfo());
        mCloudPCId = GlobalPreferencesManager.getLong(this, "cloud_pc_device_id",
                -1);
        NetworkUtility network = new NetworkUtility(this);
        // Seeds mIsOnline so the first connectivity broadcast only acts if the state really
        // differs.
        mIsOnline = network.isNetworkConnected();
        // Registration is skipped while mCloudPCId is -1, so this must come after the preference
        // read above.
        registerNetworkReceiver();
        if ((mAppType == 0) || (mAppType == 2)
            || (mAppType == 1)) {
            // Only app types 0, 1 and 2 get a PinWorker; otherwise mPinWorker stays null, and
            // every use checks for that.
            mPinWorker = new PinWorker(this, mCcdiClient, network, mAppType, mHandler, mCloudPCId);
        }
        // Unlike the PinWorker, the Uploader is created for every app type.
        mUploader = new Uploader(this, mCcdiClient, mAppType, mHandler, mCloudPCId);
        // PSN broadcasts are routed into mHandler, which relays to the workers, so both are
        // created before this registration.
        registerPSNStatusReceiver();
        registerAsyncUploadCompletionReceiver();
    }

    @Override
    public void onDestroy() {
        // The PSN and network receivers are unregistered before the SDK and workers are shut down,
        // so no broadcast reaches them mid-teardown.
        unregisterPSNStatusReceiver();
        unregisterNetworkReceiver();
        if (null != mCcdiClient) {
            try {
                mCcdiClient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (null != mPinWorker) {
            mPinWorker.destroyQueue();
        }
        // Interrupts each registered thread and empties the list, so hasThreadAlive afterwards
        // reports false.
        destroyThread();
        Log.i(TAG, "PinHandleService is terminated.");
        super.onDestroy();
        unregisterAsyncUploadCompletionReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand!");
        // app type 3 does not need a cloud PC
        if ((mAppType != 3) && (mCloudPCId == -1)) {
            L.e(TAG, "CloudPC id is invalid, skip command");
            // The command is neither run nor queued, and stopService still defers to any live
            // registered thread.
            stopService();
        } else {
            // Commands arriving before SDK init are stored with their flags and start id for
            // replay by the init callback.
            if (!mCcdiClientReady) {
                L.w(TAG, "CcdiClient is not ready.");
                QueueItem item = new QueueItem();
                item.startIntent = intent;
                item.startId = startId;
                item.startFlags = flags;
                synchronized (mCommandQueue) {
                    mCommandQueue.add(item);
                }
            } else {
                // Both components see every intent and each returns whether it is done; the
                // service stops only if both agree. Without a PinWorker its vote defaults to true.
                boolean stopServiceByUpload = mUploader.startCommand(intent);
                boolean stopServiceByPin = true;
                if (null != mPinWorker) {
                    stopServiceByPin = mPinWorker.startCommand(intent);
                }
                if (stopServiceByPin && stopServiceByUpload) {
                    stopService();
                }
            }
        }
        // START_STICKY is returned on every path, the skipped one included.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * While any registered thread is alive the request is dropped, not deferred; a later
     * MSG_STOP_SERVICE or start command must ask again.
     */
    public void stopService() {
        if (!hasThreadAlive()) {
            this.stopSelf();
        }
    }

    /**
     * Registered threads are what hold off stopService and what destroyThread interrupts; the list
     * is guarded by itself.
     */
    public void addThread(Thread t) {
        synchronized (mThreads) {
            mThreads.add(t);
        }
    }

    private void destroyThread() {
        synchronized (mThreads) {
            for (Thread curr : mThreads) {
                curr.interrupt();
            }
            mThreads.clear();
        }
    }

    public boolean hasThreadAlive() {
        synchronized (mThreads) {
            for (Thread curr : mThreads) {
                // Null entries are skipped, and the first live thread ends the scan.
                if (null != curr && curr.isAlive()) {
                    L.i(TAG, "detect a thread alive, thread = " + curr);
                    return true;
                }
            }
        }
        return false;
    }

    private class AsyncUploadCompletionBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
        }

    }

    private void registerAsyncUploadCompletionReceiver() {
        // The null check makes repeated registration a no-op; unregistering resets the field so
        // the pair can run again.
        if (null == mAsyncUploadCompletionReceiver) {
            mAsyncUploadCompletionReceiver = new AsyncUploadCompletionBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.ccd.action.ACTION_ASYNC_UPLOAD_COMPLETION");
            registerReceiver(mAsyncUploadCompletionReceiver, intentFilter);
        }
    }

    private void unregisterAsyncUploadCompletionReceiver() {
        if (null != mAsyncUploadCompletionReceiver) {
            unregisterReceiver(mAsyncUploadCompletionReceiver);
            mAsyncUploadCompletionReceiver = null;
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "Receiver intent is null");
                return;
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The extra is negated, so a missing EXTRA_NO_CONNECTIVITY counts as connected.
                boolean hasConnectivity = !intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                Log.w(TAG, "hasConnectivity = " + hasConnectivity);
                // Repeated broadcasts with an unchanged state only log.
                if (mIsOnline == hasConnectivity) {
                    L.i(TAG, "mIsOnline: " + mIsOnline
                            + ", hasConnectivity: " + hasConnectivity);
                } else {
                    mIsOnline = hasConnectivity;
                    // Only a switch to offline acts: it raises the changed flag and pauses all
                    // downloads and uploads. Coming back online just updates mIsOnline.
                    if (!hasConnectivity) {
                        networkStateChanged();
                        if (null != mPinWorker) {
                            mPinWorker.pausedAllDownload();
                        }
                        if (null != mUploader) {
                            Intent i = new Intent();
                            i.putExtra("com.galdador.mvplib.EXTRA_COMMAND_NAME", Uploader.COMMAND_PAUSE_ALL);
                            mUploader.startCommand(i);
                        }
                    }
                }
            }
        }
    }

    private void registerNetworkReceiver() {
        // Connectivity is not tracked without a cloud PC id.
        if (mCloudPCId != -1) {
            if (null == mNetworkStateReceiver) {
                mNetworkStateReceiver = new NetworkStateReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(mNetworkStateReceiver, intentFilter);
            }
        }
    }

    private void unregisterNetworkReceiver() {
        if (null != mNetworkStateReceiver) {
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
    }

    private void registerPSNStatusReceiver() {
        if (null == mPsnStatusReceiver) {
            mPsnStatusReceiver = new PSNStatusReceiver();
            mPsnStatusReceiver.setHandler(mHandler);
            registerReceiver(mPsnStatusReceiver, mPsnStatusReceiver.getIntentFilter());
        }
    }

    private void unregisterPSNStatusReceiver() {
        if (null != mPsnStatusReceiver) {
            unregisterReceiver(mPsnStatusReceiver);
            mPsnStatusReceiver = null;
        }
    }

    /**
     * Read-and-clear: returns true once after a drop in connectivity, then false until the next
     * drop. Example: the network drops, the first call returns true and a second call returns
     * false.
     */
    public boolean isNetworkStateChanged() {
        synchronized (mNetworkStateLocker) {
            boolean state = mNetworkStateChanged;
            mNetworkStateChanged = false;
            return state;
        }

    }

    @Deprecated
    private void toastOfflineMessage() {
        String topPackageName = Sys.getTopPackageName(this);
        if (topPackageName.equals(getApplicationInfo().packageName)) {
            Toast toast = Toast.makeText(this, R.string.toast_internet_lost, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void networkStateChanged() {
        synchronized (mNetworkStateLocker) {
            mNetworkStateChanged = true;
        }
    }

    /**
     * Snapshot of one onStartCommand call, kept so it can be replayed unchanged.
     */
    private class QueueItem {
        private Intent startIntent = null;
        private int startFlags = 0;
        private int startId = 0;
    }
}
