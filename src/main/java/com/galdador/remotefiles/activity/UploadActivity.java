/*
 * Lets the user choose a remote device and folder, then either starts UploadService for the
 * selected local files or, in move and remote-picker modes, returns the chosen path as the
 * activity result. onStart reads the launch intent and takes files from a prepared map or from a
 * share intent. Shared content that cannot be read in place is first copied to a local file on
 * SaveIntentFileThread. SDK callbacks, helper results and the wake-up task all report through
 * mHandler on the main thread. The last device and folder chain are kept in shared preferences so
 * a later launch can reopen them.
 */
package com.galdador.remotefiles.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.ioac.CloudPCWakeUpTask;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.frag.UploadRemoteDeviceFrag;
import com.galdador.remotefiles.service.UploadService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.DeviceConnStateMonitor;
import com.galdador.remotefiles.utility.InputTextDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.Utils;

import belvolia.protobuf.RpcLayerException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class UploadActivity extends PasscodeBaseActivity {
    private final String             TAG                                = "UploadActivity";
    private Context                  mContext                           = null;
    private NetworkUtility           mNetworkUtility;
    private CcdiClient               mCcdiClient;
    private RemoteFileAccess         mRemoteFileAccess                  = null;
    private UploadRemoteDeviceFrag   mRemoteDeviceFrag                  = null;
    private SharedPreferences        mSharedPreferences                 = null;
    private RemoteDataManager        mRemoteDataManager                 = null;
    /**
     * Files chosen for upload, keyed by FileInfo.hashCode(), so a new item with an equal hash
     * replaces the earlier one. It is filled from the key_upload_files_map extra, from parsed
     * share URIs or from a saved share copy, and read by upload(), the cancel listener and the
     * eject receiver.
     */
    private HashMap<Integer, FileInfo> mMultiSelectItemMap              = new HashMap<>();
    /**
     * Chosen destination device. getUploadDeviceInfo takes its first value, and upload() sends
     * nothing while the map is empty. The enter-directory handler clears it and puts back only the
     * saved device.
     */
    private HashMap<Integer, FileInfo> mMultiSelectDeviceMap            = new HashMap<>();
    private View                     mCancelBtn                         = null;
    private View                     mActionBtn                         = null;
    private ImageView                mLoadingProgress                   = null;
    /**
     * Wake-up task for sleeping devices, rebuilt in onStart whenever a new mCcdiClient is created.
     * Its timer is checked by the state-change handler, and its outcome arrives as handler
     * messages 6001 and 6002.
     */
    private CloudPCWakeUpTask        mIoac                              = null;
    /**
     * Built in onCreate around mHandler and fed the drive connection events that mHandler
     * receives.
     */
    private DeviceConnStateMonitor   mDeviceConnStateMonitor            = null;

    private Dialog                   mOneButtonDialog                   = null;

    private MediaChangeReceiver      mMediaChangeReceiver               = null;
    private NetworkConnStateChangeReceiver mNetworkConnStateChangeReceiver    = null;
    /**
     * Stays 0 until a share yields a readable file or a background save is started, then becomes
     * 1. While it is 1, onStart does not parse the share again on a later start, and upload()
     * opens the upload queue screen only while it is still 0.
     */
    private int                      mDataSource                        = 0;
    /**
     * Set on the first successful RemoteFileAccess init, so the saved-path check is sent only once
     * per activity instance.
     */
    private boolean                  mIsCheckPath                       = false;
    private Dialog                   mDialog                            = null;
    private View                     mAddFolderBtn                      = null;
    /**
     * True when the launch action is neither a send nor a send-multiple. Internal launches skip
     * share parsing, leave instead of prompting when signed out, and are tagged
     * UPLOAD_FILE_INTERNAL for the service.
     */
    private boolean                  mFromInternal                      = false;

    /**
     * Move mode: the action button resolves a destination path for mSourceItemFileInfo instead of
     * uploading, and the title reads as a move.
     */
    private boolean                  mIsShowMovingDialog                = false;
    /**
     * Drive that the item being moved lives on, or -1 when the extra is absent. Only values of 0
     * and above are passed to the fragment as the current drive.
     */
    private long                     mCurrentDeviceDriveId              = 0L;
    /**
     * Remote-picker mode: the action button returns the current folder and
     * mRemotePickerSourceFileList to the caller instead of uploading.
     */
    private boolean                  mIsRemotePicker                    = false;
    private ArrayList<Uri>           mRemotePickerSourceFileList        = null;
    private FileInfo                 mSourceItemFileInfo                = null;
    /**
     * Destination held while the move-conflict question is open; the confirm button returns it.
     */
    private String                   mDestPath                          = null;

    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            Log.i(TAG, "mOnCcdiClientInitListener get result: "+ result);

            // Result 0 hands the client to the data manager and starts analytics. Result -8 shows
            // the storage permission dialog, and any other result is only logged, so the client
            // then never reaches the data manager.
            if(result == 0){
                mRemoteDataManager.setCcdiClient(mCcdiClient);

                // The event queue is created on a new thread, so this listener returns without
                // waiting for it; creation errors are only logged.
                new Thread(){
                    @Override
                    public void run(){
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

                // Analytics gets the live client only after a successful init; onStop later stops
                // it with this activity.
                AnalyticsUtil.getInstance().onStart(UploadActivity.this, mCcdiClient);
            }else if(result == -8){
                // no storage permission
                RemoteFilesMainActivity.showStoragePermissionDeniedDialog(UploadActivity.this);
            }
        }
    };

    CcdiClient.OnSDKInitListener mOnRemoteFileAccessInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            Log.i(TAG, "mOnRemoteFileAccessInitListener get result: "+ result);

            // Only result 0 is acted on; a failed init leaves the data manager without file access
            // and no query is started from here.
            if(result == 0){
                mRemoteDataManager.setRemoteFileAccess(mRemoteFileAccess);

                if(!mIsCheckPath){
                    // Sent through mHandler so the check runs on the main thread. mIsCheckPath is
                    // set right after, so any later success takes the requery branch instead.
                    mHandler.sendEmptyMessage(MESSAGE_CHECK_DEFAULT_PATH);
                    mIsCheckPath = true;
                } else if(mRemoteDeviceFrag != null){
                    // Re-initialised in onStart after onStop: the query onResume made before this
                    // result had only the released access, so it runs again.
                    mRemoteDeviceFrag.startQuery(true);
                }
            }
        }
    };

    /**
     * Registered as the event queue listener. Only drive connection, drive status and user session
     * changes are acted on; every other callback is left empty.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

        @Override
        public void onAppUpgradeStatusChange(String packageName)
                throws RemoteException {
        }

        @Override
        public void onSsoFailed(int reasonCode) throws RemoteException {
        }

        @Override
        public void onReceiveEndpointMessage(String message) throws RemoteException {
        }

        @Override
        public void onRouteTypeChange(long driveId, int routeType)
                throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int direction, int status)
                throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long driveId, int connectionType, int result)
                throws RemoteException {
            Log.i(TAG, "onDriveConnectionChange with driveId: " + driveId + ", connectionType: " + connectionType);

            // The long driveId is boxed into msg.obj as a Long and the connection type goes in
            // arg1; the handler unboxes both and skips a driveId of -1.
            Message msg = mHandler.obtainMessage(MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT, connectionType, 0, driveId);
            mHandler.sendMessage(msg);

        }

        @Override
        public void onDeviceStatusChange(long driveId, int status)
            throws RemoteException {
        }

        @Override
        public void onDeviceConnectionChange(long driveId, int connectionType,
                int result) throws RemoteException {
        }

        @Override
        public void onCloudFilesContentChange()
                throws RemoteException {
        }

        @Override
        public void onDriveContentChange(long driveId)
                throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long driveId, int status)
            throws RemoteException {
            Log.i(TAG, "onDriveStatusChange with driveId: " + driveId + ", changeType: " + status);

            // Status goes in arg1 and the boxed driveId in obj. The handler acts on 1, 2 and 3,
            // which it logs as create, delete and update, and ignores any other value.
            Message msg = mHandler.obtainMessage(MESSAGE_DRIVE_STATUS_CHANGED_EVENT, status, 0, driveId);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onUserSessionChange(UserSession session)
                throws RemoteException {
            // user signed out
            if (session.getReason() == UserSession.REASON_LOGOUT) {
                // Only a logout reason closes the screen; other session changes are ignored. This
                // call is made directly rather than through mHandler.
                finish();
            }
        }

        @Override
        public void onFindSdkUpdate(int resultCode)
                throws RemoteException {
        }

    };

    private final View.OnClickListener mAddFolderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The input dialog is kept in mDialog so the positive button can read its text and
            // either button can dismiss it.
            mDialog = Utils.showInputTextDialog(mContext, false, getString(R.string.make_directory_title), "",
                    "", getString(R.string.make_directory_button_new), mMakeDirPositiveBtnListener,
                    getString(android.R.string.cancel), mMakeDirNegativeBtnListener);
        }
    };

    private View.OnClickListener mMakeDirPositiveBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The name is read from the same dialog object after dismiss. mDialog is cleared on
            // every path, and a null or empty name, for example "", creates no folder.
            String newDirName = null;
            if(mDialog != null){
                mDialog.dismiss();
                newDirName = ((InputTextDialog)mDialog).getEditText();
            }
            mDialog = null;
            if(mRemoteDataManager != null && newDirName != null && newDirName.length() > 0){
                mRemoteDataManager.makeDirectory(newDirName, mMakeDirListener);
            }
        }
    };

    /**
     * Forwards reason in arg1 and path in obj to mHandler, so the failure dialogs and the requery
     * in MESSAGE_MAKE_DIRECTORY run on the main thread.
     */
    private DataManager.onMakeDirectoryListener mMakeDirListener =
            new DataManager.onMakeDirectoryListener(){

        @Override
        public void onComplete(int reason, String path) {
            Message msg = mHandler.obtainMessage(MESSAGE_MAKE_DIRECTORY, reason, 0, path);
            mHandler.sendMessage(msg);
        }
    };

    private View.OnClickListener mMakeDirNegativeBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Dismiss is skipped when no dialog is held, but the field is cleared either way.
            if(mDialog != null){
                mDialog.dismiss();
            }
            mDialog = null;
        }
    };

    private final View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tap does nothing without a chosen device and a non-empty folder chain from the
            // data manager.
            if(mRemoteDataManager != null){
                FileInfo deviceInfo = getUploadDeviceInfo();
                if(deviceInfo != null){
                    ArrayList<FileInfo> dirPathList = mRemoteDataManager.getDirPathList();
                    if(dirPathList != null && dirPathList.size() > 0){
                        // The chosen device and folder are saved before branching, so
                        // MESSAGE_CHECK_DEFAULT_PATH and MESSAGE_ENTER_DIRECTORY_COMPLETE can reopen
                        // them on the next launch even if this tap ends in a dialog.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        // An empty serialize result is logged as a failure and leaves the
                        // previously stored preference in place.
                        String serializedData = Utils.serialize(deviceInfo);
                        if (!serializedData.equals("")) {
                            editor.putString("PREFERENCE_UPLOAD_DEVICE", serializedData).commit();
                        } else {
                            Log.e(TAG, "serialize device failed.");
                        }

                        serializedData = Utils.serialize(dirPathList);
                        if (!serializedData.equals("")) {
                            editor.putString("PREFERENCE_UPLOAD_LOCATION", serializedData).commit();
                        } else {
                            Log.e(TAG, "serialize dirList failed.");
                        }

                        // The branches run in a fixed order: a move target, then a remote path
                        // pick, then an upload. checkIOAC is evaluated at most once. The call can
                        // show the no-connection or no-sync dialog, and state 3 starts a wake-up
                        // and matches neither branch, so the upload then waits for message 6001.
                        // The returned state 4 also matches neither, so nothing happens.
                        int deviceState = 4;
                        if (mIsShowMovingDialog) {
                            if (mSourceItemFileInfo != null) {
                                FileInfo destItem = mRemoteDataManager.getCurrentDirItem();
                                mRemoteDataManager.generateDestPath(mSourceItemFileInfo, destItem, mHandler);
                            }
                        } else if (mIsRemotePicker) {
                            getSelectedPath();
                        } else if ((deviceState = checkIOAC(0, 0, null)) == 2) {
                            // device is online
                            upload();
                        } else if (deviceState == 1) {
                            // device is offline
                            String dirName = "Mobile Uploads";
                            // When the current folder is not uploadable, the dialog names the
                            // label "Mobile Uploads"; otherwise it names the current folder.
                            if(mRemoteDataManager.isUploadable()){
                                dirName = mRemoteDataManager.getCurrentDirItem().getDisplayName();
                            }
                            showUploadOfflineDialog(deviceInfo.getDisplayName(), dirName);
                        }
                    }
                }
            }
        }
    };

    /**
     * Offline confirm: upload() sends the files with the offline initial state and, when a
     * destination path exists, finishes the activity.
     */
    private final View.OnClickListener mUploadOfflineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            upload();
        }
    };

    private final View.OnClickListener mCancelOfflineListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses and clears the offline question only while it is showing; the activity
            // stays open so another folder can be chosen.
            if(mUploadOfflineDialog != null && mUploadOfflineDialog.isShowing()) {
                mUploadOfflineDialog.dismiss();
                mUploadOfflineDialog = null;
            }
        }
    };

    /**
     * Leaves with RESULT_CANCELED. When files are selected, it first removes, in the background,
     * the SAF upload cache folder that holds them.
     */
    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mMultiSelectItemMap != null) {
                if (mMultiSelectItemMap.size() > 0) {
                    // The values are copied before the task starts because onDestroy clears
                    // mMultiSelectItemMap after finish(), and the task may run after that.
                    final Collection<FileInfo> selectedItems = new ArrayList<>(mMultiSelectItemMap.values());
                    new AsyncTask<Object, Object, Object>() {
                        @Override
                        protected Object doInBackground(Object... params) {
                            Collection<FileInfo> uploadFileList = selectedItems;
                            String cacheDirPath = Utils.getCachePathForSAFUpload(mContext);
                            // Only the first item's folder is examined. Example: with cache path
                            // /c/saf, an item in /c/saf/42 gets /c/saf/42 deleted, while an item
                            // in /sdcard/DCIM is left alone.
                            FileInfo singleFileInfo = uploadFileList.iterator().next();
                            String sourceDirName = singleFileInfo.mCurrentDir;
                            if (cacheDirPath !=null && sourceDirName != null && sourceDirName.startsWith(cacheDirPath)) {
                                // Utils.deleteFolder runs first. The directory itself is then
                                // deleted if it still exists as a directory, and a failed delete
                                // is only logged.
                                Utils.deleteFolder(sourceDirName);
                                File fileFolder = new File(sourceDirName);
                                if (fileFolder != null && fileFolder.isDirectory()) {
                                    if (!fileFolder.delete()) {
                                        Log.e(TAG, "delete SAF upload cache folder error: " + fileFolder.getName());
                                    }
                                }
                            }
                            return null;
                        }
                    }.execute();
                }
            }

            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private View.OnClickListener mNoSourceDeviceClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View arg0) {
            // The unable-to-connect button dismisses its dialog and then takes the same path as
            // the cancel button.
            if(mOneButtonDialog != null){
                mOneButtonDialog.dismiss();
                mOneButtonDialog = null;
            }
            mCancelClickListener.onClick(null);
        }};

    private Dialog mInvalidDataDialog = null;
    private View.OnClickListener mInvalidDataDialogOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A click or a cancel on the invalid-data dialog both dismiss it and leave the
            // activity.
            closeDialogAndLeave(mInvalidDataDialog);
        }
    };

    private DialogInterface.OnCancelListener mInvalidDataDialogOnCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            closeDialogAndLeave(mInvalidDataDialog);
        }
    };

    private QuestionDialog  mPortalErrorDialog = null;
    private View.OnClickListener mInstallAcerCloudListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts an activity through Sys.launchCcdActivity and then leaves, like the other
            // sign-in dialog buttons.
            Sys.launchCcdActivity(mContext, 1, "com.galdador.ccd");
            closeDialogAndLeave(mPortalErrorDialog);
        }
    };

    private View.OnClickListener mSignInListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts the sign-in flow and then leaves; onResume would check sign-in again on a
            // later launch.
            Sys.signInAcerCloud(UploadActivity.this);
            closeDialogAndLeave(mPortalErrorDialog);
        }
    };

    private View.OnClickListener mExitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeDialogAndLeave(mPortalErrorDialog);
        }
    };

    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back closes the sign-in dialog and the activity. Returning false leaves the key
            // unconsumed, so the dialog still gets its default back handling.
            switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                closeDialogAndLeave(mPortalErrorDialog);
                break;
            default:
                break;
            }
            return false;
        }
    };


    /**
     * Private message codes 1 to 5. Def codes and 6001/6002 are case labels in the same switch, so
     * a repeated value would not compile.
     */
    private static final int  MESSAGE_SAVE_INTENTFILE_COMPLETE         = 1;
    private static final int  MESSAGE_CHECK_DEFAULT_PATH               = 2;
    private static final int  MESSAGE_MAKE_DIRECTORY                   = 3;
    private static final int  MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT   = 4;
    private static final int  MESSAGE_DRIVE_STATUS_CHANGED_EVENT       = 5;

    private Dialog mSavingDialog                = null;
    private QuestionDialog mUploadOfflineDialog = null;

    /**
     * Built on the main thread with the no-argument constructor, so every case runs on the main
     * thread. Once finish() has started, isFinishing() makes it drop every message.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
            case MESSAGE_SAVE_INTENTFILE_COMPLETE:

                if (mSavingDialog != null) {
                    if (mSavingDialog.isShowing()) {
                        mSavingDialog.dismiss();
                    }
                }

                // arg1 is 1 only after SaveIntentFileThread copied to the end of the stream. The
                // saved copy then becomes a selected item if it is a readable file; any other
                // outcome shows the invalid-data dialog, whose buttons leave.
                if (msg.arg1 == 1 && msg.obj != null) {
                    File inputFile = new File((String) msg.obj);
                    if (inputFile != null && inputFile.isFile()) {
                        if (inputFile.canRead()) {
                            FileInfo fi = new FileInfo(inputFile.getName(), inputFile.getParent(), inputFile.lastModified(), inputFile.length(), Def.TYPE_FILE);
                            mMultiSelectItemMap.put(fi.hashCode(), fi);
                        }
                    }
                } else {
                    if (mInvalidDataDialog != null) {
                        if (mInvalidDataDialog.isShowing()) {
                            mInvalidDataDialog.dismiss();
                        }
                    }
                    mInvalidDataDialog = Utils.showUploadErrorDialog(mContext, getString(R.string.upload_invalid_data_title),
                            mInvalidDataDialogOnClickListener, mInvalidDataDialogOnCancelListener);
                    Log.e(TAG, "save intent data to file error");
                }

                break;
            case MESSAGE_CHECK_DEFAULT_PATH:{
                String deviceLocation = mSharedPreferences.getString("PREFERENCE_UPLOAD_LOCATION", "");
                if (!deviceLocation.equals("")) {
                    ArrayList<FileInfo> dirList = (ArrayList<FileInfo>) Utils.deserialize(deviceLocation);
                    // The drive id comes from the last entry of the saved chain; for a chain of
                    // device, Photos, Trips, it is read from the Trips entry. An empty or
                    // unreadable list counts as state 0.
                    int deviceState = (dirList != null && dirList.size() > 0)
                            ? Utils.getDeviceConnectionState(dirList.get(dirList.size() - 1).mDriveId) : 0;

                    // Only state 2, online, reopens the chain. mHandler is passed along, and the
                    // enter-directory cases below handle the outcome while the loading indicator
                    // shows.
                    if(dirList != null && mRemoteDataManager != null && deviceState == 2){
                        mRemoteDataManager.enterDirList(dirList, mHandler);
                        setLoadingVisibility(true);
                    }else{
                        // The saved chain is emptied so a later launch starts from the device list
                        // instead of an unreachable folder.
                        mRemoteDeviceFrag.startQuery(false);
                        mSharedPreferences.edit().putString("PREFERENCE_UPLOAD_LOCATION", "").commit();
                    }
                }else{
                    mRemoteDeviceFrag.startQuery(true);
                    mSharedPreferences.edit().putString("PREFERENCE_UPLOAD_LOCATION", "").commit();
                }
                break;
            }
            // The failure and access denied dialogs show only when a name came back.
            case MESSAGE_MAKE_DIRECTORY:
                // arg1 carries the data manager's reason code.
                if(msg.arg1 == Def.RESPONSE_CONTENT_UNKNOWN){
                    String dirName = (String) msg.obj;
                    if(dirName != null){
                        Utils.showMakeDirectoryFailedDialog(mContext, dirName);
                    }
                }else if(msg.arg1 == Def.RESPONSE_CONTENT_ACCESS_DISABLE){
                    String dirName = (String) msg.obj;
                    if (dirName != null) {
                        Utils.showAccessDeniedDialog(mContext, dirName);
                    }
                }else if(msg.arg1 == Def.RESPONSE_CONTENT_NORMAL || msg.arg1 == Def.RESPONSE_CONTENT_FOLDER_EXIST){
                    // A new folder and an existing folder both requery the list, so the folder
                    // shows either way.
                    mRemoteDeviceFrag.startQuery(true);
                }
                break;
            case MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT:
                // The cast matches the Long boxed in onDriveConnectionChange; -1 marks an event
                // without a drive.
                long driveId = (Long) msg.obj;
                int deviceState = msg.arg1;

                if (driveId != -1L) {
                    // The connection type is passed on as the new state for that drive.
                    mDeviceConnStateMonitor.updateDeviceConnState(driveId, deviceState);
                }
                break;
            case MESSAGE_DRIVE_STATUS_CHANGED_EVENT:
                long deviceId = (Long) msg.obj;
                int status = msg.arg1;

                if(deviceId != -1L){
                    // Create and update both requery the whole list; delete removes only that
                    // device's row.
                    switch(status){
                    case 1:
                        Log.i(TAG, "CREATE, deviceId = " + deviceId);
                        if(mRemoteDeviceFrag != null){
                            mRemoteDeviceFrag.startQuery(true);
                        }
                        break;
                    case 2:
                        Log.i(TAG, "DELETE, deviceId = " + deviceId);
                        if(mRemoteDeviceFrag != null){
                            mRemoteDeviceFrag.deleteDeviceItem(deviceId);
                        }
                        break;
                    case 3:
                        Log.i(TAG, "UPDATE, deviceId = " + deviceId);
                        if(mRemoteDeviceFrag != null){
                            mRemoteDeviceFrag.startQuery(true);
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            case Def.MESSAGE_DEVICVE_STATE_CHANGE:
                // device connection state changed
                if (msg.obj != null) {
                    DeviceConnStateMonitor.DeviceConnInfo connInfo = (DeviceConnStateMonitor.DeviceConnInfo) msg.obj;
                    long deviceID = connInfo.driveId;
                    int connstate = connInfo.state;

                    // cancel wake up timer
                    if (mIoac.isTimerStarted() && deviceID == mIoac.getWakeUpDeviceId()
                            && connstate == 2) {
                        mIoac.cancelTimer();
                        Log.i(TAG, "IOAC wake up, cancel timer, deviceId = " + deviceID);
                    }

                    // update device status
                    boolean isUpdate = Utils.updateDeviceConnectionState(false, deviceID, connstate);
                    if (isUpdate) {
                        Log.i(TAG, "deviceID = " + deviceID + ", connstate = " + connstate);
                        mRemoteDeviceFrag.updateDeviceStatus(deviceID);
                    }
                }
                break;
            case Def.MESSAGE_ENTER_DIRECTORY_COMPLETE: {
                // restore the saved upload device
                String serializedDevice = mSharedPreferences.getString("PREFERENCE_UPLOAD_DEVICE", "");
                if (!serializedDevice.equals("")) {
                    // After the clear, the map holds only the saved device. Its status is
                    // refreshed from Utils.getDeviceConnectionState because the stored copy
                    // carries the status from when it was saved.
                    FileInfo device = (FileInfo) Utils.deserialize(serializedDevice);
                    if (device == null) {
                        Log.e(TAG, "deserialize device failed");
                    } else if (mMultiSelectDeviceMap != null) {
                        mMultiSelectDeviceMap.clear();
                        device.mDeviceStatus = Utils.getDeviceConnectionState(device.mDriveId);
                        mMultiSelectDeviceMap.put(device.hashCode(), device);
                    }
                }
                // Runs whether or not a device was restored, as does the failure case below.
                mRemoteDeviceFrag.startQuery(false);
                break;
            }
            case Def.MESSAGE_ENTER_DIRECTORY_FAILED:
                mRemoteDeviceFrag.startQuery(false);
                break;
            // Result of generateDestPath, started by the action button in move mode; obj is the
            // proposed destination path.
            case Def.MESSAGE_FIND_PATH_EXIST_COMPLETE:
                // destination path for the move is ready
                String destPath = (String) msg.obj;
                if (mSourceItemFileInfo != null) {
                    String sourceFileName = mSourceItemFileInfo.getName();
                    String destFileName = Utils.getNameFromPath(destPath);
                    // If the proposed path ends in a name other than the source's, the user is
                    // asked about a conflict and the path waits in mDestPath. Example: source
                    // a.txt with a destination ending in b.txt asks; one ending in a.txt returns
                    // at once.
                    if (!destFileName.equals(sourceFileName)) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                        mDestPath = destPath;
                        mDialog = Utils.showQuestionDialog(UploadActivity.this, null, mContext.getString(R.string.local_move_conflict_message, destFileName),
                                mOnMoveCancelClickListener, mOnMoveConfirmClickListener);

                    } else {
                        Intent intent1 = new Intent();
                        intent1.putExtra("key_sdcard_path", destPath);
                        setResult(RESULT_OK, intent1);
                        finish();
                    }
                }
                break;
            // Uploads only while the wake dialog is still up, so a result that arrives after the
            // dialog went away starts nothing.
            case 6001:
                Log.i(TAG, "receive MSG_IOAC_WAKE_UP_SUCCESS, what = " + msg.what + ", arg1 = " + msg.arg1
                        + ", arg2 = " + msg.arg2);

                if (mWakeUpDialog != null && mWakeUpDialog.isShowing()) {
                    mWakeUpDialog.dismiss();
                    mWakeUpDialog = null;

                    upload();
                }

                break;
            case 6002:
                Log.i(TAG, "receive MSG_IOAC_WAKE_UP_TIMEOUT");
                // On timeout the wait dialog goes away and a toast names the device; nothing is
                // uploaded.
                if (mWakeUpDialog != null && mWakeUpDialog.isShowing()) {
                    mWakeUpDialog.dismiss();
                    mWakeUpDialog = null;
                    FileInfo deviceInfo = getUploadDeviceInfo();
                    if (deviceInfo != null) {
                        String msgStr = getString(R.string.error_connect_to_device, deviceInfo.getDisplayName());
                        Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Cancelling the conflict keeps the activity open so another folder can be picked; mDestPath
     * stays until the next result overwrites it.
     */
    private View.OnClickListener mOnMoveCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

    };

    /**
     * Returns the conflicting path the user accepted under the same key as the no-conflict case.
     */
    private View.OnClickListener mOnMoveConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent1 = new Intent();
            intent1.putExtra("key_sdcard_path", mDestPath);
            setResult(RESULT_OK, intent1);
            finish();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only long-lived helpers are built here. Everything that depends on the intent, sign-in
        // or network happens in onStart, which runs again on each return to the foreground.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.upload_main);

        mContext = this;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mRemoteDataManager = new RemoteDataManager(this);
        mNetworkUtility = new NetworkUtility(mContext);
        // The monitor is given mHandler; the DEVICVE_STATE_CHANGE case reads its DeviceConnInfo
        // from msg.obj.
        mDeviceConnStateMonitor = new DeviceConnStateMonitor(mHandler);
        AnalyticsUtil.getInstance().onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so a later onStart reads its extras. mDataSource is not reset, so
        // a share that was already handled is not parsed again.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        // Each step here guards against repeating on a restart: the fragment is added once, the
        // SDK clients are created only while their fields are null, the share is parsed only while
        // mDataSource is 0, and the receivers register once.
        super.onStart();

        if (!Sys.isExternalStorageAvailable()) {
            finish();
        }

        Intent intent = getIntent();
        // With no intent there is nothing to upload, so the screen closes at once.
        if (intent == null) {
            finish();
            Log.e(TAG, "intent is null !!");
            return;
        }

        String action = intent.getAction();
        // endsWith matches the standard send actions. SEND_MULTIPLE needs its own test because its
        // action string does not end in SEND. Example: a null or MAIN action marks an internal
        // launch.
        if (action == null || (!action.endsWith(Intent.ACTION_SEND) && !action.endsWith(Intent.ACTION_SEND_MULTIPLE))) {
            mFromInternal = true;
        } else {
            mFromInternal = false;
        }

        // When signed out, nothing below runs and onResume shows the sign-in handling.
        if (Sys.isSignedInAcerCloud(this)) {
            mIsShowMovingDialog = intent.getBooleanExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_TITLE_FOR_MOVE_DIALOG", false);
            mSourceItemFileInfo = (FileInfo) intent.getSerializableExtra("key_upload_item_fileinfo");
            mCurrentDeviceDriveId = intent.getLongExtra("com.galdador.remotefiles.EXTRA_APP_CURRENT_DEVICE_ID", -1L);
            mIsRemotePicker = intent.getBooleanExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_REMOTE_PICKER", false);
            mRemotePickerSourceFileList = (ArrayList<Uri>) intent.getSerializableExtra("key_upload_files_map_remote_picker");

            setupUI();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // The fragment stays in this field across onStop, so a restart reuses it instead of
            // replacing it.
            if(mRemoteDeviceFrag == null){
                mRemoteDeviceFrag = new UploadRemoteDeviceFrag();
                ft.replace(R.id.details, mRemoteDeviceFrag);
                ft.commit();
            }
            // Move within one drive: a saved device for another drive is cleared together with its
            // folder chain, so the saved-path check cannot reopen a different drive. Example:
            // saved drive 7 and current drive 9 empties both preferences.
            if (mIsShowMovingDialog && mCurrentDeviceDriveId >= 0) {
                mRemoteDeviceFrag.setCurrentDeviceDriveId(mCurrentDeviceDriveId);
                String deviceLocation = mSharedPreferences.getString("PREFERENCE_UPLOAD_DEVICE", "");
                if (!deviceLocation.equals("")) {
                    FileInfo fi = (FileInfo) Utils.deserialize(deviceLocation);
                    if (fi == null) {
                        Log.e(TAG, "deserialize device failed");
                    } else {
                        if (fi.getDriveId() != mCurrentDeviceDriveId) {
                            mSharedPreferences.edit().putString("PREFERENCE_UPLOAD_DEVICE", "").commit();
                            mSharedPreferences.edit().putString("PREFERENCE_UPLOAD_LOCATION", "").commit();
                        }
                    }
                }
            } else {
                mRemoteDeviceFrag.setCurrentDeviceDriveId(-1L);
            }

            // Without a network only the dialog shows; SDK init, share parsing and receiver
            // registration are all skipped.
            if(!mNetworkUtility.isNetworkConnected()){
                Sys.showNoConnectionDialog(this);
            }else{
                if(mCcdiClient == null){
                    try {
                        mCcdiClient = new CcdiClient(mContext);
                        // The init result arrives in mOnCcdiClientInitListener. Constructor or
                        // init errors are only logged.
                        mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        Log.e(TAG, "CcdiClient initial error with exception: " + e.getMessage());
                    }
                    mIoac = new CloudPCWakeUpTask(mCcdiClient, mHandler, this);
                }

                if(mRemoteFileAccess == null){
                    try {
                        mRemoteFileAccess = new RemoteFileAccess(this);
                        // The result arrives in mOnRemoteFileAccessInitListener, which starts the
                        // saved-path check. Any exception here is only logged.
                        mRemoteFileAccess.initSDK(mOnRemoteFileAccessInitListener);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        Log.e(TAG, "RemoteFileAccess initial error with exception: " + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "RemoteFileAccess initial error with exception: " + e.getMessage());
                    }
                }

                // A prepared selection replaces the current one and refreshes the action button;
                // an empty or missing map leaves the selection as it is.
                if (intent.hasExtra("key_upload_files_map")) {
                    HashMap<Integer, FileInfo> selectFileList = (HashMap<Integer, FileInfo>) intent.getSerializableExtra("key_upload_files_map");
                    if (selectFileList != null && selectFileList.size() > 0) {
                        mMultiSelectItemMap.clear();
                        mMultiSelectItemMap.putAll(selectFileList);
                        updateActionBtn();
                    }
                }

                if (!mFromInternal) {
                    Log.i(TAG, "intent action is ACTION_SEND");

                    // mDataSource is 0 only until a share has been taken, so this block runs at
                    // most once per activity instance.
                    if (mDataSource == 0) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {

                            boolean bNeedSave = false;
                            String[] sendIntentFilePath = new String[1];

                            if (bundle.containsKey(Intent.EXTRA_STREAM)) {

                                // Single share: one URI. Its path is reported as a share_in event,
                                // and it is null when parsing found none.
                                if (Intent.ACTION_SEND.equals(action)) {
                                    Uri uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                                    bNeedSave = parseBundleUri(uri, intent, bundle, sendIntentFilePath);
                                    final String filePath = sendIntentFilePath[0];

                                    ReportEvent reportEvent = new ReportEvent(mCcdiClient);
                                    reportEvent.sendEvent("share_in", new HashMap<String, String>() {{
                                        put("pathOrig", filePath);
                                    }});
                                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                                    // Multiple share: only URIs that resolve to readable files are
                                    // kept. Any that would need saving are logged and dropped, so
                                    // bNeedSave is false after the loop, and a batch with no
                                    // readable file ends in the invalid-data dialog.
                                    ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                                    for (Uri uri : uriList) {
                                        bNeedSave = parseBundleUri(uri, intent, bundle, sendIntentFilePath);
                                        if (bNeedSave) {
                                            Log.e(TAG, "Muitiple upload error, send intent is not a file, uri:" + uri.toString());
                                            bNeedSave = false;
                                        }

                                        final String filePath = sendIntentFilePath[0];
                                        ReportEvent reportEvent = new ReportEvent(mCcdiClient);
                                        reportEvent.sendEvent("share_in", new HashMap<String, String>() {{
                                            put("pathOrig", filePath);
                                        }});
                                    }
                                }
                            } else if (!bNeedSave && bundle.containsKey(Intent.EXTRA_TEXT)) {
                                Log.i(TAG, "send intent contain extra text");
                                bNeedSave = true;
                            }

                            // The saving dialog stays up until the thread's completion message.
                            // mDataSource is set now, so a restart before then does not start a
                            // second save.
                            if (bNeedSave) {
                                // save file
                                Log.i(TAG, "send intent is not a file");
                                if (mSavingDialog != null) {
                                    if (mSavingDialog.isShowing()) {
                                        mSavingDialog.dismiss();
                                    }
                                }
                                mSavingDialog = Sys.showProgressDialog(mContext, R.string.open_file_failed_save,
                                        R.string.progress_msg, false);
                                mSavingDialog.show();

                                SaveIntentFileThread sifThread = new SaveIntentFileThread(intent);
                                sifThread.start();
                                mDataSource = 1;
                            }
                        }

                        // Nothing usable was found: the invalid-data dialog shows and onStart
                        // returns before registering the receivers.
                        if (mDataSource == 0) {
                            if (mInvalidDataDialog != null) {
                                if (mInvalidDataDialog.isShowing()) {
                                    mInvalidDataDialog.dismiss();
                                }
                            }
                            mInvalidDataDialog = Utils.showUploadErrorDialog(mContext, getString(R.string.upload_invalid_data_title),
                                    mInvalidDataDialogOnClickListener, mInvalidDataDialogOnCancelListener);
                            Log.e(TAG, "intent data error");
                            return;
                        }
                    }
                } else {
                    Log.i(TAG, "no intent action, launch from internal");
                }
                // Both receivers close the screen: one on a lost connection, the other when
                // selected files' storage is ejected.
                registerMediaScannerReceiver();
                registerNetworkConnectionChangeReceiver();
            }
        }
    }

    /**
     * Tries to turn a shared URI into a readable local file and add it to the selection. It
     * returns true when the content must be copied by SaveIntentFileThread instead, after writing
     * the URI and any display name back into the intent extras for that thread. The found path, or
     * null, is stored in sendIntentFilePath[0] for the share_in event.
     */
    private boolean parseBundleUri(Uri uri, Intent intent, Bundle bundle, String[] sendIntentFilePath) {
        boolean bNeedSave = false;
        if (uri != null) {
            String path = null;
            String imageName = null;
            Log.i(TAG, "send intent mimetype = " + intent.getType() + ", uri = " + uri.toString());
            // try to get file path from uri
            if (intent.getType().equalsIgnoreCase("text/x-vcard")) {
                if (uri.getScheme().equalsIgnoreCase("content"))
                    bNeedSave = true;
            } else if (uri.getScheme().equalsIgnoreCase("content")) {
                // The authority is rewritten, so the query and the later gallery check use
                // com.google.android.gallery3d.
                if (uri.toString().startsWith("content://com.android.gallery3d.provider"))
                    uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));

                Cursor cursor = null;
                try {
                    // A full query comes first. If it throws, a second query asks only for
                    // DISPLAY_NAME, which can give a name but no DATA path.
                    cursor = getContentResolver().query(uri, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    String[] proj = { MediaStore.Images.Media.DISPLAY_NAME};
                    cursor = getContentResolver().query(uri, proj, null, null, null);
                }
                if (cursor != null) {
                    try {
                        if (cursor != null) {
                            // If the cursor is empty, a later getString throws. The catch below
                            // absorbs it, so the path and name stay null.
                            cursor.moveToFirst();
                            // When present, the DATA column gives the file path, for example
                            // /sdcard/DCIM/a.jpg for a media store image.
                            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (idx != -1) {
                                path = cursor.getString(idx);
                            }

                            idx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                            if (idx != -1) {
                                imageName = cursor.getString(idx);
                            }
                            // Here idx is the DISPLAY_NAME index. Gallery content with that column
                            // is always marked for copying, even if a path was also found.
                            if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                                if (idx != -1) {
                                    bundle.putParcelable(Intent.EXTRA_STREAM, uri);
                                    bundle.putString(UploadActivity.INTENT_FILE_NAME, imageName);
                                    intent.putExtras(bundle);
                                    bNeedSave = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        cursor.close();
                    }
                }
            }

            if (path == null) {
                path = uri.getPath();
            }
            sendIntentFilePath[0] = path;
            if (path != null) {
                Log.i(TAG, "send intent file path = " + path);
                File inputFile = new File(path);
                // A readable file is selected directly and sets mDataSource. An unreadable or
                // non-file path puts the URI back in the extras so it can be copied.
                if (inputFile != null && inputFile.isFile()) {
                    if (inputFile.canRead()) {
                        FileInfo fi = new FileInfo(inputFile.getName(), inputFile.getParent(), inputFile.lastModified(), inputFile.length(), Def.TYPE_FILE);
                        mMultiSelectItemMap.put(fi.hashCode(), fi);
                        mDataSource = 1;
                    } else {
                        // permission denied, need to save file
                        bundle.putParcelable(Intent.EXTRA_STREAM, uri);
                        if (imageName != null)
                            bundle.putString(UploadActivity.INTENT_FILE_NAME, imageName);
                        intent.putExtras(bundle);
                        bNeedSave = true;
                    }
                } else {
                    bundle.putParcelable(Intent.EXTRA_STREAM, uri);
                    if (imageName != null)
                        bundle.putString(UploadActivity.INTENT_FILE_NAME, imageName);
                    intent.putExtras(bundle);
                    bNeedSave = true;
                }
            }
        }
        return bNeedSave;
    }

    @Override
    protected void onResume() {
        // Sign-in is checked on every resume. Internal launches just leave, while shares get a
        // question whose exit button and back key both leave. Any earlier question is dismissed
        // first, so only one shows.
        super.onResume();

        if(mPortalErrorDialog != null && mPortalErrorDialog.isShowing()){
            mPortalErrorDialog.dismiss();
            mPortalErrorDialog = null;
        }

        if(!Sys.isSignedInAcerCloud(this)){
            if (mFromInternal) {
                finish();
            } else {
                mPortalErrorDialog = Sys.showQuestionDialog(this,
                        R.string.acercould_signin_title,
                        getString(R.string.acercould_signin_description, getString(R.string.app_name)),
                        R.string.acercould_signin_button_2,
                        mExitListener );
                mPortalErrorDialog.setOnKeyListener(mKeyListener);
            }
        }else{
            setNewFolderVisibility();
            // With no saved folder chain the device list is queried here; otherwise
            // MESSAGE_CHECK_DEFAULT_PATH tries to reopen the chain.
            if (mSharedPreferences.getString("PREFERENCE_UPLOAD_LOCATION", "").equals("")) {
                mRemoteDeviceFrag.startQuery(true);
            }
        }
    }

    @Override
    protected void onStop() {
        // Releases both SDK clients and nulls them, which lets onStart create fresh ones. A deinit
        // that throws leaves its field set, and the next onStart keeps that instance.
        super.onStop();

        if(mCcdiClient != null){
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

        if(mRemoteFileAccess != null){
            try{
                mRemoteFileAccess.deinitSDK();
                mRemoteFileAccess = null;
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        if (mHandler != null) {
            // IOAC wake up success / timeout
            mHandler.removeMessages(6001);
            mHandler.removeMessages(6002);
        }

        AnalyticsUtil.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // deinitSdk acts only if onStop has not already released the client.
        deinitSdk();
        unregisterMediaScannerReceiver();
        unregisterNetworkConnectionChangeReceiver();

        // This clear is why the cancel listener's cleanup task works on a copy of the values.
        if (mMultiSelectItemMap != null) {
            mMultiSelectItemMap.clear();
        }
        // Each dialog field is cleared only when its dialog was still showing.
        if (mOneButtonDialog != null) {
            if (mOneButtonDialog.isShowing()) {
                mOneButtonDialog.dismiss();
                mOneButtonDialog = null;
            }
        }
        if (mWakeUpDialog != null) {
            if (mWakeUpDialog.isShowing()) {
                mWakeUpDialog.dismiss();
                mWakeUpDialog = null;
            }
        }

        if (mInvalidDataDialog != null) {
            if (mInvalidDataDialog.isShowing()) {
                mInvalidDataDialog.dismiss();
                mInvalidDataDialog = null;
            }
        }

        if (mSavingDialog != null) {
            if (mSavingDialog.isShowing()) {
                mSavingDialog.dismiss();
                mSavingDialog = null;
            }
        }

        if (mPortalErrorDialog != null) {
            if (mPortalErrorDialog.isShowing()) {
                mPortalErrorDialog.dismiss();
                mPortalErrorDialog = null;
            }
        }

        AnalyticsUtil.getInstance().onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the fragment, which decides whether to leave; the activity's default
        // handling is not called.
        mRemoteDeviceFrag.onBackPressed();
    }

    /**
     * Same release steps as onStop, for a client that is still held when the activity is
     * destroyed.
     */
    private void deinitSdk(){
        if(mCcdiClient != null){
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

    private Dialog mWakeUpDialog = null;

    /**
     * Closing the fragment is handled like the cancel button: cache cleanup, RESULT_CANCELED and
     * finish.
     */
    public void onFragmentClosed(Fragment fragment){
        mCancelClickListener.onClick(null);
    }

    /**
     * Shows the unable-to-connect dialog unless one is already showing; its button dismisses it
     * and cancels.
     */
    public void onNoSourceDevice(){
        if(mOneButtonDialog == null || !mOneButtonDialog.isShowing()){
            mOneButtonDialog = Utils.showUnableToConnect(this, getString(R.string.unable_to_connect_description),
                    mNoSourceDeviceClickListener, null);
        }
    }

    public RemoteDataManager getRemoteDataManager(){
        return mRemoteDataManager;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes are exactly what upload() sends.
     */
    public HashMap<Integer, FileInfo> getMultiSelectItemMap() {
        return mMultiSelectItemMap;
    }

    /**
     * Returns the live device map; getUploadDeviceInfo and upload() read whatever a caller puts
     * into it.
     */
    public HashMap<Integer, FileInfo> getMultiSelectDeviceMap() {
        return mMultiSelectDeviceMap;
    }

    public int getAdapterType(){
        int type = Def.ADAPTER_LAYOUT_TYPE_LIST;
        if(mSharedPreferences != null){
            // Defaults to the list layout when nothing is stored.
            type = mSharedPreferences.getInt("PREFERENCE_ADAPTER_LAYOUT_TYPE", Def.ADAPTER_LAYOUT_TYPE_LIST);
        }
        return type;
    }

    public void setLoadingVisibility(boolean visiblity){
        if(mLoadingProgress != null){
            Sys.showProgressbar(mLoadingProgress, visiblity);
        }
    }

    /**
     * Needs to run after the folder or selection changes; the state comes from isEnableUpload.
     */
    public void updateActionBtn(){
        if(mActionBtn != null){
            final boolean enable = isEnableUpload();
            mActionBtn.setEnabled(enable);
        }
    }

    public void setNewFolderVisibility() {
        if (mRemoteDataManager != null) {
            // The new-folder button shows only in an uploadable folder, and visibility is set only
            // when it changes.
            int visibility = mRemoteDataManager.isUploadable() ? View.VISIBLE : View.GONE;

            if (mAddFolderBtn != null) {
                if (mAddFolderBtn.getVisibility() != visibility) {
                    mAddFolderBtn.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * Returns the current folder without its leading slash, for example /Documents/Work as
     * Documents/Work. An empty or missing path returns nothing and keeps the activity open.
     */
    private void getSelectedPath(){
        FileInfo clickedFileInfo = mRemoteDataManager.getCurrentDirItem();
        if(clickedFileInfo != null){
            String path = clickedFileInfo.getPath();
            if(path != null && path.length()>0){
                if(path.startsWith("/")){
                    path = path.substring(1);
                }
                Intent intentResult = new Intent();
                intentResult.putExtra("key_sdcard_path", path);
                intentResult.putExtra("key_select_path_file_info", clickedFileInfo);
                if (mIsRemotePicker) {
                    intentResult.putExtra("key_upload_files_map_remote_picker", mRemotePickerSourceFileList);
                }
                setResult(RESULT_OK, intentResult);

                finish();
            }
        }
    }

    public void showUploadOfflineDialog(String deviceName, String uploadLocation) {
        // A remote picker with no source files gets a plain alert. Otherwise an upload-or-cancel
        // question opens, whose upload button calls upload().
        if (mIsRemotePicker && (mRemotePickerSourceFileList == null || mRemotePickerSourceFileList.size() <= 0)) {
            Utils.showAlertDialog(this, getString(R.string.upload_file_offline, deviceName));
        } else {
            mUploadOfflineDialog = Utils.showUploadOfflineDeviceDialog(this, deviceName, uploadLocation,
                    mUploadOfflineListener, mCancelOfflineListener);
        }
    }

    /**
     * Dismisses the given dialog when there is one and leaves the activity. The QuestionDialog
     * overload below does the same.
     */
    private void closeDialogAndLeave(Dialog dialog){
        if(dialog != null){
            dialog.dismiss();
        }

        finish();
    }

    private void closeDialogAndLeave(QuestionDialog dialog){
        if(dialog != null){
            dialog.dismiss();
        }

        finish();
    }

    /**
     * Returns the upload device's cached state: 2 online, 1 offline, 3 asleep, or 4 when there is
     * no device, no network or the power mode is no-sync, the last two each with their own dialog.
     * The arguments pass unchanged to startWakeUpTask.
     */
    private int checkIOAC(int action, int id, Object  object) {
        int deviceState;

        FileInfo fi = getUploadDeviceInfo();
        if (fi == null) {
            Log.e(TAG, "current device info error");
            deviceState = 4;
            return deviceState;
        }

        long deviceID = fi.getDriveId();
        deviceState = fi.mDeviceStatus;

        if (!mNetworkUtility.isNetworkConnected()) {
            Sys.showNoConnectionDialog(this);
            deviceState = 4;
            Log.e(TAG, "network connection error");
            return deviceState;
        }

        if (Sys.isNoSyncMode(mContext, mCcdiClient)) {
            Sys.showPowerModeNoSyncDialog(this);
            deviceState = 4;
            Log.e(TAG, "current power mode is no-sync");
            return deviceState;
        }

        if (deviceState == 3) {
            // device is asleep, show waiting dialog
            if (mWakeUpDialog == null) {
                mWakeUpDialog = new Dialog(UploadActivity.this);
                mWakeUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mWakeUpDialog.setContentView(R.layout.dialog_waiting);
                mWakeUpDialog.setCancelable(false);
                // Posted so the animation starts once the view is attached; stop then start
                // restarts it from the first frame on each show.
                mWakeUpDialog.findViewById(R.id.progressBar1).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Get the ImageView and its bitmap
                        ImageView view = (ImageView) mWakeUpDialog.findViewById(R.id.progressBar1);
                        AnimationDrawable frameAnimation = (AnimationDrawable) view.getDrawable();

                        // Begin the animation
                        frameAnimation.stop();
                        frameAnimation.start();
                    }
                });

                // Set up information message
                TextView loadingText = (TextView)mWakeUpDialog.findViewById(R.id.load_wording);
                if (loadingText != null) {
                    loadingText.setText(getString(R.string.wakeup_device_message, fi.getDisplayName()));
                }
            }
            mWakeUpDialog.show();
            // start IOAC wakeup task
            if(!mIoac.isTimerStarted()){
                mIoac.startWakeUpTask(deviceID, action, id, object);
                Log.i(TAG, "IOAC start wake up, driveId = " + deviceID);
            }
        }
        return deviceState;
    }

    /**
     * Enabled in any uploadable folder, or when the current item's device status is 1, offline,
     * and the fragment list is empty.
     */
    private boolean isEnableUpload(){
        boolean enable = false;
        if(mRemoteDataManager != null){
            if(mRemoteDataManager.isUploadable()){
                enable = true;
            }else if(mRemoteDataManager.getCurrentDirItem().mDeviceStatus == 1 && mRemoteDeviceFrag.isEmpty()){
                enable = true;
            }
        }
        return enable;
    }

    /**
     * Does nothing unless a device is selected. Each selected item is marked with OPERATION_UPLOAD
     * and STATUS_FAILED_OFFLINE when the device is offline, or STATUS_PAUSED otherwise, and the
     * same value goes to the service as EXTRA_INITIAL_STATE.
     */
    private void upload(){
        if (mMultiSelectDeviceMap.size() > 0) {
            Collection<FileInfo> uploadFileList = mMultiSelectItemMap.values();
            // One path per selected file, in map iteration order.
            String path[] = new String[uploadFileList.size()];
            int pathIndex = 0;
            long size = 0;

            FileInfo deviceInfo = getUploadDeviceInfo();
            if(deviceInfo != null){
                // Status 1 is offline; every other status uses the paused state.
                boolean isOffline = (deviceInfo.mDeviceStatus == 1)? true : false;

                for(FileInfo itemToUpload:uploadFileList){
                    path[pathIndex++] = itemToUpload.getPath();
                    size = size + itemToUpload.mSize;

                    // These writes change the FileInfo objects inside mMultiSelectItemMap itself.
                    itemToUpload.mOper = Def.OPERATION_UPLOAD;
                    itemToUpload.mOperStatus = isOffline ? Def.STATUS_FAILED_OFFLINE : Def.STATUS_PAUSED;
                }

                FileInfo clickedFileInfo = mRemoteDataManager.getCurrentDirItem();
                if(clickedFileInfo != null){
                    String dirPath = clickedFileInfo.getPath();
                    // Without a current folder item or with an empty path, nothing is sent and the
                    // activity stays open.
                    if(dirPath != null && dirPath.length()>0){

                        // An offline device whose current folder is not uploadable gets a fixed
                        // destination by device type: a cloud node uses "Mobile Uploads", a syncbox
                        // uses the device's own path, and any other type uses
                        // "[USERPROFILE]/Mobile Uploads".
                        if(isOffline && !mRemoteDataManager.isUploadable()){
                            if(deviceInfo.getType() == Def.TYPE_DEVICE_CLOUDNODE){
                                dirPath = "Mobile Uploads";
                            }else if(deviceInfo.getType() == Def.TYPE_DEVICE_SYNCBOX){
                                dirPath = deviceInfo.getPath();
                            }else{
                                dirPath = "[USERPROFILE]/Mobile Uploads";
                            }
                        }

                        // A trailing slash is added and then one leading slash removed: /Documents
                        // gives Documents/, and Mobile Uploads gives Mobile Uploads/.
                        dirPath = dirPath + "/";

                        if(dirPath.startsWith("/")){
                            dirPath = dirPath.substring(1);
                        }
                        Intent intent = new Intent(mContext, UploadService.class);
                        intent.setAction("com.galdador.remotefiles.uploadservice");
                        intent.putExtra("EXTRA_ACTION", UploadService.ACTION_START_UPLOAD);
                        intent.putExtra("EXTRA_DRIVE_ID", deviceInfo.getDriveId());
                        intent.putExtra("EXTRA_DEST_PATH", dirPath);
                        intent.putExtra("EXTRA_DRIVE_NAME", deviceInfo.getDisplayName());
                        intent.putExtra("EXTRA_PATH_LIST", path);

                        int initialState = isOffline ? Def.STATUS_FAILED_OFFLINE : Def.STATUS_PAUSED;

                        intent.putExtra("EXTRA_INITIAL_STATE", initialState);
                        // The same mFromInternal flag picks the analytics action below.
                        intent.putExtra("EXTRA_UPLOAD_FROM", mFromInternal ? UploadService.UPLOAD_FILE_INTERNAL : UploadService.UPLOAD_FILE_EXTERNAL);
                        startService(intent);

                        // Only launches without a share, which leave mDataSource at 0, open the
                        // upload queue screen.
                        if (mDataSource == 0) {
                            Intent intentUpload = new Intent();
                            intentUpload.setClass(UploadActivity.this, UploadQueueActivity.class);
                            startActivity(intentUpload);
                        }
                        // finish() only marks the activity as finishing, so the analytics events
                        // below still run.
                        finish();

                        //sendEvent
                        String deviceType = Utils.getDriveInfo(deviceInfo.getType());
                        String from = "deviceinfo_"+deviceType+"_"+deviceInfo.getDisplayName();
                        String action = "upload_from_local_device";
                        if (!mFromInternal) {
                            action = "upload_from_3rd_app";
                        }
                        // Three events are sent per file, with the device, the file extension and
                        // the full path as labels.
                        for (FileInfo item : uploadFileList) {
                            AnalyticsUtil.getInstance().sendEvent(action, from, 0L);
                            AnalyticsUtil.getInstance().sendEvent(action, "filetype_"+Utils.getFileExtension(item.getPath()), 0L);
                            AnalyticsUtil.getInstance().sendEvent(action, "filepath_"+item.getPath(), 0L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no device is chosen. If the map held several entries, the first in HashMap
     * iteration order would be taken.
     */
    private FileInfo getUploadDeviceInfo(){
        FileInfo deviceInfo = null;
        if (mMultiSelectDeviceMap.size() > 0) {
            Collection<FileInfo> deviceList = mMultiSelectDeviceMap.values();
            deviceInfo = deviceList.iterator().next();
        }
        return deviceInfo;
    }

    private void setupUI(){
        LayoutInflater inflater = getLayoutInflater();
        // Runs on every signed-in onStart, so the action bar view is inflated again and its action
        // button starts disabled until updateActionBtn runs.
        View actionbarView = inflater.inflate(R.layout.action_select_dir, null);

        if (!mIsShowMovingDialog) {
            ((TextView)actionbarView.findViewById(R.id.title)).setText(R.string.upload_dir_title);
        } else {
            ((TextView)actionbarView.findViewById(R.id.title)).setText(R.string.move_file_to);
        }

        mAddFolderBtn = actionbarView.findViewById(R.id.btn_add_folder);
        mAddFolderBtn.setOnClickListener(mAddFolderClickListener);

        ActionBar actionBar = getSupportActionBar();
        // The first call clears home, up and logo; the second replaces all display options with
        // the custom view alone.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionbarView);
        // The custom view's parent is cast to Toolbar, and zero insets let the view span the full
        // bar.
        Toolbar parent=(Toolbar)actionbarView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        mLoadingProgress = (ImageView) actionbarView.findViewById(R.id.action_progress_loading);
        mCancelBtn = actionbarView.findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(mCancelClickListener);

        mActionBtn = actionbarView.findViewById(R.id.btn_ok);
        mActionBtn.setEnabled(false);
        mActionBtn.setOnClickListener(mActionClickListener);
    }

    /**
     * Copies shared content that could not be read in place into a local file. It then reports to
     * mHandler with arg1 1 after a full copy or 0 otherwise, and the target path, which may be
     * null, in obj.
     */
    class SaveIntentFileThread extends Thread {

        private Intent mIntent = null;

        public SaveIntentFileThread(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            int complete = 0;
            InputStream is = null;
            FileOutputStream fos = null;
            // The stream URI and file name are read from the extras that parseBundleUri wrote back
            // into the intent.
            Bundle bundle = mIntent.getExtras();
            String mime_type = mIntent.getType();
            String file_path = null;
            String file_name = null;

            if (bundle != null) {
                try {
                    // A stream takes priority over text.
                    if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                        Uri uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                        is = getContentResolver().openInputStream(uri);
                    } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                        // Text is written as bytes in the platform default charset and saved with
                        // the text/plain type.
                        String str = bundle.getString(Intent.EXTRA_TEXT);
                        if (str != null) {
                            is = new ByteArrayInputStream(str.getBytes());
                            mime_type = "text/plain";
                        }
                    }

                    if (bundle.containsKey(INTENT_FILE_NAME))
                        file_name = bundle.getString(INTENT_FILE_NAME);

                    Log.i(TAG, "saving intent, mimeType = " + mime_type + ", name = " + file_name);

                    // Without a MIME type there is no target path, so nothing is written and
                    // complete stays 0.
                    if (mime_type != null) {
                        file_path = Utils.getSendIntentFileFullPath(mContext, mime_type, file_name);
                    }
                    if (file_path != null) {
                        File out_file = new File(file_path);

                        if (is != null && out_file != null) {
                            // An older file at the same path is deleted before writing.
                            if (out_file.exists()) {
                                out_file.delete();
                            }

                            fos = new FileOutputStream(out_file);
                            if (fos != null) {
                                byte[] buf = new byte[Def.COPY_BUFFER_SIZE];

                                while (true) {
                                    // read returns -1 at end of stream, and only then is complete
                                    // set to 1. An exception during the copy leaves it at 0, and
                                    // the handler shows the invalid-data dialog.
                                    int current = is.read(buf);

                                    if (current > 0) {
                                        fos.write(buf, 0, current);
                                    } else {
                                        // complete
                                        complete = 1;
                                        break;
                                    }
                                }
                                is.close();
                                fos.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing again after the normal close has no effect on these streams; these
                    // closes matter when the copy threw.
                    try {
                        if (is != null) is.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The result is sent even when the intent had no extras, with arg1 0 and a null path.
            Message message = mHandler.obtainMessage(MESSAGE_SAVE_INTENTFILE_COMPLETE, complete, 0, file_path);
            mHandler.sendMessage(message);

            super.run();
        }
    }

    /**
     * Extra key that passes a display name from parseBundleUri to SaveIntentFileThread and the
     * target file name.
     */
    private static final String INTENT_FILE_NAME = "intent_file_name";

    /**
     * Registered once per instance. The file data scheme is needed because media broadcasts carry
     * a file URI, and a filter without a scheme would not match them.
     */
    private void registerMediaScannerReceiver() {
        if (mMediaChangeReceiver == null) {
            mMediaChangeReceiver = new MediaChangeReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            intentFilter.addDataScheme("file");
            registerReceiver(mMediaChangeReceiver, intentFilter);
        }
    }

    /**
     * Does nothing when not registered, so onDestroy can call it after an onStart that returned
     * early.
     */
    private void unregisterMediaScannerReceiver() {
        if (mMediaChangeReceiver != null) {
            unregisterReceiver(mMediaChangeReceiver);
            mMediaChangeReceiver = null;
        }
    }

    /**
     * Registered only when the network was up at onStart, so its receiver reacts only to a later
     * loss.
     */
    private void registerNetworkConnectionChangeReceiver() {
        if(mNetworkConnStateChangeReceiver == null){
            mNetworkConnStateChangeReceiver = new NetworkConnStateChangeReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkConnStateChangeReceiver, intentFilter);
        }
    }

    private void unregisterNetworkConnectionChangeReceiver() {
        if(mNetworkConnStateChangeReceiver != null){
            unregisterReceiver(mNetworkConnStateChangeReceiver);
            mNetworkConnStateChangeReceiver = null;
        }
    }

    /**
     * Only eject is acted on; mount and scan-finished broadcasts are just logged.
     */
    private class MediaChangeReceiver extends BroadcastReceiver {
        private static final String TAG = "MediaChangeReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String intentPath = null;
            String sdCardPath = null;

            Uri uri = intent.getData();
            if (uri != null) {
                intentPath = uri.getPath();
            }

            File sdcardFile = Environment.getExternalStorageDirectory(); // is top dir of primary storage
            if (sdcardFile != null) {
                sdCardPath = sdcardFile.getAbsolutePath();
            }
            Log.i(TAG, "action = " + intent.getAction() + ", intentPath = " + intentPath + ", sdcardPath = " + sdCardPath);

            // A broadcast without a path, or with no primary storage path, is ignored.
            if (intentPath == null || sdCardPath == null) {
                return;
            }

            // Ejecting primary storage always leaves. Another volume leaves only if a selected
            // file's path begins with it: ejecting /mnt/extsd closes for /mnt/extsd/a.jpg but not
            // for /sdcard/a.jpg.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
                // leave only when a file to upload is on the ejected storage
                if (!intentPath.equals(sdCardPath)) {
                    Collection<FileInfo> fileList = mMultiSelectItemMap.values();
                    for (FileInfo fileItem : fileList) {
                        if (fileItem.getPath().startsWith(intentPath))
                        {
                            finish();
                            break;
                        }
                    }
                    return;
                }

                finish();
            }
        }
    }

    /**
     * Leaves as soon as a connectivity broadcast finds no connection; a broadcast that finds a
     * connection does nothing.
     */
    private class NetworkConnStateChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    if (!mNetworkUtility.isNetworkConnected()) {
                        finish();
                    }
                }
            }
        }
    }
}
