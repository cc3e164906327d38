/*
 * An ArrayList of download items whose remove and clear methods also release each removed item's
 * image: the thumbnail view's bitmap is cleared and the bitmap is recycled unless it is already
 * recycled. The WithoutCleanBitmap variants change only the list and leave views and bitmaps
 * untouched.
 */
package com.galdador.cloudbaselib.component.imgcache;

import java.util.ArrayList;

public class ImageArrayList<E extends ImageDLItem> extends ArrayList<E> {

	@Override
	public void clear() {
		// This runs before super.clear(), because once the list is cleared the loop would find no
		// items to release.
		clearBitmapInItem();
		super.clear();
	}

	@Override
	public E remove(int index) {
		E e = super.remove(index);
		removeItemBitmap(e);
		return e;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = super.remove(object);
		if (result) {
			E e = (E) object;
			removeItemBitmap(e);
		}
		return result;
	}
        
    public E removeWithoutCleanBitmap(int index) {
        return super.remove(index);
    }

    public boolean removeWithoutCleanBitmap(Object object) {
        return super.remove(object);
    }
	
	public void clearWithoutCleanBitmap() {
	    super.clear();
	    
	}

	public void clearBitmapInItem() {
		for (E e : this) {
			removeItemBitmap(e);
			if (e != null) {
				e.bitmap = null;
			}
		}
	}
	
	/**
	 * Null items and null views are skipped. The item's bitmap field stays set here; only
	 * clearBitmapInItem also nulls it.
	 */
	private void removeItemBitmap(E e) {
		if (e != null) {
			if (e.imageThumbnail != null) {
				e.imageThumbnail.setImageBitmap(null);
			}
			if (e.bitmap != null && !e.bitmap.isRecycled()) {
				e.bitmap.recycle();
			}
		}
	}
}
