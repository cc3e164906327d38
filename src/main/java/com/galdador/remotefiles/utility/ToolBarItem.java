/*
 * Mutable holder for one toolbar action: an id used as both view id and click id, an optional
 * icon, a tag that ToolBarController reads as the item's String label, and an enabled flag that
 * defaults to true.
 */
package com.galdador.remotefiles.utility;

import android.graphics.drawable.Drawable;

public class ToolBarItem {

	private int mId = 0;

	private Drawable mIcon = null;

	private Object mTag = null;
	
	private boolean mEnable = true;
	
	public ToolBarItem() {
	}

	public ToolBarItem(Drawable icon) {
		mIcon = icon;
	}
	
	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
	
	public void setIcon(Drawable icon){
		mIcon = icon;
	}
	
	public Drawable getIcon(){
		return mIcon;
	}
	
	public void setTag(Object obj){
		mTag = obj;
	}
	
	public Object getTag(){
		return mTag;
	}
	
	public void setEnable(boolean enable){
		mEnable = enable;
	}
	
	public boolean isEnable(){
		return mEnable;
	}
}
