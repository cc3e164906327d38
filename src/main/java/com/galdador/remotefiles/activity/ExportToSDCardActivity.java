/*
 * Lets the user choose a local folder, either as the export destination or as the target for
 * moving one file, and returns the choice to the caller through setResult. LocalDataManager runs
 * the folder queries. QueryDataListener and the make-directory listener post their results to
 * mHandler, which rebuilds the file list, the breadcrumb gallery, the new-folder button and the OK
 * button. In move mode, OK asks the data manager for a destination path, and the reply also
 * arrives through mHandler before the activity finishes. A CcdiClient is created in onStart,
 * registers an event queue that closes the activity on logout, and is torn down in onDestroy.
 */
package com.galdador.remotefiles.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.LocalFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.LocalDataManager;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.InputTextDialog;
import com.galdador.remotefiles.utility.Utils;

import belvolia.protobuf.RpcLayerException;

import java.util.ArrayList;

/**
 * Runs in one of two modes, chosen by an intent extra read in onCreate: export mode returns the
 * current folder path, and move mode returns a generated destination path for mSourceItemFileInfo.
 */
public class ExportToSDCardActivity extends PasscodeBaseActivity {
    private final String TAG = "ExportToSDCardActivity";

    private Context mContext = null;
    private DataManager mDataManager = null;
    private QueryDataListener mQueryDataListener = null;

    /**
     * The same list instance is handed to LocalFilesListAdapter in onCreate, so it is only ever
     * cleared and refilled in place, and each change is followed by notifyDataSetChanged;
     * assigning a new list would leave the adapter showing the old one.
     */
    ArrayList<FileInfo> mAdapterFileList = null;
    private LocalFilesListAdapter mListLayoutAdapter = null;

    /**
     * Breadcrumb entries for DirGallery; it starts with only the root item and is replaced by the
     * data manager's directory path list whenever that list's length changes.
     */
    private ArrayList<FileInfo> mDirAdapterList = null;
    private DirGalleryAdapter mDirGalleryAdapter = null;
    private DirGallery mDirGallery = null;

    private View mCancelBtn = null;
    private View mOKBtn = null;
    private View mNoItem = null;
    private ListView mListView = null;
    private Dialog mDialog = null;
    private View mAddFolderBtn = null;

    /**
     * True only when the directory path has more than one entry, meaning the user is below the
     * root.
     */
    private boolean mShowNewFolder = false;
    /**
     * Length of the path last copied into the gallery; generateDirGalleryList rebuilds the gallery
     * only when the new path length differs from this value.
     */
    private int mDirAdapterSize = 0;

    /**
     * Message codes handled by mHandler; a third code, Def.MESSAGE_FIND_PATH_EXIST_COMPLETE, is
     * sent by the data manager after generateDestPath.
     */
    private static final int MESSAGE_QUERY_COMPLETE = 1;
    private static final int MESSAGE_MAKE_DIRECTORY = 2;

    /**
     * Read from the intent; when true, this selects the move title, makes OK generate a
     * destination path, and skips the sign-in check in onResume.
     */
    private boolean mIsShowMovingDialog = false;
    /**
     * File being moved, taken from the intent; while it is null, the move-mode OK button and the
     * path-generation reply both do nothing.
     */
    private FileInfo mSourceItemFileInfo = null;
    /**
     * Holds the generated destination while the conflict question is shown, so the confirm
     * listener can return it.
     */
    private String mDestPath = null;
    private CcdiClient mCcdiClient = null;

