package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.Utils;
import com.galdador.remotefiles.utility.WaitingDialog;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment {
	public static int ARG_TYPE_DIRECTORY = 2;

	// DataManager
	protected RemoteDataManager mDataManager;
	
	// Main activity
	protected MainActivity mFragActivity;
	
	// Waiting dialog
	private Dialog mWaitingDialog;
	
	// Thread moving a file or folder
	private Thread mMoveThread;
	
	private Dialog mDialog;
	
	private boolean mIsShowShareOriginal;
	
	// List view
	protected ListView mListView;
	
	// Grid view
	private GridView mGridView;
	
	// List adapter
	protected RemoteFilesListAdapter mListLayoutAdapter;
	
	// Grid adapter
	private RemoteFilesListAdapter mGridLayoutAdapter;
	
	// Select multi items controller
	protected MultiSelectController mMultiSelectController;
	
	protected ArrayList<FileInfo> mAdapterFileList;
	
	private ArrayList<FileInfo> mDownloadingFileList;
	
	// Adapter type: 0 list, 1 grid
	private int mAdapterType;
	
	// List dialog
	private ListDialog mListDialog;
	
	// Download action receiver
	private DownloadActionReceiver mDownloadActionReceiver;
	
	private AddToZipReceiver mAddToZipReceiver;
	
	// one button dialog: downloading or converting dialog
	private OneButtonDialog mDownloadDialog;
	
	// Move target directory
	private String mMoveTargetDirectory;
	
	private final View.OnClickListener mOpenPasswordZipListener;
	
	private final View.OnClickListener mSharePasswordZipListener;
	
	private DataManager.onMoveListener mMoveListener;
	
	private final View.OnClickListener mCloseDialogClickListener;
	
	private final View.OnClickListener mExportErrorConfirmClickListener;
	
	private final View.OnClickListener mActionFailCancelClickListener;
	
	private final View.OnClickListener mOpenTryAgainClickListener;
	
	private final View.OnClickListener mExportTryAgainClickListener;
	
	private final View.OnClickListener mExportShareOriginalClickListener;
	
	/**
	 * Redraws one row in place by rebinding its existing view through the adapter of the active
	 * layout (0 list, 1 grid). A position outside the visible range is skipped; it gets bound when
	 * scrolled into view.
	 */
	private void invalidateListItem(FileInfo item, int pos) {
		if (item != null) {
			AbsListView listView = null;
			RemoteFilesListAdapter currentAdapter = mListLayoutAdapter;
			
			// Get current list view
			switch (mAdapterType) {
			case 0 :
				listView = mListView;
				currentAdapter = mListLayoutAdapter;
				break;
			case 1 :
				listView = mGridView;
				currentAdapter = mGridLayoutAdapter;
				break;
			default :
				break;
			}

			// Get first / last visible position
			int firstPos = listView.getFirstVisiblePosition();
			int lastPos = listView.getLastVisiblePosition();
			if (pos >= firstPos && pos <= lastPos) {
				// Child views are indexed from the first visible row, e.g. first visible 10 and
				// pos 13 gives child 3.
				int relativePos = pos - firstPos;
				View listItemView = listView.getChildAt(relativePos);
				currentAdapter.getView(pos, listItemView, null);
			}
		}
	}
	
	/**
	 * The null check keeps the receiver from being registered twice. Each register must be paired
	 * with the unregister below, which clears the field so a later register works again.
	 */
	private void registerAddToZipReceiver() {
		if (mAddToZipReceiver == null) {
			mAddToZipReceiver = new AddToZipReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.remotefiles.ACTION_ADD_TO_ZIP_BEGIN");
			filter.addAction("com.galdador.remotefiles.ACTION_ADD_TO_ZIP_SUCCESS");
			filter.addAction("com.galdador.remotefiles.ACTION_ADD_TO_ZIP_FAILED");
			filter.addAction("com.galdador.remotefiles.ACTION_ADD_TO_ZIP_CANCEL");
			mFragActivity.registerReceiver(mAddToZipReceiver, filter);
		}
	}
	
	private void unregisterAddToZipReceiver() {
		if (mAddToZipReceiver != null) {
			mFragActivity.unregisterReceiver(mAddToZipReceiver);
			mAddToZipReceiver = null;
		}
	}
	
	/**
	 * Same pairing rule as the zip receiver: register at most once, and clear the field on
	 * unregister.
	 */
	private void registerDownloadActionReceiver() {
		if (mDownloadActionReceiver == null) {
			mDownloadActionReceiver = new DownloadActionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.remotefiles.ACTION_DOWNLOAD_UPDATE_PROGRESS");
			filter.addAction("com.galdador.remotefiles.ACTION_CONVERT_START");
			filter.addAction("com.galdador.remotefiles.ACTION_CONVERT_COMPLETE");
			filter.addAction("com.galdador.remotefiles.ACTION_DOWNLOAD_START");
			filter.addAction("com.galdador.remotefiles.ACTION_DOWNLOAD_COMPLETE");
			filter.addAction("com.galdador.remotefiles.ACTION_DOWNLOAD_FOREGROUND_FINISH");
			mFragActivity.registerReceiver(mDownloadActionReceiver, filter);
		}
	}
	
	private void unregisterDownloadActionReceiver() {
		if (mDownloadActionReceiver != null) {
			mFragActivity.unregisterReceiver(mDownloadActionReceiver);
			mDownloadActionReceiver = null;
		}
	}
	
	/**
	 * Ignored unless the dialog is showing and 1 <= current <= total. A count suffix is added only
	 * for batches, e.g. "2/5".
	 */
	private void updateConvertDialog(int current, int total){
		if (mDownloadDialog != null && mDownloadDialog.isShowing() && current >= 1 && total >= 1 && current <= total) {
			String description = mFragActivity.getString(R.string.converting_to_pdf);
			if (total > 1) {
				description += ": " + current + "/" + total;
			}
			mDownloadDialog.setProgressMessage(description);
		}
	}
	
	/**
	 * A single file shows "done / total" sizes. A batch shows the percent and the file count
	 * instead.
	 */
	private void updateProgressDialog(long currentSize, long totalSize, int current, int total) {
		if (mDownloadDialog != null && mDownloadDialog.isShowing() && current >= 1 && total >= 1 && current <= total) {
			String sizeInfo = Sys.getSizeString(mFragActivity, currentSize) + " /" + Sys.getSizeString(mFragActivity, totalSize);
			int percent = 0;
			if (totalSize > 0) {
				// The product is taken in long before the cast, e.g. 512 * 100 / 2048 = 25. A zero
				// total leaves the percent at 0 and avoids dividing by zero.
				percent = (int) (currentSize * 100 / totalSize);
			}
			String description = sizeInfo;
			if (total > 1){
				description = percent + "% (" + mFragActivity.getString(R.string.downloading) + ": " + current + "/" + total + ")";
			}
			mDownloadDialog.setProgressMessage(description);
			mDownloadDialog.setProgress(percent);
		}
	}
	
	/**
	 * True while either the list dialog or the download dialog is on screen.
	 */
	public boolean isDownloading() {
		boolean ret = false;
		if ((mListDialog != null && mListDialog.isShowing()) || (mDownloadDialog != null && mDownloadDialog.isShowing())) {
			ret = true;
		}
		return ret;
	}
	
	public boolean isMultiSelected() {
		return (mMultiSelectController == null ? false : mMultiSelectController.isMultiSelectMode());
	}
	
	/**
	 * The target is kept in a field so later steps can still reach it after this call returns.
	 */
	public void onMoveTargetDirectorySelected(String destpath) {
		mMoveTargetDirectory = destpath;

		if (mAdapterFileList != null) {
			// Only the first checked item is moved
			ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
			for (FileInfo item : mAdapterFileList) {
				if (item.checked) {
					fileList.add(item);
					break;
				} else
					item.checked = false;
			}
						
			int count = fileList.size();
			if (count <= 0) {
				L.v("RemoteFilesFrag", "count <= 0");
				return;
			}
			
			FileInfo item = fileList.get(0);
			showWaitingDialog(mFragActivity.getString(R.string.moving));

			String action_event = null;

			int fType = item.getType();
			// Type 100 is handled as a folder. Its path is made relative with a trailing slash,
			// e.g. "/a/b" becomes "a/b/", while "/" stays as is. The slash keeps "a/bc" from
			// matching "a/b/" in the prefix test below.
			if (fType == 100) {
				String oriPath = item.getPath();
				if (!oriPath.equals("/")) {
					if (oriPath.startsWith("/")) {
						oriPath = oriPath.substring(1);
					}
					oriPath += "/";
				}

				// A folder cannot be moved into itself or its subfolders
				if (mMoveTargetDirectory.startsWith(oriPath) )
					mMoveListener.onComplete(item, ARG_TYPE_DIRECTORY, false, 0);
				else {
					mMoveThread = mDataManager.moveDirectory(item, mMoveTargetDirectory, mMoveListener);
					action_event = "move_file_remote";
				}

			} else if (Utils.isTypeFile(item)) {
				mMoveThread = mDataManager.moveFile(item, mMoveTargetDirectory, mMoveListener);
				action_event = "move_directory_remote";

			} else {
				// Anything that is neither a folder nor a file is reported straight back as a
				// failed move.
				mMoveListener.onComplete(item, 0, false, 0);
			}
			final String pathOrig = item.getPath();
			final String pathDest = destpath;
			final String driveId = String.valueOf(item.getDriveId());
			ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
			reportEvent.sendEvent(action_event,new HashMap<String, String>(){{
				put("pathOrig", pathOrig);
				put("pathDest", pathDest);
				put("targetDeviceId", driveId);
			}});
		}
	}
    
	/**
	 * The dialog is built once and reused. It cannot be cancelled, so it stays up until
	 * dismissWaitingDialog is called.
	 */
	private void showWaitingDialog(String description) {
		if (mWaitingDialog == null) {
			mWaitingDialog = new WaitingDialog(mFragActivity, R.style.Theme_AppCompat_NoActionBar);
			mWaitingDialog.setCancelable(false);
		}
		
		// Posted to the view so the animation work runs on the UI thread after the dialog is laid
		// out. AnimationDrawable.start does nothing while the animation is running, so stop()
		// first makes every call restart it from frame one.
		mWaitingDialog.findViewById(R.id.progressBar1).post(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = (ImageView) mWaitingDialog.findViewById(R.id.progressBar1);
				AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
				animationDrawable.stop();
				animationDrawable.start();
			}
		});	
		
		((WaitingDialog)mWaitingDialog).setDescription(description);
		
		mWaitingDialog.show();
	}
	
	/**
	 * Returns true only when a showing dialog was actually dismissed.
	 */
	private boolean dismissWaitingDialog() {
		boolean isDismiss = false;
		if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
			isDismiss = true;
		}
		
		return isDismiss;
	}
	
	/**
	 * Returns false only for response 1. Every other response returns true, whether or not a
	 * message was shown. The plugin error carries both its source and its code, which are split
	 * apart by Utils.
	 */
	private boolean handleOpenError(int response, int pluginError, ArrayList<FileInfo> retryList) {
		boolean rtn = true;
		int resId = 0;
		int errorCodeFrom = Utils.getErrorCodeFrom(pluginError);
		int errorCode = Utils.getErrorCodeValue(pluginError);
		Log.v("RemoteFilesFrag", "pluginError:" + pluginError + ",errorCode: " + errorCode + ",response:" + response);
		switch(response) {
			case 0:
			case 6:
			case 14: {
				// The toast is added on top of the dialog whenever the network is down or the
				// device state is not 2.
				boolean isNetworkConnected = new NetworkUtility(mFragActivity).isNetworkConnected();
				if (!isNetworkConnected
						|| Utils.getDeviceConnectionState(mDataManager.getCurrentDirItem().mDriveId) != 2) {
					Toast.makeText(mFragActivity, R.string.error_open_file, Toast.LENGTH_SHORT).show();
				}

				// Map the plugin error to a message by the plugin it came from
				if (errorCodeFrom == 18) {
					resId = Utils.parseErrorCodeByPDFPlugin(errorCode, mDownloadingFileList.size() > 1);
				} else if (errorCodeFrom == 17) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, true);
				} else if (errorCodeFrom == 16) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, false);
				} else if (errorCodeFrom == 19) {
					resId = Utils.parseErrorCodeByCCDError(errorCode);
				}

				// When the plugin error maps to no message, a generic message is picked by
				// response. The plural form is used when more than one file was being fetched.
				if (resId == 0) {
					if (response == 14) {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.convert_files_fail;
						} else {
							resId = R.string.convert_file_fail;
						}
					} else if (response == 15) {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.compress_files_fail;
						} else {
							resId = R.string.compress_file_fail;
						}
					} else {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.download_files_fail;
						} else {
							resId = R.string.download_file_fail;
						}
					}
				}

				String dialogText = getString(resId);

				// A missing office converter gets a close-only dialog. Every other failure offers
				// cancel and try again.
				if(resId != R.string.pdf_plugin_err_msoffice_not_found) {
					mDialog = Utils.showExportErrorTwoBtnDialog(mFragActivity,
							R.string.dialog_open_failed_title,
							dialogText,
							mActionFailCancelClickListener,
							mOpenTryAgainClickListener);
				} else {
					mDialog = Utils.showErrorDialog(mFragActivity, R.string.dialog_open_failed_title, dialogText, mCloseDialogClickListener);
				}
				
				break;
			}
			case 1:
				rtn = false;
				break;
			case 3:
				// Only the first entry of the retry list is reported. Nothing is shown if it or
				// its device cannot be resolved.
				if (retryList != null) {
					FileInfo fileInfo = retryList.get(0);
					FileInfo device = getDeviceInfo(fileInfo);
					if (fileInfo != null && device != null) {
						mDialog = Utils.showFileNotFoundDialog(mFragActivity, 
								fileInfo.getDisplayName(), 
								device.getDisplayName(), 
								mCloseDialogClickListener);
					} else {
						Log.e("RemoteFilesFrag", "fileInfo:" + fileInfo + ", device:" + device);
					}
				}
				break;
			case 5:
				Toast.makeText(mFragActivity, R.string.message_no_enough_space, Toast.LENGTH_SHORT).show();
				break;
			case 9:
			case 10:
				Toast.makeText(mFragActivity, R.string.error_hidden_file, Toast.LENGTH_SHORT).show();
				break;
			case 13:
				mDialog = Utils.showInputZipPasswordDialog(mFragActivity, 
					mOpenPasswordZipListener, mCloseDialogClickListener, true);
				break;
			// Response 18 shows nothing.
			case 18:
				break;
			default:
				if (mDownloadingFileList.size() > 1) {
					resId = R.string.download_files_fail;
				} else {
					resId = R.string.download_file_fail;
				}
				
				mDialog = Utils.showExportErrorOneBtnDialog(mFragActivity, resId, mExportErrorConfirmClickListener);
				break;
		}
		return rtn;		
	}

	/**
	 * Same return rule as handleOpenError: false only for response 1. Export also routes 12 and 15
	 * through the plugin mapping.
	 */
	private boolean handleExportError(int response, int pluginError, ArrayList<FileInfo> retryList) {
		boolean rtn = true;
		int resId = 0;
		int errorCodeFrom = Utils.getErrorCodeFrom(pluginError);
		int errorCode = Utils.getErrorCodeValue(pluginError);
		Log.v("RemoteFilesFrag", "pluginError:" + pluginError + ",errorCode: " + errorCode + ",response:" + response);
		switch(response) {
			case 0:
			case 6:
			case 12:
			case 14:
			case 15: {
				// Map the plugin error to a message by the plugin it came from
				if (errorCodeFrom == 18) {
					resId = Utils.parseErrorCodeByPDFPlugin(errorCode, mDownloadingFileList.size() > 1);
				} else if (errorCodeFrom == 17) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, true);
				} else if (errorCodeFrom == 16) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, false);
				} else if (errorCodeFrom == 19) {
					resId = Utils.parseErrorCodeByCCDError(errorCode);
				}

				if (resId == 0) {
					if (response == 14) {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.convert_files_fail;
						} else {
							resId = R.string.convert_file_fail;
						}
					} else if (response == 15) {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.compress_files_fail;
						} else {
							resId = R.string.compress_file_fail;
						}
					} else {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.download_files_fail;
						} else {
							resId = R.string.download_file_fail;
						}
					}
				}

				String dialogText = getString(resId);

				// List the files that failed to convert
				if (retryList != null && response == 14 && mDownloadingFileList.size() > 1) {
					dialogText += "\n\n" + getString(R.string.failed) + ": (" + retryList.size() + "/"
							+ mDownloadingFileList.size() + ")";
					for (FileInfo item : retryList) {
						dialogText += "\n" + item.getDisplayName();
					}
				}

				// The share-original button is offered only when mIsShowShareOriginal is set. A
				// missing office converter still gets a close-only dialog.
				if (resId == R.string.pdf_plugin_err_msoffice_not_found) {
					mDialog = Utils.showErrorDialog(mFragActivity, R.string.share_failed_title, dialogText, mCloseDialogClickListener);
				} else if (!mIsShowShareOriginal) {
					mDialog = Utils.showExportErrorTwoBtnDialog(mFragActivity, 
						 R.string.share_failed_title, 
						 dialogText,
						 mActionFailCancelClickListener,
						 mExportTryAgainClickListener);
				} else {
					mDialog = Utils.showExportErrorThreeBtnDialog(mFragActivity,
						 R.string.share_failed_title,
						 dialogText,
						 mActionFailCancelClickListener,
						 mExportTryAgainClickListener,
						 mExportShareOriginalClickListener);
				}
				break;
			}
			case 1:
				rtn = false;
				break;
			case 3: {
				String dialogText = getString(R.string.file_does_not_exist);

				// Failed file names are listed only for batches. A single missing file shows just
				// the message.
				if (retryList != null && mDownloadingFileList.size() > 1) {
					dialogText += "\n\n" + getString(R.string.failed) + ": (" + retryList.size() + "/"
							+ mDownloadingFileList.size() + ")";
					for (FileInfo item : retryList) {
						dialogText += "\n" + item.getDisplayName();
					}
				}
				mDialog = Utils.showExportErrorTwoBtnDialog(mFragActivity, 
					 R.string.share_failed_title, 
					 dialogText,
					 mActionFailCancelClickListener,
					 mExportTryAgainClickListener);
				break;
			}
			case 5:
				// The plural message is used when more than one file was being fetched.
				if (mDownloadingFileList.size() > 1) {
					resId = R.string.download_files_fail_no_space;
				} else {
					resId = R.string.download_file_fail_no_space;
				}

				mDialog = Utils.showExportErrorOneBtnDialog(mFragActivity, resId, mExportErrorConfirmClickListener);
				break;
			case 13:
				mDialog = Utils.showInputZipPasswordDialog(mFragActivity,
					mSharePasswordZipListener, mCloseDialogClickListener, true);
				break;
			case 18:
				break;
			default:
				if (mDownloadingFileList.size() > 1) {
					resId = R.string.download_files_fail;
				} else {
					resId = R.string.download_file_fail;
				}
				mDialog = Utils.showExportErrorOneBtnDialog(mFragActivity, resId, mExportErrorConfirmClickListener);
				break;
		}
		return rtn;
	}

}
