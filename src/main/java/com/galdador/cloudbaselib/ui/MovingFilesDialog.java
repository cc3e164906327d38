/*
 * Shows a progress dialog for a file move that runs elsewhere and reports through broadcasts. The
 * constructor builds the dialog and picks this app's three action strings. show() registers a
 * receiver for those actions before showing the dialog, and start, progress and complete
 * broadcasts then drive the message and the bar. The complete broadcast closes the dialog, first
 * raising a storage-full question when the sender flags it. The receiver is released on dismiss()
 * or when the user cancels, and the register and unregister helpers guard against doing either
 * twice.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.utility.Sys;

public class MovingFilesDialog {
    private static final String TAG = MovingFilesDialog.class.getName();

    private Activity mActivity;
    /**
     * Themed wrapper around the activity, used for inflating, string lookup and registering the
     * receiver, so unregistering must go through this same object.
     */
    private Context mContext;
    private AlertDialog mDialog = null;
    /**
     * Chooses between the external-storage and local-storage wording of the storage-full question.
     */
    private boolean mMoveToExternalStorage;
    private ProgressBar mProgressBar = null;
    protected TextView mMessage = null;
    private String mMovefileActionStart;
    private String mMovefileActionProgress;
    private String mMovefileActionComplete;
    /**
     * Non-null exactly while a receiver is registered; the register and unregister helpers rely on
     * this.
     */
    private MovingFilesBroadcastReceiver mMovingFilesBroadcastReceiver;

    public MovingFilesDialog(Activity context, boolean moveToExternalStorage) {
        mActivity = context;
        mContext = new ContextThemeWrapper(mActivity, R.style.Theme_AppCompat_Light);
        mMoveToExternalStorage = moveToExternalStorage;
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.setCanceledOnTouchOutside(false);
        // Cancelling with the back key closes the dialog without going through dismiss() here, so
        // the receiver is released from this listener instead.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                unregisterReceiver();
            }
        });
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(R.layout.dialog_download_content, null);
        mDialog.setView(contentView);
        mProgressBar = (ProgressBar) contentView.findViewById(R.id.progressBar_download);
        mProgressBar.setProgress(0);
        mDialog.setTitle(R.string.title_migrating_files);
        mMessage = (TextView) contentView.findViewById(R.id.dialog_text_message);
        mMessage.setText(mContext.getString(R.string.please_wait));
        // Must run before show(), since registerReceiver() builds its filter from the action
        // fields set here.
        prepareDownloadAction();

    }

    public void show() {
        // Registers first so broadcasts are heard from the moment the dialog appears.
        registerReceiver();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
        unregisterReceiver();
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    private class MovingFilesBroadcastReceiver extends BroadcastReceiver {

        /**
         * Total taken from the start broadcast; it is 0 until one arrives, and each show() after
         * an unregister makes a fresh receiver, so it never carries over.
         */
        private int mTotalCount = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "MovingFilesBroadcastReceiver.onReceive(): intent is null");
                return;
            }
            final String action = intent.getAction();
            if (mMovefileActionStart.equals(action)) {
                mTotalCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", 0);
                // A start broadcast with no total leaves the text and bar untouched; with a total
                // of 40 the bar becomes 0 of 40 and the message is formatted with 0 and 40.
                if (mTotalCount != 0) {
                    mMessage.setText(mContext.getString(R.string.message_moving_files, 0,
                            mTotalCount));
                    mProgressBar.setMax(mTotalCount);
                    mProgressBar.setProgress(0);
                }
            } else if (mMovefileActionProgress.equals(action)) {
                int movedCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", 0);
                // Progress is ignored until a total is known and something has moved; moved 10
                // with total 40 puts the bar at 10 of 40.
                if (mTotalCount != 0 && movedCount != 0) {
                    mMessage.setText(mContext.getString(R.string.message_moving_files, movedCount,
                            mTotalCount));
                    mProgressBar.setMax(mTotalCount);
                    mProgressBar.setProgress(movedCount);
                }
            } else if (mMovefileActionComplete.equals(action)) {
                boolean insufficientSpace = intent.getBooleanExtra(
                        "com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", false);
                // Only the insufficient-space flag raises the extra question; a completed move
                // without it just closes the dialog.
                if (insufficientSpace) {

                    Sys.showQuestionDialog(
                            mActivity,
                            mMoveToExternalStorage ? R.string.title_sdcard_is_full
                                    : R.string.title_local_storage_is_full,
                            mMoveToExternalStorage ? R.string.message_sdcard_is_full
                                    : R.string.message_storage_is_full, R.string.ok, null);
                }
                // Dismissing also unregisters this receiver, so no later broadcast reaches it.
                dismiss();
            }
        }
    }

    // Picks the move-file broadcast actions matching this app's type (music, video, photo)
    private void prepareDownloadAction() {
        // Each supported app type maps to its own start, progress and complete actions, so only
        // broadcasts for this app's media kind update the dialog.
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());
        switch (appType) {
        case 0:
            mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_COMPLETE";
            mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_PROGRESS";
            mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_MUSIC_START";
            break;

        case 1:
            mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_COMPLETE";
            mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_PROGRESS";
            mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_VIDEO_START";
            break;

        case 2:
            mMovefileActionComplete = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_COMPLETE";
            mMovefileActionProgress = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_PROGRESS";
            mMovefileActionStart = "com.galdador.mvp.action.ACTION_MOVEFILE_PHOTO_START";
            break;

        default:
            break;
        }
    }

    private void registerReceiver() {
        // Keeps a second show() from registering another receiver.
        if (mMovingFilesBroadcastReceiver == null) {
            mMovingFilesBroadcastReceiver = new MovingFilesBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(mMovefileActionComplete);
            intentFilter.addAction(mMovefileActionProgress);
            intentFilter.addAction(mMovefileActionStart);
            mContext.registerReceiver(mMovingFilesBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (mMovingFilesBroadcastReceiver != null) {
            mContext.unregisterReceiver(mMovingFilesBroadcastReceiver);
            // Clearing the field lets a later dismiss() after a cancel skip unregistering, which
            // Android rejects for a receiver that is no longer registered.
            mMovingFilesBroadcastReceiver = null;
        }

    }

}
