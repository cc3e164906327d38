/*
 * Drives a navigation list of local storages and remote devices. startQueryLocal asks the local
 * data manager for storages, and its listener posts the result to mHandler. The handler rebuilds
 * the rows and calls startQueryRemote, whose answer arrives as another message that merges remote
 * devices, shows first-run screens and finally triggers selectFirstAvailableDevice. One ArrayList,
 * mAdapterFileList, backs both the list and grid adapters, so every change mutates that list and
 * then notifies whichever adapter getCurrentAdapter picks. Real and simulated clicks both pass
 * through ListOnItemClickListener into queryDeviceDataset, which reports the chosen row to the
 * host activity, and onAttach must run before onCreate so the activity reference is set.
 */
package com.galdador.remotefiles.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.activity.MainActivity;
import com.galdador.remotefiles.adapter.RemoteFilesListAdapter;
import com.galdador.remotefiles.data.DataListener;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.data.LocalDataManager;
import com.galdador.remotefiles.data.RemoteDataManager;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class RemoteFilesDeviceFrag extends Fragment {
    
    private final String TAG = "RemoteFilesDeviceFrag";
    
    /**
     * Posted by QueryDataListener when the remote device query returns; obj holds the device list.
     */
    private static final int MESSAGE_QUERY_COMPLETE = 1;
    
    /**
     * Posted at the end of a remote merge, so auto-selection runs as a separate message after the
     * rebuilt list has been notified.
     */
    private static final int MESSAGE_READY_TO_READ_DEVICE = 2;
    
    /**
     * Posted by QueryLocalDataListener; obj holds the local storage rows.
     */
    private static final int MESSAGE_QUERY_LOCAL_COMPLETE = 3;
    
    /**
     * Current layout mode; it picks the adapter, which view is visible and whether separators are
     * kept.
     */
    private int mAdapterType;
    
    private MainActivity mFragActivity = null;
    
    private LocalDataManager mLocalDataManager = null;
    
    private RemoteDataManager mRemoteDataManager = null;
    
    private RemoteFilesListAdapter mListLayoutAdapter = null;
    
    private RemoteFilesListAdapter mGridLayoutAdapter = null;
    
    /**
     * Row index last opened by a click. It is used to restore or clear the highlight when network
     * state changes and is compared when device status updates arrive.
     */
    private int mCurItemPos;
    
    private ListView mListView = null;
    
    private GridView mGridView = null;
    
    private View mSetupPcContent = null;
    
    private View mSettingsContent = null;
    
    private View mHelpContent = null;
    
    private View mRootView = null;
    
    private View mfootViewSetupPc = null;
    
    /**
     * Taken from the host activity in onAttach; every selection and query result is reported
     * through it.
     */
    private OnDeviceListActionListener mDeviceListActionListener = null;
    
    private View mNoSdcard = null;
    
    private ActionBarHandler mActionBarHandler = null;
    
    private ListOnItemClickListener mListOnItemClickListener = null;
    
    private QueryLocalDataListener mQueryLocalDataListener = null;
    
    private QueryDataListener mQueryDataListener = null;
    
    private SharedPreferences mSharedPreferences = null;
    
    /**
     * Network state seeded in onAttach and changed only by onNetworkStateChanged; it decides which
     * branch of selectDevice runs.
     */
    private boolean mIsNetworkConnected = false;
    
    /**
     * One-shot request to open the drawer after the next remote merge that rebuilds the device
     * rows.
     */
    private boolean mIsReopenDevicesFrag = false;
    
    /**
     * Both adapters are built with this one list. The code only mutates it in place (clear, add,
     * remove) and never reassigns the field after onCreate.
     */
    ArrayList<FileInfo> mAdapterFileList = null;
    
    /**
     * Pixel sizes read from dimension resources in onActivityCreated and used by
     * setGridViewItemSize to fit columns.
     */
    private int mGridViewDeviceSize;
    
    private int mGridViewItemSpacing;
    
    private View mRecentDocs = null;
    
    private TextView mRecentDocsText = null;
    
    private ImageView mRecentDocsIcon = null;
    
    /**
     * Row remembered across list rebuilds. selectDevice finds it again by hashCode, so a rebuilt
     * list holding an item with the same hash keeps its highlight.
     */
    private FileInfo mSelectedItem = null;
    
    /**
     * True while a selection made by selectFirstAvailableDevice is being opened, so
     * queryDeviceDataset does not save it as the default device; the click listener clears it.
     */
    private boolean mAutoSelectFirst = false;
    
    /**
     * Created while the fragment is constructed, so it is bound to that thread's looper. The data
     * listeners post here, so every change to mAdapterFileList that comes from a query result
     * happens on this thread. Messages are dropped while the activity is finishing.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            if (!mFragActivity.isFinishing()) {
                switch (msg.what) {
                    case MESSAGE_READY_TO_READ_DEVICE:
                        selectFirstAvailableDevice();
                        break;
                    case 6001:
                        // arg2 carries the device position
                        queryDeviceDataset(msg.arg2);
                        // After the row opens, the highlight is synced with the remote dir path
                        // and the adapter is redrawn.
                        highlightCurrentDevice();
                        getCurrentAdapter().notifyDataSetChanged();
                        break;
                    case MESSAGE_QUERY_LOCAL_COMPLETE:
                        if (msg.obj != null) {
                            ArrayList<FileInfo> prevoiusDrives = new ArrayList<FileInfo>();
                            ArrayList<FileInfo> localStorageList = new ArrayList<FileInfo>();

                            // Split the current rows into remote drives (any category but local
                            // device) and local storages (local device category). Separators go into
                            // neither list.
                            // The remote drives are put back after the refreshed local storages,
                            // so a local refresh keeps the known devices until the remote query
                            // answers.
                            for (FileInfo file : mAdapterFileList) {
                                if (!file.isSeparator()
                                    && file.getCategoryType() != Def.TYPE_LOCAL_DEVICE) {
                                    prevoiusDrives.add(file);
                                } else if (!file.isSeparator()
                                           && file.getCategoryType() == Def.TYPE_LOCAL_DEVICE) {
                                    localStorageList.add(file);
                                }
                            }
                            // The list adapter's current selection is captured before the list is
                            // cleared, so selectDevice can find it again after the rebuild.
                            FileInfo fInfo = mListLayoutAdapter.getSelectedItem();
                            if (fInfo != null) {
                                mSelectedItem = fInfo;
                            }
                            ArrayList<FileInfo> fileList = (ArrayList<FileInfo>) msg.obj;
                            // New local rows that match the old ones index by index, in drive id
                            // and status, leave the list untouched, and only the remote query is
                            // started. An empty result always goes on to the rebuild.
                            if (fileList != null && fileList.size() > 0 && isDriveListUpdate(localStorageList, fileList) == false) {
                                Log.i(TAG, "Local storages are not changed, do not need to refresh local storages");
                                startQueryRemote();
                                break;
                            }
                            // The rebuild order is the local title row, the local storages, then
                            // the devices separator and the earlier remote rows if any existed.
                            // Example: [title, A, sep, D1] with new storages [A, B] becomes
                            // [title, A, B, sep, D1].
                            mAdapterFileList.clear(); // clear the fileList before using.
                            FileInfo titleItem = new FileInfo(mFragActivity.getString(R.string.local_device), null, 0L, 0L, Def.TYPE_DRIVE_ROOT);
                            mAdapterFileList.add(titleItem);
                            if (fileList != null && fileList.size() > 0) {
                                mAdapterFileList.addAll(fileList);
                            }
                            // Without earlier remote rows no devices separator is added here; the
                            // remote merge adds one when it needs it.
                            if (prevoiusDrives.size() != 0) {
                                FileInfo remoteTitleItem = new FileInfo(mFragActivity.getString(R.string.separator_devices), null, 0L, 0L, Def.TYPE_DRIVE_ROOT);
                                mAdapterFileList.add(remoteTitleItem);
                                mAdapterFileList.addAll(prevoiusDrives);
                            }
                            // The adapter is notified before the remote query starts, so local
                            // storages show while remote devices load.
                            getCurrentAdapter().notifyDataSetChanged();
                            startQueryRemote();
                        }
                        break;
                    case MESSAGE_QUERY_COMPLETE:
                        // The progress indicator turned on by the query start is turned off here,
                        // whatever the result.
                        setProgressbar(false);
                        if (msg.obj != null) {
                            ArrayList<FileInfo> prevoiusDrives = new ArrayList<FileInfo>();
                            ArrayList<FileInfo> currentDrives;
                            String separator = mFragActivity.getString(R.string.separator_devices);
                            // Only non-local, non-separator rows count as previous drives. The
                            // devices separator is recognised by its display text, so it is not
                            // added twice.
                            boolean addSepearotr = true;
                            for (FileInfo file : mAdapterFileList) {
                                if (!file.isSeparator()
                                    && file.getCategoryType() != Def.TYPE_LOCAL_DEVICE) {
                                    prevoiusDrives.add(file);
                                } else {
                                    if (file.isSeparator() && file.getDisplayName().equals(separator)) {
                                        addSepearotr = false;
                                    }
                                }
                            }

                            currentDrives = (ArrayList<FileInfo>) msg.obj;
                            // A non-empty answer equal to the current drives (same drive id and
                            // status at each index) skips the rebuild and only re-runs selection,
                            // redrawing when selectDevice returns true. An empty answer always
                            // goes on to the rebuild.
                            if (currentDrives.size() > 0
                                && isDriveListUpdate(prevoiusDrives, currentDrives) == false) {
                                Log.i(TAG, "Remote devices are not changed, do not need to refresh remote devices");
                                if (selectDevice(prevoiusDrives)) {
                                    getCurrentAdapter().notifyDataSetChanged();
                                }
                                break;
                            }

                            // With no previous drives the separator is appended if missing.
                            // Otherwise the old drive rows are removed (removeAll matches by
                            // equals) and the existing separator stays in place for the new rows.
                            if (prevoiusDrives.size() == 0) {
                                if (addSepearotr) {
                                    FileInfo titleItem = new FileInfo(separator, null, 0L, 0L, Def.TYPE_DRIVE_ROOT);
                                    mAdapterFileList.add(titleItem);
                                }
                            } else {
                                mAdapterFileList.removeAll(prevoiusDrives);
                            }

                            if (currentDrives != null && currentDrives.size() > 0) {
                                // Duplicates by mDriveId are dropped, keeping the first occurrence
                                // in query order. For ids [5, 5, 7] only the first row for 5 and
                                // the row for 7 are added. The inner scan makes this quadratic in
                                // the device count.
                                ArrayList<FileInfo> addDrives = new ArrayList<FileInfo>();
                                for (FileInfo currDrive : currentDrives) {
                                    boolean found = false;
                                    for (FileInfo addDrive : addDrives) {
                                        if (currDrive.mDriveId == addDrive.mDriveId) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        addDrives.add(currDrive);
                                    }
                                }

                                mAdapterFileList.addAll(addDrives);

                                // With devices present the setup prompt is hidden. The tutorial,
                                // or else the share-feature screen, is offered according to its
                                // preference (both default to true). The guide flag is cleared, so
                                // the connect screen is not forced later.
                                setSetupPCVisible(false);
                                boolean showTutorialDialog = mSharedPreferences.getBoolean("PREFERENCE_SHOW_TUTORIAL", true);
                                if (showTutorialDialog) {
                                    mFragActivity.startTutorialActivity();
                                } else {
                                    if (mSharedPreferences.getBoolean("PREFERENCE_SHOW_NEW_SHARE_FEATURE", true))
                                    {
                                        mFragActivity.startShareFeatureActivity();
                                    }
                                }
                                mSharedPreferences.edit().putBoolean("PREFERENCE_SHOW_GUIDE_ACTIVITY", false)
                                    .commit();
                                mDeviceListActionListener.onRemoteDeviceQueryComplete(currentDrives.size());
                            } else {
                                // With no devices the setup prompt is shown and at most one screen
                                // starts: the connect-device guide first, then the tutorial, then
                                // the share-feature screen, each only while its preference flag is
                                // still true.
                                setSetupPCVisible(true);

                                boolean showGuideActivity = mSharedPreferences.getBoolean("PREFERENCE_SHOW_GUIDE_ACTIVITY", true);
                                boolean showTutorialDialog = mSharedPreferences.getBoolean("PREFERENCE_SHOW_TUTORIAL", true);
                                if (showGuideActivity) {
                                    mFragActivity.startConnectDeviceActivity();

                                } else if (showTutorialDialog) {
                                    mFragActivity.startTutorialActivity();
                                } else {
                                    if (mSharedPreferences.getBoolean("PREFERENCE_SHOW_NEW_SHARE_FEATURE", true))
                                    {
                                        mFragActivity.startShareFeatureActivity();
                                    }
                                }
                                mDeviceListActionListener.onRemoteDeviceQueryComplete(0);
                            }
                            
                            // A pending drawer-open request from setIsReopenDevicesFrag is
                            // honoured once and cleared.
                            if (mIsReopenDevicesFrag) {
                                mFragActivity.openDrawer();
                                mIsReopenDevicesFrag = false;
                            }
                            // The return value is ignored here because the adapter is notified on
                            // the next line either way.
                            selectDevice(prevoiusDrives);
                            getCurrentAdapter().notifyDataSetChanged();
                            // Auto-selection is queued as its own message rather than called
                            // directly, so it runs after this rebuild has finished.
                            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_READY_TO_READ_DEVICE));
                        }
                        break;
                }
            }
        }
    };
    
    /**
     * Reconciles the highlight with the rebuilt list and tells the activity whether a file list is
     * available. The target comes from the syncbox row when the activity is in the syncbox,
     * otherwise from the drive id the activity recorded for a state change. If no target is found,
     * the activity hears the device was removed and the recorded id is reset. Returns false only
     * when offline and either previous drives exist or a non-separator item is selected; the
     * caller then skips notifyDataSetChanged.
     */
    private boolean selectDevice(ArrayList<FileInfo> prevoiusDrives) {

        int posSyncBox = getSyncboxPos();
        // The activity learns whether any syncbox row exists on every call, even when nothing else
        // changes.
        mFragActivity.setHasSyncBox((posSyncBox >= 0));

        int pos = -1;
        long driveId = mFragActivity.getStateChangeDriveId();
        if (mFragActivity.isInSyncbox()) {
            pos = posSyncBox;
        } else if (0L < driveId) {
            pos = getDevicePos(driveId);
        }

        // Only a position above 0 counts as found. 0 and -1 take the removal path, and
        // onCurrentDeviceRemoved receives the recorded id even when that id is 0.
        if (0 < pos) {
            mFragActivity.setFileListAvailable();
        } else {
            mFragActivity.setFileListUnavailable();
            mDeviceListActionListener.onCurrentDeviceRemoved(driveId);
            mFragActivity.resetStateChangeDriveId();
        }
        
        boolean result = true;
        
        // Online, the remembered item is looked up by hashCode. If it is absent, the syncbox row
        // is used when in the syncbox; otherwise -1 clears the selection. The adapter is touched
        // only when the target differs from its current selected position.
        if (mIsNetworkConnected) {
            boolean selected = false;
            int wantToSelectedItemPos = -1;
            int prevSelectedItemPos = getCurrentAdapter().getSelectedPos();
            if (mAdapterFileList != null && mSelectedItem != null) {
                if (!mSelectedItem.isSeparator()) {
                    for (int i = 0; i < mAdapterFileList.size(); i++) {
                        FileInfo file = mAdapterFileList.get(i);
                        if (mSelectedItem.hashCode() == file.hashCode()) {
                            selected = true;
                            wantToSelectedItemPos = i;
                            break;
                        }
                    }
                }
            }
            if (!selected) {
                if (mFragActivity.isInSyncbox() && pos > 0) {
                    wantToSelectedItemPos = pos;
                } else {
                    wantToSelectedItemPos = -1;
                }
            }

            if (wantToSelectedItemPos != prevSelectedItemPos) {
                this.setDeviceListSelected(wantToSelectedItemPos);
                result =true;
            } else {
                L.v(TAG, "Item selected at the same pos = " + prevSelectedItemPos);
            }
        } else if (prevoiusDrives.size()==0 && (mSelectedItem == null || mSelectedItem.isSeparator())) {
            this.setDeviceListSelected(1);
            mListOnItemClickListener.onItemClick(null, null, 1, 0);
            result =true;
        } else {
            result =false;
        }
        
        return result;

    }
    
    /**
     * Clears any device highlight before marking recent documents, so only one source looks
     * selected, then lets the activity switch content.
     */
    private OnClickListener mOnRecentDocsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            setDeviceListSelected(-1);
            setRecentDocsSelected(true);
            mFragActivity.enterRecentDocs();
        }
    };
    
    /**
     * Bound to the drawer account button in onActivityCreated, only when that view exists.
     */
    private OnClickListener mDrawerAccountBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            // Users who are not signed in are sent to sign-in. Signed-in users open the settings
            // dashboard, starting at the account fragment.
            if (!Sys.isSignedInAcerCloud(mFragActivity)) {
                mFragActivity.doSignInAfterSignInLater(0);
            } else {
                Intent intent = new Intent();
                intent.setClass(mFragActivity, SettingsDashboardActivity.class);
                intent.putExtra("com.galdador.cloudbaselib.extra.SETTINGS_DASHBOARD_START_FRAGMENT", SettingsDashboardActivity.ACCOUNT_FRAGMENT);

                startActivity(intent);
            }
        }

    };
    
    /**
     * Footer click: signed-in users go straight to ConnectDeviceActivity; others are sent to
     * sign-in with argument 1, while the account button passes 0.
     */
    private OnClickListener mSetupPcClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (Sys.isSignedInAcerCloud(mFragActivity)) {
                startActivity(new Intent(getActivity(), ConnectDeviceActivity.class));
            } else {
                mFragActivity.doSignInAfterSignInLater(1);
            }
        }
    };
    
    /**
     * Settings and help footer groups both call the activity's menu handler, each with its own
     * menu id.
     */
    private OnClickListener mSettingsClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {

            mFragActivity.onSettingMenuClick(Def.MENU_ITEM_SETTINGS);
        }
    };
    
    private OnClickListener mHelpClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {

            mFragActivity.onSettingMenuClick(Def.MENU_ITEM_HELP);
        }
    };
    
    /**
     * isShow returns false for every item passed in.
     */
    private RemoteFilesListAdapter.INewFeatureTip mINewFeatureTip = new RemoteFilesListAdapter.INewFeatureTip() {

        @Override
        public boolean isShow(FileInfo item) {

            return false;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs after onAttach, so mFragActivity is already set for the preferences lookup and
        // adapter construction.
        mListOnItemClickListener = new ListOnItemClickListener();
        mQueryLocalDataListener = new QueryLocalDataListener();
        mQueryDataListener = new QueryDataListener();
        mAdapterFileList = new ArrayList<FileInfo>();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mFragActivity);
        // The two adapters share mAdapterFileList and differ only in layout type; selection
        // backgrounds are turned on for the list adapter later, in onActivityCreated.
        mListLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, Def.ADAPTER_LAYOUT_TYPE_LIST, null, Def.ADAPTER_REMOTE_FILES_DEVICE_FRAG, mINewFeatureTip);
        mGridLayoutAdapter = new RemoteFilesListAdapter(mFragActivity, mAdapterFileList, Def.ADAPTER_LAYOUT_TYPE_GRID, null, Def.ADAPTER_REMOTE_FILES_DEVICE_FRAG, mINewFeatureTip);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG,"onAttach");
        super.onAttach(activity);
        // The host must be a MainActivity. The data managers, layout type, action bar handler and
        // network state are all read from it here, before onCreate runs.
        mFragActivity = (MainActivity) activity;
        mLocalDataManager = mFragActivity.getLocalDataManager();
        mRemoteDataManager = mFragActivity.getRemoteDataManager();
        mAdapterType = mFragActivity.getAdapterType();

        // A host that does not implement OnDeviceListActionListener is logged and asked to close
        // this fragment; the listener field stays null.
        try {
            mDeviceListActionListener = (OnDeviceListActionListener)activity;
        } catch (ClassCastException e) {
            Log.e(TAG, activity.toString() + "must implement OnDeviceListActionListener");
            mFragActivity.onFragmentClose(this);
        }

        mActionBarHandler = mFragActivity.getActionBarHandler();
        mIsNetworkConnected = mFragActivity.getNetworkState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {

        // The root view is kept so onActivityCreated and setDrawerAccountBtn can find child views
        // later.
        mRootView = inflater.inflate(R.layout.remote_files_device_frag, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mGridViewDeviceSize = getResources().getDimensionPixelSize(R.dimen.gridview_device_size);
        mGridViewItemSpacing = getResources().getDimensionPixelSize(R.dimen.gridview_item_spacing);
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        // The setup-PC footer is added before setAdapter, which older ListView versions require.
        // It is added with isSelectable false, so it never produces an item click.
        mfootViewSetupPc = View.inflate(mFragActivity, R.layout.footview_setup_pc, null);
        mListView.addFooterView(mfootViewSetupPc, null, false);
        mListView.setAdapter(mListLayoutAdapter);

        LinearLayout drawerAccountButton = (LinearLayout) mRootView.findViewById(R.id.account_text);
        if (drawerAccountButton != null) {
            drawerAccountButton.setOnClickListener(mDrawerAccountBtnClickListener);
        }

        mListLayoutAdapter.setEnableSelectedItemBG(true);
        mListView.setOnItemClickListener(mListOnItemClickListener);
        
        mGridView = (GridView) mRootView.findViewById(R.id.gridView);
        mGridView.setAdapter(mGridLayoutAdapter);
        mGridView.setOnItemClickListener(mListOnItemClickListener);
        
        // The column count is recomputed on every global layout pass, so a change of grid width
        // refits the columns.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                setGridViewItemSize();
            }
        });
        
        // Each footer group gets its own click listener: setup prompt, settings and help.
        mSetupPcContent = mRootView.findViewById(R.id.setup_pc_group);
        mSetupPcContent.setOnClickListener(mSetupPcClickListener);
        mSettingsContent = mRootView.findViewById(R.id.settings_group);
        mSettingsContent.setOnClickListener(mSettingsClickListener);
        mHelpContent = mRootView.findViewById(R.id.help_group);
        mHelpContent.setOnClickListener(mHelpClickListener);
        
        // These views are in the activity layout, not this fragment's root, so they are looked up
        // through the activity; recent docs starts hidden.
        mNoSdcard = mFragActivity.findViewById(R.id.no_sdcard);

        mRecentDocsText = (TextView) mFragActivity.findViewById(R.id.recent_docs_title);
        mRecentDocsIcon = (ImageView) mFragActivity.findViewById(R.id.recent_docs_icon);
        mRecentDocs = mFragActivity.findViewById(R.id.recent_docs);
        if (mRecentDocs != null) {
            mRecentDocs.setVisibility(View.GONE);
        }
        
        // The docs source starts with recent documents highlighted. The local source starts with
        // no device selected.
        if (mFragActivity.getContentSource() == Def.CONTENT_SOURCE_DOCS) {
            setDeviceListSelected(-1);
            setRecentDocsSelected(true);
        } else if (mFragActivity.getContentSource() == Def.CONTENT_SOURCE_LOCAL) {
            setDeviceListSelected(-1);
        }

        // Shows the list or the grid to match mAdapterType.
        setupUI();
     }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }
    
    /**
     * Returns true when the lists differ in size or, at any index, in drive id or device status,
     * so order matters. Example: drives [1, 2] against [2, 1] count as changed even though the
     * same drives are present. Two empty lists count as unchanged.
     */
    private boolean isDriveListUpdate(ArrayList<FileInfo> preList, ArrayList<FileInfo> currList) {

        boolean changed = true;
        if (preList.size() == currList.size()) {
            changed = false;
            for (int i = 0; i < preList.size(); i++) {
                FileInfo preDrive = preList.get(i);
                FileInfo currDrive = currList.get(i);
                if (preDrive.mDriveId == currDrive.mDriveId && preDrive.mDeviceStatus == currDrive.mDeviceStatus) {
                    changed = false;
                } else {
                    changed = true;
                    break;
                }
            }
        }
        return changed;
    }

    /**
     * Shows or hides the action bar loading indicator; only hiding also ends a pull-to-refresh
     * gesture.
     */
    private void setProgressbar(boolean set) {

        if (mActionBarHandler != null) {
            mActionBarHandler.setLoadingVisible(set);
        }

        PullToRefreshAttacher pullToRefreshAttacher = mFragActivity.getPullToRefreshAttacher();
        if((set==false) &&(pullToRefreshAttacher!=null))
        {
            pullToRefreshAttacher.setRefreshComplete();
        }
    }
    
    /**
     * Nothing is queried while the no-SD-card view is showing. The first query reads the root with
     * the saved sort type (default SORTING_TYPE_DEFAULT_VALUE). Later queries re-read only the
     * storages.
     */
    public void startQueryLocal() {
        
        if (mNoSdcard != null && mNoSdcard.getVisibility() == View.VISIBLE) {
            return;
        }
        // The indicator stays on through the remote query. It is hidden when
        // MESSAGE_QUERY_COMPLETE arrives, or at once in sign-in-later mode.
        setProgressbar(true);
        if (mLocalDataManager.getCurrentDirItem()==null) {
            mLocalDataManager.queryFileList(mLocalDataManager.getRootFileItem(), mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), mQueryLocalDataListener, true);
        } else {
            mLocalDataManager.readLocalStorages(mQueryLocalDataListener);
        }
    }

    /**
     * In sign-in-later mode no remote query runs: the devices separator and setup prompt are
     * shown, a first-run screen may start, the data manager enters the device list, the host hears
     * of zero devices and a row is picked at once. Otherwise the setup prompt is hidden and,
     * unless the no-SD-card view shows, a remote query starts whose answer arrives through
     * QueryDataListener.
     */
    private void startQueryRemote() {

        boolean isSignInLater = Sys.isSignInLater(mFragActivity);
        if (isSignInLater) {
            setProgressbar(false);
            String separator = mFragActivity.getString(R.string.separator_devices);
            // Finding the separator by its display text keeps repeated calls from stacking
            // separators.
            boolean addSepearotr = true;
            for (FileInfo file : mAdapterFileList) {
                if (file.isSeparator()&&file.getDisplayName().equals(separator)) {
                    addSepearotr = false;
                    break;
                }
            }
            if (addSepearotr) {
                FileInfo titleItem = new FileInfo(separator, null, 0L, 0L, Def.TYPE_DRIVE_ROOT);
                mAdapterFileList.add(titleItem);
            }

            setSetupPCVisible(true);

            getCurrentAdapter().notifyDataSetChanged();
            boolean showTutorialDialog = mSharedPreferences.getBoolean("PREFERENCE_SHOW_TUTORIAL", true);
            if (showTutorialDialog) {
                mFragActivity.startTutorialActivity();
            } else {
                if (mSharedPreferences.getBoolean("PREFERENCE_SHOW_NEW_SHARE_FEATURE", true))
                {
                    mFragActivity.startShareFeatureActivity();
                }
            }
            mRemoteDataManager.enterDeviceList();
            mDeviceListActionListener.onRemoteDeviceQueryComplete(0);
            selectFirstAvailableDevice();
            return;
        } else {
            setSetupPCVisible(false);
        }
        
        if (mNoSdcard != null && mNoSdcard.getVisibility() == View.VISIBLE) {
            return;
        }

        setProgressbar(true);
        // The first query reads the remote root with the saved sort type; later ones only re-read
        // the device list into a fresh empty list.
        if (mRemoteDataManager.getCurrentDirItem() == null) {
            mRemoteDataManager.queryFileList(mRemoteDataManager.getRootFileItem(), mSharedPreferences.getInt("PREFERENCE_ADAPTER_SORTING_TYPE", Def.SORTING_TYPE_DEFAULT_VALUE), mQueryDataListener, true);
        } else {
            mRemoteDataManager.readDeviceList(mQueryDataListener, new ArrayList<FileInfo>(), false);
        }
    }

    /**
     * List mode inserts separators and grid mode strips them before the views swap. The adapter
     * that is now current is then notified.
     */
    public void changeAdapterListType(int type) {
        mAdapterType = type;
        checkSeparator();
        setupUI();
        getCurrentAdapter().notifyDataSetChanged();
    }

    public void setDataManager(RemoteDataManager dataManager) {

        // A null manager is ignored and the previous one is kept.
        if (dataManager != null) {
            mRemoteDataManager = dataManager;
        }
    }

    /**
     * Every row with this drive id gets the fresh connection state, which can be more than one
     * row. The host is told only when such a row sits at mCurItemPos. Auto-selection then runs,
     * and it does nothing outside the device root unless in sign-in-later mode.
     */
    public void updateDeviceStatus(long driveId) {
        // The status loop and the adapter notify run under a lock on the list itself.
        synchronized(mAdapterFileList) {
            int currentState = Utils.getDeviceConnectionState(driveId);
            int size = mAdapterFileList.size();
            FileInfo item = null;
            for (int i = 0; i < size; i++) {
                item = mAdapterFileList.get(i);
                if (item.getDriveId() == driveId) {
                    item.mDeviceStatus = currentState;
                    if (mCurItemPos == i) {
                        mDeviceListActionListener.onDeviceUpdateStatus(driveId);
                    }
                }
            }
            getCurrentAdapter().notifyDataSetChanged();
        }
        selectFirstAvailableDevice();
    }

    /**
     * First row with this drive id that is not a syncbox row, or -1.
     */
    private int getDevicePos(long driveId) {

        int pos = -1;
        for (int i = 0; i < mAdapterFileList.size(); i++) {
            FileInfo file = mAdapterFileList.get(i);
            // Syncbox rows, which getSyncboxPos looks for, are skipped, so a drive id resolves to
            // its ordinary device row.
            if (file.mDriveId == driveId && file.getType() != Def.TYPE_DEVICE_SYNCBOX) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * First syncbox row, or -1; selectDevice uses a non-negative result to tell the activity a
     * syncbox exists.
     */
    private int getSyncboxPos() {

        int pos = -1;
        for (int i = 0; i < mAdapterFileList.size(); i++) {
            FileInfo file = mAdapterFileList.get(i);
            if (file.getType() == Def.TYPE_DEVICE_SYNCBOX) {
                pos = i;
                break;
            }
        }
        return pos;
    }
    
    /**
     * Does nothing unless the state flips. Going offline sets every remote row to status 1 and
     * drops the highlight if it was on a remote row. Coming online re-reads each remote row's
     * state from Utils, then either restores the highlight at mCurItemPos or, when there are no
     * remote rows at all, restarts the whole local-then-remote query chain.
     */
    public void onNetworkStateChanged(boolean isConnected) {

        Log.i(TAG, "network changed, original state : " + mIsNetworkConnected + ", current state : " + isConnected);
        if (mIsNetworkConnected != isConnected) {

            int currentSourceDeviceCount = 0;

            if (mAdapterFileList != null && mAdapterFileList.size() > 0) {
                int deviceStatus = 2;
                if (!isConnected) {
                    deviceStatus = 1;
                }

                for (FileInfo item : mAdapterFileList) {
                    if (item.isSeparator() || item.getCategoryType() == Def.TYPE_LOCAL_DEVICE) {
                        continue;
                    }

                    if (!isConnected) {
                        item.mDeviceStatus = deviceStatus;
                    } else {
                        item.mDeviceStatus = Utils.getDeviceConnectionState(item.getDriveId());
                    }
                    currentSourceDeviceCount++;
                }
                getCurrentAdapter().notifyDataSetChanged();
            }

            // The field is updated before the selection calls below, which read it through
            // selectDevice paths.
            mIsNetworkConnected = isConnected;
            if (!isConnected) {
                // when the network is lost, clear the selection of a remote device
                if (mCurItemPos >= 0 && mCurItemPos < mAdapterFileList.size()
                    && mAdapterFileList.get(mCurItemPos).getCategoryType() != Def.TYPE_LOCAL_DEVICE) {
                    this.setDeviceListSelected(-1);
                }
            } else {
                if (currentSourceDeviceCount == 0) {
                    startQueryLocal();
                } else {
                    this.setDeviceListSelected(mCurItemPos);
                }
            }
        }
    }

    /**
     * Syncs the highlight with the remote data manager's current path. Nothing happens when the
     * path has fewer than two entries, when its device entry is not a remote device, or when the
     * match is already at mCurItemPos; otherwise the match updates mCurItemPos and the list
     * selection.
     */
    public void highlightCurrentDevice() {

        if (mRemoteDataManager == null) {
            Log.e(TAG, "highlight current device, mDataManager error!");
            return;
        }

        ArrayList<FileInfo> fileList = mRemoteDataManager.getDirPathList();
        if (fileList == null || fileList.size() < 2) {
            return;
        }

        // Index 1 of the dir path is taken as the device entry. Only remote devices (device
        // root category) are highlighted, matched by drive id and type.
        FileInfo deviceInfo = fileList.get(1);
        if (deviceInfo == null || deviceInfo.getCategoryType() != Def.TYPE_DEVICE_ROOT) {
            return;
        }

        int size = mAdapterFileList.size();
        FileInfo tmpItem = null;
        for (int i = 0; i < size; i++) {
            tmpItem = mAdapterFileList.get(i);
            if (deviceInfo.mDriveId == tmpItem.mDriveId && !tmpItem.isSeparator()) {
                if (deviceInfo.getType() == tmpItem.getType() && mCurItemPos != i) {
                    mCurItemPos = i;
                    this.setDeviceListSelected(mCurItemPos);
                    return;
                }
            }
        }
    }

    public void clearAdapterList() {

        if (mAdapterFileList != null) {
            mAdapterFileList.clear();
            // setDeviceListSelected(-1) still runs on the emptied list because -1 is below its
            // size of 0.
            this.setDeviceListSelected(-1);
            getCurrentAdapter().notifyDataSetChanged();
            setupUI();
        }
    }

    /**
     * Contents are replaced in place, so both adapters keep the same list. The setup prompt
     * toggles only on a transition: 0 rows becoming 3 hides it, 3 becoming 0 shows it, and 2
     * becoming 4 leaves it alone. Auto-selection runs only at the device root.
     */
    public void updateAdapterList(ArrayList<FileInfo> fileInfo) {

        if (mAdapterFileList != null && fileInfo != null) {
            int adapterSize = mAdapterFileList.size();
            mAdapterFileList.clear();
            mAdapterFileList.addAll(fileInfo);
            if (adapterSize == 0 && mAdapterFileList.size() > 0) {
                setSetupPCVisible(false);
            } else if (adapterSize > 0 && mAdapterFileList.size() == 0){
                setSetupPCVisible(true);
            }
            if(mRemoteDataManager.getCurrentDirType()==Def.TYPE_DEVICE_ROOT)
            {
                selectFirstAvailableDevice();
            }
            setupUI();
            this.highlightCurrentDevice();
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Acts only when the setup group's visibility would change, so repeated calls do not reopen
     * the drawer. Hiding the setup group reveals the settings and help groups; showing it leaves
     * them as they are.
     */
    private void setSetupPCVisible(boolean enable) {

        if (mSetupPcContent==null || mListView == null) {
            return;
        }
        if ((enable==true)&&(mSetupPcContent.getVisibility()!=View.VISIBLE)) {
            setFootViewVisibility(true, mfootViewSetupPc, mSetupPcContent);
            // On phones with the remote content source, showing the setup prompt also opens
            // the drawer.
            if (mFragActivity.getContentSource() == Def.CONTENT_SOURCE_REMOTE && !Sys.isTablet(mFragActivity)) {
                mFragActivity.openDrawer();
            }
        } else if ((enable==false)&&(mSetupPcContent.getVisibility()==View.VISIBLE)){
            setFootViewVisibility(false, mfootViewSetupPc, mSetupPcContent);
            setFootViewVisibility(true, mfootViewSetupPc, mSettingsContent);
            setFootViewVisibility(true, mfootViewSetupPc, mHelpContent);
        }
    }

    /**
     * A hidden footer gets a negative top padding equal to its height so it takes no space: a
     * footer 120 px tall gets top padding -120. Showing it resets the padding to 0. A null footer
     * is ignored.
     */
    private void setFootViewVisibility(boolean visiblilty, View footView, View footViewContent) {

        if (footView != null) {
            if (visiblilty) {
                footView.setPadding(0, 0, 0, 0);
                footView.setVisibility(View.VISIBLE);
                footViewContent.setVisibility(View.VISIBLE);
            } else {
                footView.setPadding(0, footView.getHeight() * -1, 0, 0);
                footView.setVisibility(View.GONE);
                footViewContent.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scans from the end and removes only the last row with this drive id. If the list is then
     * empty, the setup prompt comes back.
     */
    public void deleteDeviceItem(long driveId) {

        if (mAdapterFileList != null) {
            int size = mAdapterFileList.size();
            for (int i = size - 1; i >= 0; i--) {
                if (mAdapterFileList.get(i).mDriveId == driveId) {
                    mAdapterFileList.remove(i);
                    break;
                }
            }

            if (mAdapterFileList.size() == 0) {
                setSetupPCVisible(true);
            }
            setupUI();
            this.highlightCurrentDevice();
            getCurrentAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Counts rows that are neither separators nor local storages, so every non-local row counts.
     */
    public int getRemoteDeviceCount() {

        int count = 0;
        if (mAdapterFileList != null) {
            for (FileInfo item : mAdapterFileList) {
                if (item.isSeparator()) {
                    continue;
                }
                if (item.getCategoryType() != Def.TYPE_LOCAL_DEVICE) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Eject, unmount and mount update the local manager's mount state for the intent path and
     * re-query local storages; scanner-finished only re-queries. A null intent or action is
     * ignored.
     */
    public void onMediaChange(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            String intentPath = null;
            String sdcardPath = null;
            if (action != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    intentPath = uri.getPath();
                }
                File sdcard = Environment.getExternalStorageDirectory();
                if (sdcard != null) {
                    sdcardPath = sdcard.getAbsolutePath();
                }
                Log.i(TAG, "action = " + action + ", intentPath = " + intentPath + ", sdcardPath = " + sdcardPath);
                // On eject or unmount, a selected external device is left by returning to the
                // root and selecting internal storage.
                if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    mLocalDataManager.setDeviceMountState(intentPath, action);
                    startQueryLocal();
                    // The selection is read right after the query starts; the query result arrives
                    // later through the handler.
                    FileInfo selectedDevice = getCurrentSelectDevice();
                    if (selectedDevice != null && selectedDevice.getType() == Def.TYPE_DEVICE_EXTERNAL) {
                        mLocalDataManager.backToRootDir();
                        selectInternalStorage();
                    }
                } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    mLocalDataManager.setDeviceMountState(intentPath, action);
                    startQueryLocal();
                } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    startQueryLocal();
                }
            }
        }
    }
    
    /**
     * pos counts every row, null ones included, so it matches the list index. The first row with
     * this id is opened through the click listener, which still applies its own checks; an unknown
     * id does nothing.
     */
    public void selectRemoteDevice(long deviceId) {

        boolean isFound = false;
        int pos = 0;
        if (mAdapterFileList != null) {
            for (FileInfo item : mAdapterFileList) {
                if (item != null && item.getDriveId() == deviceId) {
                    isFound = true;
                    break;
                }
                pos++;
            }
        }

        if (isFound) {
            mListOnItemClickListener.onItemClick(null, null, pos, 0);
        }
    }
    
    /**
     * Picks a row other than the one for currentDriveId and opens it through the click listener.
     * If no usable row exists, only an error is logged.
     */
    public void selectOtherDevice(long currentDriveId) {

        if (mAdapterFileList != null && mAdapterFileList.size() > 0) {
            int localDevicePos = -1;
            int remoteDevicePos = -1;
            int size = mAdapterFileList.size();
            for (int i = 0; i < size; i++) {
                FileInfo file = mAdapterFileList.get(i);
                // Separators and rows with status 1 are skipped. The first remote device that is
                // not the current one and not a syncbox wins. A local storage is used only when no
                // such remote device exists.
                if (file.isSeparator() || file.mDeviceStatus == 1) {
                    continue;
                }
                if (file.getCategoryType() == Def.TYPE_DEVICE_ROOT) {
                    if (file.mDriveId != currentDriveId && file.getType() != Def.TYPE_DEVICE_SYNCBOX && remoteDevicePos == -1) {
                        remoteDevicePos = i;
                        break;
                    }
                } else if (file.getCategoryType() == Def.TYPE_LOCAL_DEVICE) {
                    if (localDevicePos == -1) {
                        localDevicePos = i;
                    }
                }
            }
            L.v(TAG, "localDevicePos:" + localDevicePos + ", remoteDevicePos:" + remoteDevicePos);

            int pos;
            if (remoteDevicePos == -1) {
                if (localDevicePos == -1) {
                    L.e(TAG, "Error, Do not select any device ..");
                    return;
                } else {
                    pos = localDevicePos;
                }
            } else {
                pos = remoteDevicePos;
            }
            mListOnItemClickListener.onItemClick(null, null, pos, 0);
        }
    }
    
    /**
     * Positions at or past the end are ignored. A valid position stores its row in mSelectedItem,
     * and -1 clears it. Only list mode pushes the position to the adapter and redraws the visible
     * rows; in other modes only mSelectedItem changes.
     */
    private void setDeviceListSelected(int pos) {

        if (pos >= mAdapterFileList.size() || mFragActivity == null) {
            return;
        } else if (pos >= 0) {
            mSelectedItem = mAdapterFileList.get(pos);
        } else {
            mSelectedItem = null;
        }

        switch (mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                if (mListLayoutAdapter != null && mListView != null) {
                    mListLayoutAdapter.setSelectedPos(pos);
                    mListView.invalidateViews();
                }
                return;
            default:
                return;
        }
    }
    
    /**
     * Selected uses the pressed colour, pressed icon and white text. Unselected restores the
     * selector drawable, selector icon and colour state list, so touch feedback works again.
     */
    private void setRecentDocsSelected(boolean selected) {

        Resources resource = mFragActivity.getResources();
        mRecentDocs.setBackgroundResource(
            selected ? R.color.list_press : R.drawable.sel_list_item_backgroud_rf);
        mRecentDocsIcon.setImageResource(selected ? R.drawable.ic_source_recent_docs_p
                : R.drawable.sel_source_recent_docs);
        if (selected) {
            mRecentDocsText.setTextColor(resource.getColor(android.R.color.white));
        } else {
            mRecentDocsText.setTextColor(resource.getColorStateList(R.color.sel_list_item_title));
        }
    }
    
    private void queryDeviceDataset(int pos) {

        // Only browsable rows are opened. Local storages and remote devices go to
        // different callbacks.
        if (pos < mAdapterFileList.size()) {
            FileInfo item = mAdapterFileList.get(pos);
            if (item != null && item.isBrowserable()) {
                if (item.getCategoryType() == Def.TYPE_LOCAL_DEVICE) {
                    mDeviceListActionListener.onLocalDeviceSelected(item);
                } else {
                    mDeviceListActionListener.onDeviceSelected(item);
                }
                // Only openings started by the user are saved as the default device; automatic
                // ones leave the saved choice alone. selectFirstAvailableDevice reads it back and
                // matches it by hashCode.
                if (mAutoSelectFirst==false)
                {
                    mSharedPreferences.edit()
                            .putString("PREFERENCE_DEFAULT_DEVICE", Utils.serialize(item))
                            .commit();
                }
            }
        }
    }
    
    /**
     * Shared by the list, the grid and every selection made in code, which passes null for parent
     * and view.
     */
    private class ListOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            // Rejects out-of-range positions, so callers may pass a missing or stale index safely
            // without further checks.
            if (pos < 0 || pos >= mAdapterFileList.size() || mFragActivity == null) {
                return;
            }

            setRecentDocsSelected(false);

            FileInfo item = mAdapterFileList.get(pos);
            if (item != null) {
                // Local storages and syncbox rows whose status is not 1 open at once. Any other
                // row opens only when checkIOAC, which is also handed the row position and
                // mHandler, returns 2.
                if (item.getCategoryType() == Def.TYPE_LOCAL_DEVICE
                    || (item.getType() == Def.TYPE_DEVICE_SYNCBOX && item.mDeviceStatus != 1)
                    || mFragActivity.checkIOAC(item, 4, pos, null, mHandler) == 2) {
                    mFragActivity.leaveSearchResult(false);
                    queryDeviceDataset(pos);
                    // mCurItemPos changes only when a row actually opens.
                    mCurItemPos = pos;
                    RemoteFilesDeviceFrag.this.setDeviceListSelected(mCurItemPos);
                }
                // The auto-selection flag is cleared after every in-range non-null click, whether
                // or not the row opened, so it covers exactly one click.
                mAutoSelectFirst = false;
            }

        }
    }

    /**
     * Moves local query results onto mHandler. resultCode goes into arg1 and is not read by the
     * handler; download callbacks are ignored.
     */
    private class QueryLocalDataListener implements DataListener {

        @Override
        public void onDownloadProgressUpdate(FileInfo file, long totalWritten) {

            // do nothing..
        }

        @Override
        public void onQueryComplete(ArrayList<FileInfo> fileList, int resultCode) {

            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_LOCAL_COMPLETE, resultCode, 0, fileList));
        }

        @Override
        public void onDownloadComplete(ArrayList<FileInfo> fileList, int resultCode) {
            
        }
    }

    /**
     * Moves remote query results onto mHandler the same way, as MESSAGE_QUERY_COMPLETE; download
     * callbacks are ignored.
     */
    private class QueryDataListener implements DataListener {
        
        @Override
        public void onDownloadProgressUpdate(FileInfo file, long totalWritten) {

            // do nothing..
        }
        
        @Override
        public void onQueryComplete(ArrayList<FileInfo> fileList, int resultCode) {

            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_QUERY_COMPLETE, resultCode, 0, fileList));
        }

        @Override
        public void onDownloadComplete(ArrayList<FileInfo> fileList, int resultCode) {
            
        }
    }
    
    /**
     * Fits as many columns as whole item-plus-spacing cells allow and spreads the leftover width.
     * Example: width 1000, spacing 20 and size 180 give 1000 / 200 = 5 columns, each 1000 / 5 - 20
     * = 180 wide. The division is already integer, so Math.floor changes nothing. Zero columns,
     * such as before the grid has a width, leaves the grid unchanged.
     */
    private void setGridViewItemSize() {

        int itemSize = mGridViewDeviceSize;
        int itemNumColumns = (int) Math.floor(mGridView.getWidth() / (mGridViewItemSpacing + itemSize));
        if (itemNumColumns > 0) {
            int columnWidth = (mGridView.getWidth() / itemNumColumns) - mGridViewItemSpacing;
            mGridView.setColumnWidth(columnWidth);
            mGridView.setNumColumns(itemNumColumns);
        }
    }

    /**
     * Read and cleared by the next remote merge that rebuilds the device rows.
     */
    public void setIsReopenDevicesFrag(boolean isReopenDevicesFrag) {
        if(mIsReopenDevicesFrag != isReopenDevicesFrag) {
            mIsReopenDevicesFrag = isReopenDevicesFrag;
        }
    }
    
    /**
     * INVISIBLE rather than GONE keeps the hidden view's layout space. Nothing changes until a
     * remote manager is set, and any other adapter type leaves visibility alone.
     */
    private void setupUI() {

        if (mRemoteDataManager == null) {
            return;
        }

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
    }

    /**
     * Any adapter type other than ADAPTER_LAYOUT_TYPE_GRID falls back to the list adapter.
     */
    private RemoteFilesListAdapter getCurrentAdapter() {

        RemoteFilesListAdapter currentAdapter = mListLayoutAdapter;
        switch (mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                currentAdapter = mListLayoutAdapter;
                break;
            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                currentAdapter = mGridLayoutAdapter;
                break;
            default:
                break;
        }
        return currentAdapter;
    }
    
    /**
     * Reads the selection from whichever adapter is current, so in grid mode it reflects the grid
     * adapter's state.
     */
    public FileInfo getCurrentSelectDevice() {

        return getCurrentAdapter().getSelectedItem();
    }

    /**
     * Adds the list-mode separators: the libraries separator at index 0 first, so the later drive
     * scan runs over the list that already includes it.
     */
    private void insertSeparator() {

        if (mAdapterFileList == null) {
            return;
        }

        // The libraries separator goes to the top only when the current dir is not the device root.
        FileInfo item = null;
        if (mRemoteDataManager.getCurrentDirType() != Def.TYPE_DEVICE_ROOT) {
            item = new FileInfo(mFragActivity.getString(R.string.separator_libraries), null, 0L, 0L, Def.TYPE_LIBRARY_ROOT);
        }
        // Only insert separators when the list does not start with a remote item.
        if (mAdapterFileList.size() <= 0 || mAdapterFileList.get(0).getCategoryType() != Def.TYPE_DEVICE_ROOT) {
            if (item != null) {
                mAdapterFileList.add(0, item);
            }
            if (mRemoteDataManager.getCurrentDirCategoryType() == Def.TYPE_DEVICE_ROOT) {
                FileInfo drivesSeparator = new FileInfo(mFragActivity.getString(R.string.separator_drives), null, 0L, 0L, Def.TYPE_DRIVE_ROOT);
                int size = mAdapterFileList.size();
                int i;
                // The drives separator goes before the first drive row, or at the end
                // if there is none.
                for (i = 0; i < size; i++) {
                    if (mAdapterFileList.get(i).getCategoryType() == Def.TYPE_DRIVE_ROOT) {
                        break;
                    }
                }
                mAdapterFileList.add(i, drivesSeparator);
            }
        }
    }
    
    /**
     * Walks backwards so removing a row never shifts an index that is still to be visited.
     */
    private void removeSeparator() {

        if (mAdapterFileList == null || mAdapterFileList.size() <= 0) {
            return;
        }

        int size = mAdapterFileList.size();
        FileInfo item = null;
        for (int i = size - 1; i >= 0; i--) {
            item = mAdapterFileList.get(i);
            if (item.isSeparator()) {
                mAdapterFileList.remove(i);
            }
        }
    }
    
    /**
     * Separators exist only in list mode; switching to grid strips them, and switching back
     * inserts them again.
     */
    private void checkSeparator() {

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
    
    /**
     * Chooses a row in this order: the activity's upload-target drive id, then the saved default
     * device matched by hashCode, then the first remote row with status 2 or 3, then the first
     * such local row, and finally row 1. Example: [title, internal status 2, separator, devA
     * status 1, devB status 3] gives localPos 1 and remotePos 4, so devB opens.
     */
    private void selectFirstAvailableDevice() {

        if (mAdapterFileList == null) {
            return;
        }
        if (mAdapterFileList.size() == 0) {
            return;
        }
        // Auto-selection runs only at the device-list level (the device root) or in
        // sign-in-later mode, so it never pulls the user out of a folder.
        if (!((mRemoteDataManager.getCurrentDirType()==Def.TYPE_DEVICE_ROOT) || Sys.isSignInLater(mFragActivity))){
            return;
        }
        
        AdapterView<?> tmpList = null;
        switch (mAdapterType) {
            case Def.ADAPTER_LAYOUT_TYPE_LIST:
                tmpList = mListView;
                break;
            case Def.ADAPTER_LAYOUT_TYPE_GRID:
                tmpList = mGridView;
                break;
            default:
                break;
        }

        int size = mAdapterFileList.size();
        int i;
        FileInfo device;
        int pos = -1;

        long selectUploadDeviceId = mFragActivity.getSelectUploadDeviceId();
        // An upload-target id that is not in the list leaves pos at -1, so the status scan below
        // still runs.
        if (selectUploadDeviceId != -1L) {
            // select the device chosen as upload target
            for (i = 0; i < size; i++) {
                device = mAdapterFileList.get(i);
                if (selectUploadDeviceId == device.mDriveId) {
                    pos = i;
                    break;
                }
            }
            // Cleared even when no row matched, so the upload target is tried once only.
            mFragActivity.setSelectUploadDeviceId(-1L);
        } else {

            // An empty string means no default device has been saved yet.
            String serializedDevice = mSharedPreferences.getString("PREFERENCE_DEFAULT_DEVICE", "");
            if (!serializedDevice.equals("")) {
                FileInfo defaultDevice = (FileInfo) Utils.deserialize(serializedDevice);
                for (i = 0; i < size; i++) {
                    device = mAdapterFileList.get(i);
                    // Separator rows never match the saved device.
                    if (device.hashCode() == defaultDevice.hashCode() && !device.isSeparator()) {
                        pos = i;
                        break;
                    }
                }
            }
        }

        if (pos == -1) {
            int localPos = -1;
            int remotePos = -1;
            // The scan stops only at the first remote match; a local match just records its index
            // and continues, so a later remote row still wins.
            for (i = 0; i < size; i++) {
                device = mAdapterFileList.get(i);
                if (device != null && !device.isSeparator() && (device.mDeviceStatus == 2 || device.mDeviceStatus == 3)) {
                    if (device.getCategoryType() == Def.TYPE_LOCAL_DEVICE) {
                        if (localPos == -1) {
                            localPos = i;
                        }
                    } else {
                        if (remotePos == -1) {
                            remotePos = i;
                            break;
                        }
                    }
                }
            }
            if (remotePos == -1) {
                pos = localPos;
            } else {
                pos = remotePos;
            }
            if (pos == -1) {
                // fall back to the first item after the title separator
                pos = 1;
            }
        }
        // Marks the click as automatic so queryDeviceDataset does not overwrite the saved default;
        // the listener clears the flag again.
        mAutoSelectFirst = true;
        mListOnItemClickListener.onItemClick(tmpList, tmpList.getChildAt(0), pos, 0);
    }

    /**
     * The given id text is shown only when signed in with a non-null id; otherwise the sign-in
     * label is shown.
     */
    public void setDrawerAccountBtn(boolean signedIn, String acerId) {

        TextView textView = (TextView) mRootView.findViewById(R.id.account_btn_text);
        if (textView != null) {
            if (signedIn && acerId != null) {
                textView.setText(acerId);
            } else {
                textView.setText(R.string.dialog_signin_ok);
            }
        }
    }
    
    /**
     * If no internal tablet or phone row is found, position 0 is opened.
     */
    private void selectInternalStorage() {

        // Walks the current adapter's items; the index found is passed to the click listener,
        // which reads mAdapterFileList at that index.
        RemoteFilesListAdapter currentAdapter = getCurrentAdapter();
        FileInfo item = null;
        int pos = 0;
        int size = currentAdapter.getCount();
        for (int i = 0; i < size; i++) {
            item = (FileInfo) currentAdapter.getItem(i);
            if (item != null && (item.getType() == Def.TYPE_INTERNAL_TABLET ||item.getType() == Def.TYPE_INTERNAL_PHONE)) {
                pos = i;
                break;
            }
        }
        mListOnItemClickListener.onItemClick(null, null, pos, 0);
    }
    
    /**
     * Callbacks the host activity must implement. Remote and local rows are reported separately
     * when opened. Query completion carries the remote device count, which is 0 when there are
     * none or in sign-in-later mode. Removal and status updates carry the drive id.
     */
    public interface OnDeviceListActionListener {

        void onDeviceSelected(FileInfo fileInfo);
        
        void onRemoteDeviceQueryComplete(int count);
        
        void onCurrentDeviceRemoved(long driveId);
        
        void onDeviceUpdateStatus(long driveId);
        
        void onLocalDeviceSelected(FileInfo fileInfo);
    }

}
