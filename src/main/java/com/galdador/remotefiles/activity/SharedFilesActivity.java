/*
 * Displays one shared file, named by the path of the launching intent's data URI, and lets the
 * user open it in another app, copy it to external storage, or export it to a remote drive.
 * onStart checks the cloud sign-in and starts two SDK clients; their init listeners set mFileShare
 * and mRemoteFileAccessReady, and once both are set readSharedFile loads the file's metadata into
 * mFileList and computes the local cache path mDownloadPath, while queryDrives fills mDriveList
 * for the banner. Every user action first stores a value in mAction and then calls startDownload.
 * The download callbacks post to mHandler, which reads mAction to open, save or upload the cached
 * copy. One progress dialog covers the whole transfer; an export shows the download as 0–50% and
 * the upload as 50–100%.
 */
package com.galdador.remotefiles.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.FileShare;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.Utils;

import belvolia.protobuf.RpcLayerException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Nearly all state lives in instance fields shared by the main thread, the AsyncTasks' background
 * threads, plain threads and SDK callbacks; mHandler is the point where results come back to the
 * main thread.
 */
public class SharedFilesActivity extends PasscodeBaseActivity {

    private static final String TAG = SharedFilesActivity.class.getSimpleName();

    // Request code
    private static final int REQUEST_WELCOME_PAGE = 0;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct from each other.
     */
    private static final int REQUEST_ACCOUNT_CONFIRM = 1;
    private static final int REQUEST_SELECT_REMOTE_PATH = 2;
    
    // Action
    private static final int ACTION_EXPORT = 1;
    /**
     * Values of mAction. The action is chosen before startDownload, and it decides both how
     * download progress is scaled and what the download-success message does next.
     */
    private static final int ACTION_SAVE = 2;
    private static final int ACTION_NONE = -1;
    private static final int ACTION_OPEN = 0;

    // Handler Message
    private static final int MESSAGE_DOWNLOAD_SUCCESS = 0;
    /**
     * What codes mHandler handles; they are posted from transfer callbacks, the save thread and
     * the event listener.
     */
    private static final int MESSAGE_DOWNLOAD_FAILED = 1;
    private static final int MESSAGE_UPLOAD_SUCCESS = 2;
    private static final int MESSAGE_UPLOAD_FAILED = 3;
    private static final int MESSAGE_SAVE_TO_SDCARD_COMPLETE = 4;
    private static final int MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT = 5;
    private static final int MESSAGE_DRIVE_STATUS_CHANGED_EVENT = 6;

    /**
     * Results of getDriveStatus; setBanner also stores them as the banner's tag, where the banner
     * click listener reads them back.
     */
    private static final int DRIVE_STATUS_NONE = 0;
    private static final int DRIVE_STATUS_ONLINE = 1;
    private static final int DRIVE_STATUS_OFFLINE = 2;

    private Activity mActivity = null;
    private CcdiClient mCcdiClient = null;
    private FileShare mFileShare = null;
    private RemoteFileAccess mRemoteFileAccess = null;
    /**
     * Set to true only when remote-file-access init reports 0; readSharedFile and queryDrives do
     * nothing until then.
     */
    private boolean mRemoteFileAccessReady = false;
    /**
     * Set by checkSignInAcerCloudState on the portal path and consumed once by the CCDI init
     * listener, which then starts a background login.
     */
    private boolean mBackgroundSsoSignIn = false;
    private int mAction = ACTION_NONE;
    /**
     * The download request's id, filled in by the download listener's onStart and reset to "" in
     * onFinish; cancelDownload uses it, and progress callbacks for other ids are ignored.
     */
    private String mDownloadRequestId = null;
    /**
     * Assigned both from uploadAsync's return value and from the upload listener's onStart, and
     * reset to "" when the upload finishes.
     */
    private String mUploadRequestId = null;
    /**
     * Local cache location, default download dir + file id + "/" + file name, computed and
     * validated by GetSharedFileListTask; open, save and upload all read the file here.
     */
    private String mDownloadPath = null;
    /**
     * Remote folder chosen in the picker; it is cleared on picker cancel, download failure, and
     * upload success or failure.
     */
    private FileInfo mRemoteDestInfo = null;
    private MenuItem mMenuRefresh = null;
    private MenuItem mMenuExport = null;
    private boolean mLoadingVisibility = false;
    /**
     * Apps that can view the file, in the same order as the items in the chooser dialog, so a
     * picker position indexes straight into this list.
     */
    private ArrayList<ResolveInfo> mExportingAppInfoList = null;
    /**
     * The app the user picked; null makes openDownloadedFile fall back to an unaddressed
     * ACTION_VIEW intent.
     */
    private ResolveInfo mOpenAppInfo = null;
    private ListDialog mListDialog = null;
    /**
     * Holds either the unable-to-view dialog or the save-progress dialog; the save-complete
     * message only acts while it is non-null.
     */
    private Dialog mDialog = null;
    /**
     * Each task is kept so that starting a new one cancels the previous run, and onDestroy can
     * cancel the list and drive queries.
     */
    private GetSharedFileListTask mGetSharedFileListTask = null;
    private DownloadFileTask mDownloadFileTask = null;
    private UploadFileTask mUploadFileTask = null;
    private GetDrivesTask mGetDrivesTask = null;

    /**
     * Stays empty until onStart parses it from the intent; the emptiness check there keeps it from
     * being re-parsed on later starts.
     */
    private String mFileId = "";

