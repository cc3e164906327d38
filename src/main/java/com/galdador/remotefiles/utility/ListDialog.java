/*
 * Shows a borderless dialog holding a ListView of icon-and-text rows drawn by an inner adapter
 * from the caller's item list. setItemList only swaps the list reference and does not notify the
 * adapter, so items are expected to be set before the list is shown. The caller reacts through
 * setOnItemClickListener and can attach any object with setExtraTag to read back in that listener.
 * The icon column can be hidden for every row with one flag.
 */
package com.galdador.remotefiles.utility;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.remotefiles.R;

import java.util.ArrayList;

public class ListDialog extends Dialog {

	public ListDialog(Context context) {
		super(context, R.style.dialog_noborder);
		
		setCanceledOnTouchOutside(false);
		
		// The literal is the value of Context.LAYOUT_INFLATER_SERVICE; the inflater is kept for
		// getView.
		mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
		
		initial();
	}

	private void initial() {
		setContentView(R.layout.list_dialog);
		
		mTitle = (TextView) findViewById(R.id.dialog_text_title);
		mListView = (ListView) findViewById(R.id.dialog_listview);
		
		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);
	}
	
	public void setExtraTag(Object obj) {
		mExtraTag = obj;
	}
	
	public Object getExtraTag() {
		return mExtraTag;
	}
	
	@Override
	public void setTitle(int resId) {
		// Only this resource-id overload reveals the title and its separator line; until it is
		// called they keep the visibility set in the layout.
		if (mTitle != null) {
			mTitle.setText(resId);
			mTitle.setVisibility(View.VISIBLE);
			
			LinearLayout separater = (LinearLayout) findViewById(R.id.title_separater_line);
			if (separater != null) {
				separater.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}
	
	public void setItemList(ArrayList<ListDialogItem> items) {
		mItems = items;
	}
	
	public void setIconColumnVisiable(boolean flag) {
		mIconColumnVisiable = flag;
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list is shown as empty, so the dialog can be displayed before items are
			// supplied.
			return (mItems != null) ? mItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mItems != null) ? mItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// Positions outside the list return a null view.
			if (mItems != null && position < mItems.size()) {
				// Recycled rows are reused, so every field below is set explicitly, including a
				// null drawable, to avoid showing a previous row's icon.
				if (convertView == null) {
					v = mInflater.inflate(R.layout.list_dialog_item, null);
				} else {
					v = convertView;
				}
				
				ListDialogItem itemInfo = mItems.get(position);
				ImageView icon = (ImageView) v.findViewById(R.id.item_icon);
				if (icon != null) {
					// The flag is read per row at draw time, so changing it affects rows drawn
					// afterwards.
					if (mIconColumnVisiable) {
						icon.setVisibility(View.VISIBLE);
					} else {
						icon.setVisibility(View.GONE);
					}
					
					if (itemInfo.icon != null) {
						icon.setImageDrawable(itemInfo.icon);
					} else {
						icon.setImageDrawable(null);
					}
				}
				
				TextView text = (TextView) v.findViewById(R.id.item_text);
				if (text != null) {
					// Only icon and text are read by this adapter.
					text.setText(itemInfo.text);
				}
			}
			return v;
		}
		
	}
	
	private TextView mTitle;
	private ListView mListView;
	private ListAdapter mListAdapter;
	
	private Object mExtraTag = null;
	
	private boolean mIconColumnVisiable = true;
	
	public static class ListDialogItem {
		public int iconResId;
		public Drawable icon;
		public CharSequence text;
	}
	
	private ArrayList<ListDialogItem> mItems;
	private LayoutInflater mInflater;
}
