/*
 * Shows local storage as a list or a grid of FileInfo rows, with a breadcrumb gallery, thumbnails
 * and a per-row popup toolbar for share, upload, delete, rename and move. A query goes to
 * LocalDataManager with a QueryDataListener, whose callback posts MESSAGE_QUERY_COMPLETE to
 * mHandler. On the main thread the handler refills the shared mAdapterFileList, rebuilds the
 * breadcrumb and asks ThumbnailManager for bitmaps, which return as MESSAGE_GET_THUMBNAIL. The
 * checked flag on each FileInfo is the selection that share, upload, delete, rename and move read,
 * whether multi-select mode or a single toolbar action set it. onAttach must run before onCreate,
 * and onActivityCreated wires the views every later call relies on.
 */
package com.galdador.remotefiles.frag;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.DirGalleryAdapter;
import com.galdador.remotefiles.adapter.LocalFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.LocalDataManager;
import com.galdador.remotefiles.service.ShareService;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.DirGallery;
import com.galdador.remotefiles.utility.InputTextDialog;
import com.galdador.remotefiles.utility.ListDialog;
import com.galdador.remotefiles.utility.MultiSelectController;
import com.galdador.remotefiles.utility.OneButtonDialog;
import com.galdador.remotefiles.utility.ReportEvent;
import com.galdador.remotefiles.utility.ThumbnailManager;
import com.galdador.remotefiles.utility.ToolBarController;
import com.galdador.remotefiles.utility.ToolBarItem;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class LocalFilesFrag extends Fragment {
    private static final String TAG = "LocalFilesFrag";
    /**
     * Scroll directions that mListOnScrollListener records and passes to generateThumbnails when
     * scrolling stops. NONE means no thumbnail pass is due.
     */
    private static final int SCROLL_DIRECTION_NONE = 0;
    private static final int SCROLL_DIRECTION_DOWN = 1;
    private static final int SCROLL_DIRECTION_UP = 2;
    /**
     * Message codes for mHandler. Query results arrive from QueryDataListener and finished bitmaps
     * from mThumbnailListener; both may come from other threads and are processed on the handler's
     * thread.
     */
    private static final int MESSAGE_QUERY_COMPLETE = 1;
    private static final int MESSAGE_GET_THUMBNAIL = 2;
    
    /**
     * Compared with the operation argument of the delete and move completion callbacks to choose
     * the toast text: a single file, a directory, or an operation that was cancelled part way
     * through.
     */
    public static int ARG_LOCAL_FILE = 1;
    public static int ARG_LOCAL_DIRECTORY = 2;
    public static int ARG_FILE_OPER_CANCELED = 3;
    
    /**
     * Set in onAttach by casting the host activity, so hosting this fragment in any other activity
     * type fails there with a ClassCastException. Almost every method reaches the data manager,
     * dialogs and reporting through it.
     */
    private MainActivity mFragActivity = null;
    private LocalDataManager mDataManager = null;
    private DirGalleryAdapter mDirGalleryAdapter = null;
    /**
     * Two adapters over the same list. Only the one matching mAdapterType is attached to the
     * visible view and gets notified.
     */
    private LocalFilesListAdapter mListLayoutAdapter = null;
    private LocalFilesListAdapter mGridLayoutAdapter = null;
    private ToolBarController mToolBarController = null;
    private ThumbnailManager mThumbnailManager = null;
    private ListView mListView = null;
    private GridView mGridView = null;
    private DirGallery mDirGallery = null;
    private View mRootView = null;
    private ActionBarHandler mActionBarHandler = null;
    private MultiSelectController mMultiSelectController = null;
    private int mLastActionId = 0;
    /**
     * Pixel sizes read from dimension resources in onActivityCreated. setGridViewItemSize uses
     * them to fit columns to the grid width.
     */
    private int mGridViewItemSize;
    private int mGridViewDeviceSize;
    private int mGridViewItemSpacing;
    
    private View mNoSourceDevice = null;
    private View mNoSdcard = null;
    private View mNoItem = null;
    private TextView mNoItemText = null;
    
    private QueryDataListener mQueryDataListener = null;
    private SharedPreferences mSharedPreferences = null;
    private int mAdapterType = Def.ADAPTER_LAYOUT_TYPE_LIST;
    /**
     * Breadcrumb entries shown by mDirGalleryAdapter, filled by generateDirGalleryList and
     * initDirMargin.
     */
    private ArrayList<FileInfo> mDirAdapterList = null;
    /**
     * Rows shown by both adapters. Its items' checked and mItemEnable flags carry the selection
     * and the disabled state across all actions.
     */
    private ArrayList<FileInfo> mAdapterFileList = null;
    /**
     * Thumbnails keyed by FileInfo.hashCode. Bitmaps are recycled when generateThumbnails evicts
     * them or when clearAdapterListAndThumbnail clears the list.
     */
    private HashMap<Integer, Bitmap> mThumbnailMap = null;
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    private int mWidth = -1;
    /**
     * Set by onConfigurationChanged when an action id is recorded, and cleared by the root layout
     * listener the first time it runs afterwards, so the popup is restored once per change.
     */
    private boolean mPopupRedraw = false;
    private boolean mDirRedraw = false;
    /**
     * Row position where the popup toolbar was last expanded, -1 before any expansion. The root
     * layout listener checks it against the visible range.
     */
    private int mToolBarPos = -1;
    /**
     * Breadcrumb path length at the last rebuild. Starting at 0 means the first non-empty path
     * always triggers a rebuild.
     */
    private int mDirAdapterSize = 0;
    /**
     * Toolbar items created once in initToolBarItems and reused. Each item's id is its drawable
     * resource id, which mOnToolBarClick switches on.
     */
    private ToolBarItem mToolBarItemShareLink;
    private ToolBarItem mToolBarItemShare;
    private ToolBarItem mToolBarItemUpload;
    private ToolBarItem mToolBarItemDelete;
    private ToolBarItem mToolBarItemRename;
    private ToolBarItem mToolBarItemMove;
    private ToolBarItem mToolBarItemMore;
    /**
     * The last toast shown, kept so the next rename, delete or move result can cancel it instead
     * of stacking toasts.
     */
    private Toast mToast = null;
    private ListDialog mListDialog = null;
    private OneButtonDialog mLocalDeleteDialog = null;
    private OneButtonDialog mMoveDialog = null;
    private Dialog mQuestionDialog = null;
    private Dialog mLocalRenameDialog = null;
    /**
     * Worker threads returned by the data manager for delete and move. The cancel listeners
     * interrupt them and drop the reference.
     */
    private Thread mDeleteThread = null;
    private Thread mMoveThread = null;
    private String mMoveTargetDirectory = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Fragment lifecycle calls onAttach before onCreate, so mFragActivity is already set
        // here. The preferences, toolbar controller and thumbnail manager are all built from it.
        mQueryDataListener = new QueryDataListener();
        mAdapterFileList = new ArrayList<FileInfo>();
        mThumbnailMap = new HashMap<Integer, Bitmap>();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mFragActivity);
        mToolBarController = new ToolBarController(mFragActivity);
        mThumbnailManager = new ThumbnailManager(mFragActivity, mThumbnailListener);
        
        // Both adapters share the same file list and thumbnail map. Clearing or refilling
        // mAdapterFileList changes what both show, and only notifyDataSetChanged on the current
        // one is needed. The last but one argument picks the list or grid layout,
        // matching mAdapterType. Only the list adapter gets the per-row popup toolbar.
        mListLayoutAdapter = new LocalFilesListAdapter(mFragActivity, mAdapterFileList, mThumbnailMap, Def.ADAPTER_LAYOUT_TYPE_LIST, mToolBarController);
        mListLayoutAdapter.setEnablePopup(true, mPopupClickListener);
        mGridLayoutAdapter = new LocalFilesListAdapter(mFragActivity, mAdapterFileList, mThumbnailMap, Def.ADAPTER_LAYOUT_TYPE_GRID, mToolBarController);
        
        // The breadcrumb adapter holds this list, so later clear and add calls plus
        // notifyDataSetChanged update the gallery without a new adapter.
        mDirAdapterList = new ArrayList<FileInfo>();
        mDirGalleryAdapter = new DirGalleryAdapter(mFragActivity, mDirAdapterList);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);
        // The data manager, adapter type, action bar handler and pull-to-refresh attacher are
        // re-read on every attach, because each comes from the current activity instance.
        mFragActivity = (MainActivity) activity;
        mDataManager = mFragActivity.getLocalDataManager();
        mAdapterType = mFragActivity.getAdapterType();
        mActionBarHandler = mFragActivity.getActionBarHandler();
        // The controller is created only once per fragment instance, so a detach and reattach
        // keeps its selection state. Its action bar handler is replaced with the new activity's.
        if (mMultiSelectController == null) {
            mMultiSelectController = new MultiSelectController(mFragActivity, mLeaveMultiSelectListener, mMultiSelectTitleMenuListener);
        }
        mMultiSelectController.setActionBarHandler(mActionBarHandler);
        mPullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mRootView because onActivityCreated and the layout listeners look up children in
        // it. Inflating without attaching lets the container own the layout.
        mRootView = inflater.inflate(R.layout.remote_files_frag, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dimensions come back as whole pixels for the current density, matching the integer
        // arithmetic in setGridViewItemSize.
        mGridViewItemSize = getResources().getDimensionPixelSize(R.dimen.gridview_item_size);
        mGridViewDeviceSize = getResources().getDimensionPixelSize(R.dimen.gridview_device_size);
        mGridViewItemSpacing = getResources().getDimensionPixelSize(R.dimen.gridview_item_spacing);
        
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        mListView.setAdapter(mListLayoutAdapter);
        mListView.setOnItemClickListener(mListOnItemClickListener);
        mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
        // Only the list view gets the scroll listener, so only list scrolling triggers
        // generateThumbnails when it stops.
        mListView.setOnScrollListener(mListOnScrollListener);
        
        mGridView = (GridView) mRootView.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridLayoutAdapter);
        mGridView.setOnItemClickListener(mListOnItemClickListener);
        mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
        // Columns are refitted on every layout pass, so a width change, for example after
        // rotation, picks a new column count without extra calls.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setGridViewItemSize();
            }
        });
        
        mDirGallery = (DirGallery) mRootView.findViewById(R.id.dir_gallery);
        mDirGallery.setAdapter(mDirGalleryAdapter);
        mDirGallery.setOnItemClickListener(mGalleryOnItemClickListener);
        
        // After a configuration change the popup toolbar has to be redrawn. Once layout has
        // finished, and only if the toolbar row is still on screen, the last action id is clicked
        // again through the controller.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mRootView != null) {
                    if (mPopupRedraw) {
                        mPopupRedraw = false;
                        int firstPos = mListView.getFirstVisiblePosition();
                        int lastPos = mListView.getLastVisiblePosition();
                        if (mToolBarPos <= lastPos && mToolBarPos >= firstPos) {
                            mToolBarController.clickToolBarItem(mLastActionId);
                        }
                        
                    }
                }
            }
        });
        
        // The no-source-device and no-sdcard views are looked up in the activity, not in the
        // fragment root, while the no-item views belong to this fragment's layout.
        mNoSourceDevice = mFragActivity.findViewById(R.id.no_source_device);
        mNoSdcard = mFragActivity.findViewById(R.id.no_sdcard);
        mNoItem = mRootView.findViewById(R.id.no_item);
        mNoItemText = (TextView) mRootView.findViewById(R.id.no_item_text);
        // setupUI picks the visible view for mAdapterType before both views are registered for
        // pull-to-refresh.
        setupUI();
        addPullToRefreshView();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Without external storage the no-sdcard view is shown. enableNoSdcard also clears the
        // list, and startQuery then does nothing while that view is visible.
        if (!Sys.isExternalStorageAvailable()) {
            enableNoSdcard(true);
        }
        // The toolbar position is reset before the items are rebuilt, so no stale expanded row
        // stays open after the fragment restarts.
        clearToolBar();
        initToolBarItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mPopupRedraw is set only when an action id greater than 0 is recorded. The root layout
        // listener then clicks that id again once the new layout is done.
        if (mLastActionId > 0) {
            mPopupRedraw = true;
        }
        mDirRedraw = true;
    }
    
    /**
     * Builds the hash codes of list rows from 30 before the first visible row to 30 after the
     * last, clamped to the list. For example, visible rows 40 to 49 of 100 give rows 10 to 79. An
     * empty list makes posLast -1, so the result is empty.
     */
    private ArrayList<Integer> getDisplayThumbnailIds () {
        ArrayList<Integer> fileIds = new ArrayList<Integer>();
        int posFirst = Math.max(mListView.getFirstVisiblePosition() - 30, 0);
        int posLast = Math.min(mListView.getLastVisiblePosition() + 30, mAdapterFileList.size() -1);
        for (int i = posFirst; i <= posLast; i++) {
            FileInfo file = mAdapterFileList.get(i);
            fileIds.add(Integer.valueOf(file.hashCode()));
        }
        return fileIds;
    }
    
    /**
     * Cancels pending thumbnail requests, evicts and recycles every cached bitmap whose row is
     * outside the display window, then requests the missing ones in the scroll direction.
     * SCROLL_DIRECTION_NONE still evicts but requests nothing.
     */
    private void generateThumbnails(int scrollDirection) {
        mThumbnailManager.clearThumbnailRequest();
        
        // release thumbnail if thumbnailMap is not necessary
        ArrayList<Integer> thumbnailIds = new ArrayList<Integer>();
        // The keys are copied first because entries are removed from mThumbnailMap inside the
        // loop, which would break iteration over the live key set.
        thumbnailIds.addAll(mThumbnailMap.keySet());
        ArrayList<Integer> displayThumbnailIds = getDisplayThumbnailIds();
        for (int thumbnailId : thumbnailIds) {
            boolean found = false;
            for (int displayId : displayThumbnailIds) {
                if (thumbnailId == displayId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Bitmap bitmap = mThumbnailMap.get(thumbnailId);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                mThumbnailMap.remove(Integer.valueOf(thumbnailId));
            }
        }
        
        ArrayList<FileInfo> createList = new ArrayList<FileInfo>();
        // Scrolling down requests from the first visible row to 30 past the last. For example,
        // visible rows 10 to 19 of 100 give rows 10 to 49, nearest first.
        if (scrollDirection == SCROLL_DIRECTION_DOWN) {
            int posFirst = Math.max(mListView.getFirstVisiblePosition(), 0);
            int posLast = Math.min(mListView.getLastVisiblePosition() + 30, mAdapterFileList.size() -1);
            for (int i = posFirst; i <= posLast; i++ ) {
                FileInfo file = mAdapterFileList.get(i);
                if (!mThumbnailMap.containsKey(file.hashCode())) {
                    createList.add(file);
                }
            }
        }
        else if (scrollDirection == SCROLL_DIRECTION_UP) {
            // Scrolling up walks backwards from the last visible row to 30 before the first.
            // Visible rows 40 to 49 give 49 down to 10, so rows coming into view are requested
            // first.
            int posFirst = Math.min(mListView.getLastVisiblePosition(), mAdapterFileList.size() -1);
            int posLast = Math.max(mListView.getFirstVisiblePosition() - 30, 0);
            for (int i = posFirst; i >= posLast; i-- ) {
                FileInfo file = mAdapterFileList.get(i);
                if (!mThumbnailMap.containsKey(file.hashCode())) {
                    createList.add(file);
                }
            }
        }
        
        // Only rows not already in the map are requested, so an idle scroll over cached rows sends
        // no request.
        if (createList.size() > 0) {
            mThumbnailManager.createThumbnail(createList);
        }
    }
    
    /**
     * Removes any action items and reinstalls the click listener on every call, but creates each
     * ToolBarItem only once. The tag holds the label text; the More item has no tag.
     */
    private void initToolBarItems() {
        if (mToolBarController != null) {
            mToolBarController.removeAllActionItem();
            mToolBarController.setOnClickListener(mOnToolBarClick);
            Resources resource = getResources();
            if (mToolBarItemShareLink == null) {
                int idShare = R.drawable.ic_sharelink_n;
                mToolBarItemShareLink = new ToolBarItem(resource.getDrawable(idShare));
                mToolBarItemShareLink.setId(idShare);
                mToolBarItemShareLink.setTag(mFragActivity.getString(R.string.menu_text_shareto));
            }
                
            if (mToolBarItemShare == null) {
                int idShare = R.drawable.ic_share_n;
                mToolBarItemShare = new ToolBarItem(resource.getDrawable(idShare));
                mToolBarItemShare.setId(idShare);
                mToolBarItemShare.setTag(mFragActivity.getString(R.string.share_to_title));
            }
            
            if (mToolBarItemUpload == null) {
                int idUpload = R.drawable.ic_upload_n;
                mToolBarItemUpload = new ToolBarItem(resource.getDrawable(idUpload));
                mToolBarItemUpload.setId(idUpload);
                mToolBarItemUpload.setTag(mFragActivity.getString(R.string.upload_file_upload));
            }
                
            if (mToolBarItemDelete == null) {
                int idDelete = R.drawable.ic_delete;
                mToolBarItemDelete = new ToolBarItem (resource.getDrawable(idDelete));
                mToolBarItemDelete.setId(idDelete);
                mToolBarItemDelete.setTag(mFragActivity.getString(R.string.menu_text_delete));
            }
            
            if (mToolBarItemRename == null) {
                int idRename = R.drawable.ic_edit;
                mToolBarItemRename = new ToolBarItem (resource.getDrawable(idRename));
                mToolBarItemRename.setId(idRename);
                mToolBarItemRename.setTag(mFragActivity.getString(R.string.rename));
            }
            
            if (mToolBarItemMove == null) {
                int idMove = R.drawable.ic_move;
                mToolBarItemMove = new ToolBarItem (resource.getDrawable(idMove));
                mToolBarItemMove.setId(idMove);
                mToolBarItemMove.setTag(mFragActivity.getString(R.string.move));
            }
            
            if (mToolBarItemMore == null) {
                int idMore = R.drawable.ic_menu_t;
                mToolBarItemMore = new ToolBarItem (resource.getDrawable(idMore));
                mToolBarItemMore.setId(idMore);
            }
        }
    }
    
    /**
     * Does nothing while the no-sdcard view is showing. The sort type is read from preferences,
     * defaulting to SORTING_TYPE_DEFAULT_VALUE.
     */
    public void startQuery(boolean isForce) {
        enableNoSourceDevice(false);
        if (mNoSdcard == null || mNoSdcard.getVisibility() != View.VISIBLE) {
            setProgressbar(true);
            // The query reloads the data manager's current directory with the saved sort type, and
            // isForce is passed straight to queryFileList.
            if (mDataManager.getCurrentDirItem() != null) {
                mDataManager.queryFileList(mDataManager.getCurrentDirItem(), mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), mQueryDataListener, isForce);
            }
        }
    }
    
    /**
     * Leaves multi-select first, because mHandler ignores query results while that mode is on.
     * With clearDataFirst, pending thumbnail requests are cancelled before the list and bitmaps
     * are dropped. A null file falls back to an unforced reload of the current directory.
     */
    public void startQuery(FileInfo file, boolean clearDataFirst) {
        if (mMultiSelectController.isMultiSelectMode()) {
            leaveMultiSelectMode();
        }
        enableNoSourceDevice(false);
        
        if (clearDataFirst) {
            mThumbnailManager.clearThumbnailRequest();
            clearAdapterListAndThumbnail();
            getCurrentAdapter().notifyDataSetChanged();
        }
        
        if (file != null) {
            setProgressbar(true);
            mDataManager.queryFileList(file, mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), mQueryDataListener, false);
        }
        else {
            startQuery(false);
        }
    }
    
    /**
     * Does nothing on an empty list. Otherwise the saved scroll position is restored and the
     * current directory is queried again with the sort type now in preferences, without forcing.
     */
    public void changeSortingList() {
        if (mAdapterFileList.size() > 0) {
            setFirstVisiblePosition();
            getCurrentAdapter().notifyDataSetChanged();
            setProgressbar(true);
            mDataManager.queryFileList(mDataManager.getCurrentDirItem(), mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), mQueryDataListener, false);
        }
    }
    
    /**
     * No query is needed, because both adapters share mAdapterFileList. Switching views and
     * notifying the newly current adapter is enough.
     */
    public void changeAdapterListType(int type) {
        mAdapterType = type;
        setupUI();
        getCurrentAdapter().notifyDataSetChanged();
    }
    
    /**
     * Toolbar item states are reset only while a toolbar is open, which is when getToolBarPos is 0
     * or more.
     */
    public void resetToolBarEnable() {
        if (mToolBarController != null && mListView != null) {
            int toolBatPos = mToolBarController.getToolBarPos();
            if (toolBatPos >= 0) {
                mToolBarController.resetToolBarEnable();
            }
        }
    }
    
    /**
     * Back is handled in priority order: an open toolbar closes; otherwise, outside multi-select,
     * the fragment goes up one directory; inside multi-select, it leaves that mode.
     */
    public void onBackPressed() {
        if (mToolBarController.getToolBarPos() >= 0) {
            mToolBarController.closeToolBar(mListView);
        }
        else if (!mMultiSelectController.isMultiSelectMode()){
            final ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
            final int checkSize = 2; // at or below this depth the fragment is closed
            // With more than two path entries the parent is the second to last. For example, a
            // path of 4 entries browses to index 2. With 2 or fewer the list is cleared and the
            // activity closes the fragment.
            if (dirPathList != null && dirPathList.size() > checkSize) {
                // For CCDi Report
                FileInfo item = dirPathList.get(dirPathList.size() -2);
                if (item != null) {
                    final String origPath = mDataManager.getCurrentDirPath();
                    final String destPath = item.getPath();
                    ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                    reportEvent.sendEvent("back_key", new HashMap<String, String>() {
                        { put("pathOrig", origPath);
                          put("pathDest", destPath);
                        }
                      });
                
                    browseFileItem(item);
                }
            }
            else {
                mThumbnailManager.clearThumbnailRequest();
                clearAdapterListAndThumbnail();
                getCurrentAdapter().notifyDataSetChanged();
                // A null path list clears the rows but does not close the fragment, since only a
                // non-null list of size 2 or less reaches onFragmentClose.
                if (dirPathList != null && dirPathList.size() <= checkSize) {
                    mFragActivity.onFragmentClose(this);
                }
            }
        }
        else {
            leaveMultiSelectMode();
        }
    }
    
    /**
     * Recycles the bitmap of each listed item before clearing both collections. The adapters are
     * not notified here, so callers follow with notifyDataSetChanged.
     */
    private void clearAdapterListAndThumbnail (){
        if (mAdapterFileList != null && mThumbnailMap != null) {
            for (FileInfo file : mAdapterFileList) {
                Bitmap bitmap = mThumbnailMap.get(file.hashCode());
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            mAdapterFileList.clear();
            mThumbnailMap.clear();
        }
    }
    
    /**
     * Public variant that also notifies the current adapter and refreshes the view visibility and
     * the title.
     */
    public void clearAdapterList() {
        if (mAdapterFileList != null) {
            clearAdapterListAndThumbnail();
            getCurrentAdapter().notifyDataSetChanged();
            setupUI();
        }
    }
    
    /**
     * Only a media-scanner-finished broadcast whose data path equals the primary external storage
     * path exactly hides the no-sdcard view. Every other action is only logged.
     */
    public void onMediaChange(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                String intentPath = null;
                String sdcardPath = null;
                Uri uri = intent.getData();
                if (uri != null) {
                    intentPath = uri.getPath();
                }
                File sdcard = Environment.getExternalStorageDirectory();
                if (sdcard != null) {
                    sdcardPath = sdcard.getAbsolutePath();
                }
                
                Log.i(TAG, "action = " + action + ", intentPath = " + intentPath + ", sdcardPath = " + sdcardPath);
                if (intentPath != null && sdcardPath != null && intentPath.equals(sdcardPath)) {
                    if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        enableNoSdcard(false);
                    }
                }
            }
        }
    }
    
    /**
     * Shares the checked files and checked entries inside zip files. Checked flags
     * are reset either by hand or by leaving multi-select mode. An intent is still built when
     * nothing was selected.
     */
    public void onSharePressed() {
        if (mAdapterFileList != null) {
            ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
            for (FileInfo item : mAdapterFileList) {
                if (item.getCategoryType() == Def.TYPE_FILE || item.isInZipFile()) {
                    if (item.checked) {
                        fileList.add(item);
                    }
                }
            }

            // Outside multi-select the checked flags are cleared here, because a toolbar share set
            // one flag. Inside it, leaveMultiSelectMode clears them and restores the UI.
            if (!mMultiSelectController.isMultiSelectMode()) {
                for (FileInfo item : mAdapterFileList) {
                    item.checked = false;
                }
            }
            else {
                leaveMultiSelectMode();
            }
            
            // Each selected item contributes its physical path, so zip entries are shared through
            // their own physical paths.
            int count = fileList.size();
            String path[] = new String[count];
            for (int i = 0; i < count; i++) {
                FileInfo file = fileList.get(i);
                path[i] = file.getPhysicalPath();
            }
            
            Intent intent = Utils.getSendIntent(mFragActivity, path, false);
            if (intent != null) {
                // Ccdi report
                String s = (fileList.size() > 0) ? fileList.get(0).getPhysicalPath() : null;
                ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                final String filePath = s;
                reportEvent.sendEvent("share_local", new HashMap<String, String>() {
                    { put("pathOrig", filePath);
                    }
                });
                
                // When no installed app accepts the send intent, startActivity throws
                // ActivityNotFoundException, which is caught and shown as an export-failed toast.
                try {
                    mFragActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "export file activity not found!");
                    e.printStackTrace();
                    Toast.makeText(mFragActivity, R.string.export_file_failed_description, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    public void onUploadPressed() {
        // The checks run in order: signed in, at least one remote device, network up. The first
        // one that fails leads to sign-in, device connection or a no-connection dialog, and
        // nothing is uploaded.
        if (!Sys.isSignedInAcerCloud(mFragActivity)) {
            if (mMultiSelectController.isMultiSelectMode()) {
                leaveMultiSelectMode();
            }
            mFragActivity.doSignInAfterSignInLater(0);
        }
        else if (mFragActivity.getRemoteDeviceCount() == 0) {
            mFragActivity.startConnectDeviceActivity();
        }
        else if (!mFragActivity.getNetworkState()) {
            Log.e(TAG, "network connection error while upload");
            Sys.showNoConnectionDialog(mFragActivity);
        }
        else if (mAdapterFileList != null) {
            HashMap<Integer, FileInfo> uploadItemMap = new HashMap<Integer, FileInfo>();
            int selectedCount = 0;
            for (FileInfo item : mAdapterFileList) {
                if (item.getCategoryType() == Def.TYPE_FILE) {
                    // Files being uploaded, downloaded or downloaded as PDF are skipped, so only
                    // files with none of these operations are uploaded. The map is keyed by hash
                    // code, so items with equal hash codes collapse to one entry.
                    if (item.mOper != Def.OPERATION_DOWNLOAD 
                            && item.mOper != Def.OPERATION_DOWNLOAD_PDF
                            && item.mOper != Def.OPERATION_UPLOAD) {
                        if (item.checked) {
                            uploadItemMap.put(Integer.valueOf(item.hashCode()), item);
                            selectedCount++;
                        }
                    }
                }
            }
            // Checked flags are cleared the same way as in onSharePressed, after the upload map
            // has been built from them.
            if (!mMultiSelectController.isMultiSelectMode()) {
                for (FileInfo item : mAdapterFileList) {
                    item.checked = false;
                }
            }
            else {
                leaveMultiSelectMode();
            }
            
            // The upload activity opens only when at least one checked file qualified, so a
            // selection of only busy files opens nothing.
            if (selectedCount != 0) {
                mFragActivity.startUploadActivity(uploadItemMap);
            }
        }
    }
    
    /**
     * Moves only the first checked item outside a zip file. Checked flags are cleared on every
     * item, zip entries included. A file is moved as a file and a folder
     * as a directory.
     */
    public void onMoveTargetDirectorySelected(String destpath) {
        mMoveTargetDirectory = destpath;
        if (mAdapterFileList != null) {
            ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
            for (FileInfo item : mAdapterFileList) {
                if (!item.isInZipFile()) {
                    if (item.checked) {
                        fileList.add(item);
                    }
                }
                // Flags are cleared on every item inside the collecting loop, so the selection is
                // consumed whether or not a move starts.
                item.checked = false;
                
            }
            int count = fileList.size();
            if (count <= 0) {
                L.v(TAG, "count <= 0");
            }
            else {
                FileInfo item = fileList.get(0);
                // The progress dialog is created once and shown again on later moves. Its cancel
                // button runs mOnMoveCancelClickListener, which interrupts mMoveThread.
                if (mMoveDialog == null) {
                    mMoveDialog = Utils.showLocalFileOperDialog(mFragActivity, mFragActivity.getString(R.string.moving), "", mOnMoveCancelClickListener, null);
                }
                else {
                    mMoveDialog.show();
                }
                
                String action_event = null;
                if (item.getCategoryType() == Def.TYPE_FILE) {
                    mMoveThread = mDataManager.moveFile(item, destpath, mMoveListener);
                    // for CCDi
                    action_event = "move_file_local";
                } else if (item.getCategoryType() == Def.TYPE_FOLDER) {
                    mMoveThread = mDataManager.moveDirectory(item, destpath, mMoveListener);
                    // for CCDi
                    action_event = "move_directory_local";
                }
                
                // The report uses the source path and the chosen destination directory.
                final String pathOrig = item.getPath();
                final String pathDest = destpath;
                ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                reportEvent.sendEvent(action_event, new HashMap<String, String>() {
                    { put("pathOrig", pathOrig);
                      put("pathDest", pathDest);
                    }
                  });
            }
        }
    }
    
    public void browseFileItem(FileInfo item) {
        if (item == null) {
            Log.e(TAG, "browse file item is null");
        }
        else {
            // The current directory's first visible row is saved in its firstViewPos, so
            // setFirstVisiblePosition can scroll back there when the user returns.
            if (mDataManager.getCurrentDirItem() != null) {
                mDataManager.getCurrentDirItem().firstViewPos = getFirstVisiblePosition();
            }
            clearToolBar();

            // Browsable items replace the list with their contents through an unforced query; any
            // other item is handed to openFile.
            if (item.isBrowserable()) {
                mThumbnailManager.clearThumbnailRequest();
                clearAdapterListAndThumbnail();
                getCurrentAdapter().notifyDataSetChanged();
                setProgressbar(true);
                mDataManager.queryFileList(item, mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), mQueryDataListener, false);
                
                // analytics event
                String action = "local_browse";
                if (!Sys.isSignedInAcerCloud(mFragActivity)) {
                    action = "local_browse_not_signin";
                }
                // Analytics and the browse report are sent only when the item's mCurrentDir is
                // set.
                if (item.mCurrentDir != null) {
                    String label = "path_" + item.getPath();
                    AnalyticsUtil.getInstance().sendEvent(action, label, 0L);
                    
                    // For CCDi Report
                    final String filePath = item.getPath();
                    ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                    reportEvent.sendEvent("browse_local", new HashMap<String, String>() {
                        { put("pathDest", filePath);
                        }
                      });
                }
                
            }
            else {
                openFile(item);
            }
        }
    }
    
    /**
     * Resets the breadcrumb to a single entry. mDirAdapterSize is left as is, so a later
     * generateDirGalleryList rebuilds only when the path length differs from the recorded one.
     */
    public void initDirMargin(FileInfo file) {
        mDirAdapterList.clear();
        mDirAdapterList.add(file);
        mDirGalleryAdapter.notifyDataSetChanged();
    }
    
    /**
     * Opens the file with ACTION_VIEW, a file URI and the MIME type from its path. An unknown type
     * or no handling app shows a toast. Analytics and the open report are sent whenever a MIME
     * type was found, even if no app opened it.
     */
    private void openFile(FileInfo file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String path = file.getPhysicalPath();
        Uri data = Uri.fromFile(new File(path));
        String mimeType = Utils.getFileMimeType(path);
        boolean isFileNotSupported = false;
        if (mimeType == null) {
            isFileNotSupported = true;
        }
        else {
            intent.setDataAndType(data, mimeType);
            // The read-URI grant lets the receiving app read the data URI of this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
            try {
                mFragActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                isFileNotSupported = true;
            }
        }
        if (isFileNotSupported) {
            Log.e(TAG, "open file activity not found!");
            Toast.makeText(mFragActivity, R.string.open_file_failed_message, Toast.LENGTH_SHORT).show();
        }
        
        // analytics event
        if (mimeType != null) {
            String label = "filetype_" + mimeType;
            String action = "local_open";
            if (!Sys.isSignedInAcerCloud(mFragActivity)) {
                action = "local_open_not_signin";
            }
            AnalyticsUtil.getInstance().sendEvent(action, label, 0L);
            
            // For CCDi
            final String filePath = file.getPath();
            final String format = Utils.getFileExtension(filePath);
            ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
            reportEvent.sendEvent("open_local", new HashMap<String, String>() {
                { put("pathOrig", filePath);
                  put("fileFormat", format);
                }
              });
        }
    }
    
    /**
     * The breadcrumb is rebuilt only when the path length differs from the last build, and entries
     * of the device root type are left out. After a rebuild it is scrolled to the right end, so
     * the deepest entry shows.
     */
    private void generateDirGalleryList() {
        ArrayList<FileInfo> dirPathList = mDataManager.getDirPathList();
        int size = dirPathList.size();
        // Going from a path of 3 entries to 4 rebuilds the breadcrumb, while two paths of the same
        // length leave it as built before.
        if (mDirAdapterSize != size) {
            mDirAdapterSize = size;
            if (dirPathList != null && size > 0) {
                mDirAdapterList.clear();
                for (int idx = 0; idx < size; idx++) {
                    FileInfo item = dirPathList.get(idx);
                    if (item.getType() != Def.TYPE_DEVICE_ROOT) {
                        mDirAdapterList.add(item);
                    }
                }
                mDirGalleryAdapter.notifyDataSetChanged();
                // Scrolling to the right end keeps the deepest, current directory visible after
                // the rebuild.
                mDirGallery.alignToRight();
            }
        }
    }
    
    /**
     * Clearing the position and invalidating the list rows makes any expanded toolbar row redraw
     * collapsed.
     */
    private void clearToolBar() {
        mToolBarController.clearToolBarPos();
        mListView.invalidateViews();
    }
    
    /**
     * Only files with no running operation can be selected. With none, a toast is shown and the
     * mode is not entered. The other items are disabled, and leaveMultiSelectMode re-enables them.
     */
    public void enterMultiSelectMode(boolean enterWithItem) {
        if (!mMultiSelectController.isMultiSelectMode()) {
            // Any open toolbar is closed and breadcrumb navigation is disabled before the
            // selectable files are counted.
            mToolBarController.closeToolBar(mListView);
            mDirGallery.setItemsEnable(false);
            mDirGalleryAdapter.setEnable(false);
            mDirGalleryAdapter.notifyDataSetChanged();
            
            int fileCount = 0;
            for (FileInfo item : mAdapterFileList) {
                if (item.getCategoryType() == Def.TYPE_FILE && item.mOper == Def.OPERATION_NONE) {
                    fileCount++;
                }
            }
            if (fileCount == 0) {
                Toast.makeText(mFragActivity, R.string.error_no_file_to_select, Toast.LENGTH_SHORT).show();
            }
            else {
                LocalFilesListAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    for (FileInfo item : mAdapterFileList) {
                        // Items that cannot be selected are greyed out through mItemEnable. The
                        // click listener ignores disabled items, so only ready files toggle.
                        if (!(item.getCategoryType() == Def.TYPE_FILE && item.mOper == Def.OPERATION_NONE)) {
                            item.mItemEnable = false;
                        }
                    }
                    adapter.setEnableMultiSelect(true, false);
                    getCurrentListView().invalidateViews();
                    // When entered by a long press, that item is already checked, so the count
                    // starts at 1.
                    if (enterWithItem) {
                        mMultiSelectController.setSelectedCount(1);
                    }
                    mMultiSelectController.setMultiSelectMode(true, fileCount, mAdapterFileList);
                }
                // Pull-to-refresh is removed while selecting, so a refresh cannot replace the list
                // under the selection. leaveMultiSelectMode adds it back.
                if (mPullToRefreshAttacher != null) {
                    mPullToRefreshAttacher.clearRefreshableViews();
                }
            }
            
        }
    }
    
    /**
     * Does nothing unless multi-select is active. It re-enables the breadcrumb and the adapter,
     * resets the controller, refreshes title and menu, clears every checked flag, re-enables every
     * item and restores pull-to-refresh.
     */
    private void leaveMultiSelectMode() {
        if (mAdapterFileList != null) {
            if (mMultiSelectController.isMultiSelectMode()) {
                mDirGallery.setItemsEnable(true);
                mDirGalleryAdapter.setEnable(true);
                mDirGalleryAdapter.notifyDataSetChanged();
                LocalFilesListAdapter adapter = getCurrentAdapter();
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
    
    /**
     * Fits as many columns as the width allows, each cell being item size plus spacing.
     * The device root uses the larger device size. For example, width 1080, spacing 8 and
     * item 200 gives 1080 / 208 = 5 columns of 1080 / 5 - 8 = 208 px. A width too small for one
     * cell, such as 0 before layout, leaves the grid unchanged.
     */
    private void setGridViewItemSize() {
        if (mDataManager != null) {
            int col;
            int colWidth = 0;
            int itemSize = mGridViewItemSize;
            // The device root uses mGridViewDeviceSize for its cells; any other directory uses
            // mGridViewItemSize.
            if (mDataManager.getCurrentDirType() == Def.TYPE_DEVICE_ROOT) {
                itemSize = mGridViewDeviceSize;
            }
            // Both operands are ints, so the division already truncates before Math.floor. A zero
            // width before layout gives 0 columns and skips the update.
            col = (int) Math.floor(mGridView.getWidth() / (mGridViewItemSpacing + itemSize));
            if (col > 0) {
                colWidth = (mGridView.getWidth() / col - mGridViewItemSpacing);
                mGridView.setColumnWidth(colWidth);
                mGridView.setNumColumns(col);
            }
        }
    }
    
    private void setupTitleUI() {
        // The title layout depends on whether Utils reports an active device.
        mFragActivity.setupTitleUI(Utils.hasActiveDevice());
    }
    
    private void updateTitleUI() {
        if (mDataManager != null) {
            mFragActivity.refreshOptionMenu();
        }
    }
    
    /**
     * The hidden view is made INVISIBLE rather than GONE, so it keeps its place in the layout. An
     * unrecognised type changes neither view but still refreshes the title.
     */
    private void setupUI() {
        switch (mAdapterType) {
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
    
    /**
     * Both views are registered, although only one is visible at a time, so switching layouts
     * needs no new registration.
     */
    public void addPullToRefreshView() {
        if (mPullToRefreshAttacher != null && mFragActivity != null) {
            mPullToRefreshAttacher.addRefreshableView(mListView, mFragActivity.mOnPullToRefreshListener);
            mPullToRefreshAttacher.addRefreshableView(mGridView, mFragActivity.mOnPullToRefreshListener);
        }
    }
    
    /**
     * Unknown adapter types fall back to the list adapter. getCurrentListView,
     * getFirstVisiblePosition and setFirstVisiblePosition follow the same list and grid
     * mapping.
     */
    private LocalFilesListAdapter getCurrentAdapter() {
        LocalFilesListAdapter currentAdapter = mListLayoutAdapter;
        switch (mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                currentAdapter = mListLayoutAdapter;
                break;
            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                currentAdapter = mGridLayoutAdapter;
                break;
        }
        return currentAdapter;
    }
    
    private AbsListView getCurrentListView() {
        AbsListView listView = mListView;
        switch (mAdapterType) {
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
     * Returns 0 for an unrecognised adapter type, which browseFileItem then saves as the
     * directory's scroll position.
     */
    private int getFirstVisiblePosition() {
        int pos = 0;
        switch (mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                pos = mListView.getFirstVisiblePosition();
                break;
            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                pos = mGridView.getFirstVisiblePosition();
                break;
        }
        return pos;
    }
    
    /**
     * Restores the current directory's saved row in whichever view is active. A saved row beyond
     * the list size falls back to the top; for example, firstViewPos 50 with 20 rows scrolls to 0.
     */
    private void setFirstVisiblePosition() {
        if (mAdapterFileList != null && mDataManager != null && mDataManager.getCurrentDirItem() != null) {
            int pos = mDataManager.getCurrentDirItem().firstViewPos;
            if (pos > mAdapterFileList.size()) {
                pos = 0;
            }
            switch (mAdapterType) {
                case Def.ADAPTER_LAYOUT_TYPE_LIST:
                    mListView.setSelection(pos);
                    break;
                case Def.ADAPTER_LAYOUT_TYPE_GRID:
                    mGridView.setSelection(pos);
                    break;
            }
        }
    }
    
    /**
     * Passing true shows the action bar loading indicator. Passing false hides it and also ends a
     * pull-to-refresh spinner.
     */
    private void setProgressbar(boolean set) {
        if (mActionBarHandler != null) {
            mActionBarHandler.setLoadingVisible(set);
        }
        if (!set && mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.setRefreshComplete();
        }
    }
    
    private void enableNoSourceDevice(boolean enable) {
        enableNoSourceDevice(enable, false);
    }
    
    private void enableNoSourceDevice(boolean enable, boolean isLimitedNetwork) {
        mNoSourceDevice.setVisibility(View.GONE);
    }
    
    /**
     * The view is shown only when not already visible, and showing it hides the no-source view and
     * empties the list. Hiding happens only when it is visible.
     */
    private void enableNoSdcard(boolean enable) {
        if (mNoSdcard != null && mNoSourceDevice != null) {
            boolean visible = (mNoSdcard.getVisibility() == View.VISIBLE);
            if (enable && !visible) {
                mNoSdcard.setVisibility(View.VISIBLE);
                mNoSourceDevice.setVisibility(View.GONE);
                clearAdapterList();
            }
            else if (!enable && visible) {
                mNoSdcard.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The text is set only when enabling, so callers pass 0 as stringId when hiding.
     */
    private void enableBackgroundErrorMessage(boolean enable, int stringId) {
        boolean visible = mNoItem.getVisibility() == View.VISIBLE;
        if (enable && !visible) {
            mNoItem.setVisibility(View.VISIBLE);
        }
        else if (!enable && visible) {
            mNoItem.setVisibility(View.GONE);
        }
        
        if (enable) {
            mNoItemText.setText(stringId);
        }
    }
    
    /**
     * Rebinds a single row in place by handing its existing child view to the adapter's getView,
     * instead of redrawing the whole list. Off-screen rows are skipped. For example, pos 12 with
     * first visible 10 updates child 2.
     */
    private void invalidateListItem(FileInfo item, int pos) {
        if (item != null) {
            AbsListView listView = null;
            LocalFilesListAdapter currentAdapter = mListLayoutAdapter;
            switch (mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                listView = mListView;
                currentAdapter = mListLayoutAdapter;
                break;
            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                listView = mGridView;
                currentAdapter = mGridLayoutAdapter;
                break;
            }
    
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
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so
     * query and thumbnail callbacks from worker threads are handled on that thread.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive while the activity is finishing are dropped, so no views or
            // dialogs are touched during teardown.
            if (mFragActivity.isFinishing()) {
                return;
            }
            switch (msg.what) {
            case MESSAGE_QUERY_COMPLETE: {
                // Query results are ignored while multi-select is active, so the selection is not
                // wiped under the user. They are also ignored unless the activity's content source
                // is local.
                if (!mMultiSelectController.isMultiSelectMode() && mFragActivity.getContentSource() == Def.CONTENT_SOURCE_LOCAL) {
                    int contentResult;
                    FileInfo currentDirItem;
                    ArrayList<FileInfo> fileList;
                    // The title is refreshed and the loading indicator hidden for every accepted
                    // result, including an unchanged one.
                    updateTitleUI();
                    setProgressbar(false);
                    // A result without a list object leaves the rows and empty-state views as they
                    // were.
                    if (msg.obj != null) {
                        contentResult = msg.arg1;
                        
                        // The result code comes from arg1 and the file list from obj. An
                        // unchanged content is left as is. A disabled access hands over to
                        // the activity's device-error handling. A missing, hidden or broken-shortcut
                        // folder clears the list and shows the folder-not-exist message. Any other
                        // code loads the list.
                        if (contentResult == Def.RESPONSE_CONTENT_NOCHANGE) {
                            Log.i(TAG, "content no change, no need to refresh");
                        }
                        else if (contentResult == Def.RESPONSE_CONTENT_ACCESS_DISABLE) {
                            mFragActivity.onDeviceError();
                        }
                        else {
                            
                            // The breadcrumb is rebuilt first, because its first entry decides the
                            // internal-device flag below.
                            generateDirGalleryList();
                            if (mDirAdapterList != null && mDirAdapterList.size() > 0) {
                                FileInfo fileInfo = mDirAdapterList.get(0);
                                // The current device counts as internal when the first breadcrumb
                                // entry is an internal phone or tablet. This flag decides whether the
                                // row popup offers delete, rename and move.
                                if (fileInfo.getType() == Def.TYPE_INTERNAL_PHONE ||
                                        fileInfo.getType() == Def.TYPE_INTERNAL_TABLET) {
                                    getCurrentAdapter().setCurrentDeviceIsInternal(true);
                                }
                                else {
                                    getCurrentAdapter().setCurrentDeviceIsInternal(false);
                                }
                            }
                            if (contentResult == Def.RESPONSE_CONTENT_NOT_FOUND || contentResult == Def.RESPONSE_CONTENT_HIDDEN || contentResult == Def.RESPONSE_CONTENT_SHORTCUT_ERROR) {
                                clearAdapterListAndThumbnail();
                                enableBackgroundErrorMessage(true, R.string.folder_not_exist);
                            }
                            else {
                                enableBackgroundErrorMessage(false, 0);
                                currentDirItem = mDataManager.getCurrentDirItem();
                                fileList = new ArrayList<FileInfo>();
                                // The message list is copied, and hidden items are filtered out
                                // while mAdapterFileList is refilled. For example, 10 results with
                                // 2 hidden give 8 rows.
                                fileList.addAll((ArrayList<FileInfo>)msg.obj);
                                if (fileList != null && fileList.size() > 0) {
                                    mAdapterFileList.clear();
                                    for (FileInfo item : fileList) {
                                        if (!item.isHidden())
                                            mAdapterFileList.add(item);
                                    }
                                    // Thumbnails are requested as for a downward scroll, starting
                                    // at the first visible row.
                                    generateThumbnails(SCROLL_DIRECTION_DOWN);
                                }
                                else {
                                    clearAdapterListAndThumbnail();
                                }
                            
                                if (currentDirItem != null) {
                                    if (fileList == null || fileList.size() <= 0) {
                                        // An empty listing shows a different empty state depending
                                        // on the current directory. The device root uses the
                                        // no-source-device view, with a limited-network result passed
                                        // as the flag. Any other directory shows the
                                        // no-items message.
                                        if (currentDirItem.getType() == Def.TYPE_DEVICE_ROOT) {
                                            enableNoSourceDevice(true, (contentResult == Def.RESPONSE_CONTENT_LIMITED_NETWORK));
                                        }
                                        else {
                                            enableBackgroundErrorMessage(true, R.string.no_items);
                                        }
                                    }
                                    else if (currentDirItem.getType() == Def.TYPE_DEVICE_ROOT) {
                                        enableNoSourceDevice(false);
                                    }
                                    else {
                                        enableBackgroundErrorMessage(false, 0);
                                    }
                                }
                            }
                            // The saved scroll row is restored before the notify, so the refreshed
                            // rows appear at the position where the user left the directory.
                            setFirstVisiblePosition();
                            getCurrentAdapter().notifyDataSetChanged();
                        }     
                    }
                }
                break;
            }
                
            // A bitmap is kept in mThumbnailMap only if its id lies in the display window. It is
            // then drawn straight into the icon of its visible list row, when that row is on
            // screen, without a full adapter refresh.
            case MESSAGE_GET_THUMBNAIL: {
                Bitmap bmp = (Bitmap) msg.obj;
                if (bmp == null || bmp.isRecycled()) {
                    Log.e(TAG, "MESSAGE_GET_THUMBNAIL with bmp is null or recycled");
                    break;
                }
                
                int id = msg.arg1;
                boolean needDraw = false;
                ArrayList<Integer> displayThumbnailIds = getDisplayThumbnailIds();
                for (int displayId : displayThumbnailIds) {
                    if (displayId == id) {
                        needDraw = true;
                        break;
                    }
                }
                if (needDraw) {
                    mThumbnailMap.put(Integer.valueOf(id), bmp);
                }
                
                int pos = -1;
                int posFirst = mListView.getFirstVisiblePosition();
                // Only list rows on screen are searched, clamped to the list size, so a bitmap for
                // an off-screen row is not drawn now.
                int posLast = Math.min(mListView.getLastVisiblePosition(), mAdapterFileList.size() - 1);
                for (int i = posFirst; i <= posLast; i++) {
                    FileInfo file = mAdapterFileList.get(i);
                    if (file.hashCode() == id) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0 && pos < mAdapterFileList.size()) {
                    // Child views are indexed from the first visible row. For example, pos 25 with
                    // first visible 20 is child 5.
                    View view = mListView.getChildAt(pos -mListView.getFirstVisiblePosition());
                    if (view != null ) {
                        ImageView image = (ImageView) view.findViewById(R.id.icon);
                        if (image != null) {
                            image.setImageBitmap(bmp);
                        }
                        else {
                            L.w(TAG, "thumb image can't be found at pos: " + pos);
                        }
                    }
                }
                break;
            }
                
            default:
                break;
            }
        }
        
       
    };
    
    private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Breadcrumb clicks are ignored while the gallery is disabled, which happens during
            // multi-select.
            if (position < mDirAdapterList.size() && mDirGallery.isEnabled()) {
                FileInfo curItem =  mDataManager.getCurrentDirItem();
                FileInfo item = mDirAdapterList.get(position);

                // Clicking the entry for the current directory, matched by hash code, does
                // nothing. A null current directory lets any entry be browsed.
                if (item != null && (curItem == null || curItem.hashCode() != item.hashCode())) {
                    browseFileItem(item);
                    
                    // analytics event
                    String label = "path_" + item.getPath();
                    AnalyticsUtil.getInstance().sendEvent("click_breadcrumb", label, 0L);
                    
                    // For CCDi
                    final String filePath = curItem != null ? curItem.getPath() : null;
                    final String destPath = item.getPath();
                    ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                    reportEvent.sendEvent("breadcrumb", new HashMap<String, String>() {
                        { put("pathOrig", filePath);
                          put("pathDest", destPath);
                        }
                      });
                }
            }
        }
    };
    
    private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Positions at or beyond the list size are ignored, as are null items.
            if (pos < mAdapterFileList.size()) {
                FileInfo item = mAdapterFileList.get(pos);
                if (item != null) {
                    // Items with a running operation (mOper not OPERATION_NONE) and disabled items
                    // ignore clicks. In multi-select only files toggle, and each toggle keeps the
                    // controller's count in step.
                    if (item.mOper == Def.OPERATION_NONE && item.mItemEnable) {
                        if (mMultiSelectController.isMultiSelectMode()) {
                            if (item.getCategoryType() == Def.TYPE_FILE) {
                                if (!item.checked) {
                                    item.checked = true;
                                    mMultiSelectController.increaseSelectedCount();
                                }
                                else {
                                    item.checked = false;
                                    mMultiSelectController.decreaseSelectedCount();
                                }
                                invalidateListItem(item, pos);
                            }
                        }
                        else {
                            browseFileItem(item);
                        }
                    }
                }
            }
        }
    };
    
    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        // A long press on a file outside multi-select checks it and enters multi-select with a
        // count of 1. Returning true consumes the press, so no item click follows it.
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            boolean handled = false;
            if (pos < mAdapterFileList.size()) {
                FileInfo item = mAdapterFileList.get(pos);
                if (item != null) {
                    if (!mMultiSelectController.isMultiSelectMode()) {
                        if (item.getCategoryType() == Def.TYPE_FILE) {
                            item.checked = true;
                            enterMultiSelectMode(true);
                            handled = true;
                        }
                    }
                }
            }
            return handled;
        }
        
    };
    
    private final AbsListView.OnScrollListener mListOnScrollListener = new AbsListView.OnScrollListener() {
        // The direction is kept in the listener's own fields across callbacks. It is taken from a
        // change of the first visible row; for example, 5 to 8 is down and 8 to 5 is up.
        private int mScrollDirection = SCROLL_DIRECTION_NONE;
        private int mLastVisibleItem = 0;
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Thumbnails are generated only once scrolling stops, and the direction is reset so a
            // later idle event with no movement does nothing.
            if (scrollState == SCROLL_STATE_IDLE) {
                if (mScrollDirection != SCROLL_DIRECTION_NONE) {
                    generateThumbnails(mScrollDirection);
                    mScrollDirection = SCROLL_DIRECTION_NONE;
                }
            }
        }
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mLastVisibleItem != firstVisibleItem) {
                mScrollDirection = mLastVisibleItem < firstVisibleItem ? SCROLL_DIRECTION_DOWN : SCROLL_DIRECTION_UP;
                mLastVisibleItem = firstVisibleItem;
            }
        }
    };
    
    private final View.OnClickListener mPopupClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(final View v) {
            if (v.getTag() != null && mAdapterFileList != null) {
                // The clicked view's tag is the row's toolbar LinearLayout, whose own tag is the
                // row position.
                LinearLayout toolbar = (LinearLayout)v.getTag();
                if (toolbar != null) {
                    int pos = (Integer)toolbar.getTag();
                    if (pos >= 0 && pos < mAdapterFileList.size()) {
                        int lastToolBatPos = mToolBarController.getToolBarPos();
                        mToolBarController.closeToolBar(mListView);
                        // Any open toolbar is closed first. If it was open on this same row, it
                        // stays closed, so a second click on a row's button toggles it off.
                        if (lastToolBatPos != pos) {
                            final FileInfo item = mAdapterFileList.get(pos);
                            mToolBarController.removeAllActionItem();
                            boolean shareTutorial = false;
                            // Share link, share and upload are offered only for files.
                            // Delete, rename and move are offered only when the current
                            // device is internal. A folder on a non-internal device therefore gets
                            // no action items.
                            if (item.getCategoryType() == Def.TYPE_FILE) {
                                // The share tutorial preference defaults to true, so the first
                                // file popup shows the tutorial until the preference is changed.
                                shareTutorial = mSharedPreferences.getBoolean("PREFERENCE_SHOW_SHARE_TUTORIAL", true);
                                mToolBarController.addActionItem(mToolBarItemShareLink);
                                mToolBarController.addActionItem(mToolBarItemShare);
                                mToolBarController.addActionItem(mToolBarItemUpload);
                            }
                            
                            if (getCurrentAdapter().getCurrentDeviceIsInternal()) {
                                mToolBarController.addActionItem(mToolBarItemDelete);
                                mToolBarController.addActionItem(mToolBarItemRename);
                                mToolBarController.addActionItem(mToolBarItemMove);
                            }
                            
                            // During the tutorial, every item except share link is disabled. When
                            // the expand animation ends, the tutorial page is placed at the
                            // clicked view's screen y position and measured height.
                            if (shareTutorial) {
                                mToolBarItemShare.setEnable(false);
                                mToolBarItemUpload.setEnable(false);
                                mToolBarItemDelete.setEnable(false);
                                mToolBarItemRename.setEnable(false);
                                mToolBarItemMove.setEnable(false);
                                
                                final View view = v;
                                mToolBarController.setExpandToolBarListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation arg0) {
                                    }
                                    @Override
                                    public void onAnimationRepeat(Animation arg0) {
                                    
                                    }
                                    @Override
                                    public void onAnimationEnd(Animation arg0) {
                                        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        int[] location = new int[2];
                                        view.getLocationOnScreen(location);
                                        mFragActivity.startShareTutorialPage(location[1], view.getMeasuredHeight());
                                    }
                                });
                            }
                            else {
                                mToolBarItemShare.setEnable(true);
                                mToolBarItemUpload.setEnable(true);
                                mToolBarItemDelete.setEnable(true);
                                mToolBarItemRename.setEnable(true);
                                mToolBarItemMove.setEnable(true);
                                mToolBarController.setExpandToolBarListener(null);
                            }
                            
                            // Items that do not fit go under the More item before the list is
                            // built and the toolbar expands under the row.
                            mToolBarController.moveActionItemToMoreList(mToolBarItemMore);
                            mToolBarController.createActionList(toolbar, pos);
                            mToolBarController.expandToolBar(pos, toolbar, mListView);
                            // The row is recorded so the root layout listener can tell whether the
                            // toolbar is still on screen after a configuration change.
                            mToolBarPos = pos;
                            
                            // For CCDi Report
                            ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                            reportEvent.sendEvent("info_btn", new HashMap<String, String>() {
                                { put("pathOrig", item.getPath());
                                }
                              });
                        }
                    }
                }
            }
        }
    };
    
    private final ToolBarController.OnToolBarClickListener mOnToolBarClick = new ToolBarController.OnToolBarClickListener() {
        @Override
        public void onClick(View view, int id, int position) {
            // Position indexes mAdapterFileList and id is the drawable id given to each
            // ToolBarItem. Every action except More first marks the item checked, because the
            // share, upload, delete, rename and move paths all read checked flags.
            final FileInfo item = mAdapterFileList.get(position);
            switch (id) {
            case R.drawable.ic_sharelink_n:
                if (!Sys.isSignedInAcerCloud(mFragActivity)) {
                    mFragActivity.doSignInAfterSignInLater(0);
                } 
                else {
                    // The share link is sent only when the activity is not in no-sync mode. Name,
                    // hash code, physical path and size go to ShareService as extras, and the
                    // toolbar closes.
                    if (!mFragActivity.isNoSyncMode()) {
                        item.checked = true;
                        Intent intent = new Intent(mFragActivity, ShareService.class);
                        intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_ACTION", ShareService.ACTION_SHARE_FILE);
                        intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_NAME", item.getDisplayName());
                        intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_FILE_HASH", item.hashCode());
                        intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_LOCAL_PATH", item.getPhysicalPath());
                        intent.putExtra("com.galdador.remotefiles.service.ShareService.EXTRA_TOTAL_SIZE", item.getSize());
                        mFragActivity.startService(intent);
                        mToolBarController.closeToolBar(mListView);
                        
                        // For CCDi Report
                        final FileInfo fileInfo = item;
                        ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                        reportEvent.sendEvent("sendLink", new HashMap<String, String>() {
                        { put("pathOrig", fileInfo.getPath());
                        }
                        });
                    }
                }
                break;
            case R.drawable.ic_share_n:
                item.checked = true;
                onSharePressed();
                break;
            case R.drawable.ic_upload_n:
                item.checked = true;
                onUploadPressed();
                break;
            case R.drawable.ic_delete:
                item.checked = true;
                CharSequence htmlText = Html.fromHtml("<b>" + item.getDisplayName() + "</b><p>" + getString(R.string.local_deleted_dialog_message));
                // A question dialog that is still showing is dismissed and dropped before the new
                // one, so only one delete prompt exists at a time.
                if (mQuestionDialog != null && mQuestionDialog.isShowing()) {
                    mQuestionDialog.dismiss();
                    mQuestionDialog = null;
                }
                mQuestionDialog = Utils.showQuestionDialog(
                        mFragActivity, 
                        null,
                        htmlText, 
                        R.string.dialog_button_cancel,
                        R.string.menu_text_delete,                         
                        mOnDeleteCancelClickListener, 
                        mOnDeleteConfirmClickListener);
                break;
            case R.drawable.ic_edit:
                item.checked = true;
                // As with delete, an open rename dialog is replaced. Its confirm and cancel
                // listeners read the checked item from mAdapterFileList.
                if (mLocalRenameDialog != null && mLocalRenameDialog.isShowing()) {
                    mLocalRenameDialog.dismiss();
                    mLocalRenameDialog = null;
                }
                mLocalRenameDialog = Utils.showInputTextDialog(mFragActivity, 
                        true,
                        getString(R.string.local_rename_dialog_title), 
                        item.getDisplayName(), 
                        "", 
                        getString(android.R.string.ok), 
                        mOnRenameConfirmClickListener, 
                        getString(android.R.string.cancel), 
                        mOnRenameCancelClickListener, 
                        ".");
                break;
            case R.drawable.ic_move:
                item.checked = true;
                // onMoveTargetDirectorySelected then moves the first checked item outside a zip
                // file, which is the item checked here.
                mFragActivity.startSelectLocalPathActivity(item);
                break;
            // The overflow items are listed in a ListDialog. The row position rides along as its
            // extra tag, so a picked item knows which row it acts on.
            case R.drawable.ic_menu_t:
                ArrayList<ListDialog.ListDialogItem> listItem = mToolBarController.getToolBarItemMoreList();
                if (listItem != null && listItem.size() > 0) {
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
                break;
            default:
                break;
            }
        }
    };
    
    private final AdapterView.OnItemClickListener mToolBarItemMoreClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
            int toolbarItemPos = -1;
            // The row position is read only while the dialog is still showing; otherwise it stays
            // -1 and the pick is ignored.
            if (mListDialog != null && mListDialog.isShowing()) {
                toolbarItemPos = (Integer) mListDialog.getExtraTag();
                mListDialog.dismiss();
                mListDialog = null;
            }

            if (toolbarItemPos != -1) {
                if (view != null) {
                    ArrayList<ListDialog.ListDialogItem> listDialog = mToolBarController.getToolBarItemMoreList();
                    if (listDialog != null && listDialog.size() > position) {
                        int iconResId = listDialog.get(position).iconResId;
                        // The picked item's icon id is replayed through mOnToolBarClick, so an
                        // overflow action behaves like a direct toolbar click.
                        mOnToolBarClick.onClick(null, iconResId, toolbarItemPos);
                    }
                }
            }
            
        }
    };
    
    private View.OnClickListener mOnRenameCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling rename unchecks every item, so the selection does not leak into a later
            // action.
            for (FileInfo item : mAdapterFileList) {
                item.checked = false;
            }
            if (mLocalRenameDialog != null) {
                mLocalRenameDialog.dismiss();
                mLocalRenameDialog = null;
            }
        }
    };
    
    private View.OnClickListener mOnQuestionDialogCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling the name-conflict prompt likewise clears every checked flag.
            for (FileInfo item : mAdapterFileList) {
                item.checked = false;
            }
            if (mQuestionDialog != null) {
                mQuestionDialog.dismiss();
                mQuestionDialog = null;
            }
        }
    };
    
    private View.OnClickListener mOnRenameAgainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapterFileList != null) {
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                int pos = 0;
                // pos is incremented for every item passed over, zip entries included, so it ends
                // as the checked item's index in mAdapterFileList. With no checked item it equals
                // the size and the rename dialog is not reopened.
                for (FileInfo item : mAdapterFileList) {
                    if (!item.isInZipFile()) {
                        if (item.checked) {
                            fileList.add(item);
                            break;
                        }
                    }
                    pos++;
                }
                
                if (mQuestionDialog != null && mQuestionDialog.isShowing()) {
                    mQuestionDialog.dismiss();
                    mQuestionDialog = null;
                }
                
                if (pos < mAdapterFileList.size()) {
                    mOnToolBarClick.onClick(null, R.drawable.ic_edit, pos);
                }
            }
        }
    };
    
    private View.OnClickListener mOnRenameConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapterFileList != null) {
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                for (FileInfo item : mAdapterFileList) {
                    if (!item.isInZipFile()) {
                        if (item.checked) {
                            fileList.add(item);
                        }
                    }
                    // Flags are cleared on every item, so the selection is consumed even when the
                    // count is not 1.
                    item.checked = false;
                }
                int count = fileList.size();
                if (count == 1) {
                    boolean isNameConflict = false;
                    FileInfo item = fileList.get(0);
                    if (mLocalRenameDialog != null) {
                        String newName = ((InputTextDialog)mLocalRenameDialog).getEditText();
                        for (FileInfo fInfo : mAdapterFileList) {
                            // The conflict test compares the new name with the display name of
                            // every listed row using String.equals, so it is case-sensitive and
                            // includes the item's own current name.
                            if (newName.equals(fInfo.getDisplayName())) {
                                isNameConflict = true;
                                break;
                            }
                        }
                        if (!isNameConflict) {
                            String fromPath = item.getPath();
                            String dir = "";
                            File from = new File(fromPath);
                            // The new path keeps the old path's directory part, up to and
                            // including its last slash, and appends the typed name.
                            int pos = fromPath.lastIndexOf("/") + 1;
                            if (pos <= fromPath.length()) {
                                dir = fromPath.substring(0, pos);
                                newName = dir + "/" + newName;
                            }
                            
                            if (mToast != null) {
                                mToast.cancel();
                                mToast = null;
                            }
                            
                            // For CCDi Report
                            String action_event;
                            // Whether the source is a directory or a file is read before renameTo,
                            // because the old path no longer exists after a successful rename.
                            if (from.isDirectory()) {
                                action_event = "rename_directory_local";
                            }
                            else {
                                action_event = "rename_file_local";
                            }
                            final String pathOrig = fromPath;
                            final String pathDest = newName;
                            String fileType;
                            if (from.isFile()) {
                                fileType = Utils.getFileExtension(fromPath);
                            }
                            else {
                                fileType = null;
                            }
                            final String fileFormat = fileType;
                            if (action_event != null) {
                                ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                                reportEvent.sendEvent(action_event, new HashMap<String, String>() {
                                    { put("pathOrig", pathOrig);
                                      put("pathDest", pathDest);
                                      put("fileFormat", fileFormat);
                                    }
                                  });
                            }
                            
                            L.v(TAG, "rename: dir:" + dir + ", newName:" + newName);
                            File to = new File(newName);
                            // File.renameTo returns false on failure, which shows the
                            // unable-to-rename toast. Success forces a fresh query so the list
                            // shows the new name.
                            if (!from.renameTo(to)) {
                                if (mLocalRenameDialog != null && mLocalRenameDialog.isShowing()) {
                                    mLocalRenameDialog.dismiss();
                                    mLocalRenameDialog = null;
                                }
                                mToast = Toast.makeText(mFragActivity, getString(R.string.unable_to_rename), Toast.LENGTH_LONG);
                                mToast.show();
                            }
                            else {
                                startQuery(true);
                                if (mLocalRenameDialog != null && mLocalRenameDialog.isShowing()) {
                                    mLocalRenameDialog.dismiss();
                                    mLocalRenameDialog = null;
                                }
                                mToast = Toast.makeText(mFragActivity, getString(R.string.rename_completed), Toast.LENGTH_LONG);
                                mToast.show();
                            }
                        }
                        else {
                            if (mLocalRenameDialog != null && mLocalRenameDialog.isShowing()) {
                                mLocalRenameDialog.dismiss();
                                mLocalRenameDialog = null;
                            }
                            // The item is checked again so mOnRenameAgainClickListener can find it
                            // and reopen the rename dialog for it.
                            item.checked = true;
                            mQuestionDialog = Utils.showQuestionDialog(
                                    mFragActivity, 
                                    null,
                                    mFragActivity.getString(R.string.local_rename_conflict_message), 
                                    mOnQuestionDialogCancelClickListener,
                                    mOnRenameAgainClickListener);
                        }
                    }
                }
            }
        }
    };
    
    private View.OnClickListener mOnDeleteCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling clears every checked flag and interrupts the worker. How the worker
            // reacts to the interrupt is up to the data manager.
            for (FileInfo item : mAdapterFileList) {
                item.checked = false;
            }
            
            if (mDeleteThread != null) {
                mDeleteThread.interrupt();
                mDeleteThread = null;
            }
            
            if (mLocalDeleteDialog != null && mLocalDeleteDialog.isShowing()) {
                mLocalDeleteDialog.dismiss();
                mLocalDeleteDialog = null;
            }
            
        }
    };
    
    private View.OnClickListener mOnDeleteConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapterFileList != null) {
                ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
                for (FileInfo item : mAdapterFileList) {
                    if (!item.isInZipFile()) {
                        if (item.checked) {
                            fileList.add(item);
                        }
                    }
                    // As in the other confirm paths, flags are cleared on every item while the
                    // checked one is collected.
                    item.checked = false;
                }
                
                int count = fileList.size();
                // Delete runs only for exactly one checked item outside a zip file. The item is
                // disabled so it cannot be clicked while the worker thread runs. A file
                // is deleted as a file and a folder as a directory.
                if (count == 1) {
                    FileInfo item = fileList.get(0);
                    item.mItemEnable = false;
                    // The delete progress dialog is created once and shown again for later
                    // deletes. Its cancel button runs mOnDeleteCancelClickListener.
                    if (mLocalDeleteDialog == null) {
                        mLocalDeleteDialog = Utils.showLocalFileOperDialog(mFragActivity, mFragActivity.getString(R.string.deleting), "", mOnDeleteCancelClickListener, null);
                    }
                    else {
                        mLocalDeleteDialog.show();
                    }
                    
                    if (item.getCategoryType() == Def.TYPE_FILE) {
                        mDeleteThread = mDataManager.deleteFile(item, mDeleteListener);
                    } else if (item.getCategoryType() == Def.TYPE_FOLDER) {
                        mDeleteThread = mDataManager.deleteDirectory(item, mDeleteListener);
                    }
                    
                    // for CCDi
                    final String filePath = item.getPath();
                    // The report carries the deleted path and its extension.
                    final String fileFormat = Utils.getFileExtension(filePath);
                    ReportEvent reportEvent = new ReportEvent(mFragActivity.getCcdiClient());
                    reportEvent.sendEvent("delete_local", new HashMap<String, String>() {
                        { put("pathOrig", filePath);
                          put("fileFormat", fileFormat);
                        }
                      });
                    
                }
                else {
                    L.v(TAG, "Select item counts error, count:" + count);
                }
            }
        }
    };
    
   private View.OnClickListener mOnMoveCancelClickListener = new View.OnClickListener() {
       @Override
       public void onClick(View v) {
           for (FileInfo item : mAdapterFileList) {
               item.checked = false;
           }
           
           if (mMoveThread != null) {
               mMoveThread.interrupt();
               mMoveThread = null;
           }
           
           if (mMoveDialog != null && mMoveDialog.isShowing()) {
               mMoveDialog.dismiss();
               mMoveDialog = null;
           }
           
       }
   };
    
    
    
    private DataManager.onDeleteListener mDeleteListener = new DataManager.onDeleteListener() {
        @Override
        public void onComplete(final FileInfo fileInfo, final int operation, final boolean success, final int fileDeletedAmount) {
            
            // The previous toast is cancelled on the callback's thread; the dialog, toast and
            // re-query then run through runOnUiThread.
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            mFragActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLocalDeleteDialog != null) {
                        mLocalDeleteDialog.dismiss();
                        mLocalDeleteDialog = null;
                    }
                    String toastString = "";
                    // Counts above 1 use the plural string. A failure with exactly 1 deleted still
                    // reports the count. A failure with 0 deleted shows the unable-to-delete
                    // message instead.
                    if (success) {
                        if (operation == ARG_LOCAL_FILE) {
                            // A file delete always uses the singular string. For example, a
                            // directory delete with 5 removed shows the plural string with 5.
                            toastString = getString(R.string.deleted_item, fileDeletedAmount);
                        }
                        else if (operation == ARG_LOCAL_DIRECTORY) {
                            if (fileDeletedAmount > 1) {
                                toastString = getString(R.string.deleted_items, fileDeletedAmount);
                            }
                            else {
                                toastString = getString(R.string.deleted_item, fileDeletedAmount);
                            }
                        }
                    }
                    else {
                        if (operation == ARG_FILE_OPER_CANCELED) {
                            if (fileDeletedAmount > 1) {
                                toastString = getString(R.string.deleted_items, fileDeletedAmount);
                            }
                            else {
                                toastString = getString(R.string.deleted_item, fileDeletedAmount);
                            }
                        }
                        else if(!success) {
                            if (fileDeletedAmount > 1) {
                                toastString = getString(R.string.deleted_items, fileDeletedAmount);
                            }
                            else {
                                if (fileDeletedAmount == 1) {
                                    toastString = getString(R.string.deleted_item, fileDeletedAmount);
                                }
                                else {
                                    toastString = getString(R.string.unable_to_delete);
                                }
                            }
                        }
                    }
                    mToast = Toast.makeText(mFragActivity, toastString, Toast.LENGTH_LONG);
                    mToast.show();
                    // Any open toolbar is closed and a forced query reloads the directory,
                    // whichever result was reported.
                    mToolBarController.closeToolBar(mListView);
                    startQuery(true);
                }
            });
            
        }
        
        @Override
        public void onProgress(final int prog, final int total) {
            mFragActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mLocalDeleteDialog != null && mLocalDeleteDialog.isShowing()) {
                        int value = 0;
                        if (total > 0) {
                            // Progress is a rounded percentage; for example, 3 of 8 gives 37.5,
                            // shown as 38% with 3/8. A total of 0 shows 0% and avoids dividing by
                            // zero.
                            value = Math.round(((float)prog/(float)total) * 100);
                        }
                        mLocalDeleteDialog.setDescriptionMessage(String.valueOf(value) + "% -- " + prog + "/" + total);
                        mLocalDeleteDialog.setProgress(value);
                    }
                }
            });
            
        }
    };
    
    private DataManager.onMoveListener mMoveListener = new DataManager.onMoveListener() {
        @Override
        public void onComplete(final FileInfo fileInfo, final int operation, final boolean success, final int fileMovedAmount) {
            // Handles the move result like mDeleteListener: the old toast is cancelled, then the
            // dialog is dismissed and the result toast shown on the UI thread.
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            mFragActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMoveDialog != null) {
                        mMoveDialog.dismiss();
                        mMoveDialog = null;
                    }
                    String toastString = "";
                    if (success) {
                        if(operation == ARG_LOCAL_FILE) {
                            toastString = getString(R.string.moved_item, fileMovedAmount);
                        }
                        else if (operation == ARG_LOCAL_DIRECTORY) {
                            if (fileMovedAmount > 1) {
                                toastString = getString(R.string.moved_items, fileMovedAmount);
                            }
                            else {
                                toastString = getString(R.string.moved_item, fileMovedAmount);
                            }
                        }
                    }
                    else {
                        // A cancelled move reports the count already moved; for example, 0 moved
                        // still uses the singular moved string with 0.
                        if (operation == ARG_FILE_OPER_CANCELED) {
                            if (fileMovedAmount > 1) {
                                toastString = getString(R.string.moved_items, fileMovedAmount);
                            }
                            else {
                                toastString = getString(R.string.moved_item, fileMovedAmount);
                            }
                        }
                        else if(!success) {
                            // For a failed move, as for delete, exactly 1 moved still shows the
                            // moved-item string. Only 0 shows the unable-to-move message.
                            if (fileMovedAmount > 1) {
                                toastString = getString(R.string.moved_items, fileMovedAmount);
                            }
                            else {
                                if (fileMovedAmount == 1) {
                                    toastString = getString(R.string.moved_item, fileMovedAmount);
                                }
                                else {
                                    toastString = getString(R.string.unable_to_move);
                                }
                            }
                        }
                    }
                    mToast = Toast.makeText(mFragActivity, toastString, Toast.LENGTH_LONG);
                    mToast.show();
                    // Closing the toolbar and forcing a query shows the list without the moved
                    // item.
                    mToolBarController.closeToolBar(mListView);
                    startQuery(true);
                }
            });
        }
        
        @Override
        public void onProgress(final int prog, final int total) {
            mFragActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMoveDialog != null && mMoveDialog.isShowing()) {
                        int value = 0;
                        if (total > 0) {
                            // Same percentage rule as delete progress; for example, 1 of 4 shows
                            // 25% with 1/4.
                            value = Math.round(((float)prog/(float)total) * 100);
                        }
                        mMoveDialog.setDescriptionMessage(String.valueOf(value) + "% -- " + prog + "/" + total);
                        mMoveDialog.setProgress(value);
                    }
                }
            });
        }
        
    };
    
    private View.OnClickListener mLeaveMultiSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs when the multi-select controller's leave control is clicked.
            leaveMultiSelectMode();
        }
    };
    
    /**
     * Toggles between selecting every selectable file and selecting none. Selectable means
     * enabled, a file, and with no running operation. The count is set before the flags change.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mMultiSelectTitleMenuListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View v, int id, int position) {
            if (mAdapterFileList != null) {
                boolean isChecked;
                int fileCount = 0;
                // When everything is already selected the click deselects all and sets the count
                // to 0; otherwise the count becomes the number of selectable files.
                if (mMultiSelectController.isSelectAll()) {
                    isChecked = false;
                    mMultiSelectController.setSelectedCount(0);
                }
                else {
                    isChecked = true;
                    for (FileInfo item : mAdapterFileList) {
                        if (item.mItemEnable && item.getCategoryType() == Def.TYPE_FILE && item.mOper == Def.OPERATION_NONE) {
                            fileCount++;
                        }
                    }
                    mMultiSelectController.setSelectedCount(fileCount);
                }
                
                for (FileInfo item : mAdapterFileList) {
                    // Only enabled, idle files change, matching the items counted above, so the
                    // controller's count equals the number of checked rows.
                    if (item.mItemEnable && item.getCategoryType() == Def.TYPE_FILE && item.mOper == Def.OPERATION_NONE) {
                        item.checked = isChecked;
                    }
                }
                
                getCurrentListView().invalidateViews();
                mMultiSelectController.updateMultiSelectTitleBar();
                mMultiSelectController.dismissTitleOptionItem();
            }
        }
    };
    
    private ThumbnailManager.ThumbnailListener mThumbnailListener = new ThumbnailManager.ThumbnailListener() {
        @Override
        public void onCreateComplete(int id, Bitmap bitmap) {
            // The bitmap is posted with its id as arg1. The handler matches that id against
            // FileInfo hash codes, so the manager's ids must be those hash codes.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_THUMBNAIL, id, 0, bitmap));
        }
    };
    
    public boolean isMultiSelected() {
        // Returns false before onAttach has created the controller.
        return mMultiSelectController == null ? false : mMultiSelectController.isMultiSelectMode();
    }
    
    class QueryDataListener implements DataListener {
        @Override
        public void onQueryComplete(ArrayList<FileInfo> fileList, int result) {
            // The result code travels as arg1 and the list as obj, which is how
            // MESSAGE_QUERY_COMPLETE reads them. The download callbacks do nothing for local
            // files.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE, result, 0, fileList));
        }

        @Override
        public void onDownloadComplete(ArrayList<FileInfo> fileList, int result) {
        }

        @Override
        public void onDownloadProgressUpdate(FileInfo file, long size) {
        }
    }
}
