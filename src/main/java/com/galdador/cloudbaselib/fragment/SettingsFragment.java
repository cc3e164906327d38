/*
 * Builds and runs a settings list screen hosted by SettingsDashboardActivity. onCreateView reads
 * the app type, account and device id, and fills mAuthList with AuthorityItem rows through one of
 * two builder methods. SyncItemAdapter draws those rows, and the click listener toggles values,
 * opens other screens or starts work. Worker threads and broadcast receivers change the shared
 * AuthorityItem objects, then post to mHandler or invalidate the ListView so the rows redraw.
 * Receivers are registered in onStart and dropped in onStop. Changing the download location runs a
 * worker that rewrites stored paths, saves the new location and asks for the files to be moved.
 */
package com.galdador.cloudbaselib.fragment;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.swupdate.UpdateChecker;
import com.galdador.cloudbaselib.ui.MovingFilesDialog;
import com.galdador.cloudbaselib.ui.PowerModeNoSyncDialog;
import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.PicStreamConfig;
import com.galdador.cloudbaselib.utility.SyncSettingsCache;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The host must be SettingsDashboardActivity: onCreateView and the click listener cast
 * getActivity() to it, so any other host throws ClassCastException.
 */
public class SettingsFragment extends Fragment {
    private final String TAG = "SettingsFragment";
    /**
     * Setting ids stored in AuthorityItem.settingId. The click listener switches on them. When a
     * signed-out user picks a setting that needs sign-in, the id is handed back through setResult
     * before the activity finishes, so the caller sees these values too.
     */
    public static final int SETTING_ACCOUNT = 1;
    public static final int SETTING_CONNECT_DEVICE = 2;
    public static final int SETTING_CHECK_UPDATE = 3;
    public static final int SETTING_CLEARCACHE = 4;
    public static final int SETTING_VERSION = 5;
    public static final int SETTING_CONTACT_US = 6;
    public static final int SETTING_MOBILE_SYNC = 7;
    public static final int SETTING_DOCS_SYNC = 8;
    public static final int SETTING_CHANGE_DOWNLOAD_LOCATION = 9;
    public static final int SETTING_HELP = 10;
    public static final int SETTING_PASSCODE_LOCK = 11;

    private Activity            mAttachedActivity           = null;
    private SharedPreferences   mSharedPreferences          = null;
    /**
     * mAccount is the first entry of mAccountList, and mHasAccount is true only when that entry is
     * non-null. isSynced uses mAccount, so it is reached only for rows that are created when
     * mHasAccount holds.
     */
    private Account             mAccount                    = null;
    private Account[]           mAccountList                = null;
    private ListView            mListView                   = null;
    private Button              mButtonDone                 = null;
    private SyncItemAdapter     mAdapter                    = null;
    private Dialog              mProgressDialog             = null;
    /**
     * Read from the host. In dual-panel mode the account row and the help row are left out of the
     * list.
     */
    private boolean             mUsingDualPanel             = false;
    /**
     * App type from Sys.getAppType. The values 0 to 4 decide which rows exist and which cache,
     * size and move routines run. getAppTitle maps them to the music, video, photo, remote files
     * and docs title strings.
     */
    private int                 mAppType;
    private boolean             mHasAccount                 = false;
    private boolean             mEnablePicStreamOption;
    private boolean             mEnableClearCache           = false;
    private boolean             mEnableDocsSyncOption       = false;

    /**
     * Device id read from global preferences, where -1 means none is stored. With -1 the SD-card
     * row is left out. Otherwise the id selects the media table that checkHasFilesToMove and
     * updateItemPath query.
     */
    private long                mPsnId                      = -1L;

    private PowerModeNoSyncDialog       mNoSyncDialog               = null;
    private PicStreamServiceReceiver             mReceiver                   = null;
    private MountPointChangingReceiver  mMountPointChangingReceiver = null;
    private CloudServiceReceiver        mCloudServiceReceiver       = null;

    /**
     * Folder list supplied by the host activity and passed to the photo cache size and clear
     * routines.
     */
    private ArrayList<String>   mCacheFolerList;

    /**
     * Rows shown by SyncItemAdapter, in insertion order. Items are shared, mutable objects:
     * workers and receivers change their fields, then ask for a redraw. Lookups such as
     * getStoreFilesOnSdItem return the same instance that the adapter draws.
     */
    private ArrayList<AuthorityItem> mAuthList;

    /**
     * Kept so that clearCache can skip starting a second clear while one is still alive;
     * mUpdateDocsTask plays the same role for the docs reset.
     */
    private Thread mClearCacheTask = null;
    private Thread mUpdateDocsTask = null;
    private UpdateChecker mUpdateChecker = null;

    /**
     * what codes handled by mHandler. Background threads send these so that list and dialog work
     * runs on the handler's thread.
     */
    private final int MESSAGE_CLEARCACHE_COMPLETE = 1;
    private final int MESSAGE_INVALIDATE_LISTVIEW = 2;
    private final int MESSAGE_HIDE_PROGRESS_DIALOG = 3;
    private final int MESSAGE_SHOW_MIGRATE_FILE_DIALOG = 4;

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The steps run in a fixed order. The fields read from the host and the account list feed
        // the builders, createNewList must run before any builder adds to mAuthList, and setupUI
        // binds the adapter only after the list is filled.
        View ContainerView = inflater.inflate(R.layout.settings_fragment, container, false);

