/*
 * Lists the revisions of one conflicted file as rows showing the device name, the date and time,
 * and the size, each with a check box. The constructor fills mIsSelected with false for every
 * revision index. Each box toggle writes its row's entry and sends a message with what set to 10
 * to the handler given through setRequesterHandler. That handler must therefore be set before any
 * box changes state.
 */
package com.galdador.remotefiles.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.remotefiles.R;
import com.galdador.remotefiles.utility.DocsFileMetadataStruct;

import java.sql.Date;
import java.text.DateFormat;
import java.util.HashMap;

public class ConflictHandlingListAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater layoutInflater;
	/**
	 * Holds the file name and revList. The size of revList fixes the row count and the keys of
	 * mIsSelected.
	 */
	public DocsFileMetadataStruct mMatadata = null;
	/**
	 * Selection by row index, from 0 to revList.size() minus 1. It is filled with false once, at
	 * construction, for the revList size at that moment.
	 */
	public HashMap<Integer, Boolean> mIsSelected = null;
	private Handler mHandler = null; 

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	public class ConflictHandlingListViewHolder {
		public ImageView mThumb;
		public TextView mDeviceName;
		public TextView mDate;
		public TextView mSize;
		public CheckBox mCheckBox;
	}
	
	public ConflictHandlingListAdapter(Activity activity, Context context, DocsFileMetadataStruct matadata) {
		mActivity = activity;
		mMatadata = matadata;
		layoutInflater = LayoutInflater.from(context);
		
		mIsSelected = new HashMap<Integer, Boolean>();
		for ( int i = 0; i < mMatadata.revList.size(); i++ ) {
			mIsSelected.put(i, false);
		}
	}
	
	public void setRequesterHandler(Handler hdl) {
		mHandler = hdl;
	}

	@Override
	public int getCount() {
		return mMatadata.revList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMatadata.revList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ConflictHandlingListViewHolder info = null;
		
		if ( convertView == null ) {
			info = new ConflictHandlingListViewHolder();
			convertView = layoutInflater.inflate(R.layout.conflict_handling_listview, null);
			
			info.mThumb = (ImageView) convertView.findViewById(R.id.conflict_handling_list_item_img);
			info.mDate = (TextView) convertView.findViewById(R.id.conflict_handling_list_item_date);
			info.mSize = (TextView) convertView.findViewById(R.id.conflict_handling_list_item_size);
			info.mDeviceName = (TextView) convertView.findViewById(R.id.conflict_handling_list_item_device_name);
			
			info.mCheckBox = (CheckBox) convertView.findViewById(R.id.conflict_handling_list_item_cb);
			
			// The listener is attached once per inflated row and reads the row index from the
			// box's tag, so it follows whichever position the recycled row now shows.
			info.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
			            mIsSelected.put((Integer) buttonView.getTag(), true);
			        } else {
			            mIsSelected.put((Integer) buttonView.getTag(), false);
			        }
					
					// A new Message with what 10 goes to mHandler after each change. It carries no
					// row index, so the receiver has to read mIsSelected to learn the selection.
					Message msg = new Message();
					msg.what = 10;
					mHandler.sendMessage(msg);
				}
			});
			
			convertView.setTag(info);
		} else {
			info = (ConflictHandlingListViewHolder) convertView.getTag();
		}
		// the check box tag must follow the current position, also for recycled views
		info.mCheckBox.setTag(new Integer(position));
		
		if ( mMatadata.name.toLowerCase().endsWith("doc") || mMatadata.name.toLowerCase().endsWith("docx") ) {
			info.mThumb =  (ImageView) convertView.findViewById(R.id.conflict_handling_list_item_img);
			info.mThumb.setVisibility(View.VISIBLE);
		} else if ( mMatadata.name.toLowerCase().endsWith("ppt") || mMatadata.name.toLowerCase().endsWith("pptx") ) {
			info.mThumb =  (ImageView) convertView.findViewById(R.id.conflict_handling_list_item_img);
			info.mThumb.setVisibility(View.VISIBLE);
		} else if ( mMatadata.name.toLowerCase().endsWith("xls") || mMatadata.name.toLowerCase().endsWith("xlsx") ) {
			info.mThumb =  (ImageView) convertView.findViewById(R.id.conflict_handling_list_item_img);
			info.mThumb.setVisibility(View.VISIBLE);
		} else {
			info.mThumb =  (ImageView) convertView.findViewById(R.id.conflict_handling_list_item_img);
			info.mThumb.setVisibility(View.VISIBLE);
		}
		
		// lastChangedTime is multiplied by 1000 to turn seconds into the milliseconds
		// java.sql.Date takes, so 90 becomes 90000.
		Date d = new Date(mMatadata.revList.get(position).lastChangedTime*1000);
		// Date and time use the device's locale formats and are joined by one space.
		DateFormat sysDateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
		DateFormat sysTimeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
		info.mDate.setText(sysDateFormat.format(d) + " " + sysTimeFormat.format(d));
		info.mSize.setText(Sys.getSizeString(mActivity, mMatadata.revList.get(position).size));
		info.mDeviceName.setText(mMatadata.revList.get(position).deviceName);
		
		// setChecked can fire the listener above when a recycled box held the other state. Because
		// the tag was set first, that write goes to this row's key with the value it already
		// holds, and message 10 is still sent.
		if ( mIsSelected.get(position) ) {
			info.mCheckBox.setChecked(true);
		} else {
			info.mCheckBox.setChecked(false);
		}
		
		return convertView;
	}

}