    private View mBanner = null;
    private TextView mBannerText = null;
    private ListView mListView = null;
    /**
     * Holds at most one entry; the code everywhere treats index 0 as the shared file.
     */
    private List<FileShare.FileShareInfo> mFileList = null;
    private ShareAdapter mShareAdapter = null;
    private OneButtonDialog mProgressDialog = null;
    private List<RemoteFileAccess.DriveInfo> mDriveList = null;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_shared_files);

        mActivity = this;

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.app_name);

        // The home icon's id varies with the action bar implementation, so the platform id is
        // tried first and then the app's own; padding is applied only if one of them is found.
        ImageView homeView = (ImageView) findViewById(android.R.id.home);
        if (homeView == null) {
            homeView = (ImageView) findViewById(R.id.home);
        }

        if (homeView != null) {
            int right = (int) getResources().getDimension(R.dimen.title_padding_left);
            homeView.setPadding(0, 0, right, 0);
        }

        // Both lists are created here and afterwards only cleared and refilled, so the adapter and
        // tasks keep the same instances.
        mFileList = new ArrayList<FileShare.FileShareInfo>();
        mDriveList = new ArrayList<RemoteFileAccess.DriveInfo>();

        mBanner = findViewById(R.id.banner_default);
        mBannerText = (TextView)findViewById(R.id.banner_text);

        mListView = (ListView) findViewById(R.id.listview);
        mShareAdapter = new ShareAdapter();
        mListView.setAdapter(mShareAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without the cloud sign-in, the remote-files flag is reset and the welcome page is shown;
        // its result decides in onActivityResult whether this screen closes.
        if (!Sys.isSignedInAcerCloud(mActivity)) {
            // Acer Cloud is not signed in
            Utils.setRemoteFilesSignIn(mActivity, false);

            L.i(TAG, "Acer Cloud is not signed in, show welcome page");

            Intent intent = new Intent(mActivity, WelcomePageActivity.class);
            intent.putExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_SIGN_IN_LATER", false);

            startActivityForResult(intent, REQUEST_WELCOME_PAGE);
        } else if (isStartActivity || checkSignInAcerCloudState()) {
            // The null check limits initialization to once per instance; onDestroy nulls the
            // client after deinit. The spinner turned on here is turned off in the CCDI init
            // listener.
            if (mCcdiClient == null) {
                setLoadingVisibility(true);

                mCcdiClient = new CcdiClient(mActivity);

                try {
                    mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
                } catch (AcerCloudIllegalArgumentException e) {
                    e.printStackTrace();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }

            if (mRemoteFileAccess == null) {
                try {
                    // The outcome arrives in mOnRemoteFileAccessInitListener, which sets
                    // mRemoteFileAccessReady and runs the first queries.
                    mRemoteFileAccess = new RemoteFileAccess(mActivity);
                    mRemoteFileAccess.initSDK(mOnRemoteFileAccessInitListener);
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                } catch (AcerCloudIllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // The id is the URI path without its leading slash; for example a data path "/abc123"
            // gives the file id "abc123".
            if (TextUtils.isEmpty(mFileId)) {
                Intent intent = getIntent();
                Uri url = intent.getData();

                L.i(TAG, "url: " + url.toString());

                mFileId = url.getPath();

                if (mFileId.startsWith("/")) {
                    mFileId = mFileId.substring(1);
                }

                // This only starts the query if both SDKs are already ready; the two init
                // listeners call readSharedFile again, so whichever finishes last starts it.
                readSharedFile();
            }
        }
    }

    /**
     * Three outcomes: the portal case and the already-confirmed case count as signed in (the
     * portal case also asks for a background login), while otherwise the confirm screen is started
     * and false is returned.
     */
    private boolean checkSignInAcerCloudState() {
        boolean signedIn = false;
        if (com.galdador.aop.util.belvolia.Utils.isUsePortal(mActivity)) {
            Log.i(TAG, "Using Acer portal and has account, start query");
            mBackgroundSsoSignIn = true;
            signedIn = true;
        } else if (Utils.isRemoteFilesSignIn(mActivity)) {
            Log.i(TAG, "RemoteFiles had been signed in, start query");
            signedIn = true;
        } else {
            // signed in by Acer Cloud, need permission from user
            Intent intent = new Intent(mActivity, AccountConfirmActivity.class);
            startActivityForResult(intent, REQUEST_ACCOUNT_CONFIRM);
        }

        return signedIn;
    }

    @Override
    protected void onDestroy() {
        // Cleanup order: an open progress dialog first cancels its transfers, then the pending
        // queries are cancelled, then both SDK clients are deinitialized.
        super.onDestroy();

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            cancelDownloadDialog();
        }
        if (mGetSharedFileListTask != null) {
            mGetSharedFileListTask.cancel(true);
        }
        if (mGetDrivesTask != null) {
            mGetDrivesTask.cancel(true);
        }

        if (mCcdiClient != null) {
            try {
                mCcdiClient.deInitSDK();
                // The field is nulled only after deinit succeeds; if deinit throws, the reference
                // stays.
                mCcdiClient = null;
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }

        if (mRemoteFileAccess != null) {
            try {
                mRemoteFileAccess.deinitSDK();
                mRemoteFileAccess = null;
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The refresh item in group 1 is only a host for the loading spinner's action view.
        mMenuRefresh = menu.add(1, Def.MENU_ITEM_PROGRESS, 0, R.string.refresh).setVisible(true);
        MenuItemCompat.setShowAsAction(mMenuRefresh, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        // This item only hosts the loading spinner. Def.MENU_ITEM_EXPORT is the export item
        // handled in onOptionsItemSelected.
        MenuItemCompat.setActionView(mMenuRefresh, R.layout.progress);

        // The export item starts enabled with the grey icon; setBanner and GetSharedFileListTask
        // later set its icon and enabled state.
        mMenuExport = menu.add(0, Def.MENU_ITEM_EXPORT, 0, R.string.menu_download)
                .setIcon(R.drawable.ic_download_d).setVisible(true);
        MenuItemCompat.setShowAsAction(mMenuExport, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        // Reapplies a spinner state that may have been set before the menu existed.
        setLoadingVisibility(mLoadingVisibility);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Export requires that sync mode allows it and that at least one drive is connected;
            // it opens the remote folder picker, and the download starts only when the picker
            // returns a folder.
            case Def.MENU_ITEM_EXPORT:
                if (!isNoSyncMode()) {
                    if (getDriveStatus() == DRIVE_STATUS_ONLINE) {
                        mAction = ACTION_EXPORT;
                        startRemotePicker();
                    } else {
                        Toast.makeText(mActivity, R.string.no_remote_pc, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_WELCOME_PAGE:
                // Back from the welcome page closes this screen.
                if (resultCode == AccountApi.ACTIVITY_RESULT_CODE_BACK) {
                    finish();
                }

                break;
            case REQUEST_ACCOUNT_CONFIRM:
                // On confirmation the account is marked as signed in for remote files, and on
                // KitKat and later the document-provider roots are notified so system pickers
                // reload them.
                if (resultCode == AccountConfirmActivity.RESULT_YES) {
                    Sys.setSignInLater(mActivity, false);
                    Utils.setRemoteFilesSignIn(mActivity, true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        getContentResolver().notifyChange(DocumentsContract
                                .buildRootsUri("com.galdador.remotefiles.provider.remotefilesdocumentprovider"), null);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // user doesn't set up, just close
                    finish();
                }

                break;
            case REQUEST_SELECT_REMOTE_PATH:
                // A cancelled picker or a missing result drops the pending export.
                if (resultCode != RESULT_OK || data == null) {
                    mAction = ACTION_NONE;
                    mRemoteDestInfo = null;

                    break;
                }

                // The picker returns the chosen folder as a serialized FileInfo, which carries the
                // drive id and path used by UploadFileTask.
                mRemoteDestInfo = (FileInfo) data.getSerializableExtra("key_select_path_file_info");

                L.i(TAG, "Upload to " + mRemoteDestInfo.getPath());

                mAction = ACTION_EXPORT;
                // Export first downloads the file into the local cache; the download-success
                // message then calls startUpload because mAction is ACTION_EXPORT.
                startDownload();

                break;
        }
    }

    /**
     * UploadActivity, launched in remote-picker mode, is used to choose a destination folder; its
     * result is handled under REQUEST_SELECT_REMOTE_PATH.
     */
    private void startRemotePicker() {
        Intent intentUpload = new Intent();

        intentUpload.setClass(mActivity, UploadActivity.class);
        intentUpload.putExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_REMOTE_PICKER", true);

        startActivityForResult(intentUpload, REQUEST_SELECT_REMOTE_PATH);
    }

    /**
     * Cancels both the local task and, if a request id has been reported, the SDK's transfer
     * request.
     */
    private void cancelDownload() {
        Log.e(TAG, "cancel download");

        if (mDownloadFileTask != null && !mDownloadFileTask.isCancelled()) {
            mDownloadFileTask.cancel(true);
        }

        if (!TextUtils.isEmpty(mDownloadRequestId)) {
            try {
                mFileShare.cancelAsyncTransferRequest(mDownloadRequestId);
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
    }

    private void cancelDownloadDialog() {
        cancelDownload();
        // During export the dialog shows the upload too, which is cancelled on its own thread, as
        // the request goes to the daemon. mUploadRequestId is cleared when the upload finishes.
        final String uploadRequestId = mUploadRequestId;
        // The id and client are copied into finals so the thread works with the values present at
        // cancel time, even if the fields are cleared or nulled afterwards.
        final RemoteFileAccess remoteFileAccess = mRemoteFileAccess;
        if (!TextUtils.isEmpty(uploadRequestId) && remoteFileAccess != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        remoteFileAccess.cancelAsyncTransferRequest(uploadRequestId);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        dismissProgressDialog();
    }

    /**
     * Does nothing once the dialog is dismissed, so late progress callbacks after a cancel are
     * dropped.
     */
    private void updateProgressDialog(int percentage) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setProgressMessage(percentage + " %");
            mProgressDialog.setProgress(percentage);
        }
    }

    /**
     * Replaces mProgressDialog; both the cancel button and a back-press cancel go to
     * cancelDownloadDialog.
     */
    private void showProgressDialog(String title, int id) {
        String message = mActivity.getString(id);

        mProgressDialog = Utils.showDownloadDialog(mActivity, title, message,
                mOnDownloadCancelClickListener, mOnDownloadCancelListener);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Requires mFileShare; an unfinished earlier download task is cancelled before a new one
     * starts. The Object argument only fills execute's varargs.
     */
    private void startDownload() {
        if (mFileShare != null && mFileId != null) {
            if (mDownloadFileTask != null && !mDownloadFileTask.isCancelled()) {
                mDownloadFileTask.cancel(true);
            }
            mDownloadFileTask = new DownloadFileTask();
            mDownloadFileTask.execute(new Object());
        }
    }

    /**
     * Also requires a chosen destination, so an upload runs only in the export flow after the
     * picker.
     */
    private void startUpload() {
        if (mFileShare != null && mFileId != null && mRemoteDestInfo != null) {
            if (mUploadFileTask != null && !mUploadFileTask.isCancelled()) {
                mUploadFileTask.cancel(true);
            }
            mUploadFileTask = new UploadFileTask();
            mUploadFileTask.execute(new Object());
        }
    }

    /**
     * Needs both the FileShare client and a ready remote-access client; otherwise the call does
     * nothing and waits for the other init listener to call it again.
     */
    private void readSharedFile() {
        if (mFileShare != null && mFileId != null && mRemoteFileAccessReady) {
            if (mGetSharedFileListTask != null && !mGetSharedFileListTask.isCancelled()) {
                mGetSharedFileListTask.cancel(true);
            }
            mGetSharedFileListTask = new GetSharedFileListTask();
            mGetSharedFileListTask.execute(new Object());
        }
    }

    /**
     * Runs only after remote-access init; it is called again from drive create and update events.
     */
    private void queryDrives() {
        if (mRemoteFileAccessReady) {
            if (mGetDrivesTask != null && !mGetDrivesTask.isCancelled()) {
                mGetDrivesTask.cancel(true);
            }
            mGetDrivesTask = new GetDrivesTask();
            mGetDrivesTask.execute(new Object());
        }
    }

    /**
     * The flag is stored because the menu may not exist yet; onCreateOptionsMenu reapplies it.
     */
    private void setLoadingVisibility(boolean visibility) {
        mLoadingVisibility = visibility;

        Sys.showProgressbar(mMenuRefresh, R.id.act_progress_loading,
                mLoadingVisibility);
    }

    /**
     * Code 0 marks remote access ready and starts the file and drive queries; -8 shows the
     * storage-permission dialog; any other code leaves the flag false, so neither query ever runs.
     */
    CcdiClient.OnSDKInitListener mOnRemoteFileAccessInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int resultCode) {
            Log.i(TAG, "mOnRemoteFileAccessInitListener get result: " + resultCode);

            // -8: storage permission denied, 0: success
            if (resultCode == -8) {
                RemoteFilesMainActivity.showStoragePermissionDeniedDialog(SharedFilesActivity.this);
            } else if (resultCode == 0) {
                mRemoteFileAccessReady = true;
                readSharedFile();
                queryDrives();
            }
        }
    };

    /**
     * Hides the spinner; on success it fetches the FileShare client, tries the metadata query,
     * registers for SDK events, and starts the pending background login if one was requested.
     */
    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int resultCode) {
            L.i(TAG, "mOnCcdiClientInitListener get result: " + resultCode);

            setLoadingVisibility(false);

            // -8: storage permission denied, 0: success
            if (resultCode == -8) {
                RemoteFilesMainActivity.showStoragePermissionDeniedDialog(SharedFilesActivity.this);
            } else if (resultCode == 0) {
                try {
                    // getFileShare can throw AcerCloudException, which is caught at the bottom; in
                    // that case mFileShare stays null and no download or query can start.
                    mFileShare = mCcdiClient.getFileShare();
                    readSharedFile();

                    // must run in a thread, avoid blocking ui thread
                    Thread thread = new Thread() {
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
                    };
                    thread.start();

                    if (mBackgroundSsoSignIn) {
                        mBackgroundSsoSignIn = false;

                        // Runs once, because the flag is cleared first; user and device ids are
                        // read from the CCDI client and the result only reaches the logging
                        // listener.
                        Thread loginThread = new Thread() {
                            public void run() {
                                AccountApi accountApi = new AccountApi(mActivity);
                                try {
                                    long accountId = mCcdiClient.getUserId();
                                    long deviceId = mCcdiClient.getDeviceId();
                                    accountApi.login(accountId, deviceId, mOnBackgroundLogInListener);
                                } catch (AcerCloudIllegalArgumentException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "ssologin error with error: " + e.getMessage());
                                } catch (AcerCloudException e) {
                                    Log.e(TAG, "ccdiClient get data error with error: " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        };

                        loginThread.start();

                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only drive status and drive connection changes do any work; both post to mHandler, which was
     * created with the activity, so mDriveList and the banner are changed on the main thread.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

        @Override
        public void onUserSessionChange(final UserSession newUserSession)
                throws RemoteException {
        }

        @Override
        public void onFindSdkUpdate(final int result) throws RemoteException {
        }

        @Override
        public void onSsoFailed(int errorcode) throws RemoteException {
        }

        @Override
        public void onDeviceStatusChange(long deviceId, int changeType) throws RemoteException {
            Log.i(TAG, "onDeviceStatusChange with driveId: " + deviceId + ", changeType: " + changeType);
        }

        @Override
        public void onDeviceConnectionChange(long deviceId, int connectionType, int status)
                throws RemoteException {
        }

        @Override
        public void onRouteTypeChange(long deviceId, int routeType) throws RemoteException {
        }

        @Override
        public void onReceiveEndpointMessage(String message) throws RemoteException {
        }

        @Override
        public void onSyncStatusChange(int feature, int baseState) throws RemoteException {
        }

        @Override
        public void onDriveStatusChange(long driveId, int changeType) throws RemoteException {
            Log.i(TAG, "onDriveStatusChange with driveId: " + driveId + ", changeType: " + changeType);

            // changeType goes in arg1 and driveId is boxed into obj as a Long, which the handler
            // casts back.
            Message msg = mHandler.obtainMessage(MESSAGE_DRIVE_STATUS_CHANGED_EVENT, changeType, 0,  driveId);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDriveContentChange(long driveId) throws RemoteException {
        }

        @Override
        public void onDriveConnectionChange(long driveId, int connectionType, int status) throws RemoteException {
            Log.i(TAG, "onDriveConnectionChange with driveId: " + driveId + ", connectionType: " + connectionType);

            // connectionType is sent in arg1, and the handler writes it into the matching drive's
            // status field.
            Message msg = mHandler.obtainMessage(MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT, connectionType, 0,  driveId);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onAppUpgradeStatusChange(String appId) throws RemoteException {
            // Ignore App Upgrade in RemoteFiles
        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {
        }

    };

    /**
     * Only logs the outcome; a failed background login does not change the screen.
     */
    private AccountApi.OnLogInListener mOnBackgroundLogInListener = new AccountApi.OnLogInListener() {
        @Override
        public void onResult(int resultCode) {
            Log.i(TAG, "mOnBackgroundLogInListener get result: " + resultCode);
        }
    };

    /**
     * Runs before any download: it builds the list of apps for the cached path, then offers a save
     * when none exist, opens directly when exactly one exists, or shows a chooser; the chosen path
     * then calls startDownload.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (isNoSyncMode()) {
                return;
            }

            mAction = ACTION_OPEN;

            FileShare.FileShareInfo fileInfo = mFileList.get(0);
            if (mExportingAppInfoList == null) {
                mExportingAppInfoList = new ArrayList<ResolveInfo>();
            }
            mExportingAppInfoList.clear();

            // dismiss dialog first
            if (mListDialog != null && mListDialog.isShowing()) {
                mListDialog.dismiss();
                mListDialog = null;
            }

            // query activities able to view the file
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The intent only needs the path and MIME type, so viewer apps can be found before the
            // file has been downloaded.
            Uri uri = Uri.fromFile(new File(mDownloadPath));
            String mimeType = Utils.getFileMimeType(mDownloadPath);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ArrayList<ResolveInfo> appList = Utils.querySendIntentActivities(mActivity,
                    new String[] {mDownloadPath}, intent);

            // With no viewer app, the save offer appears only if an external save path exists;
            // otherwise nothing is shown.
            if (appList == null || appList.size() == 0) {
                mOpenAppInfo = null;

                // find phone internal storage
                String savePath = Utils.getDefaultExternalSavePath();
                if (savePath != null) {
                    Log.e(TAG, "open file activity not found! save path = " + savePath);

                    String description = mActivity.getString(R.string.open_file_failed_failed_description, savePath);
                    mDialog = Utils.showUnableViewFileDialog(mActivity, description,
                            mUnableViewFileSaveClickListener, mDialogCancelClickListener);
                }
            } else {
                ArrayList<ListDialog.ListDialogItem> pickerItems = new ArrayList<ListDialog.ListDialogItem>();
                PackageManager pm = mActivity.getPackageManager();
                
                if (appList != null && appList.size() > 0) {
                    for (ResolveInfo resolveInfo : appList) {
                        ListDialog.ListDialogItem item = new ListDialog.ListDialogItem();
                        item.text = resolveInfo.loadLabel(pm);
                        item.icon = resolveInfo.loadIcon(pm);
                        pickerItems.add(item);
                        mExportingAppInfoList.add(resolveInfo);
                    }
                }

                // With exactly one app, the chooser is skipped by calling its click listener with
                // position 0.
                if (mExportingAppInfoList != null && mExportingAppInfoList.size() == 1) {
                    mOpenAppOnItemClickListener.onItemClick(null, null, 0, 0);
                } else {
                    // dismiss dialog first
                    if (mListDialog != null && mListDialog.isShowing()) {
                        mListDialog.dismiss();
                        mListDialog = null;
                    }

                    mListDialog = new ListDialog(mActivity);
                    mListDialog.setTitle(R.string.opening);
                    mListDialog.setItemList(pickerItems);
                    mListDialog.setOnItemClickListener(mOpenAppOnItemClickListener);
                    mListDialog.show();
                }
            }
        }
    };

    /**
     * position indexes mExportingAppInfoList, which was filled in the same order as the chooser
     * items.
     */
    private final AdapterView.OnItemClickListener mOpenAppOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListDialog != null && mListDialog.isShowing()) {
                mListDialog.dismiss();
                mListDialog = null;
            }

            mOpenAppInfo = mExportingAppInfoList.get(position);

            mAction = ACTION_OPEN;

            startDownload();
        }

    };

    /**
     * Chosen from the unable-to-view dialog; the download then ends in saveUnableViewFile rather
     * than opening the file.
     */
    private final View.OnClickListener mUnableViewFileSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }

            mAction = ACTION_SAVE;

            startDownload();
        }

    };

    private final View.OnClickListener mDialogCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }

    };

    // progress listener
    private DialogInterface.OnCancelListener mOnDownloadCancelListener = new DialogInterface.OnCancelListener() {
        // Back-press cancellation of the progress dialog; it stops transfers just as the cancel
        // button does.
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelDownloadDialog();
        }
    };

    private View.OnClickListener mOnDownloadCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            cancelDownloadDialog();
        }
    };

    /**
     * Runs on the main thread; transfer results, save results and drive events all pass through
     * here before any view or list is touched.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // After a download, open and save close the dialog, while export keeps it showing
                // for the upload's 50–100% range; ACTION_NONE does nothing.
                case MESSAGE_DOWNLOAD_SUCCESS:
                    if (TextUtils.isEmpty(mDownloadPath)) {
                        L.e(TAG, "Download success with empty download path!");
                    } else {
                        if (mAction == ACTION_OPEN) {
                            dismissProgressDialog();
                            openDownloadedFile();
                        } else if (mAction == ACTION_SAVE) {
                            dismissProgressDialog();
                            saveUnableViewFile();
                        } else if (mAction == ACTION_EXPORT) {
                            startUpload();
                        }
                    }
                    break;
                // The message depends on connectivity: a generic download error when a network
                // exists, otherwise a no-connection message. The pending export is cleared.
                case MESSAGE_DOWNLOAD_FAILED:
                    dismissProgressDialog();
                    if (TextUtils.isEmpty(mDownloadPath)) {
                        L.e(TAG, "Download failed with empty download path!");
                    } else {
                        NetworkUtility nu = new NetworkUtility(mActivity);
                        String errorMessage = mActivity.getString(nu.isNetworkConnected() ?
                                R.string.download_file_fail : R.string.powermode_no_connect_available);
                        Utils.showAlertDialog(mActivity, errorMessage);

                        mRemoteDestInfo = null;
                        mAction = ACTION_NONE;
                    }
                    break;
                case MESSAGE_UPLOAD_SUCCESS:
                    dismissProgressDialog();
                    mRemoteDestInfo = null;
                    mAction = ACTION_NONE;
                    Utils.showAlertDialogWithoutTitle(mActivity, getString(R.string.notification_message_upload_complete));
                    break;
                case MESSAGE_UPLOAD_FAILED:
                    dismissProgressDialog();
                    NetworkUtility nu = new NetworkUtility(mActivity);
                    String errorMessage = mActivity.getString(nu.isNetworkConnected() ?
                            R.string.upload_invalid_data_description : R.string.powermode_no_connect_available);
                    Utils.showAlertDialog(mActivity, errorMessage);

                    mRemoteDestInfo = null;
                    mAction = ACTION_NONE;
                    break;
                // arg1 is the save thread's result code and obj the save folder; if the save
                // dialog has already gone, the result is dropped.
                case MESSAGE_SAVE_TO_SDCARD_COMPLETE:
                    // only when the save progress dialog is still shown
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;

                        // arg1: 1 = saved, 5 = not enough space, otherwise failed
                        String message;
                        if (msg.arg1 == 1 && msg.obj != null) {
                            message = mActivity.getString(R.string.open_file_failed_save_success_message, (String) msg.obj);
                        } else if (msg.arg1 == 5) {
                            message = mActivity.getString(R.string.message_no_enough_space);
                        } else {
                            message = mActivity.getString(R.string.open_file_failed_save_failed_message);
                        }

                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

                        mAction = ACTION_NONE;
                    }
                    break;
                case MESSAGE_DRIVE_CONNECTION_CHANGED_EVENT:
                {
                    long drivedId = (Long)msg.obj;
                    int status = msg.arg1;

                    // A drive id of -1 is ignored; a matching drive takes the new value and the
                    // banner is recomputed.
                    if (drivedId != -1) {
                        for (RemoteFileAccess.DriveInfo info : mDriveList) {
                            if (info.id == drivedId) {
                                info.status = status;
                                break;
                            }
                        }

                        setBanner();
                    }
                }
                    break;
                case MESSAGE_DRIVE_STATUS_CHANGED_EVENT:
                {
                    long driveId = (Long)msg.obj;
                    int changeType = msg.arg1;

                    if (driveId != -1) {
                        // 1: create, 2: delete, 3: update
                        switch (changeType) {
                            case 1:
                                Log.i(TAG,"CREATE, driveId = " + driveId);
                                queryDrives();
                                break;
                            case 2:
                                Log.i(TAG,"DELETE, driveId = " + driveId);

                                // The loop breaks right after remove, so the for-each does not
                                // continue over the changed list.
                                for (RemoteFileAccess.DriveInfo info : mDriveList) {
                                    if (info.id == driveId) {
                                        mDriveList.remove(info);
                                        break;
                                    }
                                }

                                setBanner();

                                break;
                            case 3:
                                Log.i(TAG,"UPDATE, driveId = " + driveId);
                                queryDrives();
                                break;
                        }
                    }
                }
                    break;
            }
        }

    };

    /**
     * Upload progress fills the second half of the dialog. For example, fileSize 200 with 100 sent
     * gives (200+100)*100/(2*200) = 75%.
     */
    private RemoteFileAccess.OnTransferProgressListener mUploadProgressListener = new RemoteFileAccess.OnTransferProgressListener() {

        @Override
        public void onProgress(String requestId, long value) {
            L.i(TAG, "upload requestId: " + requestId + ", transferredSize: " + value);

            // Callbacks for any other request id, including after the id is reset to "", are
            // ignored, as is any value outside 0..fileSize.
            if (mUploadRequestId.equals(requestId) && mFileList != null && mFileList.size() > 0) {
                FileShare.FileShareInfo fileInfo = mFileList.get(0);
                long totalSize = fileInfo.fileSize;
                if (value < 0 || totalSize < 0 || value > totalSize) {
                    return;
                }

                int percentage = 0;

                if (totalSize > 0) {
                    // upload, from 50% to 100%
                    percentage = (int) ((totalSize + value) * 100 / (2 * totalSize));
                }

                updateProgressDialog(percentage);
            }
        }

        @Override
        public void onStart(String requestId, long size) {
            L.i(TAG, "upload requestId: " + requestId + ", totalSize: " + size);

            // Also records the id here, since this may be called before uploadAsync has returned
            // it to UploadFileTask.
            mUploadRequestId = requestId;
        }

        @Override
        public void onFinish(String requestId, int status) {
            L.i(TAG, "upload requestId: " + requestId + ", result: " + status);

            if (status == RemoteFileAccess.RequestStatus.ERROR) {
                mHandler.sendEmptyMessage(MESSAGE_UPLOAD_FAILED);
            } else if (status == RemoteFileAccess.RequestStatus.DONE) {
                mHandler.sendEmptyMessage(MESSAGE_UPLOAD_SUCCESS);
            }

            // Clearing the id stops late progress callbacks for the finished request from
            // matching. Statuses other than DONE and ERROR post no message.
            mUploadRequestId = "";

            return;
        }
    };

    /**
     * Download progress uses the full range for open and save but only 0–50% for export. For
     * example, fileSize 200 with 50 received gives 25% when opening and 50*100/400 = 12% when
     * exporting.
     */
    private FileShare.OnTransferProgressListener mOnDownloadProgressListener = new FileShare.OnTransferProgressListener() {

        @Override
        public void onProgress(String requestId, long value) {
            L.i(TAG, "download requestId: " + requestId + ", transferredSize: " + value);

            if (mDownloadRequestId.equals(requestId) && mFileList != null && mFileList.size() > 0) {
                FileShare.FileShareInfo fileInfo = mFileList.get(0);
                long totalSize = fileInfo.fileSize;
                if (value < 0 || totalSize < 0 || value > totalSize) {
                    return;
                }

                int percentage = 0;

                if (totalSize > 0) {
                    if (mAction == ACTION_OPEN || mAction == ACTION_SAVE) {
                        // download, from 0% to 100%
                        percentage = (int) (value * 100 / totalSize);
                    } else if (mAction == ACTION_EXPORT) {
                        // download, from 0% to 50%
                        percentage = (int) (value * 100 / (2 * totalSize));
                    }
                }

                updateProgressDialog(percentage);
            }
        }

        @Override
        public void onStart(String requestId, long size) {
            L.i(TAG, "download requestId: " + requestId + ", totalSize: " + size);

            // Recorded so cancelDownload can cancel this request and so onProgress can match its
            // callbacks.
            mDownloadRequestId = requestId;
        }

        @Override
        public void onFinish(String requestId, int status) {
            L.i(TAG, "download requestId: " + requestId + ", result: " + status);

            // Only ERROR and DONE post a message; any other status clears the id without notifying
            // the handler, so the progress dialog stays up.
            if (status == RemoteFileAccess.RequestStatus.ERROR) {
                mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_FAILED);
            } else if (status == RemoteFileAccess.RequestStatus.DONE) {
                mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_SUCCESS);
            }

            mDownloadRequestId = "";

            return;
        }

    };

    /**
     * Opens the connect-device screen; the banner's tag, set by setBanner, decides which usage
     * event is reported, and only the none and offline states report one.
     */
    View.OnClickListener mOnBannerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mActivity, ConnectDeviceActivity.class);
            mActivity.startActivity(intent);

            if (v.getTag() != null) {
                int status = (Integer)v.getTag();
                String logAction = null;

                if (status == DRIVE_STATUS_NONE) {
                    logAction = "nosrcdevice_banner";
                } else if (status == DRIVE_STATUS_OFFLINE) {
                    logAction = "fs_srcdeviceoffline_banner";
                }

                if (logAction != null) {
                    ReportEvent reportEvent = new ReportEvent(mCcdiClient);
                    reportEvent.sendEvent(logAction, null);
                }
            }
        }
    };

    /**
     * Lists the contents of mFileList; the ViewTag holder caches the row's child views so recycled
     * rows skip findViewById.
     */
    private class ShareAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFileList == null ? 0 : mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position past the end instead of throwing.
            return mFileList != null && mFileList.size() > position ? mFileList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mFileList != null && mFileList.size() > position) {
                ViewTag viewTag;

                if (convertView == null) {
                    viewTag = new ViewTag();

                    convertView = LayoutInflater.from(mActivity).inflate(R.layout.shared_file_item, null);
                    viewTag.imageIcon = (ImageView)convertView.findViewById(R.id.img_icon);
                    viewTag.textTitle = (TextView)convertView.findViewById(R.id.text_title);
                    viewTag.textDescription = (TextView)convertView.findViewById(R.id.text_description);

                    convertView.setTag(viewTag);
                } else {
                    viewTag = (ViewTag)convertView.getTag();
                }

                FileShare.FileShareInfo fileInfo = mFileList.get(position);

                // show file icon
                if (viewTag.imageIcon != null) {
                    int resId = Utils.getResIdByFileExtension(Utils.getFileExtension(fileInfo.fileName));
                    viewTag.imageIcon.setImageResource(resId);
                }

                // show file name
                if (viewTag.textTitle != null) {
                    viewTag.textTitle.setText(fileInfo.fileName);
                }

                // show expiration date
                if (viewTag.textDescription != null) {
                    // expireTime is read as seconds since the epoch and multiplied by 1000 for
                    // Date; an empty value leaves the description unset.
                    if (!TextUtils.isEmpty(fileInfo.expireTime)) {
                        // format date to 07/31/2015 09:19 AM
                        SimpleDateFormat formater = new SimpleDateFormat(
                                "MM/dd/yyyy hh:mm aaa", Locale.US);
                        String time = formater.format(new Date(Long
                                .parseLong(fileInfo.expireTime) * 1000));

                        // The expire_date string holds a literal %date% placeholder, which is
                        // replaced with the formatted time.
                        String description = mActivity.getString(
                                R.string.expire_date).replace("%date%", time);

                        viewTag.textDescription.setText(description);
                    }
                }
            }

            return convertView;
        }

        private class ViewTag {
            ImageView imageIcon;
            TextView textTitle;
            TextView textDescription;
        }
    }

    /**
     * Reads the shared file's metadata in the background; results are built in mResultList and
     * copied into mFileList on the main thread, so the adapter never sees a half-filled list.
     */
    private class GetSharedFileListTask extends AsyncTask<Object, Object, String> {

        private final List<FileShare.FileShareInfo> mResultList = new ArrayList<FileShare.FileShareInfo>();

        @Override
        protected void onPreExecute() {
            setLoadingVisibility(true);
        }

        @Override
        public String doInBackground(Object... params) {
            String errorMessage = null;

            mResultList.clear();

            try {
                // A null result adds nothing and reports no error, so the list ends up empty and
                // export is disabled.
                FileShare.FileShareInfo fileInfo = mFileShare.readFileMetadata(mFileId);
                if (fileInfo != null) {
                    String downloadDir = Utils.getDefaultDownloadPath(mActivity);
                    // The file gets its own folder named by its id; for instance dir "/d/", id
                    // "abc" and name "x.pdf" give "/d/abc/x.pdf". Both canonical checks must pass,
                    // so an id or name holding ".." that resolves outside the folder is rejected
                    // with file_does_not_exist.
                    String fileIdDir = downloadDir + mFileId + "/";
                    String downloadPath = fileIdDir + fileInfo.fileName;
                    if (isInsideFolder(downloadDir, new File(fileIdDir))
                            && isInsideFolder(fileIdDir, new File(downloadPath))) {
                        mResultList.add(fileInfo);
                        // Set from the background thread; every later user of mDownloadPath runs
                        // after this task has finished.
                        mDownloadPath = downloadPath;
                    } else {
                        errorMessage = mActivity.getString(R.string.file_does_not_exist);
                    }
                }
            } catch (AcerCloudNetworkException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                // An HTTP 404 from the service is shown as the file-missing message instead of the
                // raw exception text.
                if (e.getErrorCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    errorMessage = mActivity
                            .getString(R.string.file_does_not_exist);
                }
            } catch (AcerCloudException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
            }

            return errorMessage;
        }

        @Override
        public void onPostExecute(final String errorMessage) {
            setLoadingVisibility(false);

            mFileList.clear();
            mFileList.addAll(mResultList);

            if (errorMessage != null) {
                Utils.showAlertDialog(mActivity, errorMessage);
            }

            // The list stays empty after any error, so export is disabled and greyed here as well
            // as in setBanner.
            if (mFileList == null || mFileList.isEmpty()) {
                mMenuExport.setEnabled(false);
                mMenuExport.setIcon(R.drawable.ic_download_d);
            }

            mShareAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Fetches the file into the local cache. A cached copy of the right size is reused; otherwise
     * an async download is started and its result arrives through mOnDownloadProgressListener.
     */
    private class DownloadFileTask extends AsyncTask<Object, Object, String> {

        @Override
        protected void onPreExecute() {
            // The dialog title follows mAction; ACTION_NONE leaves it empty.
            String title = "";
            if (mAction == ACTION_OPEN) {
                title = mActivity.getString(R.string.download_file_title_opening);
            } else if (mAction == ACTION_EXPORT) {
                title = mActivity.getString(R.string.download_file_title_sharing);
            } else if (mAction == ACTION_SAVE) {
                title = mActivity.getString(R.string.download_file_title_saving);
            }

            showProgressDialog(title, R.string.waiting);
        }

        @Override
        public String doInBackground(Object... params) {
            String errorMessage = null;

            if (mFileList != null && mFileList.size() > 0) {
                FileShare.FileShareInfo fileInfo = mFileList.get(0);

                // check whether cache download files exceed 100M
                String downloadDir = Utils.getDefaultDownloadPath(mActivity);
                // When the cache plus the new file would go over Def.cacheMaxSize the entire cache
                // folder is deleted first; for example, with a limit of 100, 90 already cached and
                // a file of 20, everything cached is removed before downloading.
                long folderSize = Utils.getFolderSize(downloadDir);
                long downloadSize = fileInfo.fileSize;

                // clear the cache when it would grow over the limit
                if (folderSize + downloadSize > Def.cacheMaxSize) {
                    Utils.deleteFolder(downloadDir);
                }

                File file = new File(downloadDir);
                if (!file.exists()) {
                    // The cache folder and the per-id folder are recreated if the cleanup above
                    // removed them; mkdir creates only one level.
                    file.mkdir();
                }

                // create file id folder
                downloadDir = downloadDir + mFileId + "/";
                File fileIdDir = new File(downloadDir);
                if (!fileIdDir.exists()) {
                    fileIdDir.mkdir();
                }

                // check whether target file exists
                File targetFile = new File(mDownloadPath);
                // A file of exactly fileSize bytes counts as a complete earlier download, and
                // success is posted at once without progress updates; any other length is deleted
                // and downloaded again.
                if (targetFile != null && targetFile.exists()) {
                    if (targetFile.length() == fileInfo.fileSize) {
                        // the target file exists, download complete
                        mHandler.sendEmptyMessage(MESSAGE_DOWNLOAD_SUCCESS);
                        return errorMessage;
                    } else {
                        // delete destination file
                        targetFile.delete();
                    }
                }

                try {
                    // downloadAsync returns immediately; completion or failure is reported later
                    // through the listener and mHandler.
                    mFileShare.downloadAsync(mFileId, mDownloadPath, mOnDownloadProgressListener);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            } else {
                errorMessage = "No shared file found!";
            }

            return errorMessage;
        }

        @Override
        public void onPostExecute(final String errorMessage) {
            // Only errors raised while starting are handled here; transfer failures come through
            // MESSAGE_DOWNLOAD_FAILED.
            if (errorMessage != null) {
                Utils.showAlertDialog(mActivity, errorMessage);
                dismissProgressDialog();
            }
        }
    }

    /**
     * Uploads the cached copy to the chosen remote folder, choosing an unused name first.
     */
    private class UploadFileTask extends AsyncTask<Object, Object, String> {

        @Override
        protected void onPreExecute() {
            // During export the download's dialog is normally still showing and is reused, so the
            // progress continues from 50% in the same dialog.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                showProgressDialog(mActivity.getString(R.string.download_file_title_sharing),
                        R.string.waiting);
            }
        }

        @Override
        public String doInBackground(Object... params) {
            String errorMessage = null;

            if (mRemoteDestInfo == null) {
                errorMessage = "No remote path selected";
            } else {
                String remoteDestPath = mRemoteDestInfo.getPath();

                // The path is turned into a relative folder prefix: "/Docs" becomes "/Docs/" and
                // then "Docs/".
                if (remoteDestPath != null && remoteDestPath.length() > 0) {
                    remoteDestPath += "/";
                    if (remoteDestPath.startsWith("/")) {
                        remoteDestPath = remoteDestPath.substring(1);
                    }

                    String remoteDestPathRename = null;
                    FileShare.FileShareInfo fileInfo = mFileList.get(0);
                    boolean checkFileExist = true;
                    long driveId = mRemoteDestInfo.getDriveId();
                    String fileName = Utils.getFileName(fileInfo.fileName);
                    String fileExtension = Utils.getFileExtension(fileInfo.fileName);
                    int fileIndex = 2;
                    // Probes the name until readFileMetadata finds nothing. The suffix builds on
                    // the previous one: if "report.pdf" exists the next try is "report (2).pdf",
                    // and if that exists too it is "report (2) (3).pdf".
                    do {
                        remoteDestPathRename = remoteDestPath + fileName;
                        if (fileExtension != null && fileExtension.length() > 0) {
                            remoteDestPathRename += "." + fileExtension;
                        }

                        try {
                            // Any AcerCloudException from the metadata lookup is taken to mean the
                            // name is free.
                            if (mRemoteFileAccess.readFileMetadata(driveId, remoteDestPathRename) != null) {
                                // file exists
                                checkFileExist = false;

                                // rename file name
                                fileName += " (" + fileIndex + ")";
                                fileIndex++;
                            } else {
                                checkFileExist = true;
                            }
                        } catch (AcerCloudException e) {
                            // file doesn't exist, use destination path
                            checkFileExist = true;
                        }
                    } while (!checkFileExist);

                    try {
                        // The returned request id is stored so cancelDownloadDialog can cancel the
                        // upload; completion comes through mUploadProgressListener.
                        mUploadRequestId = mRemoteFileAccess.uploadAsync(mRemoteDestInfo.getDriveId(), remoteDestPathRename, mDownloadPath,
                                mUploadProgressListener);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        errorMessage = e.getMessage();
                    }
                } else {
                    errorMessage = "Can not find remote path";
                }
            }

            return errorMessage;
        }

        @Override
        public void onPostExecute(final String errorMessage) {
            setLoadingVisibility(false);
            if (errorMessage != null) {
                Utils.showAlertDialog(mActivity, errorMessage);
                dismissProgressDialog();
            }
        }
    }

    /**
     * Loads the drive list in the background and replaces mDriveList on the main thread, then
     * always refreshes the banner.
     */
    private class GetDrivesTask extends AsyncTask<Object, Object, String> {
        private List<RemoteFileAccess.DriveInfo> mDrives = null;
        @Override
        protected String doInBackground(Object... params) {
            String errorMessage = null;

            // Without a remote-access client mDrives stays null, so the current list is kept and
            // only the error is shown.
            if (mRemoteFileAccess == null) {
                errorMessage = "No remote file access!";
            } else {
                // mDrives is created before the call, so after an exception onPostExecute still
                // copies in whatever was added, possibly nothing.
                mDrives = new ArrayList<RemoteFileAccess.DriveInfo>();
                try {
                    for (RemoteFileAccess.DriveInfo info : mRemoteFileAccess.getDrives()) {
                        mDrives.add(info);
                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                }
            }

            return errorMessage;
        }

        @Override
        public void onPostExecute(final String errorMessage) {
            if (mDrives != null) {
                mDriveList.clear();
                mDriveList.addAll(mDrives);
            }

            if (errorMessage != null) {
                Utils.showAlertDialog(mActivity, errorMessage);
            }

            setBanner();
        }
    }

    /**
     * With no chosen app, a generic ACTION_VIEW intent is used, and a null MIME type counts as
     * failure; with a chosen app the intent is sent to that activity by name. Any failure falls
     * back to saving the file, while success resets mAction.
     */
    private void openDownloadedFile() {
        boolean failed = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(mDownloadPath));
        String mimeType = Utils.getFileMimeType(mDownloadPath);
        if (mExportingAppInfoList == null
                || mExportingAppInfoList.size() == 0 || mOpenAppInfo == null) {
            if (mimeType != null) {
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // failed is set before the call and cleared only if startActivity returns
                // normally, so ActivityNotFoundException leaves it true.
                failed = true;
                try {
                    mActivity.startActivity(intent);
                    failed = false;
                } catch (android.content.ActivityNotFoundException ex) {
                }    
            } else {
                failed = true;
            }
        } else {
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClassName(mOpenAppInfo.activityInfo.packageName,
                    mOpenAppInfo.activityInfo.name);

            try {
                mActivity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                failed = true;
            }
        }

        if (failed) {
            saveUnableViewFile();
        } else {
            mAction = ACTION_NONE;
        }
    }

    /**
     * Copies the cached file into the external save folder on a worker thread, showing a progress
     * dialog that the MESSAGE_SAVE_TO_SDCARD_COMPLETE handler later dismisses.
     */
    private void saveUnableViewFile() {
        // dismiss failed dialog first
        if (mDialog != null && mDialog.isShowing()) {
            // The unable-to-view dialog is dismissed before mDialog is reused for the progress
            // dialog.
            mDialog.dismiss();
        }

        // start save to internal storage flow
        mDialog = Sys.showProgressDialog(mActivity,
                R.string.open_file_failed_save, R.string.progress_msg, false);
        mDialog.show();

        Thread thread = new Thread() {
            public void run() {
                // save to external
                String savePath = Utils.getDefaultExternalSavePath();
                // 0 = failed, 1 = saved, 5 = not enough space
                int saveResult = 0;

                if (savePath != null && mDownloadPath != null) {
                    FileShare.FileShareInfo fileInfo = mFileList.get(0);

                    File sourceFile = new File(mDownloadPath);

                    long freeSpace = Sys.getSDFreeSpace();
                    // judge whether sd card has enough space
                    Log.i(TAG, "sdcard free space : " + freeSpace
                            + ", file size : " + fileInfo.fileSize);
                    // Result 5 when free space is not strictly greater than the file's length; a
                    // file of exactly the free space is refused.
                    if (freeSpace <= sourceFile.length()) {
                        // sd card doesn't have enough space to store the file
                        saveResult = 5;
                    } else if (sourceFile != null) {
                        String destFileName = fileInfo.fileName;

                        File destDir = new File(savePath);
                        File destFile = new File(savePath + "/" + destFileName);

                        if (destDir != null && destFile != null) {
                            if (!destDir.exists()) {
                                destDir.mkdirs();
                            }

                            int index = 2;
                            String destFileShow = destFileName;
                            String destFileName1 = destFileShow;
                            String destFileExtension = "";
                            // Splits off the last extension only if the dot is neither the first
                            // nor the last character: "a.tar.gz" gives "a.tar" and ".gz", while
                            // ".bashrc" and "name." keep the whole name as the base.
                            int extensionIndex = destFileShow.lastIndexOf(".");
                            if (extensionIndex > 0
                                    && extensionIndex < destFileShow.length()-1) {
                                destFileName1 = destFileShow.substring(0,
                                        extensionIndex);
                                destFileExtension = destFileShow.substring(extensionIndex);
                            }

                            // Picks the first free name by counting up: "x.pdf", then "x (2).pdf",
                            // "x (3).pdf" and so on.
                            while (destFile.exists()) {
                                destFile = new File(savePath + "/" + destFileName1
                                        + " (" + index + ")" + destFileExtension);
                                index++;
                            }

                            // The name comes from the server, so the copy happens only if the
                            // canonical destination lies inside the save folder; otherwise
                            // saveResult stays 0 and a failure is reported.
                            if (isInsideFolder(savePath, destFile)) {
                            FileInputStream in = null;
                            FileOutputStream out = null;
                            try {
                                in = new FileInputStream(
                                        sourceFile);
                                out = new FileOutputStream(
                                        destFile);
                                // Copies in Def.COPY_BUFFER_SIZE chunks until read returns no more
                                // bytes; saveResult becomes 1 only after both streams close
                                // without an exception.
                                byte[] bt = new byte[Def.COPY_BUFFER_SIZE];
                                int count;

                                while ((count = in.read(bt)) > 0) {
                                    out.write(bt, 0, count);
                                }

                                out.close();
                                in.close();

                                saveResult = 1;
                            } catch (Exception e) {
                                Log.e(TAG, "copy file error");
                                e.printStackTrace();
                            } finally {
                                closeQuietly(out);
                                closeQuietly(in);
                            }
                            }
                        }
                    }
                }

                // The result code goes in arg1 and the save folder in obj, so the handler can name
                // the folder in its success message.
                Message msg = mHandler.obtainMessage(MESSAGE_SAVE_TO_SDCARD_COMPLETE, saveResult, 0, savePath);
                mHandler.sendMessage(msg);

                super.run();
            }
        };

        thread.start();
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The separator is added so
     * a sibling with a shared prefix doesn't match: "/a/bc/f" is not inside "/a/b" because the
     * test prefix is "/a/b/". An IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseDir, File target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * null streams are skipped and close errors are only logged, so the finally block can close
     * streams that failed to open or were already closed.
     */
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Utils.isSyncMode returns a positive dialog id when the action is blocked; that dialog or
     * toast is shown, and the caller must stop.
     */
    private boolean isNoSyncMode() {
        boolean noSync = false;

        int dialogId = Utils.isSyncMode(mActivity, mCcdiClient);
        if (dialogId > 0) {
            Utils.showSyncModeDialogOrToast(SharedFilesActivity.this, dialogId);
            noSync = true;
        }

        return noSync;
    }

    /**
     * Export is first enabled, then given its icon by drive state, then disabled again if there is
     * no file; the banner is shown with a reconnect prompt unless at least one drive is connected.
     */
    private void setBanner() {
        if (mBanner != null && mBannerText != null) {
            int status = getDriveStatus();

            mBanner.setTag(status);

            // set menu export enable
            mMenuExport.setEnabled(true);

            switch (status) {
                case DRIVE_STATUS_NONE:
                    mBanner.setVisibility(View.VISIBLE);
                    mBannerText.setText(R.string.remind_user_signin);
                    mBanner.setOnClickListener(mOnBannerClickListener);

                    mMenuExport.setIcon(R.drawable.ic_download_d);
                    break;
                case DRIVE_STATUS_OFFLINE:
                    mBanner.setVisibility(View.VISIBLE);
                    mBannerText.setText(getString(R.string.device_error_description, getString(R.string.separator_devices)));
                    mBanner.setOnClickListener(mOnBannerClickListener);

                    mMenuExport.setIcon(R.drawable.ic_download_d);
                    break;
                case DRIVE_STATUS_ONLINE:
                    mBanner.setVisibility(View.GONE);
                    mBanner.setOnClickListener(null);

                    mMenuExport.setIcon(R.drawable.ic_download_n);
                    break;
            }

            // disable menu export if download list is empty
            if (mFileList == null || mFileList.isEmpty()) {
                mMenuExport.setEnabled(false);
                mMenuExport.setIcon(R.drawable.ic_download_d);
            }
        }
    }

    /**
     * The default is offline, which applies when drives exist but none has status 2; an empty list
     * means none, and the first connected drive makes the result online.
     */
    private int getDriveStatus() {
        int returnStatus = DRIVE_STATUS_OFFLINE;

        if (mDriveList == null || mDriveList.isEmpty()) {
            // have no device
            returnStatus = DRIVE_STATUS_NONE;
        } else {
            // at least have one online device (drive status 2 means connected)
            for (RemoteFileAccess.DriveInfo info : mDriveList) {
                if (info.status == 2) {
                    returnStatus = DRIVE_STATUS_ONLINE;
                    break;
                }
            }
        }

        return returnStatus;
    }
}
