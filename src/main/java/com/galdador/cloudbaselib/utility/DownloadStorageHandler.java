/*
 * Tracks whether a secondary storage volume is present and keeps the download location, stored
 * mount point and storage token in step with it, asking the user through dialogs when the download
 * root must move or has gone. There are two entry points. checkExternalStorageChanged runs a
 * one-off comparison on a worker thread, and the registered MediaStateReceiver reacts to mount and
 * eject broadcasts for a specific path. Both read the same inputs: the volume's availability,
 * whether its token matches, and whether the download root lies outside primary external storage.
 * From these they pick one of four cases. Both dialogs are built and shown by runnables posted to
 * the supplied Handler, and their fields keep the instance so a trigger while one is showing opens
 * no second copy.
 */
package com.galdador.cloudbaselib.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.galdador.ccd.debug.L;
import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.ui.MovingFilesDialog;
import com.galdador.cloudbaselib.ui.QuestionDialog;

public class DownloadStorageHandler {
    private static final String TAG = "DownloadStorageHandler";

    /**
     * Mount and eject events for this path, and for the primary external storage path, are ignored
     * by the receiver, so only a secondary volume is treated as the SD card.
     */
    private static final String SYSTEM_MEDIA_PATH = "/system/media";

    /**
     * Named values for the positional boolean arguments of
     * Sys.recoverDownloadFilesFromExternalStorage; the startup check always passes
     * NOT_MIGRATE_INTERNAL_PINED_FILE while the receiver always passes
     * MIGRATE_INTERNAL_PINED_FILE.
     */
    private static final boolean FORCE_TRAVERSE_SD_CARD = true;
    private static final boolean NOT_FORCE_TRAVERSE_SD_CARD = false;
    private static final boolean MIGRATE_INTERNAL_PINED_FILE = true;
    private static final boolean NOT_MIGRATE_INTERNAL_PINED_FILE = false;

    private Context mContext;
    /**
     * Every dialog is created and shown inside a runnable posted here, which is how the worker
     * thread of checkExternalStorageChanged reaches the dialog code.
     */
    private Handler mHandler;
    /**
     * Assigned inside the posted runnables and set back to null only by the dismiss helpers, and
     * only when the dialog was showing.
     */
    private QuestionDialog mRemoveDialog;
    private QuestionDialog mInsertDialog;
    /**
     * Attached to a dialog when it is built, so it must be set before a dialog appears; a later
     * change does not reach a dialog already on screen.
     */
    private DialogInterface.OnDismissListener mDialogDismissListener;
    /**
     * Non-null exactly while the receiver is registered with mContext.
     */
    private MediaStateReceiver mMediaStateReceiver;

