/*
 * Watches the removable storage volume that downloaded ("pinned") files may live on, and keeps the
 * download location, the stored storage token and database paths consistent when that volume
 * appears or disappears. Checks run two ways: checkExternalStorageChanged polls the current state
 * on a worker thread, while MediaStateReceiver reacts to mount and eject broadcasts. Both classify
 * the state by whether a card is available and whether the download location lies outside primary
 * shared storage. New dialogs are built and shown inside Runnables posted to the supplied Handler,
 * and registerReceivers must be paired with unregisterReceivers on the same instance. For photo
 * apps, MoveCachedFilesThread copies cached folders to the card, rewrites their database paths
 * with updateItemPath, deletes the source and reports progress by broadcast.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.ui.MovingAcerCloudDirFilesDialog;
import com.galdador.cloudbaselib.ui.MovingFilesDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.DownloadDefines;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Holds one Activity and Handler for its lifetime; the dialog and receiver fields are null until
 * created and are reset to null when dismissed or unregistered, so the next call can create them
 * again.
 */
public class DownloadStorageHandler {
    private static final String TAG = "DownloadStorageHandler";

    /**
     * Mount and eject paths equal to this, or to the primary shared storage path, are ignored by
     * MediaStateReceiver, so only secondary volumes trigger any work.
     */
    private static final String SYSTEM_MEDIA_PATH = "/system/media";

    /**
     * Named values for the third argument of Sys.recoverDownloadFilesFromExternalStorage; the
     * forced value is passed when the download location is on the card.
     */
    private static final boolean FORCE_TRAVERSE_SD_CARD = true;
    private static final boolean NOT_FORCE_TRAVERSE_SD_CARD = false;

    /**
     * Fourth argument of the same call: the mount broadcast passes true, while
     * checkExternalStorageChanged always passes false.
     */
    private static final boolean MIGRATE_INTERNAL_PINED_FILE = true;
    private static final boolean NOT_MIGRATE_INTERNAL_PINED_FILE = false;

    /**
     * Used for receiver registration, preferences, dialogs, broadcasts and service starts; the
     * receivers stay registered on this Activity until unregisterReceivers runs.
     */
    private Activity mContext;
    /**
     * Kept so a second request while it is showing is ignored, and so a returning card can dismiss
     * it.
     */
    private QuestionDialog mRemoveDialog;
    /**
     * Kept so duplicate prompts are skipped and the prompt can be dismissed when the card is gone.
     */
    private QuestionDialog mInsertDialog;
    private MediaStateReceiver mMediaStateReceiver;
    private AcerCloudDirDataDialogReceiver mAcerCloudDirDataDialogReceiver;

    /**
     * Attached to the insert and remove dialogs only; stays null if setDialogDismissListener was
     * never called.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener;

    /**
     * Every new dialog is created inside a Runnable posted here, because
     * checkExternalStorageChanged reaches the dialog code from a worker thread.
     */
    private Handler mHandler;

    /**
     * Stores the Activity and Handler; nothing is registered until registerReceivers is called.
     */
    public DownloadStorageHandler(Activity context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * The listener is read when each insert or remove dialog is built, so it must be set before a
     * dialog is created; a later call affects only dialogs built afterwards.
     */
    public void setDialogDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDialogDismissListener = dismissListener;
    }

    /**
     * Registers both receivers; a second call without unregistering only logs warnings and keeps
     * the existing receivers.
     */
    public void registerReceivers() {
        registerMediaStateReceiver();
        registerAcerCloudDirDataDialogReceiver();
    }

    /**
     * Unregisters both receivers; calling it when they are not registered only logs warnings.
     */
    public void unregisterReceivers() {
        unregisterMediaStateReceiver();
        unregisterAcerCloudDirDataDialogReceiver();
    }

    private void registerMediaStateReceiver() {
        if (mMediaStateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount and eject intents carry a file: URI of the volume path; a filter with no
            // data scheme would not match intents that carry data, so nothing would be received.
            filter.addDataScheme("file");
            mMediaStateReceiver = new MediaStateReceiver();
            mContext.registerReceiver(mMediaStateReceiver, filter);
        } else {
            L.w(TAG, "MediaStateReceiver is already registered.");
        }
    }

    private void unregisterMediaStateReceiver() {
        if (mMediaStateReceiver != null) {
            mContext.unregisterReceiver(mMediaStateReceiver);
            // Clearing the field lets registerMediaStateReceiver register a fresh receiver later.
            mMediaStateReceiver = null;
        } else {
            L.w(TAG, "MediaStateReceiver is not registered.");
        }

    }

