/*
 * Lets the user browse local files through the DataManager that the hosting UploadActivity
 * supplies, and pick files to upload. A query starts in startQuery or browseFileItem and names
 * QueryDataListener as its callback. Its results are posted to mHandler, which refills the one
 * mAdapterFileList that both the list adapter and the grid adapter wrap. Item clicks either toggle
 * selection, recording picks in a map owned by the activity, or open a browsable entry. The back
 * listener walks up the directory path list, or tells the activity the fragment is closed.
 * onAttach must run before onCreate, because onCreate reads the selection map and the activity
 * that onAttach stores.
 */
package com.galdador.remotefiles.frag;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.UploadActivity;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.DataManager;
import com.galdador.remotefiles.data.FileInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadLocalFilesFrag extends Fragment {
    private final String TAG = "UploadLocalFilesFrag";
    private static final int MESSAGE_QUERY_COMPLETE = 1;

    private UploadActivity mFragActivity = null;
    private DataManager mDataManager = null;
    private RemoteFilesListAdapter mListLayoutAdapter = null;
    private RemoteFilesListAdapter mGridLayoutAdapter = null;
    /**
     * Value 0 picks the ListView and list adapter, and 1 picks the GridView and grid adapter. Any
     * other value falls back to the list adapter, leaves both views' visibility untouched in
     * setupUI and reports first position 0.
     */
    private int mAdapterType = 0;
    private boolean mIsEnableMultiSelect = false;
    private QueryDataListener mQueryDataListener = null;

    private View mRootView = null;
    private ListView mListView = null;
    private GridView mGridView = null;
    private TextView mNextBtn = null;
    private TextView mDirPath = null;

    private View mUpBtnArea = null;
    private TextView mUpBtnText = null;
    private ActionBar mActionBar = null;

    /**
     * The same instance is handed to both adapters in onCreate and is only cleared and refilled,
     * never replaced, so notifyDataSetChanged is enough to show new contents.
     */
    ArrayList<FileInfo> mAdapterFileList = null;

    /**
     * Comes from the activity, keyed by FileInfo.hashCode(), so picks survive moving between
     * directories and can be re-checked when a directory is listed again. Items with equal hash
     * codes share one entry.
     */
    private HashMap<Integer, FileInfo> mMultiSelectItemMap = null;
    /**
     * Defaults to 100 unless the arguments carry "multiselect_max_count". A value of 1 switches
     * the click handler to single-choice behaviour.
     */
    private int mMultiSelectMaxCount = 100;
    /**
     * Seeded from the map size in onCreate and then kept in step by every toggle, so it counts
     * selections across all directories.
     */
    private int mMultiSelectCount = 0;

    private int mGridViewItemSize = 0;
    private int mGridViewDeviceSize = 0;
    private int mGridViewItemSpacing = 0;

    /**
     * Only onQueryComplete does work: it wraps the result list in a message for mHandler, so the
     * adapter list is changed on the handler's looper thread rather than in the callback.
     */
    class QueryDataListener implements DataListener {
        @Override
        public void onQueryComplete(ArrayList<FileInfo> fileList, int type) {
            Message msg = mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE, fileList);
            mHandler.sendMessage(msg);
        }

        @Override
        public void onDownloadComplete(ArrayList<FileInfo> fileList, int type) {
        }

        @Override
        public void onDownloadProgressUpdate(FileInfo file, long progress) {
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MESSAGE_QUERY_COMPLETE:
                // A null result leaves the current listing as it was. An empty list still clears
                // the listing and refreshes the views, title and path.
                if (msg.obj != null) {
                    mAdapterFileList.clear();

                    ArrayList<FileInfo> fileList = (ArrayList<FileInfo>) msg.obj;
                    if (fileList != null && fileList.size() > 0) {
                        if (mIsEnableMultiSelect) {
                            // restore the checked state of files that were already selected
                            for (FileInfo item : fileList) {
                                // Only items of type 82 take part in selection; the click handler
                                // applies the same test before toggling.
                                if (item.getType() == 82) {
                                    if (mMultiSelectItemMap.containsKey(item.hashCode())) {
                                        item.checked = true;
                                    }
                                }
                            }
                        }
                        mAdapterFileList.addAll(fileList);
                    }

                    // Restores the scroll position that browseFileItem saved into the current
                    // directory item before the listing was replaced.
                    setFirstVisiblePosition();
                    getCurrentAdapter().notifyDataSetChanged();
                    updateTitleUI();
                }
                break;
            }
        }
    };

    /**
     * Shared by the ListView and the GridView. In multi-select mode a type-82 item is toggled;
     * every other click is treated as navigation.
     */
    private final AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if (pos < mAdapterFileList.size()) {
                FileInfo item = mAdapterFileList.get(pos);
                boolean disableCancal = false;
                if (item != null) {
                    if (mIsEnableMultiSelect && item.getType() == 82) {
                        // Single-choice mode: clicking the already selected item changes nothing,
                        // so there is no way to unselect. Otherwise the map is emptied and only
                        // the clicked position is checked. With A selected among A, B, C, clicking
                        // C leaves the map holding just C and the count at 1.
                        if (mMultiSelectMaxCount == 1) {
                            int hashKey = item.hashCode();
                            if (mMultiSelectItemMap.containsKey(hashKey)) {
                                disableCancal = true;
                            }

                            if (!disableCancal) {
                                int size = mAdapterFileList.size();
                                mMultiSelectItemMap.clear();

                                for (int i = 0; i < size; i++) {
                                    item = mAdapterFileList.get(i);
                                    if (i == pos) {
                                        item.checked = true;
                                        mMultiSelectItemMap.put(item.hashCode(), item);
                                        mMultiSelectCount = 1;
                                    } else {
                                        item.checked = false;
                                    }
                                }
                            }
                        } else {
                            // Checking a new item is refused once the limit is reached, while
                            // unchecking is always allowed. With a max of 3 and three picks, a
                            // click on an unchecked item is ignored, but a click on a checked one
                            // removes it.
                            if (!item.checked && mMultiSelectCount == mMultiSelectMaxCount) {
                                disableCancal = true;
                            }

                            if (!disableCancal) {
                                item.checked = item.checked? false : true;
                                if (item.checked) {
                                    mMultiSelectCount++;
                                    mMultiSelectItemMap.put(item.hashCode(), item);
                                } else {
                                    mMultiSelectCount--;
                                    int hashKey = item.hashCode();
                                    if (mMultiSelectItemMap.containsKey(hashKey)) {
                                        mMultiSelectItemMap.remove(Integer.valueOf(hashKey));
                                    }
                                }
                            }
                        }

                        if (!disableCancal) {
                            mListView.invalidateViews();

                            // White marks the next button as usable and gray as not;
                            // onActivityCreated applies the same rule.
                            if (mMultiSelectCount > 0) {
                                mNextBtn.setTextColor(Color.WHITE);
                            } else {
                                mNextBtn.setTextColor(Color.GRAY);
                            }

                            updateActionBatTitle();
                        }
                    } else {
                        browseFileItem(item, pos);
                    }
                }
            }
        }
    };

    /* OnClickListener for back button */
    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The last entry of the path list is the current directory, so size-2 is its parent.
            // With one entry or none, the fragment asks the activity to close it. A null list does
            // nothing.
            ArrayList<FileInfo> mDirPathList = mDataManager.getDirPathList();
            if (mDirPathList != null) {
                if (mDirPathList.size() > 1) {
                    FileInfo item = mDirPathList.get(mDirPathList.size() -2);
                    if (item != null) {
                        browseFileItem(item, mDirPathList.size() -2);
                    }
                } else {
                    mFragActivity.onFragmentClosed(UploadLocalFilesFrag.this);
                }
            }
        }
    };

    /* OnClickListener for next button */
    private final View.OnClickListener mNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Forwards to the activity only when at least one item is selected, matching the
            // gray/white state of the button.
            if (mMultiSelectCount > 0) {
                mFragActivity.onActionBtnClick(UploadLocalFilesFrag.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle arg0) {
        // Reads the arguments before the list adapter is configured, so its multi-select flag
        // reflects them rather than the field's default.
        getIntent();
        mQueryDataListener = new QueryDataListener();

        mAdapterFileList = new ArrayList<FileInfo>();
        mListLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, 0);
        mListLayoutAdapter.setEnableMultiSelect(mIsEnableMultiSelect, R.drawable.btn_check_on, R.drawable.btn_check_off, false);

        mGridLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, 1);

        // Relies on the map stored in onAttach, so a selection map carried over from the activity
        // starts with the right count.
        mMultiSelectCount = mMultiSelectItemMap.size();

        super.onCreate(arg0);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG, "onAttach");
        super.onAttach(activity);
        mFragActivity = (UploadActivity) activity;
        mDataManager = mFragActivity.getLocalDataManager();
        mAdapterType = mFragActivity.getAdapterType();
        mMultiSelectItemMap = mFragActivity.getMultiSelectItemMap();
        mActionBar = mFragActivity.getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.remote_files_frag, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These three sizes feed the column calculation in setGridViewItemSize.
        mGridViewItemSize = getResources().getDimensionPixelSize(R.dimen.gridview_item_size);
        mGridViewDeviceSize = getResources().getDimensionPixelSize(R.dimen.gridview_device_size);
        mGridViewItemSpacing = getResources().getDimensionPixelSize(R.dimen.gridview_item_spacing);

        mListView = (ListView)mRootView.findViewById(R.id.listView);
        mListView.setAdapter(mListLayoutAdapter);
        mListView.setOnItemClickListener(mListOnItemClickListener);

        mGridView = (GridView)mRootView.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridLayoutAdapter);
        mGridView.setOnItemClickListener(mListOnItemClickListener);
        // Runs on every layout pass, so the column count is recomputed once the grid has a real
        // width and again whenever that width changes.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setGridViewItemSize();
            }
        });

        // The next button belongs to the activity's layout, not this fragment's root view.
        mNextBtn = (TextView)mFragActivity.findViewById(R.id.action_btn);
        mNextBtn.setText(R.string.upload_file_next);
        if (mMultiSelectCount > 0) {
            mNextBtn.setTextColor(Color.WHITE);
        } else {
            mNextBtn.setTextColor(Color.GRAY);
        }
        mNextBtn.setOnClickListener(mNextClickListener);

        mDirPath = (TextView)mRootView.findViewById(R.id.dirPath);

        mUpBtnArea = mRootView.findViewById(R.id.up_level_btn);
        mUpBtnText = (TextView)mRootView.findViewById(R.id.up_level_msg);

        setupUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start re-lists the current directory without forcing a refresh.
        startQuery(false);
    }

    /**
     * Treats the system back key like the on-screen up button: go to the parent directory, or
     * close at the top level.
     */
    public void onBackPressed() {
        mBackClickListener.onClick(null);
    }

    /**
     * Falls back to the root item when no directory is current yet. isForce and the value 17 are
     * passed through unchanged to the DataManager.
     */
    public void startQuery(boolean isForce) {
        if (mDataManager != null) {
            if (mDataManager.getCurrentDirItem() == null) {
                mDataManager.queryFileList(mDataManager.getRootFileItem(), 17, mQueryDataListener, isForce);
            } else {
                mDataManager.queryFileList(mDataManager.getCurrentDirItem(), 17, mQueryDataListener, isForce);
            }
        }
    }

    /**
     * Saves the scroll position of the directory being left before any check on the target, so it
     * is stored even when the clicked item cannot be browsed.
     */
    private void browseFileItem(FileInfo item, int pos) {
        if (item != null) {
            if (mDataManager.getCurrentDirItem() != null) {
                mDataManager.getCurrentDirItem().firstViewPos = getFirstVisiblePosition();
            }

            if (item.isBrowserable()) {
                // Empties the listing first, so the old directory's entries are not shown while
                // the query is pending.
                mAdapterFileList.clear();
                getCurrentAdapter().notifyDataSetChanged();
                mDataManager.queryFileList(item, 17, mQueryDataListener, false);
            }
        }
    }

    /**
     * Without arguments, the defaults stay in place: multi-select off and a maximum of 100. A
     * missing "multiselect_enable" key reads as false.
     */
    private void getIntent() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mIsEnableMultiSelect = bundle.getBoolean("multiselect_enable");
            if (bundle.containsKey("multiselect_max_count")) {
                mMultiSelectMaxCount = bundle.getInt("multiselect_max_count");
            }
        }
    }

    private RemoteFilesListAdapter getCurrentAdapter() {
        RemoteFilesListAdapter currentAdapter = mListLayoutAdapter;

        switch (mAdapterType) {
        case 0:
            currentAdapter = mListLayoutAdapter;
            break;
        case 1:
            currentAdapter = mGridLayoutAdapter;
            break;
        }

        return currentAdapter;
    }

    private int getFirstVisiblePosition() {
        int pos = 0;

        switch (mAdapterType) {
        case 0:
            pos = mListView.getFirstVisiblePosition();
            break;
        case 1:
            pos = mGridView.getFirstVisiblePosition();
            break;
        }

        return pos;
    }

    private void setFirstVisiblePosition() {
        if (mAdapterFileList != null && mDataManager != null && mDataManager.getCurrentDirItem() != null) {
            int pos = mDataManager.getCurrentDirItem().firstViewPos;
            // A saved position past the end resets to 0. A position equal to the size is passed
            // through to setSelection.
            if (pos > mAdapterFileList.size()) {
                pos = 0;
            }

            switch (mAdapterType) {
            case 0:
                mListView.setSelection(pos);
                break;
            case 1:
                mGridView.setSelection(pos);
                break;
            }
        }
    }

    private void setGridViewItemSize() {
        if (mDataManager != null) {
            int itemSize = mGridViewItemSize;
            // Directory type 0 uses the larger device cell size instead of the normal item size.
            if (mDataManager.getCurrentDirType() == 0) {
                itemSize = mGridViewDeviceSize;
            }

            // Integer division already floors the result. With a width of 1080, an item size of
            // 300 and spacing of 20, 1080/320 gives 3 columns, each 1080/3-20 = 340 wide. Before
            // layout the width is 0, so there are 0 columns and the grid is left unchanged.
            int itemNumColumns = (int)Math.floor(mGridView.getWidth() / (itemSize + mGridViewItemSpacing));
            if (itemNumColumns > 0) {
                int columnWidth = (mGridView.getWidth() / itemNumColumns) - mGridViewItemSpacing;

                mGridView.setColumnWidth(columnWidth);
                mGridView.setNumColumns(itemNumColumns);
            }
        }
    }

    /**
     * Single-choice mode shows a fixed title. Otherwise the plural string is used above one pick,
     * and the singular string is used for a count of 0 or 1.
     */
    private void updateActionBatTitle() {
        if (mActionBar != null) {
            if (mMultiSelectMaxCount == 1) {
                mActionBar.setTitle(R.string.select_file_title);
            } else if (mMultiSelectCount > 1) {
                mActionBar.setTitle(mFragActivity.getString(R.string.items_selected, mMultiSelectCount));
            } else {
                mActionBar.setTitle(mFragActivity.getString(R.string.item_selected, mMultiSelectCount));
            }
        }
    }

    /**
     * INVISIBLE keeps the hidden view in the layout, unlike the GONE used for the up button.
     */
    private void setupUI() {
        switch (mAdapterType) {
        case 0:
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.INVISIBLE);
            break;
        case 1:
            mListView.setVisibility(View.INVISIBLE);
            mGridView.setVisibility(View.VISIBLE);
            break;
        }

        updateActionBatTitle();
        updateTitleUI();
    }

    private void updateTitleUI() {
        if (mDataManager != null) {
            ArrayList<FileInfo> mDirPathList = mDataManager.getDirPathList();
            if (mDirPathList != null) {
                int dirSize = mDirPathList.size();
                // The up-one-level row appears only in multi-select mode and below the top level.
                // When the parent is the first path entry (size 2), a fixed string replaces that
                // entry's display name. The path text is refreshed whenever the list is non-null.
                if (mIsEnableMultiSelect && dirSize > 1) {
                    mUpBtnArea.setVisibility(View.VISIBLE);
                    mUpBtnArea.setOnClickListener(mBackClickListener);

                    String upperFolder;
                    if (dirSize == 2) {
                        upperFolder = mFragActivity.getString(R.string.export_to_sd_title);
                    } else {
                        FileInfo item = mDirPathList.get(dirSize -2);
                        upperFolder = item.getDisplayName();
                    }
                    mUpBtnText.setText(mFragActivity.getString(R.string.up_one_level, upperFolder));
                } else {
                    mUpBtnArea.setVisibility(View.GONE);
                }

                mDirPath.setText(mDataManager.getCurrentDirPath());
            }
        }
    }
}
