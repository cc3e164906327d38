/*
 * Shows a progress dialog while another component moves files, driven entirely by broadcasts. The
 * constructor builds a themed dialog and picks three action names from the app type reported by
 * Sys; show registers a receiver for them. The receiver updates the message and progress bar on
 * start and progress broadcasts, and on completion may show a storage-full dialog before
 * dismissing. The receiver is unregistered on dismiss or cancel, and the null checks in
 * registerReceiver and unregisterReceiver keep at most one registration.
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

public class MovingAcerCloudDirFilesDialog {
    private static final String TAG = MovingAcerCloudDirFilesDialog.class.getName();

    private String mMovefileActionComplete;
    private String mMovefileActionProgress;
    private String mMovefileActionStart;

    private AlertDialog mDialog;
    private Activity mActivity;
    private Context mContext;

    private ProgressBar mProgressBar = null;
    protected TextView mMessage;

    private MovingFilesBroadcastReceiver mMovingFilesBroadcastReceiver;
    private boolean mMoveToExternalStorage;

    public MovingAcerCloudDirFilesDialog(Activity activity, boolean moveToExternalStorage) {
        mActivity = activity;
        // The themed wrapper is used for the dialog, inflation, strings and receiver registration,
        // so unregistering must use this same context.
        mContext = new ContextThemeWrapper(mActivity, R.style.Theme_AppCompat_Light);
        mMoveToExternalStorage = moveToExternalStorage;
        mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View contentView =  inflater.inflate(R.layout.dialog_download_content, null);
        mDialog.setView(contentView);
        mProgressBar = ((ProgressBar)contentView.findViewById(R.id.progressBar_download));
        mProgressBar.setProgress(0);
        mDialog.setTitle(R.string.title_migrating_files);
        mMessage = (TextView) contentView.findViewById(R.id.dialog_text_message);
        mMessage.setText(mContext.getString(R.string.please_wait));

        // Action names are fixed here, before show registers the receiver that filters on them.
        prepareDownloadAction();
    }

    public void show() {
        registerReceiver();
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                unregisterReceiver();
            }
        });
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
        unregisterReceiver();
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    /**
     * Totals below 1 are ignored and leave the bar as it was.
     */
    public void setTotalSize(int totalSize) {
        if (totalSize >= 1) {
            // Formats the moved and total counts into the message, e.g. 0 and 12 at the start.
            mMessage.setText(mContext.getString(R.string.message_moving_files, 0, totalSize));
            mProgressBar.setMax(totalSize);
            mProgressBar.setProgress(0);
        }
    }

    private void prepareDownloadAction() {
        int appType = Sys.getAcerCloudAppType(mContext.getApplicationInfo());

        // Only app types 0 and 1 set the actions; for any other value the three action fields stay
        // null.
        switch (appType) {
        case 0:
            mMovefileActionComplete = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_COMPLETE";
            mMovefileActionProgress = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_PROGRESS";
            mMovefileActionStart = "com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_START";
            break;

        case 1:
            mMovefileActionComplete = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_COMPLETE";
            mMovefileActionProgress = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_PROGRESS";
            mMovefileActionStart = "com.galdador.c5video.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_VIDEO_START";
            break;
        }
    }

    private void registerReceiver() {
        // The guard keeps a repeated show from registering a second receiver.
        if (mMovingFilesBroadcastReceiver == null) {
            mMovingFilesBroadcastReceiver = new MovingFilesBroadcastReceiver();
            final IntentFilter movefile_intentfilter = new IntentFilter();
            movefile_intentfilter.addAction(mMovefileActionComplete);
            movefile_intentfilter.addAction(mMovefileActionProgress);
            movefile_intentfilter.addAction(mMovefileActionStart);
            mContext.registerReceiver(mMovingFilesBroadcastReceiver, movefile_intentfilter);
        }
    }

    private void unregisterReceiver() {
        if (mMovingFilesBroadcastReceiver != null) {
            mContext.unregisterReceiver(mMovingFilesBroadcastReceiver);
            // Nulling the field makes a dismiss after a cancel skip the second unregister, which
            // the platform would reject with IllegalArgumentException.
            mMovingFilesBroadcastReceiver = null;
        }
    }

    private class MovingFilesBroadcastReceiver extends BroadcastReceiver {

        /**
         * Total from the latest start or progress broadcast; 0 when that broadcast lacks the
         * extra.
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

                // A zero total leaves the "please wait" text and the bar unchanged.
                if (mTotalCount != 0) {
                    mMessage.setText(mContext.getString(R.string.message_moving_files, 0, mTotalCount));
                    mProgressBar.setMax(mTotalCount);
                    mProgressBar.setProgress(0);
                }

            } else if (mMovefileActionProgress.equals(action)) {
                final int movedCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_MOVED_COUNT", 0);
                mTotalCount = intent.getIntExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_TOTALITEMS", 0);
                Log.i(TAG, "#EXTRA_MOVEFILE_MOVED_COUNT: " + movedCount + ", #EXTRA_MOVEFILE_TOTALITEMS: " + mTotalCount);

                // Updates are skipped when either count is 0; with 3 moved of 10 the bar gets max
                // 10 and progress 3.
                if ((mTotalCount != 0) && (movedCount != 0)) {
                    mMessage.setText(mContext.getString(R.string.message_moving_files, movedCount, mTotalCount));
                    mProgressBar.setMax(mTotalCount);
                    mProgressBar.setProgress(movedCount);
                }

            } else if (mMovefileActionComplete.equals(action)) {
                // A missing extra is treated as enough space, so only dismiss follows.
                boolean insufficient_space = intent.getBooleanExtra("com.galdador.mvp.extra.EXTRA_MOVEFILE_INSUFFICIENT_SPACE", false);
                if (insufficient_space) {
                    // Title and message depend on whether the move targets external storage or
                    // local storage.
                    Sys.showQuestionDialog(mActivity, mMoveToExternalStorage ?
                                                      R.string.title_sdcard_is_full : R.string.title_local_storage_is_full,
                                                      mMoveToExternalStorage ? R.string.message_sdcard_is_full : R.string.message_storage_is_full,
                                                      R.string.ok, null);
                }

                // Dismissing also unregisters the receiver, so no later broadcasts reach this
                // dialog.
                dismiss();
            }
        }
    }
}
