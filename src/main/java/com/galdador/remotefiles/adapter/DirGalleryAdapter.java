/*
 * Supplies one text row per directory entry, showing each FileInfo's display name. setEnable
 * switches rows between full and half opacity, but only rows bound after the call change, because
 * the adapter does not refresh itself.
 */
package com.galdador.remotefiles.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdador.remotefiles.R;
import com.galdador.remotefiles.data.FileInfo;
import com.galdador.remotefiles.utility.Def;

import java.util.ArrayList;

public class DirGalleryAdapter extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<FileInfo> mDirList = null;
	private LayoutInflater mInflater = null;
	private boolean mIsGalleryEnable = true;

	public DirGalleryAdapter(Context context, ArrayList<FileInfo> dirList) {
		mContext = context;
		mDirList = dirList;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return (mDirList != null) ? mDirList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mDirList != null) ? mDirList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For a position past the list end, convertView is returned as given, which is null when
		// no row is being recycled.
		if (mDirList != null && position < mDirList.size()) {
			FileInfo fileInfo = mDirList.get(position);
			ViewTag tag = null;
			if (convertView == null) {
				tag = new ViewTag();
				convertView = mInflater.inflate(R.layout.dir_gallery_item, null);
				tag.dirItem = (TextView) convertView
						.findViewById(R.id.dirItem);
				convertView.setTag(tag);
			} else {
				tag = (ViewTag) convertView.getTag();
			}

			if (fileInfo != null) {
				// Items of type TYPE_FAVORITE_UPLOAD show the mobile_uploads string instead of
				// their own display name.
				if(fileInfo.getType() == Def.TYPE_FAVORITE_UPLOAD) {
					tag.dirItem.setText(R.string.mobile_uploads);
				} else {
					tag.dirItem.setText(fileInfo.getDisplayName());
				}
			}

			// View.setAlpha exists from Honeycomb on. Older systems dim through the text color
			// instead: 0x7F000000 is black with alpha 0x7F, which is 127 of 255, about half
			// opaque.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tag.dirItem.setAlpha( (mIsGalleryEnable)? 1f: 0.5f);
			} else {
				tag.dirItem.setTextColor((mIsGalleryEnable) ? Color.BLACK	: 0x7F000000);
			}
		}

		return convertView;
	}
	
	public void setEnable(boolean bIsEnable) {
		mIsGalleryEnable = bIsEnable;
	}

	/**
	 * Keeps the row's text view in the row's tag for reuse.
	 */
	class ViewTag {
		TextView dirItem;
	}
}
