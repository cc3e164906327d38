package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import com.galdador.remotefiles.utility.Utils;
import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment{

	protected ArrayList<FileInfo> mAdapterFileList;

	private int mAdapterType;
	protected MainActivity mFragActivity;
	protected View mRootView;
	private boolean mIsNetworkConnected;
	protected ActionBarHandler mActionBarHandler;
	protected RemoteDataManager mDataManager;
	private QueryDataListener mQueryDataListener;
	protected MultiSelectController mMultiSelectController;
	protected ToolBarController mToolBarController;
	protected ListView mListView;
	private GridView mGridView;
	protected DirGallery mDirGallery;
	protected RemoteFilesListAdapter mListLayoutAdapter;
	private RemoteFilesListAdapter mGridLayoutAdapter;
	private DirGalleryAdapter mDirGalleryAdapter;
	private ArrayList<FileInfo> mDirAdapterList;

	private Dialog mNoDeviceDialog;
	private QuestionDialog mNoNetworkDialog;
	private Dialog mDialog;
	private Dialog mProgressDialog;
	private OneButtonDialog mDownloadDialog;
	private ArrayList<FileInfo> mDownloadingFileList;
	
	private QuickActionPopupWindow mActionWindow;
	private int mLastActionId;
	
	protected SharedPreferences mSharedPreferences;
	
	private View mNoSourceDevice;
	private TextView mNoSourceTitle;
	private View mNoSdcard;
	protected View mNoItem;
	private TextView mNoItemText;
	protected View mRefreshInfo;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	
	private int mGridViewItemSize;
	private int mGridViewDeviceSize;
	private int mGridViewItemSpacing;
	private boolean mPopupRedraw;
	private boolean mDirRedraw;
	private int mToolBarPos;
	
	private ToolBarItem mToolBarItemShareLink;
	private ToolBarItem mToolBarItemShare;
	private ToolBarItem mToolBarItemDownload;
	private ToolBarItem mToolBarItemZip;
	private ToolBarItem mToolBarItemViewAsPdf;
	private ToolBarItem mToolBarItemRetry;
	private ToolBarItem mToolBarItemOriginal;
	private ToolBarItem mToolBarItemCancel;
	private ToolBarItem mToolBarItemMore;
	private ToolBarItem mToolBarItemDelete;
	private ToolBarItem mToolBarItemRename;
	private ToolBarItem mToolBarItemMove;
	
	private final AdapterView.OnItemClickListener mGalleryOnItemClickListener;
	private final AdapterView.OnItemClickListener mListOnItemClickListener;
	private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener;
	private final View.OnClickListener mExclamationClickListener;
	private final View.OnClickListener mPopupClickListener;
	private final ToolBarController.OnToolBarClickListener mOnToolBarClick;
	private final View.OnClickListener mCancelClickListener;
	private final View.OnClickListener mBrowsePasswordZipListener;
	private final View.OnClickListener mCloseDialogClickListener;
	private View.OnClickListener mLeaveMultiSelectListener;
	private QuickActionPopupWindow.OnQuickItemClickListener mMultiSelectTitleMenuListener;
    private RemoteFilesListAdapter.INewFeatureTip mINewFeatureTip;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything here uses mFragActivity, which onAttach has already set, because onAttach
		// runs before onCreate.
		mQueryDataListener = new QueryDataListener();
		mAdapterFileList = new ArrayList<FileInfo>();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mFragActivity);
		
		mToolBarController = new ToolBarController(mFragActivity);

		// The list and grid adapters share mAdapterFileList. Clearing or refilling it changes both
		// views, but each adapter still needs its own notifyDataSetChanged.
		mListLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, 0, mToolBarController, 2, mINewFeatureTip);
		mListLayoutAdapter.setEnableCancel(true, mCancelClickListener);
		mListLayoutAdapter.setEnableExclamation(true, mExclamationClickListener);
		mListLayoutAdapter.setEnablePopup(true, mPopupClickListener);
		
		mGridLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, 1, mToolBarController, 2, mINewFeatureTip);
		mDirAdapterList = new ArrayList<FileInfo>();
		mDirGalleryAdapter = new DirGalleryAdapter(mFragActivity, mDirAdapterList);
		mDownloadingFileList = new ArrayList<FileInfo>();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.i("RemoteFilesFrag", "onAttach");
		super.onAttach(activity);
		mFragActivity = (MainActivity) activity;
		mDataManager = mFragActivity.getRemoteDataManager();
		mAdapterType = mFragActivity.getAdapterType();
		mActionBarHandler = mFragActivity.getActionBarHandler();
		// The controller is created only on the first attach. A later attach keeps the existing
		// one and only gives it the new action bar handler.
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
		// These receivers are registered per view and unregistered in onDestroyView, so each
		// register/unregister pair follows the view's lifetime.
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
		
		Utils.sNewFeatureTipUpload = mSharedPreferences.getBoolean("PREFERENCE_SHOW_TIPS_UPLOAD", false);

		mListView = (ListView) mRootView.findViewById(R.id.listView);
		mListView.setAdapter(mListLayoutAdapter);
		mListView.setOnItemClickListener(mListOnItemClickListener);
		mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
		
		mGridView = (GridView) mRootView.findViewById(R.id.gridView);
		mGridView.setAdapter(mGridLayoutAdapter);
		mGridView.setOnItemClickListener(mListOnItemClickListener);
		mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				setGridViewItemSize();
			}
		});
		
		mDirGallery = (DirGallery) mRootView.findViewById(R.id.dir_gallery);
		mDirGallery.setAdapter(mDirGalleryAdapter);
		mDirGallery.setOnItemClickListener(mGalleryOnItemClickListener);
		
		// After a configuration change, the open quick-action popup is closed and the same toolbar
		// item is clicked again so the popup reopens at the new layout. mPopupRedraw is cleared
		// first so this runs only once per change.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (mRootView != null && mPopupRedraw){
					mPopupRedraw = false;
					int firstPos = mListView.getFirstVisiblePosition();
					int lastPos = mListView.getLastVisiblePosition();
					// The popup is dismissed before the visibility check. If the row at
					// mToolBarPos has scrolled out of view, it stays closed instead of reopening.
					mActionWindow.dismiss();
					if (mToolBarPos > lastPos ||  mToolBarPos < firstPos){
						return;
					}
	   				mToolBarController.clickToolBarItem(mLastActionId);
				}
			}
		});
				
		mNoSourceDevice = mFragActivity.findViewById(R.id.no_source_device);
		mNoSourceTitle = (TextView) mNoSourceDevice.findViewById(R.id.no_source_title);
		mNoSdcard = mFragActivity.findViewById(R.id.no_sdcard);
		mNoItem = mRootView.findViewById(R.id.no_item);
		mNoItemText = (TextView) mRootView.findViewById(R.id.no_item_text);
		mRefreshInfo  = mRootView.findViewById(R.id.refresh_info);
		setupUI();
		addPullToRefreshView();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!Sys.isExternalStorageAvailable()){
			enableNoSdcard(true);
		}

		clearToolBar();
		initToolBarItems();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("RemoteFilesFrag", "onDestroy");
		// A download still showing its dialog is cancelled, not just dismissed.
		if (mDownloadDialog != null && mDownloadDialog.isShowing()){
			cancelProgressDialog(true);
		}

		if (mNoDeviceDialog != null && mNoDeviceDialog.isShowing()){
			mNoDeviceDialog.dismiss();
			// Dialog fields are set to null after dismissal because code such as checkQueryError
			// creates a new dialog only when the field is null.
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
		// The redraw is requested only if an action has already been chosen (mLastActionId > 0)
		// and its popup is still showing. The directory gallery is always flagged.
		if (mLastActionId > 0 && mActionWindow != null && mActionWindow.isShowing()) {
			mPopupRedraw = true;
		}
		mDirRedraw = true;
	}

	class QueryDataListener implements DataListener {

		@Override
		public void onQueryComplete(ArrayList<FileInfo> fileList, int arg) {
			// Results are handled through mHandler rather than in the callback. what 1 carries the
			// result code in arg1; what 2 carries 1 in arg1 and the result in arg2.
			Message msg = mHandler.obtainMessage(1, arg, 0, fileList);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onDownloadComplete(ArrayList<FileInfo> fileList, int arg) {
			Message msg = mHandler.obtainMessage(2, 1, arg, fileList);
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onDownloadProgressUpdate(FileInfo downloadFile, long progress) {
			// Progress is shown only while a download dialog exists, and the dialog is updated on
			// the UI thread.
			if (mDownloadDialog != null){
				mFragActivity.runOnUiThread(new ProgressDialogUpdateThread(downloadFile));
			}
		}
		
	}

	/**
	 * Returns false only for result codes not listed here. Every handled code, including 0,
	 * returns true, even when code 0 comes with a non-empty list.
	 */
	private boolean checkQueryError(int contentResult, ArrayList<FileInfo> fileList) {
		boolean hasError = true;
		
		// The refresh hint is hidden first and shown again only for an empty result with code 0.
		enableRefreshInfo(false);
		
		if (contentResult == 4){
			mFragActivity.onDeviceError();
		} else if (contentResult == 0) {
			if(fileList == null || fileList.size() <= 0){
				enableRefreshInfo(true);
				// The drawer opens for an empty result unless the current device status is 2.
				if (mDataManager.getCurrentDevice().mDeviceStatus != 2){
					mFragActivity.openDrawer();
				}
			}
		} else if (contentResult == 12 && mFragActivity.isInZIP()){
			String error = mDataManager.getErrorMessage();
			if (error != null && error.length() > 0){
				ArrayList<FileInfo> dirList = mDataManager.getDirPathList();
				// A path needs at least two entries to have a parent. The second-to-last entry is
				// re-queried with the cached list cleared.
				if (dirList.size() > 1){
					FileInfo file = dirList.get(dirList.size() - 2);
					startQuery(file, true);
				}
				
				// The error dialog is shown only when no other dialog is held in mDialog, so
				// repeated errors do not stack dialogs.
				if (mDialog == null){
					mDialog = Utils.showErrorDialog(mFragActivity, R.string.browse_failed_file_title, error, mCloseDialogClickListener);
				}
			}
		} else if (contentResult == 13 && mFragActivity.isInZIP()){
			// The data manager steps back out of the ZIP before asking for its password, so a
			// cancelled prompt leaves the previous directory current.
			mDataManager.backToPreviousDir();
			mDialog = Utils.showInputZipPasswordDialog(mFragActivity, mBrowsePasswordZipListener, mCloseDialogClickListener, true);
		} else if (contentResult == 3||
				   contentResult == 9 || 
				   contentResult == 10){
			enableBackgroundErrorMessage(true, R.string.folder_not_exist);
		}else {
			hasError = false;
		}
		return hasError;
	}

	/**
	 * Existing items are removed from the controller on every call. The items themselves are built
	 * only once and reused. Each item's id is its drawable resource id, and its tag holds its
	 * label text where one is set.
	 */
	private void initToolBarItems() {
		if (mToolBarController != null){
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
	
	public void startQuery(boolean force) {
		// The no-source view is hidden even when the query below returns early.
		enableNoSourceDevice(false);
		// While the no-SD-card view is visible (see onStart), no query is started.
		if (mNoSdcard != null && mNoSdcard.getVisibility() == View.VISIBLE){
			return;
		}
		
		if (!mFragActivity.isBindCCDServiceReady()){
			L.v("RemoteFilesFrag", "BindCCDService is not ready");
			return ;
		}
        
		// Multi-select mode is left before new data replaces the list its selection refers to.
		if (mMultiSelectController.isMultiSelectMode()) {
			leaveMultiSelectMode();
		}
		
        setProgressbar(true);
		if(mDataManager.getCurrentDirItem() == null){
			// With no current directory, the query starts at the root. The sort order comes from
			// preferences and defaults to 17.
			mDataManager.queryFileList(mDataManager.getRootFileItem(),
					   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", 17),
					   mQueryDataListener, force);
		}else{
			// When the folder is empty, force a refresh.
			if (mDataManager.getCurrentDirItem().getType() == 0 && mAdapterFileList.size() == 0){
				force = true;
			}
			mDataManager.queryFileList(mDataManager.getCurrentDirItem(),
 					   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", 17),
 					   mQueryDataListener, force);
		}
	}
	
	/**
	 * isClearCachedData empties the shown list at once so stale entries are not shown while the
	 * query runs. A null file falls back to re-querying the current directory through
	 * startQuery(boolean). Only that fallback checks the SD card and service state.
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
									   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", 17),
	 								   mQueryDataListener, false);
		}else {
			startQuery(false);
		}
	}

	public void changeSortingList(){
		// Re-sorting an empty list is skipped. The scroll position is saved before the new order
		// arrives.
		if (mAdapterFileList.size() > 0){
			setFirstVisiblePosition();
			RemoteFilesListAdapter adapter = getCurrentAdapter();
			adapter.notifyDataSetChanged();
			setProgressbar(true);
			mDataManager.queryFileList(mDataManager.getCurrentDirItem(), 
					   mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", 17),
					   mQueryDataListener, false);
		}
	}

	public void changeAdapterListType(int type){
		mAdapterType = type;
		// The separator is checked before setupUI switches views, so the newly shown adapter is
		// refreshed with the current type.
		checkSeparator();
		setupUI();
		getCurrentAdapter().notifyDataSetChanged();
	}
}
