/*
 * Shows the pending upload queue as a list, lets the user retry or cancel single items or stop
 * them all, and mirrors UploadService broadcasts onto the rows. Each onResume starts a background
 * thread that reads every "upload_queue" row from the content provider and posts the resulting
 * list to mHandler. On the main thread, mHandler replaces the contents of mUploadingItemList and
 * refreshes the adapter, the empty view and the stop-all menu item. UploadActionReceiver is
 * registered in onCreate and unregistered in onDestroy; it changes items in place, matching them
 * by object id, drive id or local path. User actions are sent to UploadService as intents carrying
 * EXTRA_ACTION and EXTRA_OBJECT_ID, and the list is updated at once rather than after a broadcast.
 * CcdiClient is created in onStart and torn down in onDestroy; its event queue is used only to
 * close the screen on logout.
 */
package com.galdador.remotefiles.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.adapter.QueueAdapter;
import com.galdador.remotefiles.service.UploadService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import com.galdador.remotefiles.utility.UploadItem;
import com.galdador.remotefiles.utility.Utils;

import belvolia.protobuf.RpcLayerException;

import java.util.ArrayList;

public class UploadQueueActivity extends PasscodeBaseActivity {
    /**
     * Message code the loader thread uses to hand its finished list to mHandler; msg.obj carries
     * an ArrayList<UploadItem>.
     */
    private static final int MESSAGE_GET_DATA_FROM_DB_COMPLETE = 0x01;

    private final String TAG = "UploadQueueActivity";

    /**
     * Holds a reference to mUploadingItemList, so every change to that list must be followed by a
     * notify or invalidate before the rows show it.
     */
    private QueueAdapter mUploadQueueAdapter = null;

    private UploadActionReceiver mUploadActionReceiver = null;

    /**
     * Backing list of the adapter, assigned once in onCreate. Later reloads clear and refill it
     * instead of reassigning it, so the adapter keeps seeing the same object.
     */
    private ArrayList<UploadItem> mUploadingItemList = null;

    private Activity mActivity = null;

    /**
     * Created in onStart only while null, and set back to null by deinitSdk once teardown
     * succeeds.
     */
    private CcdiClient mCcdiClient;

    private ListView mListView = null;

    /**
     * Shown when the list is empty and hidden otherwise; see setNoItemAndStopAllVisibility.
     */
    private RelativeLayout mNoItemView = null;

    private ToolBarController mToolBarController = null;

    private QuickActionPopupWindow mActionWindow = null;

    /**
     * The most recent loader thread. Starting a new load interrupts the previous one if it is
     * still alive.
     */
    private Thread mGetUploadQueueFromDBThread = null;

    /**
     * Set in onCreateOptionsMenu and null before that, so setStopAllVisibility does nothing until
     * the menu exists.
     */
    private Menu mMenu = null;

    /**
     * Wanted visibility of the stop-all item. onCreateOptionsMenu reads it when the menu is built.
     */
    private boolean mShowStopAll = false;

    /**
     * Created once in initToolBarItems; its id is the drawable resource id that mOnToolBarClick
     * switches on.
     */
    ToolBarItem mToolBarItemRetry = null;

    ToolBarItem mToolBarItemCancel = null;