        mAttachedActivity = getActivity();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAttachedActivity.getApplicationContext());
        mUsingDualPanel = ((SettingsDashboardActivity) mAttachedActivity).isUsingDualPanel();
        mCacheFolerList = ((SettingsDashboardActivity) mAttachedActivity).getCacheFolerList();
        mAppType = Sys.getAppType(mAttachedActivity.getPackageName());
        // Only type 2 gets the camera-roll row and its receiver. Clear cache exists for types 0,
        // 2, 3 and 4, so type 1 never gets that row.
        mEnablePicStreamOption = (2 == mAppType);
        mEnableClearCache = (3 == mAppType)
                || (2 == mAppType)
                || (4 == mAppType)
                || (mAppType == 0);
        if (4 == mAppType)
            mEnableDocsSyncOption = true;
        mAccountList = Sys.getAcerCloudAccounts(mAttachedActivity);

        // With no account the account row's summary asks the user to sign in, and rows that need
        // an account are left out.
        if (null != mAccountList && mAccountList.length > 0) {
            mAccount = mAccountList[0];
            mHasAccount = (null == mAccount) ? false : true;
        }
        mPsnId = GlobalPreferencesManager.getLong(getActivity(), "cloud_pc_device_id", -1L);

        createNewList();
        prepareAuthorityList();
        // Type 2 uses its own builder. The two builders differ in which types make the
        // mobile-network row checkable and in how the cache size is measured.
        if( 2 == mAppType )
            prepareSettingsListForPhoto3();
        else
            prepareSettingsList();
        setupUI(ContainerView);
        return ContainerView;
    }

    @Override
    public void onResume() {
        // Both states can change while another screen is in front, for example the passcode screen
        // started from this list, so they are re-read each time the fragment resumes.
        super.onResume();
        checkStoreFilesOnSdItemEnabled(null);
        checkIsPasscodeLockEnabled();
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean isPhotoApp = Sys.isPhotoApp(getActivity());
        // The null check keeps a repeated onStart from registering twice. The condition matches
        // the one under which prepareAuthorityList adds the camera-roll row.
        if( (null==mReceiver) && mEnablePicStreamOption && mHasAccount) {
            mReceiver = new SettingsFragment.PicStreamServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.ccd.broadcast.RESULT_FAILED");
            filter.addAction("com.galdador.ccd.broadcast.RESULT_RUNNING");
            filter.addAction("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL");
            filter.addAction("com.galdador.ccd.broadcast.STATE_IDLE");
            filter.addAction("com.galdador.ccd.broadcast.STATE_RUNNING");
            filter.addAction("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED");
            // Only the photo app listens for the perform-sync-done action. On that action the
            // receiver re-runs isPicStreamChecked.
            if( isPhotoApp )
                filter.addAction("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE");
            mAttachedActivity.registerReceiver(mReceiver, filter);
        }
        registerMountPointChangingReceiver();
        registerCloudServiceReceiver();

        if( isPhotoApp ) {
            // Asks the control service for its current status. The answer comes back as one of the
            // broadcasts registered above.
            Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
            intent.setPackage(mAttachedActivity.getPackageName());
            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamConfig.ACTION_GET_STATUS);
            mAttachedActivity.startService( intent );
        }

        // Re-evaluates the camera-roll row against the current sync flag and cached switch, since
        // either may have changed while the fragment was stopped.
        AuthorityItem item = getPicStreamAuthItem();
        if( null != item ) {
            isPicStreamChecked(item);
            mListView.invalidateViews();
        }

        checkIsUseMobileNetworkEnabled();
    }

    @Override
    public void onStop() {
        unregisterMountPointChangingReceiver();
        unregisterCloudServiceReceiver();

        // Mirrors the onStart condition. mEnablePicStreamOption does not change after
        // onCreateView, so a receiver that was registered is also removed.
        if( (null!=mReceiver) && mEnablePicStreamOption ) {
            mAttachedActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // checkUpdate creates the update checker lazily, so it is null unless an update check ran.
        if (mUpdateChecker != null) {
            mUpdateChecker.uninitUpdateChecker();
        }
    }

    /**
     * Starts mAuthList as an empty list. An existing list is cleared first, which also empties it
     * for anyone still holding a reference to it.
     */
    private void createNewList() {
        if (null != mAuthList) {
            mAuthList.clear();
        }
        mAuthList = new ArrayList<AuthorityItem>();
    }

    /**
     * Adds the rows that lead the list: the account row (single panel only), the connect-device
     * row, and for type 2 with an account the camera-roll row. The camera-roll row is found later
     * by its label, so that label must stay equal to R.string.setting_auto_archive.
     */
    private void prepareAuthorityList() {
        if( !mUsingDualPanel ) {
            // Set up the sync authority item for login
            AuthorityItem item = new AuthorityItem();
            item.settingId = SETTING_ACCOUNT;
            item.type = AuthorityItem.TYPE_SETTING;
            item.label = getString(R.string.acer_account);
            item.summary = mHasAccount ?
                    mAccount.name :
                    getString(R.string.acer_cloud_login);
            item.showMoreIcon = true;

            mAuthList.add(item);
        }

        // Set up the sync authority item for connect device
        AuthorityItem item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_CONNECT_DEVICE;
        item.label = getString(R.string.settings_connect_devices);
        item.summary = getString(R.string.settings_connect_devices);
        item.canCheck = false;
        item.showMoreIcon = false;

        mAuthList.add(item);

        if (mEnablePicStreamOption && mHasAccount) {
            item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_AUTH;
            final String picStreamAuth = "com.galdador.android.camerarollstream";
            item.label = getString(R.string.setting_auto_archive);
            item.auth = picStreamAuth;
            item.waiting = false;
            item.summary = getString(R.string.pref_sync_picstream_summary);
            item.showMoreIcon = false;
            // Sets checked and possibly waiting before the row is added, so the first draw already
            // shows the sync state.
            isPicStreamChecked(item);

            mAuthList.add(item);
        }
    }

    /**
     * Decides the camera-roll row state from three inputs. If automatic sync is on for the
     * authority but no switch value is cached, the row is marked waiting and the service is asked
     * for the subscription, and RESULT_SUBSCRIBED later sets checked and clears waiting. Otherwise
     * the row is checked only when sync is on and the switch is true. For example, synced true,
     * key present and switch false leave it unchecked and not waiting.
     */
    private void isPicStreamChecked(AuthorityItem item) {
        item.checked = false;
        boolean synced = isSynced(item.auth);
        boolean hasPicStreamKey = SyncSettingsCache.hasCameraRollSwitchKey(mAttachedActivity);
        boolean subscribed = SyncSettingsCache.getCameraRollSwitch(mAttachedActivity);
        Log.i(TAG, "synced = " + synced + " , hasPicStreamKey = " + hasPicStreamKey + " , subscribed = " + subscribed);
        if( synced && !hasPicStreamKey ) {
            item.waiting = true;
            Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
            intent.setPackage(mAttachedActivity.getPackageName());
            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamConfig.ACTION_GET_SUBSCRIBED);
            mAttachedActivity.startService( intent );
        }
        else if( synced && subscribed )
            item.checked = true;
    }

    /**
     * Re-evaluates whether the "store files on SD card" item is enabled and checked.
     * @param ejectedPath - the mount point which is going to be ejected, or null
     *                    when a normal mount event arrives.
     */
    public void checkStoreFilesOnSdItemEnabled(String ejectedPath) {
        // Returns at once when the SD-card row is not in the list. That happens without an account
        // or device id, or for types that fail Sys.isMVP.
        final AuthorityItem item = getStoreFilesOnSdItem();
        if (item == null) return;
        // The storage lookups run on a new thread. The result is written into the shared item, and
        // the redraw is posted to mHandler so the list is only touched on the handler's thread.
        new Thread() {
            @Override
            public void run() {
                String extPath = Sys.getExternalStorageDirectory(getActivity());
                L.i(TAG, "checkStoreFilesOnSdItemEnabled: extPath = " + extPath + ", ejectedPath: " + ejectedPath);
                // The row is enabled when an external path exists and, during an eject, differs
                // from the ejected mount. Example: extPath /storage/sd with ejectedPath
                // /storage/sd gives enabled false and checked false, while ejectedPath null gives
                // enabled true.
                item.enabled = extPath == null ? false : (ejectedPath == null ? true : !extPath.equals(ejectedPath));
                if (item.enabled) {
                    String savedLocation = Sys.getDownloadStorageLocation(getActivity());
                    L.i(TAG, "savedLocation: " + savedLocation + ", extPath: " + extPath);
                    // Checked means the saved download location starts with the external path.
                    // Example: a saved location of /storage/sd/x under extPath /storage/sd gives
                    // index 0, so checked is true.
                    item.checked = savedLocation.indexOf(extPath) == 0;
                } else {
                    item.checked = false;
                }
                if (mHandler != null)
                    mHandler.sendEmptyMessage(MESSAGE_INVALIDATE_LISTVIEW);
            }
        }.start();

    }
    /**
     * Writes a default of false when no value is stored, so this read and later reads all see a
     * stored value.
     */
    private void isMobileNetworkChecked( AuthorityItem item ) {
        if(!Sys.hasMobileNetworkSyncing(mAttachedActivity))
            Sys.setMobileNetworkSyncing(mAttachedActivity, false);
        item.checked = Sys.getMobileNetworkSyncing(mAttachedActivity);
    }

    /**
     * Adds the remaining rows for every type other than 2, each guarded by type, account or device
     * conditions, and always ends with contact, software update and version. The mobile-network
     * row needs READ_PHONE_STATE, an account and a non-null device id. Its checked state is not
     * set here but by checkIsUseMobileNetworkEnabled from onStart.
     */
    private void prepareSettingsList() {
        TelephonyManager tm = null;
        if(ContextCompat.checkSelfPermission(mAttachedActivity, Manifest.permission
                .READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) mAttachedActivity.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (mHasAccount && tm != null && tm.getDeviceId() != null ) {

            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.label = getString(R.string.pref_use_mobile_network);
            item.settingId = SETTING_MOBILE_SYNC;
            item.summary = getString(R.string.pref_use_mobile_network_summery);
            item.showMoreIcon = false;

            // Makes the row checkable for types 0 to 4. For other types it is a plain row, and a
            // click opens an external general settings screen instead.
            if(mAppType == 3 || mAppType == 2
                    || mAppType == 4 || mAppType == 1
                    || mAppType == 0) {
                item.canCheck = true;
            }
            mAuthList.add(item);
        }
        if( 3 == mAppType ) {
            // add Pass Code Lock setting for Remote Files
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_PASSCODE_LOCK;
            item.label = getString(R.string.settings_passcode_use_passcode);
            item.summary = getString(R.string.settings_passcode_use_passcode_summary);
            item.canCheck = true;
            // Initial state comes from Sys. onResume re-reads it through
            // checkIsPasscodeLockEnabled.
            item.checked = Sys.isPasscodeLockEnable(mAttachedActivity);
            item.showMoreIcon = false;
            mAuthList.add(item);
        }
        if (mEnableDocsSyncOption) {
            // add syn-back setting for Docs
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_AUTH;
            item.settingId = SETTING_DOCS_SYNC;
            item.auth = "com.docSaveNGo";
            // The docs sync-back flag defaults to true when it was never saved. The click listener
            // toggles and commits the same key.
            item.checked = mSharedPreferences.getBoolean("preference_sync_docs_edit", true);
            item.waiting = false;
            item.label = getString(R.string.settings_sync_back, getString(Sys.getAppTitleResId(mAppType)));
            item.summary = getString(R.string.settings_sync_back_description);
            item.showMoreIcon = false;
            mAuthList.add(item);
        }

        // The SD-card row needs a device id because the move logic queries that device's media
        // table. Its enabled and checked state are filled in later, asynchronously, by
        // checkStoreFilesOnSdItemEnabled from onResume.
        if(Sys.isMVP(mAppType) && mHasAccount && mPsnId != -1L ) {
            // Set up for "store file on sd card"
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_CHANGE_DOWNLOAD_LOCATION;
            item.label = getString(R.string.pref_store_file_on_sd);
            item.summary = getString(R.string.pref_store_file_on_sd_summary);
            item.canCheck = true;
            item.showMoreIcon = false;

            mAuthList.add(item);
        }

        if (mEnableClearCache && mHasAccount) {
            // clear cache
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_CLEARCACHE;
            item.label = getString(R.string.pref_clear_cache);
            long curSize = 0;
            // Type 0 measures with Sys.getCacheSize and the other types with the remote-files
            // size. The size is formatted into the summary once here and refreshed after a clear.
            if(mAppType == 0) {
                curSize = Sys.getCacheSize(mAttachedActivity);
            } else {
                curSize = Sys.getRemoteFilesCacheSize(mAttachedActivity);
            }
            item.summary = getString(R.string.pref_clear_cache_summary, Sys.getSizeString(mAttachedActivity, curSize));

            mAuthList.add(item);
        }

        if( !mUsingDualPanel && 4 == mAppType ) {
            // Set up the sync authority item for help
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_HELP;
            item.label = getString(R.string.settings_category_help);
            item.summary = getString(R.string.settings_category_help_summary, getString(Sys.getAppTitleResId(mAppType)));
            item.showMoreIcon = true;

            mAuthList.add(item);
        }

        // Set up the sync authority item for contact us
        AuthorityItem item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_CONTACT_US;
        item.label = getString(R.string.contact_us);

        mAuthList.add(item);

        // Set up the sync authority item for checking update
        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_CHECK_UPDATE;
        item.label = getString(R.string.pref_software_update);
        item.summary = getString(R.string.pref_software_update_summary);
        item.showMoreIcon = true;
        item.showMoreIcon = false;

        mAuthList.add(item);

        // Set up the sync authority item for version
        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_VERSION;
        item.label = getString(R.string.app_version);
        item.summary = Sys.getVersionName(mAttachedActivity);
        item.showMoreIcon = false;

        mAuthList.add(item);

    }


    /**
     * Row builder used for type 2. Compared with prepareSettingsList, the mobile-network row is
     * checkable for types 2 and 3 and gets its checked value at once, and the clear-cache row does
     * not require an account. Type 2 measures its cache over mCacheFolerList.
     */
    private void prepareSettingsListForPhoto3()
    {
        TelephonyManager tm = null;
        if(ContextCompat.checkSelfPermission(mAttachedActivity, Manifest.permission
                .READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) mAttachedActivity.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (mHasAccount && tm != null && tm.getDeviceId() != null ) {

            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.label = getString(R.string.pref_use_mobile_network);
            item.settingId = SETTING_MOBILE_SYNC;
            item.summary = getString(R.string.pref_use_mobile_network_summery);
            item.showMoreIcon = false;

            if(mAppType == 3
                    || mAppType == 2
                    ) {
                item.canCheck = true;
                isMobileNetworkChecked(item);
            }
            mAuthList.add(item);
        }
        if( 3 == mAppType ) {
            // add Pass Code Lock setting for Remote Files
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_PASSCODE_LOCK;
            item.label = getString(R.string.settings_passcode_use_passcode);
            item.summary = getString(R.string.settings_passcode_use_passcode_summary);
            item.canCheck = true;
            item.checked = Sys.isPasscodeLockEnable(mAttachedActivity);
            item.showMoreIcon = false;
            mAuthList.add(item);
        }
        if (mEnableDocsSyncOption) {
            // add syn-back setting for Docs
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_AUTH;
            item.settingId = SETTING_DOCS_SYNC;
            item.auth = "com.docSaveNGo";
            item.checked = mSharedPreferences.getBoolean("preference_sync_docs_edit", true);
            item.waiting = false;
            item.label = getString(R.string.settings_sync_back, getString(Sys.getAppTitleResId(mAppType)));
            item.summary = getString(R.string.settings_sync_back_description);
            item.showMoreIcon = false;
            mAuthList.add(item);
        }

        if(Sys.isMVP(mAppType) && mHasAccount && mPsnId != -1L ) {
            // Set up for "store file on sd card"
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_CHANGE_DOWNLOAD_LOCATION;
            item.label = getString(R.string.pref_store_file_on_sd);
            item.summary = getString(R.string.pref_store_file_on_sd_summary);
            item.canCheck = true;
            item.showMoreIcon = false;

            mAuthList.add(item);
        }
        if (mEnableClearCache) {
            // clear cache
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_CLEARCACHE;
            item.label = getString(R.string.pref_clear_cache);
            long curSize = 0;
            if(mAppType == 2) {
                curSize = Sys.getPhotoCacheSize(mAttachedActivity, mCacheFolerList);
            } else {
                curSize = Sys.getRemoteFilesCacheSize(mAttachedActivity);
            }
            item.summary = getString(R.string.pref_clear_cache_summary, Sys.getSizeString(mAttachedActivity, curSize));

            mAuthList.add(item);
        }


        if( !mUsingDualPanel && 2 != mAppType) {
            // Set up the sync authority item for help
            AuthorityItem item = new AuthorityItem();
            item.type = AuthorityItem.TYPE_SETTING;
            item.settingId = SETTING_HELP;
            item.label = getString(R.string.settings_category_help);
            item.summary = getString(R.string.settings_category_help_summary,
                    getString(Sys.getAppTitleResId(mAppType)));
            item.showMoreIcon = true;
            mAuthList.add(item);
        }

        // Set up the sync authority item for contact us
        AuthorityItem item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_CONTACT_US;
        item.label = getString(R.string.contact_us);

        mAuthList.add(item);

        // Set up the sync authority item for checking update
        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_CHECK_UPDATE;
        item.label = getString(R.string.pref_software_update);
        item.summary = getString(R.string.pref_software_update_summary);
        item.showMoreIcon = true;
        item.showMoreIcon = false;

        mAuthList.add(item);

        // Set up the sync authority item for version
        item = new AuthorityItem();
        item.type = AuthorityItem.TYPE_SETTING;
        item.settingId = SETTING_VERSION;
        item.label = getString(R.string.app_version);
        item.summary = Sys.getVersionName(mAttachedActivity);
        item.showMoreIcon = false;

        mAuthList.add(item);

    }
    /**
     * Maps the app type to a title string. When the type has no case, it falls back to the
     * application's label resource.
     */
    private String getAppTitle() {
        String title = null;
        switch( mAppType ) {
            case 2:
                title = getString(R.string.app_title_acer_photo);
                break;
            case 0:
                title = getString(R.string.app_title_acer_music);
                break;
            case 1:
                title = getString(R.string.app_title_acer_video);
                break;
            case 3:
                title = getString(R.string.app_title_acer_remotefiles);
                break;
            case 4:
                title = getString(R.string.app_title_acer_docs);
                break;
            default:
                break;
        }
        // fall back to the application label
        if( null==title && null!=mAttachedActivity.getApplicationInfo() )
            title = getString(mAttachedActivity.getApplicationInfo().labelRes);
        return title;
    }

    /**
     * The click listener indexes mAuthList by position, so the adapter and the listener must read
     * the same list for positions to match rows.
     */
    private void setupUI(View ContainerView) {
        mListView = (ListView) ContainerView.findViewById(R.id.listview);
        mAdapter = new SyncItemAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mListViewClickListener);
    }

    /**
     * Reports the platform auto-sync flag for mAccount and the given authority. The rows that
     * reach this exist only when an account was found.
     */
    private boolean isSynced(String auth) {
        return ContentResolver.getSyncAutomatically(mAccount, auth);
    }

    /**
     * Reuses a dialog that is already showing and only updates whether it can be cancelled, so
     * repeated calls never stack dialogs. Otherwise a new dialog titled with the app name is
     * created and shown.
     */
    private void showProgressDialog(boolean cancelable) {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.setCancelable(cancelable);
        }
        else {
            mProgressDialog = Sys.showProgressDialog(getActivity(), getApplicationName(),
                    getActivity().getString(R.string.progress_msg), cancelable);
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the label from the package manager. If the package lookup fails, the platform's
     * alert-dialog title string is used instead.
     */
    private String getApplicationName() {
        PackageManager packageManager = getActivity().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(getActivity().getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : getActivity().getString(android.R.string.dialog_alert_title));
    }

    /**
     * Returns true when the media table for mPsnId has at least one row whose status is not 33 and
     * whose local copy path starts with rootPath, since LIKE with a trailing % is a prefix match.
     * A null rootPath or a null cursor gives false, and the finally closes the cursor on every
     * path.
     */
    private boolean checkHasFilesToMove(String rootPath) {
        boolean retVal = false;
        if (rootPath == null) return retVal;

        Uri uri = CloudMediaManager.getMediaTableUri(getActivity(), mPsnId);
        String selection = "status <> 33" + " AND local_copy_path LIKE '" + rootPath + "%'";
        Cursor cur = getActivity().getContentResolver().query(uri, null, selection, null, null);

        try {
            retVal =  (cur == null) ? false : cur.getCount() > 0 ? true : false;
        } finally {
            if (cur != null && !cur.isClosed()) cur.close();
        }

        return retVal;
    }

    /**
     * Rewrites the local copy path of each media row under pinPath to sit under pinPathNew, as one
     * batch keyed on object_id. Example: /a/b/x.jpg with pinPath /a/b/ and pinPathNew /c/ becomes
     * /c/x.jpg. String.replace swaps every occurrence, not only the leading one. Batch failures
     * are printed and not rethrown, so the caller carries on either way.
     */
    private void updateItemPath(String pinPath, String pinPathNew) {
        Uri uri = CloudMediaManager.getMediaTableUri(getActivity(), mPsnId);
        ContentResolver cr = getActivity().getContentResolver();
        String selection = "local_copy_path LIKE '" + pinPath + "%'";
        String[] projection = {"object_id", "local_copy_path"};

        Cursor cur = cr.query(uri, projection, selection, null, null);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null cursor or an empty result leaves the table unchanged, and no batch is sent.
        if (cur == null) return;
        if (!cur.moveToFirst()) {
            cur.close();
            return;
        }
        do {
             String object_id = cur.getString(cur.getColumnIndex("object_id"));
             String strPath = cur.getString(cur.getColumnIndex("local_copy_path"));
             strPath = strPath.replace(pinPath, pinPathNew);
             ops.add(ContentProviderOperation
                    .newUpdate(uri)
                    .withSelection("object_id = '" + object_id + "'", null)
                    .withValue("local_copy_path", strPath)
                    .build());
        } while (cur.moveToNext());
        cur.close();
        try {
            getActivity().getContentResolver().applyBatch("com.galdador.c5photo.provider.CloudMediaProvider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the cache subfolders from mSrcPath to mDstPath on its own thread and reports through
     * broadcasts. It sends one start with the total file count, one progress per copied file with
     * the running count, and one complete. Paths are joined with the folder names by plain
     * concatenation, so both must end with a separator.
     */
    private class MoveCachedFilesThread extends Thread {
        private final String mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
        private final String mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";
        private final String mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";

        private static final String PCS_PIN_DIR = "pcs_temp/";
        private static final String SHAREBYME_PIN_DIR = "share/sbm/";
        private static final String SHAREWITHME_PIN_DIR = "share/swm/";
        private static final String EXTERNAL_SHARE_DIR = "external_share/";
        private final String mSrcPath;
        private final String mDstPath;

        /**
         * The five subfolders handled, in this order. Each one is copied fully and then deleted
         * before the next one starts.
         */
        String[] mFolder = new String[] {"pin_temp/", PCS_PIN_DIR, SHAREBYME_PIN_DIR, SHAREWITHME_PIN_DIR, EXTERNAL_SHARE_DIR};

        /**
         * Running count of copied files, shared across all folders. When every copy succeeds,
         * progress values rise from 1 to the total sent in the start broadcast.
         */
        private int mCount = 0;
        public MoveCachedFilesThread(String srcPath, String dstPath) {
            super();
            mSrcPath = srcPath;
            mDstPath = dstPath;
        }

        private void broadcastMovefileStart(int totalSize) {
            Intent intent = new Intent(mMovefileActionStart);
            intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", totalSize);
            mAttachedActivity.sendBroadcast(intent);
        }

        private void broadcastMovefileProgress(int progress) {
            Intent intent = new Intent(mMovefileActionProgress);
            intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", progress);
            mAttachedActivity.sendBroadcast(intent);
        }

        private void broadcastMovefileComplete(boolean insufficientSpace) {
            Intent intent = new Intent(mMovefileActionComplete);
            // The insufficient-space extra is only put when true, so a receiver has to treat a
            // missing extra as false.
            if (insufficientSpace)
                intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", insufficientSpace);
            mAttachedActivity.sendBroadcast(intent);
        }

        /**
         * Counts regular files under file, recursing into subfolders without counting the folders
         * themselves. A missing folder, or one that cannot be listed, gives 0.
         */
        private int getFilesCount(File file) {
            File[] files = file.listFiles();
            int count = 0;
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        count += getFilesCount(f);
                    }
                    else {
                        count++;
                    }
                }
            }

            return count;
        }

        private int getTotalCount(String srcPath) {
            int size = 0;
            for (String dir : mFolder) {
                String path = srcPath + dir;
                File file = new File(path);
                size = size + getFilesCount(file);
            }

            return size;
        }

        @Override
        public void run() {
            // Null or empty paths end the thread with no broadcast at all, not even the start
            // broadcast.
            if(TextUtils.isEmpty(mSrcPath) || TextUtils.isEmpty(mDstPath)) return;
            broadcastMovefileStart(getTotalCount(mSrcPath));
            // An IOException stops the remaining folders. Because delete runs only after a
            // successful copy, the failing folder's source is kept. The complete broadcast still
            // follows, with insufficient space true.
            boolean failed = false;
            try {
                for (String dir : mFolder) {
                    copyDir(new File(mSrcPath + dir), new File(mDstPath + dir));
                    deleteDir(new File(mSrcPath + dir));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            broadcastMovefileComplete(failed);
        }

        /**
         * Copies one file or a whole tree, creating target parents as needed. A missing source is
         * skipped silently. Each copied file raises mCount and sends a progress broadcast. The
         * nested finally blocks make sure the output is closed even if closing the input throws.
         */
        private void copyDir(File sourceLocation , File targetLocation)
                throws IOException {

            if (sourceLocation.exists()) {

                if (sourceLocation.isDirectory()) {
                    String[] children = sourceLocation.list();
                    for (int i=0; i<children.length; i++) {
                        copyDir(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
                    }
                } else {
                    File directory = targetLocation.getParentFile();
                    if ( ! checkFilePathExist( directory.getAbsolutePath() ) )
                        Sys.mkdirs(directory.getAbsolutePath());

                    InputStream in = new FileInputStream(sourceLocation);
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(targetLocation);
                        // Copy the bits from input stream to output stream
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream. The 1024-byte buffer is copied in
                        // chunks of whatever length each read returns.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        try {
                            in.close();
                        } finally {
                            if (out != null) out.close();
                        }
                    }

                    broadcastMovefileProgress(++mCount);
                }

            }
        }

        /**
         * Deletes depth-first so that each folder is empty when its own delete runs. A missing
         * path is a no-op, and failed deletes are not reported.
         */
        private void deleteDir(File dir) {
            if (dir.exists()) {
                if (dir.isDirectory()) {
                    for (File file : dir.listFiles()) {
                        deleteDir(file);
                    }
                }
                dir.delete();
            }
        }

        /**
         * Returns true only for an existing regular file at a non-empty path. The do-while(false)
         * lets each failed check break out with false.
         */
        private boolean checkFilePathExist( String path ) {
            boolean retval = false;
            do {
                if( TextUtils.isEmpty( path ) ) break;
                File file = new File( path );
                if( !file.exists() ) break;
                if( !file.isFile() ) break;
                retval = true;
            } while( false );
            return retval;
        }
    }

    /**
     * Carries the move paths and the row's checked state from a worker thread to mHandler in
     * Message.obj.
     */
    private class MigrateFileDialogHolder {
        public String srcPath;
        public String dstPath;
        public boolean checked;

        public MigrateFileDialogHolder(String srcPath, String dstPath, boolean checked) {
            this.srcPath = srcPath;
            this.dstPath = dstPath;
            this.checked = checked;
        }
    }

    /**
     * Type 2 worker for the SD-card row. Checked means files currently live on the external card,
     * so an unchecked row moves internal to card and a checked row moves card to internal. It
     * rewrites database paths, posts the move dialog, saves the new location and re-checks the
     * row. The finally hides the click listener's progress dialog even if a step throws.
     */
    private class ChangeStoreFilesLocationThread extends Thread {
        private AuthorityItem mItem;

        public ChangeStoreFilesLocationThread(AuthorityItem item) {
            super();
            mItem = item;
        }

        @Override
        public void run() {
            String srcPath;
            String dstPath;
            try {
                if (!mItem.checked) {
                    srcPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    dstPath = Sys.getExternalStorageDirectory(getActivity());
                } else {
                    srcPath = Sys.getExternalStorageDirectory(getActivity());
                    dstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                // rootPath is read before the new location is saved, so it is the old location,
                // used for the query and the path rewrite.
                String rootPath = Sys.getDownloadStorageLocation(getActivity());

                // Files in pin_temp also count as work to move, even when no database row points
                // at the old root.
                File directory = new File(rootPath + "pin_temp/");
                File[] contents = directory.listFiles();

                // Both ends become the app cache directories on their volumes. These are the paths
                // handed to the move and stored as the new location.
                srcPath = Sys.concatAppCacheDir(mAttachedActivity, srcPath);
                dstPath = Sys.concatAppCacheDir(mAttachedActivity, dstPath);

                if (checkHasFilesToMove(rootPath) || (contents != null && contents.length > 0)) {
                    MigrateFileDialogHolder h = new MigrateFileDialogHolder(srcPath, dstPath, mItem.checked);
                    // The dialog and the file copy start on the handler's thread while this thread
                    // goes on to rewrite paths. The database can therefore point at dstPath before
                    // the copy has finished.
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_MIGRATE_FILE_DIALOG, h));
                    updateItemPath(rootPath, dstPath);
                }
                rootPath = dstPath;
                Sys.setDownloadStorageLocation(getActivity(), rootPath);
                // Recomputes the row's enabled and checked state, on its own thread, from the
                // newly saved location.
                checkStoreFilesOnSdItemEnabled(null);
            } finally {
                mHandler.sendEmptyMessage(MESSAGE_HIDE_PROGRESS_DIALOG);
            }
        }
    }

    /**
     * SD-card worker for every type other than 2. Like ChangeStoreFilesLocationThread, it picks
     * the direction from checked. It also records the mount point and the camera-roll path, leaves
     * database paths to the move service, and stores a root built by
     * PinManager.generatePinRootPath.
     */
    private class WhichStoreFilesOnThread extends Thread {
        private AuthorityItem mItem;

        public WhichStoreFilesOnThread(AuthorityItem item) {
            super();
            mItem = item;
        }

        @Override
        public void run() {
            String srcPath;
            String dstPath;
            try {
                if (!mItem.checked) {
                    srcPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    dstPath = Sys.getExternalStorageDirectory(getActivity());
                    Sys.setExternalMountPoint(getActivity(), dstPath);
                    // A null card path means the card went away between the click and now. The row
                    // is re-checked and the thread returns, and the finally still hides the
                    // progress dialog.
                    if (dstPath == null) {
                        L.w(TAG, "dstPath is null, external storage might be removed unexceptly, re-check item status.");
                        checkStoreFilesOnSdItemEnabled(null);
                        return;
                    }

                    Sys.setPicStreamPathToExternalStorage(getActivity(), dstPath);
                } else {
                    srcPath = Sys.getExternalStorageDirectory(getActivity());
                    dstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    Sys.setPicStreamPathToInternalStorage(getActivity(), true);
                }

                String rootPath = Sys.getDownloadStorageLocation(getActivity());
                // The query runs against the old root. A move is only requested when rows under it
                // remain.
                if (checkHasFilesToMove(rootPath)) {
                    MigrateFileDialogHolder h = new MigrateFileDialogHolder(srcPath, dstPath, mItem.checked);
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SHOW_MIGRATE_FILE_DIALOG, h));
                }
                rootPath = PinManager.generatePinRootPath(getActivity(), dstPath);
                Sys.setDownloadStorageLocation(getActivity(), rootPath);

                checkStoreFilesOnSdItemEnabled(null);
            } finally {
                mHandler.sendEmptyMessage(MESSAGE_HIDE_PROGRESS_DIALOG);
            }
        }
    }

    /**
     * Maps app types 0, 2 and 1 to their cloud service action. For any other type the action stays
     * null. The move action and path extras are passed to the service as they are.
     */
    private void requestServiceMoveFile(String srcPath, String dstPath) {
        // The type here comes from a separate Sys lookup on the application info, not from
        // mAppType.
        String serviceIntent = null;
        switch (Sys.getAcerCloudAppType(getActivity().getApplicationInfo())) {
            case 0:
                serviceIntent = "com.galdador.c5music.cloudservice";
                break;
            case 2:
                serviceIntent = "com.galdador.c5photo.cloudservice";
                break;
            case 1:
                serviceIntent = "com.galdador.c5video.cloudservice";
                break;
        }
        Intent intent = new Intent(serviceIntent);
        // setPackage keeps the service intent inside this app's own package.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_MOVE_DOWNLOADED_FILES);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH", srcPath);
        intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH", dstPath);
        getActivity().startService(intent);
    }


    /**
     * One list row. TYPE_AUTH rows always show a checkbox and a waiting indicator and are matched
     * by auth. TYPE_SETTING rows are matched by settingId and show a checkbox only when canCheck
     * is true.
     */
    private class AuthorityItem {
        public String   auth;
        public String   label;
        public String   summary;
        public int      settingId;
        /**
         * enabled drives both the drawing and the adapter's isEnabled, so a disabled row receives
         * no clicks.
         */
        public boolean  enabled;
        public final static int TYPE_TITLE     = 18;
        public final static int TYPE_AUTH      = 19;
        public final static int TYPE_SETTING   = 20;
        public int      type;
        /**
         * Marks a pending service request. Clicks on the camera-roll row are ignored while it is
         * set, and the adapter disables the row's view.
         */
        public boolean  waiting;
        public boolean  checked;
        public boolean  canCheck;
        public boolean  showMoreIcon;

        /**
         * The defaults make a new item an enabled, unchecked TYPE_AUTH row. The builders set type
         * explicitly where it matters.
         */
        public AuthorityItem() {
            enabled = true;
            type = TYPE_AUTH;
            waiting = false;
            checked = false;
            canCheck = false;
            showMoreIcon = false;
        }
    }

    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
        // Dispatches by row type. Positions at or past the list size, and null items, are ignored.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null != mAuthList && position < mAuthList.size()) {
                final AuthorityItem item = mAuthList.get(position);
                if (null == item) return;
                if (item.type == AuthorityItem.TYPE_AUTH) {
                    if ("com.galdador.android.camerarollstream".equals(item.auth)) { // for camera roll setting
                        // Ignoring repeat clicks while waiting stops a second enable or disable
                        // from being sent before the service answers. checked is not flipped here;
                        // PicStreamServiceReceiver sets it from the result broadcast.
                        if( item.waiting ) return;
                        item.waiting = true;
                        Intent intent = new Intent("com.galdador.ccd.PicStreamControlService");
                        intent.setPackage(mAttachedActivity.getPackageName());
                        // The request is the inverse of the current state: a checked row asks to
                        // disable upload, an unchecked row asks to enable it. An analytics event
                        // records which.
                        if( item.checked ) {
                            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamConfig.ACTION_START_DISABLE_PICSTREAM_UPLOAD);
                            AnalyticsUtil.getInstance().sendEvent( "picstream_status", "disable", 0L );
                        }
                        else {
                            intent.putExtra("com.galdador.ccd.extra.WHAT_ACTION", PicStreamConfig.ACTION_START_ENABLE_PICSTREAM_UPLOAD);
                            AnalyticsUtil.getInstance().sendEvent( "picstream_status", "enable", 0L );
                        }
                        mAttachedActivity.startService( intent );
                    }
                    else if (item.auth.equals("com.docSaveNGo")) { // docSaveNGo
                        // Docs sync-back is toggled locally and committed synchronously, so the
                        // stored flag matches the row at once.
                        item.checked = !item.checked;
                        mSharedPreferences.edit().putBoolean("preference_sync_docs_edit", item.checked).commit();
                    }

                    mAdapter.notifyDataSetChanged();
                }

                else if(item.type == AuthorityItem.TYPE_SETTING ) {
                    // Clear cache, version, help and update check work without sign-in. Every
                    // other setting needs the signed-in state. When it is missing, the setting id
                    // is returned as the activity result and the activity finishes, leaving the
                    // caller to act on it.
                    if (    item.settingId == SETTING_CLEARCACHE ||
                            item.settingId == SETTING_VERSION ||
                            item.settingId == SETTING_HELP ||
                            item.settingId == SETTING_CHECK_UPDATE
                                || Sys.isSignedInAcerCloud(getActivity())) {
                        switch (item.settingId) {
                            case SETTING_CONNECT_DEVICE:
                                Intent intent = new Intent(mAttachedActivity, ConnectDeviceActivity.class);
                                startActivity(intent);
                                break;
                            case SETTING_CHECK_UPDATE:
                                // The update check only starts when checkIsInSyncMode allows it.
                                // For type 3 that method may show the power-mode dialog instead.
                                if (checkIsInSyncMode(mAttachedActivity)) {
                                    goToCheckUpdates();
                                }
                                break;
                            case SETTING_ACCOUNT:
                                // When there is neither a dual panel nor an account, the user is
                                // sent to sign in and this screen closes.
                                if (mUsingDualPanel || mHasAccount)
                                    ((SettingsDashboardActivity) mAttachedActivity).showItem(SettingsDashboardActivity.ACCOUNT_FRAGMENT);
                                else {
                                    Sys.signInAcerCloud(getActivity());
                                    mAttachedActivity.finish();
                                }
                                break;
                            case SETTING_CONTACT_US: {
                                ((SettingsDashboardActivity) mAttachedActivity).showItem(SettingsDashboardActivity.CONTACT_US_FRAGMENT);
                            }
                            break;
                            case SETTING_MOBILE_SYNC:
                                // For types 0 to 4 the switch is toggled locally and pushed to the
                                // service. Any other type opens the general settings screen of
                                // com.galdador.ccd.
                                if (mAppType == 3
                                        || mAppType == 2
                                        || mAppType == 4
                                        || mAppType == 0
                                        || mAppType == 1) {
                                    // Toggles the row, stores the value and pushes it to the
                                    // service, in that order, then redraws.
                                    item.checked = !item.checked;
                                    Sys.setMobileNetworkSyncing(mAttachedActivity, item.checked);
                                    Sys.doSetupMobileNetworkSyncValueViaService(mAttachedActivity, item.checked);
                                    mAdapter.notifyDataSetChanged();
                                }
                                else {
                                    Intent protalIntent = new Intent();
                                    protalIntent.setClassName("com.galdador.ccd", "com.galdador.ccd.ui.SettingsDashboardActivity");
                                    protalIntent.putExtra("com.galdador.ccd.extra.EXTRA_KEY_SETTING_GENERAL_ONLY", true);
                                    mAttachedActivity.startActivity(protalIntent);
                                }
                                break;
                            case SETTING_CLEARCACHE: {
                                clearCache();
                            }
                            break;
                            case SETTING_CHANGE_DOWNLOAD_LOCATION: {
                                // A disabled row is skipped. The progress dialog cannot be
                                // cancelled and is hidden by the worker's finally block. Type 2
                                // uses ChangeStoreFilesLocationThread, all other types
                                // WhichStoreFilesOnThread.
                                if (item.enabled) {
                                    showProgressDialog(false);
                                    switch(mAppType) {
                                        case 2:
                                            new ChangeStoreFilesLocationThread(item).start();
                                            break;
                                        default:
                                            new WhichStoreFilesOnThread(item).start();
                                            break;
                                    }
                                }
                            }
                            break;
                            case SETTING_HELP: {
                                ((SettingsDashboardActivity) mAttachedActivity).showItem(SettingsDashboardActivity.HELP_FRAGMENT);
                            }
                            break;
                            case SETTING_PASSCODE_LOCK: {
                                // Opens the passcode screen of another package. The new state is
                                // read back in onResume.
                                Intent intent2 = new Intent();
                                intent2.setClassName("com.galdador.remotefiles", "com.galdador.remotefiles.activity.PasscodeSetting");
                                mAttachedActivity.startActivity(intent2);
                            }
                            case SETTING_VERSION:
                            default:
                                break;
                        }
                    }
                    else {
                        mAttachedActivity.setResult( item.settingId );
                        mAttachedActivity.finish();
                    }
                }

            }
        }
    };

    /**
     * Reuses the done-button listener, which does not read its view argument.
     */
    private void goToCheckUpdates() {
        mDoneClickListener.onClick(mButtonDone);
    }

    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // If the external update activity cannot be launched, the app runs its own update
            // check.
            if (!Sys.launchCcdCheckUpdateActivity(mAttachedActivity)) {
                checkUpdate();
            }
        }
    };

    /** Without the portal the app checks for updates itself, as the main screen does, with its dialogs. */
    private void checkUpdate() {
        // The checker is created once and reused. Its Handler binds to the calling thread, which
        // for clicks is the main thread. onDestroy uninitialises it.
        if (mUpdateChecker == null) {
            mUpdateChecker = new UpdateChecker(mAttachedActivity, new Handler());
            mUpdateChecker.initUpdateChecker();
        }
        final CcdiClient client = new CcdiClient(mAttachedActivity);
        try {
            // The check runs from the SDK init callback, and a non-zero reason passes null instead
            // of the client. An init exception is only logged, and no check runs then.
            client.initSDK(new CcdiClient.OnSDKInitListener() {
                @Override
                public void onResult(int reason) {
                    mUpdateChecker.startCheckUpdate(reason == 0 ? client : null, Sys.isSignedInAcerCloud(mAttachedActivity));
                }
            }, false);
        } catch (AcerCloudException e) {
            L.e(TAG, "CcdiClient init error: " + e.getMessage());
        }
    }

    /**
     * Draws mAuthList rows into recycled controlpanel_item views. Because views are reused, each
     * call first hides the checkbox and the progress icon, then shows what the current item needs.
     */
    private class SyncItemAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private String mFormatString;

        SyncItemAdapter() {
            super();
            mInflater = (LayoutInflater) mAttachedActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Format applied to TYPE_AUTH labels other than the docs and camera-roll rows, which
            // show their label as it is.
            mFormatString = getString(R.string.label_sync_format);
        }

        @Override
        public int getCount() {
            return (null == mAuthList) ? 0 : mAuthList.size();
        }

        @Override
        public Object getItem(int index) {
            return (null != mAuthList && index < mAuthList.size()) ? mAuthList.get(index) : null;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public boolean isEnabled(int position) {
            // ListView checks this before delivering a click. A disabled row, such as the SD-card
            // row with no card or the clear-cache row while a clear runs, cannot be clicked.
            return mAuthList.get(position).enabled;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = convertView;
            if (null != mAuthList && index < mAuthList.size()) {

                if (null == view) { // inflate a new view
                    view = mInflater.inflate(R.layout.controlpanel_item, null);

                }
                TextView displayName = (TextView) view.findViewById(R.id.text_name);
                TextView displayDescripton = (TextView)view.findViewById(R.id.text_description);
                ImageView displayCheckBox = (ImageView)view.findViewById(R.id.img_check_box);
                ImageView displayProgress = (ImageView)view.findViewById(R.id.progress_waiting);
                displayCheckBox.setVisibility(View.GONE);
                displayProgress.setVisibility(View.GONE);

                final AuthorityItem item = mAuthList.get(index);
                if( null == item ) {
                    displayName.setText(""); displayDescripton.setText("");
                }
                else if( item.type == AuthorityItem.TYPE_AUTH ) {
                    if( (null != item.auth) && (!item.auth.equals("com.docSaveNGo") && !item.auth.equals("com.galdador.android.camerarollstream")) )
                        displayName.setText(String.format(mFormatString, item.label));
                    else
                        displayName.setText(item.label);
                    displayDescripton.setText(item.summary);
                    // Type 2 never shows the waiting indicator, but a waiting row is still
                    // disabled below.
                    if( mAppType != 2 )    // keep waiting icon disappeared for Photo app
                        Sys.showProgressbar(displayProgress, item.waiting);
                    displayCheckBox.setVisibility(View.VISIBLE);
                    if (item.checked) {
                        displayCheckBox.setImageResource(R.drawable.btn_check_on);
                    } else {
                        displayCheckBox.setImageResource(R.drawable.btn_check_off);
                    }
                    view.setEnabled(item.waiting ? false : true);
                }

                else if( item.type == AuthorityItem.TYPE_SETTING ) {
                    displayName.setText( item.label );
                    displayDescripton.setText( item.summary );
                    // Checkable setting rows use the normal check icons when enabled and the _d
                    // variants when disabled. Rows that cannot be checked show no checkbox.
                    if (item.canCheck && item.enabled) {
                        if (item.checked) {
                            displayCheckBox.setImageResource(R.drawable.btn_check_on);
                        } else {
                            displayCheckBox.setImageResource(R.drawable.btn_check_off);
                        }
                        displayCheckBox.setVisibility(View.VISIBLE);
                    } else if (item.canCheck && !item.enabled) {
                        if (item.checked) {
                            displayCheckBox.setImageResource(R.drawable.btn_check_on_d);
                        } else {
                            displayCheckBox.setImageResource(R.drawable.btn_check_off_d);
                        }
                        displayCheckBox.setVisibility(View.VISIBLE);
                    }
                    view.setEnabled(item.enabled ? true : false);
                }

            }
            return view;
        }
    }

    /**
     * Listens for cache-clear completion only for types that pass Sys.isMVP and have clear cache.
     * The receiver re-enables the clear-cache row and measures its size again.
     */
    private void registerCloudServiceReceiver() {
        if (Sys.isMVP(mAppType) && (null == mCloudServiceReceiver) && mEnableClearCache) {
            Log.i(TAG, "registerCloudServiceReceiver()");
            mCloudServiceReceiver = new CloudServiceReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE");
            filter.addAction("com.galdador.mvp.action.ACTION_CLEARCACHE_MUSIC_COMPLETE");
            mAttachedActivity.registerReceiver(mCloudServiceReceiver, filter);
        }
    }

    private void unregisterCloudServiceReceiver() {
        if (Sys.isMVP(mAppType) && (null != mCloudServiceReceiver) && mEnableClearCache) {
            Log.i(TAG, "unregisterCloudServiceReceiver()");
            mAttachedActivity.unregisterReceiver(mCloudServiceReceiver);
            mCloudServiceReceiver = null;
        }
    }

    /**
     * Media mount and eject broadcasts carry a file: data URI, so the filter must declare that
     * scheme or nothing matches.
     */
    private void registerMountPointChangingReceiver() {
        if (Sys.isMVP(mAppType) && (null == mMountPointChangingReceiver)) {
            mMountPointChangingReceiver = new MountPointChangingReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addDataScheme("file");
            getActivity().registerReceiver(mMountPointChangingReceiver, filter);
        }
    }

    private void unregisterMountPointChangingReceiver() {
        // Unregisters whenever a receiver exists. The field is only set at registration, so this
        // stays paired with it.
        if (null != mMountPointChangingReceiver) {
            getActivity().unregisterReceiver(mMountPointChangingReceiver);
            mMountPointChangingReceiver = null;
        }
    }

    /**
     * On eject, the ejected mount path is passed so the row is disabled before the volume is gone.
     * On mount, null is passed and availability is computed again.
     */
    private class MountPointChangingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                Log.i(TAG, action);

                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)|| Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    AuthorityItem item = getStoreFilesOnSdItem();
                    if (item == null) {
                        L.e(TAG, "download storage setting item is null.");
                        return;
                    }
                    String ejectedPath = null;
                    if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                        ejectedPath = intent.getData().getPath();
                    }
                    checkStoreFilesOnSdItemEnabled(ejectedPath);
                }
            }
        }
    }

    /**
     * Refreshes the clear-cache row when a completion broadcast arrives: the row is enabled again
     * and its summary shows the new size. Any received broadcast ends with a redraw of the list.
     */
    private class CloudServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                L.e(TAG, "[CloudServiceReceiver] error: intent is null.");
            }

            final String action = intent.getAction();
            if (null == action) {
                L.e(TAG, "[CloudServiceReceiver] error: getAction is invalid.");
            }
            L.i(TAG, "[CloudServiceReceiver] action = " + action);

            if (action.equals("com.galdador.mvp.action.ACTION_CLEARCACHE_PHOTO_COMPLETE") ||
                action.equals("com.galdador.mvp.action.ACTION_CLEARCACHE_MUSIC_COMPLETE")) {
                AuthorityItem item = getClearCacheAuthItem();
                if (item != null) {
                    L.i(TAG, "[CloudServiceReceiver] set AuthorityItem enable");
                    item.enabled = true;
                    // The refreshed summary uses the photo cache size for the photo app and
                    // Sys.getCacheSize otherwise.
                    long curSize = (mAppType == 2) ? Sys.getPhotoCacheSize(mAttachedActivity, mCacheFolerList) : Sys.getCacheSize(mAttachedActivity);
                    item.summary = getString(R.string.pref_clear_cache_summary, Sys.getSizeString(mAttachedActivity, curSize));
                }
            }
            mListView.invalidateViews();

        }
    }
    /**
     * Maps control-service broadcasts onto the camera-roll row. Failure and idle clear waiting,
     * the running states set waiting, and RESULT_RUNNING also unchecks. Success takes checked from
     * the result extra and keeps the old value if the extra is missing. Subscribed defaults to
     * false, and perform-sync-done recomputes the row through isPicStreamChecked.
     */
    private class PicStreamServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) {
                L.e(TAG, "error: intent is null.");
            }

            final String action = intent.getAction();
            if (null == action) {
                L.e(TAG, "error: getAction is invalid.");
            }
            L.i(TAG, "action = " + action);

            // The row may be absent. The broadcast is then dropped without a redraw.
            AuthorityItem item = getPicStreamAuthItem();
            if( null == item ) {
                L.w(TAG, "error: cannot get the PicStream item, perhaps not yet ready");
                return;
            }

            if( action.equals("com.galdador.ccd.broadcast.RESULT_FAILED") ) {
                item.waiting = false;
            }
            else if( action.equals("com.galdador.ccd.broadcast.RESULT_RUNNING") ) {
                item.checked = false;
                item.waiting = true;
            }
            else if( action.equals("com.galdador.ccd.broadcast.RESULT_SUCCESSFUL") ) {
                item.checked = intent.getBooleanExtra("com.galdador.ccd.extra.ACTION_RESULT", item.checked );
                item.waiting = false;
            }
            else if( action.equals("com.galdador.ccd.broadcast.STATE_IDLE") ) {
                item.waiting = false;
            }
            else if( action.equals("com.galdador.ccd.broadcast.STATE_RUNNING") ) {
                item.waiting = true;
            }
            else if( action.equals("com.galdador.ccd.broadcast.RESULT_SUBSCRIBED") ) {
                item.waiting = false;
                item.checked = intent.getBooleanExtra("com.galdador.ccd.extra.ACTION_RESULT", false);
                L.i(TAG, "result = " + item.checked);
            }
            else if( action.equals("com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE") ) {
                isPicStreamChecked(item);
            }
            mListView.invalidateViews();
        }
    }

    /**
     * Linear lookup that returns the first row with the clear-cache id, or null when the list has
     * none.
     */
    private AuthorityItem getClearCacheAuthItem() {
        if (null != mAuthList) {
            for (AuthorityItem item : mAuthList) {
                if (null == item) continue;
                if (item.settingId == SETTING_CLEARCACHE)
                    return item;
            }
        }
        return null;
    }

    /**
     * Finds the camera-roll row by comparing labels with the current string resource. Any earlier
     * row with the same label would match first.
     */
    private AuthorityItem getPicStreamAuthItem() {
        if (null != mAuthList) {
            for (AuthorityItem item : mAuthList) {
                if (null == item) continue;
                if (item.label.equals(getString(R.string.setting_auto_archive)))
                    return item;
            }
        }
        return null;
    }

    /**
     * Returns the first row with the download-location id, or null. Callers treat null as the row
     * not being present.
     */
    private AuthorityItem getStoreFilesOnSdItem() {
        if (null != mAuthList) {
            for (AuthorityItem item : mAuthList) {
                if (null == item) continue;
                if (item.settingId == SETTING_CHANGE_DOWNLOAD_LOCATION)
                    return item;
            }
        }
        return null;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment. Workers post here so that list and dialog work happens on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            super.handleMessage(mesg);

            switch (mesg.what) {
                case MESSAGE_CLEARCACHE_COMPLETE:
                    Toast.makeText(getActivity(), R.string.clear_cahce_message, Toast.LENGTH_SHORT).show();
                    // After a clear, type 3 measures the remote-files cache again and type 2 the
                    // photo folders. Other types keep curSize at 0, so the summary then shows a
                    // size of 0.
                    for (AuthorityItem item : mAuthList) {
                        if (item.settingId == SETTING_CLEARCACHE) {
                            long curSize = 0;
                            if ( mAppType == 3 )
                                curSize = Sys.getRemoteFilesCacheSize(mAttachedActivity);
                            else if ( mAppType == 2 )
                                curSize = Sys.getPhotoCacheSize(mAttachedActivity, mCacheFolerList);
                            item.summary = getString(R.string.pref_clear_cache_summary, Sys.getSizeString(mAttachedActivity, curSize));
                        }
                    }
                    mListView.invalidateViews();
                    break;
                case MESSAGE_INVALIDATE_LISTVIEW:
                    mListView.invalidateViews();
                    break;
                case MESSAGE_HIDE_PROGRESS_DIALOG:
                    dismissProgressDialog();
                    break;
                case MESSAGE_SHOW_MIGRATE_FILE_DIALOG:
                    final MigrateFileDialogHolder holder = (MigrateFileDialogHolder) mesg.obj;
                    // The dialog flag is the inverse of checked, so it is true when moving toward
                    // the card. Types other than 2 hand the move to the cloud service, while type
                    // 2 copies on MoveCachedFilesThread.
                    MovingFilesDialog moveDialog = new MovingFilesDialog(getActivity(), holder.checked ? false : true);
                    moveDialog.setCancelable(false);
                    moveDialog.show();
                    if (mAppType != 2)
                        requestServiceMoveFile(holder.srcPath, holder.dstPath);
                    else {
                        new MoveCachedFilesThread(holder.srcPath, holder.dstPath).start();
                    }
                    break;
            }
        }
    };

    /**
     * Clears the photo folders for type 2 and the remote-files cache otherwise, then posts
     * MESSAGE_CLEARCACHE_COMPLETE for the toast and the new size.
     */
    class ClearCacheTask extends Thread {
        @Override
        public void run() {
            if ( mAppType == 2 )
                Sys.clearPhotoCache(mAttachedActivity, mPsnId, mCacheFolerList);
            else
                Sys.clearRemoteFilesCache(mAttachedActivity);

            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CLEARCACHE_COMPLETE));
        }
    }

    /**
     * Marks every row of the docs cache provider as not downloaded, with an empty path and a zero
     * time; a null selection means all rows. clearCache starts it only when docs sync is enabled.
     */
    class UpdateDocsTask extends Thread {
        @Override
        public void run() {
            ContentValues values = new ContentValues();
            values.put("is_downloaded", 0);
            values.put("download_path", "");
            values.put("download_file_time", 0);
            getActivity().getContentResolver().update(Uri.parse("content://com.docSaveNGo.provider.CacheProvider/docs"), values, null, null);
        }
    }

    /**
     * Type 0 clears synchronously through PinManager and disables the row until
     * CloudServiceReceiver sees the completion broadcast. Other types clear on ClearCacheTask and
     * skip the start while one is alive. Only type 2 disables the row meanwhile, and only
     * CloudServiceReceiver sets enabled back to true.
     */
    private void clearCache() {
        if( mAppType == 0 ) {
            AuthorityItem item = getClearCacheAuthItem();
            if (item != null) {
                item.enabled = false;
            }
            PinManager pinMgr = new PinManager( mAttachedActivity );
            pinMgr.removeCache();
            mAdapter.notifyDataSetChanged();
        } else {
            if (mClearCacheTask == null || !mClearCacheTask.isAlive()) {
                if (mAppType == 2) {
                    AuthorityItem item = getClearCacheAuthItem();
                    if (item != null) {
                        item.enabled = false;
                    }
                }
                mClearCacheTask = new ClearCacheTask();
                mClearCacheTask.start();
            }

            if (mEnableDocsSyncOption && (mUpdateDocsTask == null || !mUpdateDocsTask.isAlive())) {
                mUpdateDocsTask = new UpdateDocsTask();
                mUpdateDocsTask.start();
            }
        }
    }


    /**
     * Positive button of the power-mode dialog. It turns mobile sync on if it is off, in storage,
     * in the service and in the row, then redraws.
     */
    private DialogInterface.OnClickListener mPwrModeDialogEnableButtonListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            boolean isEnabled = Sys.getMobileNetworkSyncing(mAttachedActivity);
            if( !isEnabled ) {
                Sys.setMobileNetworkSyncing(mAttachedActivity, true);
                Sys.doSetupMobileNetworkSyncValueViaService(mAttachedActivity, true);
                if( null != mAdapter ) {
                    for (AuthorityItem item : mAuthList) {
                        if (item.settingId == SETTING_MOBILE_SYNC) {
                            item.checked = true;
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * For type 3, updates the passcode row from Sys and redraws only when the value changed.
     */
    private void checkIsPasscodeLockEnabled() {
        if( 3 == mAppType ) {
            if( null != mAuthList ) {
                for( AuthorityItem item : mAuthList ) {
                    if( item.settingId == SETTING_PASSCODE_LOCK ) {
                        boolean isLock = Sys.isPasscodeLockEnable(mAttachedActivity);
                        if (isLock != item.checked) {
                            item.checked = isLock;
                            mListView.invalidateViews();
                        }
                        break;
                    }
                }
            }
        }
    }
    /**
     * Uses the same permission and device-id conditions as the builders, so the mobile-network row
     * is found whenever it was added.
     */
    private void checkIsUseMobileNetworkEnabled() {
        TelephonyManager tm = null;
        if (ContextCompat.checkSelfPermission(mAttachedActivity, Manifest.permission
                .READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = (TelephonyManager) mAttachedActivity.getSystemService(Context.TELEPHONY_SERVICE);
        }
        if (null != mAuthList && mHasAccount && tm != null && tm.getDeviceId() != null ) {
            for (AuthorityItem item : mAuthList) {
                if (item.settingId == SETTING_MOBILE_SYNC) {
                    isMobileNetworkChecked(item);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
    /**
     * Without an account this always returns true. For type 3, a positive dialog type blocks the
     * caller and shows a dialog, but not a second one while one is showing. Other types return
     * Sys.isSyncMode.
     */
    private boolean checkIsInSyncMode( Activity context ) {
        boolean retval = true;
        if( mHasAccount ) {
            if( mAppType == 3 ) {
                int dialogType = Sys.isSyncModeCheck(context);
                if (0 < dialogType) {
                    if( null==mNoSyncDialog || !mNoSyncDialog.isShowing() )
                        mNoSyncDialog = Sys.showSyncModeDialogOrToast(context, dialogType, mPwrModeDialogEnableButtonListner);
                    retval = false;
                }
            } else {
                retval = Sys.isSyncMode(context);
            }
        }

        return retval;
    }
}
