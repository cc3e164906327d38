package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment {
    // Screen related variable
    protected MainActivity mFragActivity;
    protected RemoteDataManager mDataManager;

    protected ToolBarController mToolBarController;
    protected ActionBarHandler mActionBarHandler;
    protected MultiSelectController mMultiSelectController;

    protected ListView mListView;
    private GridView mGridView;

    protected DirGallery mDirGallery;
    private DirGalleryAdapter mDirGalleryAdapter;

    protected RemoteFilesListAdapter mListLayoutAdapter;
    private RemoteFilesListAdapter mGridLayoutAdapter;
    protected ArrayList<FileInfo> mAdapterFileList;
    private ArrayList<FileInfo> mDownloadingFileList;

    private View mNoSourceDevice;
    private TextView mNoSourceTitle;
    private View mNoSdcard;
    protected View mNoItem;
    private TextView mNoItemText;
    protected View mRefreshInfo;

    private Dialog mNoDeviceDialog;
    private QuestionDialog mNoNetworkDialog;
    private OneButtonDialog mDownloadDialog;

    private ArrayList<ResolveInfo> mExportingAppInfoList;

    private int mAdapterType;
    private int mGridViewItemSize;
    private int mGridViewDeviceSize;
    private int mGridViewItemSpacing;

    private PullToRefreshAttacher mPullToRefreshAttacher;
    private boolean mIsNetworkConnected;

    private ResolveInfo mOpenAppInfo;
    private ResolveInfo mShareAppInfo;

    private boolean mConvertPdf;
    private boolean mZipFileInZip;

    private String mProgressDialogTitle;

    private View.OnClickListener mProgressDialogOnCancelClickListener;
    private DialogInterface.OnCancelListener mProgressDialogOnCancelListener;
    private View.OnClickListener mNoSourceDeviceClickListener;

    public void enterMultiSelectMode(boolean enterWithItem) {
        if (!mMultiSelectController.isMultiSelectMode()) {
            mToolBarController.closeToolBar(mListView);

            // Disable gallary
            mDirGallery.setItemsEnable(false);
            mDirGalleryAdapter.setEnable(false);
            mDirGalleryAdapter.notifyDataSetChanged();

            // Only rows of category 102 or inside a zip, with mOper 0, can be selected; this count
            // is handed to the multi-select controller.
            int accessibleItemCount = 0;
            for (FileInfo item : mAdapterFileList) {
                if (item.getCategoryType() == 102 || item.isInZipFile()) {
                    if (item.mOper == 0) {
                        accessibleItemCount++;
                    }
                }
            }

            // No file can be select, do not start multi-select
            if (accessibleItemCount == 0) {
                Toast.makeText(mFragActivity, R.string.error_no_file_to_select, Toast.LENGTH_SHORT).show();
            } else {
                RemoteFilesListAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    // Every row that cannot be selected is greyed out; leaveMultiSelectMode sets
                    // them all back to enabled.
                    for (FileInfo item : mAdapterFileList) {
                        if (!(item.getCategoryType() == 102 || item.isInZipFile())
                                || item.mOper != 0) {
                            item.mItemEnable = false;
                        }
                    }

                    adapter.setEnableMultiSelect(true, false);
                    getCurrentListView().invalidateViews();

                    if (enterWithItem) {
                        mMultiSelectController.setSelectedCount(1);
                    }
                    mMultiSelectController.setMultiSelectMode(true, accessibleItemCount, mAdapterFileList);
                    setConvertPDFVisible();
                }
                // Pull to refresh is detached while selecting and re-attached by
                // leaveMultiSelectMode.
                if (mPullToRefreshAttacher != null) {
                    mPullToRefreshAttacher.clearRefreshableViews();
                }
            }
        }
    }

    protected void leaveMultiSelectMode() {
        if (mAdapterFileList != null) {
            if (mMultiSelectController.isMultiSelectMode()) {
                // Enable gallary
                mDirGallery.setItemsEnable(true);
                mDirGalleryAdapter.setEnable(true);
                mDirGalleryAdapter.notifyDataSetChanged();

                RemoteFilesListAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.setEnableMultiSelect(false);
                    getCurrentListView().invalidateViews();
                    mMultiSelectController.setMultiSelectMode(false, 0, null);
                }

                setupTitleUI();
                updateTitleUI();

                // Clears every check mark and re-enables every row, including rows that were
                // greyed out when selection started.
                for (FileInfo item : mAdapterFileList) {
                    item.checked = false;
                    item.mItemEnable = true;
                }
                addPullToRefreshView();
            }
        }
    }

    private void setGridViewItemSize() {
        if (mDataManager != null) {
            int currentItemSize = mGridViewItemSize;
            // Directory type 0 sizes cells with the device size instead of the item size.
            if (mDataManager.getCurrentDirType() == 0) {
                currentItemSize = mGridViewDeviceSize;
            }

            // Integer division already floors. Width 1080, spacing 10 and item 200 give 1080 / 210
            // = 5 columns, each 1080 / 5 - 10 = 206 wide.
            int colums = (int)Math.floor(mGridView.getWidth() / (
                    mGridViewItemSpacing + currentItemSize));
            // Before layout the width is 0, which gives 0 columns; the grid is then left
            // unchanged.
            if (colums > 0) {
                int itemW = mGridView.getWidth() / colums - mGridViewItemSpacing;
                mGridView.setColumnWidth(itemW);
                mGridView.setNumColumns(colums);
            }
        }
    }

    private void setupTitleUI() {
        mFragActivity.setupTitleUI(Utils.hasActiveDevice());
    }

    private void updateTitleUI() {
        if (mDataManager != null) {
            mFragActivity.refreshOptionMenu();
        }
    }

    private void setupUI() {
        switch(mAdapterType) {
            case 0:
                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.INVISIBLE);
                break;

            case 1:
                mListView.setVisibility(View.INVISIBLE);
                mGridView.setVisibility(View.VISIBLE);
                break;
        }

        setupTitleUI();
        updateTitleUI();
    }

    public void addPullToRefreshView() {
        if (mPullToRefreshAttacher != null && mFragActivity != null) {
            // Both views are registered whatever the current layout, so switching layouts keeps
            // pull to refresh.
            mPullToRefreshAttacher.addRefreshableView(mListView, mFragActivity.mOnPullToRefreshListener);
            mPullToRefreshAttacher.addRefreshableView(mGridView, mFragActivity.mOnPullToRefreshListener);
        }
    }

    protected RemoteFilesListAdapter getCurrentAdapter() {
        // Any adapter type other than 0 or 1 falls back to the list layout.
        RemoteFilesListAdapter adapter = mListLayoutAdapter;
        switch(mAdapterType) {
            case 0:
                adapter = mListLayoutAdapter;
                break;

            case 1:
                adapter = mGridLayoutAdapter;
                break;
        }

        return adapter;
    }

    private AbsListView getCurrentListView() {
        // Any adapter type other than 0 or 1 falls back to the list view.
        AbsListView listView = mListView;
        switch(mAdapterType) {
            case 0:
                listView = mListView;
                break;

            case 1:
                listView = mGridView;
                break;
        }

        return listView;
    }

    private int getFirstVisiblePosition() {
        int pos = 0;
        switch(mAdapterType) {
            case 0:
                pos = mListView.getFirstVisiblePosition();
                break;

            case 1:
                pos = mGridView.getFirstVisiblePosition();
                break;
        }

        return pos;
    }

    protected void setFirstVisiblePosition() {
        if (mAdapterFileList != null && mDataManager != null
                && mDataManager.getCurrentDirItem() != null) {
            //if there is any case to change the list than firstViewPos will > the list size. -> 0 ->refresh.
            int firstViewPos = mDataManager.getCurrentDirItem().firstViewPos;
            // Only a position beyond the list size falls back to the top; a position equal to the
            // size is passed through.
            firstViewPos = firstViewPos > mAdapterFileList.size() ? 0 : firstViewPos;
            switch(mAdapterType) {
                case 0:
                    mListView.setSelection(firstViewPos);
                    break;

                case 1:
                    mGridView.setSelection(firstViewPos);
                    break;
            }
        }
    }

    private void downloadFiles(ArrayList<FileInfo> fileList, int action,
                               boolean isMode, String localPath, String zipPassword, FileInfo listItem) {
        if (fileList == null || fileList.size() < 1) {
            return;
        }

        // Remembers the files of the download in progress.
        mDownloadingFileList = fileList;

        // open or share
        int[] downloadID = new int[fileList.size()];
        FileInfo temp = null;
        int fileListSize = fileList.size();
        for (int i = 0; i < fileListSize; i++) {
            temp = fileList.get(i);
            downloadID[i] = temp.mDBId;
        }

        Intent intent = new Intent(mFragActivity, DownloadService.class);
        intent.setAction("com.galdador.remotefiles.downloadservice");
        intent.putExtra("EXTRA_MODE", (isMode)?1:0);
        intent.putExtra("EXTRA_ARG", action);
        // The drive id comes from the last file in the list, so every file in one call is expected
        // to be on the same drive. The early return above guarantees the loop ran at least once.
        intent.putExtra("EXTRA_DRIVE_ID", temp.mDriveId);
        intent.putExtra("EXTRA_DOWNLOAD_DB_ID", downloadID);
        intent.putExtra("EXTRA_ACTION", 0);
        intent.putExtra("EXTRA_ZIP_PASSWORD", zipPassword);
        if (localPath != null) {
            intent.putExtra("EXTRA_DOWNLOAD_AND_EXPORT_PATH", localPath);
        }
        intent.putExtra("EXTRA_IS_CONVERT_PDF", mConvertPdf);
        intent.putExtra("EXTRA_ZIP_FILE_IN_ZIP", mZipFileInZip);

        // For a zip inside a zip, the zip directory, encryption flag and password of the first
        // file are copied onto listItem before it is sent along.
        if (mZipFileInZip && listItem != null) {
            FileInfo temp1 = fileList.get(0);
            if (temp1 != null) {
                listItem.mZipDir = temp1.mZipDir;
                listItem.mZipEncryption = temp1.mZipEncryption;
                listItem.mZipPassword = temp1.mZipPassword;
            }
            intent.putExtra("EXTRA_FAKE_LIST_ITEM", listItem);
        }

        PackageManager pm = mFragActivity.getPackageManager();
        // Action 1 opens and action 2 shares; the label of the app chosen for that action is
        // passed to the service.
        if (action == 1) {
            if (mOpenAppInfo != null) {
                intent.putExtra("EXTRA_USE_THIRDPARTY_APP", mOpenAppInfo.activityInfo.loadLabel(pm));
            }
        } else if(action == 2) {
            if (mShareAppInfo != null) {
                intent.putExtra("EXTRA_USE_THIRDPARTY_APP", mShareAppInfo.activityInfo.loadLabel(pm));
            }
        }

        mFragActivity.startService(intent);

        // show waiting dialog
        if (isMode) {
            String title = "";
            // A preset progress title takes precedence; any action other than 1 or 2 gets an empty
            // title.
            if (mProgressDialogTitle != null) {
                title = mProgressDialogTitle;
            } else if(action == 1) {
                title = mFragActivity.getString(R.string.download_file_title_opening);
            } else if(action == 2) {
                title = mFragActivity.getString(R.string.download_file_title_sharing);
            }
            final int messageId = (mConvertPdf) ? R.string.converting_to_pdf : R.string.waiting;
            mDownloadDialog = openDialogDownloading(0, title, messageId);
        }
    }

    private void openDownloadedFile(FileInfo file) {
        if (file == null) {
            Log.e("RemoteFilesFrag", "open downloaded file error! file is null");
            return;
        }
        String downloadPath = Utils.getDefaultDownloadPath(mFragActivity);
        // Without a default download path the file is not opened and no error is shown.
        if (downloadPath == null) {
            return;
        }

        boolean failed = false;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        String filePath = file.getPhysicalPath();
        Uri fileUri = Uri.fromFile(new File(filePath));
        String fileType = Utils.getFileMimeType(filePath);

        // When export apps are listed and an open app was chosen, the intent targets that app
        // explicitly; otherwise the system chooses by MIME type.
        if (mExportingAppInfoList != null && mExportingAppInfoList.size() != 0 && mOpenAppInfo != null) {
            intent.setDataAndType(fileUri, fileType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setClassName(mOpenAppInfo.activityInfo.packageName, mOpenAppInfo.activityInfo.name);
            try {
                mFragActivity.startActivity(intent);
            } catch(ActivityNotFoundException aex) {
                failed = true;
            }
        } else if(fileType != null) {
            intent.setDataAndType(fileUri, fileType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                mFragActivity.startActivity(intent);
            } catch(ActivityNotFoundException aex) {
                failed = true;
            }
        } else {
            failed = true;
        }

        // Both a missing handler and an unknown type end here.
        if (failed) {
            saveUnableViewFile(file);
        }
    }

    private void shareDownloadedFile(ArrayList<FileInfo> files) {
        // Sharing needs a chosen target app; without one nothing is sent.
        if (files == null || (files.size() < 1) || mShareAppInfo == null || mShareAppInfo.activityInfo == null) {
            Log.e("RemoteFilesFrag", "export downloaded file error! file is null");
            return;
        }
        int fileListSize = files.size();
        String[] filePaths = new String[fileListSize];
        for (int i = 0; i < fileListSize; i++) {
            FileInfo file = files.get(i);
            filePaths[i] = file.getPhysicalPath();
        }
        Intent intent = Utils.getSendIntent(mFragActivity, filePaths, true);
        // A null intent from getSendIntent ends the share without a message.
        if (intent != null) {
            intent.setClassName(mShareAppInfo.activityInfo.packageName, mShareAppInfo.activityInfo.name);
            try {
                mFragActivity.startActivity(intent);
            } catch(ActivityNotFoundException aex) {
                Log.e("RemoteFilesFrag", "export file activity not found!");
                aex.printStackTrace();
                Toast.makeText(mFragActivity, R.string.export_file_failed_description, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void insertSeparator() {
        if (mDataManager.getCurrentDirCategoryType() == 0
                && mAdapterFileList != null) {
            boolean hasSeparator = false;
            // A first row with category type 0 counts as separators already present, so a second
            // call does not add another set.
            if (mAdapterFileList.size() > 0) {
                if(mAdapterFileList.get(0).getCategoryType() == 0)
                    hasSeparator = true;
            }
            if (mDataManager.getCurrentDirCategoryType() == 0
                    && mDataManager.getCurrentDirType() != 3
                    && mDataManager.getCurrentDirType() != 6 && !hasSeparator) {
                int favoriteItems = 0;
                int libraryItems = 0;
                int driveItems = 0;

                int fileList = mAdapterFileList.size();
                for (int m = 0; m < fileList; ++m) {
                    int categoryType = mAdapterFileList.get(m).getCategoryType();
                    if (categoryType == 20) {
                        ++favoriteItems;
                    } else if (categoryType == 40) {
                        ++libraryItems;
                    } else if (categoryType == 60) {
                        ++driveItems;
                    }
                }

                // Put a separator in front of each group of favorites, libraries and drives
                int insertLocation = 0;
                if(favoriteItems > 0) {
                    mAdapterFileList.add(insertLocation, new FileInfo(mFragActivity.getString(R.string.separator_favorites), null, 0, 0, 20));
                    insertLocation = favoriteItems + 1;
                }

                if(libraryItems > 0) {
                    mAdapterFileList.add(insertLocation, new FileInfo(mFragActivity.getString(R.string.separator_libraries), null, 0, 0, 40));
                    insertLocation = insertLocation + libraryItems + 1;
                }

                if(driveItems > 0) {
                    mAdapterFileList.add(insertLocation, new FileInfo(mFragActivity.getString(R.string.separator_drives), null, 0, 0, 60));
                }
            }
        }
    }


    private void removeSeparator() {
        if(mAdapterFileList != null && mAdapterFileList.size() > 0) {
            int fileList = mAdapterFileList.size();
            // Walks backwards so that removing a row does not shift the indexes still to be
            // visited.
            for(int n = fileList-1; n>=0; --n) {
                FileInfo tmp = mAdapterFileList.get(n);
                if(tmp.isSeparator()) {
                    mAdapterFileList.remove(n);
                }
            }
        }
    }

    private void checkSeparator() {
        if(mDataManager.getCurrentDirCategoryType() == 0) {

            // The list layout shows group separators; the grid layout has them stripped.
            switch (mAdapterType) {
                case 0:
                    insertSeparator();
                    break;
                case 1:
                    removeSeparator();
                    break;
                default:
                    break;
            }
        }
    }

    private void setProgressbar(boolean show) {
        if (mActionBarHandler != null)
            mActionBarHandler.setLoadingVisible(show);
        // Hiding the progress also ends a running pull to refresh; showing it closes the tool bar.
        if (!show && mPullToRefreshAttacher != null)
            mPullToRefreshAttacher.setRefreshComplete();
        else if (show)
            mToolBarController.closeToolBar(mListView);
    }

    private OneButtonDialog openDialogDownloading(long fileSize, final String title, final int messageId) {
        final String message = mFragActivity.getString(messageId);
        return Utils.showDownloadDialog(mFragActivity, title, message, mProgressDialogOnCancelClickListener, mProgressDialogOnCancelListener);
    }

    private void enableNoSourceDevice(boolean isNoDevice) {
        enableNoSourceDevice(isNoDevice, false);
    }

    private void enableNoSourceDevice(boolean isNoDevice, boolean isLimitedNetwork) {
        // Any earlier dialog is dismissed first so a new one does not stack on it.
        if (mNoDeviceDialog != null && mNoDeviceDialog.isShowing()) {
            mNoDeviceDialog.dismiss();
        }

        if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
            mNoNetworkDialog.dismiss();
        }

        if (mNoSourceDevice == null || mNoSdcard == null || mNoSourceTitle == null) {
            return;
        }

        boolean isvisiable = (mNoSourceDevice.getVisibility() == View.VISIBLE);
        boolean isSdcardvisiable = (mNoSdcard.getVisibility() == View.VISIBLE);
        // The no SD card view takes precedence; while it is shown this view and its dialogs are
        // left alone.
        if(isSdcardvisiable) {
            return;
        }

        if (isNoDevice) {
            // With a network and no limit the device itself is unreachable; otherwise the error is
            // the connection.
            if(mIsNetworkConnected && !isLimitedNetwork) {
                mNoDeviceDialog = Utils.showUnableToConnect(mFragActivity,
                        mFragActivity.getString(R.string.unable_to_connect_description),
                        mNoSourceDeviceClickListener, null);
                mNoSourceTitle.setText(R.string.no_devices);
            } else {
                mNoNetworkDialog = Sys.showNoConnectionDialog(mFragActivity);
                mNoSourceTitle.setText(R.string.connection_error_title);
            }
        }


        // Visibility is changed only when it differs from the requested state.
        if(isNoDevice && !isvisiable) {
            mNoSourceDevice.setVisibility(View.VISIBLE);
        } else if(!isNoDevice && isvisiable) {
            mNoSourceDevice.setVisibility(View.GONE);
        }
    }

    private void enableNoSdcard(boolean isNoSdcard) {
        if(mNoSdcard == null || mNoSourceDevice == null) {
            return;
        }

        boolean isvisiable = (mNoSdcard.getVisibility() == View.VISIBLE);
        // Showing this view hides the no device view, cancels a running download dialog, empties
        // the list and returns to the device list.
        if(isNoSdcard && !isvisiable) {
            mNoSdcard.setVisibility(View.VISIBLE);
            mNoSourceDevice.setVisibility(View.GONE);

            if(mDownloadDialog != null && mDownloadDialog.isShowing()) {
                cancelProgressDialog(true);
            }
            clearAdapterList();
            mDataManager.enterDeviceList();
            updateTitleUI();
        } else if(!isNoSdcard && isvisiable) {
            mNoSdcard.setVisibility(View.GONE);
        }
    }

    private void enableBackgroundErrorMessage(boolean show, int resId) {
        // A non-empty list always hides the message whatever show asks for.
        if(!mAdapterFileList.isEmpty()) {
            mNoItem.setVisibility(View.GONE);
        } else {
            boolean isVisiable = (mNoItem.getVisibility() == View.VISIBLE);
            if (show && !isVisiable) {
                mNoItem.setVisibility(View.VISIBLE);
            } else if (!show && isVisiable) {
                mNoItem.setVisibility(View.GONE);
            }

            // The text is updated only when showing, so hiding keeps the last message.
            if (show) {
                mNoItemText.setText(resId);
            }
        }
    }

    private void enableRefreshInfo(boolean show) {
        // A non-empty list always hides the refresh info.
        if(!mAdapterFileList.isEmpty()) {
            mRefreshInfo.setVisibility(View.GONE);
        } else {
            boolean isVisible = (mRefreshInfo.getVisibility() == View.VISIBLE);
            if (show && !isVisible) {
                // The refresh info replaces the empty list message, so both are never shown
                // together.
                mRefreshInfo.setVisibility(View.VISIBLE);
                mNoItem.setVisibility(View.GONE);
            } else if (!show && isVisible) {
                mRefreshInfo.setVisibility(View.GONE);
            }
        }
    }

}