    public DownloadStorageHandler(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void setDialogDismissListener(DialogInterface.OnDismissListener listener) {
        mDialogDismissListener = listener;
    }

    /**
     * The null check keeps a second call from registering another receiver instance that could
     * never be unregistered through this field.
     */
    public void registerMediaStateReceiver() {
        if (mMediaStateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media broadcasts carry a file Uri of the volume path, and a filter without a data
            // scheme does not match intents that have data, so without this line neither action
            // would arrive.
            filter.addDataScheme("file");
            mMediaStateReceiver = new MediaStateReceiver();
            mContext.registerReceiver(mMediaStateReceiver, filter);
        } else {
            L.w(TAG, "MediaStateReceiver is already registered.");
        }
    }

    public void unregisterMediaStateReceiver() {
        if (mMediaStateReceiver != null) {
            // Android throws if an unregistered receiver is removed, which the null check
            // prevents; resetting the field allows a later register call.
            mContext.unregisterReceiver(mMediaStateReceiver);
            mMediaStateReceiver = null;
        } else {
            L.w(TAG, "MediaStateReceiver is not registered.");
        }
    }

    /**
     * Runs its decision on a new thread, with no result returned, and routes any dialog through
     * mHandler; each call starts a fresh thread.
     */
    public void checkExternalStorageChanged() {
        if (!Sys.isSignedInAcerCloud(mContext)) {
            L.i(TAG, "AcerCloud account doesn't exist, do not need to check.");
            return;
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                String externalMountPoint = Sys.getExternalStorageDirectory();
                String rootPinPath = Sys.getDownloadStorageLocation(mContext);
                boolean hasSDCard = Sys.checkStorageAvailable(externalMountPoint);
                boolean tokenValid = Sys.checkTargetStorageValid(mContext, externalMountPoint);
                // True when the download root is not under primary external storage. For example,
                // with primary storage at /storage/emulated/0 and a root of /storage/sdcard1/pins,
                // the value is true.
                boolean pinPathInExternal = (!rootPinPath.startsWith(Environment
                        .getExternalStorageDirectory().getAbsolutePath()));
                Log.i(TAG, "checkExternalStorageChanged() externalMountPoint: "
                        + externalMountPoint + ", rootPinPath: " + rootPinPath + ", hasSDCard: "
                        + hasSDCard + ", sameToken: " + tokenValid + ", pinPathInExternal: "
                        + pinPathInExternal);

                // Recreates the download root on the volume if it is missing; a failure is only
                // logged and the case below still runs.
                if (pinPathInExternal && hasSDCard) {
                    if (!Sys.mkdirs(rootPinPath)) {
                        Log.w(TAG,
                                "checkExternalStorageChanged() pinPath cannot be created, pinPath: "
                                        + rootPinPath);
                    }
                }

                // Case one: the volume is present and already holds the download root, so any
                // leftover remove prompt is closed and downloads are recovered with a forced
                // traversal of the volume.
                if (hasSDCard && pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: true, dismiss Remove SD Card dialog if it is showing.");

                    dismissRemoveSDCardDialog();

                    Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                            FORCE_TRAVERSE_SD_CARD, NOT_MIGRATE_INTERNAL_PINED_FILE);

                    // In this case the mount point is stored only when the token had to be
                    // rewritten; a matching token leaves the stored value as it was.
                    if (!tokenValid) {
                        Log.i(TAG,
                                "checkExternalStorageChanged() token is different, will update token");
                        Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                        Sys.setExternalMountPoint(mContext, externalMountPoint);
                    } else {
                        Log.i(TAG,
                                "checkExternalStorageChanged() token is the same, nothing to do");
                    }

                } else if (!hasSDCard && pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: true");

                    // Case two: the download root points at a volume that is not available, so the
                    // user is told the card was removed.
                    showRemoveSDCardDialog();

                } else if (hasSDCard && !pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: false");
                    // Case three: a volume is present but downloads live in primary storage, so
                    // recovery runs without a forced traversal.
                    Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                            NOT_FORCE_TRAVERSE_SD_CARD, NOT_MIGRATE_INTERNAL_PINED_FILE);

                    if (!tokenValid) {
                        Log.i(TAG,
                                "checkExternalStorageChanged() token is different, will update token and show NEW dialog.");
                        Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                        // Called before setExternalMountPoint below, so the availability check in
                        // showInsertSDCardDialog reads the previously stored mount point, not this
                        // one.
                        showInsertSDCardDialog();
                    } else {
                        Log.i(TAG,
                                "checkExternalStorageChanged() token is the same, nothing to do");
                    }
                    Sys.setExternalMountPoint(mContext, externalMountPoint);

                } else if (!hasSDCard && !pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: false, will dismiss Insert SD Card Dialog if it is showing.");
                    // Case four: no volume and an internal root; any insert prompt is closed,
                    // since there is nothing left to move to.
                    dismissInsertSDCardDialog();
                    final String path = Sys.getExternalMountPoint(mContext);
                    // A non-null stored point means a volume was in use earlier; its pin data is
                    // corrected for that path, and the point and last-modified time are cleared so
                    // this branch does no work on the next run.
                    if (path != null) {
                        Log.i(TAG,
                                "checkExternalStorageChanged() last external mounted point: "
                                        + path);
                        Sys.requestCorrectPinDataProcess(mContext, path);
                        Sys.setExternalMountPoint(mContext, null);
                        Sys.setLastModifiedTimeOfPinPath(mContext, 0L);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Offers to move downloads to the volume; the posted dialog's right button does the move, and
     * its left button has no listener set here.
     */
    private void showInsertSDCardDialog() {
        if ((mInsertDialog != null) && mInsertDialog.isShowing()) {
            L.i(TAG, "Insert SD Card dialog has already been displayed on the screen.");
        } else {
            final String extPath = Sys.getExternalMountPoint(mContext);
            // A stored mount point that is no longer available is treated as a card taken out
            // while the device was off: the stored point and last-modified time are cleared and no
            // dialog is shown.
            if (extPath != null && !Sys.checkStorageAvailable(extPath)) {
                L.e(TAG,
                        "External storage does not exist, it might be removed while device is off. Ignore Insert SD Card dialog.");
                Sys.setExternalMountPoint(mContext, null);
                Sys.setLastModifiedTimeOfPinPath(mContext, 0L);
                return;
            }

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mInsertDialog = new QuestionDialog(mContext);
                    mInsertDialog.setRightBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Read again at click time, because an eject handled while the dialog
                            // was open sets the stored point to null.
                            final String extPath = Sys.getExternalMountPoint(mContext);
                            if (extPath == null) {
                                L.e(TAG,
                                        "External storage does not exist now, it might be removed while the dialog is shown on the screen. The file migration will be canceled.");
                                return;
                            }
                            // The download location and picture-stream path are switched to the
                            // volume before the move service starts, so later reads see the new
                            // root.
                            String rootPath = PinManager.generatePinRootPath(mContext, extPath);
                            Sys.setDownloadStorageLocation(mContext, rootPath);
                            Sys.setPicStreamPathToExternalStorage(mContext, extPath);
                            // Not cancelable, so it stays on screen while the service runs.
                            MovingFilesDialog movingFilesDialog = new MovingFilesDialog(mContext,
                                    true);
                            movingFilesDialog.setCancelable(false);
                            movingFilesDialog.show();

                            // service action depends on the app type (0: music, 1: video, 2: photo)
                            String command = null;
                            switch (Sys.getAcerCloudAppType(mContext.getApplicationInfo())) {
                                case 0:
                                    command = "com.galdador.c5music.cloudservice";
                                    break;
                                case 1:
                                    command = "com.galdador.c5video.cloudservice";
                                    break;
                                case 2:
                                    command = "com.galdador.c5photo.cloudservice";
                                    break;
                                default:
                                    break;
                            }
                            Intent intent = new Intent(command);
                            intent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION", 16);
                            // The source is the primary external storage root and the destination
                            // is the volume mount point, not the pin root generated above.
                            intent.putExtra(
                                    "com.galdador.mvp.extra.EXTRA_MOVE_SRC_DOWNLOAD_PATH", Environment
                                            .getExternalStorageDirectory().getPath());
                            intent.putExtra(
                                    "com.galdador.mvp.extra.EXTRA_MOVE_DEST_DOWNLOAD_PATH", extPath);
                            mContext.startService(intent);
                        }
                    });
                    mInsertDialog.setDialogTitle(android.R.string.dialog_alert_title);
                    mInsertDialog.setDialogMessage(R.string.message_insert_sd_card);
                    mInsertDialog.setDialogRightBtnText(R.string.ok);
                    mInsertDialog.setDialogLeftBtnText(R.string.not_now);
                    mInsertDialog.setOnDismissListener(mDialogDismissListener);
                    mInsertDialog.show();
                }
            });
        }
    }

    /**
     * Tells the user the card holding the downloads was removed; its single button resets storage
     * state to internal.
     */
    private void showRemoveSDCardDialog() {
        if ((mRemoveDialog != null) && mRemoveDialog.isShowing()) {
            L.i(TAG, "Insert SD Card dialog has already been displayed on the screen.");
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mRemoveDialog = new QuestionDialog(mContext, true);
                    mRemoveDialog.setDialogTitle(R.string.title_remove_sd_card);
                    mRemoveDialog.setDialogMessage(R.string.message_remove_sd_card);
                    mRemoveDialog.setDialogLeftBtnText(R.string.ok);
                    // The dialog cannot be dismissed by back or an outside touch, so the button
                    // listener below is the only way to close it.
                    mRemoveDialog.setCancelable(false);
                    mRemoveDialog.setLeftBtnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "showRemoveSDCardDialog is clicked.");
                            // The picture stream returns to internal storage, pin data is
                            // corrected with a null path, and the stored storage token is cleared.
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
     * When the dialog is not showing, the field keeps its old reference; the isShowing checks in
     * the show methods still let a new dialog be created.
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
     * onReceive handles one broadcast for one path, checking that path against the download root,
     * unlike the startup check that looks only at overall state.
     */
    private class MediaStateReceiver extends BroadcastReceiver {

        private static final String TAG = "MediaStateReceiver@DownloadStorageHandler";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive() intent is null.");
                return;
            }
            if (!Sys.isSignedInAcerCloud(mContext)) {
                Log.i(TAG, "checkExternalStorageChanged() AcerId doesn't exist, skip action");
                return;
            }
            Log.i(TAG, "onReceive() action: " + intent.getAction());

            // The same five inputs as the startup check, read again for each broadcast.
            String externalMountPoint = Sys.getExternalStorageDirectory();
            String rootPinPath = Sys.getDownloadStorageLocation(mContext);
            boolean hasSDCard = Sys.checkStorageAvailable(externalMountPoint);
            boolean tokenValid = Sys.checkTargetStorageValid(mContext, externalMountPoint);
            boolean pinPathInExternal = (!rootPinPath.startsWith(Environment
                    .getExternalStorageDirectory().getAbsolutePath()));
            Log.i(TAG, "checkExternalStorageChanged() externalMountPoint: " + externalMountPoint
                    + ", rootPinPath: " + rootPinPath + ", hasSDCard: " + hasSDCard
                    + ", tokenValid: " + tokenValid + ", pinPathInExternal: " + pinPathInExternal);

            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                String mountedPath = intent.getData().getPath();
                // Mounts of system media or primary storage are not candidate SD cards, so nothing
                // changes.
                if (SYSTEM_MEDIA_PATH.equals(mountedPath)
                        || Environment.getExternalStorageDirectory().getAbsolutePath()
                                .equals(mountedPath)) {
                    Log.i(TAG, "onReceive() skip the mounted point: " + mountedPath);
                    return;
                }

                if (pinPathInExternal && hasSDCard) {
                    // Here hasSDCard becomes the result of creating the download root. If it
                    // cannot be created, flow falls into the case with no volume and an external
                    // root, which does nothing.
                    hasSDCard = Sys.mkdirs(rootPinPath);
                    Log.i(TAG,
                            "checkExternalStorageChanged() pinPath is invalid, hasSDCard set to false, pinPath: "
                                    + rootPinPath);
                }

                if (hasSDCard && pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: true.");

                    // With the root on the volume, a mount of a different path means a second
                    // volume appeared; only a mount under the current root continues.
                    if (!rootPinPath.startsWith(mountedPath)) {
                        Log.i(TAG,
                                "checkExternalStorageChanged() An external storage is used, skip the second external storage: "
                                        + mountedPath);
                        return;
                    }

                    dismissRemoveSDCardDialog();
                    // Unlike the startup check, recovery here passes MIGRATE_INTERNAL_PINED_FILE;
                    // the mount point is stored whatever the token state.
                    Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                            FORCE_TRAVERSE_SD_CARD, MIGRATE_INTERNAL_PINED_FILE);

                    if (!tokenValid) {
                        Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                    }
                    Sys.setExternalMountPoint(mContext, externalMountPoint);
                } else if (hasSDCard && !pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: true, pinPathInExternal: false");

                    Sys.recoverDownloadFilesFromExternalStorage(mContext, externalMountPoint,
                            NOT_FORCE_TRAVERSE_SD_CARD, MIGRATE_INTERNAL_PINED_FILE);

                    if (!tokenValid) {
                        Log.i(TAG,
                                "checkExternalStorageChanged() token is different, will update token and show Insert SD Card dialog.");
                        Sys.updateTokenToTargetStorage(mContext, externalMountPoint);
                        // As in the startup check, the insert dialog runs before the new mount
                        // point is stored, so its pre-check reads the older value.
                        showInsertSDCardDialog();
                    } else {
                        Log.i(TAG,
                                "checkExternalStorageChanged() token is the same, nothing to do");
                    }
                    Sys.setExternalMountPoint(mContext, externalMountPoint);
                } else if (!hasSDCard && pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: true, nothing to do");
                } else if (!hasSDCard && !pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: false, pinPathInExternal: false, nothing to do");
                }
            } else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                // For matched intents the Uri is non-null, because the filter requires the file
                // scheme.
                String ejectPath = intent.getData().getPath();

                if (SYSTEM_MEDIA_PATH.equals(ejectPath)
                        || Environment.getExternalStorageDirectory().getAbsolutePath()
                                .equals(ejectPath)) {
                    Log.i(TAG, "onReceive() skip the eject path: " + ejectPath);
                    return;
                }

                if (pinPathInExternal) {
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: " + hasSDCard
                                    + ", pinPathInExternal: true");
                    // Only an eject of the volume holding the root matters. For a root of
                    // /storage/sdcard1/pins, ejecting /storage/sdcard1 shows the remove dialog and
                    // clears the token, while ejecting /storage/usb0 does nothing.
                    if (rootPinPath.startsWith(ejectPath)) {
                        showRemoveSDCardDialog();
                        Sys.updateStorageTokenInPreference(mContext, null);
                    } else {
                        Log.i(TAG,
                                "checkExternalStorageChanged() the download path is not removed, nothing to do");
                    }
                } else {
                    String lastMountedPoint = Sys.getExternalMountPoint(mContext);
                    Log.i(TAG,
                            "checkExternalStorageChanged() hasSDCard: " + hasSDCard
                                    + ", pinPathInExternal: false, "
                                    + "will correct download items whose local copy path is in ejectPath:"
                                    + ejectPath + ", lastMountedPoint: " + lastMountedPoint);
                    // With downloads internal, only an eject of the last stored mount point
                    // affects state: its pin data is corrected, and the stored point and
                    // last-modified time are cleared.
                    if (ejectPath.equals(lastMountedPoint)) {
                        dismissInsertSDCardDialog();
                        Sys.requestCorrectPinDataProcess(mContext, ejectPath);
                        Sys.setExternalMountPoint(mContext, null);
                        Sys.setLastModifiedTimeOfPinPath(mContext, 0L);
                    }
                }
            }
        }

    }
}
