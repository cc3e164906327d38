package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.service.AddToZipService;
import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ProgressIconDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment {
	protected MainActivity mFragActivity;
	protected SharedPreferences mSharedPreferences;
	protected ActionBarHandler mActionBarHandler;
	protected RemoteDataManager mDataManager;
	private QueryDataListener mQueryDataListener;

	protected MultiSelectController mMultiSelectController;
	protected ToolBarController mToolBarController;
	protected ArrayList<FileInfo> mAdapterFileList;
	protected ListView mListView;

	private QuickActionPopupWindow mActionWindow;
	private Dialog mDialog, mProgressDialog;
	//set progress dialog title
	private String mProgressDialogTitle;
	private ProgressIconDialog mProgressIconDialog;
	private OneButtonDialog mDownloadDialog;

	protected DirGallery mDirGallery;
	private ArrayList<FileInfo> mDirAdapterList;
	private DirGalleryAdapter mDirGalleryAdapter;
	private int mDirAdapterSize;

	private ArrayList<FileInfo> mDownloadingFileList, mPasswordZipfiles;
	private boolean mZipFileInZip;
	// download file in zip
	private FileInfo mForegroundFakeFileInfo;

	private Handler mHandler;
	private boolean mContentChange;

	private final QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener;
	private final View.OnClickListener mCompressClickListener;
	private final View.OnClickListener mBrowsePasswordZipListener;
	private final View.OnClickListener mCloseDialogClickListener;

	public void onAddToZipPressed() {
		// The event is sent before the premium check, so clicks by non-premium users are counted
		// too.
		AnalyticsUtil.getInstance().sendEvent("click_add_to_zip", "", 0L);
		if(!mActionBarHandler.isPremiumPurchased()){
			return;
		}
		int success = selectToDownloadList();
		// A non-zero count guarantees mDownloadingFileList has an entry at index 0.
		if (success != 0) {
			String filename = Utils.getNameFromPath(mDownloadingFileList.get(0).getDisplayName());
			if (filename != null) {
				String extension = Utils.getFileExtension(filename);
				if (!TextUtils.isEmpty(extension)) {
					// Strips the last extension so the dialog suggests the base name with ".zip",
					// e.g. "report.pdf" gives "report".
					int pos = filename.lastIndexOf("." + extension);
					if (pos >= 0)
						filename = filename.substring(0, pos);
				}
			} else
				filename = "";
			mDialog = Utils.showInputTextDialog(mFragActivity, false,
					getString(R.string.add_to_zip), filename, ".zip",
					getString(R.string.compress_to_zip), mCompressClickListener,
					getString(android.R.string.cancel), mCloseDialogClickListener);
		}
	}

	/**
	 * Collects checked rows that are category 102 or inside a zip, skipping rows whose mOper is 1,
	 * 2 or 3. Returns how many were taken; mDownloadingFileList is refilled on each call and the
	 * selection is cleared either way.
	 */
	private int selectToDownloadList() {
		int success = 0;
		if (mAdapterFileList != null) {
			mDownloadingFileList.clear();
			for (FileInfo info : mAdapterFileList) {
				if((info.getCategoryType() != 102) && (!(info.isInZipFile())))
					continue;
				if (info.mOper == 2 || info.mOper == 3
						|| info.mOper == 1)
					continue;
				if (info.checked) {
					mDownloadingFileList.add(info);
					success++;
				}
			}

			if (mMultiSelectController.isMultiSelectMode()) {
				leaveMultiSelectMode();
			} else {
				Iterator<FileInfo> iterator = mAdapterFileList.iterator();
				while (iterator.hasNext()) {
					FileInfo item = iterator.next();
					item.checked = false;
				}
			}
		}

		return success;
	}

	private void dismissProgressIconDialog() {
		if (mProgressIconDialog != null) {
			mProgressIconDialog.dismiss();
			mProgressIconDialog = null;
		}
	}

	/**
	 * The old dialog is dismissed and nulled first, so a new one is created on every call and only
	 * one is shown.
	 */
	public void showProgressIconDialog(View.OnClickListener clickListener, int titleId, String msg, boolean cancelable) {
		dismissProgressIconDialog();
		if (mProgressIconDialog == null) {
			mProgressIconDialog = Utils.showProgressIconDialog(mFragActivity, clickListener, titleId, msg, cancelable);
		}
	}

	/**
	 * Saves the scroll position of the current folder and clears the tool bar before the list is
	 * replaced by the new query.
	 */
	public void browseFileItem(FileInfo fileInfo, boolean checkIOAC) {
		if (fileInfo == null) {
			Log.e("RemoteFilesFrag", "browse file item is null");
			return;
		}
		dismissProgressIconDialog();
		if (mDataManager.getCurrentDirItem() != null) {
			mDataManager.getCurrentDirItem().firstViewPos = getFirstVisiblePosition();
		}

		clearToolBar();

		// Items of type 0 skip the connection check.
		boolean deviceChecked = checkIOAC && fileInfo.getType() != 0;
		if (deviceChecked) {
			FileInfo devInfo = getDeviceInfo(fileInfo);
			int deviceState = mFragActivity.checkIOAC(devInfo, 4, 0, fileInfo, mHandler);
			Log.i("RemoteFilesFrag", "browse device state with check IOAC : " + deviceState);
			// Browsing goes on only when checkIOAC returns 2 and the device is not flagged with
			// status 1.
			if (deviceState != 2 || fileInfo.mDeviceStatus == 1) {
				return;
			}
		}

		if(isBrowsable(fileInfo)){
			// Encrypted zips ask for a password first; mPasswordZipfiles holds the single file for
			// the password listener.
			if (fileInfo.getType() == 123 && fileInfo.mZipEncryption) {
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				files.add(fileInfo);
				mPasswordZipfiles = files;
				mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mBrowsePasswordZipListener, mCloseDialogClickListener, false);
			} else {
				// Empties the list and shows progress so old rows are not visible while the new
				// query runs.
				mAdapterFileList.clear();
				getCurrentAdapter().notifyDataSetChanged();
				setProgressbar(true);
				mDataManager.queryFileList(fileInfo, mSharedPreferences
						.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", 17), 
						mQueryDataListener, false);
			}
			
			// Final copies are needed because the anonymous HashMap subclass captures them.
			final String filePath = fileInfo.getPath();
			final String driveId = String.valueOf(fileInfo.getDriveId());
			String event = "browse";
			if(fileInfo.isBrowserableZIP())
				event = "open_zip";
			ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
			reportEvent.sendEvent(event, new HashMap<String, String>() {{
				put("pathDest",filePath);
				put("targetDeviceId",driveId);
			}});
		} else if (deviceChecked) {
			// device already checked online above
			ArrayList<FileInfo> files = new ArrayList<FileInfo>();
			files.add(fileInfo);
			onListItemOpenPressed(files, false, false);
		} else { 
			// Without a check, the cached connection state decides; the offline toast appears only
			// when a current device is known.
			int deviceState = Utils.getDeviceConnectionState(fileInfo.mDriveId);
			Log.i("RemoteFilesFrag", "browse device state : " + deviceState);
			if (deviceState == 2 && fileInfo.mDeviceStatus != 1) {
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				files.add(fileInfo);
				onListItemOpenPressed(files, false, false);
			} else if (fileInfo.mDeviceStatus == 1) {
				FileInfo dev = mDataManager.getCurrentDevice(); // get current device
				if (dev != null) {
					String errMsg = getString(R.string.error_device_offline, dev.getDisplayName());
					Toast.makeText(mFragActivity, errMsg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Zip contents are browsable only with premium and not on IoT storage; other browsable items
	 * are always allowed.
	 */
	private boolean isBrowsable(FileInfo fileInfo){
		return mActionBarHandler.isPremiumPurchased()?( fileInfo.isBrowserable()||(fileInfo.isBrowserableZIP() && !mFragActivity.isIotStorage()) ) : fileInfo.isBrowserable();
	}

	public void initDirMargin(FileInfo fileInfo) {
		mDirAdapterList.clear();
		mDirAdapterList.add(fileInfo);
		mDirGalleryAdapter.notifyDataSetChanged();
	}

	public void setContentChange(){
		mContentChange = true;
	}

	private void generateDirGalleryList() {
		if (mDirGallery.getVisibility() != View.VISIBLE)
			return;

		ArrayList<FileInfo> dirList = mDataManager.getDirPathList();

		int size = dirList.size();
		// The breadcrumb is rebuilt only when the path length changes.
		if (mDirAdapterSize == size)
			return;

		mDirAdapterSize = size;
		if (dirList != null && size > 0) {
			mDirAdapterList.clear();
			FileInfo fi;
			for (int i = 0; i < size; i++) {
				fi = dirList.get(i);
				// Entries of type 0 are left out of the breadcrumb.
				if (fi.getType() != 0)
					mDirAdapterList.add(fi);
			}

			mDirGalleryAdapter.notifyDataSetChanged();
			// Scrolls so the deepest folder stays in view.
			mDirGallery.alignToRight();
		}
	}

	/**
	 * At the top level a category 0 item is itself the device; deeper in, the second entry of the
	 * path list is used if it is category 0. Returns null otherwise.
	 */
	private FileInfo getDeviceInfo(FileInfo fileInfo) {
		FileInfo devInfo = null;
		if (mDataManager.getCurrentDirType() == 0
				&& fileInfo.getCategoryType() == 0) {
			devInfo = fileInfo;
		} else {
			ArrayList<FileInfo> dirList = mDataManager.getDirPathList();
			if (dirList != null && dirList.size() > 1) {
				FileInfo info = dirList.get(1);
				if (info.getCategoryType() == 0)
					devInfo = info;
			}
		}

		return devInfo;
	}

	/**
	 * A zip-in-zip download with mOper 5 is cancelled by its drive, request and DB ids; anything
	 * else sends a mode 1 cancel with no ids. The download dialog and its title are cleared
	 * afterwards.
	 */
	private void cancelProgressDialog(boolean hideErrorDialog) {
		Log.e("RemoteFilesFrag", "cancel download");
		if (mZipFileInZip && mForegroundFakeFileInfo.mOper == 5) {
			if (mForegroundFakeFileInfo != null) {
				Intent intent = new Intent(mFragActivity, DownloadService.class);
				intent.setAction("com.galdador.remotefiles.downloadservice");
				intent.putExtra("EXTRA_ACTION", 1);
				intent.putExtra("EXTRA_DRIVE_ID", mForegroundFakeFileInfo.mDriveId);
				intent.putExtra("EXTRA_REQUEST_ID", mForegroundFakeFileInfo.mRequestId);
				intent.putExtra("EXTRA_DOWNLOAD_DB_ID", mForegroundFakeFileInfo.mDBId);
				intent.putExtra("EXTRA_ZIP_FILE_IN_ZIP", true);
				mFragActivity.startService(intent);
			}
		} else {
			Intent intent = new Intent(mFragActivity, DownloadService.class);
			intent.setAction("com.galdador.remotefiles.downloadservice");
			intent.putExtra("EXTRA_ACTION", 1);			
			intent.putExtra("EXTRA_MODE", 1);
			intent.putExtra("EXTRA_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG", hideErrorDialog);
			mFragActivity.startService(intent);
		}

		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
			mDownloadDialog = null;
			mProgressDialogTitle = null;
		}
	}

	public void closeToolBar() {
		if (mToolBarController != null && mListView != null)
			mToolBarController.closeToolBar(mListView);
	}

	public void resetToolBarEnable() {
		if (mToolBarController != null && mListView != null) {
			if (mToolBarController.getToolBarPos() >= 0) {
				mToolBarController.resetToolBarEnable();
			}
		}
	}

	private void clearToolBar() {
		mToolBarController.clearToolBarPos();
		mListView.invalidateViews();
	}

	private void showActionPopupWindow(View anchor, int pos, int[] menuArray) {
		if (menuArray == null || menuArray.length <= 0) {
			return;
		}

		mActionWindow = new QuickActionPopupWindow(anchor);
		mActionWindow.showTitle(false);
		mActionWindow.setTitleColorList();
		mActionWindow.setPosition(pos);
		for (int i : menuArray) {
			QuickActionItem actionItem = new QuickActionItem();
			actionItem.setTitle(mFragActivity.getString(i));
			actionItem.setId(i);
			actionItem.setTitleColorStateList(getResources()
					.getColorStateList(R.color.sel_list_item_title));
			actionItem.setEnable(true);
			actionItem.setOnClickListener(mQuickItemClickListener);
			mActionWindow.addActionItem(actionItem);
		}
		mActionWindow.show();
	}

	/**
	 * pos must be the index of fileInfo in mAdapterFileList. Add-to-zip (4) and zip-in-zip (5)
	 * rows are removed; other downloads are reset to mOper 0 and status -1, and removed only when
	 * of type 126, otherwise redrawn in place.
	 */
	private void cancelAction(FileInfo fileInfo, int pos) {
		if (fileInfo.mOper == 4) {
			mAdapterFileList.remove(pos);
			Intent intent = new Intent(mFragActivity, AddToZipService.class);
			intent.setAction("com.galdador.remotefiles.addtozipservice");
			intent.putExtra("EXTRA_ACTION", 1);
			intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
			intent.putExtra("EXTRA_REQUEST_ID", fileInfo.mRequestId);
			mFragActivity.startService(intent);
			mListView.invalidateViews();
			Log.i("RemoteFilesFrag", "cancel add to zip, file name : "
					+ fileInfo.getDisplayName()
					+ ", dbID : " + fileInfo.mDBId);
		} else if (fileInfo.mOper == 5) {
			fileInfo.mOper = 0;
			fileInfo.mOperStatus = -1;

			Intent intent = new Intent(mFragActivity, DownloadService.class);
			intent.setAction("com.galdador.remotefiles.downloadservice");
			intent.putExtra("EXTRA_ACTION", 1);
			intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
			intent.putExtra("EXTRA_REQUEST_ID", fileInfo.mRequestId);
			intent.putExtra("EXTRA_DOWNLOAD_DB_ID", fileInfo.mDBId);
			intent.putExtra("EXTRA_ZIP_FILE_IN_ZIP", true);
			mFragActivity.startService(intent);

			mAdapterFileList.remove(pos);
			mListView.invalidateViews();
		} else {
			fileInfo.mOper = 0;
			fileInfo.mOperStatus = -1;

			Intent intent = new Intent(mFragActivity, DownloadService.class);
			intent.setAction("com.galdador.remotefiles.downloadservice");
			intent.putExtra("EXTRA_ACTION", 1);
			intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
			intent.putExtra("EXTRA_DOWNLOAD_DB_ID", fileInfo.mDBId);
			mFragActivity.startService(intent);
			
			if (fileInfo.getType() == 126) {
				mAdapterFileList.remove(pos);
				mListView.invalidateViews();
			} else {
				invalidateListItem(fileInfo, pos);
			}
			Log.i("RemoteFilesFrag", "cancel download, file name : "
					+ fileInfo.getDisplayName()
					+ ", dbID : " + fileInfo.mDBId);
		}
	}

	/**
	 * Copies the file into the default external save folder on a worker thread, then posts message
	 * 4 to mHandler with arg1 as the result (0 failed, 1 copied, 5 not enough space) and obj as
	 * the destination folder.
	 */
	private void saveUnableViewFile(final FileInfo fileInfo) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		mProgressDialog = Sys.showProgressDialog(mFragActivity,
				R.string.open_file_failed_save, R.string.progress_msg, false);
		mProgressDialog.show();

		new Thread() {
			@Override
			public void run() {
				String destPath = Utils.getDefaultExternalSavePath();
				int result = 0;
				if (mDownloadingFileList != null && fileInfo != null) {
					if (fileInfo != null && destPath != null
							&& fileInfo.getPhysicalPath() != null) {
						File srcFile = new File(fileInfo.getPhysicalPath());
						long size = Sys.getSDFreeSpace();
						Log.i("RemoteFilesFrag", "sdcard free space : " + size
								+ ", file size : " + fileInfo.mSize);
						// Free space must be strictly larger than the source file; an equal amount
						// counts as too little.
						if (size <= srcFile.length())
							result = 5;
						else if (srcFile != null) {
							String fileName = fileInfo.getDisplayName();
							if (fileInfo.getType() == 103) {
								fileName = fileInfo.mTargetName;
							}
							if (fileName != null) {
								// Keeps only the last path segment, so a name with folders still
								// lands directly in destPath.
								fileName = new File(fileName).getName();
							}
							File folder = new File(destPath);
							File destFile = new File(destPath + "/" + fileName);
							if (folder != null && destFile != null) {
								if (!folder.exists())
									folder.mkdirs();

								String tempName = fileName;
								// A dot at index 0 or at the end is not treated as an extension,
								// so ".profile" or "name." become "name (2)" style copies with no
								// suffix split.
								int suffixPos = tempName.lastIndexOf(".");
								String header;
								String suffix;
								if (suffixPos > 0 && suffixPos < tempName.length() - 1) {
									header = tempName.substring(0, suffixPos);
									suffix = tempName.substring(suffixPos);
								} else {
									header = tempName;
									suffix = "";
								}
								// Name clashes get a counter before the extension: "a.txt" becomes
								// "a (2).txt", then "a (3).txt", until a free name is found.
								int count = 2;
								while (destFile.exists()) {
									destFile = new File(destPath + "/" + header
											+ " (" + count + ")" + suffix);
									count++;
								}

								try {
									FileInputStream is = new FileInputStream(srcFile);
									FileOutputStream os = new FileOutputStream(destFile);
									// Copies in 32 KiB chunks.
									byte[] buf = new byte[32 * 1024];
									int n;
									while ((n = is.read(buf)) > 0) {
										os.write(buf, 0, n);
									}

									os.close();
									is.close();
									result = 1;
								} catch (Exception e) {
									Log.e("RemoteFilesFrag", "copy file error");
									e.printStackTrace();
								}
							}
						}
					}
					Message msg = mHandler.obtainMessage(4,
							result, 0, destPath);
					mHandler.sendMessage(msg);
					super.run();
				}
			}
		}.start();
	}
	
	/**
	 * Convert-to-PDF shows only when at least one file is selected and every checked file can be
	 * converted; with nothing selected it is hidden.
	 */
	private void setConvertPDFVisible() {
		boolean convertible = false;
		if (mMultiSelectController.getSelectedCount() > 0) {
			// visible only when every checked file can be converted
			convertible = true;
			for (FileInfo fi : mAdapterFileList) {
				if (fi.checked && !Utils.isConvertToPDF(fi.getDisplayName())) {
					convertible = false;
					break;
				}
			}
		}
		mActionBarHandler.setConvertPDFVisible(convertible);
	}
}