    /**
     * Picks the dialog-start action for the current app type (codes 0, 1 and 2) before building
     * the filter, so the receiver only hears the start broadcast that matches this app.
     */
    private void registerAcerCloudDirDataDialogReceiver() {
        int appType = Sys.getAppType(mContext.getPackageName());

        switch (appType) {
            case 0:
                mMoveAcerCloudDirDialogActionStart = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_START";
                break;
            case 1:
                mMoveAcerCloudDirDialogActionStart = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_START";
                break;
            case 2:
                mMoveAcerCloudDirDialogActionStart = "com.galdador.c5photo.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_PHOTO_START";
                break;
            default:
                break;
        }

        if (mAcerCloudDirDataDialogReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(mMoveAcerCloudDirDialogActionStart);
            mAcerCloudDirDataDialogReceiver = new AcerCloudDirDataDialogReceiver();
            mContext.registerReceiver(mAcerCloudDirDataDialogReceiver, filter);
        } else {

            L.w(TAG, "AcerCloudDirDataDialogReceiver is already registered.");
        }

    }

    private void unregisterAcerCloudDirDataDialogReceiver() {
        if (mAcerCloudDirDataDialogReceiver != null) {
            mContext.unregisterReceiver(mAcerCloudDirDataDialogReceiver);
            mAcerCloudDirDataDialogReceiver = null;
        } else {
            L.w(TAG, "AcerCloudDirDataDialogReceiver is not registered.");
        }
    }

