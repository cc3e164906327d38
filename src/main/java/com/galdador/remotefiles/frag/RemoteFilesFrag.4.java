package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment {

    // Main
    protected ListView mListView;
    private ArrayList<FileInfo> mDirAdapterList;
    protected ArrayList<FileInfo> mAdapterFileList;
    private DirGalleryAdapter mDirGalleryAdapter;
    
    protected MainActivity mFragActivity;
    protected RemoteDataManager mDataManager;

    // Key/mouse listener
    private final View.OnClickListener mCloseDialogClickListener;
    
    // Device status
    private boolean mIsNetworkConnected;

    // Tool bar related
    protected ActionBarHandler mActionBarHandler;    
    protected ToolBarController mToolBarController;

    // Multiple selection
    protected MultiSelectController mMultiSelectController;
    
    // download related
    private ArrayList<FileInfo> mDownloadingFileList;
    private ArrayList<ResolveInfo> mExportingAppInfoList;
    private ArrayList<FileInfo> mPasswordZipfiles;
    private ListDialog mListDialog;
    private OneButtonDialog mDownloadDialog;
    private ResolveInfo mOpenAppInfo;
    private String mDownloadPath;
    private boolean mZipFileInZip;
    private boolean mConvertPdf;
    private FileInfo mForegroundFakeFileInfo;
    private boolean mIsShowShareOriginal;
    private final View.OnClickListener mUnableViewFileSaveClickListener;
    private final View.OnClickListener mUnableViewFileCancelClickListener;

    private Dialog mDialog;

    public void onBackPressed() {
        // Back is consumed by the most local state first: an open tool bar, then multi-select
        // mode, and only then directory navigation.
        if (mToolBarController.getToolBarPos() >= 0) {
            mToolBarController.closeToolBar(mListView);
        } else if (!mMultiSelectController.isMultiSelectMode()) {
            ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();

            final int checkSize = 2;
            // With more than two path entries, back goes to the second-to-last entry. For a path
            // list of 4 entries that is index 2. With two or fewer, the list is cleared and the
            // fragment closes. With a null list it is cleared but stays open.
            if (dirPathList != null && dirPathList.size() > checkSize) {
                FileInfo fileInfo = dirPathList.get(dirPathList.size() - 2);
                if (null != fileInfo) {
                    final String origPath = mDataManager.getCurrentDirPath();
                    final String destPath = fileInfo.getPath();
                    // The event is sent before browseFileItem, so getCurrentDirPath still returns
                    // the directory being left.
                    ReportEvent report = new ReportEvent(mFragActivity.getCcdiClient());
                    report.sendEvent("back_key", new HashMap<String, String>() {
                        {
                            put("pathOrig", origPath);
                            put("pathDest", destPath);
                        }
                    });

                    browseFileItem(fileInfo, false);
                }
            } else {
                mAdapterFileList.clear();
                getCurrentAdapter().notifyDataSetChanged();
                if (dirPathList != null && dirPathList.size() <= checkSize) {
                    mFragActivity.onFragmentClose(this);
                }
            }
        } else {
            leaveMultiSelectMode();
        }
    }
    
    public void updateDeviceStatus(long driveId) {
        // All device-status updates lock mAdapterFileList so they do not interleave with each
        // other. Index 1 of the path list is checked, which needs at least two entries. Statuses
        // change only when that entry is category 0 and belongs to driveId, but the adapter is
        // refreshed either way.
        synchronized (mAdapterFileList) {
            int devState = Utils.getDeviceConnectionState(driveId);

            ArrayList<FileInfo> pathList = mDataManager.getDirPathList();
            final int checkSize = 1;
            if (pathList != null && pathList.size() > checkSize) {
                FileInfo fileInfo = pathList.get(1);
                if (fileInfo.getCategoryType() == 0 && fileInfo.getDriveId() == driveId) {

                    fileInfo.mDeviceStatus = devState;

                    //set device status
                    for (FileInfo info : pathList) {
                        info.mDeviceStatus = devState;
                    }

                    for (FileInfo info : mAdapterFileList) {
                        info.mDeviceStatus = devState;
                    }                    

                    if (devState == 1) {
                        setProgressbar(false);
                    }
                }
            }
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    public void setFileListUnavailable(long driveId) {
        synchronized (mAdapterFileList) {
            // This applies the same rule as updateDeviceStatus, with the status fixed at 1 instead
            // of queried.
            int devState = 1;
    
            ArrayList<FileInfo> pathList = mDataManager.getDirPathList();
            final int checkSize = 1;
            if (pathList != null && pathList.size() > checkSize) {
                FileInfo fileInfo = pathList.get(1);
                if (fileInfo.getCategoryType() == 0 && fileInfo.getDriveId() == driveId) {
                    fileInfo.mDeviceStatus = devState;
    
                    //set device status
                    for (FileInfo info : pathList) {
                        info.mDeviceStatus = devState;
                    }
    
                    for (FileInfo info : mAdapterFileList) {
                        info.mDeviceStatus = devState;
                    }
    
                    if (devState == 1) {
                        setProgressbar(false);
                    }
                }
            }
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    public void setFileListAvailable(long driveId) {
        synchronized (mAdapterFileList) {
            // This applies the same rule as updateDeviceStatus, with the status fixed at 2 instead
            // of queried.
            int devState = 2;
    
            ArrayList<FileInfo> pathList = mDataManager.getDirPathList();
            final int checkSize = 1;
            if (pathList != null && pathList.size() > checkSize) {
                FileInfo fileInfo = pathList.get(1);
                if (fileInfo.getCategoryType() == 0 && fileInfo.getDriveId() == driveId) {
                    fileInfo.mDeviceStatus = devState;
    
                    //set device status
                    for (FileInfo info : pathList) {
                        info.mDeviceStatus = devState;
                    }
    
                    for (FileInfo info : mAdapterFileList) {
                        info.mDeviceStatus = devState;
                    }
    
                    if (devState == 1) {
                        setProgressbar(false);
                    }
                }
            }
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    
    public void onNetworkStateChanged(boolean connected) {
        Log.i("RemoteFilesFrag", "network changed, original state : " + mIsNetworkConnected + ", current state : " + connected);

        // The handler acts only on a real change, so repeated broadcasts with the same state do
        // nothing. On disconnect every item gets status 1. On reconnect each item's status is
        // queried again for its own drive.
        if (mIsNetworkConnected != connected) {
            // update device status
            if (mAdapterFileList != null && mAdapterFileList.size() > 0) {
                int state = 2;
                if (!connected) {
                    state = 1;
                }

                for (FileInfo info : mAdapterFileList) {
                    if (!connected) {
                        info.mDeviceStatus = state;
                    } else {
                        info.mDeviceStatus = Utils.getDeviceConnectionState(info.getDriveId());
                    }
                }
                getCurrentAdapter().notifyDataSetChanged();
            }

            mIsNetworkConnected = connected;
            
            // On losing the network, a visible download dialog is cancelled with true, where
            // onDeviceError passes false, and multi-select mode is left.
            if (!mIsNetworkConnected) { // network disconnect
                // dismiss download alert
                if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                    cancelProgressDialog(true);
                }
                if (mMultiSelectController.isMultiSelectMode()) {
                    leaveMultiSelectMode();
                }
            }
        }
    }

    public void clearDirGallery() {
        if (mDirAdapterList != null) {
            mDirAdapterList.clear();
            mDirGalleryAdapter.notifyDataSetChanged();
        }
    }

    public void clearAdapterList() {
        if (mAdapterFileList != null) {
            mAdapterFileList.clear();
            getCurrentAdapter().notifyDataSetChanged();
            setupUI();
        }
    }

    public void updateAdapterList(ArrayList<FileInfo> fileList) {
        if (mAdapterFileList != null && fileList != null) {
            // The caller's items are copied into the existing list, keeping the adapter's list
            // instance. The no-source view toggles only when the list changes between empty and
            // non-empty. A null fileList leaves everything unchanged.
            int originalSizeAdapter = mAdapterFileList.size();
            mAdapterFileList.clear();
            mAdapterFileList.addAll(fileList);
            if (originalSizeAdapter == 0 && mAdapterFileList.size() > 0) {
                enableNoSourceDevice(false);
            } else if (originalSizeAdapter > 0 && mAdapterFileList.size() == 0) {
                enableNoSourceDevice(true);
            }
            getCurrentAdapter().notifyDataSetChanged();
            setupUI();
        }
    }

    public void onDeviceError() {
        // dismiss download alert
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            cancelProgressDialog(false);
        }
    }

    public void onMediaChange(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        String intentPath = null;
        String sdcardPath = null;
        Uri data = intent.getData();
        if (data != null) {
            intentPath = data.getPath();
        }
        File file = Environment.getExternalStorageDirectory();
        if (file != null) {
            sdcardPath = file.getAbsolutePath();
        }

        Log.i("RemoteFilesFrag", "action = " + action + ", intentPath = " + intentPath + ", sdcardPath = " + sdcardPath);

        // Only broadcasts whose data path equals the external storage directory are handled. A
        // finished media scan hides the no-sdcard state.
        if (intentPath != null && sdcardPath != null && intentPath.equals(sdcardPath)) {
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                enableNoSdcard(false);
            }
        }
    }

    public void onListItemOpenPressed(ArrayList<FileInfo> list, boolean convertPDF, boolean zipFile) {
        
        // The PDF and zip variants require a premium purchase; otherwise the call returns
        // silently. Only the first file of the list is opened.
        if (convertPDF && !mActionBarHandler.isPremiumPurchased()) {
            return;
        }

        if (zipFile && !mActionBarHandler.isPremiumPurchased()) {
            return;
        }

        if (list == null || list.size() <= 0 || isDownloading()) {
            return;
        }

        mIsShowShareOriginal = false;

        mConvertPdf = convertPDF;
        mZipFileInZip = zipFile;
        
        mDownloadingFileList = list;
        if (mExportingAppInfoList == null) {
            mExportingAppInfoList = new ArrayList<ResolveInfo>();
        }
        mExportingAppInfoList.clear();
        if (mListDialog != null && mListDialog.isShowing()) {
            mListDialog.dismiss();
            mListDialog = null;
        }

        String[] path = new String[1];
        path[0] = list.get(0).getPath();
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(path[0]));
        // When converting, the produced file is a PDF, so handlers are queried for that type
        // instead of the source file's type.
        String mimeType = "application/pdf";
        if (!convertPDF) {
            mimeType = Utils.getFileMimeType(path[0]);
        }
        sendIntent.setDataAndType(uri, mimeType);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ArrayList<ResolveInfo> appList = Utils.querySendIntentActivities(mFragActivity, path, sendIntent);
        if (appList == null || appList.size() == 0) {
            // With no handler, mOpenAppInfo is cleared. A dialog offers saving to the default
            // external path instead, but only if that path is known.
            mOpenAppInfo = null;
            String path2 = Utils.getDefaultExternalSavePath();
            Log.e("RemoteFilesFrag", "open file activity not found! save path = " + path2);
            if (path2 != null) {
                String desc = mFragActivity.getString(R.string.open_file_failed_failed_description, path2);
                mDialog = Utils.showUnableViewFileDialog(mFragActivity, desc, mUnableViewFileSaveClickListener,
                        mUnableViewFileCancelClickListener);
            }
            return;
        }

        ArrayList<ListDialog.ListDialogItem> itemList = new ArrayList<ListDialog.ListDialogItem>();
        PackageManager manager = mFragActivity.getPackageManager();
        if (appList != null && appList.size() > 0) {
            // itemList and mExportingAppInfoList are filled in the same order. A position clicked
            // in the dialog therefore indexes the matching ResolveInfo, so the two lists must
            // never be filtered or sorted separately.
            for (ResolveInfo info : appList) {
                ListDialog.ListDialogItem item = new ListDialog.ListDialogItem();
                item.text = info.loadLabel(manager);
                item.icon = info.loadIcon(manager);
                itemList.add(item);
                mExportingAppInfoList.add(info);
            }
        }
        // With exactly one matching app the chooser is skipped and the listener is called directly
        // with position 0. This relies on mExportingAppInfoList holding that single app at index
        // 0; the null view and parent arguments must be tolerated by the listener.
        if (mExportingAppInfoList != null && mExportingAppInfoList.size() == 1) {
            // no need to show app list
            mOpenAppOnItemClickListener.onItemClick(null, null, 0, 0);
        } else {
            // show app list
            if (mListDialog != null && mListDialog.isShowing()) {
                mListDialog.dismiss();
            }

            mListDialog = new ListDialog(mFragActivity);
            mListDialog.setTitle(R.string.opening);
            mListDialog.setItemList(itemList);
            mListDialog.setOnItemClickListener(mOpenAppOnItemClickListener);
            mListDialog.show();
            
        }
    }
    private final AdapterView.OnItemClickListener mOpenAppOnItemClickListener;
    
    public void onSharePressed(boolean convertPDF, boolean zipFile) {
    	String cname = null;
    	if (convertPDF) {
    		cname = "click_share_as_pdf";
    	} else if(zipFile) {
    		cname = "click_share_as_zip";
    	}
    	// Analytics for the PDF and zip variants are sent before the premium check, so blocked
    	// clicks are still counted.
    	if (cname != null) {
	        AnalyticsUtil
	                .getInstance()
	                .sendEvent(cname, "", 0);
    	}
    	
        if (convertPDF && !mActionBarHandler.isPremiumPurchased()) {
            return;
        }

        if (zipFile && !mActionBarHandler.isPremiumPurchased()) {
            return;
        }
        
        int size = selectToDownloadList();
        if (size == 0 || isDownloading()) {
            return;
        }

        mIsShowShareOriginal = false;

        mConvertPdf = convertPDF;
        mZipFileInZip = zipFile;
        if (mExportingAppInfoList == null) {
            mExportingAppInfoList = new ArrayList<ResolveInfo>();
        }
        mExportingAppInfoList.clear();
        if (mListDialog != null && mListDialog.isShowing()) {
            mListDialog.dismiss();
            mListDialog = null;
        }

        // The array is sized from mDownloadingFileList, while the loop runs to the count returned
        // by selectToDownloadList. The two must agree or the array is left partly null or overrun.
        String[] path = new String[mDownloadingFileList.size()];

        for (int i = 0; i < size; i++) {
            path[i] = mDownloadingFileList.get(i).getPath();
        }
        Intent sendIntent = Utils.getSendIntent(mFragActivity, path, true);
        ArrayList<ResolveInfo> appList = Utils.querySendIntentActivities(mFragActivity, path,
                sendIntent);

        ArrayList<ListDialog.ListDialogItem> itemList = new ArrayList<ListDialog.ListDialogItem>();
        PackageManager manager = mFragActivity.getPackageManager();
        if (appList != null && appList.size() > 0) {
            for (ResolveInfo info : appList) {
                ListDialog.ListDialogItem item = new ListDialog.ListDialogItem();
                item.text = info.loadLabel(manager);
                item.icon = info.loadIcon(manager);
                itemList.add(item);
                mExportingAppInfoList.add(info);
            }
        }

        // show export dialog to share choosen file
        if (mListDialog != null && mListDialog.isShowing()) {
            mListDialog.dismiss();
        }

        // Unlike opening, the share chooser is always shown, even with one app or none.
        mListDialog = new ListDialog(mFragActivity);
        mListDialog.setTitle(R.string.share_file_title);
        mListDialog.setItemList(itemList);
        mListDialog.setOnItemClickListener(mShareAppOnItemClickListener);
        mListDialog.show();
    }
    private final AdapterView.OnItemClickListener mShareAppOnItemClickListener;
    
    public void onExportPathSelected(String path) {

        if (path == null || mDownloadingFileList == null || mDownloadingFileList.size() <= 0) {
            Log.e("RemoteFilesFrag", "on export path selected error !!");
            return;
        }
        FileInfo fakeFileInfo = null;

        int size = mDownloadingFileList.size();
        boolean zipFileIncluded = false;

        boolean showPrompt = false;

        for (int i = 0; i < size; i++) {
            FileInfo info = mDownloadingFileList.get(i);
            info.mOperPath = path;
            // In zip mode the first file is used as the template for the placeholder item that
            // stands for the zip being produced. mOper still differs per mode: 0 for zip, 3 for
            // PDF, 2 otherwise.
            if (mZipFileInZip) {
                if (i == 0) {
                    fakeFileInfo = info;
                }
                info.mOper = 0;
            } else {
                if (mConvertPdf) {
                    info.mOper = 3;
                } else {
                    info.mOper = 2;
                }
            }
            // Every file gets the target path and operation status 4 before the download or
            // password prompt.
            info.mOperStatus = 4;

            if (info.isInZipFile()) {
                if (info.mZipEncryption) {
                    showPrompt = true;
                }
            }
        }

        // The password prompt is shown only when not zipping and at least one entry sits inside an
        // encrypted zip. The files and target path are stored in mPasswordZipfiles and
        // mDownloadPath so the prompt's listener can finish the download later.
        if (showPrompt && !mZipFileInZip) {
            mPasswordZipfiles = mDownloadingFileList;
            mDownloadPath = path;
            mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mDownloadPasswordZipListener,
                    mCloseDialogClickListener, zipFileIncluded);
        } else {
            downloadProcessedFile(fakeFileInfo, false, path, null);
        }

        // The PDF event takes precedence over the zip event.
        String cname = "download";
        if (mConvertPdf) {
            cname = "download_as_pdf";
        } else if (mZipFileInZip) {
        	cname = "download_as_zip";
        }
        	
        AnalyticsUtil.getInstance().sendEvent(cname, "", 0);
        
        
    }
    private final View.OnClickListener mDownloadPasswordZipListener;

    private void downloadProcessedFile(FileInfo fakeFileInfo, boolean isSaveToLocal, String desPath,
            String zipPassword) {

        FileInfo info = null;
        mForegroundFakeFileInfo = null;
        // A placeholder is built only in zip mode. If creating it fails, the method returns before
        // downloadFiles, so nothing is downloaded and no item is added.
        if (mZipFileInZip) {
            if (fakeFileInfo != null) {
                info = mDataManager.createFackFileItem(fakeFileInfo, fakeFileInfo.mCurrentDir, 5, desPath);
                if (info != null) {
                    // A placeholder for a non-local save is shown at the top of the list. For a
                    // local save it is kept in mForegroundFakeFileInfo instead, and that field is
                    // reset on every call so a stale one never survives.
                    if (!isSaveToLocal) {
                        mAdapterFileList.add(0, info);
                    } else {
                        mForegroundFakeFileInfo = info;
                    }
                } else {
                    Log.e("RemoteFilesFrag", "createFackFileItem fail, fakeFileInfo is null");
                    return;
                }

            }
        }

        // The rows are redrawn before the download starts so the new operation state set on each
        // FileInfo is visible right away.
        getCurrentListView().invalidateViews();
        downloadFiles(mDownloadingFileList, 2,
                isSaveToLocal, desPath, zipPassword, info);
    }

    public void onDownloadPressed(boolean convertPDF, boolean zipFile) {
    	String cname = null;
    	if (convertPDF) {
    		cname = "click_download_as_pdf";
    	} else if(zipFile) {
    		cname = "click_download_as_zip";
    	}
        if (cname != null) {
	        AnalyticsUtil.getInstance().sendEvent(cname, "", 0);
        }

        if (convertPDF && !mActionBarHandler.isPremiumPurchased()) {
            return;
        }

        if (zipFile && !mActionBarHandler.isPremiumPurchased()) {
            return;
        }

        int size = selectToDownloadList();
        // Unlike share and open, this path does not check isDownloading before setting the mode
        // flags.
        if (size == 0) {
            return;
        }

        mIsShowShareOriginal = false;

        mConvertPdf = convertPDF;

        mZipFileInZip = zipFile;

        // On KitKat and later, a single file or a zip goes through the system create-document
        // picker. Several plain files, or any older platform, use the export activity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((size == 1) || mZipFileInZip) {
                if (mDownloadingFileList != null) {
                    if (mDownloadingFileList.size() > 0) {
                        // The suggested name comes from the first file: Utils.getFileName of its
                        // path plus ".pdf", ".zip" or the file's own extension. A zip of several
                        // files is therefore named after the first one.
                        String path = mDownloadingFileList.get(0).getPath();
                        String fileName = Utils.getFileName(path);
                        if (mConvertPdf) {
                            String extension = "pdf";
                            if (extension != null && extension.length() > 0) {
                                fileName = fileName + "." + extension;
                            }
                        } else if (mZipFileInZip) {
                            String extension = "zip";
                            if (extension != null && extension.length() > 0) {
                                fileName = fileName + "." + extension;
                            }
                        } else {
                            String extension = Utils.getFileExtension(path);
                            if (extension != null && extension.length() > 0) {
                                fileName = fileName + "." + extension;
                            }
                        }
                        createFileFromSAF(fileName);
                    }
                }
            } else {
                mFragActivity.startExportToSDCardActivity();
            }
        } else {
            mFragActivity.startExportToSDCardActivity();
        }
    }
    
    private void createFileFromSAF(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String extension = Utils.getFileExtension(fileName);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            intent.setType(type);
        } else {
            intent.setType("*/*");
        }

        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        mFragActivity.createFromSAF(intent);
    }
    
    public void onSAFUriSelected(Uri uri) {
        // This mirrors onExportPathSelected, with the picked URI string as the target. A null URI,
        // such as a cancelled picker, or an empty download list only logs.
        if ((uri != null) && (mDownloadingFileList != null) && (mDownloadingFileList.size() > 0)) {
            FileInfo fakeFileInfo = null;

            int size = mDownloadingFileList.size();
            boolean isEncrypted = false;

            for (int i = 0; i < size; i++) {
                FileInfo info = mDownloadingFileList.get(i);
                info.mOperPath = uri.toString();

                if (mZipFileInZip) {
                    if (i == 0) {
                        fakeFileInfo = info;
                    }

                    info.mOper = 0;
                } else {
                    if (mConvertPdf) {
                        info.mOper = 3;
                    } else {
                        info.mOper = 2;
                    }
                }

                info.mOperStatus = 4;

                if (info.isInZipFile()) {
                    if (info.mZipEncryption) {
                        isEncrypted = true;
                    }
                }
            }

            if (isEncrypted && !mZipFileInZip) {
                mPasswordZipfiles = mDownloadingFileList;
                mDownloadPath = uri.toString();
                mDialog = Utils.showInputZipPasswordDialog(mFragActivity,
                        mDownloadPasswordZipListener,
                        mCloseDialogClickListener,
                        false);
            } else {
                downloadProcessedFile(fakeFileInfo, false, uri.toString(), null);
            }
        } else {
            Log.e("RemoteFilesFrag", "on SAF uri selected error !!");
        }
    }

}