    /**
     * Handles taps in the per-row toolbar that opens below a row; pos is the row index. An index
     * outside the current list is ignored, because the list can change after the toolbar opens.
     */
    private final ToolBarController.OnToolBarClickListener mOnToolBarClick = new ToolBarController.OnToolBarClickListener() {
        @Override
        public void onClick(View view, int id, int pos) {
            if (pos >= mUploadingItemList.size() || pos < 0)
                return;

            // The toolbar is closed before the row at pos may be removed, so it does not stay open
            // under whichever row takes that position next.
            mToolBarController.closeToolBar(mListView);
            switch (id) {
                case R.drawable.ic_cancel:
                    removeUploadItem(pos);
                    break;
                case R.drawable.ic_retry:
                    uploadItem(pos);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Result of initSDK from onStart. Status 0 creates the event queue, -8 shows the
     * storage-permission dialog, and any other status is only logged.
     */
    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int status) {
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + status);
            if (status == 0) {
                // The event queue is created on a new thread. Its failures are logged, and the
                // screen keeps working without the event callbacks.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            mCcdiClient.createEventQueue(mOnCcdiClientEventCallbackListener);
                        } catch (RpcLayerException e) {
                            Log.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                        } catch (AcerCloudIllegalArgumentException e) {
                            Log.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                        } catch (AcerCloudIllegalStateException e) {
                            Log.e(TAG, "mCcdiClient.createEventQueue with error: " + e.toString());
                        }
                    }
                }.start();
            } else if (status == -8) {
                RemoteFilesMainActivity.showStoragePermissionDeniedDialog(UploadQueueActivity.this);
            }
        }
    };

    /**
     * onUserSessionChange is the only callback with a body; every other event is ignored here.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient
            .OnEventCallbackListener() {
        @Override
        public void onCloudFilesContentChange() throws RemoteException {

        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int driveId, int status) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long dirIdBitMask, int status) throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long dirId, int type, int session) throws
                RemoteException {

        }

        @Override
        public void onDeviceStatusChange(long driveIdBitMask, int status) throws RemoteException {

        }

        @Override
        public void onDeviceConnectionChange(long dirId, int type, int Session) throws
                RemoteException {
        }

        @Override
        public void onUserSessionChange(UserSession userSession) throws RemoteException {
            // A logout closes this screen.
            if (userSession.getReason() == UserSession.REASON_LOGOUT) {
                UploadQueueActivity.this.finish();
            }
        }

        @Override
        public void onFindSdkUpdate(int reqType) throws RemoteException {
        }

        @Override
        public void onAppUpgradeStatusChange(String name) throws RemoteException {
        }

        @Override
        public void onSsoFailed(int attempt) throws RemoteException {

        }

        @Override
        public void onReceiveEndpointMessage(String message) throws RemoteException{

        }

        @Override
        public void onRouteTypeChange(long dirId, int type) throws RemoteException {

        }

    };

    /**
     * Handles items of the quick-action popup; the ids are string resource ids. The popup is
     * dismissed before the position check, so it closes even when pos is out of range.
     */
    private final QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new
            QuickActionPopupWindow.OnQuickItemClickListener() {
                @Override
                public void onClick(View v, int id, int pos) {
                    if (mActionWindow != null)
                        mActionWindow.dismiss();

                    if (pos >= mUploadingItemList.size() || pos < 0)
                        return;

                    switch (id) {
                        case R.string.menu_text_remove:
                            removeUploadItem(pos);
                            break;
                        case R.string.menu_text_upload_again:
                            uploadItem(pos);
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Stop button inside a row. The adapter stores the row position as the view's tag, and that
     * item is cancelled at once without a confirmation dialog.
     */
    private View.OnClickListener mStopOneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            removeUploadItem(pos);
        }
    };

    /**
     * Warning icon of a row. Its tag is the row layout, and the layout's own tag is the row
     * position. Each tap rebuilds the toolbar actions from the item's current status.
     */
    private View.OnClickListener mWarningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinearLayout layout = (LinearLayout) v.getTag();
            if (layout == null) {
                return;
            }

            int pos = (Integer) layout.getTag();
            if ((pos < 0) || (pos >= mUploadingItemList.size())) {
                return;
            }
            mToolBarController.removeAllActionItem();
            UploadItem uploadItem = mUploadingItemList.get(pos);
            int status = uploadItem.mStatus;
            // Retry is offered only when the status is neither STATUS_FAILED_OFFLINE nor
            // STATUS_FAILED_UNLINK; cancel is always offered.
            if (status != Def.STATUS_FAILED_UNLINK && status != Def.STATUS_FAILED_OFFLINE) {
                mToolBarController.addActionItem(mToolBarItemRetry);
            }
            mToolBarController.addActionItem(mToolBarItemCancel);
            // The toolbar works as a toggle. If it is open at row 2, tapping row 2 only closes it;
            // tapping row 4 closes row 2's toolbar and opens one at row 4.
            int curPos = mToolBarController.getToolBarPos();
            mToolBarController.closeToolBar(mListView);
            if (curPos != pos) {
                mToolBarController.createActionList(layout, pos);
                mToolBarController.expandToolBar(pos, layout, mListView);
            }
        }
    };

    /**
     * The client is created only while null, so a stop and restart does not initialise the SDK
     * again. The init result arrives later through mOnCcdiClientInitListener.
     */
    @Override
    protected void onStart() {
        if (null == mCcdiClient) {
            try {
                mCcdiClient = new CcdiClient(getApplicationContext());
                mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
            }
        }

        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every item, handled or not, is passed on to super at the end.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // Def.MENU_STOP_ALL is the stop-all item added in onCreateOptionsMenu. The dialog
            // appears only while the queue has items.
            case Def.MENU_STOP_ALL:
                if (mUploadingItemList.size() > 0) {
                    QuestionDialog dialog = new QuestionDialog(mActivity);
                    dialog.setDialogTitle(R.string.cancel_uploading);
                    dialog.setDialogMessage(R.string.cancel_all_upload);
                    dialog.setDialogNegativeButtonText(R.string.no);
                    dialog.setDialogPositiveButtonText(R.string.yes);

                    dialog.setPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirming sends a single cancel-all intent, starts a background
                            // cleanup of the whole SAF cache folder and closes the screen without
                            // waiting for either.
                            Intent intent = new Intent(mActivity, UploadService.class);
                            intent.setAction("com.galdador.remotefiles.uploadservice");
                            // ACTION_CANCEL_ALL_UPLOAD applies to the whole queue; the cached SAF
                            // copies are then removed in the background.
                            intent.putExtra("EXTRA_ACTION", UploadService.ACTION_CANCEL_ALL_UPLOAD);
                            startService(intent);

                            // The task deletes the folder only when Utils returns a cache root; a
                            // null root skips the deletion.
                            new AsyncTask<Object, Object, Object>() {
                                @Override
                                protected Object doInBackground(Object... objects) {
                                    // start background
                                    String rootPathForSAFUpload = Utils.getCachePathForSAFUpload(
                                            mActivity);
                                    if (rootPathForSAFUpload != null) {
                                        Utils.deleteFolder(rootPathForSAFUpload);
                                    }
                                    return null;
                                }
                            }.execute();

                            // The screen closes right after the cancel-all is sent. The cleanup
                            // task is not cancelled by this and runs on by itself.
                            finish();
                        }
                    });

                    dialog.show();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the toolbar controller and its items exist before the adapter, which
        // receives the controller. The list exists before both the adapter and the receiver use
        // it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.queue_main);
        mActivity = this;
        mNoItemView = (RelativeLayout) findViewById(R.id.lay_no_queue_item);
        mToolBarController = new ToolBarController(this);
        initToolBarItems();

        mUploadingItemList = new ArrayList<UploadItem>();
        mUploadQueueAdapter = new QueueAdapter(mActivity, mUploadingItemList, mStopOneClickListener,
                mWarningClickListener, QueueAdapter.QUEUE_TYPE_UPLOAD, mToolBarController);

        mListView = (ListView) findViewById(R.id.id_upload_queue_listView);
        mListView.setAdapter(mUploadQueueAdapter);

        // Registered here and removed in onDestroy, so broadcasts keep updating the list while the
        // screen is paused.
        registerUploadActionReceiver();

        // init action bar
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.upload_queue);

        // The home icon is looked up first by the framework id and then by the app's own id.
        // Padding is set only if one of them is found.
        ImageView imageView = (ImageView) findViewById(android.R.id.home);
        if (imageView == null) {
            imageView = (ImageView) findViewById(R.id.home);
        }
        if (imageView != null) {
            imageView.setPadding(0, 0, (int) getResources().getDimension(R.dimen.title_padding_left), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so setStopAllVisibility can check the item later.
        mMenu = menu;
        MenuItem item = mMenu.findItem(Def.MENU_STOP_ALL);
        if (item == null) {
            // The item is added only when the menu lacks it, using mShowStopAll as it is at that
            // moment. setStopAllVisibility calls supportInvalidateOptionsMenu so this method runs
            // again.
            MenuItemCompat.setShowAsAction(menu.add(0, Def.MENU_STOP_ALL, 0, R.string.stop_all)
                    .setIcon(R.drawable.ic_cancelall)
                    .setVisible(mShowStopAll), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: SDK and event queue first, then the list is cleared. Next a live loader
        // thread is interrupted so it skips its final post. The receiver is unregistered last.
        super.onDestroy();

        deinitSdk();

        if (mUploadingItemList != null) {
            mUploadingItemList.clear();
        }

        if (mGetUploadQueueFromDBThread != null && mGetUploadQueueFromDBThread.isAlive()) {
            mGetUploadQueueFromDBThread.interrupt();
        }

        unregisterUploadActionReceiver();
    }

    @Override
    protected void onResume() {
        // A signed-out user closes the screen. Otherwise the queue is reloaded on every resume, so
        // changes made while the screen was away appear.
        super.onResume();

        if (!Sys.isSignedInAcerCloud(this)) {
            finish();
        } else {
            getUploadQueueFromDB();
        }
    }

    /**
     * mCcdiClient is set to null only after both the event-queue teardown and deInitSDK return
     * without an exception. A failure is printed and leaves the client in place.
     */
    private void deinitSdk() {
        if (mCcdiClient != null) {
            try {
                mCcdiClient.destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
                mCcdiClient.deInitSDK();
                mCcdiClient = null;
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            } catch (RpcLayerException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears any earlier actions and attaches mOnToolBarClick. Each toolbar item is built only
     * once, so later calls reuse the existing objects.
     */
    private void initToolBarItems() {
        if (mToolBarController != null) {
            mToolBarController.removeAllActionItem();
            mToolBarController.setOnClickListener(mOnToolBarClick);
            Resources resource = getResources();

            if (mToolBarItemRetry == null) {
                int id = R.drawable.ic_retry;
                mToolBarItemRetry = new ToolBarItem(resource.getDrawable(id));
                mToolBarItemRetry.setId(id);
            }

            if (mToolBarItemCancel == null) {
                int id = R.drawable.ic_cancel;
                mToolBarItemCancel = new ToolBarItem(resource.getDrawable(id));
                mToolBarItemCancel.setId(id);
            }
        }
    }

    /**
     * Asks UploadService to run this object id again with ACTION_RESUME_UPLOAD.
     */
    private void uploadItem(int pos) {
        // Callers check pos against the list size before this call.
        UploadItem item = mUploadingItemList.get(pos);

        Intent intent = new Intent(mActivity, UploadService.class);
        intent.setAction("com.galdador.remotefiles.uploadservice");
        intent.putExtra("EXTRA_ACTION", UploadService.ACTION_RESUME_UPLOAD);
        intent.putExtra("EXTRA_OBJECT_ID", item.mObjectId);
        startService(intent);

        // Shows the row as STATUS_PAUSED straight away, without waiting for the service to
        // broadcast.
        item.mStatus = Def.STATUS_PAUSED;
        mListView.invalidateViews();
    }

    /**
     * Asks UploadService to drop this object id with ACTION_CANCEL_UPLOAD, then updates the list and
     * deletes any cached SAF copy.
     */
    private void removeUploadItem(int pos) {
        // The item is read before it leaves the list. The background task receives it as
        // objects[0], so it still has the item's path and title after the removal.
        UploadItem item = mUploadingItemList.get(pos);

        Intent intent = new Intent(mActivity, UploadService.class);
        intent.setAction("com.galdador.remotefiles.uploadservice");
        intent.putExtra("EXTRA_ACTION", UploadService.ACTION_CANCEL_UPLOAD);
        intent.putExtra("EXTRA_OBJECT_ID", item.mObjectId);
        startService(intent);

        // The row is removed at once, without waiting for any broadcast from the service.
        mUploadingItemList.remove(pos);
        mUploadQueueAdapter.notifyDataSetChanged();
        setNoItemAndStopAllVisibility();

        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                // start background
                UploadItem uploadItem = (UploadItem) objects[0];
                String rootPathForSAFUpload = Utils.getCachePathForSAFUpload(mActivity);
                String uploadFilePath = uploadItem.mLocalPath;
                // The file path is built from the directory and the title. For example, "dir" with
                // "a.txt" gives "dir/a.txt", and "dir/" with "a.txt" gives the same path.
                if (!uploadFilePath.endsWith("/")) {
                    uploadFilePath += "/" + uploadItem.mTitle;
                } else {
                    uploadFilePath += uploadItem.mTitle;
                }
                // Only files under the SAF upload cache root are deleted. A queued file anywhere
                // else is left on disk.
                if (rootPathForSAFUpload != null && uploadFilePath != null
                        && uploadFilePath.startsWith(rootPathForSAFUpload)) {
                    Utils.deleteFile(uploadFilePath);
                }
                return null;
            }
        }.execute(item);
    }

    /**
     * An interrupted loader stops at its next row check and skips its final post after closing the
     * cursor. The newer load started here then decides what the list shows.
     */
    private void getUploadQueueFromDB() {
        if (mGetUploadQueueFromDBThread != null && mGetUploadQueueFromDBThread.isAlive()) {
            mGetUploadQueueFromDBThread.interrupt();
        }

        mGetUploadQueueFromDBThread = new GetUploadQueueFromDBThread();
        mGetUploadQueueFromDBThread.start();
    }

    /**
     * A null selection returns every upload_queue row, and no sort order is passed, so the rows
     * come in the order the provider returns them.
     */
    private Cursor queryUploadQueue(String selectedSql) {
        Uri queryUri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "upload_queue");
        return this.getContentResolver().query(queryUri, Def.UploadQueueProjection,
                selectedSql, null, null);
    }

    /**
     * Reads the queue on a background thread. interrupt() also sets a private flag, which is what
     * this class's isInterrupted() returns. Once interrupt is called the flag stays true.
     */
    private class GetUploadQueueFromDBThread extends Thread {
        private boolean mIsInterrupted = false;

        @Override
        public void interrupt() {
            mIsInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mIsInterrupted;
        }

        @Override
        public void run() {
            // Get Queue item from DB
            ArrayList<UploadItem> uploadingItemList = new ArrayList<UploadItem>();

            // A null cursor posts an empty list, which clears the rows shown on screen.
            Cursor cursor = queryUploadQueue(null);
            if (cursor == null) {
                Message message = mHandler.obtainMessage(MESSAGE_GET_DATA_FROM_DB_COMPLETE,
                        uploadingItemList);
                mHandler.sendMessage(message);
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        if (isInterrupted()) {
                            break;
                        }
                        UploadItem uploadingFile = new UploadItem();
                        // Columns are read by the ordinal of the RemoteFilesCloudMediaColumnsIdx
                        // enum. The order of Def.UploadQueueProjection must therefore match that
                        // enum's order.
                        uploadingFile.mId = cursor.getLong(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.ID_IDX.ordinal());
                        uploadingFile.mObjectId = cursor.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.OBJECT_ID_IDX.ordinal());
                        uploadingFile.mTitle = cursor.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.FILE_NAME_IDX.ordinal());
                        uploadingFile.mLocalPath = cursor.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.CUR_DIR_IDX.ordinal());
                        uploadingFile.mFileSize = cursor.getInt(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.SIZE_IDX.ordinal());
                        uploadingFile.mStatus = cursor.getInt(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.STATUS_IDX.ordinal());
                        uploadingFile.mSource = cursor.getInt(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.DATA_SOURCE_IDX.ordinal());
                        uploadingFile.mDriveId = cursor.getLong(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.DEVICE_ID_IDX.ordinal());
                        uploadingFile.mDate = cursor.getLong(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.DATE_LOCAL_IDX.ordinal());
                        uploadingFile.mDriveName = cursor.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.DEVICE_NAME_IDX.ordinal());
                        uploadingFile.mDestPath = cursor.getString(CloudMediaManager.RemoteFilesCloudMediaTable.RemoteFilesCloudMediaColumnsIdx.OPER_PATH_IDX.ordinal());

                        // Progress starts at -1 percent and 0 bytes. It stays so until
                        // ACTION_UPLOAD_START or ACTION_UPLOAD_PROGRESS for this object id calls
                        // updateProgress.
                        uploadingFile.mPercentage = -1;
                        uploadingFile.mUploadSize = 0;
                        uploadingItemList.add(uploadingFile);

                        Log.i(TAG, "uploading item found, name = " +
                                uploadingFile.mTitle + ", status = " + uploadingFile.mStatus +
                                ", uploadDriveId = " + uploadingFile.mDriveId);

                    } while (cursor.moveToNext());
                }

                // The cursor is closed whether the loop ran to the end or stopped on interruption.
                cursor.close();

                if (!isInterrupted()) {
                    Message message = mHandler.obtainMessage(MESSAGE_GET_DATA_FROM_DB_COMPLETE,
                            uploadingItemList);
                    mHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Created on the thread that builds the activity, so messages from the loader thread are
     * handled on that thread. That is the same thread that runs the receiver and the click
     * listeners.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_GET_DATA_FROM_DB_COMPLETE:
                    // The list is cleared and refilled rather than replaced, so the adapter's
                    // reference stays valid. Any changes made in place since the load began are
                    // overwritten.
                    mUploadingItemList.clear();
                    @SuppressWarnings("unchecked")
                    ArrayList<UploadItem> uploadingItemList = (ArrayList<UploadItem>) msg.obj;
                    mUploadingItemList.addAll(uploadingItemList);
                    mUploadQueueAdapter.notifyDataSetChanged();
                    setNoItemAndStopAllVisibility();
                    break;
                default:
                    break;
            }
        }
    };

    private void setNoItemAndStopAllVisibility() {
        // A null or empty list shows the empty view and asks for the stop-all item to be hidden.
        if (mUploadingItemList != null && mUploadingItemList.size() > 0) {
            mNoItemView.setVisibility(View.GONE);
            mShowStopAll = true;
        } else {
            mNoItemView.setVisibility(View.VISIBLE);
            mShowStopAll = false;
        }

        setStopAllVisibility();
    }

    private void setStopAllVisibility() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(Def.MENU_STOP_ALL);
            // The menu is rebuilt only when the item's visibility differs from mShowStopAll. If
            // the item is not found, nothing changes.
            if (item != null && item.isVisible() != mShowStopAll) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Linear search that returns the first index whose mObjectId equals objectId, or -1 when none
     * does.
     */
    private int getUploadIndex(String objectId) {
        int uploadIndex = -1;
        for (int i = 0; i < mUploadingItemList.size(); i++) {
            UploadItem uploadItem = mUploadingItemList.get(i);
            if (uploadItem.mObjectId.equals(objectId)) {
                uploadIndex = i;
                break;
            }
        }
        return uploadIndex;
    }

    /**
     * path is not used; items are matched only by objectId. A match sets STATUS_RUNNING and the
     * new progress.
     */
    private void updateProgress(String path, int percentage, long uploadSize, String objectId) {
        final int uploadIndex = getUploadIndex(objectId);
        if (uploadIndex == -1) {
            Log.e(TAG, "Can't find upload item in mUploadingItemList with objectId = " + objectId);
        } else {
            UploadItem uploadItem = mUploadingItemList.get(uploadIndex);
            // Items with STATUS_FAILED_UNLINK or STATUS_FAILED_PATH_NOT_FOUND ignore progress, so a
            // late progress broadcast cannot switch them back to STATUS_RUNNING.
            if (uploadItem.mStatus == Def.STATUS_FAILED_UNLINK || uploadItem.mStatus == Def.STATUS_FAILED_PATH_NOT_FOUND) {
                return;
            }
            // Any other status, including STATUS_FAILED or STATUS_PAUSED, becomes STATUS_RUNNING
            // on the first progress broadcast for the item.
            uploadItem.mPercentage = percentage;
            uploadItem.mUploadSize = uploadSize;
            uploadItem.mStatus = Def.STATUS_RUNNING;
            mUploadingItemList.set(uploadIndex, uploadItem);
            // The list size does not change here, so redrawing the visible rows is enough and the
            // adapter is not notified.
            mListView.invalidateViews();
        }
    }

    /**
     * Registered only once while mUploadActionReceiver is null. The action strings must match the
     * ones onReceive compares against.
     */
    private void registerUploadActionReceiver() {
        if (null == mUploadActionReceiver) {
            mUploadActionReceiver = new UploadActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_UPLOAD_START");
            filter.addAction("ACTION_UPLOAD_PROGRESS");
            filter.addAction("ACTION_UPLOAD_COMPLETE");
            filter.addAction("ACTION_UPLOAD_RELOAD");
            filter.addAction("ACTION_UPLOAD_DEVICE_FAIL");
            filter.addAction("ACTION_UPLOAD_RESUME_DEVICE");
            filter.addAction("ACTION_UPLOAD_LOCAL_PATH_FAIL");
            filter.addAction("ACTION_UPLOAD_RESUME_ALL");
            registerReceiver(mUploadActionReceiver, filter);
        }
    }

    /**
     * The null check and reset make a second call a no-op. Unregistering twice would otherwise
     * throw.
     */
    private void unregisterUploadActionReceiver() {
        if (null != mUploadActionReceiver) {
            unregisterReceiver(mUploadActionReceiver);
            mUploadActionReceiver = null;
        }
    }


    /**
     * Receives the broadcasts registered in registerUploadActionReceiver. Without a Handler
     * argument, onReceive runs on the main thread, so it changes mUploadingItemList on the same
     * thread as mHandler.
     */
    private class UploadActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("ACTION_UPLOAD_START")) {
                        String path = intent.getStringExtra("EXTRA_UPLOAD_FILE_PATH");
                        String objectId = intent.getStringExtra("EXTRA_UPLOAD_OBJECT_ID");
                        Log.i(TAG, "Receive ACTION_UPLOAD_START, upload path = " + path
                                + ", objectId = " + objectId);
                        // A start is treated as progress 0 of 0 bytes, which sets the item to
                        // STATUS_RUNNING unless it is in one of the failure states that
                        // updateProgress skips.
                        updateProgress(path, 0, 0, objectId);
                    } else if (action.equals("ACTION_UPLOAD_PROGRESS")) {
                        String path = intent.getStringExtra("EXTRA_UPLOAD_FILE_PATH");
                        String objectId = intent.getStringExtra("EXTRA_UPLOAD_OBJECT_ID");
                        int percentage = intent.getIntExtra("EXTRA_UPLOAD_PERCENT", 0);
                        long transferredSize = intent.getLongExtra("EXTRA_UPLOAD_TRANSFERRED_SIZE", 0);
                        Log.i(TAG, "Receive ACTION_UPLOAD_PROGRESS, percent = " + percentage
                                + ", path = " + path + ", objectId = " + objectId);
                        updateProgress(path, percentage, transferredSize, objectId);
                    } else if (action.equals("ACTION_UPLOAD_COMPLETE")) {
                        String path = intent.getStringExtra("EXTRA_UPLOAD_FILE_PATH");
                        String objectId = intent.getStringExtra("EXTRA_UPLOAD_OBJECT_ID");
                        boolean success = intent.getBooleanExtra("EXTRA_UPLOAD_RESULT", false);
                        long uploadDriveId = intent.getLongExtra("EXTRA_UPLOAD_DRIVE_ID", -1L);
                        Log.i(TAG, "Receive ACTION_UPLOAD_COMPLETE, success = " + success
                                + ", path = " + path + ", uploadDriveId = " + uploadDriveId
                                + ", objectId = " + objectId);

                        // A completion for an object id not in the list is only logged, for
                        // example after the user removed that row.
                        int uploadIndex = getUploadIndex(objectId);
                        if (uploadIndex == -1) {
                            Log.e(TAG, "Can't find upload item in mUploadingItemList with objectId "
                                    + "= " + objectId);
                        } else {
                            // Success removes the row. Failure keeps it with STATUS_FAILED, so it
                            // can still be retried or removed.
                            if (success) {
                                mUploadingItemList.remove(uploadIndex);
                            } else {
                                UploadItem uploadItem = mUploadingItemList.get(uploadIndex);
                                uploadItem.mStatus = Def.STATUS_FAILED;
                                mUploadingItemList.set(uploadIndex, uploadItem);
                            }
                            // The adapter is notified here, because on success the list size
                            // changes.
                            mUploadQueueAdapter.notifyDataSetChanged();
                            setNoItemAndStopAllVisibility();
                        }
                    } else if (action.equals("ACTION_UPLOAD_RELOAD")) {
                        Log.i(TAG, "Receive ACTION_UPLOAD_RELOAD");
                        // Starts a full reload from the provider, which replaces every in-memory
                        // status once it is done.
                        getUploadQueueFromDB();
                    } else if (action.equals("ACTION_UPLOAD_DEVICE_FAIL")) {
                        long uploadDriveId = intent.getLongExtra("EXTRA_UPLOAD_DRIVE_ID", -1L);
                        // Every item on the given drive takes the reported state, which defaults
                        // to STATUS_FAILED. Nothing changes when the state is -1 or the drive id
                        // is missing.
                        int state = intent.getIntExtra("EXTRA_UPLOAD_FAIL_STATE", Def.STATUS_FAILED);
                        Log.i(TAG, "Receive ACTION_UPLOAD_DEVICE_FAIL driveId = "
                                + uploadDriveId + ", state = " + state);
                        // With this check, a broadcast that lacks EXTRA_UPLOAD_DRIVE_ID leaves
                        // every item unchanged.
                        if (state != -1 && uploadDriveId != -1L) {
                            for (UploadItem uploadItem : mUploadingItemList) {
                                if (uploadItem.mDriveId == uploadDriveId) {
                                    uploadItem.mStatus = state;
                                }
                            }
                            // All visible rows are redrawn, even when no item matched the drive
                            // id.
                            mListView.invalidateViews();
                        }
                    } else if (action.equals("ACTION_UPLOAD_RESUME_DEVICE")) {
                        long uploadDriveId = intent.getLongExtra("EXTRA_UPLOAD_DRIVE_ID", -1L);
                        Log.i(TAG, "Receive ACTION_UPLOAD_RESUME_DEVICE driveId = "
                                + uploadDriveId);
                        // Only items on this drive with STATUS_FAILED_OFFLINE or
                        // STATUS_FAILED_UNLINK return to STATUS_PAUSED; others keep their status.
                        if (uploadDriveId != -1L) {
                            for (UploadItem uploadItem : mUploadingItemList) {
                                if ((uploadItem.mDriveId == uploadDriveId)
                                        && (uploadItem.mStatus == Def.STATUS_FAILED_OFFLINE
                                        || uploadItem.mStatus == Def.STATUS_FAILED_UNLINK)) {
                                    uploadItem.mStatus = Def.STATUS_PAUSED;
                                }
                            }
                            mListView.invalidateViews();
                        }
                    } else if (action.equals("ACTION_UPLOAD_LOCAL_PATH_FAIL")) {
                        String path = intent.getStringExtra("EXTRA_UPLOAD_FILE_PATH");
                        int state = intent.getIntExtra("EXTRA_UPLOAD_FAIL_STATE", Def.STATUS_FAILED_PATH_NOT_FOUND);
                        Log.i(TAG, "Receive ACTION_UPLOAD_LOCAL_PATH_FAIL path = " + path);
                        // Items whose local path starts with the given path take the failure
                        // state, which defaults to STATUS_FAILED_PATH_NOT_FOUND. An empty path is
                        // ignored, since it would match every item.
                        if (path != null && !path.equals("")) {
                            for (UploadItem uploadItem : mUploadingItemList) {
                                if (uploadItem.mLocalPath.startsWith(path)) {
                                    uploadItem.mStatus = state;
                                }
                            }
                            mListView.invalidateViews();
                        }
                    } else if (action.equals("ACTION_UPLOAD_RESUME_ALL")) {
                        Log.i(TAG, "Receive ACTION_UPLOAD_RESUME_ALL");
                        // Items with STATUS_FAILED_OFFLINE, STATUS_FAILED_UNLINK or
                        // STATUS_FAILED_PATH_NOT_FOUND keep their status; every other item is set
                        // to STATUS_PAUSED.
                        for (UploadItem uploadItem : mUploadingItemList) {
                            if (uploadItem.mStatus != Def.STATUS_FAILED_OFFLINE
                                    && uploadItem.mStatus != Def.STATUS_FAILED_UNLINK
                                    && uploadItem.mStatus != Def.STATUS_FAILED_PATH_NOT_FOUND) {
                                uploadItem.mStatus = Def.STATUS_PAUSED;
                            }
                        }
                        mListView.invalidateViews();
                    }
                }
            }
        }
    }
}
