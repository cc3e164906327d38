/*
 * Lets the user pick a sort field (name, date, type or size) and a direction. The list shows one
 * radio row per field. setSelected marks the checked row and swaps the ascending and descending
 * button icons to match that field. Clicks on rows and on the two direction buttons go to
 * listeners the caller sets; the dialog itself keeps only the selected index.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdador.remotefiles.R;

/**
 * The popup dialog definition.
 */
public class SortMenuDialog extends Dialog {

    /** type definition */
    private ListView mListView = null;
    private ListAdapter mListAdapter = null;
    private TextView mTitle = null;

    private LayoutInflater mInflater = null;
    private Context mContext = null;

    /**
     * String resource ids of the sort fields in display order; each id's position is the index
     * that setSelected and the icon arrays use.
     */
    private int[] mItemsResId = null;

    private ImageView mBtnAsc = null;
    private ImageView mBtnDesc = null;

    /** Selected item index */
    private int selectedIndex = 0;

    /**
     * This is the contructor of SortMenuDialog.
     * 
     * @param context a context.
     */
    public SortMenuDialog(Context context) {
        super(context, R.style.dialog_noborder);
        mContext = context;

        setCanceledOnTouchOutside(false);

        initial();
    }

    /**
     * Initial the dialog.
     */
    private void initial() {
        setContentView(R.layout.sorting_dialog);

        // The inflater must be set before the adapter is attached, since getView uses it to create
        // new rows.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        if (null == mItemsResId) {
            mItemsResId = new int[] {
                    R.string.sort_by_name, R.string.sort_by_date, R.string.sort_by_type,
                    R.string.sort_by_size
            };
        }

        mTitle.setText(R.string.sort_by_title);

        // Initial ListView
        mListView = (ListView) findViewById(R.id.dialog_listview);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        mBtnAsc = (ImageView) findViewById(R.id.dialog_button_ascending);
        mBtnDesc = (ImageView) findViewById(R.id.dialog_button_descending);
    }

    /**
     * Set item click listener
     * 
     * @param onItemClickListener
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mListView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * The direction buttons have no behavior of their own; without these listeners, clicks on them
     * do nothing.
     */
    public void setOnAscClickListener(View.OnClickListener onAscClickListener) {
        mBtnAsc.setOnClickListener(onAscClickListener);
    }

    public void setOnDescClickListener(View.OnClickListener onDescClickListener) {
        mBtnDesc.setOnClickListener(onDescClickListener);
    }

    /**
     * set selected item
     * 
     * @param position
     */
    public void setSelected(int position) {
        // The position must be 0 to 3, matching mItemsResId; a larger value throws when the icon
        // arrays below are indexed.
        selectedIndex = position;
        if (null != mListView) {
            // Forces visible rows to rebind, so getView moves the checked radio button to the new
            // index.
            mListView.invalidateViews();
        }

        // Entries follow the same order as mItemsResId, so index 1 picks the date icons.
        final int[] ASC_DRAWABLE = {
                R.drawable.sel_btn_sort_by_name_asc, R.drawable.sel_btn_sort_by_date_asc,
                R.drawable.sel_btn_sort_by_type_asc, R.drawable.sel_btn_sort_by_size_asc
        };

        final int[] DESC_DRAWABLE = {
                R.drawable.sel_btn_sort_by_name_desc, R.drawable.sel_btn_sort_by_date_desc,
                R.drawable.sel_btn_sort_by_type_desc, R.drawable.sel_btn_sort_by_size_desc
        };

        mBtnAsc.setImageResource(ASC_DRAWABLE[selectedIndex]);
        mBtnDesc.setImageResource(DESC_DRAWABLE[selectedIndex]);
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is the number of sort fields; getItem returns the string resource id,
            // boxed as an Integer.
            return mItemsResId.length;
        }

        @Override
        public Object getItem(int position) {
            return mItemsResId[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            // Out-of-range positions yield a null view.
            if (mItemsResId != null && position < mItemsResId.length) {

                // Recycled rows are reused. The radio button state is set on every call, so a
                // reused row never keeps a stale check.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_dialog_item, null);
                }
                TextView sortType = (TextView) convertView.findViewById(R.id.item_text);
                if (sortType != null) {
                    sortType.setText(mContext.getString(mItemsResId[position]));
                }
                RadioButton radioBtn = (RadioButton) convertView
                        .findViewById(R.id.radio_btn_check);
                if (radioBtn != null) {
                    if (radioBtn.getVisibility() != View.VISIBLE)
                        radioBtn.setVisibility(View.VISIBLE);
                    if (position == selectedIndex) {
                        radioBtn.setChecked(true);
                    } else {
                        radioBtn.setChecked(false);
                    }
                }
                view = convertView;
            }
            return view;
        }
    }
}
