package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.service.AddToZipService;
import com.galdador.remotefiles.service.DownloadService;
import com.galdador.remotefiles.service.ShareService;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment {

    /**
     * Operation-type codes compared with the operType passed to the delete and move listeners. The
     * four values must stay distinct.
     */
    public static int ARG_TYPE_FILE = 1;
    public static int ARG_TYPE_DIRECTORY = 2;
    public static int ARG_FILE_OPER_NETWORK_TIMEOUT = 3;
    public static int ARG_FILE_OPER_RENAME = 4;
    private int mForegroundPluginError;
    private final String TAG = "RemoteFilesFrag";
    protected MainActivity mFragActivity = null;
    protected RemoteDataManager mDataManager = null;
    private DirGalleryAdapter mDirGalleryAdapter = null;
    protected RemoteFilesListAdapter mListLayoutAdapter = null;
    private RemoteFilesListAdapter mGridLayoutAdapter = null;
    protected ToolBarController mToolBarController = null;
    protected ListView mListView = null;
    private GridView mGridView = null;
    protected DirGallery mDirGallery = null;
    private ProgressIconDialog mProgressIconDialog = null;
    private Dialog mNoDeviceDialog = null;
    private QuestionDialog mNoNetworkDialog = null;
    private OneButtonDialog mDownloadDialog = null;
	private Dialog mDialog = null;
	private Dialog mProgressDialog = null;
	private String mProgressDialogTitle = null;
	private boolean mIsShowShareOriginal = false;
	protected View mRootView = null;
    protected ActionBarHandler mActionBarHandler = null;
    protected MultiSelectController mMultiSelectController = null;
    private QuickActionPopupWindow mActionWindow = null;
    private int mLastActionId = 0;
	private View mNoSourceDevice = null;
	private TextView mNoSourceTitle = null;
	private View mNoSdcard = null;	
	protected View mNoItem = null;
	private TextView mNoItemText = null;
	protected View mRefreshInfo = null;
	private QueryDataListener mQueryDataListener = null;	
	protected SharedPreferences mSharedPreferences = null;
	private int mAdapterType = 0;
	private boolean mIsNetworkConnected = false;
	private ArrayList<FileInfo> mDirAdapterList = null;
	/**
	 * Files waiting for a zip password. The password listeners read this list after the dialog
	 * closes.
	 */
	private ArrayList<FileInfo> mPasswordZipfiles = null;		// For password protect zip
	protected ArrayList<FileInfo> mAdapterFileList = null;
	// For open app on item
	private ArrayList<FileInfo> mDownloadingFileList = null;		// List use for download file from cloud, and return back FileInfo after download completed.
	private ArrayList<ResolveInfo> mExportingAppInfoList = null;
    private ListDialog mListDialog = null;
	private ResolveInfo mShareAppInfo = null;
	private ResolveInfo mOpenAppInfo = null;
	private boolean mConvertPdf = false;
	private boolean mZipFileInZip = false;
	private FileInfo mForegroundFakeFileInfo = null;
	private DownloadActionReceiver mDownloadActionReceiver = null;
	private AddToZipReceiver mAddToZipReceiver = null;
	private PullToRefreshAttacher mPullToRefreshAttacher = null;
	private int mWidth = -1;
	private boolean mPopupRedraw = false;
	private boolean mDirRedraw = false;
	private int mToolBarPos = -1;
	private boolean mContentChange = false;		// Content change will enable refresh file when enter this folder.
	/**
	 * Target path for a download that waits for a zip password. It is read by
	 * mDownloadPasswordZipListener.
	 */
	private String mDownloadPath = "";
	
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
    
	private int mDirAdapterSize = 0;
	private Dialog mRenameDialog = null;
	private Dialog mQuestionDialog = null;
	private Dialog mWaitingDialog = null;
	private Thread mDeleteThread = null;
	private Thread mMoveThread = null;
	private String mMoveTargetDirectory = null;
	/**
	 * Kept so that a completion can cancel the previous toast before showing its own.
	 */
	private Toast mToast = null;	// Use for deleting and moving
	
	/**
	 * Receives results for the fragment. what 1 is a query result, 2 a finished download, 3 a
	 * finished delete, 4 a finished save, and 6001 a directory gallery command. The no-argument
	 * Handler binds to the looper of the thread that builds the fragment.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message is dropped once the activity is finishing, so no dialog or toast is
            // shown on a dying window.
            if (mFragActivity.isFinishing()) {
                return;
            }
            
            switch (msg.what) {
				case 1: // query result
					// Query results are dropped in multi-select mode. Replacing mAdapterFileList
					// there would discard the checked flags that the selected count is tracking.
					if (mMultiSelectController.isMultiSelectMode()) {
                        break;
                    }
					
                    // Results are applied only while the activity's content source is 2. Results
                    // for any other source are ignored.
                    if (mFragActivity.getContentSource() != 2) {
                        break;
                    }

                    updateTitleUI();
                    setProgressbar(false);
					if (msg.obj == null) {
						break;
					}
					
					int contentResult = msg.arg1;
					Log.i(TAG, "contentResult:" + contentResult);
					
					@SuppressWarnings("unchecked")
            		ArrayList<FileInfo> fileList = (ArrayList<FileInfo>) msg.obj;
					// Result code 11 with no pending content change keeps the list on screen as it
					// is. mContentChange forces exactly one refresh and is cleared below, once a
					// new list is in hand.
					if (contentResult == 11 && !mContentChange) {
						Log.i(TAG, "content no change, no need to refresh");
						break;
					}
					
					// Reset content change flag, and we already get new file list.
					mContentChange = false;
					// The breadcrumb is rebuilt before the error check, so it follows the new
					// directory even when the query failed.
					generateDirGalleryList();
					// On a query error the list is emptied rather than left showing the previous
					// directory's items.
					if (checkQueryError(contentResult, fileList)) {
						mAdapterFileList.clear();
                        getCurrentAdapter().notifyDataSetChanged();
						break;
					}
					
					// disable background error message
					enableBackgroundErrorMessage(false, 0);
                    FileInfo currentDirItem = mDataManager.getCurrentDirItem();
                    // A null or type 0 current directory stops here, before the clear, so the old
                    // list stays on screen.
                    if (currentDirItem == null || currentDirItem.getType() == 0) {
                        break;
                    }
                    mAdapterFileList.clear();
                    
                    if (fileList != null && fileList.size() > 0) {
                    	mAdapterFileList.addAll(fileList);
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
                    
                    // The scroll position is restored before notifying, so the new rows appear at
                    // the saved position.
                    setFirstVisiblePosition();
                    // UI show the latest list result when retry or network change.
            		getCurrentAdapter().notifyDataSetChanged();
            		
            		if (currentDirItem != null) {
            			if (fileList != null && fileList.size() > 0) {
	            			if (currentDirItem.getType() == 0) {
	    						enableNoSourceDevice(false);
	            			} else {
	            				enableBackgroundErrorMessage(false, 0);
	            			}
            			} else {
	            			// File list is empty.
	            			if (currentDirItem.getType() == 0) {
	    						enableNoSourceDevice(true, (contentResult == 8));
	            			} else {
	            				enableBackgroundErrorMessage(true, R.string.no_items);
	            			}							
            			}
            		}
            		
					break;
					
				case 2: // download finished
					// The download dialog is closed for every outcome, including response 17,
					// which then ends handling with no further UI.
					if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
						mDownloadDialog.dismiss();
						mDownloadDialog = null;
						mProgressDialogTitle = null;
					}
					
					int action = msg.arg1;
					int response = msg.arg2;
					if (response == 17) {
						break;
						
					} else if (action == 1 && 
							handleOpenError(response, mForegroundPluginError, (ArrayList<FileInfo>) msg.obj)) {
						break;
						
					} else if (action == 2 && 
							handleExportError(response, mForegroundPluginError, (ArrayList<FileInfo>) msg.obj)) {
						break;
						
					} else if (msg.obj == null) {
                        break;
					}
					
					// Response 1 is success. An open uses only the first file, while a share
					// passes the whole list.
					if (response == 1) {
						@SuppressWarnings("unchecked")
                		ArrayList<FileInfo> fileList1 = (ArrayList<FileInfo>) msg.obj;
						if (fileList1 == null || fileList1.size() <= 0) {
                            break;
						}
						
						if (action == 1) {
							openDownloadedFile(fileList1.get(0));
							
						} else if (action == 2) {
							shareDownloadedFile(fileList1);
						}						
						
					} else if (response == 3) {
						ArrayList<FileInfo> fileList1 = (ArrayList<FileInfo>) msg.obj;
						if(fileList1 != null && fileList1.size() > 0){
							FileInfo file = fileList1.get(0);
							FileInfo device = null;
							if(file != null){
								device = getDeviceInfo(file);
							}
							
							if(file != null && device != null){
								String fileName = file.getDisplayName();
								if (file.getType() == 103) {
									fileName = file.mTargetName;
								}
	
	                            mDialog = Utils.showFileNotFoundDialog(mFragActivity, fileName,
	                            		device.getDisplayName(), mFileNotFoundConfirmClickListener);
	
	                            startQuery(true);	// Start query to refresh the file list
							}
						}
					}
					
					break;
					
				case 3: // delete finished
					// Only arg1 == 1 with the deleted FileInfo in obj removes a row. The removal
					// matches by equals against that object.
					if (msg.obj == null || msg.arg1 != 1) {
                        break;
					}
					Toast.makeText(mFragActivity, R.string.delete_success_message,
							Toast.LENGTH_SHORT).show();
					mAdapterFileList.remove(msg.obj);
					getCurrentAdapter().notifyDataSetChanged();
					
					break;
					
				case 4: // save finished
					// If the progress dialog was already cancelled, the save result is dropped
					// without a toast.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
						
						String downloadSaveMessage = null;
						// In arg1, 1 with a path in obj means saved, 5 means not enough space, and
						// anything else is reported as a failed save.
						if (msg.arg1 == 1 && msg.obj != null) {
							// Save success
							downloadSaveMessage = mFragActivity.getString(R.string.open_file_failed_save_success_message, (String) msg.obj);
							
						} else if (msg.arg1 == 5) {
							// No enough space
							downloadSaveMessage = mFragActivity.getString(R.string.message_no_enough_space);
							
						} else {
							// Save failure
							downloadSaveMessage = mFragActivity.getString(R.string.open_file_failed_save_failed_message);
						}
                        Toast.makeText(mFragActivity, downloadSaveMessage, Toast.LENGTH_SHORT).show();
					}
					
					break;
					
				case 6001: // directory gallery command
					switch (msg.arg1) {
						// Command 4 browses to the item in obj without the flag that list clicks
						// pass.
						case 4: {
	                        FileInfo fileInfo = (FileInfo) msg.obj;
	                        browseFileItem(fileInfo, false);
	                    }
							break;
	                    // Command 5 shares the list in obj. One encrypted zip member is enough to
	                    // ask for a password for the whole list.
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
    	                    if (zipFilesInZip) {
	                    		// The list is parked in mPasswordZipfiles so the password listener
	                    		// can pick it up after the dialog.
	                    		mPasswordZipfiles = downloadingFileList;
    	                        mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mSharePasswordZipListener, mCloseDialogClickListener, false);
    	                        
	                        } else {
    	                        downloadFiles(downloadingFileList, 2, true, null, null, null);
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

	private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions past mDirAdapterList and clicks while the gallery is disabled are ignored.
			if (position >= mDirAdapterList.size() || 
					mDirGallery.isEnabled() == false) {
                return;
			}			

			FileInfo curItem = mDataManager.getCurrentDirItem();
			FileInfo item = mDirAdapterList.get(position);
			// Items are compared by hashCode, so tapping the crumb of the current directory does
			// nothing. curItem may be null here, and pathOrig is then reported as null.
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
			// Rows that are busy (mOper not 0) or disabled ignore taps.
			if (pos < mAdapterFileList.size()) {
				FileInfo item = mAdapterFileList.get(pos);
				if (item == null || item.mOper != 0 || !item.mItemEnable) {
                    return;
				}
				
				// Type 901 rows open the shared history instead of browsing, except in no-sync
				// mode. In both cases they stop here.
				if (item.getType() == 901) {
					if (!mFragActivity.isNoSyncMode()) {
						mFragActivity.startSharedHistoryHistory();
                    }
	                return;
				}
				
				// Taps are ignored while a download is running, so a second open cannot start.
				if (isDownloading()) {
                    return;
				}
				
                if (mActionBarHandler != null) {
                    mActionBarHandler.hideSearchBar();
                }
				if (mMultiSelectController.isMultiSelectMode()) {
					// In multi-select, only category 102 items and zip members can be toggled. The
					// controller's count must move with every flip of checked.
					if (item.getCategoryType() != 102 && !item.isInZipFile()) {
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
                    // In search results, add-to-zip is offered only when exactly one item is
                    // selected.
                    if (mActionBarHandler.isSearchResult()) {
                        if (mMultiSelectController.getSelectedCount() == 1) {
                            mActionBarHandler.setMenuItemAddToZipEnable(true);
                        } else {
                            mActionBarHandler.setMenuItemAddToZipEnable(false);
                        }
                    }
					
				} else {
					browseFileItem(item, true);
				}
			}
		}
	};
	
	private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			// Search results never enter multi-select. Returning false lets the normal click
			// handling run.
			if (mActionBarHandler.isSearchResult()) { // No multi-select in search results
                return false;
			}
			
			boolean result = false;
			if (pos < mAdapterFileList.size()) {
				FileInfo item = mAdapterFileList.get(pos);
				// Only idle items whose device status is not 1 can start multi-select. The pressed
				// item enters the mode already checked.
				if (item != null && item.mOper != 4 && item.mOper == 0 && item.mDeviceStatus != 1) {
					if (!mMultiSelectController.isMultiSelectMode()) {
						if (item.getCategoryType() == 102 ||
								item.isInZipFile()) {
							item.checked = true;
							enterMultiSelectMode(true);
	                        result = true;
						}
					}
				}
			}
            
			// Returns true only when multi-select was entered, so the long press is consumed only
			// then.
			return result;
	     }
	};	
	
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
	
	private View.OnClickListener mNoSourceDeviceClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (mNoDeviceDialog != null) {
            	mNoDeviceDialog.dismiss();
            }
        }
	};

    /**
     * Shows the toolbar for a failed or pending row: retry, optionally "original", then cancel.
     */
    private final View.OnClickListener mExclamationClickListener = new View.OnClickListener() {  
        @Override
        public void onClick(View v) {
        	// The view's tag is the row's toolbar LinearLayout, and that toolbar's tag is the
        	// Integer row position.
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
			// Tapping the row whose toolbar is already open just closes it.
			if (lastToolBarPos == pos) {
                return;
			}
            
    		FileInfo item = mAdapterFileList.get(pos);
    		
    		mToolBarController.removeAllActionItem();
    		// Retry is always offered, and cancel is always added last.
    		mToolBarController.addActionItem(mToolBarItemRetry);
    		
			if ((item.mOper == 3 || item.mOperStatus == 37) && item.mOperPath != null) {
				// Put the download file operation button before the cancel button. 
				Uri uri = Uri.parse(item.mOperPath);
				// The original button only show under two condition:
				// 1. The Android version below 4.4
				// 2. Or Android version above 4.4, this content path isn't come from Documents Provider.
				if (Build.VERSION.SDK_INT < 19 || !DocumentsContract.isDocumentUri(mFragActivity, uri)) {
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
	 * Builds and expands the per-row action toolbar. The row tapped again only closes it.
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
                // Share link is not offered inside a zip, and the share tutorial is only
                // considered when share link is offered.
                if (!mFragActivity.isInZIP()) {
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
			
			// Delete, rename and move are added only when the item is not a zip member, i.e.
			// mZipDir is null or empty.
			if (item.mZipDir == null || item.mZipDir.equals("")) {// can't be delete, move, rename in zip
                mToolBarController.addActionItem(mToolBarItemDelete);
                mToolBarController.addActionItem(mToolBarItemRename);
                mToolBarController.addActionItem(mToolBarItemMove);
            }
			
			// Add-to-zip needs a file, the premium purchase, and neither zip browsing nor IoT
			// storage.
			if (Utils.isTypeFile(item) && mActionBarHandler.isPremiumPurchased() && !mFragActivity.isInZIP() && !mFragActivity.isIotStorage()) {
				// can't Add to zip in zip
				mToolBarController.addActionItem(mToolBarItemZip);
			}

			// Every action item is enabled or disabled here, even items not added this time. A
			// later toolbar therefore never inherits the tutorial's disabled state.
			if (needTutorial) {
                mToolBarItemShare.setEnable(false);
                mToolBarItemDownload.setEnable(false);
                mToolBarItemViewAsPdf.setEnable(false);
                mToolBarItemDelete.setEnable(false);
                mToolBarItemRename.setEnable(false);
                mToolBarItemMove.setEnable(false);
                mToolBarItemZip.setEnable(false);
                final View view = v;
                
	        	// The tutorial starts only after the expand animation ends, so the on-screen
	        	// location and measured height are those of the settled row.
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
			
    		// Overflow items are moved into the "more" list before the action list is built from
    		// what remains.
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
	
    private final QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        public void onClick(View view, int title, int position) {
            if (mActionWindow != null) {
                mActionWindow.dismiss();
            }
            // Dismisses the popup first, then bounds-checks the row position against the list.
            if (position > mAdapterFileList.size() || position < 0) {
                return;
            }
            mToolBarController.closeToolBar(mListView);
            FileInfo item = mAdapterFileList.get(position);
            switch (title) {
            case R.string.download_as_pdf:
                // Setting checked marks this row as the selection the press handler acts on.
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
                // Share original is ignored while a download is running.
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
	 * Runs one toolbar action on the row at position. It is also called with a null view from the
	 * "more" dialog and from rename-again, so position must be a valid list index.
	 */
	private final ToolBarController.OnToolBarClickListener mOnToolBarClick = new ToolBarController.OnToolBarClickListener() {
		public void onClick(View view, int resId, int position) { 
			FileInfo item = mAdapterFileList.get(position);
			
			switch (resId) {
	            case R.drawable.ic_sharelink_n: {
	                if (!mFragActivity.isNoSyncMode()) {
	                    item.checked = true;
	                    Intent intent = new Intent(mFragActivity, ShareService.class);
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_ACTION", 0);
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_NAME", item.getDisplayName());
	                    intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", item.hashCode());
	                    // The local path is the default download directory followed by the item's
	                    // cache file name.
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
					
				case R.drawable.ic_share_n:
			        // The pressed action id is kept in mLastActionId.
			        mLastActionId = resId;
                    // Convertible documents get a choice popup that includes PDF, and a zip option
                    // only when browsing inside a zip. IoT storage skips the popup and shares the
                    // original directly.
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
				
                case R.drawable.ic_menu_t: {
                    ArrayList<ListDialog.ListDialogItem> listItem = mToolBarController.getToolBarItemMoreList();
                    if ((listItem != null) && (listItem.size() > 0)) {
                        if (mListDialog != null && mListDialog.isShowing()) {
                            mListDialog.dismiss();
                        }
                        mListDialog = new ListDialog(mFragActivity);
                        // The row position rides on the dialog as its extra tag, so the chosen
                        // entry can be replayed as a toolbar click.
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
		        	// Type 126 is retried under a new request id. The service gets both ids, and
		        	// the item switches to the new one only after the intent is sent.
		        	if (item.getType() == 126) {
	                    String newRequestId = Utils.generateRequestID(item.mDriveId);
	                    Intent intent = new Intent(mFragActivity, DownloadService.class);  
	                    intent.setAction("com.galdador.remotefiles.downloadservice");
	                    intent.putExtra("EXTRA_ACTION", 4);
	                    intent.putExtra("EXTRA_DRIVE_ID", item.mDriveId);
	                    intent.putExtra("EXTRA_REQUEST_ID", item.mRequestId);
	                    intent.putExtra("EXTRA_NEW_REQUEST_ID", newRequestId);
	                    mFragActivity.startService(intent);                
	                    
	                    item.mRequestId = newRequestId;
		            	item.mOper = 5;
		            	item.mOperStatus = 4;
		            	
		        		getCurrentAdapter().notifyDataSetChanged();
				        
		        	} else if (item.mOper == 2 || item.mOper == 3) {
	                    mDownloadingFileList.clear();
	                    mDownloadingFileList.add(item);
	            		// mOper 3 is retried with PDF conversion and mOper 2 without it.
	            		mConvertPdf = (item.mOper == 3);
	            		
	            		// Status 38 needs the zip password first. The target path is kept in
	            		// mDownloadPath for the password listener.
	            		if (item.mOperStatus == 38) {
		            		mPasswordZipfiles = mDownloadingFileList;
		            		mDownloadPath = item.mOperPath;
		            		mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mDownloadPasswordZipListener, 
		            				mCloseDialogClickListener, false);	            		
	            		} else {		        	
		                    downloadFiles(mDownloadingFileList, 2, false, item.mOperPath, null, null);	                
	            		}
			        
	            	} else if (item.mOper == 4) {
		            	Intent intent = new Intent(mFragActivity, AddToZipService.class);  
		                intent.setAction("com.galdador.remotefiles.addtozipservice");
		                intent.putExtra("EXTRA_ACTION", 3);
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
					// For an mOper 3 row, "original" re-downloads the same item to its pending
					// path with conversion turned off.
					if (item.mOper == 3) {
						mDownloadingFileList.clear();
						mDownloadingFileList.add(item);
						mConvertPdf = false;
						
						if (item.mOperStatus == 38) {
		            		mPasswordZipfiles = mDownloadingFileList;
		            		mDownloadPath = item.mOperPath;
		            		mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mDownloadPasswordZipListener, mCloseDialogClickListener, false);
		            		
						} else {
			            	downloadFiles(mDownloadingFileList, 2, false, item.mOperPath, null, null);						
						}
					}
					
					mToolBarController.closeToolBar(mListView);	            
	            }
					break;
					
				case R.drawable.ic_add_to_pdf_n: {
					ArrayList<FileInfo> f = new ArrayList<FileInfo>();
					f.add(item);
            		mConvertPdf = true;
            		
					// Encrypted zip members ask for the password before the PDF open starts.
					if (item.isInZipFile() && item.mZipEncryption) {
	            		mPasswordZipfiles = f;
	                    mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mOpenPasswordZipListener, mCloseDialogClickListener, false);
	                    
					} else {
						onListItemOpenPressed(f, true, false);
					}
					
					AnalyticsUtil.getInstance().sendEvent("click_view_as_pdf", "filetype_" + Utils.getFileExtension(item.getPath()), 0);
	            }
					break;
					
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
				
				case R.drawable.ic_move:
					item.checked = true;
					mFragActivity.startSelectRemotePathActivity(item);
					break;
					
				case R.drawable.ic_delete: {
					// checked marks the delete target. The confirm listener collects checked rows,
					// and the cancel listener clears them.
					item.checked = true;
					CharSequence dialogMessage = Html.fromHtml(
				    		"<b>" + item.getDisplayName() + "</b>" +
							"<p>" + getString(R.string.remote_deleted_dialog_message1) +
							"<p>" + getString(R.string.remote_deleted_dialog_message2));
					// Any open question dialog is closed first, so only one delete prompt exists
					// at a time.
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
					
				case R.drawable.ic_edit: {
					// checked marks the rename target for the confirm listener.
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
            // Expects mDownloadingFileList to be non-empty. The drive id and the reported path
            // come from its last entry.
            int[] dbID = new int[mDownloadingFileList.size()];
            FileInfo fileInfo = null;
            int count = mDownloadingFileList.size();
            for (int i = 0; i < count; i++) {
                fileInfo = mDownloadingFileList.get(i);
                dbID[i] = fileInfo.mDBId;
            }
            
            Intent intent = new Intent(mFragActivity, AddToZipService.class);  
            intent.setAction("com.galdador.remotefiles.addtozipservice");
            intent.putExtra("EXTRA_ACTION", 0);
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
            // The cancel button's tag is the Integer row position. Idle rows (mOper 0) have
            // nothing to cancel.
            int pos = (Integer) v.getTag();
            if (pos >= mAdapterFileList.size()) {
                return;
            }
            FileInfo item = mAdapterFileList.get(pos);
            if (item == null || item.mOper == 0) {
                return;
            }

            cancelAction(item, pos);
        }
    };
	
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
            // The title is set before the download, so the progress dialog for this save uses it.
            mProgressDialogTitle = getString(R.string.download_file_title_saving);
            if (passwordZip) {
                mPasswordZipfiles = mDownloadingFileList;
                mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mOpenPasswordZipListener, mCloseDialogClickListener, false);
                
            } else {
                FileInfo fileInfo = mDownloadingFileList.get(0);
                if (fileInfo != null) {
                    downloadFiles(mDownloadingFileList, 1, true, null, null, null);
                } else {
                    Log.e(TAG, "OpenAppOnItem error, fileInfo is null");
                }
            }
        }        
    };
    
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
			// Only the encrypted form of the password is stored on the first item. The query
			// result arrives through mQueryDataListener.
			item.mZipPassword = Utils.encryptPassword(password);
        	mDataManager.queryFileList(item,
        			mSharedPreferences.getInt(
                            "PREFERENCE_ADAPTER_SORTING_TYPE",
                            17),
                            mQueryDataListener, true);
	    }
    };  
	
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
	            // The encrypted copy stays on the FileInfo so "try again" can decrypt and reuse
	            // it. The plain password goes to this download.
	            fileInfo.mZipPassword = Utils.encryptPassword(password);
	        }
	        downloadFiles(mPasswordZipfiles, 1, true, null, password, null);
	        String action = "open";
	        if (mConvertPdf) {
	        	action = "view_as_pdf";
	        }
    		AnalyticsUtil.getInstance().sendEvent(action, "zip_password", 0);
	    }        
	};
	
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
                fileInfo = mDownloadingFileList.get(0);
                fileInfo.mZipPassword = Utils.encryptPassword(password);
            }
            
            // Shares with the password just entered. The encrypted copy stays on the first item
            // for a later retry.
            downloadProcessedFile(fileInfo, true, null, password);
        }
    };
    
    private final View.OnClickListener mDownloadPasswordZipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String password = "";
            if (mDialog != null) {
                password = ((InputTextDialog) mDialog).getEditText();
                mDialog.dismiss();
                mDialog = null;
            }
            
            // Needs both a parked list and a download target. mDownloadPath is set by the retry
            // and original-download actions.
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

	private DataManager.onDeleteListener mDeleteListener = new DataManager.onDeleteListener()
    {
        @Override
        public void onComplete(FileInfo fileInfo, int operType, boolean success, int fileDeletedAmount){
        	if(mToast != null){
        		mToast.cancel();
        		mToast = null;
        	}
        	
        	// onComplete may arrive off the UI thread, so all dialog and toast work is posted to
        	// it.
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
            			// A timeout shows an error dialog and returns before the toast and
            			// re-query. Its cancel button is relabelled OK.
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
            		
            		// The toast is kept in mToast so the next completion can cancel it before
            		// showing its own.
            		mToast = Toast.makeText(mFragActivity, toastString, Toast.LENGTH_LONG);
            		mToast.show();
            		
            		// The list is re-queried after every completion that is not a timeout, so it
            		// reflects the server's state.
            		mToolBarController.closeToolBar(mListView);
            		startQuery(true);
				}
			});

        }
        @Override
        public void onProgress(int progress, int total) {
        }
    };
    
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
            			// A rename is reported separately from a move, because both run through
            			// this listener.
            			if(operType == ARG_FILE_OPER_RENAME){
            				toastString = getString(R.string.rename_completed);
            				
            			}else if(operType == ARG_TYPE_FILE || operType == ARG_TYPE_DIRECTORY){
            				toastString = getString(R.string.moved_completed);
            			}
            		}else{
            			// A timeout ends like the delete listener: error dialog with an OK button,
            			// and no toast or re-query.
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
	 * The listener fields assigned below are set in the constructor rather than at their
	 * declarations.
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
				mIsShowShareOriginal = false;
			}
		};
		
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
	                    // Reuses the password stored encrypted on the first item, decrypted for
	                    // the download.
	                    downloadFiles(mDownloadingFileList, 1, true, null, Utils.decryptPassword(fileInfo.mZipPassword), null);
	                } else {
	                    Log.e(TAG, "OpenAppItem error, fileInfo is null");
	                }
				}
			}
		};
		
	    mExportTryAgainClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (mDialog != null) {
	                mDialog.dismiss();
	                mDialog = null;
	            }
	            
	            // mIsShowShareOriginal is set only when the failed export was a PDF conversion.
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
		
	    mExportShareOriginalClickListener = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (mDialog != null) {
	                mDialog.dismiss();
	                mDialog = null;
	            }
	            
	            mIsShowShareOriginal = false;

	            // Turns PDF conversion off, so this retry exports the file as it is.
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
		
		mToolBarItemMoreClickListener = new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	int toolbarItemPos = -1;
		    	
		        if (mListDialog != null && mListDialog.isShowing()) {
		        	// The row position is read from the dialog before it is dismissed. A selection
		        	// made when no dialog is showing does nothing.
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
				// Replays the chosen overflow entry as a toolbar click on the same row, with no
				// anchor view.
				mOnToolBarClick.onClick(null, iconResId, toolbarItemPos);
		    }
		};

	    mOpenAppOnItemClickListener = new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {            
	            if (mExportingAppInfoList == null || pos >= mExportingAppInfoList.size() 
	            		|| mDownloadingFileList == null || mDownloadingFileList.size() < 1) {
	                Log.e(TAG, "on click export app error!");
	                return;
	            }
	            
	            // Picking an app ends multi-select before the open starts.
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
	            	// Encrypted zip members ask for the password, and the open continues from
	            	// mOpenPasswordZipListener.
	            	mPasswordZipfiles = mDownloadingFileList;
	                mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mOpenPasswordZipListener, mCloseDialogClickListener, false);            
	                
	            } else {
	                FileInfo fileInfo = mDownloadingFileList.get(0);
	                if (fileInfo != null) {
	                    downloadFiles(mDownloadingFileList, 1, true, null, null, null);
	                } else {
	                    Log.e(TAG, "OpenAppOnItem error, fileInfo is null");
	                }
	            }
	        }
	    };
	    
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
	            // Sharing as a zip skips the password prompt, even for encrypted zip members.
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

		mMultiSelectTitleMenuListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
		    public void onClick(View view, int title, int position) {
		        if (mAdapterFileList == null) {
	                return;
		        }
		        
		        int fileCount = 0;
		        boolean isChecked = true;
				// Acts as a toggle. When everything is selected it clears all, otherwise it
				// selects every enabled, idle file or zip member. fileCount counts exactly the
				// items checked below.
				if (mMultiSelectController.isSelectAll()) {
					isChecked = false;
					mMultiSelectController.setSelectedCount(fileCount);
					
				} else {
					for (FileInfo item : mAdapterFileList) {
	                    if (item.mItemEnable && (item.getCategoryType() == 102 || item.isInZipFile())) {
	                        if (item.mOper == 0) {
	                            fileCount++;
	                        }
						}
					}
					mMultiSelectController.setSelectedCount(fileCount);
				}
				
	            for (FileInfo item : mAdapterFileList) {
	                if (!item.mItemEnable || (item.getCategoryType() != 102 && !item.isInZipFile())) {
	                    continue;
	                }
	                
	                if (item.mOper == 0) {
	                    item.checked = isChecked;
	                }
	            }
	            // Views are invalidated in place, with no data change, because only the checked
	            // flags moved.
	            getCurrentListView().invalidateViews();
				mMultiSelectController.updateMultiSelectTitleBar();
				mMultiSelectController.dismissTitleOptionItem();
				setConvertPDFVisible();
		    }
		};
		
		mOnDeleteCancelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling clears every checked flag and interrupts a running delete thread.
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
	                // Checked flags are cleared as the targets are collected, so the next action
	                // starts with no selection.
	                fileInfo.checked = false;
	            }
				
				int count = fileList.size();
				// Only a single selected item is deleted. Any other count is just logged.
				if (count == 1) {
					item = fileList.get(0);
					// The row is disabled until the re-query, so taps on it are ignored while the
					// delete runs.
					item.mItemEnable = false;
					showWaitingDialog(mFragActivity.getString(R.string.deleting));
					
					// Type 100 is deleted as a directory and file types as files. Anything else
					// goes straight to the completion listener as a failure.
					if (item.getType() == 100) {
						mDeleteThread = mDataManager.deleteDirectory(item, mDeleteListener);
						
					} else if (Utils.isTypeFile(item)) {
						mDeleteThread = mDataManager.deleteFile(item, mDeleteListener);
						
					} else {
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
							// The conflict check is an exact, case-sensitive match against the
							// display names in the current list.
							if (newName.equals(fInfo.getDisplayName())) {
								isNameConflict = true;
	                            break;
	                        }
						}
						
						if (!isNameConflict) {
							item.checked = false;
							int fType =	item.getType();
						
							String fromDir = item.getPath();
							// For shortcuts, the source path is built from mCurrentDir plus the
							// item name instead of getPath().
							if (item.isShortCut()) {
	                            fromDir = item.mCurrentDir + "/" + item.getName();
							}
							String action_event = null;
							// The first character of the parent directory is dropped. Directories
							// append newName without a separator, while files add "/" before it.
							String destPath = Utils.getDirFromPath(fromDir).substring(1);
							if(fType == 100){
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

							// The list is queried right away, and again by mMoveListener when the
							// rename completes.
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
						    
							// The item is checked again so rename-again can find it after the
							// conflict dialog.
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
		
		mOnRenameAgainClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            if (mAdapterFileList == null) {
	                return;
	            }

				ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
				int pos = 0;
				// pos counts every row before the first checked non-zip row. With no such row it
				// ends at the list size, and nothing is replayed.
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

		mINewFeatureTip = new RemoteFilesListAdapter.INewFeatureTip() {		
			@Override
			public boolean isShow(FileInfo item) {
				// The new-feature tip is never shown for any item.
				return false;
			}
		};
    }
}
