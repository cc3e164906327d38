package com.galdador.remotefiles.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Breadcrumb row of a file list: one item per folder level, the deepest one last.
 */
@SuppressWarnings("deprecation")
public class DirGallery extends Gallery {

	public DirGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Brings the deepest folder, the last item, into view.
	 */
	public void alignToRight() {
		if (getCount() > 0) {
			setSelection(getCount() - 1);
		}
	}

	/**
	 * Clicks are ignored by the listeners while the row is disabled.
	 */
	public void setItemsEnable(boolean enable) {
		setEnabled(enable);
	}
}
