package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.Utils;
import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment {
	private Handler mHandler;
		
	protected RemoteDataManager mDataManager;
	private Dialog mDialog;
	private DataManager.onDeleteListener mDeleteListener;
	
	private ArrayList<FileInfo> mDownloadingFileList;
	
	private FileInfo mForegroundFakeFileInfo;
	private int mForegroundPluginError;
	
	protected MainActivity mFragActivity;
	protected ActionBarHandler mActionBarHandler;
	protected ArrayList<FileInfo> mAdapterFileList;
	

	private OneButtonDialog mDownloadDialog;
	
	private class DownloadActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || mDataManager == null) {
				Log.e("RemoteFilesFrag", "receive download action but data error!");
				return;
			}
			
			String intentAction = intent.getAction();
			if (intentAction == null) {
				Log.e("RemoteFilesFrag", "receive download action but intent action error!");
				return;
			}
			
			if (mDataManager.getCurrentDirItem() == null) {
				Log.w("RemoteFilesFrag", "receive download action but current dir item is null!");
				return;
			}
			
			// Without extras, the mode reads as 0 and takes the background path, while the action
			// reads as 1.
			int mode = intent.getIntExtra("EXTRA_MODE", 0);
			int downloadAction = intent.getIntExtra("EXTRA_ARG", 1);
			
			if (mode == 1) {						
				if (mDownloadingFileList == null) {
					Log.e("RemoteFilesFrag", "download file list is null! activity could be closed by system");
					return;
				}
				
				// The finish broadcast returns before the directory check and the item lookup, so
				// it is delivered even after the user has left the directory.
				if ("com.galdador.remotefiles.ACTION_DOWNLOAD_FOREGROUND_FINISH".equals(intentAction)) {
					int result = intent.getIntExtra("EXTRA_DOWNLOAD_RESULT", 0);
					int pluginError = intent.getIntExtra("EXTRA_PLUGIN_ERROR", 0);
					boolean uploadOriginal = false;
					boolean uploadRetry = false;
					
					if (!intent.hasExtra("EXTRA_DOWNLOADED_LIST")) {
						uploadOriginal = true;
					}
					
					if (intent.hasExtra("EXTRA_RETRY_LIST")) {
						uploadRetry = true;
					}
										
					// No downloaded list given: point each file at the default download path
					if (uploadOriginal && result == 1) {
						String localPath = Utils.getDefaultDownloadPath(mFragActivity);
						if (localPath != null) {						
							for (FileInfo f : mDownloadingFileList) {
								f.setPhysicalPath(localPath + f.getCacheFileName());
							}
						}
					}
					
					// This is written before sendMessage, so the value is already in place when
					// the handler runs.
					mForegroundPluginError = pluginError;
					
					Message msg;					
					// A retry list takes precedence over a downloaded list, and the original list
					// is the fallback. Every case sends what 2, with arg1 as the action and arg2
					// as the result, the same shape onDownloadComplete uses.
					if (uploadRetry) {
						msg = mHandler.obtainMessage(2,
								downloadAction, result, intent.getSerializableExtra("EXTRA_RETRY_LIST"));		
					}
					else if (uploadOriginal) {
						msg = mHandler.obtainMessage(2,
								downloadAction, result, mDownloadingFileList);
					}
					else {
						msg = mHandler.obtainMessage(2,
								downloadAction, result, intent.getSerializableExtra("EXTRA_DOWNLOADED_LIST"));
					}
					mHandler.sendMessage(msg);
					return;
				} 
			}
			ArrayList<FileInfo> fileList = mAdapterFileList;
			
			// Broadcasts started from the notification skip the directory match entirely.
			if (intent.hasExtra("EXTRA_FROM_NOTIFICATION") && intent.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false)) {
				// Start from notification do not do current dir check
			}
			else {
				String itemDir = intent.getStringExtra("EXTRA_ITEM_DIRECTORY");
				if (itemDir == null) {
					Log.w("RemoteFilesFrag", "receive download action but item directory is null!");
						return;
				}						
				
				// For directory type 21, only the two desktop paths count as a match. Elsewhere
				// the path must equal the current directory, unless a search result or a ZIP is
				// showing.
				if (mDataManager.getCurrentDirType() == 21) {
					if (!itemDir.equals("/Desktop") && !itemDir.equals("/Public_Desktop")) {
						Log.w("RemoteFilesFrag", "receive download action but current dir item is not match!");
						return;
					}
				} else {
					if (!mActionBarHandler.isSearchResult() && !mFragActivity.isInZIP() &&(!itemDir.equals(mDataManager.getCurrentDirItem().getPath()))) {
						Log.w("RemoteFilesFrag", "receive download action but current dir item is not match!");
						return;
					}	
				}						
			} // itemDir
			
			int itemId = intent.getIntExtra("EXTRA_ITEM_ID", 0);
			FileInfo fileInfo = null;
			int index = -1;					
			// In foreground mode the placeholder item stands in for an id that is not in the list.
			// index then stays -1, which is harmless because only the background branch passes
			// index on.
			if (!(mode == 1 && mForegroundFakeFileInfo != null && itemId == mForegroundFakeFileInfo.mDBId)) {
				for (int i=0; i < fileList.size(); i++) {
					fileInfo = fileList.get(i);
					if (fileInfo.mDBId == itemId) {
						index = i;
						break;
					}
				}						
				// Broadcasts for items that are not in the current adapter list are dropped
				// without any update.
				if (index == -1 || fileInfo == null) return;
			} else {
				fileInfo = mForegroundFakeFileInfo;
			}					
			
			if (mode == 1) {
				// Foreground download
				if ("com.galdador.remotefiles.ACTION_CONVERT_START".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "start convert: " + fileInfo.getDisplayName());
					// Update convert dialog
					int currentCount = intent.getIntExtra("EXTRA_CURRENT_COUNT", 0);
					int totalCount = intent.getIntExtra("EXTRA_TOTAL_COUNT", 0);
					updateConvertDialog(currentCount, totalCount);
				} 
				else if ("com.galdador.remotefiles.ACTION_CONVERT_COMPLETE".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "convert complete: " + fileInfo.getDisplayName());
										
				}
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_START".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "start download: " + fileInfo.getDisplayName());
					// Show download dialog
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					// A zero or absent full size leaves mTargetSize unchanged. The dialog still
					// receives the raw value.
					if (fullSize > 0 && fileInfo.getType() == 103)
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
					int currentCount = intent.getIntExtra("EXTRA_CURRENT_COUNT", 0);
					int totalCount = intent.getIntExtra("EXTRA_TOTAL_COUNT", 0);
					updateProgressDialog(fileInfo.mDownloadedSize, fullSize, currentCount, totalCount);
					
					if (mForegroundFakeFileInfo != null)
						mForegroundFakeFileInfo.mOper = 2;
				} 
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_UPDATE_PROGRESS".equals(intentAction)) {
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					if (fullSize > 0 && fileInfo.getType() == 103)
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
					int currentCount = intent.getIntExtra("EXTRA_CURRENT_COUNT", 0);
					int totalCount = intent.getIntExtra("EXTRA_TOTAL_COUNT", 0);
					updateProgressDialog(fileInfo.mDownloadedSize, fullSize, currentCount, totalCount);
				}
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_COMPLETE".equals(intentAction)) {
					
				}
			}
			else {
				// Background download
				fileInfo.mPlugInErrCode = intent.getIntExtra("EXTRA_PLUGIN_ERROR", 0);
				if ("com.galdador.remotefiles.ACTION_CONVERT_START".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "start convert: " + fileInfo.getDisplayName());
					fileInfo.mOper = 3;
					fileInfo.mOperStatus = 35;
				} else if ("com.galdador.remotefiles.ACTION_CONVERT_COMPLETE".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "convert complete: " + fileInfo.getDisplayName());
					fileInfo.mOper = 3;
					fileInfo.mOperStatus = 4;
				} else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_START".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "start download: " + fileInfo.getDisplayName());
					// The value 3 set by convert start is kept through download events, so that
					// state survives the download phase.
					if (fileInfo.mOper != 3)
						fileInfo.mOper = 2;
					fileInfo.mOperStatus = 2;
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					// A positive full size replaces the target size only for type 103 or while the
					// operation is 3. A missing extra reads as 0 and keeps the old target.
					if (fullSize > 0 && (fileInfo.getType() == 103 || fileInfo.mOper == 3))
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
					// mSize takes fullSize even when it is 0 because the extra was absent.
					fileInfo.mSize = fullSize;
				} 
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_UPDATE_PROGRESS".equals(intentAction)) {
					if (fileInfo.mOper != 3)
						fileInfo.mOper = 2;
					fileInfo.mOperStatus = 2;
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					if (fullSize > 0 && (fileInfo.getType() == 103 || fileInfo.mOper == 3))
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
				} 
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_COMPLETE".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "download complete: " + fileInfo.getDisplayName());
					// For type 126, a status of -1 (also the default when the extra is absent)
					// removes the item. The method returns before invalidation only when an
					// adapter exists.
					if (fileInfo.getType() == 126) {
						int downloadStatus = intent.getIntExtra("EXTRA_DOWNLOAD_STATUS", -1);
						// Remove item after download complete
						if (mAdapterFileList != null) {
							if (downloadStatus == -1) {
								mAdapterFileList.remove(fileInfo);
								RemoteFilesListAdapter adapter = getCurrentAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return;
								}
							} else
								fileInfo.mOperStatus = downloadStatus;
						}
					} else {
						fileInfo.mOperStatus = intent.getIntExtra("EXTRA_DOWNLOAD_STATUS", -1);
						
						// A -1 status clears the operation, so the row no longer shows as in
						// progress.
						if (fileInfo.mOperStatus == -1) 
							fileInfo.mOper = 0;
					}
				}
				
				// Invalidate view
				invalidateListItem(fileInfo, index);
			} // Foreground or background
			
			
		}
	} // DownloadActionReceiver Class
	

	@SuppressWarnings("unused")
	private class AddToZipReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null ) {
				Log.e("RemoteFilesFrag", "receive add to zip action but data error!");
				return;
			}
			
			String intentAction = intent.getAction();
			if (intentAction == null) {
				Log.e("RemoteFilesFrag", "receive download action but intent action error!");
				return;
			}
			
			if (intent.hasExtra("EXTRA_ERROR_MESSAGE")) {
				String errorMessage = intent.getStringExtra("EXTRA_ERROR_MESSAGE");
				Log.i("RemoteFilesFrag", "Add to zip failed! error: " + errorMessage);
			}
			
			if (intent.hasExtra("EXTRA_PLUGIN_ERROR")) {
				intent.getIntExtra("EXTRA_PLUGIN_ERROR", 0);
			}
			
			// Refresh current directory after complete add to zip operation
			if (!mActionBarHandler.isSearchResult() &&
					mFragActivity.getContentSource() == 2 && 
					mDataManager.getCurrentDevice().mDeviceStatus == 2) {
				startQuery(true);				
			}
		}
		
	}
	
	private class ProgressDialogUpdateThread implements Runnable {
		private FileInfo item;
		private int mCurrentCount = 0;
		private int mTotalCount = 0;
		
		ProgressDialogUpdateThread(FileInfo f) {
			item = f;
			mCurrentCount = 1;
			mTotalCount = 1;
		}
		
		@Override
		public void run() {
			// The dialog may already be dismissed by the time this runs on the UI thread, so its
			// state is checked again here.
			if (mDownloadDialog != null && mDownloadDialog.isShowing() &&
					(mCurrentCount >= 1 && mTotalCount >= 1 
					&& mCurrentCount <= mTotalCount)) {
				
				long totalSize = item.mSize;
				// Type 103 measures progress against mTargetSize, the field the receiver fills,
				// rather than mSize.
				if (item.getType() == 103)
					totalSize = item.mTargetSize;
				String progress = Sys.getSizeString(mFragActivity, item.mDownloadedSize) 
						+ " /" + Sys.getSizeString(mFragActivity, totalSize);
				
				int progressInt = 0;
				if (totalSize > 0)
					progressInt = (int) (item.mDownloadedSize * 100 / totalSize);
				if (mTotalCount > 1) {
					progress = progressInt + "%" + " (" + mCurrentCount + "/" + mTotalCount + ")";
				}
				
				mDownloadDialog.setProgressMessage(progress);
				mDownloadDialog.setProgress(progressInt);
			}
		}
	} // ProgressDialogUpdateThread
	
	class DeleteConfirmClickListener implements View.OnClickListener {
	    FileInfo deleteItem;
	    
	    public DeleteConfirmClickListener(FileInfo itemToDelete) {
	        this.deleteItem = itemToDelete;
	    }

		@Override
		public void onClick(View v) {
			// A null item does nothing and leaves the dialog open.
			if (deleteItem == null)
				return;
			
			// The dialog is dismissed and the reference is cleared so that a later confirm cannot
			// dismiss it twice.
			mDataManager.deleteFileInfo(deleteItem, mDeleteListener);
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
		
	}	// DeleteConfirmClickListener
	
	class QueryDataListener implements DataListener {
		@Override
		public void onQueryComplete(ArrayList<FileInfo> fileList, int dataError) {
			// Query results go out as what 1, with the data error in arg1.
			Message msg = mHandler.obtainMessage(1,
					dataError, 0, fileList);
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onDownloadComplete(ArrayList<FileInfo> downloadFileList, int downloadResult) {
			Message msg = mHandler.obtainMessage(2, 1, downloadResult, downloadFileList);
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onDownloadProgressUpdate(FileInfo file, long progress) {
			if (mDownloadDialog != null) {	
				// The progress argument is not forwarded. The runnable reads mDownloadedSize from
				// the item when it runs.
				mFragActivity.runOnUiThread(new ProgressDialogUpdateThread(file));
			}
		}
	}
}
