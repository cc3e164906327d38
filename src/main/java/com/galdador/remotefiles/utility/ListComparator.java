package com.galdador.remotefiles.utility;

import com.galdador.remotefiles.data.FileInfo;

import java.util.Comparator;

/**
 * Orders FileInfo entries: fixed types first, then by sorting type group, then by the chosen key.
 * Any other object type throws ClassCastException.
 */
public class ListComparator implements Comparator<Object> {
	// sort by name (0x01), ascending (0x10)
	int mSortType = Def.SORTING_TYPE_DEFAULT_VALUE;
	
	public ListComparator(int sortType) {
		mSortType = sortType;
	}
	
	public void setSortTypeValue(int sortType) {
		mSortType = sortType;
	}
	
	@Override
    public int compare(Object O1, Object O2) {
		
		FileInfo lhs = (FileInfo) O1;
		FileInfo rhs = (FileInfo) O2;
		
		// Checked before the syncbox rule, so a shared history entry goes ahead of syncbox entries too.
		if (lhs.getType() == Def.TYPE_SHARED_HISTORY && rhs.getType() != Def.TYPE_SHARED_HISTORY) {
			return -1;
		} else if (rhs.getType() == Def.TYPE_SHARED_HISTORY && lhs.getType() != Def.TYPE_SHARED_HISTORY) {
			return 1;
		}
		
		// syncbox devices go in front of the others
        if (lhs.getType() == Def.TYPE_DEVICE_SYNCBOX && rhs.getType() != Def.TYPE_DEVICE_SYNCBOX) {
        	return -1;
        } else if (rhs.getType() == Def.TYPE_DEVICE_SYNCBOX && lhs.getType() != Def.TYPE_DEVICE_SYNCBOX) {
        	return 1;
        }
		
		// If both entries are devices or both are drives, the sort key and order bits are
		// ignored and the names are compared ascending, case-insensitively.
		if (lhs.getCategoryType() == Def.TYPE_DEVICE_ROOT && rhs.getCategoryType() == Def.TYPE_DEVICE_ROOT
				|| lhs.getCategoryType() == Def.TYPE_DRIVE_ROOT && rhs.getCategoryType() == Def.TYPE_DRIVE_ROOT) {
			return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
		}
		
        // Groups with different sorting types never mix. Groups always run in ascending sorting
        // type, whatever the order bits.
        if (lhs.getSortingType() != rhs.getSortingType()) return compareByType(lhs, rhs);
        
        // low nibble selects the sort key, high nibble the order
        int sortType = mSortType & Def.SORTING_TYPE_OFFSET;
        int sortOder = mSortType & Def.SORTING_TYPE_ORDER_OFFSET;
        
        int result = 0;
        
        // Example: 0x12 (18) sorts by date ascending, and 0x22 sorts by date descending. An
        // unknown key leaves result at 0, so the two entries compare as equal.
        switch (sortType) {
        case Def.SORTING_TYPE_NAME:
        	result = compareByName(O1, O2, sortOder);
            break;
        case Def.SORTING_TYPE_DATE:
        	result = compareByDate(O1, O2, sortOder);
            break;
        case Def.SORTING_TYPE_MIMETYPE:
        	result = compareByMimetype(O1, O2, sortOder);
            break;
        case Def.SORTING_TYPE_SIZE:
        	result = compareBySize(O1, O2, sortOder);
            break;
        }
        return result;
	}

	private int compareByType(FileInfo lhs, FileInfo rhs) {
        int result = 0;
        
        int left = lhs.getSortingType();
        int right = rhs.getSortingType();
        
        if (left < right) {
        	result = -1;
        } else if (left > right) {
        	result = 1;
        }
        return result;
    }
	
	public int compareByName(Object O1, Object O2, int sortOrder) {
		
		FileInfo entry1;
		FileInfo entry2;
		
		// Order SORTING_TYPE_ORDER_ASC keeps the operands as given. Any other value swaps them and
		// reverses the result, including the name tiebreak.
		if ((sortOrder & Def.SORTING_TYPE_ORDER_OFFSET) == Def.SORTING_TYPE_ORDER_ASC) {
			entry1 = (FileInfo) O1;
			entry2 = (FileInfo) O2;
		} else {
			entry1 = (FileInfo) O2;
			entry2 = (FileInfo) O1;
		}
		String name1 = entry1.getDisplayName().toLowerCase();
		String name2 = entry2.getDisplayName().toLowerCase();
        
		return name1.compareTo(name2);
	}
	