    /**
     * Compares the current storage state with saved preferences and repairs it. Returns at once
     * when no cloud account is signed in; otherwise all work, including the storage queries, runs
     * on a new thread and each dialog is posted through mHandler. Each call starts its own thread,
     * so overlapping calls run side by side.
     */
    public void checkExternalStorageChanged() {
        if (!Sys.isSignedInAcerCloud(mContext)) {
            L.i(TAG, "AcerCloud account doesn't exist, do not need to check.");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // Both values are read fresh on every run; rootPinPath is used with startsWith and
                // indexOf, so it must not be null.
                String externalMountPoint = Sys.getExternalStorageDirectory(mContext);
                String rootPinPath = Sys.getDownloadStorageLocation(mContext);
                boolean hasSDCard = Sys.checkStorageAvailable(externalMountPoint);
                boolean sameToken = Sys.checkTargetStorageValid(mContext, externalMountPoint);
                // True when the download location does not start with the primary shared storage
                // path; e.g. location /ext/x with primary /int gives true, meaning downloads are
                // meant to live on the secondary volume.
                boolean pinPathInExternal = !rootPinPath
                        .startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());

                Log.i(TAG, "checkExternalStorageChanged() externalMountPoint: " + externalMountPoint
                        + ", rootPinPath: " + rootPinPath + ", hasSDCard: " + hasSDCard + ", sameToken: "
                        + sameToken + ", pinPathInExternal: " + pinPathInExternal);

                //if pinPathInExternal is true, means it should recovered from external storage
                //if hasSDCard is true, means the sd card is inserted

                if (pinPathInExternal && hasSDCard) {
                    // When downloads belong on the card and the card is present, the folder is
                    // created first so the later recovery and writability checks can see it; a
                    // failure is only logged.
                    if (!Sys.mkdirs(rootPinPath)) {
                        Log.w(TAG, "checkExternalStorageChanged() pinPath cannot be created, pinPath: "
                                + rootPinPath);
                    }
                }

                // Four cases follow from hasSDCard and pinPathInExternal; exactly one branch runs,
                // and then the cloud-folder move is requested.
                if (hasSDCard && pinPathInExternal) {
                    Log.i(TAG, "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: true"
                            + ", dismiss Remove SD Card dialog if it is showing.");
                    // The card is back, so a prompt saying it was removed no longer applies.
                    dismissRemoveSDCardDialog();
                    Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                            FORCE_TRAVERSE_SD_CARD, NOT_MIGRATE_INTERNAL_PINED_FILE);


                    boolean settingDownloadSDCheck = false;
                    // settingDownloadSDCheck is true only when the location begins with the
                    // current mount point; e.g. /ext/pin under mount /ext gives index 0, while a
                    // location on another volume keeps it false and skips the permission prompt.
                    if (rootPinPath.indexOf(externalMountPoint) == 0) {
                        settingDownloadSDCheck = true;
                    }
                    boolean isSDCardWritable = Sys.IsExternalStorageCanWritable(mContext);
                    L.i(TAG, "settingDownloadSDCheck:" + settingDownloadSDCheck + ",isSDCardWritable:" + isSDCardWritable);
                    // If the chosen location is on this card but the card cannot be written, the
                    // user is told and, on OK, downloads fall back to internal storage with the
                    // token cleared; the early return skips the token update and the cloud-folder
                    // move.
                    if (settingDownloadSDCheck && (!isSDCardWritable)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                QuestionDialog permissionDialog = new QuestionDialog(mContext, true);
                                permissionDialog.setDialogTitle(android.R.string.dialog_alert_title);
                                permissionDialog.setDialogMessage(R.string.upgrade_wirte_sdcard_permission_denied);
                                permissionDialog.setDialogPositiveButtonText(R.string.ok);
                                permissionDialog.setPositiveButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.i(TAG, "permission dialog is clicked.");
                                        //set Download Path to Default Internal Path.
                                        Sys.setPicStreamPathToInternalStorage(mContext, false);
                                        Sys.requestCorrectPinDataProcess(mContext, null);
                                        Sys.updateStorageTokenInPreference(mContext, null);
                                    }
                                });
                                // Not cancelable, so the only way out is the OK button that
                                // performs the fallback.
                                permissionDialog.setCancelable(false);
                                permissionDialog.show();
                            }
                        });
                        return;
                    }
                    // A different token means the card is not the one recorded, so the token is
                    // written to the card and the mount point is saved.
                    if (!sameToken) {
                        Log.i(TAG, "checkExternalStorageChanged() token is different, will update token");
                        Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                        Sys.setExternalMountPoint(mContext, externalMountPoint);
                    } else {
                        Log.i(TAG, "checkExternalStorageChanged() token is the same, nothing to do");
                    }

                } else if (!hasSDCard && pinPathInExternal) {
                    Log.i(TAG, "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: true");
                    // Downloads are meant for the card but it is gone; the user is asked to switch
                    // back to internal storage.
                    showRemoveSDCardDialog();
                } else if (hasSDCard && !pinPathInExternal) {
                    Log.i(TAG, "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: false");
                    // Download location is internal and a card is present: recovery runs without
                    // forcing a full traversal.
                    Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                            NOT_FORCE_TRAVERSE_SD_CARD, NOT_MIGRATE_INTERNAL_PINED_FILE);

                    // A new card that is writable gets a token and the user is offered a move of
                    // downloads onto it; a new card that cannot be written gets neither.
                    if (!sameToken) {
                        boolean isSDCardWritable = Sys.IsExternalStorageCanWritable(mContext);
                        L.i(TAG, "isSDCardWritable:" + isSDCardWritable);
                        if (isSDCardWritable) {
                            Log.i(TAG, "checkExternalStorageChanged() token is different, will update token and show NEW dialog.");
                            Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                            showInsertSDCardDialog();
                        }
                    } else {
                        Log.i(TAG, "checkExternalStorageChanged() token is the same, nothing to do");
                    }

                    // The mount point is saved whether or not the token changed, so a later eject
                    // or missing card can be matched against it.
                    Sys.setExternalMountPoint(mContext, externalMountPoint);

                } else if (!hasSDCard && !pinPathInExternal) {
                    Log.i(TAG, "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: false"
                            + ", will dismiss Insert SD Card Dialog if it is showing.");
                    // With neither a card nor a card-based location, any offer to move to the card
                    // is stale.
                    dismissInsertSDCardDialog();
                    // A saved mount point means a card was used before; its download entries are
                    // corrected, and the saved point and pin-path time are reset, so this block
                    // acts once per removal.
                    String path = Sys.getExternalMountPoint(mContext);
                    if (path != null) {
                        Log.i(TAG, "checkExternalStorageChanged() last external mounted point: " + path);
                        Sys.requestCorrectPinDataProcess(mContext, path);
                        Sys.setExternalMountPoint(mContext, null);
                        Sys.setLastModifiedTimeOfPinPath(mContext, 0L);
                    }
                }

                // Reached after every branch except the early return for an unwritable card.
                movePinItemsFromAcerCloudDir();
            }
        }.start();
    }

    /**
     * Offers to move downloads to the card. Skips when the prompt is already showing. If a mount
     * point is saved but no longer available, the preferences are cleared instead of prompting; a
     * null saved point still shows the prompt.
     */
    private void showInsertSDCardDialog() {
        if (mInsertDialog != null && mInsertDialog.isShowing()) {
            L.i(TAG, "Insert SD Card dialog has already been displayed on the screen.");
            return;
        }

        String extPath = Sys.getExternalMountPoint(mContext);
        if (extPath != null && !Sys.checkStorageAvailable(extPath)) {
            L.e(TAG, "External storage does not exist, it might be removed while device is off."
                    + " Ignore Insert SD Card dialog.");
            Sys.setExternalMountPoint(mContext, null);
            Sys.setLastModifiedTimeOfPinPath(mContext, 0L);

        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // A new QuestionDialog is created on each show, replacing any earlier one held
                    // in mInsertDialog.
                    mInsertDialog = new QuestionDialog(mContext);
                    mInsertDialog.setPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The mount point is read again on click because the card may have
                            // been removed while the prompt was open; null cancels the move.
                            String extPath = Sys.getExternalMountPoint(mContext);
                            if (extPath == null) {
                                L.e(TAG, "External storage does not exist now, it might be removed"
                                        + " while the dialog is shown on the screen."
                                        + " The file migration will be canceled.");

                            } else {
                                // The new download root is derived from the mount point; photo
                                // apps instead use their app cache directory on the path from
                                // Sys.getExternalStorageDirectory.
                                String rootPath = PinManager.generatePinRootPath(mContext, extPath);
                                if (Sys.isPhotoApp(mContext)) {
                                    String path = Sys
                                            .getExternalStorageDirectory(mContext);
                                    rootPath = Sys
                                            .concatAppCacheDir(mContext, path);
                                }
                                // Preferences switch to the card before any copying starts, and
                                // the non-cancelable progress dialog is shown from the click
                                // handler.
                                Sys.setDownloadStorageLocation(mContext, rootPath);
                                Sys.setPicStreamPathToExternalStorage(mContext, extPath);
                                MovingFilesDialog dialog = new MovingFilesDialog(mContext, true);
                                dialog.setCancelable(false);
                                dialog.show();
                                // Three ways to move: photo apps copy their cache on
                                // MoveCachedFilesThread; other apps with no device id (-1) have
                                // nothing to move and broadcast completion at once for app type 0
                                // or 1; otherwise the app's cloud service is started with the move
                                // action and both paths.
                                if (Sys.isPhotoApp(mContext)) {
                                    // The source is the app cache directory under primary shared
                                    // storage, laid out like the destination so the same folder
                                    // names can be appended to both.
                                    String srcPath = Sys
                                            .concatAppCacheDir(mContext, Environment.getExternalStorageDirectory()
                                                    .getAbsolutePath());
                                    String dstPath = rootPath;
                                    // The copy runs on its own thread, which rewrites the database
                                    // paths of each folder after that folder has been copied.
                                    new MoveCachedFilesThread(srcPath, dstPath).start();
                                } else if (GlobalPreferencesManager.getLong(mContext,
                                        "cloud_pc_device_id", -1L) == -1L) {
                                    Log.i(TAG, "CLOUD_DEVICE_ID is invalid.");
                                    Intent intent = null;
                                    // Type codes here come from the application info, not from the
                                    // package name used when registering the dialog-start
                                    // receiver.
                                    int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
                                    switch (appType) {
                                        case 0:
                                            intent = new Intent("com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_COMPLETE");
                                            break;
                                        case 1:
                                            intent = new Intent("com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_COMPLETE");
                                            break;
                                        default:
                                            break;
                                    }
                                    mContext.sendBroadcast(intent);
                                } else {
                                    //Send service to tell download service which internal need to clear
                                    String serviceIntent = null;
                                    int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
                                    switch (appType) {
                                        case 0:
                                            serviceIntent = "com.galdador.c5music.cloudservice";
                                            break;
                                        case 1:
                                            serviceIntent = "com.galdador.c5video.cloudservice";
                                            break;
                                        case 2:
                                            serviceIntent = "com.galdador.c5photo.cloudservice";
                                            break;
                                        default:
                                            break;
                                    }
                                    // Setting the package keeps the start request inside this app;
                                    // newer Android releases refuse to start a service from an
                                    // implicit intent without it.
                                    Intent intent = new Intent(serviceIntent);
                                    intent.setPackage(mContext.getPackageName());
                                    // The service receives the primary storage path as the move
                                    // source and the card mount point as the destination.
                                    intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_MOVE_DOWNLOADED_FILES);
                                    intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH", Environment.getExternalStorageDirectory().getPath());
                                    intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH", extPath);
                                    mContext.startService(intent);
                                }
                            }
                        }
                    });

                    mInsertDialog.setDialogTitle(android.R.string.dialog_alert_title);
                    mInsertDialog.setDialogMessage(R.string.message_insert_sd_card);
                    mInsertDialog.setDialogPositiveButtonText(R.string.ok);
                    mInsertDialog.setDialogNegativeButtonText(R.string.not_now);
                    mInsertDialog.setOnDismissListener(mDialogDismissListener);
                    mInsertDialog.show();
                }

            });//end of mHandler.post

        }

    }

    /**
     * Tells the user the card holding downloads was removed. A second call while it is showing is
     * ignored; otherwise a new non-cancelable dialog is posted whose OK button moves the download
     * path back to internal storage, asks for pin data correction with a null path and clears the
     * stored token.
     */
    private void showRemoveSDCardDialog() {
        if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
            L.i(TAG, "Insert SD Card dialog has already been displayed on the screen.");
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRemoveDialog = new QuestionDialog(mContext, true);
                    mRemoveDialog.setDialogTitle(R.string.title_remove_sd_card);
                    mRemoveDialog.setDialogMessage(R.string.message_remove_sd_card);
                    mRemoveDialog.setDialogPositiveButtonText(R.string.ok);
                    mRemoveDialog.setCancelable(false);
                    mRemoveDialog.setPositiveButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "showRemoveSDCardDialog is clicked.");
                            //set Download Path to Default Internal Path.
                            Sys.setPicStreamPathToInternalStorage(mContext, false);
                            Sys.requestCorrectPinDataProcess(mContext, null);
                            Sys.updateStorageTokenInPreference(mContext, null);
                        }
                    });
                    mRemoveDialog.setOnDismissListener(mDialogDismissListener);
                    mRemoveDialog.show();
                }
            });
        }
    }

    /**
     * Closes the prompt only if it is showing and clears the field so a later show builds a fresh
     * dialog; it is called directly, not through mHandler.
     */
    private void dismissRemoveSDCardDialog() {
        if (mRemoveDialog != null && mRemoveDialog.isShowing()) {
            mRemoveDialog.dismiss();
            mRemoveDialog = null;
        }
    }

    private void dismissInsertSDCardDialog() {
        if (mInsertDialog != null && mInsertDialog.isShowing()) {
            mInsertDialog.dismiss();
            mInsertDialog = null;
        }
    }

    /**
     * Reacts to mount and eject broadcasts for volumes other than primary storage and the system
     * media path. It reads the same state as checkExternalStorageChanged, but also requires the
     * affected path to match the download location or the saved mount point before acting.
     */
    private class MediaStateReceiver extends BroadcastReceiver {
        private static final String TAG = "MediaStateReceiver@DownloadStorageHandler";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive() intent is null.");
                return;
            }

            // Without a signed-in account nothing is tracked, so both mount and eject are ignored.
            if (!Sys.isSignedInAcerCloud(mContext)) {
                Log.i(TAG, "checkExternalStorageChanged() AcerId doesn't exist, skip action");
                return;
            }

            Log.i(TAG, "onReceive() action: " + intent.getAction());

            String externalMountPoint = Sys.getExternalStorageDirectory(mContext);
            String rootPinPath = Sys.getDownloadStorageLocation(mContext);
            boolean hasSDCard = Sys.checkStorageAvailable(externalMountPoint);
            boolean sameToken = Sys.checkTargetStorageValid(mContext, externalMountPoint);
            boolean pinPathInExternal = !rootPinPath.startsWith(Environment
                    .getExternalStorageDirectory().getAbsolutePath());

            Log.i(TAG, "checkExternalStorageChanged() externalMountPoint: " + externalMountPoint
                    + ", rootPinPath: " + rootPinPath + ", hasSDCard: " + hasSDCard + ", tokenValid: "
                    + sameToken + ", pinPathInExternal: " + pinPathInExternal);

            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // The volume path comes from the intent's file: URI, which the filter's data
                // scheme requires to be present.
                String mountedPoint = intent.getData().getPath();

                if (!SYSTEM_MEDIA_PATH.equals(mountedPoint)
                        && !Environment.getExternalStorageDirectory().getAbsolutePath()
                        .equals(mountedPoint)) {

                    if (pinPathInExternal && hasSDCard) {
                        // hasSDCard now reflects whether the download folder could be created on
                        // the card, so a failure drops into a branch that does nothing.
                        hasSDCard = Sys.mkdirs(rootPinPath);
                        Log.i(TAG, "checkExternalStorageChanged() pinPath is invalid, hasSDCard set to false" +
                                ", pinPath: " + rootPinPath);
                    }

                    if (hasSDCard && pinPathInExternal) {
                        Log.i(TAG, "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: true.");

                        // With two secondary volumes, a mount of the one not holding downloads is
                        // ignored; e.g. location /ext1/pin with mount /ext2 is skipped, while
                        // mount /ext1 proceeds.
                        if (!rootPinPath.startsWith(mountedPoint)) {
                            Log.i(TAG, "checkExternalStorageChanged() An external storage is used"
                                    + ", skip the second external storage: " + mountedPoint);
                        } else {
                            dismissRemoveSDCardDialog();
                            // Unlike the polling path, recovery here also migrates internally
                            // pinned files.
                            Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                                    FORCE_TRAVERSE_SD_CARD, MIGRATE_INTERNAL_PINED_FILE);

                            // The token is written only when it differs, but the mount point is
                            // saved every time.
                            if (!sameToken) {
                                Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                            }
                            Sys.setExternalMountPoint(mContext, externalMountPoint);
                        }

                    } else if (hasSDCard && !pinPathInExternal) {
                        Log.i(TAG, "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: false");
                        // Internal location with a card just mounted: recovery without forced
                        // traversal but with migration, then the same token-and-prompt rule as the
                        // polling path.
                        Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                                NOT_FORCE_TRAVERSE_SD_CARD, MIGRATE_INTERNAL_PINED_FILE);

                        if (!sameToken) {
                            boolean isSDCardWritable = Sys.IsExternalStorageCanWritable(mContext);
                            L.i(TAG, "isSDCardWritable:" + isSDCardWritable);
                            if (isSDCardWritable) {
                                Log.i(TAG, "checkExternalStorageChanged() token is different,"
                                        + " will update token and show Insert SD Card dialog.");
                                Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                                showInsertSDCardDialog();
                            }
                        } else {
                            Log.i(TAG, "checkExternalStorageChanged() token is the same, nothing to do");
                        }
                        Sys.setExternalMountPoint(mContext, externalMountPoint);
                    } else if (!hasSDCard && pinPathInExternal) {
                        Log.i(TAG, "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: true, nothing to do");
                    } else if (!hasSDCard && !pinPathInExternal) {
                        Log.i(TAG, "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: false, nothing to do");
                    }
                } else {
                    Log.i(TAG, "onReceive() skip the mounted point: " + mountedPoint);
                }

            } else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                // Eject handling does not branch on hasSDCard; it compares the ejected path with
                // the download location or the saved mount point.
                String ejectPoint = intent.getData().getPath();
                if (!SYSTEM_MEDIA_PATH.equals(ejectPoint)
                        && !Environment.getExternalStorageDirectory().getAbsolutePath()
                        .equals(ejectPoint)) {

                    if (pinPathInExternal) {
                        Log.i(TAG, "checkExternalStorageChanged() hasSDCard: " + hasSDCard + ", pinPathInExternal: true");
                        // Only the volume holding downloads triggers the removal prompt and clears
                        // the stored token; e.g. location /ext1/pin with eject /ext2 does nothing.
                        if (rootPinPath.startsWith(ejectPoint)) {
                            showRemoveSDCardDialog();
                            Sys.updateStorageTokenInPreference(mContext, null);
                        } else {
                            Log.i(TAG, "checkExternalStorageChanged() the download path is not removed, nothing to do");
                        }
                    } else {
                        // Internal location: if the ejected volume is the one last saved, entries
                        // pointing at it are corrected, the offer to move is dismissed, and the
                        // saved point and pin-path time are reset, as in the no-card case of
                        // checkExternalStorageChanged.
                        String lastMountedPoint = Sys.getExternalMountPoint(mContext);

                        Log.i(TAG, "checkExternalStorageChanged() hasSDCard: " + hasSDCard
                                + ", pinPathInExternal: false"
                                + ", will correct download items whose local copy path is in ejectPath:"
                                + ejectPoint
                                + ", lastMountedPoint: " + lastMountedPoint);

                        if (ejectPoint.equals(lastMountedPoint)) {
                            dismissInsertSDCardDialog();
                            Sys.requestCorrectPinDataProcess(mContext, ejectPoint);
                            Sys.setExternalMountPoint(mContext, null);
                            Sys.setLastModifiedTimeOfPinPath(mContext, 0L);
                        }
                    }
                } else {
                    Log.i(TAG, "onReceive() skip the eject path: " + ejectPoint);
                }
            }

        }
    }

    /**
     * Set when the dialog-start receiver is registered and compared with every action that
     * receiver gets.
     */
    private String mMoveAcerCloudDirDialogActionStart;
    /**
     * Holds the most recent progress dialog; each start broadcast replaces it with a new one.
     */
    private MovingAcerCloudDirFilesDialog mMovingAcerCloudDirFilesDialog;

    /**
     * Opens the move progress dialog when the start broadcast arrives, taking the total item count
     * from its extra, or 0 when the extra is absent.
     */
    private class AcerCloudDirDataDialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            L.i(TAG, "receive action: " + action);

            if (mMoveAcerCloudDirDialogActionStart.equals(action)) {
                L.i(TAG, mMoveAcerCloudDirDialogActionStart
                        + ": Opening dialog of moving AcerCloud/ files.");
                int size = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", 0);
                displayMovingAcerCloudDirDataDialog(size);
            }
        }

    }

    /**
     * Asks the app's cloud service to move downloaded items out of the cloud folder while the
     * preference flag says the transfer is not complete. Nothing happens without an available
     * card, and only app types 0 and 1 have a service name; other types just log.
     */
    private void movePinItemsFromAcerCloudDir() {
        boolean moving_completed = PreferencesManager.getBoolean(mContext, "com.galdador.acermvplib.pref.PREFERENCE_ACER_CLOUD_DIR_DATA_TRANSFERRED", false);

        if (!moving_completed) {
            String externalMountPoint = Sys.getExternalStorageDirectory(mContext);
            boolean hasSDCard = Sys.checkStorageAvailable(externalMountPoint);

            if (hasSDCard) {
                String serviceIntent = null;

                int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
                switch (appType) {
                    case 0:
                        serviceIntent = "com.galdador.c5music.cloudservice";
                        break;
                    case 1:
                        serviceIntent = "com.galdador.c5video.cloudservice";
                        break;
                    default:
                        break;
                }

                if (serviceIntent == null) {
                    L.i(TAG, "serviceIntent is null, exit.");
                } else {
                    Intent intent = new Intent(serviceIntent);
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", DownloadDefines.ACTION_MOVE_DIR_ACERCLOUD_FILES);

                    mContext.startService(intent);
                }
            }
        }
    }

    /**
     * Creates a new non-cancelable dialog showing the total count on each call; earlier dialogs
     * are not dismissed here.
     */
    private void displayMovingAcerCloudDirDataDialog(final int totalSize) {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMovingAcerCloudDirFilesDialog = new MovingAcerCloudDirFilesDialog(mContext, true);
                mMovingAcerCloudDirFilesDialog.setCancelable(false);
                mMovingAcerCloudDirFilesDialog.setTotalSize(totalSize);
                mMovingAcerCloudDirFilesDialog.show();
            }
        });
    }

    /**
     * Rewrites local_copy_path of each media row whose path starts with pinPath, swapping in
     * pinPathNew. Called by MoveCachedFilesThread after each folder is copied and before its
     * source is deleted.
     */
    private void updateItemPath(String pinPath, String pinPathNew) {
        // -1 means no device id is stored; non-photo apps then have no table, while photo apps
        // fall back to MY_CLOUDPC_ID.
        long psnId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1L);

        // Non-photo apps with no device id have no table to update. A photo app with no device id
        // uses MY_CLOUDPC_ID.
        if (psnId == -1L && !Sys.isPhotoApp(mContext)) {
            return;
        }

        Uri uri = null;
        if (psnId == -1L && Sys.isPhotoApp(mContext)) {
            uri = CloudMediaManager.getMediaTableUri(mContext, CloudMediaManager.MY_CLOUDPC_ID);
        } else {
            uri = CloudMediaManager.getMediaTableUri(mContext, psnId);
        }

        // Without a table URI there is nothing to update.
        if (uri == null) {
            return;
        }
        ContentResolver cr = mContext.getContentResolver();
        String selection = "local_copy_path LIKE ?";
        // The trailing % makes this a prefix match in SQL LIKE.
        String[] selectionArgs = new String[]{pinPath + "%"};
        String[] projection = new String[]{"object_id", "local_copy_path"};

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        // Updates are collected while the cursor is read and applied as one batch, one operation
        // per object_id.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        String object_id;
        String strPath;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    object_id = cursor.getString(cursor.getColumnIndex("object_id"));
                    strPath = cursor.getString(cursor.getColumnIndex("local_copy_path"));
                    // e.g. pinPath /int/c/pin_temp/ and pinPathNew /ext/c/pin_temp/ turn
                    // /int/c/pin_temp/a.jpg into /ext/c/pin_temp/a.jpg; String.replace acts on
                    // every occurrence in the string.
                    strPath = strPath.replace(pinPath, pinPathNew);
                    ops.add(ContentProviderOperation.newUpdate(uri)
                            .withSelection("object_id = ?", new String[]{object_id})
                            .withValue("local_copy_path", strPath)
                            .build()
                    );

                } while (cursor.moveToNext());
                // The batch goes to a fixed provider authority and runs only when at least one row
                // matched; failures are printed and not rethrown, so the caller carries on with
                // its next step.
                try {
                    mContext.getContentResolver().applyBatch("com.galdador.c5photo.provider.CloudMediaProvider", ops);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            // Closed whether or not any rows matched.
            cursor.close();
        }
    }

    /**
     * Copies the photo app's cache folders from one root to another, one folder at a time.
     * Broadcasts a start with the total file count, a running count after each copied file, and a
     * completion that carries an extra only when copying failed.
     */
    private class MoveCachedFilesThread extends Thread {
        private final String mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
        private final String mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";
        private final String mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";
        /**
         * Folder names are appended directly to the source and destination roots, so both roots
         * must end with a separator; this order is the copy order.
         */
        String[] mFolder = {"pin_temp/", PCS_PIN_DIR, SHAREBYME_PIN_DIR, SHAREWITHME_PIN_DIR, EXTERNAL_SHARE_DIR};
        private static final String PCS_PIN_DIR = "pcs_temp/";
        private static final String SHAREBYME_PIN_DIR = "share/sbm/";
        private static final String SHAREWITHME_PIN_DIR = "share/swm/";
        private static final String EXTERNAL_SHARE_DIR = "external_share/";
        private final String mSrcPath;
        private final String mDstPath;
        /**
         * Files copied so far across all folders, so progress keeps rising from folder to folder
         * instead of restarting.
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
            mContext.sendBroadcast(intent);
        }

        private void broadcastMovefileProgress(int progress) {
            Intent intent = new Intent(mMovefileActionProgress);
            intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", progress);
            mContext.sendBroadcast(intent);
        }

        /**
         * The extra is added only when true, so a completion without it signals success.
         */
        private void broadcastMovefileComplete(boolean insufficientSpace) {
            Intent intent = new Intent(mMovefileActionComplete);
            if (insufficientSpace) {
                intent.putExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", insufficientSpace);
            }
            mContext.sendBroadcast(intent);
        }

        /**
         * Counts regular files recursively; a missing or unreadable directory lists as null and
         * counts 0. E.g. a.jpg plus sub/b.jpg gives 2.
         */
        private int getFilesCount(File file) {
            int size = 0;
            File[] filelist = file.listFiles();
            if (filelist != null) {
                for (File item : filelist) {
                    if (item.isDirectory()) {
                        size += getFilesCount(item);
                    } else {
                        ++size;
                    }
                }
            }
            return size;
        }

        /**
         * Sum over all five folders, sent as the total in the start broadcast so progress values
         * run from 1 up to it.
         */
        private int getTotalCount(String srcPath) {
            int size = 0;
            for (String dir : mFolder) {
                File file = new File(srcPath + dir);
                size += getFilesCount(file);
            }
            return size;
        }

        @Override
        public void run() {
            // Empty roots end the thread without any broadcast, so listeners see neither start nor
            // completion.
            if (TextUtils.isEmpty(mSrcPath) || TextUtils.isEmpty(mDstPath)) {
                return;
            }

            // notify that moving has started
            broadcastMovefileStart(getTotalCount(mSrcPath));
            // Each folder's source is deleted only after its copy finished. An IOException stops
            // the remaining folders and completion is broadcast with true.
            boolean failed = false;
            // Per folder: copy, rewrite database paths, then delete the source; an IOException
            // skips the rewrite and delete for that folder and all later ones.
            try {
                for (String dir : mFolder) {
                    copyDir(new File(mSrcPath + dir), new File(mDstPath + dir));
                    updateItemPath(mSrcPath + dir, mDstPath + dir);
                    deleteDir(new File(mSrcPath + dir));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

            // notify that moving has completed
            broadcastMovefileComplete(failed);
        }

        /**
         * Recursively copies a file or directory tree; a missing source is skipped silently. Each
         * copied file raises mCount and broadcasts it.
         */
        private void copyDir(File sourceLocation, File targetLocation) throws IOException {
            if (sourceLocation.exists()) {
                if (sourceLocation.isDirectory()) {
                    String[] children = sourceLocation.list();
                    for (int i = 0; i < children.length; i++) {
                        copyDir(new File(sourceLocation, children[i]),
                                new File(targetLocation, children[i]));
                    }
                } else {
                    // checkFilePathExist is true only for a regular file, so for a parent
                    // directory it returns false and Sys.mkdirs is called before each file is
                    // written.
                    File directory = targetLocation.getParentFile();
                    if (!checkFilePathExist(directory.getAbsolutePath())) {
                        Sys.mkdirs(directory.getAbsolutePath());
                    }
                    // The output is opened inside the input's try, so the input is closed even if
                    // creating the output fails.
                    InputStream in = new FileInputStream(sourceLocation);
                    try {
                        OutputStream out = new FileOutputStream(targetLocation);
                        try {
                            // Copy the bits from the input stream to the output stream
                            byte[] buf = new byte[1024];
                            int len;
                            // read returns -1 at end of stream, which ends the loop; each chunk is
                            // at most 1024 bytes.
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }

                    // notify progress of moved files
                    broadcastMovefileProgress(++mCount);
                }
            }
        }

        /**
         * Deletes depth first so each directory is empty when its own delete runs; plain files go
         * straight to the delete, and the delete results are ignored.
         */
        private void deleteDir(File dir) {
            if (dir.exists() && dir.isDirectory()) {
                File files[] = dir.listFiles();
                if (files != null) {
                    for (File file : files)
                        deleteDir(file);
                }
            }
            dir.delete();
        }

        /**
         * True only for an existing regular file; an empty or null path gives false.
         */
        private boolean checkFilePathExist(String path) {
            boolean exist = false;
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                exist = file.exists() && file.isFile();
            }
            return exist;
        }
    }
}
