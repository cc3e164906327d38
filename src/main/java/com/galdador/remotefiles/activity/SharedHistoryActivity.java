/*
 * Shows the user's shared-file links in a list, merging finished shares from the cloud FileShare
 * service with pending, running or failed entries read from the local share_queue content
 * provider. Startup runs in order: onCreate builds the views and starts SDK initialization, the
 * init callback fetches the FileShare object and launches GetSharedHistoryTask, and that task's
 * merged, sorted result replaces mShareItemList and refreshes the list. While the activity lives,
 * ShareFileReceiver turns ShareService broadcasts into status and byte-count updates on the row
 * with the same file hash. Row buttons cancel or retry a queue entry through ShareService, and a
 * per-row toolbar copies a link or deletes a share through DeleteSharedFileTask.
 */
package com.galdador.remotefiles.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.FileShare;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.activity.PasscodeBaseActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.service.ShareService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ShareItem;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import com.galdador.remotefiles.utility.Utils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SharedHistoryActivity extends PasscodeBaseActivity 
{
	private static final String TAG = SharedHistoryActivity.class.getSimpleName();
	/**
	 * Holds this activity so the inner classes and anonymous listeners can pass a Context without
	 * writing SharedHistoryActivity.this.
	 */
	private Activity mActivity = null;
	
	/**
	 * Created in onCreate and released in onDestroy; mFileShare and every ReportEvent built in the
	 * toolbar handler come from it.
	 */
	private CcdiClient mCcdiClient = null;
	/**
	 * Refresh menu item whose action view holds the progress bar that setLoadingVisibility
	 * toggles; it stays null until onCreateOptionsMenu has run.
	 */
	private MenuItem mMenuRefresh = null;
	
	/**
	 * Set only when SDK initialization reports 0; the history query calls list() on it and the
	 * delete task calls delete() on it.
	 */
	private FileShare mFileShare = null;
	/**
	 * The most recently started history query, kept so a new query or onDestroy can cancel it.
	 */
	private GetSharedHistoryTask mGetSharedHistoryTask = null;
	
	private View mViewEmpty = null;
	private ListView mListView = null;
	private ShareAdapter mShareAdapter = null;
	/**
	 * Tracks which row's toolbar is open (getToolBarPos) and builds its buttons; getView compares
	 * each row's position against it to decide whether that row's toolbar is shown.
	 */
	protected ToolBarController mToolBarController = null;
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Backing list of the adapter, shared by the history task, the broadcast receiver, the delete
	 * task and the row listeners, all of which run on the UI thread. Positions stored in row view
	 * tags index into it as of the last bind. It is refilled in place (clear then addAll), so the
	 * adapter always reads the same list object.
	 */
	private List<ShareItem> mShareItemList = null;
	
	/**
	 * Non-null exactly while registered, which lets register and unregister be called more than
	 * once without effect.
	 */
	private ShareFileReceiver mShareFileReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shared_history);
		
		mActivity = this;
		
		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.shared_history);
        
        // Pad the action bar home icon
        ImageView ab_activity_icon = (ImageView)findViewById(android.R.id.home);
        // The framework home view id is tried first; if it finds nothing, the app's own R.id.home
        // is looked up, and padding is applied only when either lookup returned a view.
        if (ab_activity_icon == null)
        {
            ab_activity_icon = (ImageView)findViewById(R.id.home);
        }
        if (ab_activity_icon != null)
        {
	        // Only right padding is set, using the title_padding_left dimension truncated to whole
	        // pixels by the int cast.
	        ab_activity_icon.setPadding(0, 0, (int)getResources().getDimension(R.dimen.title_padding_left), 0);
        }

		// Created before the SDK callback, the receiver and the adapter can reach it, so none of
		// them ever sees a null list during normal startup.
		mShareItemList = new ArrayList<ShareItem>();
		
		setLoadingVisibility(true);
		
		try
        {
            // initSDK reports back through mOnSDKInitListener, and the history query is started
            // only from that callback. If the constructor or initSDK throws, the exception is only
            // printed, mFileShare stays null and no query runs.
            mCcdiClient = new CcdiClient(this);
            
            // Initialize the SDK
            mCcdiClient.initSDK(mOnSDKInitListener, true);
        }
        catch (AcerCloudIllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (AcerCloudIllegalStateException e)
        {
            e.printStackTrace();
        }
		
		mViewEmpty = findViewById(R.id.wrapper_empty);
		mListView = (ListView)findViewById(R.id.listview);
		mShareAdapter = new ShareAdapter();
		// The adapter reads mShareItemList directly, so after any change to that list a
		// notifyDataSetChanged or invalidateViews call is what updates the screen.
		mListView.setAdapter(mShareAdapter);
		
		mToolBarController = new ToolBarController(mActivity);
		
		// Registered in onCreate and unregistered in onDestroy, so progress broadcasts keep
		// updating the list while the activity is stopped but not yet destroyed.
		registerShareFileReceiver();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		// Each time the activity becomes visible, the open-toolbar position is reset and rows
		// redrawn before the two toolbar actions are rebuilt.
		clearToolBar();
		
		initToolBarItems();
	}

	@Override
    public void onDestroy() 
    {
        super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a pending query
        // does not refill the list or touch views after destruction.
        if (mGetSharedHistoryTask != null)
        {
            mGetSharedHistoryTask.cancel(true);
        }
        // Dismissing here keeps a delete spinner from staying attached to a destroyed window.
        dismissProgressDialog();
        try
        {
        	// mCcdiClient is null when its constructor threw in onCreate, so deInitSDK is skipped
        	// then.
        	if (mCcdiClient != null)
        	{
        		mCcdiClient.deInitSDK();
        	}
        }
        catch (AcerCloudIllegalStateException e)
        {
            e.printStackTrace();
        }
        
        unregisterShareFileReceiver();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Group 1 with id Def.MENU_ITEM_PROGRESS; the item displays the R.layout.progress action
		// view instead of a titled button, and setLoadingVisibility later shows or hides
		// R.id.act_progress_loading inside it.
		mMenuRefresh = menu.add(1, Def.MENU_ITEM_PROGRESS, 0, R.string.refresh).setVisible(true);
		
		MenuItemCompat.setShowAsAction(mMenuRefresh, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setActionView(mMenuRefresh, R.layout.progress);
		

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the home arrow is handled, acting like Back; every item, handled or not, is still
		// passed on to super.
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void registerShareFileReceiver()
	{
		// Skipping when a receiver already exists prevents a second registration and the duplicate
		// onReceive calls it would cause.
		if (mShareFileReceiver == null) 
		{
			mShareFileReceiver = new ShareFileReceiver();
			IntentFilter intentFilter = new IntentFilter();
            // Seven ShareService actions: share creation failure, plus start, progress and finish
            // for remote downloads and for share uploads. onReceive compares against these exact
            // strings, so any change to an action string must be made in both places and in the
            // service.
            intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_SHARE_CREATE_FAILED");
			intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_DOWLOAD_REMOTE_START");
			intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_DOWLOAD_REMOTE_PROGRESS");
			intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_DOWLOAD_REMOTE_FINISH");
			intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_UPLOAD_SHARE_START");
			intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_UPLOAD_SHARE_PROGRESS");
			intentFilter.addAction("com.galdador.remotefiles.service.ShareService.BROADCAST_UOLOAD_SHARE_FINISH");
			
			registerReceiver(mShareFileReceiver, intentFilter);
		}
	}
	
	private void unregisterShareFileReceiver()
	{
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the null guard and the reset to null keep a repeated call from failing.
		if (mShareFileReceiver != null)
		{
			unregisterReceiver(mShareFileReceiver);
			mShareFileReceiver = null;
		}
	}
	
	
	CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() 
    {
        @Override
        public void onResult(int result) 
        {
            // Only a result of 0 is treated as success; any other value is ignored, so no query
            // runs and the loading indicator is left as it was.
            if (result == 0) 
            {
                try 
                {
                    mFileShare = mCcdiClient.getFileShare();
                    
                    startQuery();
                    
                } 
                catch (AcerCloudException e) 
                {
                    // When getFileShare throws, the indicator is hidden, no query runs and no
                    // message is shown to the user.
                    setLoadingVisibility(false);
                    e.printStackTrace();
                }
            } 
        }
    };
    
    private void initToolBarItems()
	{
		// All existing items are removed first so repeated onStart calls do not add duplicate
		// buttons. Each item's id is its drawable resource id, and mOnToolBarClick switches on
		// those same ids, so an icon and its action must be changed together.
		if (mToolBarController != null)
		{
			mToolBarController.removeAllActionItem();
			
			mToolBarController.setOnClickListener(mOnToolBarClick);
			Resources resource = mActivity.getResources();
			
			int idShareLink = R.drawable.ic_sharelink_n;
			ToolBarItem toolBarItemShareLink = new ToolBarItem(resource.getDrawable(idShareLink));
			toolBarItemShareLink.setId(idShareLink);
			mToolBarController.addActionItem(toolBarItemShareLink);
			
			int idDeleteLink = R.drawable.ic_delete;
			ToolBarItem toolBarItemDeleteLink = new ToolBarItem(resource.getDrawable(idDeleteLink));
			toolBarItemDeleteLink.setId(idDeleteLink);
			mToolBarController.addActionItem(toolBarItemDeleteLink);
		
		}
	}
    
    private void clearToolBar()
	{
		// The open position is cleared before invalidateViews so that getView finds no matching
		// row and collapses every toolbar.
		mToolBarController.clearToolBarPos();
		mListView.invalidateViews();
	}
	
	
    private boolean isNoSyncMode()
	{
		boolean ret = false;
        // Any positive type from Utils.isSyncMode makes this return true after showing the dialog
        // or toast for that type; zero or a negative type returns false without showing anything.
        int type = Utils.isSyncMode(mActivity, mCcdiClient);
		
		if (type > 0)
		{
            Utils.showSyncModeDialogOrToast(this, type);
			ret = true;
		}
		
		return ret;
	}
	
	private void showProgressDialog(String message) 
	{
		// A new dialog is built only while the activity is not finishing and no dialog is showing,
		// so a second call during a visible spinner reuses it and the first dismiss closes it for
		// both callers.
		if (!isFinishing() && (mProgressDialog == null || !mProgressDialog.isShowing())) 
		{
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(message);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Touches outside the spinner do not close it, though the Back key still can, since
			// cancelability is left at its default.
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
		}
	}
	
	private void dismissProgressDialog() 
	{
		// The reference is cleared once the showing dialog is dismissed.
		if (mProgressDialog != null && mProgressDialog.isShowing()) 
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void checkEmptyView()
	{
		// The adapter is notified only when rows exist; with an empty list the ListView is hidden
		// and the empty view shown instead, so no refresh is needed.
		if (mShareItemList != null && mShareItemList.size() > 0)
		{
			mViewEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mShareAdapter.notifyDataSetChanged();
		}
		else
		{
			mViewEmpty.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	private void startQuery() 
	{
		// The previous task is cancelled with interruption, and the new task has its own
		// newItemList, so results of an old query never mix into the new one. The Object passed to
		// execute is ignored by doInBackground.
		if (mGetSharedHistoryTask != null && !mGetSharedHistoryTask.isCancelled()) 
		{
			mGetSharedHistoryTask.cancel(true);
		}
		mGetSharedHistoryTask = new GetSharedHistoryTask();
		mGetSharedHistoryTask.execute(new Object());
	}
	
	private void setLoadingVisibility(boolean visible) 
	{
		// Sys.showProgressbar receives the refresh menu item and the id of the progress view
		// inside its action layout.
		Sys.showProgressbar(mMenuRefresh, R.id.act_progress_loading, visible);
	}
    
    private void updateProgress(int fileHash, int status, long transferredSize)
    {
        // A zero hash is treated as missing: listed cloud items get fileHash 0, so a zero hash
        // could never pick the right row and is only logged. Otherwise the first row with that
        // hash takes the status and byte count and the list is redrawn without a new adapter.
        // Example: a broadcast with hash 42 and 2048 bytes updates only the first row whose
        // fileHash is 42.
        if (fileHash != 0)
        {
            for (ShareItem item : mShareItemList)
            {
                if (item.fileHash != 0 && item.fileHash == fileHash)
                {
                    // Update item status and size
                    item.status = status;
                    item.transferredSize = transferredSize;
                    
                    // Update ListView display
                    mListView.invalidateViews();
                    break;
                }
            }
        }
        else
        {
            L.e(TAG, "No file hash!");
        }
    }
	
	/**
	 * Builds the merged list off the UI thread and hands it over only in onPostExecute, so the
	 * adapter never sees a half-built list.
	 */
	private class GetSharedHistoryTask extends AsyncTask<Object, Object, String> 
	{
	    @Override
		protected void onPreExecute() 
	    {
	        setLoadingVisibility(true);
		}

		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns, so mShareItemList itself is never changed on the background
		 * thread here.
		 */
		private final List<ShareItem> newItemList = new ArrayList<ShareItem>();
		
		@Override
		public String doInBackground(Object... params) 
		{
		    String message = null;
		    
			// Get finished shared items from FileShare object
		    try
			{
			    // If list() throws, its message is kept for an alert but the queue below is still
			    // read, so queue rows can be shown even when the cloud list fails.
			    for (FileShare.FileShareInfo fileInfo : mFileShare.list()) 
			    {
			    	ShareItem item = new ShareItem();
			    	
			    	item.fileId = fileInfo.fileId;
			    	item.requestId = "";
			    	item.fileName = fileInfo.fileName;
			    	item.transferredSize = fileInfo.fileSize;
			    	item.createTime = fileInfo.createTime;
			    	item.expireTime = fileInfo.expireTime;
			    	item.url = fileInfo.url;
			    	item.previewUrl = fileInfo.previewUrl;
			    	item.redirectUrl = fileInfo.redirectUrl;
			    	
			    	// Listed items get STATUS_SUCCESS and empty queue-only fields; queue rows carry
			    	// their own status from the cursor. transferredSize and totalSize are both set
			    	// to fileSize for listed items.
			    	item.status = ShareItem.STATUS_SUCCESS;
			    	item.fileHash = 0;
			    	item.localPath = "";
			    	item.remoteDriveId = 0;
			    	item.remotePath = "";
			    	
			    	item.totalSize = fileInfo.fileSize;
			    	
			    	newItemList.add(item);
			    }
			}
			catch (AcerCloudException e)
			{
			    e.printStackTrace();
                message = e.getMessage();
			}
		    
		    // Get cached shared items from the share queue
		    List<ShareItem> tempShareList = new ArrayList<ShareItem>();
		    // Rows come from the share_queue table under Def.CACHEDB_CONTENT_URI, and each column
		    // is read by the ordinal of a Def.ShareQueueColumn constant, so
		    // Def.ShareQueueProjection must list columns in the same order as that enum.
		    Uri contentUri = Uri.withAppendedPath(Def.CACHEDB_CONTENT_URI, "share_queue");
			ContentResolver cr = mActivity.getContentResolver();
	        Cursor cursor = cr.query(contentUri, Def.ShareQueueProjection, null, null, null);
	        // A null cursor skips the queue, leaving only the listed items.
	        if (cursor != null)
	        {   
	            if (cursor.moveToFirst())
	            {
	                do
	                {
	                    ShareItem item = new ShareItem();
                        
	                    item.fileId = cursor.getString(Def.ShareQueueColumn.COL_FILE_ID_IDX.ordinal());
                        item.requestId = cursor.getString(Def.ShareQueueColumn.COL_REQUEST_ID_IDX.ordinal());
                        item.fileName = cursor.getString(Def.ShareQueueColumn.COL_FILE_NAME_IDX.ordinal());
                        item.createTime = cursor.getString(Def.ShareQueueColumn.COL_CREATE_TIME_IDX.ordinal());
                        item.expireTime = cursor.getString(Def.ShareQueueColumn.COL_EXPIRE_TIME_IDX.ordinal());
                        
                        item.totalSize = cursor.getLong(Def.ShareQueueColumn.COL_SIZE_IDX.ordinal());
                        item.url = cursor.getString(Def.ShareQueueColumn.COL_URL_IDX.ordinal());
                        item.previewUrl = cursor.getString(Def.ShareQueueColumn.COL_PREVIEW_URL_IDX.ordinal());
                        item.redirectUrl = cursor.getString(Def.ShareQueueColumn.COL_REDIRECT_URL_IDX.ordinal());
                        
                        item.fileHash = cursor.getInt(Def.ShareQueueColumn.COL_FILE_HASH_IDX.ordinal());
                        item.remoteDriveId = cursor.getLong(Def.ShareQueueColumn.COL_DEVICE_ID_IDX.ordinal());
                        item.localPath = cursor.getString(Def.ShareQueueColumn.COL_LOCAL_PATH_IDX.ordinal());
                        item.remotePath = cursor.getString(Def.ShareQueueColumn.COL_REMOTE_PATH_IDX.ordinal());
                        
                        item.status = cursor.getInt(Def.ShareQueueColumn.COL_STATUS_IDX.ordinal());

                        boolean existed = false;
                        // Only in-progress or failed queue rows are matched against listed items
                        // by fileId; a match updates the listed item instead of adding a second
                        // row. Example: listed item "A" plus a failed queue row for "A" yield one
                        // row carrying the queue row's status, fileHash and totalSize.
                        if (item.isInProgress() || item.isFailed())
                        {
                        	for (ShareItem activeItem : newItemList)
                        	{
                        		if (activeItem.fileId.equals(item.fileId))
                        		{
                        			// Copy the queue-only properties onto the listed item
                        			activeItem.requestId = item.requestId;
                        			activeItem.totalSize = item.totalSize;
                        			activeItem.fileHash = item.fileHash;
                        			activeItem.localPath = item.localPath;
                        			activeItem.remoteDriveId = item.remoteDriveId;
                        			activeItem.remotePath = item.remotePath;
                        			activeItem.status = item.status;
                        			
                        			existed = true;
                        			
                        			break;
                        		}
                        	}
                        }

                        // Rows that did not merge reach here, including in-progress or failed rows
                        // whose fileId has no listed counterpart.
                        if (!existed)
                        {
                        	// Finished items are not added to the cached list
                        	if (!item.isFinish())
                        	{
                        		tempShareList.add(item);
                        	}
                        }
	                }
	                while (cursor.moveToNext());

	                // Queue rows are collected in tempShareList and appended only after the scan.
	                // This keeps newItemList holding only FileShare items during matching, so a
	                // queue row can never match another queue row.
	                newItemList.addAll(tempShareList);
	            }
	            cursor.close();
	        }
	        
	        // Sort shared items by expire time, then by file name
	        Collections.sort(newItemList, new Comparator<ShareItem>() { 
	            @Override
	            public int compare(ShareItem lhs, ShareItem rhs) 
	            {
	                // Ordering is String.compareTo on the raw expireTime text, then on fileName
	                // when those are equal. Example: two items with expireTime "100" named "b.txt"
	                // and "a.txt" sort as a.txt, b.txt.
	                int result = lhs.expireTime.compareTo(rhs.expireTime);
	                
	                if (result == 0)
	                {
	                    result = lhs.fileName.compareTo(rhs.fileName);
	                }
	                return result;
	            }
	        });
	        
	        return message;
		}
		
		@Override
		public void onPostExecute(String message) 
		{
			// The indicator is hidden before the list is swapped, on the UI thread.
			setLoadingVisibility(false);
			
			mShareItemList.clear();
			mShareItemList.addAll(newItemList);
			
            // A failure message is shown as an alert, yet the rows that were gathered are still
            // displayed below it.
            if (message != null) 
            {
                Utils.showAlertDialog(mActivity, message);
            }
            
            checkEmptyView();
		}
	}
    
	private class DeleteSharedFileTask extends AsyncTask<Object, Object, String> 
	{
		/**
		 * The id is fixed when the task is created, so the delete targets the chosen share even if
		 * row positions shift before the task finishes.
		 */
		private String fileId = "";
		
		DeleteSharedFileTask(String fileId) 
		{
			this.fileId = fileId;
		}
		
		@Override
		protected void onPreExecute() 
		{
			L.i(TAG, "Deleting shared file: " + fileId);
			showProgressDialog(getString(R.string.deleting));
		}
		
		@Override
		public String doInBackground(Object... params) 
		{
			String message = null;
			// Checks run in order: empty id, then connectivity, then the delete call; each failure
			// leaves a message for onPostExecute instead of throwing.
			if (TextUtils.isEmpty(fileId))
            {
                message = "Deleted file id is empty!";
                L.e(TAG, message);
            }
            else
            {
    			final NetworkUtility networkUtility = new NetworkUtility(mActivity);
    			if (!networkUtility.isNetworkConnected())
    			{
    				message = getString(R.string.powermode_no_connect_available);
    			}
    			else
    			{
    				try 
    				{
    					mFileShare.delete(fileId);
    				}
    				catch (AcerCloudNetworkException e)
    				{
    				    e.printStackTrace();
    					message = e.getMessage();
    					// HTTP 404 is replaced by the file_does_not_exist string, which
    					// onPostExecute treats as success since the share is already gone on the
    					// server.
    					if (e.getErrorCode()==HttpURLConnection.HTTP_NOT_FOUND){
    						message = mActivity.getString(R.string.file_does_not_exist);
    					}
    				}
    				catch (AcerCloudException e) 
    				{
    					e.printStackTrace();
    					message = e.getMessage();
    				}
    			}
            }
			
			return message;
		}
		
		@Override
		public void onPostExecute(String message) 
		{
			dismissProgressDialog();
			
			if (message != null) 
			{
				Utils.showAlertDialog(mActivity, message);
			}

			// Success means no message or the not-found text, compared as strings, so a not-found
			// reply shows its alert and still removes the row. Only the first row with this fileId
			// is removed; when none matches, the list is left unchanged and checkEmptyView still
			// runs.
			if ((message == null) || (message.equals(mActivity.getString(R.string.file_does_not_exist))))
			{
				L.i(TAG, "Delete shared file: " + fileId + " success!");

				int index = -1;
				for (int i = 0; i < mShareItemList.size(); ++i)
				{
				    ShareItem item = mShareItemList.get(i);
				    if (fileId.equals(item.fileId))
				    {
				        index = i;
				        break;
				    }
				}

				if (index >= 0)
				{
				    mShareItemList.remove(index);
				}
				checkEmptyView();
			}
		}
	}
	
	private class ShareFileReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		    // A receiver registered with registerReceiver and no Handler runs onReceive on the
		    // main thread, so updateProgress may touch the list and views directly.
		    String action = intent.getAction();
            
			if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_SHARE_CREATE_FAILED"))
            {
                String fileName = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_NAME");
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(fileName))
                {
                    // The service's result becomes the row status, STATUS_UNKNOWN when the extra
                    // is absent, and the transferred size is reset to 0.
                    int result = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_SHARE_RESULT", ShareItem.STATUS_UNKNOWN);
                    L.i(TAG, "Created sharing file failed with file name: " + fileName + ", result: " + result);
                    updateProgress(fileHash, result, 0);
                }
            }
            else if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_DOWLOAD_REMOTE_START"))
            {
                String remoteFileId = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID");
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(remoteFileId))
                {
                    L.i(TAG, "start download remote file with fileId: " + remoteFileId);
            		// Download start and progress report STATUS_DOWNLOAD; upload start and
            		// progress report STATUS_UPLOAD. Finish and failure broadcasts pass the
            		// service's result code as the status.
            		updateProgress(fileHash, ShareItem.STATUS_DOWNLOAD, 0);
                }
            }
            else if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_DOWLOAD_REMOTE_PROGRESS"))
            {
                String remoteFileId = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID");
                // Download broadcasts also require a nonzero remote drive id; a missing extra
                // defaults to 0 and the broadcast is ignored.
                long remoteDriveId  = intent.getLongExtra("com.galdador.remotefiles.service.ShareService.EXTRA_REMOTE_DRIVE_ID", 0);
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(remoteFileId) && remoteDriveId != 0)
                {
                    long transferredSize = intent.getLongExtra("com.galdador.remotefiles.service.ShareService.EXTRA_TRANSFERRED_SIZE", 0);
            		updateProgress(fileHash, ShareItem.STATUS_DOWNLOAD, transferredSize);
                }
            }
            else if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_DOWLOAD_REMOTE_FINISH"))
            {
                String remoteFileId = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID");
                long remoteDriveId  = intent.getLongExtra("com.galdador.remotefiles.service.ShareService.EXTRA_REMOTE_DRIVE_ID", 0);
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(remoteFileId) && remoteDriveId != 0)
                {
                    // The total size is passed as the transferred size, so a finished download
                    // shows the whole file as transferred, and the result code replaces the
                    // status.
                    int result = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_DOWNLOAD_REMOTE_RESULT", ShareItem.STATUS_UNKNOWN);
                    long totalSize = intent.getLongExtra("com.galdador.remotefiles.service.ShareService.EXTRA_TOTAL_SIZE", 0);
                    L.i(TAG, "finish download remote file with fileId: " + remoteFileId + ", result: " + result);
            		updateProgress(fileHash, result, totalSize);
                }
            }
            else if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_UPLOAD_SHARE_START"))
            {
                String fileId = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID");
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(fileId))
                {
                    L.i(TAG, "start sharing with fileId: " + fileId);
            		updateProgress(fileHash, ShareItem.STATUS_UPLOAD, 0);
                }
            }
            else if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_UPLOAD_SHARE_PROGRESS"))
            {
                String fileId = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID");
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(fileId))
                {
                    long transferredSize = intent.getLongExtra("com.galdador.remotefiles.service.ShareService.EXTRA_TRANSFERRED_SIZE", 0);
                    updateProgress(fileHash, ShareItem.STATUS_UPLOAD, transferredSize);
                }
            }
            else if (action.equals("com.galdador.remotefiles.service.ShareService.BROADCAST_UOLOAD_SHARE_FINISH"))
            {
                String fileId = intent.getStringExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID");
                int fileHash = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", 0);
                // Cannot update UI because file hash is 0
                if (fileHash != 0 && !TextUtils.isEmpty(fileId))
                {
                    // As with downloads, the finish result becomes the status and the total size
                    // is written as the transferred size.
                    int result = intent.getIntExtra("com.galdador.remotefiles.service.ShareService.EXTRA_SHARE_RESULT", ShareItem.STATUS_UNKNOWN);
                    long totalSize = intent.getLongExtra("com.galdador.remotefiles.service.ShareService.EXTRA_TOTAL_SIZE", 0);
                	L.i(TAG, "Sharing finish with fileId: " + fileId + ", result: " + result);
                    updateProgress(fileHash, result, totalSize);
                }
            }
		}
	}
	
	/**
	 * Reads mShareItemList live instead of a copy; getItemId returns the position, so ids are not
	 * stable across list changes.
	 */
	private class ShareAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() 
		{
			return mShareItemList == null ? 0 : mShareItemList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Positions past the end give null instead of throwing.
			return (mShareItemList != null && mShareItemList.size() > position) ? mShareItemList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// For a position beyond the list the recycled view is returned unchanged.
			if (mShareItemList == null || mShareItemList.size() <= position)
            {
                return convertView;
            }
			
			ViewTag viewTag = null;
			// A row is inflated once and its child views cached in a ViewTag stored as the view's
			// tag; recycled rows reuse that holder, so every field below must be set on each bind
			// to clear state left by a previous row.
			if (convertView == null) 
			{
				viewTag = new ViewTag();
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.share_item, null);
				
                viewTag.wrapperLeftFunc = convertView.findViewById(R.id.wrapper_left_func);
				viewTag.imageLeftFunc = (ImageView)convertView.findViewById(R.id.img_left_func);
				viewTag.imageProgress = (ImageView)convertView.findViewById(R.id.img_progress);
				viewTag.imageIcon = (ImageView)convertView.findViewById(R.id.img_icon);
				viewTag.textTitle = (TextView)convertView.findViewById(R.id.text_title);
				viewTag.textDescription = (TextView)convertView.findViewById(R.id.text_description);
									
				viewTag.imageRightFunc = (ImageView)convertView.findViewById(R.id.img_right_func);
				viewTag.toolBar = (LinearLayout)convertView.findViewById(R.id.toolbar);
				
				convertView.setTag(viewTag);
			} 
			else 
			{
				viewTag = (ViewTag)convertView.getTag();
			}
			

			ShareItem item = mShareItemList.get(position);
			
			Resources resource = mActivity.getResources();
			
			// Failed and in-progress rows are dimmed and cannot open the row toolbar; only the
			// left button stays usable for them.
			boolean isDisable = (item.isFailed() || item.isInProgress()) ? true : false;

            if (viewTag.imageLeftFunc != null && viewTag.imageProgress != null && viewTag.wrapperLeftFunc != null)
            {
                // The left button has three states: finished shows a check and ignores clicks,
                // failed shows retry and in-progress shows cancel. For the clickable ones the row
                // position is stored as an Integer tag so the shared listener knows which row was
                // tapped.
                if (item.isFinish())
                {
                    viewTag.imageLeftFunc.setImageResource(R.drawable.ic_ok_b_n);
                    viewTag.wrapperLeftFunc.setClickable(false);
                    viewTag.wrapperLeftFunc.setOnClickListener(null);
                    viewTag.imageProgress.setVisibility(View.GONE);
                }
                else if (item.isFailed())
                {
                    viewTag.imageLeftFunc.setImageResource(R.drawable.ic_share_refresh_b);
                    viewTag.wrapperLeftFunc.setTag(Integer.valueOf(position));
                    viewTag.wrapperLeftFunc.setClickable(true);
                    viewTag.wrapperLeftFunc.setOnClickListener(mOnRetryClickListener);
                    viewTag.imageProgress.setVisibility(View.GONE);
                }
                else if (item.isInProgress())
                {
                    viewTag.imageLeftFunc.setImageResource(R.drawable.sel_cancel_btn);
                    viewTag.wrapperLeftFunc.setTag(Integer.valueOf(position));
                    viewTag.wrapperLeftFunc.setClickable(true);
                    viewTag.wrapperLeftFunc.setOnClickListener(mOnCancelClickListener);
                    // getProgressImage gives -1 for 0 % (a waiting or just started row): no image then.
                    int progressImage = Utils.getProgressImage(item.getProgress());
                    viewTag.imageProgress.setVisibility(progressImage == -1 ? View.GONE : View.VISIBLE);
                    if (progressImage != -1)
                    {
                        viewTag.imageProgress.setImageResource(progressImage);
                    }
                }
            }
			
			if (viewTag.imageIcon != null)
			{
			    String fileExtension = Utils.getFileExtension(item.fileName);
                int fileType = Utils.getResIdByFileExtension(fileExtension);
                viewTag.imageIcon.setImageResource(fileType);
				// View.setAlpha(float) exists from Honeycomb on; older devices use
				// ImageView.setAlpha(int) on a 0 to 255 scale, where 127 is about half opacity.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					viewTag.imageIcon.setAlpha(isDisable ? 0.5f : 1.0f);
				}
				else
				{
					viewTag.imageIcon.setAlpha(isDisable ? 127 : 255);
				}
			}
			
			if (viewTag.textTitle != null)
			{
                viewTag.textTitle.setText(item.fileName);
				if (isDisable)
				{
					viewTag.textTitle.setTextColor(resource.getColor(R.color.disable_text));
				}
				else
				{
					viewTag.textTitle.setTextColor(resource.getColorStateList(R.color.sel_list_item_title));
				}
			}
			
			if (viewTag.textDescription != null)
			{
                String description = "";
                
                // Specific status messages are tried before the generic in-progress text; any
                // other status shows the expiry. expireTime holds seconds, so "60" becomes 60000
                // ms, formatted in the default time zone with US month/day order and AM/PM, and
                // put in place of %date%. An empty expireTime leaves the description blank.
                if (item.status == ShareItem.STATUS_FAILED)
                {
                    description = mActivity.getString(R.string.notification_message_upload_fail);
                }
                else if (item.status == ShareItem.STATUS_NO_CONNECTION)
                {
                    description = mActivity.getString(R.string.powermode_no_connect_available);
                }
                else if (item.status == ShareItem.STATUS_NO_SPACE)
                {
                    description = mActivity.getString(R.string.message_no_enough_space);
                }
                else if (item.status == ShareItem.STATUS_WAIT)
                {
                    description = mActivity.getString(R.string.waiting);
                }
				else if (item.isInProgress())
                {
					description = mActivity.getString(R.string.upload_file_title);
                }
                else
                {
                    if (!TextUtils.isEmpty(item.expireTime))
                    {
                        SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy hh:mm aaa", Locale.US);
                		long time = Long.parseLong(item.expireTime) * 1000;
                		String dateTimeString = formater.format(new Date(time));
                		description = mActivity.getString(R.string.expire_date).replace("%date%", dateTimeString);
                    }
                }

				viewTag.textDescription.setText(description);
				if (isDisable)
				{
					viewTag.textDescription.setTextColor(resource.getColor(R.color.disable_text));
				}
				else
				{
					viewTag.textDescription.setTextColor(resource.getColorStateList(R.color.sel_list_item_description));
				}
			}
			
			if (viewTag.imageRightFunc != null)
			{
				// The right button's tag holds this row's toolbar, and the toolbar's tag holds the
				// position, which is the chain mOnPopupClickListener follows to find the row.
				viewTag.imageRightFunc.setTag(viewTag.toolBar);
				if (isDisable)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					{
						viewTag.imageRightFunc.setAlpha(0.5f);
					}
					else
					{
						viewTag.imageRightFunc.setAlpha(127);
					}					
					viewTag.imageRightFunc.setClickable(false);
					viewTag.imageRightFunc.setOnClickListener(null);
				}
				else
				{
					// Full opacity and the click listener are set again because a recycled view
					// may come from a dimmed row.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
					{
						viewTag.imageRightFunc.setAlpha(255);
					}
					else
					{
						viewTag.imageRightFunc.setAlpha(1.0f);
					}
					viewTag.imageRightFunc.setClickable(true);
					viewTag.imageRightFunc.setOnClickListener(mOnPopupClickListener);
				}				
			}
			
			if (viewTag.toolBar != null && mToolBarController != null)
			{
				int margin = 0;
				
				LinearLayout.LayoutParams toolbarLP = (LinearLayout.LayoutParams)viewTag.toolBar.getLayoutParams();
				// Only the row at the controller's open position builds its actions and shows with
				// zero margin. Other rows get a negative bottom margin equal to their height to
				// collapse, then are emptied and hidden; a toolbar not yet laid out has height 0,
				// so its margin is left as is.
				if (position == mToolBarController.getToolBarPos())
				{
					mToolBarController.createActionList(viewTag.toolBar, position);
					viewTag.toolBar.setVisibility(View.VISIBLE);
					toolbarLP.bottomMargin = margin;
				}
				else
				{
					margin = -viewTag.toolBar.getHeight();

					if (margin < 0)
					{
						toolbarLP.bottomMargin = margin;
					}
					
					viewTag.toolBar.removeAllViews();
					viewTag.toolBar.setVisibility(View.GONE);
				}
				
				// The position tag is refreshed on every bind because recycled views move between
				// positions.
				viewTag.toolBar.setTag(position);
			}
			
			return convertView;
		}
		
		private class ViewTag 
		{
            View wrapperLeftFunc;
			ImageView imageLeftFunc;
			ImageView imageProgress;
			ImageView imageIcon;
			TextView textTitle;
			TextView textDescription;
			ImageView imageRightFunc;
			LinearLayout toolBar;
		}
	}
	
	/**
	 * Handles the two toolbar actions. The toolbar is closed first, then pos indexes
	 * mShareItemList to find the item.
	 */
	private final ToolBarController.OnToolBarClickListener mOnToolBarClick = new ToolBarController.OnToolBarClickListener() 
	{
		@Override
		public void onClick(View v, int idIcon, int pos) 
		{

			mToolBarController.closeToolBar(mListView);
		
			final ShareItem item = mShareItemList.get(pos);
			
			switch (idIcon) 
			{
			case R.drawable.ic_sharelink_n:
				// The redirect URL, not url or previewUrl, is what gets copied. The analytics
				// event carries the file extension and totalSize; the double-brace HashMap is an
				// anonymous subclass filled in its initializer.
				Utils.copyToClipboard(mActivity, item.redirectUrl);
                Toast.makeText(mActivity, R.string.link_copied, Toast.LENGTH_SHORT).show();
                
            	ReportEvent report1 = new ReportEvent(mCcdiClient);
            	report1.sendEvent("fs_resendlink", 
            		new HashMap<String, String>(){{
	            		put("fileFormat", 
	            			Utils.getFileExtension(item.fileName));
	            		put("fileSize", 
	            			String.valueOf(item.totalSize));
	        		}}
            	);
				
				break;
			case R.drawable.ic_delete:
				// The item and its id are captured as finals for the dialog callback; deletion
				// starts only from the positive button, and the deleteLink event is sent as the
				// task starts, before its outcome is known.
				final String fileId = item.fileId;
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	            builder.setTitle(item.fileName);
	            builder.setMessage(getString(R.string.delete_shared_file, item.fileName));
	            builder.setPositiveButton(R.string.menu_text_delete, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                	(new DeleteSharedFileTask(fileId)).execute(new Object());
	                	ReportEvent report = new ReportEvent(mCcdiClient);
	                	report.sendEvent("deleteLink", 
	                		new HashMap<String, String>(){{
		                		put("fileFormat", 
		                			Utils.getFileExtension(item.fileName));
		                		put("fileSize", 
		                			String.valueOf(item.totalSize));
		            		}}
	                	);
	                }
	            });
	            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                    dialog.dismiss();
	                }
	            });
	            builder.create().show();
		        
				break;
			}

		}
	};
	
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view) 
        {
            // Position comes from the Integer tag set on the left button in getView at the last
            // bind.
            if (view.getTag() != null && mShareItemList != null)
            {
                int position = (Integer)view.getTag();
                ShareItem item = mShareItemList.get(position);

        		L.i(TAG, "Cancel sharing file: " + item.fileId);
        		
        		// The row is removed locally before the service is asked to cancel, so it
        		// disappears at once without waiting for any broadcast; checkEmptyView then
        		// refreshes the list or shows the empty view.
        		mShareItemList.remove(position);
        		
        		checkEmptyView();
        		
            	Intent intent = new Intent(mActivity, ShareService.class);
                // The cancel button sends ACTION_CANCEL_SHARE and the retry button sends
                // ACTION_RETRY_SHARE, each with the item's fileId and fileHash.
                intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_ACTION", ShareService.ACTION_CANCEL_SHARE);
                intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID", item.fileId);
                intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", item.fileHash);
                startService(intent);
            }
        }
    };
    
    private View.OnClickListener mOnRetryClickListener = new View.OnClickListener() 
    {
        @Override
        public void onClick(View view) 
        {
            // isNoSyncMode is evaluated last, so its dialog or toast appears only when a tag and
            // list are present; when it returns true the retry is not sent.
            if (view.getTag() != null && mShareItemList != null && !isNoSyncMode())
            {
                int position = (Integer)view.getTag();
                ShareItem item = mShareItemList.get(position);
                // Setting STATUS_WAIT makes the row show R.string.waiting right away, before the
                // service sends any broadcast.
                item.status = ShareItem.STATUS_WAIT;
                mListView.invalidateViews();
                
        		L.i(TAG, "Retry sharing file: " + item.fileId);
        		
            	Intent intent = new Intent(mActivity, ShareService.class);
                intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_ACTION", ShareService.ACTION_RETRY_SHARE);
                intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_ID", item.fileId);
                intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", item.fileHash);
                startService(intent);
            }
        }
    };
	
	private View.OnClickListener mOnPopupClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			// Tapping the button of the row whose toolbar is already open only closes it; tapping
			// another row closes the open one and expands the new one. Example: toolbar open at 2,
			// tap row 2 leaves none open; tap row 5 closes 2 and opens 5.
			if (view.getTag() != null && mShareItemList != null) 
			{
				LinearLayout toolBar = (LinearLayout) view.getTag();
				
				if (toolBar != null)
				{
					int pos = (Integer) toolBar.getTag();
	
					// The position read from the toolbar tag is range-checked because the list may
					// have changed since that row was bound.
					if (pos >= 0 && pos < mShareItemList.size()) 
					{
						int lastPos = mToolBarController.getToolBarPos();
						mToolBarController.closeToolBar(mListView);
						
						if (lastPos != pos) 
						{
							mToolBarController.createActionList(toolBar, pos);
							mToolBarController.expandToolBar(pos, toolBar, mListView);
						} 
					}
				}
			}
		}
	};
}
