/*
 * Lists the conflicting revisions of one document and lets the user pick which to keep; unpicked
 * revisions are deleted on the server and extra picked ones are renamed. onCreate initialises the
 * CcdiClient SDK, whose success listener makes mHandler ask CloudDocsManager for the conflict
 * list, and the reply arrives back on mHandler as message 3. Keep sets isKeepPressed and fetches
 * the list again, so the second reply turns the adapter's checkbox state into index lists for
 * HandleConflictTask. That task runs the HTTP calls off the UI thread after the activity finishes.
 * mHandleConflictTask and mDestroyed decide whether onDestroy or the task releases the SDK.
 */
package com.galdador.remotefiles.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.CloudDocsHttpClient;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.adapter.ConflictHandlingListAdapter;
import com.galdador.remotefiles.adapter.ConflictHandlingListAdapter.ConflictHandlingListViewHolder;
import com.galdador.remotefiles.data.CloudDocsManager;
import com.galdador.remotefiles.utility.DocsFileMetadataStruct;
import com.galdador.remotefiles.utility.DocsUtils;
import com.galdador.remotefiles.utility.FragItemObj.DocsFileStruct;
import com.galdador.remotefiles.utility.OneButtonDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConflictHandlingActivity extends Activity implements OnClickListener
{ 

    //[Info] Log TAG
    private static final String TAG ="ConflictHandlingActivity";

    //[Info] Message time to bind ccd service
    private static final int MESSAGE_BIND_CCD_SERVICE = 1; 

    //[Info] Params of input intent
    private String 		mDocName = null;
    private String 		mCompId = null;
    
    //[Info] Handler for this activity.
    private Handler  mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch(msg.what)
            {
            case MESSAGE_BIND_CCD_SERVICE:
                // Guards against the SDK init result arriving before onCreate has assigned
                // mCloudDocsManager; in that case no list is requested.
                if(mCloudDocsManager!=null){
                    // CloudDocsManager was given mHandler in onCreate, and case 3 below handles
                    // the loaded list.
                    mCloudDocsManager.getConflictList(mCompId, mDocName);
                }

                break;

            // Conflict list loaded
            case 3:
                // Replaced on the first load and again on the re-fetch triggered by Keep.
                mMetadata = (DocsFileMetadataStruct)msg.obj;
                
               
                if (mMetadata != null)
                {
                    Log.e(TAG, "mMetadata.revList.size=" + mMetadata.revList.size());
                    
                    // One revision or none means nothing conflicts any more; because this check
                    // comes before the keep branch, a conflict resolved since the list was shown
                    // brings up the warning instead of deleting or renaming anything.
                    if (1 >= mMetadata.revList.size()) 
                    {
                        // Avoids stacking a second dialog when the list reloads while one is
                        // already visible; its OK and cancel both lead to dismiss, which closes
                        // the activity.
                        if ((mInSyncDialog == null) || (mInSyncDialog.isShowing() == false))
                        {
                            mInSyncDialog = DocsUtils.showOneButtonDialog(mContext,
                                            		mContext.getString(R.string.warning),
                                                    mContext.getString(R.string.in_sync),
                                                    mInSyncOnOkClickListener,
                                                    mInSyncOnCancelListener);
                        }
                        break;
                    }
                }

                // Indexes come from the current adapter and are applied to the list it was built
                // from, mShownMetadata.revList.
                if (isKeepPressed == true) 
                {
                	// Unchecked rows go to delete, the checked row with the highest
                	// latestRevisionNum keeps the original name, and every other checked row is
                	// renamed. Example with rows 0 to 3 checked as yes, no, yes, yes and revisions
                	// 5, -, 7, 6: row 0 becomes keeper, row 1 goes to delete, row 2's 7 beats 5 so
                	// row 0 moves to rename, and row 3's 6 is not above 7 so it is renamed. The
                	// result is keep 2, rename [0, 3], delete [1].
                	List<Integer> toRenameIdx = new ArrayList<Integer>();
                	List<Integer> toDeleteIdx = new ArrayList<Integer>();
                	
                	int toKeepOriginalNameIdx = -1;
            		int latestRev = -1;
                	
                    for(int i = 0; i < mAdpter.getCount(); i++)
                    {
                    	if(mAdpter.mIsSelected.get(i))
                    	{
                    		int currentRev = ((DocsFileStruct)mAdpter.getItem(i)).latestRevisionNum;
                    		// Strict comparison: on a tie the earlier checked row keeps the name
                    		// and the later one is renamed.
                    		if (currentRev > latestRev) {
                    			latestRev = currentRev;
                    			
                    			// A displaced keeper was checked, so it is renamed rather than
                    			// deleted.
                    			if (-1 < toKeepOriginalNameIdx) {
                    				toRenameIdx.add(toKeepOriginalNameIdx);
                    				Log.i(TAG, "item " + toKeepOriginalNameIdx + " is going to be renamed");
                    			}
                    			toKeepOriginalNameIdx = i;
                    		} else {
                    			toRenameIdx.add(i);
                    			Log.i(TAG, "item " + i + " is going to be renamed");
                    		}
                    	}
                    	else
                    	{
                    		Log.i(TAG, "item " + i + " is going to be deleted");
                    		toDeleteIdx.add(i);
                    	}
                    }
                    
                    Log.i(TAG, "item " + toKeepOriginalNameIdx + " is going to be kept");

                    // latestRev stays -1 only if no row is checked; the break then leaves the
                    // activity open with isKeepPressed still set, so any later list reply also
                    // takes this branch.
                    if (-1 == latestRev) {
                    	// Should not happen if Keep button is clicked after at least one item being selected
                    	break;
                    } else {
                    	// Both lists are empty only when the adapter holds a single checked row;
                    	// no task starts then, but the activity still finishes.
                    	if (0 < toRenameIdx.size() || 0 < toDeleteIdx.size()) {
                    		Log.d(TAG, "To be renamed = " + toRenameIdx.size());
                    		Log.d(TAG, "To be deleted = " + toDeleteIdx.size());

                    		HandleConflictTask handleConflictTask = new HandleConflictTask();
                    		handleConflictTask.setMetadata(mShownMetadata);
                    		// Recorded so that onDestroy, which follows the finish call below,
                    		// leaves deInitSDK to the task while it still needs mCcdiClient.
                    		mHandleConflictTask = handleConflictTask;
                    		handleConflictTask.setToDelete(toDeleteIdx);
                    		handleConflictTask.setToRename(toRenameIdx);
                    		// Read positionally in doInBackground: document path first, component
                    		// id second.
                    		handleConflictTask.execute(mDocName, mCompId);			
                    	}
                    	
                    	// Finishing at once means the deletes and renames complete in the
                    	// background, with results only written to the log.
                    	finish();
                    	break;
                    }
                }

                
                // Reached on the first load, or on a reload before Keep; each time a new adapter
                // with its own mIsSelected replaces the old one.
                lv = (ListView) findViewById(R.id.conflict_handling_ListView);
                mAdpter = new ConflictHandlingListAdapter(ConflictHandlingActivity.this, mContext, mMetadata);
                mShownMetadata = mMetadata;
                // Hands the adapter this handler so it can post messages back to the activity.
                mAdpter.setRequesterHandler(mHandler);
                lv.setAdapter(mAdpter);

                lv.setOnItemClickListener(new OnItemClickListener() 
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
                    {
                        // The row's tag is the adapter's view holder; the click toggles its
                        // checkbox and copies the new state into mIsSelected by position, which
                        // the Keep branch later reads.
                        ConflictHandlingListViewHolder vh = (ConflictHandlingListViewHolder)view.getTag();
                        vh.mCheckBox.toggle();
                        
                        mAdpter.mIsSelected.put(position,vh.mCheckBox.isChecked());
                        // Keep is enabled while at least one row is checked, so the Keep branch
                        // normally finds latestRev above -1.
                        boolean isRevSelected = false;
                        for(int i = 0; i < mAdpter.getCount(); i++)
                        {
                            if(mAdpter.mIsSelected.get(i) == true)
                            {
                                isRevSelected = true;
                                break;
                            }
                        }
                        
                        if(isRevSelected)
                        {
                            mBottonKeep.setEnabled(true);
                        }
                        else
                        {
                            mBottonKeep.setEnabled(false);
                        }
                        
                    }
                });
                
                break;
                
            // Checkbox state changed
            case 10:
            {
                // Same check as the item click listener, for selection changes reported through
                // message 10 rather than a row click.
                boolean isRevSelected = false;
                for(int i = 0; i < mAdpter.getCount(); i++)
                {
                    if(mAdpter.mIsSelected.get(i) == true)
                    {
                        isRevSelected = true;
                        break;
                    }
                }
                
                if(isRevSelected)
                {
                    mBottonKeep.setEnabled(true);
                }
                else
                {
                    mBottonKeep.setEnabled(false);
                }
                break;
            }
            // Thumbnail downloaded
            case 3003:
            {
                // A thumbnail can arrive before the first list load, when no ListView has been
                // looked up yet.
                if (null == lv)
                {
                    L.w(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED: current item list is null");
                    break;
                }
                
                final int pos = msg.arg1;
                // msg.arg1 is an adapter position; only rows currently on screen have a child view
                // to update, so results for other rows are dropped.
                if (pos < lv.getFirstVisiblePosition() || pos > lv.getLastVisiblePosition() ||
                    pos >= mMetadata.revList.size())
                {
                    break;
                }
                
                DocsFileStruct item = (DocsFileStruct)msg.obj;
                // A recycled bitmap cannot be drawn, so such results are skipped.
                if (null == item.bitmap || item.bitmap.isRecycled() == true)
                {
                    L.w(TAG, "item bitmap is invalid, pos: " + pos);
                    break;
                }
                    
                final ListView currentListView = lv;
                // Children are indexed from the first visible row: with first visible 4 and pos 6
                // the view is child 2.
                View view = currentListView.getChildAt(pos - currentListView.getFirstVisiblePosition());
                if (null == view)
                {
                    L.w(TAG, "view can't be found at pos: " + pos + ", adapter: " + mAdpter);
                    break;
                }
                final ImageView image = (ImageView)view.findViewById(R.id.conflict_handling_list_item_img);
                if (null == image)
                {
                    L.w(TAG, "thumb image can't be found at pos: " + pos + ", adapter: " + mAdpter);
                    break;
                }
                
                L.e(TAG, "item bitmap : " + item.bitmap);
                image.setImageBitmap(item.bitmap);
                break;
            }
            default:
                break;
            }
        }
    };


    //[Info] Flag for "keep" button pressed.
    private boolean isKeepPressed = false;

    //[Info] Scroll direction of conflict handling list view for pre download.
    private int mLastVisibleItem = 0;
    private int mLatestRevision = 0;
    /**
     * Set by the scroll listener: View.FOCUS_DOWN when scrolling toward later items and
     * View.FOCUS_UP toward earlier ones.
     */
    private int mScrollDirection = View.FOCUS_DOWN;

    //[Info] Variable for timestamp
    private long mTimeToken = 0; 

    //[Info] Buttons of this activity
    private Button mBottonKeep     = null;
    private Button mBottonCancel   = null;

    //[Info] Data adaptors and list view for this activity
    private ListView lv = null;
    private CloudDocsManager mCloudDocsManager = null;
    private ConflictHandlingListAdapter mAdpter = null;

    //[Info] Context and Metadata struct
    private Context         mContext          = null;
    private DocsFileMetadataStruct mMetadata  = null;

    //[Info] Dialog for this activity
    private OneButtonDialog mInSyncDialog     = null;

    //[Info] Client of the AcerCloud service.
    private CcdiClient mCcdiClient = null;

    //[Info] Metadata the list adapter was built from.
    private DocsFileMetadataStruct mShownMetadata = null;

    //[Info] Conflict task still running, and whether onDestroy has run.
    private HandleConflictTask mHandleConflictTask = null;
    private boolean mDestroyed = false;

    /**
     * [OnClickListener] handle the warning dialog "OK" click.
     */
    private OnClickListener mInSyncOnOkClickListener = new OnClickListener()
    {
        public void onClick(View v) 
        {
            dismiss();
        }
    };

    /**
     * [OnCancelListener] handle the warning dialog being cancelled.
     */
    private OnCancelListener mInSyncOnCancelListener = new OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog) 
        {
            dismiss();
        }
    };


    /**
     * [Helper function] when need to dismiss this activity, make sure the in sync dialog is dismissed.
     */
    private void dismiss()
    {
        // Dismissing before finish keeps the dialog from outliving the activity's window.
        if(mInSyncDialog != null)
        {
            mInSyncDialog.dismiss();
            mInSyncDialog = null;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.conflict_handling);

        mContext= this;
        // The launching intent must carry DocName, CompId and a numeric LatestRevision string;
        // missing extras or a non-numeric revision make onCreate throw.
        mDocName = getIntent().getExtras().getString("DocName");
        mCompId = getIntent().getExtras().getString("CompId");
        mLatestRevision = Integer.parseInt(getIntent().getExtras().getString("LatestRevision"));
        
        //[Init info] 1) Buttons cancel and keep.
        //            2) File name and description text.

        mBottonCancel = (Button) findViewById(R.id.conflict_handling_button_cancel);
        mBottonCancel.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });

        mBottonKeep = (Button) findViewById(R.id.conflict_handling_button_keep);
        // Keep fetches the conflict list again instead of acting on the shown one; the flag set
        // below routes that reply to the keep branch of case 3.
        mBottonKeep.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View arg0)
            {
                // Keep is only enabled once a row is checked, which needs a built adapter; an
                // empty list just closes the activity.
                if(mAdpter.getCount() > 0)
                {
                    isKeepPressed = true;
                    mCloudDocsManager.getConflictList(mCompId, mDocName);
                }else
                {
                    finish();
                }
            }
        });
        // Stays disabled until a row is checked.
        mBottonKeep.setEnabled(false);
        
        // Shows only the part after the last slash; a path without a slash is shown whole, since
        // lastIndexOf gives -1 and substring starts at 0.
        String filename = mDocName.substring(mDocName.lastIndexOf("/")+1, mDocName.length());
        TextView tv = (TextView) findViewById(R.id.conflict_handling_text_filename);
        tv.setText(filename);
        
        TextView tv1 = (TextView) findViewById(R.id.conflict_handling_text_description);
        tv1.setText((String)getText(R.string.conflict_description));
        
        try {
			mCcdiClient = new CcdiClient(mContext);			
			// The result is delivered to mOnCcdiClientInitListener; only status 0 leads to loading
			// the conflict list.
			mCcdiClient.initSDK(mOnCcdiClientInitListener, true);
		} catch (AcerCloudException e) {
			e.printStackTrace();
			Log.e(TAG, "CcdiClient initial error with exception: "+e.getMessage());
		}
		
		// Receives mHandler so the conflict list it loads is delivered back to this activity's
		// handler.
		mCloudDocsManager = new CloudDocsManager(getApplicationContext(), mCcdiClient, mHandler);     
       
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
        // Null until the first list load; after that, rows are redrawn from the adapter's current
        // data each time the activity returns to the foreground.
        if(null != mAdpter)
           mAdpter.notifyDataSetChanged();
    }

    @Override
    protected void onStop()
    {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Set before the check below so that a task finishing later sees it and releases the SDK
        // itself.
        mDestroyed = true;
        // Pairs with initSDK in onCreate; while a conflict task still runs, the task releases it
        // when done.
        if(mCcdiClient != null && mHandleConflictTask == null){
        	try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}
        }
    }


    @Override
    public void onClick(View v) {
        
    }
    
    /**
     * Deletes and renames the revisions chosen in the handler; setMetadata, setToDelete and
     * setToRename must all be called before execute, since doInBackground uses them without null
     * checks. As an inner class it also reads the activity's mCcdiClient, mHandleConflictTask and
     * mDestroyed.
     */
    class HandleConflictTask extends AsyncTask<String, Integer, String> {
    	
    	private static final String TAG = "handleConflictTask";
    	
    	DocsFileMetadataStruct mMetadata = null;
        List<Integer> mToRename;
        List<Integer> mToDelete;

    	String mDocName = null;
    	String mCompId = null;

    	public void setMetadata(DocsFileMetadataStruct metadata) {
    		mMetadata = metadata;
    	}
    	
    	public void setToRename(List<Integer> toRename) {
    		mToRename = toRename;
    	}
    	
    	public void setToDelete(List<Integer> toDelete) {
    		mToDelete = toDelete;
    	}
    	
    	@Override
    	protected String doInBackground(String... params) {
    		// These fields shadow the activity's fields of the same names; the task uses only its
    		// own copies.
    		mDocName = params[0];
    		mCompId = params[1];

    		// Deletions run before renames; each call logs its own failures, so one failed request
    		// does not stop the rest.
    		deleteDoc();
    		renameDoc();
    		
    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		// Only the task the activity still records clears the field; if onDestroy already ran,
    		// it skipped deInitSDK because this task was pending, so the release happens here on
    		// the UI thread.
    		if (mHandleConflictTask == this) {
    			mHandleConflictTask = null;
    			if (mDestroyed && mCcdiClient != null) {
    				try {
    					mCcdiClient.deInitSDK();
    				} catch (AcerCloudIllegalStateException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}

    	public void deleteDoc() {
            // Nothing happens when every row was checked.
            if (0 < mToDelete.size()) {
            	// Lookup failures are only logged: userId stays 0 and the requests are still sent.
            	long userId = 0;
        		try {
        			userId = mCcdiClient.getUserId();
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}

        		CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
                try {
					mCcdiClient.getLocalHttpInfo(info);
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}

				CloudDocsHttpClient httpClient = new CloudDocsHttpClient(info, String.valueOf(userId));

				for(int idx : mToDelete) 
                {
                	try {
                		// URLEncoder form-encodes, turning spaces into + and slashes into %2F;
                		// rewriting those to %20 and / keeps the path shape, so /Docs/My file.txt
                		// becomes /Docs/My%20file.txt.
                		String encodeOldName = URLEncoder.encode(mDocName,"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/");
                		// Each revision is addressed by the latestRevisionNum of the entry the
                		// index was computed against; a null result means the delete failed and is
                		// only logged.
                		if(null != httpClient.deleteDoc(encodeOldName, mCompId, String.valueOf(mMetadata.revList.get(idx).latestRevisionNum))) {                    		
                    		Log.i(TAG, "deleteDoc OK: " + encodeOldName);
                		}
                		else {
                    		Log.e(TAG, "deleteDoc fail: " + encodeOldName);
                		}
                	} catch (UnsupportedEncodingException e) {
                		Log.e(TAG, e.toString());
                		e.printStackTrace();
                	}
                }
            }
    	}
    	
    	public void renameDoc() {
            // Nothing happens when only the keeper was checked.
            if (0 < mToRename.size()) {
            	long userId = 0;
        		try {
        			userId = mCcdiClient.getUserId();
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}

        		CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
                try {
					mCcdiClient.getLocalHttpInfo(info);
				} catch (AcerCloudException e1) {
					e1.printStackTrace();
				}
				CloudDocsHttpClient httpClient = new CloudDocsHttpClient(info, String.valueOf(userId));
				
				for(int idx : mToRename) 
                {
                	try {
                		String encodeOldName = URLEncoder.encode(mDocName,"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/");

                		// Splits the path into directory, base name and extension so the device
                		// and time can be inserted before the extension.
                		String tmpFilename = mDocName.substring(mDocName.lastIndexOf("/") + 1, mDocName.length());
                		// A file name without a dot has no extension
                		int dotIdx = tmpFilename.lastIndexOf(".");
                		// A leading dot counts as the extension start: .profile gives an empty
                		// base name and the extension .profile.
                		String extName = (dotIdx >= 0) ? tmpFilename.substring(dotIdx, tmpFilename.length()) : "";
                		String fileNameWithoutExt = (dotIdx >= 0) ? tmpFilename.substring(0, dotIdx) : tmpFilename;
                		
                		// Keeps the trailing slash; with no slash in the path the prefix is empty.
                		String nameWithoutFileName = mDocName.substring(0, mDocName.lastIndexOf("/") + 1);
                        // lastChangedTime is in seconds; multiplying by 1000L does the arithmetic
                        // in long, giving milliseconds without int overflow.
                        Date d = new Date(mMetadata.revList.get(idx).lastChangedTime * 1000L);
                        // Formats in the device's default time zone.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        
                        // Example: /Docs/report.txt changed on device PC becomes /Docs/report (PC
                        // yyyyMMddHHmmss).txt, with the formatted change time in place of the
                        // pattern.
                        String newName = nameWithoutFileName + fileNameWithoutExt + " (" + mMetadata.revList.get(idx).deviceName + " " + dateFormat.format(d) + ")" + extName;
                        String encodeNewName = URLEncoder.encode(newName,"UTF-8").replaceAll("\\+", "%20").replaceAll("%2F", "/");
                		
                		// A null result from moveDoc means the rename failed; it is logged as a
                		// warning and the loop goes on.
                		if(null != moveDoc(encodeOldName, encodeNewName, mCompId, String.valueOf(mMetadata.revList.get(idx).latestRevisionNum))) {
                    		Log.i(TAG, "moveDoc OK: " + encodeOldName + " to " + encodeNewName);
                		}
                		else {
                    		Log.w(TAG, "moveDoc fail: " + encodeOldName + " to " + encodeNewName);
                		}
                	} catch (UnsupportedEncodingException e) {
                		Log.e(TAG, e.toString());
                		e.printStackTrace();
                	}
                }
            }
    	}
    	
    	/**
    	 * [Move document] Move the source file to the target file.
    	 * 
    	 * @param oldName source file name (moveFrom).
    	 * @param newName target file name.
    	 * @param compId component ID.
    	 * @param revision revision number, optional.
    	 * 
    	 * @return response string (file meta data); not null means rename OK.
    	 */
    	public String moveDoc(String oldName, String newName, String compId, String revision) {

    		String responseString = null;
    		// A new client for each call; its connection manager is shut down in the finally block
    		// whether the request succeeds or throws.
    		HttpClient client = new DefaultHttpClient();

    		try {

    			// Credentials are fetched again here rather than taken from the caller; a failure
    			// leaves userId at 0 and the request still goes out.
    			long userId = 0;
    			try {
    				userId = mCcdiClient.getUserId();
    			} catch (AcerCloudException e2) {
    				e2.printStackTrace();
    			}

    			CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
    			try {
    				mCcdiClient.getLocalHttpInfo(info);
    			} catch (AcerCloudException e2) {
    				e2.printStackTrace();
    			}

    			// The target goes in the URL path and the source in moveFrom, both already encoded
    			// by the caller, while compId and revision are appended as given:
    			// prefix/clouddoc/file/NEW?moveFrom=OLD&compId=C&revision=7.
    			StringBuilder url = new StringBuilder(info.urlPrefix + "/clouddoc/file/" + newName);
    			url.append("?");
    			url.append("moveFrom").append("=").append(oldName);
    			url.append("&");
    			url.append("compId").append("=").append(compId);
    			// A null revision leaves the parameter out; renameDoc always passes one.
    			if(null != revision) {
    				url.append("&");
    				url.append("revision").append("=").append(revision);
    			}

    			HttpRequestBase request = new HttpPost(url.toString());
    			// Authenticates with the user id plus the session handle and service ticket from
    			// the local HTTP info.
    			request.setHeader("x-ac-userId", String.valueOf(userId));
    			request.setHeader("x-ac-sessionHandle", info.sessionHandle);
    			request.setHeader("x-ac-serviceTicket", info.serviceTicket);

    			HttpResponse response = client.execute(request);
    			int httpStatusCode = response.getStatusLine().getStatusCode();
    			// The body is read even on error so it can be logged; it is returned only for
    			// status 200, so any other code, including other 2xx codes, counts as failure.
    			responseString = EntityUtils.toString(response.getEntity(),"UTF-8");
    			Log.i(TAG, "moveDoc() statusCode = " + httpStatusCode + ", response = "
    					+ responseString);

    			if(httpStatusCode!=HttpStatus.SC_OK) {
    				responseString=null;
    			}  			

    		} catch (ClientProtocolException e) {
    			Log.e(TAG, "moveDoc() ClientProtocolException, e = " + e);
    			responseString=null;
    		} catch (IOException e) {
    			Log.e(TAG, "moveDoc() IOException, e = " + e);
    			responseString=null;
    		} finally {
    			client.getConnectionManager().shutdown();
    		}
    		return responseString;
    	}
    }
		    
    
    /**
     * Records scroll direction in mScrollDirection and frees bitmaps of items in the given list
     * that lie outside the visible range.
     */
    private class OnConflictListScrollListener implements AbsListView.OnScrollListener 
    {
    	private ArrayList<DocsFileStruct> mHandleList = null;
    	
    	/**
    	 * constructor
    	 * @param itemList items whose bitmaps are managed while scrolling
    	 */
    	public OnConflictListScrollListener(ArrayList<DocsFileStruct> itemList) 
    	{
    		mHandleList = itemList;
    	}
    	private int mLastCleanPos = 0;
    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem,
    			int visibleItemCount, int totalItemCount) 
    			{
    		if (mHandleList == null || mHandleList.isEmpty()) 
    		{
    			return;
    		}
    		// onScroll fires repeatedly for the same first row; returning early ties direction and
    		// cleanup to actual movement.
    		if (mLastVisibleItem == firstVisibleItem) 
    		{
    			return;
    		}
    		// Compares against the previous first row before the next line overwrites it.
    		mScrollDirection = (( mLastVisibleItem < firstVisibleItem ) ?
    				View.FOCUS_DOWN : View.FOCUS_UP);
    		mLastVisibleItem = firstVisibleItem;
    		//Clear out the bitmaps outside the visible range once scrolled more than one screen
    		if(Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount)
    		{
    			// Example: with 5 visible rows and the last clean at 0, reaching first row 6 gives
    			// 6 > 5, so bitmaps are cleared and 6 becomes the new reference; reaching row 5
    			// would not trigger it.
    			mLastCleanPos = firstVisibleItem;
    			ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mHandleList);
    		}


    			}

    	@Override
    	public void onScrollStateChanged(AbsListView arg0, int arg1) 
    	{
    	};
    }

    // The AcerCloud Service Client (CCD) SDK initialization listener
	CcdiClient.OnSDKInitListener mOnCcdiClientInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int status) {
            Log.i(TAG, "mOnCcdiClientInitListener get result: " + status);
            // Status 0 means the SDK is ready; -8 shows the storage permission dialog; any other
            // status is only logged, and the list is never loaded.
            if (status == 0) {
            	// Routed through mHandler so the list request runs on the handler's thread,
            	// whatever thread delivers this result.
            	mHandler.sendEmptyMessage(MESSAGE_BIND_CCD_SERVICE);

            } else if (status == -8) {
            	RemoteFilesMainActivity.showStoragePermissionDeniedDialog(ConflictHandlingActivity.this);

			}
        }
    };
    
}
