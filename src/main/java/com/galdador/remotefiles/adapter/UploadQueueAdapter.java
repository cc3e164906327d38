/*
 * Shows upload queue entries as rows with a file-type icon, title, progress bar and percentage,
 * status text and one action button. getView inflates a row once, caches its child views in an
 * ItemHolder, and rebinds them from the UploadItem at each position. The action button carries the
 * row position as its tag. It calls the caller's warning listener for failed items and the stop
 * listener for all others.
 */
package com.galdador.remotefiles.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.Def;
import com.galdador.remotefiles.utility.UploadItem;
import com.galdador.remotefiles.utility.Utils;

import java.util.ArrayList;

public class UploadQueueAdapter extends BaseAdapter {
    /**
     * Kept for the inflater and for building each item's status text.
     */
    private Activity mActivity;
    private ArrayList<UploadItem> mAdapterList;
    private LayoutInflater mLayoutInflater;

    private View.OnClickListener mStopBtnClickListener;
    private View.OnClickListener mWarningBtnClickListener;

    public UploadQueueAdapter(Activity activity,
            ArrayList<UploadItem> itemList,
            View.OnClickListener storpBtnClickListener,
            View.OnClickListener warningBtnClickListener) {
        mActivity = activity;
        mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAdapterList = itemList;
        mStopBtnClickListener = storpBtnClickListener;
        mWarningBtnClickListener = warningBtnClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (mAdapterList == null) ? 0 : mAdapterList.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null rather than throwing.
        return (mAdapterList != null && position < mAdapterList.size()) ?
                mAdapterList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items move in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        View view = null;
        ItemHolder holder = null;

        if (mAdapterList != null && position < mAdapterList.size()) {
            UploadItem item = mAdapterList.get(position);

            if (item != null) {
                if (v == null) {
                    // Inflated with no parent, so the row is not attached here; the list view
                    // attaches the returned view.
                    v = mLayoutInflater.inflate(R.layout.upload_queue_item, null);

                    holder = new ItemHolder();
                    holder.image = (ImageView) v.findViewById(R.id.image);
                    holder.title = (TextView) v.findViewById(R.id.title);
                    holder.percent = (TextView) v.findViewById(R.id.percent);
                    holder.progress = (ProgressBar) v.findViewById(R.id.progressBar);
                    holder.status = (TextView) v.findViewById(R.id.status);
                    holder.rightFunc = (ImageView) v.findViewById(R.id.img_right_func);
                    v.setTag(holder);
                } else {
                    holder = (ItemHolder) v.getTag();
                }

                if (holder.image != null) {
                    // The icon is picked from the extension of the item's title.
                    holder.image.setImageResource(Utils.getResIdByFileExtension(Utils.getFileExtension(item.mTitle)));
                }
                if (holder.title != null) {
                    holder.title.setText(item.mTitle);
                }
                if (holder.percent != null) {
                    holder.percent.setText(item.mPercentage+" %");
                }
                if (holder.progress != null) {
                    // Bar and percentage show only for a running item with a non-negative
                    // percentage: a running item at 40 shows "40 %" and the bar at 40, while any
                    // other status hides both.
                    if (item.mPercentage >= 0 && item.mStatus == Def.STATUS_RUNNING) {
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.percent.setVisibility(View.VISIBLE);

                        holder.progress.setProgress(item.mPercentage);
                    } else {
                        holder.progress.setVisibility(View.GONE);
                        holder.percent.setVisibility(View.GONE);
                    }
                }
                if (holder.status != null) {
                    // Status text is built by the item itself using the activity as context.
                    holder.status.setText(item.createStatus(mActivity));
                }
                if (holder.rightFunc != null) {
                    // The position tag lets the shared stop and warning listeners find the item
                    // that was tapped.
                    holder.rightFunc.setTag(Integer.valueOf(position));
                    // error states that can be retried
                    if(item.mStatus == Def.STATUS_FAILED_OFFLINE
                            || item.mStatus == Def.STATUS_FAILED) {
                        holder.rightFunc.setImageResource(R.drawable.sel_warning_btn);
                        holder.rightFunc.setOnClickListener(mWarningBtnClickListener);
                    } else {
                        holder.rightFunc.setImageResource(R.drawable.sel_stop_btn);
                        holder.rightFunc.setOnClickListener(mStopBtnClickListener);
                    }
                }
                view = v;
            }
        }

        // Null when the position is out of range or the item at it is null.
        return view;
    }

    /**
     * Caches one row's child views so a recycled row skips the findViewById lookups.
     */
    private class ItemHolder {
        private ImageView image;
        private TextView title;
        private TextView percent;
        private ProgressBar progress;
        private TextView status;
        private ImageView rightFunc;
    }
}
