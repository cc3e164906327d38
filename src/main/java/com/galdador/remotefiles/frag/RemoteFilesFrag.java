package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ProgressIconDialog;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Silences the lint hint that integer-keyed maps in this class should use SparseArray instead.
 */
@SuppressLint("UseSparseArrays")
public class RemoteFilesFrag extends Fragment{
	private final String TAG;
    public static final int ACTION_OPEN = 1;
    public static final int ACTION_EXPORT = 2;

    /**
     * Handler "what" codes, kept distinct from one another so each posted result reaches its own
     * branch. They share values with ACTION_OPEN and ACTION_EXPORT but are a separate namespace
     * and are never compared with them.
     */
    private static final int MESSAGE_QUERY_COMPLETE = 1;
    private static final int MESSAGE_DOWNLOAD_COMPLETE = 2;
    private static final int MESSAGE_DELETE_COMPLETE = 3;
    private static final int MESSAGE_SAVE_TO_SDCARD_COMPLETE = 4;
    
    public static int ARG_TYPE_FILE = 1;
    public static int ARG_TYPE_DIRECTORY = 2;
    
    /**
     * Numbered on from ARG_TYPE_DIRECTORY (2), so these do not collide with the file and directory
     * types if both are passed through the same int.
     */
    public static int ARG_FILE_OPER_NETWORK_TIMEOUT = 3;
    public static int ARG_FILE_OPER_RENAME = 4;
    
    private int mForegroundPluginError;
    
    private int mGridViewDeviceSize;
    private int mGridViewItemSize;
    private int mGridViewItemSpacing;
    
    protected MainActivity mFragActivity;
    protected RemoteDataManager mDataManager;
    private DirGalleryAdapter mDirGalleryAdapter;
    protected RemoteFilesListAdapter mListLayoutAdapter;
    private RemoteFilesListAdapter mGridLayoutAdapter;
    protected ToolBarController mToolBarController;
    // view
    protected ListView mListView;
    private GridView mGridView;
    protected DirGallery mDirGallery;
    private ProgressIconDialog mProgressIconDialog;
    private Dialog mNoDeviceDialog;
    private QuestionDialog mNoNetworkDialog;
    private OneButtonDialog mDownloadDialog;
    private Dialog mDialog;
    private Dialog mProgressDialog;
    private String mProgressDialogTitle;
    private boolean mIsShowShareOriginal;
    protected View mRootView;
    // ActionBar
    protected ActionBarHandler mActionBarHandler;
    protected MultiSelectController mMultiSelectController;
    private QuickActionPopupWindow mActionWindow;
    private int mLastActionId;
    // no source device
    private View mNoSourceDevice;
    private TextView mNoSourceTitle;
    private View mNoSdcard;
    // no item
    protected View mNoItem;
    private TextView mNoItemText;
    // refresh
    protected View mRefreshInfo;
    private QueryDataListener mQueryDataListener;
    protected SharedPreferences mSharedPreferences;  
    private int mAdapterType;
    private boolean mIsNetworkConnected;
    // for directory gallery
    private ArrayList<FileInfo> mDirAdapterList;
    private ArrayList<FileInfo> mPasswordZipfiles;
	protected ArrayList<FileInfo> mAdapterFileList;
    private ArrayList<FileInfo> mDownloadingFileList;
    private ArrayList<ResolveInfo> mExportingAppInfoList;
    private ListDialog mListDialog;
    private ResolveInfo mShareAppInfo;
    private ResolveInfo mOpenAppInfo;
    private boolean mConvertPdf;
    private boolean mZipFileInZip;
    private FileInfo mForegroundFakeFileInfo;
    private DownloadActionReceiver mDownloadActionReceiver ;
    private AddToZipReceiver mAddToZipReceiver;
    private PullToRefreshAttacher mPullToRefreshAttacher;
	private int mWidth;
	private boolean mPopupRedraw;
	private boolean mDirRedraw;
	private int mToolBarPos;
	private boolean mContentChange;
	private String mDownloadPath;
	// multiselect toolbar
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
	private int mDirAdapterSize;
	private Dialog mRenameDialog;
	private Dialog mQuestionDialog;
	private Dialog mWaitingDialog;
	private Thread mDeleteThread;
	private Thread mMoveThread;
	private String mMoveTargetDirectory;
	private Toast mToast;
	private Handler mHandler;
    private final AdapterView.OnItemClickListener mGalleryOnItemClickListener;
    private final AdapterView.OnItemClickListener mListOnItemClickListener;
    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener;
    private View.OnClickListener mProgressDialogOnCancelClickListener;
    private DialogInterface.OnCancelListener mProgressDialogOnCancelListener;
    private View.OnClickListener mNoSourceDeviceClickListener;
    private final View.OnClickListener mExclamationClickListener;
    private final View.OnClickListener mPopupClickListener;
    private final QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener;
    private final ToolBarController.OnToolBarClickListener mOnToolBarClick;
    private final View.OnClickListener mCompressClickListener;
    private final View.OnClickListener mCancelClickListener;
    private final View.OnClickListener mUnableViewFileSaveClickListener;
    private final View.OnClickListener mBrowsePasswordZipListener;
    private final View.OnClickListener mOpenPasswordZipListener;
    private final View.OnClickListener mSharePasswordZipListener;
    private final View.OnClickListener mDownloadPasswordZipListener;
    private final View.OnClickListener mUnableViewFileCancelClickListener;
    private DataManager.onDeleteListener mDeleteListener;
    private DataManager.onMoveListener mMoveListener;
    private final View.OnClickListener mCloseDialogClickListener;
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
	 * Receives the data manager's callbacks, which may arrive off the UI thread, and hands each
	 * result to mHandler or to the activity's UI thread so views and dialogs are touched only
	 * there.
	 */
	class QueryDataListener implements DataListener
	{
		@Override
		public void onQueryComplete(ArrayList<FileInfo> fileList, int errorType) 
		{			
			// errorType travels in arg1 and the file list in obj; arg2 is unused and set to 0.
			// obtainMessage takes a recycled Message from the pool rather than allocating one per
			// callback.
			Message msg = mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE, errorType, 0, fileList);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onDownloadComplete(ArrayList<FileInfo> fileList, int errorType)
		{
			// Unlike the query message, arg1 is the constant 1 and errorType goes in arg2. Whoever
			// handles MESSAGE_DOWNLOAD_COMPLETE must read the error from arg2, and both sides must
			// be changed together if this layout moves.
			Message msg = mHandler.obtainMessage(MESSAGE_DOWNLOAD_COMPLETE, 1, errorType, fileList);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onDownloadProgressUpdate(FileInfo fileInfo, long size) 
		{
			// Progress is forwarded only while the download dialog exists; with no dialog the
			// update is dropped instead of queueing UI work.
			if(mDownloadDialog != null)
			{
				// Each progress callback posts a new Runnable for this fileInfo to the UI thread.
				// Frequent updates therefore queue one Runnable apiece, and they run in the order
				// posted.
				mFragActivity.runOnUiThread(new ProgressDialogUpdateThread(fileInfo));
			}
		}
	}
	
}
