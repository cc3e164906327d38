/*
 * Browses the remote file tree. It asks the RemoteDataManager for folder listings, shows them in a
 * list or grid with a breadcrumb gallery, and lets the user open, share, download, convert to PDF,
 * zip, delete, rename and move entries. Results come back to the UI in three ways: through
 * mHandler messages, through the two broadcast receivers registered while the view exists
 * (download progress and add-to-zip), and through the delete and move listeners, which hop to the
 * UI thread with runOnUiThread. mAdapterFileList is the one row list that both adapters wrap, so
 * every change to it is followed by notifyDataSetChanged on the current adapter. Download state is
 * carried in fields such as mDownloadingFileList, mConvertPdf, mZipFileInZip and
 * mPasswordZipfiles: an entry point or dialog sets them, and the password, chooser and retry
 * listeners read them back later. onAttach runs before onCreate, which builds the adapters from
 * mFragActivity.
 */
package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.service.AddToZipService;
import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.service.ShareService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.InputTextDialog;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ProgressIconDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import com.galdador.remotefiles.utility.Utils;
import com.galdador.remotefiles.utility.WaitingDialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment{
    /**
     * Log tag. Several log calls below pass the same text as a literal instead, so changing this
     * value does not change every log line.
     */
    private final String TAG = "RemoteFilesFrag";
    /**
     * Action codes sent to DownloadService as EXTRA_ARG and returned as arg1 of
     * MESSAGE_DOWNLOAD_COMPLETE. A successful ACTION_OPEN ends in openDownloadedFile.
     * ACTION_EXPORT is used both for sharing and for downloading to a chosen path; a successful
     * foreground export ends in shareDownloadedFile.
     */
    public static final int ACTION_OPEN = 1;
    public static final int ACTION_EXPORT = 2;

    /**
     * Values that mHandler switches on. Besides these four, handleMessage also reacts to the
     * literal 6001, so a new code must not take that value.
     */
    private static final int MESSAGE_QUERY_COMPLETE = 1;
    private static final int MESSAGE_DOWNLOAD_COMPLETE = 2;
    private static final int MESSAGE_DELETE_COMPLETE = 3;
    private static final int MESSAGE_SAVE_TO_SDCARD_COMPLETE = 4;
    
    /**
     * Operation kinds reported through the operType argument of mDeleteListener and mMoveListener.
     * FILE and DIRECTORY select the delete or move toasts, RENAME selects the rename toasts, and
     * NETWORK_TIMEOUT replaces the toast with an error dialog and skips the refresh. Any other
     * value, such as the 0 passed for unsupported item types, ends with an empty toast.
     */
    public static int ARG_TYPE_FILE = 1;
    public static int ARG_TYPE_DIRECTORY = 2;
    
    public static int ARG_FILE_OPER_NETWORK_TIMEOUT = 3;
    public static int ARG_FILE_OPER_RENAME = 4;
    
    /**
     * Plugin error code of the last foreground download. DownloadActionReceiver copies it from
     * EXTRA_PLUGIN_ERROR just before posting MESSAGE_DOWNLOAD_COMPLETE. handleOpenError and
     * handleExportError read it when that message is handled and split it into its source and its
     * code.
     */
    private int mForegroundPluginError;
    
    /**
     * Pixel sizes read from dimension resources in onActivityCreated. setGridViewItemSize divides
     * the grid width by item size plus spacing to get the column count, and uses the device size
     * instead of the item size at a device root.
     */
    private int mGridViewDeviceSize;
    private int mGridViewItemSize;
    private int mGridViewItemSpacing;
    
    // Screen related variable
    // Main activity
    protected MainActivity mFragActivity = null;
    // DataManager
    protected RemoteDataManager mDataManager = null;
    /**
     * Adapter of the breadcrumb gallery. It wraps mDirAdapterList, so that list is edited in place
     * and then followed by notifyDataSetChanged.
     */
    private DirGalleryAdapter mDirGalleryAdapter = null;
    // List adapter
    protected RemoteFilesListAdapter mListLayoutAdapter = null;
    // Grid adapter
    private RemoteFilesListAdapter mGridLayoutAdapter = null;
    /**
     * Owns the expandable per-row action bar and is handed to both adapters. getToolBarPos gives
     * the row whose bar is open; onBackPressed treats a negative value as no bar open. The action
     * items are rebuilt each time a bar expands.
     */
    protected ToolBarController mToolBarController = null;
    // view
    // Main
    // List view
    protected ListView mListView = null;
    // Grid view
    private GridView mGridView = null;
    /**
     * Breadcrumb of the current path. It is disabled during multi-select, and
     * generateDirGalleryList skips its work while the breadcrumb is hidden.
     */
    protected DirGallery mDirGallery = null;
    private ProgressIconDialog mProgressIconDialog = null;
    /**
     * Shown when a device root comes back empty while the network is up. enableNoSourceDevice
     * dismisses this dialog and mNoNetworkDialog before deciding what to show, so a call to that
     * method leaves at most one of the two open.
     */
    private Dialog mNoDeviceDialog = null;
    private QuestionDialog mNoNetworkDialog = null;
    // one button dialog: downloading or converting dialog
    private OneButtonDialog mDownloadDialog = null;
	/**
	 * Single slot shared by most one-off dialogs: zip password prompts, error and retry dialogs,
	 * the file-not-found dialog, the add-to-zip name input and the unable-to-view prompt. Opening
	 * a new one overwrites the reference. The listeners that close it dismiss it and set it to
	 * null. The password and compress listeners cast it to InputTextDialog to read the text, so it
	 * must hold that dialog type when they fire.
	 */
	private Dialog mDialog = null;
	/**
	 * Progress dialog of saveUnableViewFile. The save-complete message shows its toast only while
	 * this is still set.
	 */
	private Dialog mProgressDialog = null;
    //set progress dialog title
	private String mProgressDialogTitle = null;
	/**
	 * Makes handleExportError show the three-button share failure dialog, which adds a
	 * share-original button. mExportTryAgainClickListener sets it when a PDF conversion is
	 * retried. Starting a new open, share or download clears it.
	 */
	private boolean mIsShowShareOriginal = false;
	protected View mRootView = null;
    // ActionBar
    // Tool bar related
    protected ActionBarHandler mActionBarHandler = null;
    // Multiple selection
    // Select multi items controller
    protected MultiSelectController mMultiSelectController = null;
    /**
     * Popup listing the share or download variants for one row. mLastActionId keeps the toolbar
     * button that opened it, so after a configuration change the root layout listener can click
     * that button again and rebuild the popup.
     */
    private QuickActionPopupWindow mActionWindow = null;
    private int mLastActionId = 0;
    // no source device
	private View mNoSourceDevice = null;
	private TextView mNoSourceTitle = null;
	private View mNoSdcard = null;	
    // no item
	protected View mNoItem = null;
	private TextView mNoItemText = null;
    // refresh
	protected View mRefreshInfo = null;
	/**
	 * The one listener passed to every queryFileList call. It forwards results to mHandler, which
	 * applies them on the handler's thread.
	 */
	private QueryDataListener mQueryDataListener = null;	
	protected SharedPreferences mSharedPreferences = null;
    // Adapter type: list or grid
	private int mAdapterType = Def.ADAPTER_LAYOUT_TYPE_LIST;
    // Device status
	private boolean mIsNetworkConnected = false;
    // for directory gallery
	private ArrayList<FileInfo> mDirAdapterList = null;
	/**
	 * Files waiting for a zip password. The password listeners read it after the dialog closes.
	 * Most use only index 0 to store the encrypted password; mSharePasswordZipListener also makes
	 * this list the new mDownloadingFileList.
	 */
	private ArrayList<FileInfo> mPasswordZipfiles = null;		// For password protect zip
	/**
	 * Rows shown by both the list and the grid adapter, which hold this same list object. Any
	 * change must be followed by notifyDataSetChanged on the current adapter. The device-status
	 * methods also synchronize on this list.
	 */
	protected ArrayList<FileInfo> mAdapterFileList = null;
    // download related
	// For open app on item
	private ArrayList<FileInfo> mDownloadingFileList = null;		// List use for download file from cloud, and return back FileInfo after download completed.
	/**
	 * Apps offered in the current open or share chooser, in the same order as the dialog rows, so
	 * a row position indexes this list directly.
	 */
	private ArrayList<ResolveInfo> mExportingAppInfoList = null;
    // List dialog
    private ListDialog mListDialog = null;
	/**
	 * App picked in the share chooser. downloadFiles passes its label to the service, and
	 * shareDownloadedFile targets its activity.
	 */
	private ResolveInfo mShareAppInfo = null;
	/**
	 * App picked in the open chooser. onListItemOpenPressed clears it when no app matches, which
	 * makes openDownloadedFile fall back to a plain ACTION_VIEW.
	 */
	private ResolveInfo mOpenAppInfo = null;
	/**
	 * Mode of the current open, share or download. downloadFiles copies these two flags into
	 * EXTRA_IS_CONVERT_PDF and EXTRA_ZIP_FILE_IN_ZIP. Every entry point sets both flags, but a
	 * retry listener calls download code directly and so reuses whatever the last entry point set.
	 */
	private boolean mConvertPdf = false;
	private boolean mZipFileInZip = false;
    // download file in zip
	private FileInfo mForegroundFakeFileInfo = null;
    // Download action receiver
	private DownloadActionReceiver mDownloadActionReceiver = null;
	private AddToZipReceiver mAddToZipReceiver = null;
	private PullToRefreshAttacher mPullToRefreshAttacher = null;
	private int mWidth = -1;
	/**
	 * Set in onConfigurationChanged when the action popup is open. The root global-layout listener
	 * clears it, closes the popup and reopens it for the new layout.
	 */
	private boolean mPopupRedraw = false;
	private boolean mDirRedraw = false;
	/**
	 * Row whose toolbar was last expanded by the exclamation or popup listener. After a
	 * configuration change it is compared with the visible range before the action popup is
	 * rebuilt.
	 */
	private int mToolBarPos = -1;
	private boolean mContentChange = false;		// Content change will enable refresh file when enter this folder.
	/**
	 * Target path kept across the zip password dialog for mDownloadPasswordZipListener, which does
	 * nothing while this is null or empty.
	 */
	private String mDownloadPath = "";
	// multiselect toolbar
    private ToolBarItem mToolBarItemShareLink = null;
    private ToolBarItem mToolBarItemShare = null;
    private ToolBarItem mToolBarItemDownload = null;
    private ToolBarItem mToolBarItemZip = null;
    private ToolBarItem mToolBarItemViewAsPdf = null;
    private ToolBarItem mToolBarItemRetry = null;
    private ToolBarItem mToolBarItemOriginal = null;
    private ToolBarItem mToolBarItemCancel = null;
    private ToolBarItem mToolBarItemMore = null;
    private ToolBarItem mToolBarItemDelete = null;
    private ToolBarItem mToolBarItemRename = null;
    private ToolBarItem mToolBarItemMove = null;
	/**
	 * Path-list length seen at the last breadcrumb rebuild. generateDirGalleryList rebuilds only
	 * when the length differs from this value.
	 */
	private int mDirAdapterSize = 0;
	/**
	 * Holds either the rename input or the name-conflict question. Every path that opens one of
	 * them first dismisses whichever is showing.
	 */
	private Dialog mRenameDialog = null;
	/**
	 * Delete confirmation. A second delete request replaces it instead of stacking a second
	 * dialog.
	 */
	private Dialog mQuestionDialog = null;
	// Waiting dialog
	private Dialog mWaitingDialog = null;
	/**
	 * Worker thread returned by the delete call. It is interrupted and dropped when the delete
	 * dialog's cancel button is pressed.
	 */
	private Thread mDeleteThread = null;
	// Thread moving a file or folder
	private Thread mMoveThread = null;
	// Move target directory
	private String mMoveTargetDirectory = null;
	private Toast mToast = null;	// Use for deleting and moving

	/**
	 * Receives results for the fragment: query results, finished downloads, finished deletes,
	 * finished saves, and 6001 directory gallery commands. The no-argument
	 * Handler binds to the looper of the thread that builds the fragment.
	 */
	private Handler mHandler = new Handler() {
        // Runs on the looper of the thread that created the fragment. Every branch reads or
        // changes mAdapterFileList or views, so code on other threads reaches them through
        // messages to this handler.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results that arrive after the activity started finishing are dropped, so no dialog
            // or toast is shown on a closing screen.
            if (mFragActivity.isFinishing()) {
                return;
            }
            
            switch (msg.what) {
				case MESSAGE_QUERY_COMPLETE: // query result
					// A query result is ignored during multi-select, which keeps the selected rows
					// and their checked flags intact.
					if (mMultiSelectController.isMultiSelectMode()) {
                        break;
                    }
					
                    // Results are applied only while the activity's content source is remote.
                    // Results for any other source are ignored.
                    if (mFragActivity.getContentSource() != Def.CONTENT_SOURCE_REMOTE) {
                        break;
                    }

                    // The title and spinner are updated before the null-list check, so the loading
                    // indicator stops even when the query produced no list.
                    updateTitleUI();
                    setProgressbar(false);
					if (msg.obj == null) {
						break;
					}
					
					// arg1 carries the errorType that QueryDataListener.onQueryComplete received.
					int contentResult = msg.arg1;
					Log.i(TAG, "contentResult:" + contentResult);
					
					@SuppressWarnings("unchecked")
            		ArrayList<FileInfo> fileList = (ArrayList<FileInfo>) msg.obj;
					// An unchanged-content result with no pending content change keeps the list
					// on screen as it is. mContentChange forces exactly one refresh and is cleared
					// below, once a new list is in hand.
					if (contentResult == Def.RESPONSE_CONTENT_NOCHANGE && !mContentChange) {
						Log.i(TAG, "content no change, no need to refresh");
						break;
					}
					
					// Reset content change flag, and we already get new file list.
					mContentChange = false;
					// The breadcrumb is rebuilt before the error check, so it follows the data
					// manager's path even when the listing failed.
					generateDirGalleryList();
					// On any error that checkQueryError handles, the list is emptied, so rows of
					// the previous folder do not stay under the error message.
					if (checkQueryError(contentResult, fileList)) {
						mAdapterFileList.clear();
                        getCurrentAdapter().notifyDataSetChanged();
						break;
					}
					
					// disable background error message
					enableBackgroundErrorMessage(false, 0);
                    FileInfo currentDirItem = mDataManager.getCurrentDirItem();
                    // A null current directory stops here, before the clear, so the old list stays
                    // on screen.
                    if (currentDirItem == null) {
                        break;
                    }
                    mAdapterFileList.clear();
                    
                    if (fileList != null && fileList.size() > 0) {
                    	mAdapterFileList.addAll(fileList);
                    	// At a device root the list layout gets group headers inserted and the
                    	// grid has them removed. In other folders nothing changes.
                    	checkSeparator();
                    }

                    // In syncbox without a syncbox, mark every item as unavailable.
                    if(mFragActivity.isInSyncbox() && !mFragActivity.hasSyncBox()) {
                        Iterator<FileInfo> it = mAdapterFileList.iterator();
                        while (it.hasNext()) {
                            FileInfo fileInfo = it.next();
                            fileInfo.mDeviceStatus = 1;
                        }
                    }
                    
                    // Restores the scroll position saved on the folder item when it was left. If
                    // the saved index is beyond the new list, it falls back to the top.
                    setFirstVisiblePosition();
                    // UI show the latest list result when retry or network change.
            		getCurrentAdapter().notifyDataSetChanged();
            		
            		// Picks the empty-state view. At a device root an empty list shows the
            		// no-source view, and a RESPONSE_CONTENT_LIMITED_NETWORK result switches its
            		// title to the connection error. In other folders an empty list shows the
            		// no-items text.
            		if (currentDirItem != null) {
            			if (fileList != null && fileList.size() > 0) {
	            			if (currentDirItem.getType() == Def.TYPE_DEVICE_ROOT) {
	    						enableNoSourceDevice(false);
	            			} else {
	            				enableBackgroundErrorMessage(false, 0);
	            			}
            			} else {
	            			// File list is empty.
	            			if (currentDirItem.getType() == Def.TYPE_DEVICE_ROOT) {
	    						enableNoSourceDevice(true, (contentResult == Def.RESPONSE_CONTENT_LIMITED_NETWORK));
	            			} else {
	            				enableBackgroundErrorMessage(true, R.string.no_items);
	            			}							
            			}
            		}
            		
					break;
					
				case MESSAGE_DOWNLOAD_COMPLETE: // download finished
					// The download dialog is closed for every outcome, including a hide-error cancel,
					// which then ends handling with no further UI.
					if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
						mDownloadDialog.dismiss();
						mDownloadDialog = null;
						mProgressDialogTitle = null;
					}
					
					// arg1 is the action and arg2 the result. Both senders use this layout:
					// QueryDataListener.onDownloadComplete and DownloadActionReceiver.
					int action = msg.arg1;
					int response = msg.arg2;
					if (response == Def.RESPONSE_CONTENT_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG) {
						break;
						
					} else if (action == ACTION_OPEN && 
							handleOpenError(response, mForegroundPluginError, (ArrayList<FileInfo>) msg.obj)) {
						break;
						
					} else if (action == ACTION_EXPORT && 
							handleExportError(response, mForegroundPluginError, (ArrayList<FileInfo>) msg.obj)) {
						break;
						
					} else if (msg.obj == null) {
                        break;
					}
					
					// RESPONSE_CONTENT_NORMAL is success. An open uses only the first file, while a share
					// passes the whole list.
					if (response == Def.RESPONSE_CONTENT_NORMAL) {
						@SuppressWarnings("unchecked")
                		ArrayList<FileInfo> fileList1 = (ArrayList<FileInfo>) msg.obj;
						if (fileList1 == null || fileList1.size() <= 0) {
                            break;
						}
						
						if (action == ACTION_OPEN) {
							openDownloadedFile(fileList1.get(0));
							
						} else if (action == ACTION_EXPORT) {
							shareDownloadedFile(fileList1);
						}						
						
					} else if (response == Def.RESPONSE_CONTENT_NOT_FOUND) {
						ArrayList<FileInfo> fileList1 = (ArrayList<FileInfo>) msg.obj;
						if(fileList1 != null && fileList1.size() > 0){
							FileInfo file = fileList1.get(0);
							FileInfo device = null;
							if(file != null){
								device = getDeviceInfo(file);
							}
							
							if(file != null && device != null){
								String fileName = file.getDisplayName();
								if (file.getType() == Def.TYPE_FILE_SHORTCUT) {
									fileName = file.mTargetName;
								}
	
	                            mDialog = Utils.showFileNotFoundDialog(mFragActivity, fileName,
	                            		device.getDisplayName(), mFileNotFoundConfirmClickListener);
	
	                            startQuery(true);	// Start query to refresh the file list
							}
						}
					}
					
					break;
					
				case MESSAGE_DELETE_COMPLETE: // delete finished
					// Only a message with a non-null obj and arg1 equal to 1 removes a row.
					// remove(Object) drops the first element equal to obj, and nothing if none
					// matches.
					if (msg.obj == null || msg.arg1 != 1) {
                        break;
					}
					Toast.makeText(mFragActivity, R.string.delete_success_message,
							Toast.LENGTH_SHORT).show();
					mAdapterFileList.remove(msg.obj);
					getCurrentAdapter().notifyDataSetChanged();
					
					break;
					
				case MESSAGE_SAVE_TO_SDCARD_COMPLETE: // save finished
					// The toast is shown only while the save progress dialog is still set. If that
					// dialog was already cleared, the result is dropped with no message.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
						
						String downloadSaveMessage = null;
						// In arg1, NORMAL with a path in obj means saved, NO_SPACE means not enough space, and
						// anything else is reported as a failed save.
						if (msg.arg1 == Def.RESPONSE_CONTENT_NORMAL && msg.obj != null) {
							// Save success
							downloadSaveMessage = mFragActivity.getString(R.string.open_file_failed_save_success_message, (String) msg.obj);
							
						} else if (msg.arg1 == Def.RESPONSE_CONTENT_NO_SPACE) {
							// No enough space
							downloadSaveMessage = mFragActivity.getString(R.string.message_no_enough_space);
							
						} else {
							// Save failure
							downloadSaveMessage = mFragActivity.getString(R.string.open_file_failed_save_failed_message);
						}
                        Toast.makeText(mFragActivity, downloadSaveMessage, Toast.LENGTH_SHORT).show();
					}
					
					break;
					
				// A nested switch on arg1 handles this code. 4 browses the FileInfo in obj without
				// the connection check, 5 exports the FileInfo list in obj, and any other value is
				// ignored. mHandler is also given to mFragActivity.checkIOAC in browseFileItem.
				case 6001: // directory gallery command
					switch (msg.arg1) {
						case 4: {
	                        FileInfo fileInfo = (FileInfo) msg.obj;
	                        browseFileItem(fileInfo, false);
	                    }
							break;
	                    case 5: {
	                        @SuppressWarnings("unchecked")
	                        ArrayList<FileInfo> downloadingFileList = (ArrayList<FileInfo>) msg.obj;
                            boolean zipFilesInZip = false;
	                        // Check for files inside a password protected zip.
							for (FileInfo fileInfo : downloadingFileList) {
								if (fileInfo.isInZipFile() && fileInfo.mZipEncryption) {
									zipFilesInZip = true;
									break;
								}
							}
    	                    // A password-protected member needs the password first.
    	                    // mSharePasswordZipListener then runs the export through
    	                    // downloadProcessedFile.
    	                    if (zipFilesInZip) {
	                    		mPasswordZipfiles = downloadingFileList;
    	                        mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mSharePasswordZipListener, mCloseDialogClickListener, false);
    	                        
	                        } else {
    	                        // Otherwise the list is exported at once in foreground mode, with
    	                        // no target path and no password.
    	                        downloadFiles(downloadingFileList, ACTION_EXPORT, true, null, null, null);
	                        }
	                    }
	                        break;
	                    default:
	                        break;
                    }
					
					break;
					
				default:
					break;
			}			
        }
    };

	/**
	 * Breadcrumb taps. Tapping the folder already shown does nothing. Any other entry hides the
	 * search bar, browses there without the connection check and reports the old and new paths.
	 */
	private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// mDirGallery is disabled during multi-select, so a breadcrumb tap cannot change the
			// folder under a selection.
			if (position >= mDirAdapterList.size() || 
					mDirGallery.isEnabled() == false) {
                return;
			}			

			FileInfo curItem = mDataManager.getCurrentDirItem();
			FileInfo item = mDirAdapterList.get(position);
			// Entries are compared by hashCode. curItem is null before the first folder is shown,
			// which lets any tap through.
			if (item != null && (curItem == null || (curItem.hashCode() != item.hashCode()))) {
                if (mActionBarHandler != null) {
                    mActionBarHandler.hideSearchBar();
                }
                browseFileItem(item, false);
                String label = "path_" + item.getPath();
                AnalyticsUtil.getInstance().sendEvent("click_breadcrumb", label, 0);

            	final String filePath = curItem != null ? curItem.getPath() : null;
            	final String destPath = item.getPath();
                ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                // The map is filled in an instance initializer block of an anonymous subclass. The
                // paths are copied into final locals first because that subclass can only capture
                // effectively final variables.
                reportEvent.sendEvent("breadcrumb", new HashMap<String, String>() {{
                    put("pathOrig", filePath);	// original file path
                    put("pathDest", destPath);	// destination file path
                }});				
			}
		}
	};

	private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// Rows that are busy (mOper not OPERATION_NONE) or disabled ignore taps.
			if (pos < mAdapterFileList.size()) {
				FileInfo item = mAdapterFileList.get(pos);
				if (item == null || item.mOper != Def.OPERATION_NONE || !item.mItemEnable) {
                    return;
				}
				
				// Shared history rows open the shared history instead of browsing, except in no-sync
				// mode. In both cases they stop here.
				if (item.getType() == Def.TYPE_SHARED_HISTORY) {
					if (!mFragActivity.isNoSyncMode()) {
						mFragActivity.startSharedHistoryHistory();
                    }
	                return;
				}
				
				// isDownloading is true while the app chooser or the download dialog is showing,
				// so taps made while either one is up are ignored.
				if (isDownloading()) {
                    return;
				}
				
                if (mActionBarHandler != null) {
                    mActionBarHandler.hideSearchBar();
                }
				if (mMultiSelectController.isMultiSelectMode()) {
					// In multi-select, only files and zip members can be toggled. The
					// controller's count must move with every flip of checked.
					if (item.getCategoryType() != Def.TYPE_FILE && !item.isInZipFile()) {
                        return;
					}
					
					if (!item.checked) {
						item.checked = true;
						mMultiSelectController.increaseSelectedCount();
					} else {
						item.checked = false;
						mMultiSelectController.decreaseSelectedCount();
					}					
					setConvertPDFVisible();			
					invalidateListItem(item, pos);
                    // In search results, add-to-zip is enabled only when exactly one row is
                    // selected.
                    if (mActionBarHandler.isSearchResult()) {
                        if (mMultiSelectController.getSelectedCount() == 1) {
                            mActionBarHandler.setMenuItemAddToZipEnable(true);
                        } else {
                            mActionBarHandler.setMenuItemAddToZipEnable(false);
                        }
                    }
					
				} else {
					// Outside multi-select, a tap browses or opens the row with the device
					// connection check on.
					browseFileItem(item, true);
				}
			}
		}
	};

	private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			if (mActionBarHandler.isSearchResult()) { // No multi-select in search results
                return false;
			}
			
			boolean result = false;
			if (pos < mAdapterFileList.size()) {
				FileInfo item = mAdapterFileList.get(pos);
				// Only an idle row (mOper equal to OPERATION_NONE) whose mDeviceStatus is not 1
				// can start multi-select, and only if it is a file or a zip member. The pressed
				// row is checked first, so enterMultiSelectMode(true) starts with a count of 1.
				if (item != null && item.mOper != Def.OPERATION_ADD_TO_ZIP && item.mOper == Def.OPERATION_NONE && item.mDeviceStatus != 1) {
					if (!mMultiSelectController.isMultiSelectMode()) {
						if (item.getCategoryType() == Def.TYPE_FILE ||
								item.isInZipFile()) {
							item.checked = true;
							enterMultiSelectMode(true);
	                        result = true;
						}
					}
				}
			}
            
			// Returning true consumes the long press, so no item click follows it. Returning false
			// lets the normal click run.
			return result;
	     }
	};	

	/**
	 * The cancel button and the dialog's own cancel (mProgressDialogOnCancelListener) do the same
	 * thing. Both cancel with hideErrorDialog true, which sets
	 * EXTRA_CANCEL_DOWNLOAD_HIDE_ERR_DIALOG on the service intent, and both report an open_cancel
	 * event.
	 */
	private View.OnClickListener mProgressDialogOnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelProgressDialog(true);	
			new ReportEvent(mFragActivity.getCcdiClient()).sendEvent("open_cancel", null);
		}
	};

	private DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelProgressDialog(true);
			new ReportEvent(mFragActivity.getCcdiClient()).sendEvent("open_cancel", null);
		}
	};

	/**
	 * Close button of the unable-to-connect dialog. It only dismisses the dialog; the no-source
	 * view stays until a later query hides it.
	 */
	private View.OnClickListener mNoSourceDeviceClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (mNoDeviceDialog != null) {
            	mNoDeviceDialog.dismiss();
            }
        }
	};

    /**
     * Exclamation button of a row. The button's tag is the row's toolbar LinearLayout, and that
     * layout's tag is the row position. Tapping the row whose bar is already open just closes it.
     */
    private final View.OnClickListener mExclamationClickListener = new View.OnClickListener() {  
        @Override
        public void onClick(View v) {
        	if (v.getTag() == null || mAdapterFileList == null) {
                return;
        	}
        	
            if (mActionBarHandler != null) {
                mActionBarHandler.hideSearchBar();
            }
			LinearLayout toolbar = (LinearLayout) v.getTag();
			if (toolbar == null) {
                return;
			}
			
			int pos = (Integer) toolbar.getTag();
			if (pos < 0 || pos >= mAdapterFileList.size()) {
                return;
			}
			
			int lastToolBarPos = mToolBarController.getToolBarPos();
			mToolBarController.closeToolBar(mListView);
			if (lastToolBarPos == pos) {
                return;
			}
            
    		FileInfo item = mAdapterFileList.get(pos);
    		
    		// The bar for this row always offers retry and cancel. The original-download button is
    		// added between them only for a PDF download or a failed conversion that has an
    		// mOperPath.
    		mToolBarController.removeAllActionItem();
    		mToolBarController.addActionItem(mToolBarItemRetry);
    		
			if ((item.mOper == Def.OPERATION_DOWNLOAD_PDF || item.mOperStatus == Def.STATUS_FAILED_CONVERT_PDF) && item.mOperPath != null) {
				// Put the download file operation button before the cancel button. 
				Uri uri = Uri.parse(item.mOperPath);
				// The original button only show under two condition:
				// 1. The Android version below 4.4
				// 2. Or Android version above 4.4, this content path isn't come from Documents Provider.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(mFragActivity, uri)) {
					mToolBarController.addActionItem(mToolBarItemOriginal);
				}
			}
    		
    		mToolBarController.addActionItem(mToolBarItemCancel);
			mToolBarController.createActionList(toolbar, pos);
    		mToolBarController.expandToolBar(pos, toolbar, mListView);
			mToolBarPos = pos;
        }
    };

	/**
	 * Info button of a row; it builds that row's toolbar from scratch. Files and anything inside a
	 * ZIP get share and download. Share link appears outside a ZIP, view as PDF for convertible
	 * documents, delete/rename/move outside a ZIP, and add to zip for files outside a ZIP.
	 * isPremiumPurchased and isIotStorage gate some of these buttons.
	 */
	private final View.OnClickListener mPopupClickListener = new View.OnClickListener() {		
		public void onClick(View v) {
			if (v.getTag() == null || mAdapterFileList == null) {
                return;
			}
            
            if (mActionBarHandler != null) {
                mActionBarHandler.hideSearchBar();
            }

			LinearLayout toolbar = (LinearLayout) v.getTag();
			if (toolbar == null) {
                return;
			}
			
			int pos = (Integer) toolbar.getTag();
			if (pos < 0 || pos >= mAdapterFileList.size()) {
                return;
			}
			
			int lastToolBarPos = mToolBarController.getToolBarPos();
			mToolBarController.closeToolBar(mListView);
			if (lastToolBarPos == pos) {
                return;
			}
            
    		FileInfo item = mAdapterFileList.get(pos);
    		
			boolean needTutorial = false;
    		mToolBarController.removeAllActionItem();
			if (Utils.isTypeFile(item) || mFragActivity.isInZIP()) {
                if (!mFragActivity.isInZIP()) {
    				// The share tutorial flag defaults to true. The toolbar of a file outside a
    				// ZIP therefore runs the tutorial until that preference holds false.
    				needTutorial = mSharedPreferences.getBoolean("PREFERENCE_SHOW_SHARE_TUTORIAL", true);
    				mToolBarController.addActionItem(mToolBarItemShareLink);
                }
				
				mToolBarController.addActionItem(mToolBarItemShare);
				mToolBarController.addActionItem(mToolBarItemDownload);
				
				// "View as PDF" only for convertible documents
				if (Utils.isConvertToPDF(item.getPath()) && !mFragActivity.isIotStorage() && mActionBarHandler.isPremiumPurchased()) {
    				mToolBarController.addActionItem(mToolBarItemViewAsPdf);
				}
			}			
			
			if (item.mZipDir == null || item.mZipDir.equals("")) {// can't be delete, move, rename in zip
                mToolBarController.addActionItem(mToolBarItemDelete);
                mToolBarController.addActionItem(mToolBarItemRename);
                mToolBarController.addActionItem(mToolBarItemMove);
            }
			
			if (Utils.isTypeFile(item) && mActionBarHandler.isPremiumPurchased() && !mFragActivity.isInZIP() && !mFragActivity.isIotStorage()) {
				// can't Add to zip in zip
				mToolBarController.addActionItem(mToolBarItemZip);
			}

			// While the tutorial runs, every button except share link is disabled. When the expand
			// animation ends, the tutorial page starts at the row's screen y and measured height.
			// The enable flags live on the shared ToolBarItem objects, so the else branch
			// re-enables them for the next row.
			if (needTutorial) {
                mToolBarItemShare.setEnable(false);
                mToolBarItemDownload.setEnable(false);
                mToolBarItemViewAsPdf.setEnable(false);
                mToolBarItemDelete.setEnable(false);
                mToolBarItemRename.setEnable(false);
                mToolBarItemMove.setEnable(false);
                mToolBarItemZip.setEnable(false);
                final View view = v;
                
	        	mToolBarController.setExpandToolBarListener(new Animation.AnimationListener() {
		        	@Override
		        	public void onAnimationStart(Animation animation) {
		        	}
		        	
		        	@Override
		        	public void onAnimationEnd(Animation animation) {
		        		view.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						int[] location = new int[2];
						view.getLocationOnScreen(location);
		        		mFragActivity.startShareTutorialPage(location[1], view.getMeasuredHeight());
		        	}
		        	
		        	@Override
		        	public void onAnimationRepeat(Animation animation) {
		        	}
				});
            } else {
                mToolBarItemShare.setEnable(true);
                mToolBarItemDownload.setEnable(true);
                mToolBarItemViewAsPdf.setEnable(true);
                mToolBarItemDelete.setEnable(true);
                mToolBarItemRename.setEnable(true);
                mToolBarItemMove.setEnable(true);
                mToolBarItemZip.setEnable(true);
                mToolBarController.setExpandToolBarListener(null);
            }
			
    		// Items that do not fit are moved behind the More button before the bar is built and
    		// expanded.
    		mToolBarController.moveActionItemToMoreList(mToolBarItemMore);
			mToolBarController.createActionList(toolbar, pos);
    		mToolBarController.expandToolBar(pos, toolbar, mListView);
			mToolBarPos = pos;	
			
            final FileInfo itemInfo = item;
            ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
            reportEvent.sendEvent("info_btn", new HashMap<String, String>() {{
                put("pathOrig", itemInfo.getPath());	// file full path
            }});			
		}  
	};

    /**
     * Choice from the action popup. title is the string resource id that showActionPopupWindow
     * used as the item id. Each case checks the row, then onDownloadPressed or onSharePressed
     * collects the checked rows through selectToDownloadList, with the PDF and zip flags set as
     * the case names them.
     */
    private final QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        public void onClick(View view, int title, int position) {
            if (mActionWindow != null) {
                mActionWindow.dismiss();
            }
            if (position >= mAdapterFileList.size() || position < 0) {
                return;
            }
            mToolBarController.closeToolBar(mListView);
            FileInfo item = mAdapterFileList.get(position);
            switch (title) {
            case R.string.download_as_pdf:
                item.checked = true;
                onDownloadPressed(true, false);
                break;
            case R.string.download_as_zip:
                item.checked = true;
                onDownloadPressed(false, true);
                break;
            case R.string.download_original:
                item.checked = true;
                onDownloadPressed(false, false);
                break;
            case R.string.share_as_pdf:
                item.checked = true;
                onSharePressed(true, false);
                break;
            case R.string.share_as_zip:
                item.checked = true;
                onSharePressed(false, true);
                break;
            case R.string.share_original:
                // share_original checks isDownloading before it checks the row, so if a chooser or
                // download dialog is already up the row stays unchecked.
                if (!isDownloading()) {
                    item.checked = true;
                    onSharePressed(false, false);
                }
                break;
            default:
                break;
            }
        }
    };

	/**
	 * Toolbar buttons, dispatched by drawable id. position indexes mAdapterFileList. view is null
	 * when the call comes from mToolBarItemMoreClickListener or mOnRenameAgainClickListener.
	 */
	private final ToolBarController.OnToolBarClickListener mOnToolBarClick = new ToolBarController.OnToolBarClickListener() {
		public void onClick(View view, int resId, int position) { 
			FileInfo item = mAdapterFileList.get(position);
			
			switch (resId) {
	            // Share link is skipped in no-sync mode. The service gets the item's name,
	            // hashCode, drive id, remote path and size, plus a local path made of the default
	            // download folder and the cache file name.
	            case R.drawable.ic_sharelink_n: {
	                if (!mFragActivity.isNoSyncMode()) {
	                    item.checked = true;
	                    Intent intent = new Intent(mFragActivity, ShareService.class);
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_ACTION", ShareService.ACTION_SHARE_FILE);
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_NAME", item.getDisplayName());
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", item.hashCode());
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_LOCAL_PATH", Utils.getDefaultDownloadPath(mFragActivity) + item.getCacheFileName());
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_REMOTE_DRIVE_ID", item.getDriveId());
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_REMOTE_PATH", item.getPath());
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_TOTAL_SIZE", item.getSize());
	                    mFragActivity.startService(intent);
	                    mToolBarController.closeToolBar(mListView);
	                    
	                    final FileInfo itemInfo = item;
	                    ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
	                    reportEvent.sendEvent("sendLink", new HashMap<String, String>() {{
	                        put("pathOrig", itemInfo.getPath());	// file full path
	                    }});    
	                }
	            }
					break;
					
				// Convertible documents get a popup offering original and PDF, plus zip inside a
				// ZIP; when isIotStorage is true the original is shared at once instead. Other
				// files are shared at once outside a ZIP and get a popup with original or zip
				// inside one. mLastActionId lets the popup be rebuilt after a configuration
				// change.
				case R.drawable.ic_share_n:
			        mLastActionId = resId;
                    if (Utils.isConvertToPDF(item.getPath())) {
                        if (mFragActivity.isIotStorage()) {
                            if (!isDownloading()) {
                                item.checked = true;
                                onSharePressed(false, false);
                            }
                        } else if (!mFragActivity.isInZIP()) {
                            showActionPopupWindow(
                                    view,
                                    position,
                                    new int[] {R.string.share_original,
                                    R.string.share_as_pdf});
                        } else {
                            showActionPopupWindow(
                                    view,
                                    position,
                                    new int[] {R.string.share_original,
                                    R.string.share_as_pdf,
                                    R.string.share_as_zip});
                        }
                    } else {
                        if (!mFragActivity.isInZIP()) {
                            if (!isDownloading()) {
                                item.checked = true;
                                onSharePressed(false, false);
                            }
                        } else {
                            showActionPopupWindow(
                                    view,
                                    position,
                                    new int[] {R.string.share_original,
                                    R.string.share_as_zip});
                        }
                    }     
			        break;         
				
                // The row position is stored as the list dialog's extra tag, so
                // mToolBarItemMoreClickListener can replay the chosen button against the same row.
                case R.drawable.ic_menu_t: {
                    ArrayList<ListDialog.ListDialogItem> listItem = mToolBarController.getToolBarItemMoreList();
                    if ((listItem != null) && (listItem.size() > 0)) {
                        if (mListDialog != null && mListDialog.isShowing()) {
                            mListDialog.dismiss();
                        }
                        mListDialog = new ListDialog(mFragActivity);
                        mListDialog.setExtraTag(position);
                        mListDialog.setItemList(listItem);
                        mListDialog.setOnItemClickListener(mToolBarItemMoreClickListener);
                        mListDialog.setCanceledOnTouchOutside(true);
                        mListDialog.setCancelable(true);
                        mListDialog.setIconColumnVisiable(false);
                        mListDialog.show();
                    }
                }
                    break;

		        case R.drawable.ic_retry:
		        	// A fake zip entry is retried under a new request id. The service gets both ids, and
		        	// the item switches to the new one only after the intent is sent.
		        	if (item.getType() == Def.TYPE_FAKE_FILE_IN_ZIP) {
	                    String newRequestId = Utils.generateRequestID(item.mDriveId);
	                    Intent intent = new Intent(mFragActivity, DownloadService.class);  
	                    intent.setAction("com.galdador.remotefiles.downloadservice");
	                    intent.putExtra("EXTRA_ACTION", DownloadService.ACTION_RETRY_DOWNLOAD_AS_ZIP);
	                    intent.putExtra("EXTRA_DRIVE_ID", item.mDriveId);
	                    intent.putExtra("EXTRA_REQUEST_ID", item.mRequestId);
	                    intent.putExtra("EXTRA_NEW_REQUEST_ID", newRequestId);
	                    mFragActivity.startService(intent);                
	                    
	                    item.mRequestId = newRequestId;
		            	item.mOper = Def.OPERATION_ZIP_FILE_IN_ZIP;
		            	item.mOperStatus = Def.STATUS_PAUSED;
		            	
		        		getCurrentAdapter().notifyDataSetChanged();
				        
		        	} else if (item.mOper == Def.OPERATION_DOWNLOAD || item.mOper == Def.OPERATION_DOWNLOAD_PDF) {
	                    mDownloadingFileList.clear();
	                    mDownloadingFileList.add(item);
	            		// A PDF download is retried with PDF conversion and a download without it.
	            		mConvertPdf = (item.mOper == Def.OPERATION_DOWNLOAD_PDF);
	            		
	            		// A zip password failure needs the password first. The target path is kept in
	            		// mDownloadPath for the password listener.
	            		if (item.mOperStatus == Def.STATUS_FAILED_ZIP_PASSWORD) {
		            		mPasswordZipfiles = mDownloadingFileList;
		            		mDownloadPath = item.mOperPath;
		            		mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mDownloadPasswordZipListener, 
		            				mCloseDialogClickListener, false);	            		
	            		} else {		        	
		                    downloadFiles(mDownloadingFileList, ACTION_EXPORT, false, item.mOperPath, null, null);	                
	            		}
			        
	            	} else if (item.mOper == Def.OPERATION_ADD_TO_ZIP) {
		            	Intent intent = new Intent(mFragActivity, AddToZipService.class);  
		                intent.setAction("com.galdador.remotefiles.addtozipservice");
		                intent.putExtra("EXTRA_ACTION", AddToZipService.ACTION_RETRY_ADD_TO_ZIP);
		                intent.putExtra("EXTRA_DRIVE_ID", item.mDriveId);
		                intent.putExtra("EXTRA_REQUEST_ID", item.mRequestId);
		                mFragActivity.startService(intent);               
		            }
		            mToolBarController.closeToolBar(mListView);
    	            break;
		            
		        case R.drawable.ic_cancel:
		            cancelAction(item, position);
					mToolBarController.closeToolBar(mListView);
		            break;
		            
				case R.drawable.ic_download_original: {
					// For a PDF download row, "original" re-downloads the same item to its pending
					// path with conversion turned off.
					if (item.mOper == Def.OPERATION_DOWNLOAD_PDF) {
						mDownloadingFileList.clear();
						mDownloadingFileList.add(item);
						mConvertPdf = false;
						
						if (item.mOperStatus == Def.STATUS_FAILED_ZIP_PASSWORD) {
		            		mPasswordZipfiles = mDownloadingFileList;
		            		mDownloadPath = item.mOperPath;
		            		mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mDownloadPasswordZipListener, mCloseDialogClickListener, false);
		            		
						} else {
			            	downloadFiles(mDownloadingFileList, ACTION_EXPORT, false, item.mOperPath, null, null);						
						}
					}
					
					mToolBarController.closeToolBar(mListView);	            
	            }
					break;
					
				// View as PDF opens a one-item list with conversion on. An encrypted zip member
				// asks for the password first, and mOpenPasswordZipListener continues the open.
				case R.drawable.ic_add_to_pdf_n: {
					ArrayList<FileInfo> f = new ArrayList<FileInfo>();
					f.add(item);
            		mConvertPdf = true;
            		
					if (item.isInZipFile() && item.mZipEncryption) {
	            		mPasswordZipfiles = f;
	                    mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mOpenPasswordZipListener, mCloseDialogClickListener, false);
	                    
					} else {
						onListItemOpenPressed(f, true, false);
					}
					
					AnalyticsUtil.getInstance().sendEvent("click_view_as_pdf", "filetype_" + Utils.getFileExtension(item.getPath()), 0);
	            }
					break;
					
				// Download follows the same pattern as share. Convertible documents and anything
				// in a ZIP get a popup, unless isIotStorage is true; otherwise the row is checked
				// and onDownloadPressed runs at once.
				case R.drawable.ic_download_n:
			        mLastActionId = resId;
                    if (Utils.isConvertToPDF(item.getPath())) {
                        if (mFragActivity.isIotStorage()) {
                            item.checked = true;
                            onDownloadPressed(false, false);
                        } else if (!mFragActivity.isInZIP()) {
                            showActionPopupWindow(
                                    view,
                                    position,
                                    new int[] {R.string.download_original,
                                    R.string.download_as_pdf});
                        } else {
                            showActionPopupWindow(
                                    view,
                                    position,
                                    new int[] {R.string.download_original,
                                    R.string.download_as_pdf,
                                    R.string.download_as_zip});
                        }
                    } else {
                        if (!mFragActivity.isInZIP()) {
                            item.checked = true;
                            onDownloadPressed(false, false);
                        } else {
                            showActionPopupWindow(
                                    view,
                                    position,
                                    new int[] {R.string.download_original,
                                    R.string.download_as_zip});
                        }
                    }
			        break;
				
				// The row stays checked while the folder picker is open.
				// onMoveTargetDirectorySelected later moves the first checked row.
				case R.drawable.ic_move:
					item.checked = true;
					mFragActivity.startSelectRemotePathActivity(item);
					break;
					
				// The checked flag marks the row to delete. mOnDeleteConfirmClickListener collects
				// the checked rows, and the cancel listener clears every flag.
				case R.drawable.ic_delete: {
					item.checked = true;
					CharSequence dialogMessage = Html.fromHtml(
				    		"<b>" + item.getDisplayName() + "</b>" +
							"<p>" + getString(R.string.remote_deleted_dialog_message1) +
							"<p>" + getString(R.string.remote_deleted_dialog_message2));
					if (mQuestionDialog != null && mQuestionDialog.isShowing()) {
						mQuestionDialog.dismiss();
						mQuestionDialog = null;
                    }
                    mQuestionDialog = Utils.showQuestionDialog(mFragActivity, null,
                            dialogMessage, R.string.dialog_button_cancel,
                            R.string.menu_text_delete,
					        mOnDeleteCancelClickListener, mOnDeleteConfirmClickListener);					        
                }
					break;
					
				// The current name pre-fills the rename input, and the checked flag marks which
				// row mOnRenameConfirmClickListener renames.
				case R.drawable.ic_edit: {
					item.checked = true;
					if (mRenameDialog != null && mRenameDialog.isShowing()) {
						mRenameDialog.dismiss();
						mRenameDialog = null;
                    }
                    mRenameDialog = Utils.showInputTextDialog(mFragActivity, true,
                            getString(R.string.local_rename_dialog_title), item.getDisplayName(),
                            "", getString(android.R.string.ok),
                            mOnRenameConfirmClickListener, getString(android.R.string.cancel),
                            mOnRenameCancelClickListener);
                }
					break;
					
				case R.drawable.ic_add_to_zip_n:
					item.checked = true;
					onAddToZipPressed();
					break;
					
                default:
                    break;
			}
		}
	};

    /**
     * Confirm button of the add-to-zip name dialog. onAddToZipPressed opens that dialog only after
     * selectToDownloadList found at least one row. The DB ids of every selected file go to
     * AddToZipService, the drive id comes from the last file, and the trimmed name is sent as
     * EXTRA_ZIP_NAME. AddToZipReceiver refreshes the folder when the service broadcasts back.
     */
    private final View.OnClickListener mCompressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String zipName = null;						
            if (mDialog != null) {
                zipName = ((InputTextDialog) mDialog).getEditText().trim();
                mDialog.dismiss();
                mDialog = null;
            }
            
            mToolBarController.closeToolBar(mListView);
            int[] dbID = new int[mDownloadingFileList.size()];
            FileInfo fileInfo = null;
            int count = mDownloadingFileList.size();
            for (int i = 0; i < count; i++) {
                fileInfo = mDownloadingFileList.get(i);
                dbID[i] = fileInfo.mDBId;
            }
            
            Intent intent = new Intent(mFragActivity, AddToZipService.class);  
            intent.setAction("com.galdador.remotefiles.addtozipservice");
            intent.putExtra("EXTRA_ACTION", AddToZipService.ACTION_START_ADD_TO_ZIP);
            intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
            intent.putExtra("EXTRA_DB_IDS_IN_ZIP", dbID);
            intent.putExtra("EXTRA_ZIP_NAME", zipName);
            mFragActivity.startService(intent);
            AnalyticsUtil.getInstance().sendEvent(
                    "add_to_zip", "count", count);
            final FileInfo itemInfo = fileInfo;
            ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
            reportEvent.sendEvent("add_to_zip", new HashMap<String, String>() {{
                put("pathOrig", itemInfo.getPath());
                put("targetDeviceId",  String.valueOf(itemInfo.getDriveId()));	// source device driver id
            }});
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null || mAdapterFileList == null) {
                return;
            }
            // The cancel button's tag is the Integer row position. Idle rows
            // (OPERATION_NONE) have nothing to cancel.
            int pos = (Integer) v.getTag();
            if (pos >= mAdapterFileList.size()) {
                return;
            }
            FileInfo item = mAdapterFileList.get(pos);
            if (item == null || item.mOper == Def.OPERATION_NONE) {
                return;
            }

            cancelAction(item, pos);
        }
    };

    /**
     * Save button of the unable-to-view dialog. The file is downloaded again in foreground open
     * mode under the saving title. onListItemOpenPressed has already cleared mOpenAppInfo, so
     * openDownloadedFile tries a generic viewer and, if that fails, copies the file out through
     * saveUnableViewFile.
     */
    private final View.OnClickListener mUnableViewFileSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            
            boolean passwordZip = false;
            for (FileInfo fileInfo : mDownloadingFileList) {
                if (fileInfo.isInZipFile() && fileInfo.mZipEncryption) {
                    passwordZip = true;
                    break;
                }
            }
            mProgressDialogTitle = getString(R.string.download_file_title_saving);
            if (passwordZip) {
                mPasswordZipfiles = mDownloadingFileList;
                mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mOpenPasswordZipListener, mCloseDialogClickListener, false);
                
            } else {
                FileInfo fileInfo = mDownloadingFileList.get(0);
                if (fileInfo != null) {
                    downloadFiles(mDownloadingFileList, ACTION_OPEN, true, null, null, null);
                } else {
                    Log.e(TAG, "OpenAppOnItem error, fileInfo is null");
                }
            }
        }        
    };

	/**
	 * Password for browsing into an encrypted zip. The encrypted password is stored on the zip
	 * item, and the item is queried with force on. A wrong password comes back as
	 * RESPONSE_CONTENT_ZIP_PASSWORD_ERROR, and checkQueryError asks again.
	 */
	private final View.OnClickListener mBrowsePasswordZipListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPasswordZipfiles == null || mPasswordZipfiles.size() <= 0) {
                return;
			}
			
			setProgressbar(true);
			String password = "";
			if (mDialog != null) {
                password = ((InputTextDialog) mDialog).getEditText();
                mDialog.dismiss();
                mDialog = null;
			}

			FileInfo item = mPasswordZipfiles.get(0);
			item.mZipPassword = Utils.encryptPassword(password);
        	mDataManager.queryFileList(item,
        			mSharedPreferences.getInt(
                            "PREFERENCE_ADAPTER_SORTING_TYPE",
                            Def.SORTING_TYPE_DEFAULT_VALUE),
                            mQueryDataListener, true);
	    }
    };  

	/**
	 * Password for opening a zip member. The encrypted form is stored on the first file, and the
	 * plain text goes to the service as EXTRA_ZIP_PASSWORD.
	 */
	private final View.OnClickListener mOpenPasswordZipListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	    	String password = "";
	        if (mDialog != null) {
	        	password = ((InputTextDialog) mDialog).getEditText();
	            mDialog.dismiss();
	            mDialog = null;
	        }
	        
	        if (mPasswordZipfiles == null || mPasswordZipfiles.size() <= 0) {
                return;
	        }
	        
	        if (mPasswordZipfiles != null && mPasswordZipfiles.size() > 0) {
	            FileInfo fileInfo = mPasswordZipfiles.get(0);
	            fileInfo.mZipPassword = Utils.encryptPassword(password);
	        }
	        downloadFiles(mPasswordZipfiles, ACTION_OPEN, true, null, password, null);
	        String action = "open";
	        if (mConvertPdf) {
	        	action = "view_as_pdf";
	        }
    		AnalyticsUtil.getInstance().sendEvent(action, "zip_password", 0);
	    }        
	};

    /**
     * Password for sharing. The waiting list becomes mDownloadingFileList before
     * downloadProcessedFile starts a foreground export, so later retries use the same files.
     */
    private final View.OnClickListener mSharePasswordZipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String password = "";
            if (mDialog != null) {
                password = ((InputTextDialog) mDialog).getEditText();
                mDialog.dismiss();
                mDialog = null;
            }
            
            if (mPasswordZipfiles == null || mPasswordZipfiles.size() <= 0) {
                return;
            }
            
            FileInfo fileInfo = null;
            if (mPasswordZipfiles != null && mPasswordZipfiles.size() > 0) {
                mDownloadingFileList = mPasswordZipfiles;
                fileInfo = mDownloadingFileList.get(0);
                fileInfo.mZipPassword = Utils.encryptPassword(password);
            }
            
            downloadProcessedFile(fileInfo, true, null, password);
        }
    };

    /**
     * Password for downloading to a chosen path. The path comes from mDownloadPath. The download
     * runs in background mode, so progress shows on the rows through DownloadActionReceiver rather
     * than in a dialog.
     */
    private final View.OnClickListener mDownloadPasswordZipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String password = "";
            if (mDialog != null) {
                password = ((InputTextDialog) mDialog).getEditText();
                mDialog.dismiss();
                mDialog = null;
            }
            
            if (mPasswordZipfiles == null || mPasswordZipfiles.size() <= 0 ||
            		mDownloadPath == null || mDownloadPath.length() <= 0) { 
                return;
            }
            
            FileInfo fileInfo = null;
            if (mDownloadingFileList != null && mDownloadingFileList.size() > 0) {
                fileInfo = mDownloadingFileList.get(0);
                fileInfo.mZipPassword = Utils.encryptPassword(password);
            }
            downloadProcessedFile(fileInfo, false, mDownloadPath, password);
        }
    };    

    private final View.OnClickListener mUnableViewFileCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    };

	/**
	 * Completion of a delete, called from the delete worker. The toast is cancelled on the calling
	 * thread; everything else is posted to the UI thread. A timeout shows an error dialog and
	 * returns without refreshing. Other outcomes show a toast, close the toolbar and force a new
	 * query.
	 */
	private DataManager.onDeleteListener mDeleteListener = new DataManager.onDeleteListener()
    {
        @Override
        public void onComplete(FileInfo fileInfo, int operType, boolean success, int fileDeletedAmount){
        	if(mToast != null){
        		mToast.cancel();
        		mToast = null;
        	}
        	
        	mFragActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissWaitingDialog();
					String toastString = "";
            		if(success){
        				if(operType == ARG_TYPE_FILE || operType == ARG_TYPE_DIRECTORY){
        					toastString = getString(R.string.delete_completed);
                        }
            		}else{
            			if(operType == ARG_FILE_OPER_NETWORK_TIMEOUT){
            				String dialogText = "<b>" + 
            						getString(R.string.remote_move_timeout_title) + "</b>" +
		            				"<p>" + getString(R.string.remote_move_timeout_message);

            				CharSequence htmlText = Html.fromHtml(dialogText);
            				mDialog = Utils.showErrorDialog(mFragActivity, -1, htmlText, mCloseDialogClickListener);
            				Button button = (Button) mDialog.findViewById(R.id.dialog_button_cancel);
                            if (button != null) {
                                button.setText(R.string.ok);
                                button.invalidate();
                            }                            
            				return;
            				
            			}else if(!success && (operType == ARG_TYPE_FILE || operType == ARG_TYPE_DIRECTORY)){
            				toastString = getString(R.string.unable_to_delete);
            			}
            		}
            		
            		mToast = Toast.makeText(mFragActivity, toastString, Toast.LENGTH_LONG);
            		mToast.show();
            		
            		mToolBarController.closeToolBar(mListView);
            		startQuery(true);
				}
			});

        }
        @Override
        public void onProgress(int progress, int total) {
        }
    };

	/**
	 * Same flow as mDeleteListener, for rename and move. It is also called directly with operType
	 * 0 and success false for rows that are neither folders nor files, which ends with an empty
	 * toast and a refresh. A refused folder move arrives here as a failed ARG_TYPE_DIRECTORY and
	 * gives the unable-to-move toast.
	 */
	private DataManager.onMoveListener mMoveListener = new DataManager.onMoveListener()
    {
        @Override
        public void onComplete(FileInfo fileInfo, int operType, boolean success, int fileMovedAmount){
        	if(mToast != null){
        		mToast.cancel();
        		mToast = null;
        	}
        	
        	mFragActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissWaitingDialog();
					String toastString = "";
            		if(success){
            			if(operType == ARG_FILE_OPER_RENAME){
            				toastString = getString(R.string.rename_completed);
            				
            			}else if(operType == ARG_TYPE_FILE || operType == ARG_TYPE_DIRECTORY){
            				toastString = getString(R.string.moved_completed);
            			}
            		}else{
            			if(operType == ARG_FILE_OPER_NETWORK_TIMEOUT){
            				String dialogText = "<b>" + 
            						getString(R.string.remote_move_timeout_title) + "</b>" +
		            				"<p>" + getString(R.string.remote_move_timeout_message);
            				CharSequence htmlText = Html.fromHtml(dialogText);
            				mDialog = Utils.showErrorDialog(mFragActivity, -1, htmlText, mCloseDialogClickListener);
            				Button button = (Button) mDialog.findViewById(R.id.dialog_button_cancel);
                            if (button != null) {
                                button.setText(R.string.ok);
                                button.invalidate();
                            }                            
            				return;
            				
            			}else if(!success){
            				if(operType == ARG_FILE_OPER_RENAME){
            					toastString = getString(R.string.unable_to_rename);
            				}else if(operType == ARG_TYPE_FILE || operType == ARG_TYPE_DIRECTORY){
            					toastString = getString(R.string.unable_to_move);
            				}
            			}
            		}
            		
            		mToast = Toast.makeText(mFragActivity, toastString, Toast.LENGTH_LONG);
            		mToast.show();
            		
            		mToolBarController.closeToolBar(mListView);
            		startQuery(true);
				}
			});
        }
        @Override
        public void onProgress(int progress, int total) {
        }
    };

    // Key/mouse listener
	private final View.OnClickListener mCloseDialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
			}
			
			mProgressDialogTitle = null;
		}        
    };
    /**
     * These listeners are final fields assigned in the constructor, after every field initializer
     * above has run.
     */
    private final View.OnClickListener mFileNotFoundConfirmClickListener;
    private final View.OnClickListener mExportErrorConfirmClickListener;
    private final View.OnClickListener mActionFailCancelClickListener;
    private final View.OnClickListener mOpenTryAgainClickListener;
    private final View.OnClickListener mExportTryAgainClickListener;
    private final View.OnClickListener mExportShareOriginalClickListener;
    private final AdapterView.OnItemClickListener mToolBarItemMoreClickListener;
    private final AdapterView.OnItemClickListener mOpenAppOnItemClickListener;
    private final AdapterView.OnItemClickListener mShareAppOnItemClickListener;
    private View.OnClickListener mLeaveMultiSelectListener;
    private QuickActionPopupWindow.OnQuickItemClickListener mMultiSelectTitleMenuListener;
    private View.OnClickListener mOnDeleteCancelClickListener;
    private View.OnClickListener mOnDeleteConfirmClickListener;
    private View.OnClickListener mOnRenameConfirmClickListener;
    private View.OnClickListener mOnRenameCancelClickListener;
    private View.OnClickListener mOnRenameAgainClickListener;
    private RemoteFilesListAdapter.INewFeatureTip mINewFeatureTip;

	/**
	 * Posts DataManager callbacks to mHandler instead of touching views here.
	 */
	class QueryDataListener implements DataListener
	{
		@Override
		public void onQueryComplete(ArrayList<FileInfo> fileList, int errorType) 
		{			
			// errorType goes in arg1 and the list in obj, the layout the MESSAGE_QUERY_COMPLETE
			// case reads.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE, errorType, 0, fileList));
		}

		@Override
		public void onDownloadComplete(ArrayList<FileInfo> fileList, int errorType)
		{
			// Unlike the query message, arg1 is always ACTION_OPEN and errorType goes in arg2. Whoever
			// handles MESSAGE_DOWNLOAD_COMPLETE must read the error from arg2, and both sides must
			// be changed together if this layout moves.
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE, ACTION_OPEN, errorType, fileList));
		}

		/**
		 * Progress is posted to the UI thread only while a download dialog exists. The posted
		 * runnable always reports one file of one.
		 */
		@Override
		public void onDownloadProgressUpdate(FileInfo fileInfo, long size) 
		{
			if(mDownloadDialog != null)
			{
				mFragActivity.runOnUiThread(new ProgressDialogUpdateThread(fileInfo));
			}
		}
	}

	/**
	 * Builds the listeners held in constructor-assigned fields. They capture this fragment and
	 * read fields such as mFragActivity only when they fire, which happens after onAttach.
	 */
	public RemoteFilesFrag() {
        super();

		mFileNotFoundConfirmClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}        
	    };
		
		mExportErrorConfirmClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}        
	    };
		
		mActionFailCancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// Closing a failure dialog also drops the share-original offer, so the next
				// failure shows the two-button dialog.
				mIsShowShareOriginal = false;
			}
		};
		
		// Retry of an open. The same list is downloaded again in foreground mode, with the
		// password stored on the first file decrypted back to plain text.
		mOpenTryAgainClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				
				if (mDownloadingFileList != null && mDownloadingFileList.size() > 0) {
	                FileInfo fileInfo = mDownloadingFileList.get(0);
	                if (fileInfo != null) {
	                    downloadFiles(mDownloadingFileList, ACTION_OPEN, true, null, Utils.decryptPassword(fileInfo.mZipPassword), null);
	                } else {
	                    Log.e(TAG, "OpenAppItem error, fileInfo is null");
	                }
				}
			}
		};
		
	    // Retry of a share. If the failed attempt converted to PDF, the next failure dialog also
	    // offers sharing the original.
	    mExportTryAgainClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (mDialog != null) {
	                mDialog.dismiss();
	                mDialog = null;
	            }
	            
	            if (mConvertPdf) {
	            	mIsShowShareOriginal = true;
	            }

	            if (mDownloadingFileList != null && mDownloadingFileList.size() > 0) {
	                FileInfo fileInfo = mDownloadingFileList.get(0);
	                if (fileInfo != null) {
	                    downloadProcessedFile(fileInfo, true, null, Utils.decryptPassword(fileInfo.mZipPassword));
	                } else {
	                    Log.e(TAG, "ShareAppOnItem error, fileInfo is null");
	                }
	            }
	        }
	    };
		
	    // Share original. Conversion is turned off and the same list is exported again, so the
	    // original file is sent instead of a PDF.
	    mExportShareOriginalClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (mDialog != null) {
	                mDialog.dismiss();
	                mDialog = null;
	            }
	            
	            mIsShowShareOriginal = false;

	            mConvertPdf = false;
	            
	            if (mDownloadingFileList != null && mDownloadingFileList.size() > 0) {
	                FileInfo fileInfo = mDownloadingFileList.get(0);
	                if (fileInfo != null) {
	                    downloadProcessedFile(fileInfo, true, null, Utils.decryptPassword(fileInfo.mZipPassword));
	                } else {
	                    Log.e(TAG, "ShareAppOnItem error, fileInfo is null");
	                }
	            }
	        }
	    };
		
		// Selection in the More list. The row position comes from the list dialog's extra tag,
		// read before the dialog is dismissed. The chosen entry's icon id is replayed through
		// mOnToolBarClick with a null view.
		mToolBarItemMoreClickListener = new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	int toolbarItemPos = -1;
		    	
		        if (mListDialog != null && mListDialog.isShowing()) {
		        	toolbarItemPos = (Integer) mListDialog.getExtraTag();
		        	
	                mListDialog.dismiss();
	                mListDialog = null;
	            }
		        
				if (toolbarItemPos == -1 || view == null) {
	                return;
				}
				
				ArrayList<ListDialog.ListDialogItem> listDialog = mToolBarController.getToolBarItemMoreList();
				if (listDialog == null || listDialog.size() <= position) {
	                return;
				}
				
				int iconResId = listDialog.get(position).iconResId;
				mOnToolBarClick.onClick(null, iconResId, toolbarItemPos);
		    }
		};

	    // App chosen in the open chooser, or index 0 with null views when only one app matched.
	    // Multi-select is left, the choice is stored in mOpenAppInfo, and the files are downloaded
	    // in foreground open mode. Encrypted zip members get a password prompt first.
	    mOpenAppOnItemClickListener = new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {            
	            if (mExportingAppInfoList == null || pos >= mExportingAppInfoList.size() 
	            		|| mDownloadingFileList == null || mDownloadingFileList.size() < 1) {
	                Log.e(TAG, "on click export app error!");
	                return;
	            }
	            
	            if (mMultiSelectController.isMultiSelectMode()) {
	                leaveMultiSelectMode();
	            }
	            
				if (mListDialog != null && mListDialog.isShowing()) {
	                mListDialog.dismiss();
	                mListDialog = null;
				}
	            
	            mOpenAppInfo = mExportingAppInfoList.get(pos);
	            String action = "open";
	            if (mConvertPdf) {
	            	action = "view_as_pdf";
	            }
	            String appinfo = "appinfo_" + mOpenAppInfo.activityInfo.packageName;
	            if (appinfo != null) {
	                AnalyticsUtil.getInstance().sendEvent(action, appinfo,
	                        0);
	            }
	            
	            if (mDownloadingFileList == null 
	            		|| mDownloadingFileList.size() <= 0
	            		|| mOpenAppInfo == null) {
	                return;
	            }
	            
	            // Files inside a password protected zip need the password first.
	            boolean passwordZip = false;
	            for (FileInfo fileInfo : mDownloadingFileList) {
	                if (fileInfo.isInZipFile() && fileInfo.mZipEncryption) {
	                    passwordZip = true;
	                    break;
	                }
	            }
	            if (passwordZip) {
	            	mPasswordZipfiles = mDownloadingFileList;
	                mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mOpenPasswordZipListener, mCloseDialogClickListener, false);            
	                
	            } else {
	                FileInfo fileInfo = mDownloadingFileList.get(0);
	                if (fileInfo != null) {
	                    downloadFiles(mDownloadingFileList, ACTION_OPEN, true, null, null, null);
	                } else {
	                    Log.e(TAG, "OpenAppOnItem error, fileInfo is null");
	                }
	            }
	        }
	    };
	    
	    // App chosen in the share chooser. It works like the open listener with three differences:
	    // the event name also covers zip, the files are exported through downloadProcessedFile,
	    // and a zip-in-zip share skips the password prompt.
	    mShareAppOnItemClickListener = new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {            
	            if (mExportingAppInfoList == null || pos >= mExportingAppInfoList.size() 
	                    || mDownloadingFileList == null || mDownloadingFileList.size() < 1) {
	                Log.e(TAG, "on click export app error!!");
	                return;
	            }
	            
	            if (mMultiSelectController.isMultiSelectMode()) {
	                leaveMultiSelectMode();
	            }
	            
	            if (mListDialog != null && mListDialog.isShowing()) {
	                mListDialog.dismiss();
	                mListDialog = null;
	            }
	            
	            mShareAppInfo = mExportingAppInfoList.get(pos);
	            String action = "share";
	            if (mConvertPdf) {
	            	action = "share_as_pdf";
	            } else if (mZipFileInZip) {
	            	action = "share_as_zip";
	            }
	            String appinfo = "appinfo_" + mShareAppInfo.activityInfo.packageName;
	            if (appinfo != null) {
	                AnalyticsUtil.getInstance().sendEvent(action, appinfo,
	                        0);
	            }
	            
	            if (mDownloadingFileList == null 
	                    || mDownloadingFileList.size() <= 0
	                    || mShareAppInfo == null) {
	                return;
	            }
	            
	            // Files inside a password protected zip need the password first.
	            boolean passwordZip = false;
	            for (FileInfo fileInfo : mDownloadingFileList) {
	                if (fileInfo.isInZipFile() && fileInfo.mZipEncryption) {
	                    passwordZip = true;
	                    break;
	                }
	            }
	            if (passwordZip && !mZipFileInZip) {
	            	mPasswordZipfiles = mDownloadingFileList;
	                mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mSharePasswordZipListener, mCloseDialogClickListener, false);            
	                
	            } else {
	                FileInfo fileInfo = mDownloadingFileList.get(0);
	                if (fileInfo != null) {
	                    downloadProcessedFile(fileInfo, true, null, null);
	                } else {
	                    Log.e(TAG, "ShareAppOnItem error, fileInfo is null");
	                }
	            }
	        }
	    };
	    
		mLeaveMultiSelectListener = new View.OnClickListener() {
		    public void onClick(View v) {
				leaveMultiSelectMode();
		    }
		};

		// Select-all toggle in the multi-select title menu. If everything is already selected,
		// every eligible idle row is unchecked and the count is set to 0. Otherwise the count
		// becomes the number of enabled idle files or zip members, and all of them are checked.
		mMultiSelectTitleMenuListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
		    public void onClick(View view, int title, int position) {
		        if (mAdapterFileList == null) {
	                return;
		        }
		        
		        int fileCount = 0;
		        boolean isChecked = true;
				if (mMultiSelectController.isSelectAll()) {
					isChecked = false;
					mMultiSelectController.setSelectedCount(fileCount);
					
				} else {
					for (FileInfo item : mAdapterFileList) {
	                    if (item.mItemEnable && (item.getCategoryType() == Def.TYPE_FILE || item.isInZipFile())) {
	                        if (item.mOper == Def.OPERATION_NONE) {
	                            fileCount++;
	                        }
						}
					}
					mMultiSelectController.setSelectedCount(fileCount);
				}
				
	            for (FileInfo item : mAdapterFileList) {
	                if (!item.mItemEnable || (item.getCategoryType() != Def.TYPE_FILE && !item.isInZipFile())) {
	                    continue;
	                }
	                
	                if (item.mOper == Def.OPERATION_NONE) {
	                    item.checked = isChecked;
	                }
	            }
	            getCurrentListView().invalidateViews();
				mMultiSelectController.updateMultiSelectTitleBar();
				mMultiSelectController.dismissTitleOptionItem();
				setConvertPDFVisible();
		    }
		};
		
		// Delete cancel unchecks every row, interrupts a running delete thread and closes the
		// waiting dialog.
		mOnDeleteCancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (FileInfo item : mAdapterFileList) {
	                item.checked = false;
	            }
				
				if (mDeleteThread != null) { 
					mDeleteThread.interrupt();
					mDeleteThread = null;
				}
				
				dismissWaitingDialog();
			}
		};
		
		// Delete confirm collects the checked rows and clears every flag. Only a single checked
		// row is deleted, and it is disabled while the worker runs. Any other count is just
		// logged.
		mOnDeleteConfirmClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileInfo item = null;
	            if (mAdapterFileList == null) {
	                return;
	            }
	            
				ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
				for (FileInfo fileInfo : mAdapterFileList) {
	                if (fileInfo.checked) {
	                    fileList.add(fileInfo);
	                }
	                fileInfo.checked = false;
	            }
				
				int count = fileList.size();
				if (count == 1) {
					item = fileList.get(0);
					item.mItemEnable = false;
					showWaitingDialog(mFragActivity.getString(R.string.deleting));
					
					// A folder is deleted as a directory and file types as files. Anything else
					// goes straight to the completion listener as a failure.
					if (item.getType() == Def.TYPE_FOLDER) {
						// deleteDirectory and deleteFile return the worker thread and report to
						// mDeleteListener when done.
						mDeleteThread = mDataManager.deleteDirectory(item, mDeleteListener);
						
					} else if (Utils.isTypeFile(item)) {
						mDeleteThread = mDataManager.deleteFile(item, mDeleteListener);
						
					} else {
						// A row that is neither a folder nor a file fails at once through
						// mMoveListener, which also closes the waiting dialog just opened.
						mMoveListener.onComplete(item, 0, false, 0);
					}
					
					final FileInfo itemInfo = item;
	                ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
	                reportEvent.sendEvent("delete_remote", new HashMap<String, String>() {{
	                    put("pathOrig", itemInfo.getPath());  // file full path
	                    put("targetDeviceId",  String.valueOf(itemInfo.getDriveId()));	// source device driver id
	                }});					
					
				} else {
					L.v(TAG, "Select item counts error, count:" + count);
				}
			}
		};
	    
		// Rename confirm. The new name is checked against the display names of every row,
		// including the row being renamed, so keeping the same name counts as a conflict.
		mOnRenameConfirmClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isNameConflict = false;
	            if (mAdapterFileList == null) {
	                return;
	            }

				ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
				for (FileInfo fileInfo : mAdapterFileList) {
	                if (fileInfo.checked) {
	                    fileList.add(fileInfo);
	                }
	                fileInfo.checked = false;
	            }
				
				if (fileList.size() == 1) {
					FileInfo item = fileList.get(0);
					if (mRenameDialog != null) {
						String newName = ((InputTextDialog) mRenameDialog).getEditText();
						for (FileInfo fInfo : mAdapterFileList) {
							if (newName.equals(fInfo.getDisplayName())) {
								isNameConflict = true;
	                            break;
	                        }
						}
						
						if (!isNameConflict) {
							item.checked = false;
							int fType =	item.getType();
						
							// A shortcut is located by its current directory plus its own name,
							// rather than by its target path.
							String fromDir = item.getPath();
							if (item.isShortCut()) {
	                            fromDir = item.mCurrentDir + "/" + item.getName();
							}
							String action_event = null;
							// destPath starts as the result of Utils.getDirFromPath without its
							// first character. A folder's new name is appended directly, and a
							// file's after a slash.
							String destPath = Utils.getDirFromPath(fromDir).substring(1);
							if(fType == Def.TYPE_FOLDER){
	                            destPath = destPath + newName;
	                            mMoveThread = mDataManager.renameDirectory(item, destPath, mMoveListener);
	                            action_event = "rename_directory_remote";
	                            
							} else if(Utils.isTypeFile(item)){
							    destPath = destPath + "/" + newName;
								mMoveThread = mDataManager.renameFile(item, destPath, mMoveListener);
								action_event = "rename_file_remote";
								
							} else{
								mMoveListener.onComplete(item, 0, false, 0);
							}
							String fileExtension = null;
							if (action_event != null) {
							    if (Utils.isTypeFile(item)) {
		                            fileExtension = Utils.getFileExtension(item.getPath());
		                        }
		
		                        final String finalDestPath = destPath;
		                        final String fileFormat = fileExtension;
		                        final FileInfo itemInfo = item;
		                        ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
		                        reportEvent.sendEvent(action_event, new HashMap<String, String>() {{
		                            put("pathOrig", itemInfo.getPath());  // file full path
		                            put("pathDest", finalDestPath); // destination file path
		                            put("fileFormat", fileFormat); // file extension, like "JPG", "mkv", ...
		                            put("targetDeviceId",  String.valueOf(itemInfo.getDriveId()));	// source device driver id
		                        }});
							}

							// The list is queried here at once and again by mMoveListener after
							// the worker reports; mMoveListener also closes the waiting dialog
							// shown below.
							startQuery(true);	// Update file list after rename completed
							if (mRenameDialog != null && mRenameDialog.isShowing()) {
			                    mRenameDialog.dismiss();
			                    mRenameDialog = null;
			                }
							showWaitingDialog(mFragActivity.getString(R.string.processing));
							
						} else {
						    // Dismiss name input dialog and show name conflict dialog
							if (mRenameDialog != null && mRenameDialog.isShowing()) {
			                    mRenameDialog.dismiss();
			                    mRenameDialog = null;
			                }
						    
							// On a conflict the row is checked again, so
							// mOnRenameAgainClickListener can find it and reopen the input.
							item.checked = true;
							mRenameDialog = Utils.showQuestionDialog(
					                mFragActivity, null,
					                mFragActivity.getString(R.string.local_rename_conflict_message),
					                mOnRenameCancelClickListener,
	                                mOnRenameAgainClickListener);
						}
					}
				}
			}
		};
		
		mOnRenameCancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (FileInfo item : mAdapterFileList) {
	                item.checked = false;
	            }
				
				if (mRenameDialog != null) {
					mRenameDialog.dismiss();
					mRenameDialog = null;
				}
			}
		};
		
		// Rename again. It finds the index of the first checked row that is not inside a zip and
		// replays the rename button for it. If no row is checked, pos ends equal to the list size
		// and nothing reopens.
		mOnRenameAgainClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (mAdapterFileList == null) {
	                return;
	            }

				ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
				int pos = 0;
				for (FileInfo fileInfo : mAdapterFileList) {
	                if (fileInfo.isInZipFile()) {
	                    pos++;
	                    continue;
	                }
	                if (fileInfo.checked) {
	                    fileList.add(fileInfo);
	                    break;
	                }
	                pos++;
	            }
				
				if(mRenameDialog != null && mRenameDialog.isShowing()){
					mRenameDialog.dismiss();
					mRenameDialog = null;
				}
				
				if(pos < mAdapterFileList.size()){
					mOnToolBarClick.onClick(null, R.drawable.ic_edit, pos);
				}
				
			}
		};

		// No row shows the new-feature tip in this fragment.
		mINewFeatureTip = new RemoteFilesListAdapter.INewFeatureTip() {		
			@Override
			public boolean isShow(FileInfo item) {
				return false;
			}
		};
    }
	
	/**
	 * Uses mFragActivity, which onAttach has set by now. Both adapters wrap the same
	 * mAdapterFileList. Only the list adapter gets the cancel, exclamation and popup buttons, so
	 * those listeners fire only in list layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mQueryDataListener = new QueryDataListener();
		mAdapterFileList = new ArrayList<FileInfo>();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mFragActivity);
		
		mToolBarController = new ToolBarController(mFragActivity);

		mListLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, Def.ADAPTER_LAYOUT_TYPE_LIST, mToolBarController, Def.ADAPTER_REMOTE_FILES_FRAG, mINewFeatureTip);
		mListLayoutAdapter.setEnableCancel(true, mCancelClickListener);
		mListLayoutAdapter.setEnableExclamation(true, mExclamationClickListener);
		mListLayoutAdapter.setEnablePopup(true, mPopupClickListener);
		
		mGridLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, Def.ADAPTER_LAYOUT_TYPE_GRID, mToolBarController, Def.ADAPTER_REMOTE_FILES_FRAG, mINewFeatureTip);
		mDirAdapterList = new ArrayList<FileInfo>();
		mDirGalleryAdapter = new DirGalleryAdapter(mFragActivity, mDirAdapterList);
		mDownloadingFileList = new ArrayList<FileInfo>();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.i("RemoteFilesFrag", "onAttach");
		super.onAttach(activity);
		// The activity must be a MainActivity. The data manager, layout type, action bar handler,
		// pull-to-refresh attacher and network state all come from it.
		mFragActivity = (MainActivity) activity;
		mDataManager = mFragActivity.getRemoteDataManager();
		mAdapterType = mFragActivity.getAdapterType();
		mActionBarHandler = mFragActivity.getActionBarHandler();
		// The multi-select controller is built once and kept across re-attachment; only its action
		// bar handler is set again.
		if (mMultiSelectController == null) {
			mMultiSelectController = new MultiSelectController(mFragActivity, mLeaveMultiSelectListener, mMultiSelectTitleMenuListener);
		}
		mMultiSelectController.setActionBarHandler(mActionBarHandler);
		mPullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();
		mIsNetworkConnected = mFragActivity.getNetworkState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.remote_files_frag, container, false);
		// Receivers are registered here and unregistered in onDestroyView. The null checks inside
		// make a second registration do nothing.
		registerDownloadActionReceiver();
		registerAddToZipReceiver();
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mGridViewItemSize = getResources().getDimensionPixelSize(R.dimen.gridview_item_size);
		mGridViewDeviceSize = getResources().getDimensionPixelSize(R.dimen.gridview_device_size);
		mGridViewItemSpacing = getResources().getDimensionPixelSize(R.dimen.gridview_item_spacing);
		
		// Stored in a static field of Utils, so the value is shared with everything else that
		// reads that field.
		Utils.sNewFeatureTipUpload = mSharedPreferences.getBoolean("PREFERENCE_SHOW_TIPS_UPLOAD", false);

		mListView = (ListView) mRootView.findViewById(R.id.listView);
		mListView.setAdapter(mListLayoutAdapter);
		mListView.setOnItemClickListener(mListOnItemClickListener);
		mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
		
		mGridView = (GridView) mRootView.findViewById(R.id.gridView);
		mGridView.setAdapter(mGridLayoutAdapter);
		mGridView.setOnItemClickListener(mListOnItemClickListener);
		mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
		// Column count and width are recomputed on every layout pass of the grid, so width changes
		// such as rotation are picked up.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				setGridViewItemSize();
			}
		});
		
		mDirGallery = (DirGallery) mRootView.findViewById(R.id.dir_gallery);
		mDirGallery.setAdapter(mDirGalleryAdapter);
		mDirGallery.setOnItemClickListener(mGalleryOnItemClickListener);
		
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// After a configuration change the popup is closed. It is reopened by replaying
				// mLastActionId on the toolbar only if the row with the open toolbar is still in
				// the visible range.
				if (mRootView != null && mPopupRedraw){
					mPopupRedraw = false;
					int firstPos = mListView.getFirstVisiblePosition();
					int lastPos = mListView.getLastVisiblePosition();
					mActionWindow.dismiss();
					if (mToolBarPos > lastPos ||  mToolBarPos < firstPos){
						return;
					}
	   				mToolBarController.clickToolBarItem(mLastActionId);
				}
			}
		});
				
		// The no-source and no-sdcard views come from the activity's layout; the no-item and
		// refresh views come from the fragment's.
		mNoSourceDevice = mFragActivity.findViewById(R.id.no_source_device);
		mNoSourceTitle = (TextView) mNoSourceDevice.findViewById(R.id.no_source_title);
		mNoSdcard = mFragActivity.findViewById(R.id.no_sdcard);
		mNoItem = mRootView.findViewById(R.id.no_item);
		mNoItemText = (TextView) mRootView.findViewById(R.id.no_item_text);
		mRefreshInfo  = mRootView.findViewById(R.id.refresh_info);
		// setupUI sets list or grid visibility from mAdapterType before pull-to-refresh is
		// attached to both views.
		setupUI();
		addPullToRefreshView();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Missing external storage shows the no-sdcard view, which also makes startQuery return
		// without querying.
		if (!Sys.isExternalStorageAvailable()){
			enableNoSdcard(true);
		}

		// Toolbar state is reset on every start, and the items are created the first time.
		// clearToolBar uses mListView, which onActivityCreated has set.
		clearToolBar();
		initToolBarItems();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("RemoteFilesFrag", "onDestroy");
		// A download dialog still showing is cancelled at the service, not only closed.
		if (mDownloadDialog != null && mDownloadDialog.isShowing()){
			cancelProgressDialog(true);
		}

		if (mNoDeviceDialog != null && mNoDeviceDialog.isShowing()){
			mNoDeviceDialog.dismiss();
			mNoDeviceDialog = null;
		}

		if (mNoNetworkDialog != null && mNoNetworkDialog.isShowing()) {
			mNoNetworkDialog.dismiss();
			mNoNetworkDialog = null;
		}

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		if (mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		dismissProgressIconDialog();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterDownloadActionReceiver();
		unregisterAddToZipReceiver();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a popup opened from a toolbar action, with mLastActionId set, is marked for
		// rebuilding.
		if (mLastActionId > 0 && mActionWindow != null && mActionWindow.isShowing()) {
			mPopupRedraw = true;
		}
		mDirRedraw = true;
	}

	/**
	 * Returns false only for result codes not listed here. Every handled code, including UNKNOWN,
	 * returns true, even when UNKNOWN comes with a non-empty list.
	 */
	private boolean checkQueryError(int contentResult, ArrayList<FileInfo> fileList) {
		boolean hasError = true;
		
		// The refresh hint is hidden first and shown again only for an empty result with
		// RESPONSE_CONTENT_UNKNOWN.
		enableRefreshInfo(false);
		
		if (contentResult == Def.RESPONSE_CONTENT_ACCESS_DISABLE){
			mFragActivity.onDeviceError();
		} else if (contentResult == Def.RESPONSE_CONTENT_UNKNOWN) {
			if(fileList == null || fileList.size() <= 0){
				enableRefreshInfo(true);
				// An empty unknown result opens the drawer unless the current device's
				// mDeviceStatus is 2.
				if (mDataManager.getCurrentDevice().mDeviceStatus != 2){
					mFragActivity.openDrawer();
				}
			}
		} else if (contentResult == Def.RESPONSE_CONTENT_READ_ZIP_FAILED && mFragActivity.isInZIP()){
			String error = mDataManager.getErrorMessage();
			if (error != null && error.length() > 0){
				ArrayList<FileInfo> dirList = mDataManager.getDirPathList();
				// The failed zip is left by querying the second-to-last path entry. For a path
				// [root, device, folder, a.zip] that is folder. A path with one entry stays where
				// it is.
				if (dirList.size() > 1){
					FileInfo file = dirList.get(dirList.size() - 2);
					startQuery(file, true);
				}
				
				// The error is shown only if the mDialog slot is free, so a dialog already open is
				// not replaced.
				if (mDialog == null){
					mDialog = Utils.showErrorDialog(mFragActivity, R.string.browse_failed_file_title, error, mCloseDialogClickListener);
				}
			}
		} else if (contentResult == Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR && mFragActivity.isInZIP()){
			// The data manager steps back out of the zip before the password prompt. This prompt
			// passes true as its last argument, where the first prompt from browseFileItem passes
			// false.
			mDataManager.backToPreviousDir();
			mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mBrowsePasswordZipListener, mCloseDialogClickListener, true);
		} else if (contentResult == Def.RESPONSE_CONTENT_NOT_FOUND||
				   contentResult == Def.RESPONSE_CONTENT_HIDDEN || 
				   contentResult == Def.RESPONSE_CONTENT_SHORTCUT_ERROR){
			enableBackgroundErrorMessage(true, R.string.folder_not_exist);
		}else {
			hasError = false;
		}
		return hasError;
	}

	private void initToolBarItems() {
		if (mToolBarController != null){
			// Called on every onStart. The action list is emptied and the click listener set
			// again, while the items themselves are created only once. Each item's id is its
			// drawable id, the value mOnToolBarClick switches on; some items also carry a label
			// string as their tag.
			mToolBarController.removeAllActionItem();
			mToolBarController.setOnClickListener(mOnToolBarClick);
			Resources resource = mFragActivity.getResources();			
			if (mToolBarItemShareLink == null){			
				int idShare = R.drawable.ic_sharelink_n;
				mToolBarItemShareLink = new ToolBarItem(resource.getDrawable(idShare));
				mToolBarItemShareLink.setId(idShare);
				mToolBarItemShareLink.setTag(mFragActivity.getString(R.string.menu_text_shareto));
			}
			
			if (mToolBarItemShare == null){
				int idShare = R.drawable.ic_share_n;
				mToolBarItemShare = new ToolBarItem(resource.getDrawable(idShare));
				mToolBarItemShare.setId(idShare);
			}
			
			if (mToolBarItemDownload == null){
				int idDownload = R.drawable.ic_download_n;
				mToolBarItemDownload = new ToolBarItem(resource.getDrawable(idDownload));
				mToolBarItemDownload.setId(idDownload);
			}
			
			if (mToolBarItemZip == null){
				int idZip = R.drawable.ic_add_to_zip_n;
				mToolBarItemZip = new ToolBarItem(resource.getDrawable(idZip));
				mToolBarItemZip.setId(idZip);
				mToolBarItemZip.setTag(mFragActivity.getString(R.string.add_to_zip));
			}
			
			if (mToolBarItemViewAsPdf == null) {
				int idViewAsPdf = R.drawable.ic_add_to_pdf_n;
				mToolBarItemViewAsPdf = new ToolBarItem(resource.getDrawable(idViewAsPdf));
				mToolBarItemViewAsPdf.setId(idViewAsPdf);
			}
			
			if (mToolBarItemRetry == null){
				int idRetry = R.drawable.ic_retry;
				mToolBarItemRetry = new ToolBarItem(resource.getDrawable(idRetry));
				mToolBarItemRetry.setId(idRetry);
			}
			
			if (mToolBarItemOriginal == null){
				int idOriginal = R.drawable.ic_download_original;
				mToolBarItemOriginal = new ToolBarItem(resource.getDrawable(idOriginal));
				mToolBarItemOriginal.setId(idOriginal);
				mToolBarItemOriginal.setTag(mFragActivity.getString(R.string.download_original));
			}
			
			if (mToolBarItemCancel == null){
				int idCancel = R.drawable.ic_cancel;
				mToolBarItemCancel = new ToolBarItem(resource.getDrawable(idCancel));
				mToolBarItemCancel.setId(idCancel);
				mToolBarItemCancel.setTag(mFragActivity.getString(R.string.download_file_cancel));
			}
			
			if (mToolBarItemMore == null){
				int idMore = R.drawable.ic_menu_t;
				mToolBarItemMore = new ToolBarItem(resource.getDrawable(idMore));
				mToolBarItemMore.setId(idMore);
			}
			
			if (mToolBarItemDelete == null){
				int idDelete = R.drawable.ic_delete;
				mToolBarItemDelete = new ToolBarItem(resource.getDrawable(idDelete));
				mToolBarItemDelete.setId(idDelete);
				mToolBarItemDelete.setTag(mFragActivity.getString(R.string.menu_text_delete));
			}
			
			if (mToolBarItemRename == null) {
				int idRename = R.drawable.ic_edit;
				mToolBarItemRename = new ToolBarItem(resource.getDrawable(idRename));
				mToolBarItemRename.setId(idRename);
				mToolBarItemRename.setTag(mFragActivity.getString(R.string.rename));
			}
			
			if (mToolBarItemMove == null) {
				int idMove = R.drawable.ic_move;
				mToolBarItemMove = new ToolBarItem(resource.getDrawable(idMove));
				mToolBarItemMove.setId(idMove);
				mToolBarItemMove.setTag(mFragActivity.getString(R.string.move));
			}			
		}
	}
	
	/**
	 * Refreshes the current folder, or the root when none is set. The no-source view is hidden
	 * first. A visible no-sdcard view or an unbound service stops the query, and multi-select is
	 * left so the handler does not drop the result.
	 */
	public void startQuery(boolean force) {
		enableNoSourceDevice(false);
		if (mNoSdcard != null && mNoSdcard.getVisibility() == View.VISIBLE){
			return;
		}
		
		if (!mFragActivity.isBindCCDServiceReady()){
			L.v("RemoteFilesFrag", "BindCCDService is not ready");
			return ;
		}
        
		if (mMultiSelectController.isMultiSelectMode()) {
			leaveMultiSelectMode();
		}
		
        setProgressbar(true);
		if(mDataManager.getCurrentDirItem() == null){
			// With no current directory, the query starts at the root. The sort order comes from
			// preferences and defaults to SORTING_TYPE_DEFAULT_VALUE.
			mDataManager.queryFileList(mDataManager.getRootFileItem(),
					   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE),
					   mQueryDataListener, force);
		}else{
			// When the folder is empty, force a refresh.
			if (mDataManager.getCurrentDirItem().getType() == Def.TYPE_DEVICE_ROOT && mAdapterFileList.size() == 0){
				force = true;
			}
			mDataManager.queryFileList(mDataManager.getCurrentDirItem(),
 					   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE),
 					   mQueryDataListener, force);
		}
	}
	
	/**
	 * Queries the given folder with force off, optionally clearing the shown rows first. A null
	 * file falls back to startQuery(false), which refreshes the current folder.
	 */
	public void startQuery(FileInfo file, boolean isClearCachedData) {
		if (mMultiSelectController.isMultiSelectMode()) {
			leaveMultiSelectMode();
		}
		enableNoSourceDevice(false);
		if (isClearCachedData){
			mAdapterFileList.clear();
			getCurrentAdapter().notifyDataSetChanged();
		}
		
		if (file != null){
			setProgressbar(true);
			mDataManager.queryFileList(file, 
									   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE),
	 								   mQueryDataListener, false);
		}else {
			startQuery(false);
		}
	}

	/**
	 * Re-queries the current folder with the saved sort order, and the query handler then replaces
	 * the rows. An empty list is left alone.
	 */
	public void changeSortingList(){
		if (mAdapterFileList.size() > 0){
			setFirstVisiblePosition();
			getCurrentAdapter().notifyDataSetChanged();
			setProgressbar(true);
			mDataManager.queryFileList(mDataManager.getCurrentDirItem(), 
					   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE),
					   mQueryDataListener, false);
		}
	}

	/**
	 * Switches between list and grid. Separators are rechecked first because only the list layout
	 * keeps them.
	 */
	public void changeAdapterListType(int type){
		mAdapterType = type;
		checkSeparator();
		setupUI();
		getCurrentAdapter().notifyDataSetChanged();
	}

    /**
     * Back key. An open row toolbar is closed first. Outside multi-select the fragment goes up one
     * folder; in multi-select the selection is left.
     */
    public void onBackPressed() {
        if (mToolBarController.getToolBarPos() >= 0) {
            mToolBarController.closeToolBar(mListView);
        } else if (!mMultiSelectController.isMultiSelectMode()) {
            ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();

            final int checkSize = 2;
            // With more than two path entries, the second-to-last is browsed, so [root, device,
            // folder] goes to device. With two or fewer, the rows are cleared and, if the path
            // list exists, the activity is told to close this fragment.
            if (dirPathList != null && dirPathList.size() > checkSize) {
                FileInfo fileInfo = dirPathList.get(dirPathList.size() - 2);
                if (null != fileInfo) {
                    final String origPath = mDataManager.getCurrentDirPath();
                    final String destPath = fileInfo.getPath();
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
        // change only when that entry is a device and belongs to driveId, but the adapter is
        // refreshed either way.
        synchronized (mAdapterFileList) {
            int devState = Utils.getDeviceConnectionState(driveId);

            ArrayList<FileInfo> pathList = mDataManager.getDirPathList();
            final int checkSize = 1;
            if (pathList != null && pathList.size() > checkSize) {
                FileInfo fileInfo = pathList.get(1);
                if (fileInfo.getCategoryType() == Def.TYPE_DEVICE_ROOT && fileInfo.getDriveId() == driveId) {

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

    /**
     * Same walk as updateDeviceStatus, with the state fixed at 1; setFileListAvailable uses 2
     * instead.
     */
    public void setFileListUnavailable(long driveId) {
        synchronized (mAdapterFileList) {
            int devState = 1;
    
            ArrayList<FileInfo> pathList = mDataManager.getDirPathList();
            final int checkSize = 1;
            if (pathList != null && pathList.size() > checkSize) {
                FileInfo fileInfo = pathList.get(1);
                if (fileInfo.getCategoryType() == Def.TYPE_DEVICE_ROOT && fileInfo.getDriveId() == driveId) {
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

    /**
     * Counterpart of setFileListUnavailable that sets state 2 on the same entries and redraws.
     */
    public void setFileListAvailable(long driveId) {
        synchronized (mAdapterFileList) {
            int devState = 2;
    
            ArrayList<FileInfo> pathList = mDataManager.getDirPathList();
            final int checkSize = 1;
            if (pathList != null && pathList.size() > checkSize) {
                FileInfo fileInfo = pathList.get(1);
                if (fileInfo.getCategoryType() == Def.TYPE_DEVICE_ROOT && fileInfo.getDriveId() == driveId) {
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

    
    /**
     * Acts only when the state really changes. On disconnect every row gets status 1; on reconnect
     * each row takes its own drive's state from Utils. Losing the network also cancels a
     * foreground download and leaves multi-select.
     */
    public void onNetworkStateChanged(boolean connected) {
        Log.i("RemoteFilesFrag", "network changed, original state : " + mIsNetworkConnected + ", current state : " + connected);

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

    /**
     * Empties the rows, then reapplies list or grid visibility and the title.
     */
    public void clearAdapterList() {
        if (mAdapterFileList != null) {
            mAdapterFileList.clear();
            getCurrentAdapter().notifyDataSetChanged();
            setupUI();
        }
    }

    /**
     * Replaces all rows. The no-source view changes only on a transition: it is shown when a
     * non-empty list becomes empty and hidden when an empty one fills.
     */
    public void updateAdapterList(ArrayList<FileInfo> fileList) {
        if (mAdapterFileList != null && fileList != null) {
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

    /**
     * Unlike the network-loss path, this cancel passes hideErrorDialog false.
     */
    public void onDeviceError() {
        // dismiss download alert
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            cancelProgressDialog(false);
        }
    }

    /**
     * Only intents about the primary external storage path count, and only MEDIA_SCANNER_FINISHED
     * has an effect: it hides the no-sdcard view.
     */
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

        if (intentPath != null && sdcardPath != null && intentPath.equals(sdcardPath)) {
            if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                enableNoSdcard(false);
            }
        }
    }

    /**
     * Opens files through another app. The PDF and zip variants need premium, and an open chooser
     * or download dialog blocks a new open. Only the first file's path and MIME type (PDF when
     * converting) are used to find apps. No match offers to save the file, one match is used at
     * once, and more than one shows a chooser.
     */
    public void onListItemOpenPressed(ArrayList<FileInfo> list, boolean convertPDF, boolean zipFile) {
        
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
        String mimeType = "application/pdf";
        if (!convertPDF) {
            mimeType = Utils.getFileMimeType(path[0]);
        }
        sendIntent.setDataAndType(uri, mimeType);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        ArrayList<ResolveInfo> appList = Utils.querySendIntentActivities(mFragActivity, path, sendIntent);
        if (appList == null || appList.size() == 0) {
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
            for (ResolveInfo info : appList) {
                ListDialog.ListDialogItem item = new ListDialog.ListDialogItem();
                item.text = info.loadLabel(manager);
                item.icon = info.loadIcon(manager);
                itemList.add(item);
                mExportingAppInfoList.add(info);
            }
        }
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
    
    /**
     * Share entry point. The click event is sent before the premium check. The checked rows are
     * then collected, which also clears their flags. The share chooser is shown even when no app
     * matched, with an empty list.
     */
    public void onSharePressed(boolean convertPDF, boolean zipFile) {
    	String cname = null;
    	if (convertPDF) {
    		cname = "click_share_as_pdf";
    	} else if(zipFile) {
    		cname = "click_share_as_zip";
    	}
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

        // path has one slot per collected file. size equals mDownloadingFileList.size() because
        // selectToDownloadList has just refilled that list.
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

        mListDialog = new ListDialog(mFragActivity);
        mListDialog.setTitle(R.string.share_file_title);
        mListDialog.setItemList(itemList);
        mListDialog.setOnItemClickListener(mShareAppOnItemClickListener);
        mListDialog.show();
    }
    
    /**
     * Export folder picked through the activity's export picker. Each file gets the path and a
     * paused status. Encrypted zip members ask for a password unless the files are being zipped,
     * and the download then runs in background mode.
     */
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
            // stands for the zip being produced. mOper still differs per mode: none for zip, PDF
            // download for PDF, download otherwise.
            if (mZipFileInZip) {
                if (i == 0) {
                    fakeFileInfo = info;
                }
                info.mOper = Def.OPERATION_NONE;
            } else {
                if (mConvertPdf) {
                    info.mOper = Def.OPERATION_DOWNLOAD_PDF;
                } else {
                    info.mOper = Def.OPERATION_DOWNLOAD;
                }
            }
            // Every file gets the target path and operation status STATUS_PAUSED before the
            // download or password prompt.
            info.mOperStatus = Def.STATUS_PAUSED;

            if (info.isInZipFile()) {
                if (info.mZipEncryption) {
                    showPrompt = true;
                }
            }
        }

        if (showPrompt && !mZipFileInZip) {
            mPasswordZipfiles = mDownloadingFileList;
            mDownloadPath = path;
            mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mDownloadPasswordZipListener,
                    mCloseDialogClickListener, zipFileIncluded);
        } else {
            // fakeFileInfo is non-null only in zip mode, where downloadProcessedFile builds a
            // placeholder row from it.
            downloadProcessedFile(fakeFileInfo, false, path, null);
        }

        String cname = "download";
        if (mConvertPdf) {
            cname = "download_as_pdf";
        } else if (mZipFileInZip) {
        	cname = "download_as_zip";
        }
        	
        AnalyticsUtil.getInstance().sendEvent(cname, "", 0);
        
        
    }

    /**
     * In zip mode, a placeholder row for the zip being produced is created from the first file. A
     * background export puts it at the top of the list so its progress shows there; a local share
     * keeps it in mForegroundFakeFileInfo instead. If no placeholder can be created, nothing is
     * downloaded.
     */
    private void downloadProcessedFile(FileInfo fakeFileInfo, boolean isSaveToLocal, String desPath,
            String zipPassword) {

        FileInfo info = null;
        mForegroundFakeFileInfo = null;
        if (mZipFileInZip) {
            if (fakeFileInfo != null) {
                info = mDataManager.createFackFileItem(fakeFileInfo, fakeFileInfo.mCurrentDir, Def.OPERATION_ZIP_FILE_IN_ZIP, desPath);
                if (info != null) {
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

        getCurrentListView().invalidateViews();
        downloadFiles(mDownloadingFileList, ACTION_EXPORT,
                isSaveToLocal, desPath, zipPassword, info);
    }

    /**
     * Download entry point. Premium gates the PDF and zip variants. On KitKat and later, a single
     * file or a zip is saved through the system document picker; anything else goes through the
     * activity's export picker.
     */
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
        if (size == 0) {
            return;
        }

        mIsShowShareOriginal = false;

        mConvertPdf = convertPDF;

        mZipFileInZip = zipFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((size == 1) || mZipFileInZip) {
                if (mDownloadingFileList != null) {
                    if (mDownloadingFileList.size() > 0) {
                        // The suggested name is Utils.getFileName(path) followed by '.pdf', '.zip'
                        // or the file's own extension.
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
    
    /**
     * Result of the document picker. The files are prepared as in onExportPathSelected, with the
     * content URI string used as the target path.
     */
    public void onSAFUriSelected(Uri uri) {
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

                    info.mOper = Def.OPERATION_NONE;
                } else {
                    if (mConvertPdf) {
                        info.mOper = Def.OPERATION_DOWNLOAD_PDF;
                    } else {
                        info.mOper = Def.OPERATION_DOWNLOAD;
                    }
                }

                info.mOperStatus = Def.STATUS_PAUSED;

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

	/**
	 * Add-to-zip entry point. The checked rows are collected and, if there are any, a name dialog
	 * opens. It is prefilled with the first file's name minus its extension, so 'notes.txt'
	 * becomes 'notes', with '.zip' shown after the input.
	 */
	public void onAddToZipPressed() {
		AnalyticsUtil.getInstance().sendEvent("click_add_to_zip", "", 0L);
		if(!mActionBarHandler.isPremiumPurchased()){
			return;
		}
		int success = selectToDownloadList();
		if (success != 0) {
			String filename = Utils.getNameFromPath(mDownloadingFileList.get(0).getDisplayName());
			if (filename != null) {
				String extension = Utils.getFileExtension(filename);
				if (!TextUtils.isEmpty(extension)) {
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
	 * Collects checked rows that are files or inside a zip, skipping rows being uploaded,
	 * downloaded or downloaded as PDF. Returns how many were taken; mDownloadingFileList is
	 * refilled on each call and the selection is cleared either way.
	 */
	private int selectToDownloadList() {
		int count = 0;
		if (mAdapterFileList != null) {
			mDownloadingFileList.clear();
			for (FileInfo info : mAdapterFileList) {
				if((info.getCategoryType() != Def.TYPE_FILE) && (!(info.isInZipFile())))
					continue;
				if (info.mOper == Def.OPERATION_DOWNLOAD || info.mOper == Def.OPERATION_DOWNLOAD_PDF
						|| info.mOper == Def.OPERATION_UPLOAD)
					continue;
				if (info.checked) {
					mDownloadingFileList.add(info);
					count++;
				}
			}

			// Leaving multi-select clears the flags too, so both branches end with no row checked.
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

		return count;
	}

	private void dismissProgressIconDialog() {
		if (mProgressIconDialog != null) {
			mProgressIconDialog.dismiss();
			mProgressIconDialog = null;
		}
	}

	/**
	 * Any open icon dialog is dismissed first, so the null check always passes and a new dialog is
	 * shown.
	 */
	public void showProgressIconDialog(View.OnClickListener clickListener, int titleId, String msg, boolean cancelable) {
		dismissProgressIconDialog();
		if (mProgressIconDialog == null) {
			mProgressIconDialog = Utils.showProgressIconDialog(mFragActivity, clickListener, titleId, msg, cancelable);
		}
	}

	/**
	 * Central navigation. The scroll position is saved on the folder being left, and the toolbar
	 * is cleared. With checkIOAC on, for anything but a device root, the device is checked through
	 * the activity. A state other than 2, or a row marked 1, stops here.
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

		// Device root items skip the connection check.
		boolean deviceChecked = checkIOAC && fileInfo.getType() != Def.TYPE_DEVICE_ROOT;
		if (deviceChecked) {
			FileInfo devInfo = getDeviceInfo(fileInfo);
			int deviceState = mFragActivity.checkIOAC(devInfo, 4, 0, fileInfo, mHandler);
			Log.i("RemoteFilesFrag", "browse device state with check IOAC : " + deviceState);
			if (deviceState != 2 || fileInfo.mDeviceStatus == 1) {
				return;
			}
		}

		if(isBrowsable(fileInfo)){
			// An encrypted zip inside a zip asks for its password first, and
			// mBrowsePasswordZipListener then runs the query.
			if (fileInfo.getType() == Def.TYPE_ZIP_IN_ZIP && fileInfo.mZipEncryption) {
				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				files.add(fileInfo);
				mPasswordZipfiles = files;
				mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mBrowsePasswordZipListener, mCloseDialogClickListener, false);
			} else {
				// The old rows are cleared before the query, so they are not shown under the new
				// folder.
				mAdapterFileList.clear();
				getCurrentAdapter().notifyDataSetChanged();
				setProgressbar(true);
				mDataManager.queryFileList(fileInfo, mSharedPreferences
						.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), 
						mQueryDataListener, false);
			}
			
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
			// Without a prior check, the connection state is read here. State 2 with a row not
			// marked 1 opens the row, a row marked 1 gets the device-offline toast, and anything
			// else is ignored.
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
	 * Plain folders are always browsable. Zips become browsable only with premium and only while
	 * isIotStorage is false.
	 */
	private boolean isBrowsable(FileInfo fileInfo){
		return mActionBarHandler.isPremiumPurchased()?( fileInfo.isBrowserable()||(fileInfo.isBrowserableZIP() && !mFragActivity.isIotStorage()) ) : fileInfo.isBrowserable();
	}

	/**
	 * Resets the breadcrumb to the single given entry.
	 */
	public void initDirMargin(FileInfo fileInfo) {
		mDirAdapterList.clear();
		mDirAdapterList.add(fileInfo);
		mDirGalleryAdapter.notifyDataSetChanged();
	}

	/**
	 * Makes the next query result refresh the list even if the data manager reports no change; the
	 * handler clears the flag.
	 */
	public void setContentChange(){
		mContentChange = true;
	}

	private void generateDirGalleryList() {
		if (mDirGallery.getVisibility() != View.VISIBLE)
			return;

		ArrayList<FileInfo> dirList = mDataManager.getDirPathList();

		int size = dirList.size();
		// Rebuilds only when the path length differs from the last rebuild. While the breadcrumb
		// is hidden it returns earlier, without updating the stored length.
		if (mDirAdapterSize == size)
			return;

		mDirAdapterSize = size;
		if (dirList != null && size > 0) {
			mDirAdapterList.clear();
			FileInfo fi;
			for (int i = 0; i < size; i++) {
				fi = dirList.get(i);
				// Device root entries are left out of the breadcrumb.
				if (fi.getType() != Def.TYPE_DEVICE_ROOT)
					mDirAdapterList.add(fi);
			}

			mDirGalleryAdapter.notifyDataSetChanged();
			mDirGallery.alignToRight();
		}
	}

	/**
	 * At the top level a device item is itself the device; deeper in, the second entry of the
	 * path list is used if it is a device. Returns null otherwise.
	 */
	private FileInfo getDeviceInfo(FileInfo fileInfo) {
		FileInfo devInfo = null;
		if (mDataManager.getCurrentDirType() == Def.TYPE_DEVICE_ROOT
				&& fileInfo.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
			devInfo = fileInfo;
		} else {
			ArrayList<FileInfo> dirList = mDataManager.getDirPathList();
			if (dirList != null && dirList.size() > 1) {
				FileInfo info = dirList.get(1);
				if (info.getCategoryType() == Def.TYPE_DEVICE_ROOT)
					devInfo = info;
			}
		}

		return devInfo;
	}

	/**
	 * A zip-in-zip download (OPERATION_ZIP_FILE_IN_ZIP) is cancelled by its drive, request and
	 * DB ids; anything else sends a foreground-mode cancel with no ids. The download dialog and
	 * its title are cleared afterwards.
	 */
	private void cancelProgressDialog(boolean hideErrorDialog) {
		Log.e("RemoteFilesFrag", "cancel download");
		if (mZipFileInZip && mForegroundFakeFileInfo != null && mForegroundFakeFileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP) {
			if (mForegroundFakeFileInfo != null) {
				Intent intent = new Intent(mFragActivity, DownloadService.class);
				intent.setAction("com.galdador.remotefiles.downloadservice");
				intent.putExtra("EXTRA_ACTION", DownloadService.ACTION_CANCEL_DOWNLOAD);
				intent.putExtra("EXTRA_DRIVE_ID", mForegroundFakeFileInfo.mDriveId);
				intent.putExtra("EXTRA_REQUEST_ID", mForegroundFakeFileInfo.mRequestId);
				intent.putExtra("EXTRA_DOWNLOAD_DB_ID", mForegroundFakeFileInfo.mDBId);
				intent.putExtra("EXTRA_ZIP_FILE_IN_ZIP", true);
				mFragActivity.startService(intent);
			}
		} else {
			Intent intent = new Intent(mFragActivity, DownloadService.class);
			intent.setAction("com.galdador.remotefiles.downloadservice");
			intent.putExtra("EXTRA_ACTION", DownloadService.ACTION_CANCEL_DOWNLOAD);			
			intent.putExtra("EXTRA_MODE", DownloadService.MODE_FOREGROUND);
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

	/**
	 * Resets the buttons' enable state only while a row's toolbar is open.
	 */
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

	/**
	 * Each string resource id doubles as the item's id, which mQuickItemClickListener switches on.
	 * The row position travels with the window.
	 */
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
	 * pos must be the index of fileInfo in mAdapterFileList. Add-to-zip and zip-in-zip rows are
	 * removed; other downloads are reset to OPERATION_NONE and STATUS_UNKNOWN, and removed only
	 * when a fake zip entry, otherwise redrawn in place.
	 */
	private void cancelAction(FileInfo fileInfo, int pos) {
		if (fileInfo.mOper == Def.OPERATION_ADD_TO_ZIP) {
			mAdapterFileList.remove(pos);
			Intent intent = new Intent(mFragActivity, AddToZipService.class);
			intent.setAction("com.galdador.remotefiles.addtozipservice");
			intent.putExtra("EXTRA_ACTION", AddToZipService.ACTION_CANCEL_ADD_TO_ZIP);
			intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
			intent.putExtra("EXTRA_REQUEST_ID", fileInfo.mRequestId);
			mFragActivity.startService(intent);
			mListView.invalidateViews();
			Log.i("RemoteFilesFrag", "cancel add to zip, file name : "
					+ fileInfo.getDisplayName()
					+ ", dbID : " + fileInfo.mDBId);
		} else if (fileInfo.mOper == Def.OPERATION_ZIP_FILE_IN_ZIP) {
			fileInfo.mOper = Def.OPERATION_NONE;
			fileInfo.mOperStatus = Def.STATUS_UNKNOWN;

			Intent intent = new Intent(mFragActivity, DownloadService.class);
			intent.setAction("com.galdador.remotefiles.downloadservice");
			intent.putExtra("EXTRA_ACTION", DownloadService.ACTION_CANCEL_DOWNLOAD);
			intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
			intent.putExtra("EXTRA_REQUEST_ID", fileInfo.mRequestId);
			intent.putExtra("EXTRA_DOWNLOAD_DB_ID", fileInfo.mDBId);
			intent.putExtra("EXTRA_ZIP_FILE_IN_ZIP", true);
			mFragActivity.startService(intent);

			mAdapterFileList.remove(pos);
			mListView.invalidateViews();
		} else {
			fileInfo.mOper = Def.OPERATION_NONE;
			fileInfo.mOperStatus = Def.STATUS_UNKNOWN;

			Intent intent = new Intent(mFragActivity, DownloadService.class);
			intent.setAction("com.galdador.remotefiles.downloadservice");
			intent.putExtra("EXTRA_ACTION", DownloadService.ACTION_CANCEL_DOWNLOAD);
			intent.putExtra("EXTRA_DRIVE_ID", fileInfo.mDriveId);
			intent.putExtra("EXTRA_DOWNLOAD_DB_ID", fileInfo.mDBId);
			mFragActivity.startService(intent);
			
			if (fileInfo.getType() == Def.TYPE_FAKE_FILE_IN_ZIP) {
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
	 * Copies the file into the default external save folder on a worker thread, then posts
	 * MESSAGE_SAVE_TO_SDCARD_COMPLETE to mHandler with arg1 as the result (0 failed, NORMAL copied,
	 * NO_SPACE not enough space) and obj as the destination folder.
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
						// The copy needs more free space than the source length; equal space
						// counts as not enough.
						if (size <= srcFile.length())
							result = Def.RESPONSE_CONTENT_NO_SPACE;
						else if (srcFile != null) {
							String fileName = fileInfo.getDisplayName();
							if (fileInfo.getType() == Def.TYPE_FILE_SHORTCUT) {
								fileName = fileInfo.mTargetName;
							}
							if (fileName != null) {
								fileName = new File(fileName).getName();
							}
							File folder = new File(destPath);
							File destFile = new File(destPath + "/" + fileName);
							if (folder != null && destFile != null) {
								if (!folder.exists())
									folder.mkdirs();

								String tempName = fileName;
								// A name clash adds a counter before the extension, so 'a.txt'
								// becomes 'a (2).txt', then 'a (3).txt'. A dot at the start or end
								// is not an extension, so '.cfg' becomes '.cfg (2)'.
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
								int count = 2;
								while (destFile.exists()) {
									destFile = new File(destPath + "/" + header
											+ " (" + count + ")" + suffix);
									count++;
								}

								FileInputStream is = null;
								FileOutputStream os = null;
								try {
									is = new FileInputStream(srcFile);
									os = new FileOutputStream(destFile);
									byte[] buf = new byte[Def.COPY_BUFFER_SIZE];
									int n;
									while ((n = is.read(buf)) > 0) {
										os.write(buf, 0, n);
									}

									os.close();
									is.close();
									result = Def.RESPONSE_CONTENT_NORMAL;
								} catch (Exception e) {
									Log.e("RemoteFilesFrag", "copy file error");
									e.printStackTrace();
								} finally {
									try {
										if (os != null) os.close();
									} catch (Exception e) {
									}
									try {
										if (is != null) is.close();
									} catch (Exception e) {
									}
								}
							}
						}
					}
					// Sent only when mDownloadingFileList and fileInfo are non-null. Otherwise no
					// message arrives and the progress dialog stays open.
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SAVE_TO_SDCARD_COMPLETE,
							result, 0, destPath));
					super.run();
				}
			}
		}.start();
	}
	
	/**
	 * The PDF action is shown only if at least one row is selected and every checked row's display
	 * name is convertible.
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

    /**
     * Starts multi-select unless no row is eligible, in which case only a toast is shown.
     * Ineligible rows are disabled for the duration, and pull-to-refresh is detached until
     * leaveMultiSelectMode adds it back.
     */
    public void enterMultiSelectMode(boolean enterWithItem) {
        if (!mMultiSelectController.isMultiSelectMode()) {
            mToolBarController.closeToolBar(mListView);

            // Disable gallary
            mDirGallery.setItemsEnable(false);
            mDirGalleryAdapter.setEnable(false);
            mDirGalleryAdapter.notifyDataSetChanged();

            // Only files or rows inside a zip, with no running operation, can be selected; this
            // count is handed to the multi-select controller.
            int accessibleItemCount = 0;
            for (FileInfo item : mAdapterFileList) {
                if (item.getCategoryType() == Def.TYPE_FILE || item.isInZipFile()) {
                    if (item.mOper == Def.OPERATION_NONE) {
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
                    for (FileInfo item : mAdapterFileList) {
                        if (!(item.getCategoryType() == Def.TYPE_FILE || item.isInZipFile())
                                || item.mOper != Def.OPERATION_NONE) {
                            item.mItemEnable = false;
                        }
                    }

                    adapter.setEnableMultiSelect(true, false);
                    getCurrentListView().invalidateViews();

                    // A selection started by long press counts the pressed row, which is already
                    // checked.
                    if (enterWithItem) {
                        mMultiSelectController.setSelectedCount(1);
                    }
                    mMultiSelectController.setMultiSelectMode(true, accessibleItemCount, mAdapterFileList);
                    setConvertPDFVisible();
                }
                if (mPullToRefreshAttacher != null) {
                    mPullToRefreshAttacher.clearRefreshableViews();
                }
            }
        }
    }

    /**
     * Undoes enterMultiSelectMode. The breadcrumb and rows are enabled again, every flag is
     * cleared, the title is rebuilt and pull-to-refresh is attached again.
     */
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
            // The device root sizes cells with the device size instead of the item size.
            if (mDataManager.getCurrentDirType() == Def.TYPE_DEVICE_ROOT) {
                currentItemSize = mGridViewDeviceSize;
            }

            // Example: width 1080, spacing 8 and item 200 give 1080 / 208 = 5 columns, each 1080 /
            // 5 - 8 = 208 pixels wide. Integer division already floors. A width under one cell
            // gives 0 columns and leaves the grid unchanged.
            int colums = (int)Math.floor(mGridView.getWidth() / (
                    mGridViewItemSpacing + currentItemSize));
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
        // Unknown layout types leave both views as they are.
        switch(mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.INVISIBLE);
                break;

            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                mListView.setVisibility(View.INVISIBLE);
                mGridView.setVisibility(View.VISIBLE);
                break;
        }

        setupTitleUI();
        updateTitleUI();
    }

    public void addPullToRefreshView() {
        if (mPullToRefreshAttacher != null && mFragActivity != null) {
            mPullToRefreshAttacher.addRefreshableView(mListView, mFragActivity.mOnPullToRefreshListener);
            mPullToRefreshAttacher.addRefreshableView(mGridView, mFragActivity.mOnPullToRefreshListener);
        }
    }

    protected RemoteFilesListAdapter getCurrentAdapter() {
        // Any adapter type other than list or grid falls back to the list layout.
        RemoteFilesListAdapter adapter = mListLayoutAdapter;
        switch(mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                adapter = mListLayoutAdapter;
                break;

            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                adapter = mGridLayoutAdapter;
                break;
        }

        return adapter;
    }

    private AbsListView getCurrentListView() {
        // Any adapter type other than list or grid falls back to the list view.
        AbsListView listView = mListView;
        switch(mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                listView = mListView;
                break;

            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                listView = mGridView;
                break;
        }

        return listView;
    }

    /**
     * Unknown layout types give 0.
     */
    private int getFirstVisiblePosition() {
        int pos = 0;
        switch(mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                pos = mListView.getFirstVisiblePosition();
                break;

            case Def.ADAPTER_LAYOUT_TYPE_GRID:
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
            firstViewPos = firstViewPos > mAdapterFileList.size() ? 0 : firstViewPos;
            switch(mAdapterType) {
                case Def.ADAPTER_LAYOUT_TYPE_LIST:
                    mListView.setSelection(firstViewPos);
                    break;

                case Def.ADAPTER_LAYOUT_TYPE_GRID:
                    mGridView.setSelection(firstViewPos);
                    break;
            }
        }
    }

    /**
     * Starts DownloadService for a list. The DB id of every file is sent, the drive id comes from
     * the last file, and the mode is foreground when isMode is set. A zip-in-zip placeholder takes
     * the first file's zip directory, encryption and password before it is attached. In foreground
     * mode, the download dialog opens right after the request.
     */
    private void downloadFiles(ArrayList<FileInfo> fileList, int action,
                               boolean isMode, String localPath, String zipPassword, FileInfo listItem) {
        if (fileList == null || fileList.size() < 1) {
            return;
        }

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
        intent.putExtra("EXTRA_MODE", (isMode)?DownloadService.MODE_FOREGROUND:DownloadService.MODE_BACKGROUND);
        intent.putExtra("EXTRA_ARG", action);
        intent.putExtra("EXTRA_DRIVE_ID", temp.mDriveId);
        intent.putExtra("EXTRA_DOWNLOAD_DB_ID", downloadID);
        intent.putExtra("EXTRA_ACTION", DownloadService.ACTION_START_DOWNLOAD);
        intent.putExtra("EXTRA_ZIP_PASSWORD", zipPassword);
        if (localPath != null) {
            intent.putExtra("EXTRA_DOWNLOAD_AND_EXPORT_PATH", localPath);
        }
        intent.putExtra("EXTRA_IS_CONVERT_PDF", mConvertPdf);
        intent.putExtra("EXTRA_ZIP_FILE_IN_ZIP", mZipFileInZip);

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
        // ACTION_OPEN opens and ACTION_EXPORT shares; the label of the app chosen for that
        // action is passed to the service.
        if (action == ACTION_OPEN) {
            if (mOpenAppInfo != null) {
                intent.putExtra("EXTRA_USE_THIRDPARTY_APP", mOpenAppInfo.activityInfo.loadLabel(pm));
            }
        } else if(action == ACTION_EXPORT) {
            if (mShareAppInfo != null) {
                intent.putExtra("EXTRA_USE_THIRDPARTY_APP", mShareAppInfo.activityInfo.loadLabel(pm));
            }
        }

        mFragActivity.startService(intent);

        // show waiting dialog
        if (isMode) {
            String title = "";
            // A preset progress title takes precedence; any other action gets an empty
            // title.
            if (mProgressDialogTitle != null) {
                title = mProgressDialogTitle;
            } else if(action == ACTION_OPEN) {
                title = mFragActivity.getString(R.string.download_file_title_opening);
            } else if(action == ACTION_EXPORT) {
                title = mFragActivity.getString(R.string.download_file_title_sharing);
            }
            // The dialog message is the converting text whenever mConvertPdf is set, for opens and
            // shares alike.
            final int messageId = (mConvertPdf) ? R.string.converting_to_pdf : R.string.waiting;
            mDownloadDialog = openDialogDownloading(0, title, messageId);
        }
    }

    /**
     * Opens the downloaded copy at its physical path. The app chosen in the open chooser is
     * targeted directly; without one, a plain ACTION_VIEW by MIME type is tried. A missing MIME
     * type or no matching activity makes it save the file instead.
     */
    private void openDownloadedFile(FileInfo file) {
        if (file == null) {
            Log.e("RemoteFilesFrag", "open downloaded file error! file is null");
            return;
        }
        String downloadPath = Utils.getDefaultDownloadPath(mFragActivity);
        if (downloadPath == null) {
            return;
        }

        boolean failed = false;
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        String filePath = file.getPhysicalPath();
        Uri fileUri = Uri.fromFile(new File(filePath));
        String fileType = Utils.getFileMimeType(filePath);

        // onSharePressed also refills mExportingAppInfoList, so a non-null mOpenAppInfo is what
        // marks an explicit open.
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

        if (failed) {
            saveUnableViewFile(file);
        }
    }

    /**
     * Sends the physical path of every downloaded file to the app picked in the share chooser. A
     * missing activity gives a failure toast.
     */
    private void shareDownloadedFile(ArrayList<FileInfo> files) {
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

    /**
     * Adds group headers at a device root in list layout, except at cloud-node and IoT storage
     * roots. The positions assume rows are grouped favorites, then libraries, then drives. With 2,
     * 3 and 1 rows, headers go to indices 0, 3 and 7, giving a list of 9.
     */
    private void insertSeparator() {
        if (mDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT
                && mAdapterFileList != null) {
            boolean hasSeparator = false;
            // A first device row counts as separators already present, so a second
            // call does not add another set.
            if (mAdapterFileList.size() > 0) {
                if(mAdapterFileList.get(0).getCategoryType() == Def.TYPE_DEVICE_ROOT)
                    hasSeparator = true;
            }
            if (mDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT
                    && mDataManager.getCurrentDirType() != Def.TYPE_DEVICE_CLOUDNODE
                    && mDataManager.getCurrentDirType() != Def.TYPE_DEVICE_IOTSTORAGE && !hasSeparator) {
                int favoriteItems = 0;
                int libraryItems = 0;
                int driveItems = 0;

                int fileCount = mAdapterFileList.size();
                for (int m = 0; m < fileCount; ++m) {
                    int categoryType = mAdapterFileList.get(m).getCategoryType();
                    if (categoryType == Def.TYPE_FAVORITE_ROOT) {
                        ++favoriteItems;
                    } else if (categoryType == Def.TYPE_LIBRARY_ROOT) {
                        ++libraryItems;
                    } else if (categoryType == Def.TYPE_DRIVE_ROOT) {
                        ++driveItems;
                    }
                }

                // Put a separator in front of each group of favorites, libraries and drives
                int insertLocation = 0;
                if(favoriteItems > 0) {
                    mAdapterFileList.add(insertLocation, new FileInfo(mFragActivity.getString(R.string.separator_favorites), null, 0, 0, Def.TYPE_FAVORITE_ROOT));
                    insertLocation = favoriteItems + 1;
                }

                if(libraryItems > 0) {
                    mAdapterFileList.add(insertLocation, new FileInfo(mFragActivity.getString(R.string.separator_libraries), null, 0, 0, Def.TYPE_LIBRARY_ROOT));
                    insertLocation = insertLocation + libraryItems + 1;
                }

                if(driveItems > 0) {
                    mAdapterFileList.add(insertLocation, new FileInfo(mFragActivity.getString(R.string.separator_drives), null, 0, 0, Def.TYPE_DRIVE_ROOT));
                }
            }
        }
    }


    /**
     * Walks backwards so that removing a header does not shift rows not yet checked.
     */
    private void removeSeparator() {
        if(mAdapterFileList != null && mAdapterFileList.size() > 0) {
            int fileCount = mAdapterFileList.size();
            for(int n = fileCount-1; n>=0; --n) {
                FileInfo tmp = mAdapterFileList.get(n);
                if(tmp.isSeparator()) {
                    mAdapterFileList.remove(n);
                }
            }
        }
    }

    private void checkSeparator() {
        if(mDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT) {

            switch (mAdapterType) {
                case Def.ADAPTER_LAYOUT_TYPE_LIST:
                    insertSeparator();
                    break;
                case Def.ADAPTER_LAYOUT_TYPE_GRID:
                    removeSeparator();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Showing the loading indicator closes the row toolbar. Hiding it also ends a pull-to-refresh
     * gesture.
     */
    private void setProgressbar(boolean show) {
        if (mActionBarHandler != null)
            mActionBarHandler.setLoadingVisible(show);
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

    /**
     * Hides or shows the no-source view. Both connection dialogs are dismissed first, and a
     * visible no-sdcard view leaves everything else unchanged. When showing, a connected network
     * that is not limited gets the unable-to-connect dialog and the no-devices title; otherwise it
     * gets the no-network dialog and the connection-error title.
     */
    private void enableNoSourceDevice(boolean isNoDevice, boolean isLimitedNetwork) {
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
        if(isSdcardvisiable) {
            return;
        }

        if (isNoDevice) {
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


        if(isNoDevice && !isvisiable) {
            mNoSourceDevice.setVisibility(View.VISIBLE);
        } else if(!isNoDevice && isvisiable) {
            mNoSourceDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the no-sdcard view hides the no-source view, cancels a foreground download, empties
     * the rows and sends the data manager back to the device list.
     */
    private void enableNoSdcard(boolean isNoSdcard) {
        if(mNoSdcard == null || mNoSourceDevice == null) {
            return;
        }

        boolean isvisiable = (mNoSdcard.getVisibility() == View.VISIBLE);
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

    /**
     * A non-empty list always hides the message. Otherwise show and hide act only on a change, and
     * showing sets the given text.
     */
    private void enableBackgroundErrorMessage(boolean show, int resId) {
        if(!mAdapterFileList.isEmpty()) {
            mNoItem.setVisibility(View.GONE);
        } else {
            boolean isVisiable = (mNoItem.getVisibility() == View.VISIBLE);
            if (show && !isVisiable) {
                mNoItem.setVisibility(View.VISIBLE);
            } else if (!show && isVisiable) {
                mNoItem.setVisibility(View.GONE);
            }

            if (show) {
                mNoItemText.setText(resId);
            }
        }
    }

    /**
     * Same rule for the refresh hint, which also hides the no-items message when it is shown.
     */
    private void enableRefreshInfo(boolean show) {
        if(!mAdapterFileList.isEmpty()) {
            mRefreshInfo.setVisibility(View.GONE);
        } else {
            boolean isVisible = (mRefreshInfo.getVisibility() == View.VISIBLE);
            if (show && !isVisible) {
                mRefreshInfo.setVisibility(View.VISIBLE);
                mNoItem.setVisibility(View.GONE);
            } else if (!show && isVisible) {
                mRefreshInfo.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Redraws one row in place by rebinding its existing view through the adapter of the active
	 * layout. A position outside the visible range is skipped; it gets bound when
	 * scrolled into view.
	 */
	private void invalidateListItem(FileInfo item, int pos) {
		if (item != null) {
			AbsListView listView = null;
			RemoteFilesListAdapter currentAdapter = mListLayoutAdapter;
			
			// Get current list view
			switch (mAdapterType) {
			case Def.ADAPTER_LAYOUT_TYPE_LIST :
				listView = mListView;
				currentAdapter = mListLayoutAdapter;
				break;
			case Def.ADAPTER_LAYOUT_TYPE_GRID :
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
				int relativePos = pos - firstPos;
				View listItemView = listView.getChildAt(relativePos);
				currentAdapter.getView(pos, listItemView, null);
			}
		}
	}
	
	/**
	 * One receiver for all four add-to-zip broadcasts. The null check keeps a second call from
	 * registering it twice.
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
	 * Progress, conversion and finish broadcasts of DownloadService all go to one receiver.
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
	 * Updates only with a valid counter, 1 <= current <= total. With total 3 and current 2, the
	 * text is the converting message plus ': 2/3'. A single file shows no counter.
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
	 * The percent is for the current file: 5 MB of 20 MB gives 25. One file shows the sizes;
	 * several show the percent, the downloading string and a counter such as 2/3. A total size of
	 * 0 keeps the percent at 0.
	 */
	private void updateProgressDialog(long currentSize, long totalSize, int current, int total) {
		if (mDownloadDialog != null && mDownloadDialog.isShowing() && current >= 1 && total >= 1 && current <= total) {
			String sizeInfo = Sys.getSizeString(mFragActivity, currentSize) + " /" + Sys.getSizeString(mFragActivity, totalSize);
			int percent = 0;
			if (totalSize > 0) {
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
	 * Used as a busy flag: true while the app chooser or the download dialog is showing.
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
	 * Move target chosen in the folder picker. Rows before the first checked one are unchecked,
	 * and rows after it keep their flags. Only that first checked row is moved.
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
			// A folder's path is made relative with a trailing slash,
			// e.g. "/a/b" becomes "a/b/", while "/" stays as is. The slash keeps "a/bc" from
			// matching "a/b/" in the prefix test below.
			if (fType == Def.TYPE_FOLDER) {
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
					action_event = "move_directory_remote";
				}

			} else if (Utils.isTypeFile(item)) {
				mMoveThread = mDataManager.moveFile(item, mMoveTargetDirectory, mMoveListener);
				action_event = "move_file_remote";

			} else {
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
	 * Reuses one dialog. The animation restart is posted to the progress view, so it runs on a
	 * later pass of the UI thread and starts again from the first frame each time.
	 */
	private void showWaitingDialog(String description) {
		if (mWaitingDialog == null) {
			mWaitingDialog = new WaitingDialog(mFragActivity, R.style.Theme_AppCompat_NoActionBar);
			mWaitingDialog.setCancelable(false);
		}
		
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
	
	private boolean dismissWaitingDialog() {
		boolean isDismiss = false;
		if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
			mWaitingDialog.dismiss();
			isDismiss = true;
		}
		
		return isDismiss;
	}
	
	/**
	 * Returns false only for RESPONSE_CONTENT_NORMAL. Every other response returns true, whether
	 * or not a message was shown. The plugin error carries both its source and its code, which
	 * are split apart by Utils.
	 */
	private boolean handleOpenError(int response, int pluginError, ArrayList<FileInfo> retryList) {
		boolean rtn = true;
		int resId = 0;
		int errorCodeFrom = Utils.getErrorCodeFrom(pluginError);
		int errorCode = Utils.getErrorCodeValue(pluginError);
		Log.v("RemoteFilesFrag", "pluginError:" + pluginError + ",errorCode: " + errorCode + ",response:" + response);
		switch(response) {
			case Def.RESPONSE_CONTENT_UNKNOWN:
			case Def.RESPONSE_CONTENT_SIZE_NOT_MATCH:
			case Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR: {
				// Besides the dialog, a toast appears when the network is down or the current
				// folder's drive is not in state 2.
				boolean isNetworkConnected = new NetworkUtility(mFragActivity).isNetworkConnected();
				if (!isNetworkConnected
						|| Utils.getDeviceConnectionState(mDataManager.getCurrentDirItem().mDriveId) != 2) {
					Toast.makeText(mFragActivity, R.string.error_open_file, Toast.LENGTH_SHORT).show();
				}

				// Map the plugin error to a message by the plugin it came from
				if (errorCodeFrom == Def.ERROR_CODE_FROM_PDF_PLUGIN) {
					resId = Utils.parseErrorCodeByPDFPlugin(errorCode, mDownloadingFileList.size() > 1);
				} else if (errorCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, true);
				} else if (errorCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, false);
				} else if (errorCodeFrom == Def.ERROR_CODE_FROM_CCD) {
					resId = Utils.parseErrorCodeByCCDError(errorCode);
				}

				// With no plugin-specific message, the text falls back by response and file count.
				// A failed PDF conversion of 3 files uses convert_files_fail.
				if (resId == 0) {
					if (response == Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR) {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.convert_files_fail;
						} else {
							resId = R.string.convert_file_fail;
						}
					} else if (response == Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR) {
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

				// The pdf_plugin_err_msoffice_not_found message gets a one-button dialog without
				// Try Again.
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
			case Def.RESPONSE_CONTENT_NORMAL:
				rtn = false;
				break;
			// Only the first file of the retry list is named in the not-found dialog.
			case Def.RESPONSE_CONTENT_NOT_FOUND:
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
			case Def.RESPONSE_CONTENT_NO_SPACE:
				Toast.makeText(mFragActivity, R.string.message_no_enough_space, Toast.LENGTH_SHORT).show();
				break;
			case Def.RESPONSE_CONTENT_HIDDEN:
			case Def.RESPONSE_CONTENT_SHORTCUT_ERROR:
				Toast.makeText(mFragActivity, R.string.error_hidden_file, Toast.LENGTH_SHORT).show();
				break;
			case Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR:
				mDialog = Utils.showInputZipPasswordDialog(mFragActivity, 
					mOpenPasswordZipListener, mCloseDialogClickListener, true);
				break;
			// Response 18 returns true and shows nothing.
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
	 * Same return rule as handleOpenError: false only for RESPONSE_CONTENT_NORMAL. Export also
	 * routes READ_ZIP_FAILED and COMPRESS_ZIP_ERROR through the plugin mapping.
	 */
	private boolean handleExportError(int response, int pluginError, ArrayList<FileInfo> retryList) {
		boolean rtn = true;
		int resId = 0;
		int errorCodeFrom = Utils.getErrorCodeFrom(pluginError);
		int errorCode = Utils.getErrorCodeValue(pluginError);
		Log.v("RemoteFilesFrag", "pluginError:" + pluginError + ",errorCode: " + errorCode + ",response:" + response);
		switch(response) {
			case Def.RESPONSE_CONTENT_UNKNOWN:
			case Def.RESPONSE_CONTENT_SIZE_NOT_MATCH:
			case Def.RESPONSE_CONTENT_READ_ZIP_FAILED:
			case Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR:
			case Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR: {
				// Map the plugin error to a message by the plugin it came from
				if (errorCodeFrom == Def.ERROR_CODE_FROM_PDF_PLUGIN) {
					resId = Utils.parseErrorCodeByPDFPlugin(errorCode, mDownloadingFileList.size() > 1);
				} else if (errorCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_COMPRESS) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, true);
				} else if (errorCodeFrom == Def.ERROR_CODE_FROM_ZIP_PLUGIN_EXTRACT) {
					resId = Utils.parseErrorCodeByZIPPlugin(errorCode, mDownloadingFileList.size() > 1, false);
				} else if (errorCodeFrom == Def.ERROR_CODE_FROM_CCD) {
					resId = Utils.parseErrorCodeByCCDError(errorCode);
				}

				if (resId == 0) {
					if (response == Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR) {
						if (mDownloadingFileList.size() > 1) {
							resId = R.string.convert_files_fail;
						} else {
							resId = R.string.convert_file_fail;
						}
					} else if (response == Def.RESPONSE_CONTENT_COMPRESS_ZIP_ERROR) {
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

				// For a multi-file conversion failure, the failed count and names are appended.
				// With 2 of 5 failed, the text gets the failed label, ': (2/5)' and one name per
				// line.
				String dialogText = getString(resId);

				// List the files that failed to convert
				if (retryList != null && response == Def.RESPONSE_CONTENT_CONVERT_PDF_ERROR && mDownloadingFileList.size() > 1) {
					dialogText += "\n\n" + getString(R.string.failed) + ": (" + retryList.size() + "/"
							+ mDownloadingFileList.size() + ")";
					for (FileInfo item : retryList) {
						dialogText += "\n" + item.getDisplayName();
					}
				}

				// Picks the share failure dialog. The pdf_plugin_err_msoffice_not_found message
				// gets one button, mIsShowShareOriginal gives three buttons with share original,
				// and anything else gets two.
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
			case Def.RESPONSE_CONTENT_NORMAL:
				rtn = false;
				break;
			case Def.RESPONSE_CONTENT_NOT_FOUND: {
				String dialogText = getString(R.string.file_does_not_exist);

				// The not-found text lists the retry files only when more than one file was being
				// shared.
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
			case Def.RESPONSE_CONTENT_NO_SPACE:
				if (mDownloadingFileList.size() > 1) {
					resId = R.string.download_files_fail_no_space;
				} else {
					resId = R.string.download_file_fail_no_space;
				}

				mDialog = Utils.showExportErrorOneBtnDialog(mFragActivity, resId, mExportErrorConfirmClickListener);
				break;
			case Def.RESPONSE_CONTENT_ZIP_PASSWORD_ERROR:
				mDialog = Utils.showInputZipPasswordDialog(mFragActivity,
					mSharePasswordZipListener, mCloseDialogClickListener, true);
				break;
			// Response 18 again returns true with nothing shown.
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
	 * Receives DownloadService broadcasts. A foreground finish becomes MESSAGE_DOWNLOAD_COMPLETE.
	 * Any other broadcast must concern the current folder, unless it came from a notification, and
	 * an item found by its DB id. It then updates the download dialog in foreground mode, or the
	 * row's state and view in background mode.
	 */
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
			
			// Nothing is handled before a folder is shown, including a foreground finish.
			if (mDataManager.getCurrentDirItem() == null) {
				Log.w("RemoteFilesFrag", "receive download action but current dir item is null!");
				return;
			}
			
			// Without extras, the mode reads as MODE_BACKGROUND and takes the background path,
			// while the action reads as ACTION_OPEN.
			int mode = intent.getIntExtra("EXTRA_MODE", DownloadService.MODE_BACKGROUND);
			int downloadAction = intent.getIntExtra("EXTRA_ARG", ACTION_OPEN);
			
			if (mode == DownloadService.MODE_FOREGROUND) {						
				if (mDownloadingFileList == null) {
					Log.e("RemoteFilesFrag", "download file list is null! activity could be closed by system");
					return;
				}
				
				// Only the finish broadcast is handled here. Other foreground broadcasts continue
				// to the item lookup below.
				if ("com.galdador.remotefiles.ACTION_DOWNLOAD_FOREGROUND_FINISH".equals(intentAction)) {
					int result = intent.getIntExtra("EXTRA_DOWNLOAD_RESULT", Def.RESPONSE_CONTENT_UNKNOWN);
					int pluginError = intent.getIntExtra("EXTRA_PLUGIN_ERROR", 0);
					boolean useOriginalList = false;
					boolean hasRetryList = false;
					
					if (!intent.hasExtra("EXTRA_DOWNLOADED_LIST")) {
						useOriginalList = true;
					}
					
					if (intent.hasExtra("EXTRA_RETRY_LIST")) {
						hasRetryList = true;
					}
										
					// No downloaded list given: point each file at the default download path
					if (useOriginalList && result == Def.RESPONSE_CONTENT_NORMAL) {
						// Each file's physical path is set to the default download folder plus its
						// cache name before the handler opens or shares it.
						String localPath = Utils.getDefaultDownloadPath(mFragActivity);
						if (localPath != null) {						
							for (FileInfo f : mDownloadingFileList) {
								f.setPhysicalPath(localPath + f.getCacheFileName());
							}
						}
					}
					
					// Stored before posting, so the error handlers see this code when the message
					// runs.
					mForegroundPluginError = pluginError;
					
					Message msg;					
					// A retry list takes precedence over a downloaded list, and the original list
					// is the fallback. Every case sends MESSAGE_DOWNLOAD_COMPLETE, with arg1 as the
					// action and arg2 as the result, the same shape onDownloadComplete uses.
					if (hasRetryList) {
						msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE,
								downloadAction, result, intent.getSerializableExtra("EXTRA_RETRY_LIST"));		
					}
					else if (useOriginalList) {
						msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE,
								downloadAction, result, mDownloadingFileList);
					}
					else {
						msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE,
								downloadAction, result, intent.getSerializableExtra("EXTRA_DOWNLOADED_LIST"));
					}
					mHandler.sendMessage(msg);
					return;
				} 
			}
			ArrayList<FileInfo> fileList = mAdapterFileList;
			
			// Broadcasts sent from a notification skip the directory check below.
			if (intent.hasExtra("EXTRA_FROM_NOTIFICATION") && intent.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false)) {
				// Start from notification do not do current dir check
			}
			else {
				String itemDir = intent.getStringExtra("EXTRA_ITEM_DIRECTORY");
				if (itemDir == null) {
					Log.w("RemoteFilesFrag", "receive download action but item directory is null!");
						return;
				}						
				
				// For the desktop favorite directory, only the two desktop paths count as a
				// match. Elsewhere the path must equal the current directory, unless a search
				// result or a ZIP is showing.
				if (mDataManager.getCurrentDirType() == Def.TYPE_FAVORITE_DESKTOP) {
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
			
			// A missing EXTRA_ITEM_ID reads as 0.
			int itemId = intent.getIntExtra("EXTRA_ITEM_ID", 0);
			FileInfo fileInfo = null;
			int index = -1;					
			// A foreground broadcast for the zip-in-zip placeholder is matched directly, since
			// that row is not in the list. All others are looked up in the current rows by DB id.
			if (!(mode == DownloadService.MODE_FOREGROUND && mForegroundFakeFileInfo != null && itemId == mForegroundFakeFileInfo.mDBId)) {
				for (int i=0; i < fileList.size(); i++) {
					fileInfo = fileList.get(i);
					if (fileInfo.mDBId == itemId) {
						index = i;
						break;
					}
				}						
				// An id that is not in the current rows is ignored.
				if (index == -1 || fileInfo == null) return;
			} else {
				fileInfo = mForegroundFakeFileInfo;
			}					
			
			if (mode == DownloadService.MODE_FOREGROUND) {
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
					// Shortcuts take their target size from the broadcast. The dialog is updated
					// with the broadcast's full size either way.
					if (fullSize > 0 && fileInfo.getType() == Def.TYPE_FILE_SHORTCUT)
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
					int currentCount = intent.getIntExtra("EXTRA_CURRENT_COUNT", 0);
					int totalCount = intent.getIntExtra("EXTRA_TOTAL_COUNT", 0);
					updateProgressDialog(fileInfo.mDownloadedSize, fullSize, currentCount, totalCount);
					
					// The placeholder switches to OPERATION_DOWNLOAD once its download starts.
					if (mForegroundFakeFileInfo != null)
						mForegroundFakeFileInfo.mOper = Def.OPERATION_DOWNLOAD;
				} 
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_UPDATE_PROGRESS".equals(intentAction)) {
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					if (fullSize > 0 && fileInfo.getType() == Def.TYPE_FILE_SHORTCUT)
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
				// In background mode every broadcast stores the plugin error on the row and then
				// sets its operation and status. Convert start marks a PDF download that is
				// converting, and convert complete marks it paused.
				if ("com.galdador.remotefiles.ACTION_CONVERT_START".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "start convert: " + fileInfo.getDisplayName());
					fileInfo.mOper = Def.OPERATION_DOWNLOAD_PDF;
					fileInfo.mOperStatus = Def.STATUS_CONVERTING_PDF;
				} else if ("com.galdador.remotefiles.ACTION_CONVERT_COMPLETE".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "convert complete: " + fileInfo.getDisplayName());
					fileInfo.mOper = Def.OPERATION_DOWNLOAD_PDF;
					fileInfo.mOperStatus = Def.STATUS_PAUSED;
				} else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_START".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "start download: " + fileInfo.getDisplayName());
					// OPERATION_DOWNLOAD_PDF set by convert start is kept through download events, so that
					// state survives the download phase.
					if (fileInfo.mOper != Def.OPERATION_DOWNLOAD_PDF)
						fileInfo.mOper = Def.OPERATION_DOWNLOAD;
					fileInfo.mOperStatus = Def.STATUS_RUNNING;
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					// A positive full size replaces the target size only for file shortcuts or
					// while the operation is OPERATION_DOWNLOAD_PDF. A missing extra reads as 0 and
					// keeps the old target.
					if (fullSize > 0 && (fileInfo.getType() == Def.TYPE_FILE_SHORTCUT || fileInfo.mOper == Def.OPERATION_DOWNLOAD_PDF))
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
					// mSize takes the broadcast's full size even when that size is 0 or the extra
					// is missing.
					fileInfo.mSize = fullSize;
				} 
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_UPDATE_PROGRESS".equals(intentAction)) {
					if (fileInfo.mOper != Def.OPERATION_DOWNLOAD_PDF)
						fileInfo.mOper = Def.OPERATION_DOWNLOAD;
					fileInfo.mOperStatus = Def.STATUS_RUNNING;
					long fullSize = intent.getLongExtra("EXTRA_ITEM_FULL_SIZE", 0);
					if (fullSize > 0 && (fileInfo.getType() == Def.TYPE_FILE_SHORTCUT || fileInfo.mOper == Def.OPERATION_DOWNLOAD_PDF))
						fileInfo.mTargetSize = fullSize;
					fileInfo.mDownloadedSize = intent.getLongExtra("EXTRA_ITEM_DOWNLOADED_SIZE", 0);
				} 
				else if ("com.galdador.remotefiles.ACTION_DOWNLOAD_COMPLETE".equals(intentAction)) {
					Log.i("RemoteFilesFrag", "download complete: " + fileInfo.getDisplayName());
					// For a fake zip entry, STATUS_UNKNOWN (also the default when the extra is absent)
					// removes the item. The method returns before invalidation only when an
					// adapter exists.
					if (fileInfo.getType() == Def.TYPE_FAKE_FILE_IN_ZIP) {
						int downloadStatus = intent.getIntExtra("EXTRA_DOWNLOAD_STATUS", Def.STATUS_UNKNOWN);
						// Remove item after download complete
						if (mAdapterFileList != null) {
							if (downloadStatus == Def.STATUS_UNKNOWN) {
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
						fileInfo.mOperStatus = intent.getIntExtra("EXTRA_DOWNLOAD_STATUS", Def.STATUS_UNKNOWN);
						
						// STATUS_UNKNOWN clears the operation, so the row no longer shows as in
						// progress.
						if (fileInfo.mOperStatus == Def.STATUS_UNKNOWN) 
							fileInfo.mOper = Def.OPERATION_NONE;
					}
				}
				
				// Invalidate view
				invalidateListItem(fileInfo, index);
			} // Foreground or background
			
			
		}
	} // DownloadActionReceiver Class
	

	/**
	 * Every add-to-zip broadcast refreshes the folder, whatever its action, if the view is not
	 * showing search results, the content source is remote and the current device's status is 2.
	 * The error message is only logged.
	 */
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
					mFragActivity.getContentSource() == Def.CONTENT_SOURCE_REMOTE && 
					mDataManager.getCurrentDevice().mDeviceStatus == 2) {
				startQuery(true);				
			}
		}
		
	}
	
	/**
	 * Runnable that QueryDataListener posts for progress. Its counts are fixed at 1 of 1, so it
	 * shows sizes and sets the bar from mDownloadedSize over the total; 3 MB of 12 MB gives 25.
	 */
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
			if (mDownloadDialog != null && mDownloadDialog.isShowing() &&
					(mCurrentCount >= 1 && mTotalCount >= 1 
					&& mCurrentCount <= mTotalCount)) {
				
				long totalSize = item.mSize;
				// File shortcuts measure progress against mTargetSize, the field the receiver fills,
				// rather than mSize.
				if (item.getType() == Def.TYPE_FILE_SHORTCUT)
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
	
	/**
	 * Confirm button bound to one item. It deletes the item through deleteFileInfo with
	 * mDeleteListener and closes mDialog.
	 */
	class DeleteConfirmClickListener implements View.OnClickListener {
	    FileInfo deleteItem;
	    
	    public DeleteConfirmClickListener(FileInfo itemToDelete) {
	        this.deleteItem = itemToDelete;
	    }

		@Override
		public void onClick(View v) {
			if (deleteItem == null)
				return;
			
			mDataManager.deleteFileInfo(deleteItem, mDeleteListener);
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}
		
	}	// DeleteConfirmClickListener
	
}
