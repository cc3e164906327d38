package com.galdador.remotefiles.utility;

import android.graphics.drawable.Drawable;

/**
 * A plain holder for one popup action. ListActionPopupWindow builds no view for an item whose icon
 * is null. It wires no click for an item whose listener is null. The popup never reads the tag.
 */
public class ListActionItem {
	/**
	 * Defaults to 0. ListActionPopupWindow.clickItem ignores ids of 0 or less, and looks views up
	 * by this id, so ids should be positive and unique.
	 */
	private int mId;
	private Drawable mIcon;
	private ListActionPopupWindow.OnListActionItemClickListener mListener;
	private Object mTag;

	/**
	 * Constructor
	 */
	public ListActionItem() {
	}

    /**
     * Constructor
     *
     * @param icon {@link Drawable} action icon
     */
	public ListActionItem(Drawable icon) {
		mIcon = icon;
	}

    /**
     * Set action id
     *
     * @param id Action id for this action list item
     */
	public void setId(int id) {
		mId = id;
	}

    /**
     * Get action id
     *
     *@return Action id of this action list item
     */
	public int getId() {
		return mId;
	}

    /**
     * Set action icon
     *
     * @param icon {@link Drawable} action icon
     */
	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

    /**
     * Get action icon
     *
     * @return  {@link Drawable} action icon
     */
	public Drawable getIcon() {
		return mIcon;
	}

    /**
     * Set on click listener
     *
     * @param listener on action item click listener. A {@link ListActionPopupWindow.OnListActionItemClickListener} object
     */
	public void setOnClickListener(
			ListActionPopupWindow.OnListActionItemClickListener listener) {
		mListener = listener;
	}

    /**
     * Get listener of action item
     *
     * @return A {@link ListActionPopupWindow.OnListActionItemClickListener} object of this action item
     */
	public ListActionPopupWindow.OnListActionItemClickListener getListener() {
		return mListener;
	}

    /**
     * set tag
     *
     * @param tag A {@link Object} object
     */
	public void setTag(Object tag) {
		mTag = tag;
	}

    /**
     * Get tag of action item
     *
     * @return  {@link Object}
     */
	public Object getTag() {
		return mTag;
	}
}