    /**
     * Query, make-directory and destination-path results all arrive here as messages, so list and
     * view updates happen on this handler's thread and only after the current callback has
     * returned.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MESSAGE_QUERY_COMPLETE: {
                if (msg.obj != null) {
                    // A null result leaves the current list untouched; a non-null one replaces it
                    // completely, even when it is empty.
                    mAdapterFileList.clear();

                    ArrayList<FileInfo> fileList = (ArrayList<FileInfo>)msg.obj;
                    if (fileList != null && fileList.size() > 0) {
                        for (FileInfo fileItem : fileList) {
                            // Read-only items of the local device category are left out of the list
                            // entirely.
                            if (fileItem.getCategoryType() == Def.TYPE_LOCAL_DEVICE &&
                                    fileItem.isReadOnly()) {
                                continue;
                            }
                            // Files stay visible but disabled. The list click listener also refuses
                            // them, so they can never be browsed.
                            if (fileItem.getType() == Def.TYPE_FILE) {
                                fileItem.mItemEnable = false;
                            }
                            mAdapterFileList.add(fileItem);
                        }
                    }

                    // Restores the scroll position that browseFileItem saved into the current
                    // folder's firstViewPos before it navigated away.
                    setFirstVisiblePosition();
                    mListLayoutAdapter.notifyDataSetChanged();
                    // The empty-folder view appears when nothing is left after filtering, for
                    // example when a folder holds only read-only local-device entries.
                    setNoItemVisibility(mAdapterFileList.size() > 0 ? false : true);
                    // Gallery, new-folder button and OK button are all derived from the data
                    // manager's path list, so they are refreshed after every completed query.
                    generateDirGalleryList();
                    updateTitleUI();
                    updateOKBtnUI();
                }
                break;
            }
            case MESSAGE_MAKE_DIRECTORY: {
                switch (msg.arg1) {
                // An existing folder and an unknown response both show the failure dialog with the
                // requested name; any other code is ignored.
                case Def.RESPONSE_CONTENT_FOLDER_EXIST:
                case Def.RESPONSE_CONTENT_UNKNOWN: {
                    String dirName = (String)msg.obj;
                    if (dirName != null) {
                        Utils.showMakeDirectoryFailedDialog(mContext, dirName);
                    }
                    break;
                }
                case Def.RESPONSE_CONTENT_NORMAL: {
                    // Forces a re-query of the current folder so the newly made directory shows up
                    // in the list.
                    startQuery(true);
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case Def.MESSAGE_FIND_PATH_EXIST_COMPLETE:{
                // destination path generated for a move
                String destPath = (String)msg.obj;
                // Without a source file there is nothing to compare against, so the reply is
                // dropped.
                if(mSourceItemFileInfo==null){
                    break;
                }
                String sourceFileName = mSourceItemFileInfo.getName();
                String destFileName = Utils.getNameFromPath(destPath);

                // When the generated name matches the source name, the path is returned at once;
                // when it differs, the user is first shown the generated name and must confirm it.
                if(destFileName.equals(sourceFileName)){
                    Intent intent = new Intent();
                    intent.putExtra("key_sdcard_path", destPath);
                    setResult(android.app.Activity.RESULT_OK, intent);
                    finish();
                }else{
                    // Any dialog that is still open is closed first, so mDialog refers only to the
                    // question dialog that the cancel listener dismisses.
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    mDestPath = destPath;
                    mDialog=Utils.showQuestionDialog(ExportToSDCardActivity.this, null,
                            mContext.getString(R.string.local_move_conflict_message,destFileName), mOnMoveCancelClickListener, mOnMoveConfirmClickListener);
                }

                break;
            }
            default:
                break;
            }
        }
    };

    CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + result);

            // A result of 0 registers the event listener on a new thread, and a failure there is
            // only logged; a result of -8 shows the storage permission dialog, and other results
            // do nothing.
            if (result == 0) {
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
            }else if(result == -8){
                RemoteFilesMainActivity.showStoragePermissionDeniedDialog(ExportToSDCardActivity.this);
            }
        }
    };

    /**
     * Only onUserSessionChange has a body; every other event is received and ignored.
     */
    CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

        @Override
        public void onSyncStatusChange(int category, int status) throws RemoteException {

        }

        @Override
        public void onCloudFilesContentChange() throws RemoteException {

        }

        @Override
        public void onDeviceStatusChange(long uid, int status) throws RemoteException {

        }

        @Override
        public void onDeviceConnectionChange(long uid, int status, int address)
                throws RemoteException {

        }

        @Override
        public void onUserSessionChange(UserSession ussesion) throws RemoteException {
            // Only a logout closes the activity. Other session changes are ignored.
            if(ussesion.getReason()==UserSession.REASON_LOGOUT){
                finish();
            }
        }

        @Override
        public void onSsoFailed(int code) throws RemoteException {

        }

        @Override
        public void onReceiveEndpointMessage(String text) throws RemoteException {

        }

        @Override
        public void onRouteTypeChange(long destDeviceId, int routeType) throws RemoteException {

        }

        @Override
        public void onAppUpgradeStatusChange(String encryptedString) throws RemoteException {

        }

        @Override
        public void onFindSdkUpdate(int updateInfo) throws RemoteException {

        }

        @Override
        public void onDriveConnectionChange(long crid, int status, int address)
                throws RemoteException {

        }

        @Override
        public void onDriveStatusChange(long crid, int status) throws RemoteException {

        }

