/*
 * Shows a list of recent cloud documents, grouped by day and filtered by document type, and lets
 * the user open them. The hosting MainActivity calls setCloudDocsManager and then startQuery.
 * Results come back as messages to the Handler returned by getHandler, which rebuilds the list,
 * drives the download dialog and opens finished files. Broadcasts received between onStart and
 * onStop, plus network changes reported through onNetworkStateChanged, trigger a fresh list query.
 * mAllDocsList holds the full result, and mDocsAdapterList is the filtered, day-separated copy
 * that the adapter shows.
 */
package com.galdador.remotefiles.frag;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.ConflictHandlingActivity;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.RecentDocsAdapter;
import com.galdador.remotefiles.data.CloudDocsManager;
import com.galdador.remotefiles.utility.DocsDef;
import com.galdador.remotefiles.utility.DocsFileMetadataStruct;
import com.galdador.remotefiles.utility.DocsListComparator;
import com.galdador.remotefiles.utility.DocsUtils;
import com.galdador.remotefiles.utility.FragItemObj.DocsFileStruct;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class RecentDocsFrag extends Fragment {
	private final String TAG = "RecentDocsFrag";
	
	private View mRootView = null;
	private ListView mListView = null;
	private View mNoItemView = null;
	private View mTypeSpinner = null;
	private ImageView mTypeSpinnerIcon = null;
	private TextView mTypeSpinnerTitle = null;
	private QuickActionPopupWindow mTypePopupWindow;

	
	private Context mContext = null;
	private MainActivity mFragActivity = null;
	private ActionBarHandler mActionBarHandler = null;
	/**
	 * Rows the adapter shows: documents of the current type, with a separator row inserted before
	 * each new day. The adapter is built on this same list object, so it is cleared and refilled
	 * in place rather than replaced.
	 */
	private ArrayList<DocsFileStruct> mDocsAdapterList = null;
	/**
	 * Full result of the latest query, unfiltered; each type change refilters from this list
	 * without querying again.
	 */
	private ArrayList<DocsFileStruct> mAllDocsList = null;
	private RecentDocsAdapter mDocsAdapter = null;
	private ToolBarController mToolBarController = null;
	private NetworkUtility mNetworkUtility = null;	
	private QuestionDialog mNetworkErrorDialog = null;
	private OneButtonDialog mDownloadDialog = null;
	private OneButtonDialog mOneButtonDialog = null; 
	private CloudDocsManager mCloudDocsManager = null;
	private int mSortingType = DocsDef.SORTING_TYPE_DATE;
	private DocsEventReceiver mDocsEventReceiver = null;
	private PullToRefreshAttacher mPullToRefreshAttacher = null;
	
	/**
	 * These three arrays run in parallel and are indexed by mCurrentTypeId, 0 to 4. Index 0 means
	 * all types, and the popup item ids are these same indexes.
	 */
	private final int[] mTypeString = { R.string.type_all, 
			R.string.type_documents, R.string.type_preseantations, 
			R.string.type_spreadsheets, R.string.type_pdf};
	private final int[] mTypeSelector = {R.drawable.sel_dt_all, 
			R.drawable.sel_dt_doc, R.drawable.sel_dt_ppt,
			R.drawable.sel_dt_xls, R.drawable.sel_dt_pdf };
	private final int[] mTypeIcon = {R.drawable.ic_dt_all_p, 
			R.drawable.ic_dt_doc_p, R.drawable.ic_dt_ppt_p,
			R.drawable.ic_dt_xls_p, R.drawable.ic_dt_pdf_p};
	private int mCurrentTypeId = 0;
	private static final int ACTION_OPEN = 0;
	private static final int ACTION_SHARE = 1;

	/**
	 * onAttach runs before onCreate, so mFragActivity is already set when the helpers and adapter
	 * are built here. The adapter starts masked if there is no network at creation time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		mNetworkUtility = new NetworkUtility(mFragActivity);
		mAllDocsList = new ArrayList<DocsFileStruct>();
		mToolBarController = new ToolBarController(mFragActivity);
		mDocsAdapterList = new ArrayList<DocsFileStruct>();
		mDocsAdapter = new RecentDocsAdapter(mFragActivity, mDocsAdapterList, mToolBarController);
		mDocsAdapter.setEnablePopup(true, mPopupClickListener);
		mDocsAdapter.setMask(!mNetworkUtility.isNetworkConnected());

		super.onCreate(savedInstanceState);
	}
	@Override
	public void onAttach(Activity activity) {
		 Log.i(TAG, "onAttach");
	     super.onAttach(activity);
	     mFragActivity = (MainActivity) activity;
	     mContext = mFragActivity.getApplicationContext();
	     mActionBarHandler = mFragActivity.getActionBarHandler();
	     mPullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();
	}
	/**
	 * Runs after onCreateView, so mListView exists by the time it is registered for
	 * pull-to-refresh.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		addPullToRefreshView();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The adapter already exists from onCreate, so a recreated view is bound to the same list
		// data.
		mRootView = inflater.inflate(R.layout.recent_docs_frag, container, false);
		mListView = (ListView) mRootView.findViewById(R.id.listView);
		mListView.setAdapter(mDocsAdapter);
		mListView.setOnItemClickListener(mListOnItemClickListener);
		
		mNoItemView = mRootView.findViewById(R.id.no_item);
		mTypeSpinner = mRootView.findViewById(R.id.docs_spinner);
		mTypeSpinner.setOnClickListener(mOnTypeSpinnerClickListener);
		mTypeSpinnerIcon = (ImageView)mRootView.findViewById(R.id.docs_spinner_icon);
		mTypeSpinnerTitle = (TextView)mRootView.findViewById(R.id.docs_spinner_title);
		setupTypeSpinner();
		initTypePopupWindow();
		
		return mRootView;
	}
	/**
	 * The receiver is registered here and unregistered in onStop, so list refresh broadcasts only
	 * arrive while the fragment is started. The toolbar items are cleared first, so repeated
	 * starts do not add duplicate share and delete buttons.
	 */
	@Override
	public void onStart() {
		
		registerDocsEventReceiver();
		mToolBarController.removeAllActionItem();
		mToolBarController.setOnClickListener(mOnToolBarClick);
		// bottom actionbar
		Resources resource = getResources();
		// action - share
		int idShare = R.drawable.ic_share_n;
		ToolBarItem itemShare = new ToolBarItem(resource.getDrawable(idShare));
		// The drawable resource id doubles as the item id passed to mOnToolBarClick.
		itemShare.setId(idShare);
		mToolBarController.addActionItem(itemShare);
		// action - Delete
		int idDelete = R.drawable.ic_delete;
		ToolBarItem itemDelete = new ToolBarItem(resource.getDrawable(idDelete));
		itemDelete.setId(idDelete);
		mToolBarController.addActionItem(itemDelete);
			
		super.onStart();
	}
	@Override
	public void onStop() {
		
		unregisterDocsEventReceiver();
		
		super.onStop();
	}
	
	/**
	 * A toolbar position of 0 or more means a row's action toolbar is expanded, so Back collapses
	 * it first. Only a second Back closes the fragment.
	 */
	public void onBackPressed() {
		if( mToolBarController.getToolBarPos() >= 0 ) {		// close toolbar
			mToolBarController.closeToolBar(mListView);			
		} else
			mFragActivity.onFragmentClose(this);
	}	
	public void addPullToRefreshView(){
		// Skipped when the activity supplies no attacher, or when the fragment is not attached.
		if ((mPullToRefreshAttacher != null) && (mFragActivity != null)){
			mPullToRefreshAttacher.addRefreshableView(mListView,
					mFragActivity.mOnPullToRefreshListener);
		}
	}
	
	/**
	 * Syncs the spinner's icon and label with mCurrentTypeId. It must be called again after every
	 * type change.
	 */
	private void setupTypeSpinner() {

		mTypeSpinnerIcon.setImageResource(mTypeIcon[mCurrentTypeId]);
		mTypeSpinnerTitle.setText(mTypeString[mCurrentTypeId]);
	}

	private void initTypePopupWindow() {

		QuickActionItem quickItem;
		Resources resource = mFragActivity.getResources();
		
		mTypePopupWindow = new QuickActionPopupWindow(mTypeSpinner);
		mTypePopupWindow.showTitle(false);
		mTypePopupWindow.setTitleColorList();

		// Each item's id is its array index, which is what mTypeClick stores into mCurrentTypeId.
		for( int i = 0; i < mTypeString.length; i++ ){
			quickItem = new QuickActionItem();
			
			quickItem.setId(i);
			quickItem.setTitle(resource.getString(mTypeString[i]));
			quickItem.setTitleColorStateList(resource.getColorStateList(R.color.sel_list_item_title));
            quickItem.setIcon(resource.getDrawable(mTypeSelector[i]));
			quickItem.setOnClickListener(mTypeClick);
			
			mTypePopupWindow.addActionItem(quickItem);
		}
	}
	
	/**
	 * The null check keeps the receiver from being registered twice, and
	 * unregisterDocsEventReceiver resets it to null so the next onStart registers it again.
	 */
	private void registerDocsEventReceiver() {
		if( mDocsEventReceiver == null ) {
			mDocsEventReceiver = new DocsEventReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.ccd.action.ACTION_DOCS_DATASET_CONTENT_CHANGE");
            filter.addAction("com.galdador.ccd.action.ACTION_DOCS_ENGINE_STATE_CHANGE");
            filter.addAction("com.galdador.ccd.action.ACTION_DOCS_DATASET_COMPLETION");
			// Only the daemon, which holds this signature permission, may send these.
			mFragActivity.registerReceiver(mDocsEventReceiver, filter, "com.galdador.aop.permission.DATA_SYNCHRONIZATION", null);
		}
	}
	
	private void unregisterDocsEventReceiver() {
		if( mDocsEventReceiver != null ) {
			mFragActivity.unregisterReceiver(mDocsEventReceiver);
			mDocsEventReceiver = null;
		}
	}
	
	public void setCloudDocsManager(CloudDocsManager cloudDocsManager) {
		mCloudDocsManager = cloudDocsManager;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Requires setCloudDocsManager to have been called first. The result arrives later as a
	 * message to mHandler, which hides the progress indicator again.
	 */
	public void startQuery() {
		mCloudDocsManager.getDocsList(mSortingType, false);
		setProgressbar(true);	
	}
	
	/**
	 * Hiding also ends any pull-to-refresh gesture in progress; showing leaves it untouched.
	 */
	private void setProgressbar(boolean set) {
		if( mActionBarHandler != null )
			mActionBarHandler.setLoadingVisible(set);
		if ((set == false) && (mPullToRefreshAttacher != null))
			mPullToRefreshAttacher.setRefreshComplete();
		
	}
	
	/**
	 * A null list is ignored, so the rows already shown stay unchanged.
	 */
	private void updateAllDocsList(ArrayList<DocsFileStruct> list) {
		if( list != null ) {
			mAllDocsList.clear();
			mAllDocsList.addAll(list);
			updateAdapterList();
		}
	}
	
	/**
	 * Maps the selected label to a category; type 0 keeps every document. A separator is added
	 * whenever a document's day differs from the previous kept document, so only consecutive
	 * same-day documents share a header. For example, kept documents on days A, A and B give five
	 * rows: separator A, doc, doc, separator B, doc.
	 */
	private void updateAdapterList() {
		int type = 0;

		switch(mTypeString[mCurrentTypeId] ) {
		case R.string.type_all:
			type = 0;
			break;
		case R.string.type_documents:
			type = DocsDef.DOCS.CATEGORY_DOCUMENT;
			break;
		case R.string.type_spreadsheets:
			type = DocsDef.DOCS.CATEGORY_SPREADSHEET;
			break;
		case R.string.type_pdf:
			type = DocsDef.DOCS.CATEGORY_PDF;
			break;
		case R.string.type_preseantations:
			type = DocsDef.DOCS.CATEGORY_PRESENTATION;
			break;
		}      
		
		mDocsAdapterList.clear();
		String DateTimeOri = "";
		for(DocsFileStruct doc: mAllDocsList) {
 
	        if( type == 0 || doc.category == type ) {
	        	// lastChangedTime is read as epoch milliseconds and formatted in the device time
	        	// zone, so the day boundaries follow local time.
	        	Date d = new java.sql.Date(doc.lastChangedTime);   
	        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");    
	        	String DateTime = dateFormat.format(d);
	  			if (!DateTime.equals(DateTimeOri)){
	  				DateTimeOri = DateTime;
	  				DocsFileStruct DateTimeItem = new DocsFileStruct();
	  				DateTimeItem.dateTime = DateTime;
	  				DateTimeItem.isSeparator = true;
	  				mDocsAdapterList.add(DateTimeItem);
	  			}
  			mDocsAdapterList.add(doc);
		}	
		}
		// The empty view appears only when no document matches the current type, even if
		// mAllDocsList is not empty.
		if( mDocsAdapterList.size() == 0 )
			setNoItems(true);
		else
			setNoItems(false);
		mDocsAdapter.notifyDataSetChanged();
        
	}
	
	private void setNoItems(boolean enable) {

		// Before onCreateView has run, the views are null and the call does nothing.
		if (mNoItemView != null && mListView != null) {
			if (enable && mNoItemView.getVisibility() != View.VISIBLE) {
				mNoItemView.setVisibility(View.VISIBLE);
			} else if (!enable && mNoItemView.getVisibility() == View.VISIBLE) {
				mNoItemView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Opened when a document has more than one revision; the extras carry the name, component id
	 * and revision for ConflictHandlingActivity to resolve.
	 */
	private void launchConflictDialog(String name, String compid, String lastRevision){
        Intent conflictHandlingIntent = new Intent();
        conflictHandlingIntent.setClass(mFragActivity, ConflictHandlingActivity.class);
        conflictHandlingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        conflictHandlingIntent.putExtra("DocName", name);
        conflictHandlingIntent.putExtra("CompId", compid);
        conflictHandlingIntent.putExtra("LatestRevision", lastRevision);
        startActivity(conflictHandlingIntent);
	}
	
	/**
	 * Opens an already downloaded file with an external viewer, using a file URI and a MIME type
	 * derived from the path. If no MIME type is found, nothing happens. If no app can handle the
	 * type, an error dialog is shown instead of failing.
	 */
	private void openFile(DocsFileStruct file) {
		if (file!= null && file.downloadPath != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String path = file.downloadPath;
			File downloadedFile = new File(path);
			if (downloadedFile != null && downloadedFile.exists()) {
				Uri data = Uri.fromFile(new File(path));
				if (data == null) {
					Log.e(TAG, "open file error! data uri is null");
				} else {
					String mimeType = DocsUtils.getFileMimeType(path);
					if (mimeType != null) {					
						intent.setDataAndType(data, mimeType);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException anf) {
							Log.e(TAG, "open file, activity not found");
							OneButtonDialog dialog = new OneButtonDialog(mFragActivity);
							dialog.setTitle(R.string.open_file_failed_title);	// open file error title
							dialog.setDescriptionMessage(R.string.open_file_failed_message);	// open file error message
							dialog.setButtonInfo(R.string.ok);
							dialog.show();	
						}
					}
				}				
			} else {
				Log.e(TAG, "open file error! file not exist");
			}
		} else {
			Log.e(TAG, "open file error! file is null or download path is null");
		}
	}
		
	/**
	 * Used for every download failure status. A second failure while the dialog is still visible
	 * does not stack another dialog, but it still hides the progress indicator.
	 */
	private void showTimeoutDialog() {
		if( mOneButtonDialog == null || mOneButtonDialog.isShowing() != true ) {
			mOneButtonDialog = DocsUtils.showOneButtonDialog(mFragActivity,
				mFragActivity.getString(R.string.warning),
				mFragActivity.getString(R.string.timeout),
				mOneButtonOnOkClickListener, 
				mOneButtonOnCancelListener);
		}
		
		setProgressbar(false);
	}
	
	/**
	 * Clearing the reference lets showTimeoutDialog and the in-sync message create a new dialog
	 * next time.
	 */
	private void dismiss() {
		if (mOneButtonDialog != null) {
			mOneButtonDialog.dismiss();
			mOneButtonDialog = null;
		}
	}
	
	/**
	 * Called from both the dialog's cancel button and its cancel event, and on network loss. The
	 * manager's cancel runs even when no dialog is open.
	 */
	private void cancelDownload() {
		Log.e(TAG, "cancel download");
		if (mDownloadDialog != null) {
			mDownloadDialog.dismiss();
			mDownloadDialog = null;
		}
		mCloudDocsManager.cancelDownload();
	}
	
	/**
	 * action is ACTION_OPEN or ACTION_SHARE and travels as arg2 through the download to
	 * DOWNLOAD_COMPLETED. A cached file skips the network entirely: a SUCCESS message is posted to
	 * mHandler, so cached and fresh downloads take the same completion path.
	 */
	private void downloadFile(DocsFileStruct file, int action) {
		if (DocsUtils.hasCacheFile(mContext, file)) {
			// file is cached, no need to call webservice to check update		
			mHandler.sendMessage(mHandler.obtainMessage(DocsDef.MSG.DOWNLOAD_COMPLETED, DocsDef.DownloadStatus.SUCCESS, action, file));
		} else {
			// Without a connection, or in no-sync power mode, a dialog explains why and no
			// download starts.
			if (!mNetworkUtility.isNetworkConnected()) {
				Sys.showNoConnectionDialog(mFragActivity);
				Log.e(TAG, "network connection error");
				return;
			} else {
				if (Sys.isNoSyncMode(mContext) == true) {
					Sys.showPowerModeNoSyncDialog(mFragActivity);
					Log.e(TAG, "current power mode is no-sync");
					return;
				} else {
					mCloudDocsManager.downloadFile(file, action);

					String title = null;
					if (action == ACTION_OPEN){
						title = mFragActivity.getString(R.string.opening);
					}
					else {
						title = mFragActivity.getString(R.string.downloading);
					}

					// The dialog starts at zero bytes of the full size; DOWNLOAD_PROGRESS messages
					// then update both the text and the percentage.
					String message = Sys.getSizeString(mContext, 0L) + " /"
							+ Sys.getSizeString(mContext, file.size);
					mDownloadDialog = Utils.showDownloadDialog(mFragActivity,
							title, message,
							mProgressDialogOnCancelClickListener, 
							mProgressDialogOnCancelListener);
				} 
			}
		}
	}
	
	/**
	 * Receives results from CloudDocsManager and from downloadFile on the main thread. Messages
	 * that arrive while the activity is finishing are dropped, so no dialogs or list updates run
	 * on a closing screen.
	 */
	private Handler mHandler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);

			if( mFragActivity.isFinishing() == false ) {
				switch(msg.what) {
				case DocsDef.MSG.QUERY_CACHE_COMPLETED:	// docs list queried
				{
					ArrayList<DocsFileStruct> docsFileList = (ArrayList<DocsFileStruct>)msg.obj;
					updateAllDocsList(docsFileList);
					// An empty cache result leaves the progress indicator on until the cloud query
					// finishes.
					if(docsFileList != null && docsFileList.size() > 0)
						setProgressbar(false);
					break;
				}
				case DocsDef.MSG.QUERY_CLOUD_COMPLETED:	// docs list query finished, arg2 holds the status
				{
					setProgressbar(false);
					int status = msg.arg2;
					// Error statuses keep the current list. Only a success status replaces it,
					// after sorting by date so that same-day documents sit together for the
					// separator grouping.
					switch (status) {
						case DocsDef.QueryCloudListStatus.UNKNOWN_ERROR:
							break;
						case DocsDef.QueryCloudListStatus.NETWORK_ERROR:	// no connection
							// The dialog is shown only if the device really is offline now. Any
							// previous instance is dismissed first so only one stays visible.
							if (!mNetworkUtility.isNetworkConnected()) {
								if (mNetworkErrorDialog != null && mNetworkErrorDialog.isShowing()){
									mNetworkErrorDialog.dismiss();
								}
								mNetworkErrorDialog = Sys.showNoConnectionDialog(mFragActivity);
							}
							break;
						case DocsDef.QueryCloudListStatus.NETWORK_LIMITED:
							break;
						default:
							ArrayList<DocsFileStruct> docsFileList = (ArrayList<DocsFileStruct>)msg.obj;
							Collections.sort(docsFileList, new DocsListComparator(DocsDef.SORTING_TYPE_DATE));
							updateAllDocsList(docsFileList);
							break;
					}
					break;
				}
				case DocsDef.MSG.QUERY_CONFLICT_COMPLETED:	// docs meta data
				{
					DocsFileMetadataStruct metadata = (DocsFileMetadataStruct)msg.obj;
					if(metadata != null) {
						Log.d(TAG, "mMetadata.revList.size=" + metadata.revList.size());
						// More than one revision means a conflict, so the resolution screen opens.
						// Otherwise the user is told the file is in sync, unless a one-button
						// dialog is already showing.
						if( 1 < metadata.revList.size()) {
							launchConflictDialog(metadata.fullPath, metadata.compId,"0");
	
						} else{
							if ( mOneButtonDialog != null && mOneButtonDialog.isShowing() == true )
								break;
							mOneButtonDialog = DocsUtils.showOneButtonDialog(mFragActivity,
									mFragActivity.getString(R.string.warning),
									mFragActivity.getString(R.string.in_sync),
									mOneButtonOnOkClickListener, 
									mOneButtonOnCancelListener);
						}
					}
					break;
				}
				case DocsDef.MSG.DOWNLOAD_PROGRESS:	// download progress
					// Progress is applied only while the download dialog is visible, so updates
					// after a cancel are ignored.
					if (mDownloadDialog != null && mDownloadDialog.isShowing()	== true) {						
						if(msg.obj != null) {
							int percent = msg.arg1;
							DocsFileStruct downloadingFile = (DocsFileStruct) msg.obj;
							String message = Sys.getSizeString(mContext, downloadingFile.downloadedSize) + " /" 
									+ Sys.getSizeString(mContext, downloadingFile.size);
							mDownloadDialog.setProgressMessage(message);
							mDownloadDialog.setProgress(percent);			
						}
					}
					break;
				case DocsDef.MSG.DOWNLOAD_COMPLETED:	// download complete, arg1 holds the result
					if (mDownloadDialog != null && mDownloadDialog.isShowing()	== true) {
						mDownloadDialog.dismiss();
					}
					
					// arg1 is the download status, arg2 the action and obj the file, matching the
					// message built in downloadFile.
					switch (msg.arg1) {
					case DocsDef.DownloadStatus.SUCCESS:	
						// launch activity to open item
						if(msg.obj != null ) {
							DocsFileStruct file = (DocsFileStruct)msg.obj;
							int action = msg.arg2;
							if (action == ACTION_OPEN) {
								openFile(file);
							} else if (action == ACTION_SHARE) {
							}
						}
						break;

					case DocsDef.DownloadStatus.PATH_ERROR:
					case DocsDef.DownloadStatus.SPACE_NOT_ENOUGH:
					case DocsDef.DownloadStatus.HTTP_CLIENT_ERROR:
					case DocsDef.DownloadStatus.LOCAL_HTTP_INFO_ERROR:
					case DocsDef.DownloadStatus.HTTP_RESPONSE_ERROR:
					case DocsDef.DownloadStatus.IO_EXCEPTION:
					case DocsDef.DownloadStatus.EXCEPTION:
						// launch dialog to show download failed message
						showTimeoutDialog();
						break;

					default:
						break;
					}
					break;
				}				
			}
		}
	};
	
	private View.OnClickListener mOneButtonOnOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}				
	};
	
	private DialogInterface.OnCancelListener mOneButtonOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			dismiss();				
		}
	};
	
	private View.OnClickListener mProgressDialogOnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelDownload();
		}
	};
	
	private DialogInterface.OnCancelListener mProgressDialogOnCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			cancelDownload();
		}
	};
	
	private View.OnClickListener mOnTypeSpinnerClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mTypePopupWindow.show();
		}
	};
	
	/**
	 * Choosing the type already selected only closes the popup. A new type refilters mAllDocsList
	 * locally, without a new query.
	 */
	private final QuickActionPopupWindow.OnQuickItemClickListener mTypeClick = 
			new QuickActionPopupWindow.OnQuickItemClickListener(){
		@Override
		public void onClick(View view, int id, int position) {
			mTypePopupWindow.dismiss();
			if( mCurrentTypeId != id ) {
				mCurrentTypeId = id;
				updateAdapterList();
				setupTypeSpinner();
			}
		}		
	};
	
	private final AdapterView.OnItemClickListener mListOnItemClickListener = 
		new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// The bounds check guards against a stale position after the list has been rebuilt.
			// Only rows in NORMAL status react.
			if( mDocsAdapterList != null && mDocsAdapterList.size() > pos ) {
				DocsFileStruct docs = mDocsAdapterList.get(pos);
				if (docs != null && docs.status == DocsDef.Status.NORMAL)
				{
					// Documents with several revisions go to a conflict query instead of opening,
					// and that query needs a connection and a sync-enabled power mode.
					if ( 1 < docs.numOfRevisions ) {
						if (!mNetworkUtility.isNetworkConnected()) {
							Sys.showNoConnectionDialog(mFragActivity);
							Log.e(TAG, "network connection error");					
						} else if (Sys.isNoSyncMode(mContext) == true) {
							Sys.showPowerModeNoSyncDialog(mFragActivity);
							Log.e(TAG, "current power mode is no-sync");						
						} else {
							mCloudDocsManager.getConflictList(docs.compId, docs.fullPath);
						}
					} else {
						downloadFile(docs, ACTION_OPEN);
					}
				}
			}
		}
	};
	
	/**
	 * The clicked view's tag is the row's toolbar layout, and that layout's tag is the row
	 * position. The open toolbar is always closed first, and a new one opens only for a different
	 * row, so tapping the same row twice toggles it shut.
	 */
	private final View.OnClickListener mPopupClickListener = 
		new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if( v.getTag() != null && mDocsAdapterList != null) {
				LinearLayout toolbar = (LinearLayout) v.getTag();
				if( toolbar != null ) {
					int pos = (Integer) toolbar.getTag();
					if( pos < mDocsAdapterList.size() ) {
						int lastToolBarPos = mToolBarController.getToolBarPos();
						                      
						mToolBarController.closeToolBar(mListView);
						if( lastToolBarPos != pos ) {
							mToolBarController.createActionList(toolbar,pos);
							mToolBarController.expandToolBar(pos, toolbar, mListView);
						}
					}
				}	
			}
		}
	};
	
	private final ToolBarController.OnToolBarClickListener mOnToolBarClick = 
			new ToolBarController.OnToolBarClickListener() {
		@Override
		public void onClick(View view, int id, int position) {
			switch(id) {
			
			}
		}
		
	};
	
	/**
	 * Both dataset broadcasts reload the list from the manager. The completion broadcast first
	 * writes the uploaded document's new time and revision into the cache provider.
	 */
	private class DocsEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent != null ) {
				String action = intent.getAction();
				Log.d(TAG, "action = " + action);
				// getAction can return null, so a broadcast without an action would throw here.
				if (action.equals("com.galdador.ccd.action.ACTION_DOCS_DATASET_COMPLETION")) {

					uploadCompleteUpdateDB(intent);

					if(mCloudDocsManager != null) {
						mCloudDocsManager.getDocsList(mSortingType, true);
					}
				// Get latest doc list after any content change
				} else if (action.equals("com.galdador.ccd.action.ACTION_DOCS_DATASET_CONTENT_CHANGE")) {
					if ( mCloudDocsManager != null ) {
						mCloudDocsManager.getDocsList(mSortingType, true);
					}				
				} else if (action.equals("com.galdador.ccd.action.ACTION_DOCS_ENGINE_STATE_CHANGE")) {
					
				}
			}
		}
		
	}

	/**
	 * Updates the cached row whose comp_id matches the broadcast, setting last_changed, revision
	 * and, when the local file exists, download_file_time. This runs before the list reload in
	 * onReceive, so the reload sees the new values.
	 */
	private void uploadCompleteUpdateDB(Intent intent){
		if (intent != null) {
			String filePath = intent.getExtras().getString("com.galdador.ccd.extra.EXTRA_DOCS_FILE_PATH_AND_NAME");
			long modifyTime = intent.getExtras().getLong("com.galdador.ccd.extra.EXTRA_DOCS_MODIFY_TIME");
			String name = intent.getExtras().getString("com.galdador.ccd.extra.EXTRA_DOCS_DOCUMENT_NAME");
			// Turning %20 into + lets URLDecoder turn it into a space; for example "My%20Doc"
			// becomes "My+Doc" and then "My Doc". If decoding fails, the +-substituted name is
			// kept.
			String decodeName = name.replaceAll("%20","\\+");
			try{
				decodeName = URLDecoder.decode(decodeName, "UTF-8");
			} catch(Exception e){
				Log.w(TAG, "decode name fail " + e.getMessage());
			}
			Log.i(TAG, "Docs upload completly, decodeName= " + decodeName);
			int  result = intent.getExtras().getInt("com.galdador.ccd.extra.EXTRA_DOCS_MODIFY_TIME");
			long compId = intent.getExtras().getLong("com.galdador.ccd.extra.EXTRA_DOCS_COMP_ID");
			long revision = intent.getExtras().getLong("com.galdador.ccd.extra.EXTRA_DOCS_REVISION");

			Log.i(TAG, "Docs upload completly, file path= " + filePath);
			Log.i(TAG, "Docs upload completly, modifyTime= " + modifyTime);
			Log.i(TAG, "Docs upload completly, name= " + name);
			Log.i(TAG, "Docs upload completly, result= " + result);
			Log.i(TAG, "Docs upload completly, compId= " + compId);
			Log.i(TAG, "Docs upload completly, revision= " + revision);

			ContentResolver contentResolver = mFragActivity.getContentResolver();
			Uri uri = Uri.parse("content://com.galdador.remotefiles.provider.DocsCacheProvider/docs");
			ContentValues values = new ContentValues();
			// The extra is in seconds and the provider stores milliseconds; for example 1,500 s is
			// stored as 1,500,000.
			values.put("last_changed", modifyTime * 1000);//milli-seconds
			values.put("revision", revision);
			String where = "comp_id = ?";
			String[] selectionArgs = {String.valueOf(compId)};
			File file = new File(filePath);
			// download_file_time is left out of the update when the path is not an existing
			// regular file.
			if ((file != null) && file.exists() && file.isFile()) {
				values.put("download_file_time", file.lastModified());
			}
			contentResolver.update(uri, values, where, selectionArgs);
		}
	}

	/**
	 * Called by the activity when connectivity changes. Going offline masks the rows and cancels
	 * any download. Coming back online clears the no-connection dialog and reloads the list, but
	 * only while the user is signed in.
	 */
	public void onNetworkStateChanged(boolean isConnected) {

		// Before onCreateView the list view is null and the change is ignored; onCreate sets the
		// mask from the connection state again anyway.
		if (mDocsAdapter != null && mListView != null){
			mDocsAdapter.setMask(!isConnected);
			mListView.invalidateViews();
			if (!isConnected) {
				cancelDownload();
			} else {
				if(mNetworkErrorDialog != null && mNetworkErrorDialog.isShowing()){
					mNetworkErrorDialog.dismiss();
				}
				if (Sys.isSignedInAcerCloud(mContext)) {
					//start query docs list
					mCloudDocsManager.getDocsList(mSortingType, true);
				}
			}
		}
	}
}