	public int compareByDate(Object O1, Object O2, int sortOrder) {
		
		FileInfo entry1;
		FileInfo entry2;
		
		if ((sortOrder & Def.SORTING_TYPE_ORDER_OFFSET) == Def.SORTING_TYPE_ORDER_ASC) {
			entry1 = (FileInfo) O1;
			entry2 = (FileInfo) O2;
		} else {
			entry1 = (FileInfo) O2;
			entry2 = (FileInfo) O1;
		}
		long date1 = entry1.mDate;
		long date2 = entry2.mDate;
        
        // Equal dates fall back to a case-insensitive name comparison in the same direction.
        if (date1 == date2) {
        	String name1 = entry1.getDisplayName().toLowerCase();
    		String name2 = entry2.getDisplayName().toLowerCase();
    		
    		return name1.compareTo(name2);
        }    
        
        if (date1 < date2) {
        	return -1;
        } else {
        	return 1;
        }
	}
	
	public int compareByMimetype(Object O1, Object O2, int sortOrder) {
		
		FileInfo entry1;
		FileInfo entry2;
		
		if ((sortOrder & Def.SORTING_TYPE_ORDER_OFFSET) == Def.SORTING_TYPE_ORDER_ASC) {
			entry1 = (FileInfo) O1;
			entry2 = (FileInfo) O2;
		} else {
			entry1 = (FileInfo) O2;
			entry2 = (FileInfo) O1;
		}
		
		// Extensions are compared only if at least one entry has sorting type TYPE_FILE. Otherwise
		// the names are compared.
		if (entry1.getSortingType() != Def.TYPE_FILE && entry2.getSortingType() != Def.TYPE_FILE) {
			String name1 = entry1.getDisplayName().toLowerCase();
			String name2 = entry2.getDisplayName().toLowerCase();
			
			return name1.compareTo(name2);
		} else {
			String ext1 = Utils.getFileExtension(entry1.getDisplayName());
			String ext2 = Utils.getFileExtension(entry2.getDisplayName());
			
			// An entry without an extension sorts before one that has an extension.
			if (ext1 == null || ext2 == null) {
				if (ext1 == null && ext2 == null) {
					return entry1.getDisplayName().toLowerCase().compareTo(entry2.getDisplayName().toLowerCase());
				}
				if (ext1 == null) {
					return -1;
				}
				return 1;
			}
			if (ext1.equals(ext2)) {
				String name1 = entry1.getDisplayName().toLowerCase();
				String name2 = entry2.getDisplayName().toLowerCase();
				
				return name1.compareTo(name2);
			} else {
				return ext1.toLowerCase().compareTo(ext2.toLowerCase());
			}
		}
	}
	
	public int compareBySize(Object O1, Object O2, int sortOrder) {
		
		FileInfo entry1;
		FileInfo entry2;
		
		if ((sortOrder & Def.SORTING_TYPE_ORDER_OFFSET) == Def.SORTING_TYPE_ORDER_ASC) {
			entry1 = (FileInfo) O1;
			entry2 = (FileInfo) O2;
		} else {
			entry1 = (FileInfo) O2;
			entry2 = (FileInfo) O1;
		}
		long size1 = entry1.mSize;
		long size2 = entry2.mSize;
		
		// folders count as size 0
		if (entry1.getType() == Def.TYPE_FOLDER) {
			size1 = 0;
		}
		if (entry2.getType() == Def.TYPE_FOLDER) {
			size2 = 0;
		}
        
        // Equal sizes, including two folders, fall back to comparing names.
        if (size1 == size2) {
        	String name1 = entry1.getDisplayName().toLowerCase();
    		String name2 = entry2.getDisplayName().toLowerCase();
    		
    		return name1.compareTo(name2);
        }
        
        if (size1 < size2) {
        	return -1;
        } else {
        	return 1;
        }
	}
}