        @Override
        public void onDriveContentChange(long crid) throws RemoteException {

        }
    };

    /**
     * Bridges DataManager callbacks to mHandler; the error code from a query is not passed on, and
     * the download callbacks are not used here.
     */
    class QueryDataListener implements DataListener {
        @Override
        public void onQueryComplete(ArrayList<FileInfo> fileList, int err) {
            // The list travels as msg.obj, so a null list is ignored by the handler.
            Message msg = mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE, fileList);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDownloadComplete(ArrayList<FileInfo> fileList,int error) {
            // do nothing
        }

        @Override
        public void onDownloadProgressUpdate(FileInfo item, long downloadedSize) {
            // do nothing
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_to_sdcard_main);

        mContext = this;
        // This data manager keeps the current folder and the path from the root, which the title,
        // OK, back and gallery logic all read.
        mDataManager = new LocalDataManager(this);
        mQueryDataListener = new QueryDataListener();

        mAdapterFileList = new ArrayList<FileInfo>();
        mListLayoutAdapter = new LocalFilesListAdapter(this, mAdapterFileList, null, 0, null);
        // Passing true here is how the adapter is told to disable read-only items, in addition to
        // the click listener's own read-only check.
        mListLayoutAdapter.setDisableReadOnly(true);

        mDirAdapterList = new ArrayList<FileInfo>();
        // Seeding the gallery with the root gives the breadcrumb an entry before the first query
        // completes.
        mDirAdapterList.add(mDataManager.getRootFileItem());
        mDirGalleryAdapter = new DirGalleryAdapter(this,mDirAdapterList);

        mNoItem = findViewById(R.id.no_item);

        Intent intent = getIntent();
        if(intent!=null){
            mIsShowMovingDialog = intent.getBooleanExtra("com.galdador.remotefiles.EXTRA_APP_SHOW_TITLE_FOR_MOVE_DIALOG", false);
            mSourceItemFileInfo = (FileInfo)intent.getSerializableExtra("key_upload_item_fileinfo");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The query result is queued on mHandler, so it is handled after onStart returns, by which
        // point setupUI has created the list view and gallery that the handler uses.
        startQuery(false);
        setupUI();
        // Only one client is created per activity instance; it survives stop and start and is
        // released in deinitSdk.
        if(mCcdiClient == null){
            try {
                mCcdiClient = new CcdiClient(mContext);
                mCcdiClient.initSDK(mOnCcdiClientInitListener,true);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG,"CcdiClient initial error with exception: " + e.getMessage() );
            }
        }
    }

    @Override
    protected void onResume() {
        // In export mode, a user who is not signed in is sent away on every resume; move mode
        // skips this check. super.onResume still runs in both cases.
        if(!mIsShowMovingDialog && !Sys.isSignedInAcerCloud(this)){
            finish();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        deinitSdk();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder when possible and finishes only at the root, just like
        // mBackClickListener.
        mBackClickListener.onClick(null);
    }

    /**
     * The event queue is destroyed before the SDK is deinitialised; mCcdiClient is cleared only
     * when both calls succeed, and exceptions are just printed.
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
     * Visibility is changed only when it differs from the current state, so repeated calls with
     * the same value do nothing.
     */
    private void setNoItemVisibility(boolean visibility) {
        boolean visibilityOri = mNoItem.getVisibility() == View.VISIBLE;

        if (visibility && !visibilityOri) {
            mNoItem.setVisibility(View.VISIBLE);
        } else if (!visibility && visibilityOri) {
            mNoItem.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the full path from the data manager into the gallery list, then aligns the gallery to
     * the right so the deepest folder stays in view.
     */
    private void generateDirGalleryList() {
        ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
        int size = dirPathList.size();

        if (mDirAdapterSize != size) {
            mDirAdapterSize = size;

            if (dirPathList != null && size > 0) {
                mDirAdapterList.clear();

                for (int idx = 0; idx < size; idx++) {
                    FileInfo item = dirPathList.get(idx);
                    mDirAdapterList.add(item);
                }

                mDirGalleryAdapter.notifyDataSetChanged();
                mDirGallery.alignToRight();
            }
        }
    }

    /**
     * isForce is passed straight to queryFileList; it is false on start and true after a folder
     * has been made.
     */
    private void startQuery(boolean isForce) {
        if (mDataManager == null) {
            Log.e(TAG, "start query error, data manager is null");
        } else {
            // No folder has been browsed yet, so the root is queried. The default sorting type is
            // passed on every query.
            if (mDataManager.getCurrentDirItem() == null) {
                mDataManager.queryFileList(mDataManager.getRootFileItem(), Def.SORTING_TYPE_DEFAULT_VALUE, mQueryDataListener, isForce);
            } else {
                mDataManager.queryFileList(mDataManager.getCurrentDirItem(), Def.SORTING_TYPE_DEFAULT_VALUE, mQueryDataListener, isForce);
            }
        }
    }

    /**
     * Builds the custom title bar with the mode-specific title, the add-folder, OK and cancel
     * buttons, then wires the list and gallery to their adapters and click listeners.
     */
    private void setupUI() {
        LayoutInflater inflater = getLayoutInflater();

        Toolbar toolbar = null;
        View titleBar = inflater.inflate(R.layout.action_select_dir, null);

        if(!mIsShowMovingDialog){
            ((TextView)titleBar.findViewById(R.id.title)).setText(R.string.download_dir_title);
        }else{
            ((TextView)titleBar.findViewById(R.id.title)).setText(R.string.move_file_to);
        }
        mAddFolderBtn = titleBar.findViewById(R.id.btn_add_folder);
        mAddFolderBtn.setOnClickListener(mAddFolderClickListener);
        mOKBtn = titleBar.findViewById(R.id.btn_ok);
        mCancelBtn = titleBar.findViewById(R.id.btn_cancel);
        mCancelBtn.setOnClickListener(mCancelClickListener);

        ActionBar actionBar = getSupportActionBar();

        // Clears the logo, home and up flags, then the single-argument call replaces all display
        // options with show-custom only.
        actionBar.setDisplayOptions(0,
                ActionBar.DISPLAY_USE_LOGO |
                ActionBar.DISPLAY_SHOW_HOME |
                ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(titleBar);

        // The custom view's parent is cast to Toolbar, and its insets are set to zero so the title
        // bar uses the full width.
        toolbar = (Toolbar)titleBar.getParent();
        toolbar.setContentInsetsAbsolute(0,0);


        mListView = (ListView)findViewById(R.id.listView);
        mListView.setAdapter(mListLayoutAdapter);
        mListView.setOnItemClickListener(mListOnItemClickListener);

        mDirGallery = (DirGallery)findViewById(R.id.dir_gallery);
        mDirGallery.setAdapter(mDirGalleryAdapter);
        mDirGallery.setOnItemClickListener(mGalleryOnItemClickListener);

        updateTitleUI();
        updateOKBtnUI();
    }

    /**
     * A saved position larger than the list size falls back to 0; for example, a saved 12 with 5
     * entries selects 0, while a position equal to the size is passed through unchanged.
     */
    private void setFirstVisiblePosition() {
        if (mAdapterFileList != null && mDataManager != null && mDataManager.getCurrentDirItem() != null) {
            int pos = mDataManager.getCurrentDirItem().firstViewPos;

            if (pos > mAdapterFileList.size()) {
                pos = 0;
            }
            mListView.setSelection(pos);
        }
    }

    private int getFirstVisiblePosition() {
        return mListView.getFirstVisiblePosition();
    }

    /**
     * Saves the scroll position of the folder being left before moving on; only browsable items
     * start a query, and the list is emptied right away so old entries are not shown while it
     * runs.
     */
    private void browseFileItem(FileInfo item, int pos) {
        if (item == null) {
            Log.e(TAG, "browse item error! item is null");
        } else {
            if (mDataManager.getCurrentDirItem() != null) {
                mDataManager.getCurrentDirItem().firstViewPos = getFirstVisiblePosition();
            }

            if (item.isBrowserable()) {
                mAdapterFileList.clear();
                mListLayoutAdapter.notifyDataSetChanged();

                mDataManager.queryFileList(item, Def.SORTING_TYPE_DEFAULT_VALUE, mQueryDataListener, false);
            }
        }
    }

    /**
     * Shows the new-folder button only below the root, using a path length greater than 1 as the
     * test.
     */
    private void updateTitleUI() {
        if (mDataManager == null) {
            Log.e(TAG, "update title error, data manager is null");
        } else {
            ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();

            if (dirPathList == null) {
                Log.e(TAG, "dir path list is null");
            } else {
                int dirSize = dirPathList.size();

                if (dirSize > 1) {
                    mShowNewFolder = true;
                } else {
                    mShowNewFolder = false;
                }
                setNewFolderVisibility();
            }
        }
    }

    private void setNewFolderVisibility() {
        int visibility = mShowNewFolder == true ? View.VISIBLE : View.GONE;


        if (mAddFolderBtn != null && mAddFolderBtn.getVisibility() != visibility) {
            mAddFolderBtn.setVisibility(visibility);
        }
    }

    private void updateOKBtnUI() {
        if (mDataManager == null) {
            Log.e(TAG, "update export button error, data manager is null");
        } else {
            ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();

            // Enabling and attaching the listener go together, so a disabled OK button also has no
            // click handler.
            if (dirPathList != null && dirPathList.size() > 1) { //enabled only below the root
                mOKBtn.setEnabled(true);
                mOKBtn.setOnClickListener(mOKClickListener);
            } else {
                mOKBtn.setEnabled(false);
                mOKBtn.setOnClickListener(null);
            }
        }
    }

    /**
     * Cancelling the conflict question only closes the dialog, so the user stays in the picker and
     * can choose another folder.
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

    private View.OnClickListener mOnMoveConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Returns the path that was shown in the question dialog, not the source name.
            Intent intent = new Intent();
            intent.putExtra("key_sdcard_path", mDestPath);
            setResult(android.app.Activity.RESULT_OK, intent);
            finish();
        }
    };

    // DirGallery
    private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> gallery, View view, int position, long id) {
            // Guards against a position beyond the breadcrumb list.
            if (position < mDirAdapterList.size()) {
                FileInfo curItem = mDataManager.getCurrentDirItem();
                FileInfo item = mDirAdapterList.get(position);

                // Tapping the entry for the current folder does nothing, with entries compared by
                // hashCode; when there is no current folder yet, any entry is browsed.
                if (item != null && (curItem==null || curItem.hashCode() != item.hashCode())) {
                    browseFileItem(item, position);
                }
            }
        }
    };

    private final View.OnClickListener mAddFolderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The input dialog is kept in mDialog because the positive listener reads the typed
            // name back from it.
            mDialog = Utils.showInputTextDialog(mContext, false, getString(R.string.make_directory_title),
                    "","", getString(R.string.make_directory_button_new), mMakeDirPositiveBtnListener, getString(android.R.string.cancel), mMakeDirNegativeBtnListener);
        }
    };

    private final View.OnClickListener mOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In move mode, the data manager generates a destination inside the current folder and
            // replies to mHandler with Def.MESSAGE_FIND_PATH_EXIST_COMPLETE; in export mode, the
            // result is RESULT_OK with no path extra when there is no current folder.
            if(mIsShowMovingDialog){
                if(mSourceItemFileInfo!=null){
                    FileInfo destInfo = mDataManager.getCurrentDirItem();
                    mDataManager.generateDestPath(mSourceItemFileInfo, destInfo, mHandler);
                }
            }else{
                Intent intent = new Intent();
                if(mDataManager!= null && mDataManager.getCurrentDirItem()!=null){
                    intent.putExtra("key_sdcard_path", mDataManager.getCurrentDirItem().getPath());
                }
                setResult(android.app.Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // A position past the list end is logged and ignored.
            if (pos >= mAdapterFileList.size()) {
                Log.e(TAG, "on click item error ! click position : " + pos + ", list size : " + mAdapterFileList.size());
            } else {
                FileInfo item = mAdapterFileList.get(pos);

                // Only enabled, writable, non-file entries open; files were disabled when the list
                // was filled.
                if (item != null && item.mItemEnable && !item.isReadOnly() &&
                        (item.getType()!=Def.TYPE_FILE)) {
                    browseFileItem(item, pos);
                }
            }
        }
    };

    private View.OnClickListener mMakeDirPositiveBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {
            // The name is read after dismiss from the dialog created by the add-folder listener,
            // which is cast to InputTextDialog; a null or empty name makes no directory.
            String dirName = null;
            if (mDialog != null) {
                mDialog.dismiss();
                dirName = ((InputTextDialog)mDialog).getEditText();
            }
            mDialog = null;
            if (mDataManager != null) {
                if (dirName != null && dirName.length() > 0) {
                    mDataManager.makeDirectory(dirName, mMakeDirListener);
                }
            }
        }
    };

    private View.OnClickListener mMakeDirNegativeBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View pView) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    };

    private DataManager.onMakeDirectoryListener mMakeDirListener = new DataManager.onMakeDirectoryListener() {
        @Override
        public void onComplete(int result , String dirName) {
            // The response code goes in arg1 and the requested name in obj, matching what the
            // MESSAGE_MAKE_DIRECTORY case reads.
            Message msg = mHandler.obtainMessage(MESSAGE_MAKE_DIRECTORY, result, 0, dirName);
            mHandler.sendMessage(msg);
        }
    };

    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean isFinish = true;
            ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
            // A path longer than 1 means there is a parent folder at the next-to-last index; for
            // example, with the path root, A, B, index 1 opens A, while at the root the activity
            // finishes.
            if (dirPathList != null && dirPathList.size() > 1) {
                FileInfo item = dirPathList.get(dirPathList.size() - 2);
                if (item != null) {
                    browseFileItem(item, dirPathList.size() - 2);
                    isFinish = false;
                }
            }

            if(isFinish){
                finish();
            }
        }
    };
}
