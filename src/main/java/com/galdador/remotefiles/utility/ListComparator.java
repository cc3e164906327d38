package com.galdador.remotefiles.utility;

import com.galdador.remotefiles.data.FileInfo;

import java.util.Comparator;

/**
 * Orders FileInfo entries: fixed types first, then by sorting type group, then by the chosen key.
 * Any other object type throws ClassCastException.
 */
public class ListComparator implements Comparator<Object> {
	// sort by name (0x01), ascending (0x10)
	int mSortType = 17;
	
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
		
		// Checked before the type 5 rule, so a type 901 entry goes ahead of type 5 entries too.
		if (lhs.getType() == 901 && rhs.getType() != 901) {
			return -1;
		} else if (rhs.getType() == 901 && lhs.getType() != 901) {
			return 1;
		}
		
		// entries of type 5 go in front of the others
        if (lhs.getType() == 5 && rhs.getType() != 5) {
        	return -1;
        } else if (rhs.getType() == 5 && lhs.getType() != 5) {
        	return 1;
        }
		
		// If both entries are category 0 or both are category 60, the sort key and order bits are
		// ignored and the names are compared ascending, case-insensitively.
		if (lhs.getCategoryType() == 0 && rhs.getCategoryType() == 0
				|| lhs.getCategoryType() == 60 && rhs.getCategoryType() == 60) {
			return lhs.getDisplayName().toLowerCase().compareTo(rhs.getDisplayName().toLowerCase());
		}
		
        // Groups with different sorting types never mix. Groups always run in ascending sorting
        // type, whatever the order bits.
        if (lhs.getSortingType() != rhs.getSortingType()) return compareByType(lhs, rhs);
        
        // low nibble selects the sort key, high nibble the order
        int sortType = mSortType & 0x0F;
        int sortOder = mSortType & 0xF0;
        
        int result = 0;
        
        // Example: 0x12 (18) sorts by date ascending, and 0x22 sorts by date descending. An
        // unknown key leaves result at 0, so the two entries compare as equal.
        switch (sortType) {
        case 1:
        	result = compareByName(O1, O2, sortOder);
            break;
        case 2:
        	result = compareByDate(O1, O2, sortOder);
            break;
        case 3:
        	result = compareByMimetype(O1, O2, sortOder);
            break;
        case 4:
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
		
		// Order 0x10 keeps the operands as given. Any other value swaps them and reverses the
		// result, including the name tiebreak.
		if ((sortOrder & 0xF0) == 16) {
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
		
		if ((sortOrder & 0xF0) == 16) {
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
		
		if ((sortOrder & 0xF0) == 16) {
			entry1 = (FileInfo) O1;
			entry2 = (FileInfo) O2;
		} else {
			entry1 = (FileInfo) O2;
			entry2 = (FileInfo) O1;
		}
		
		// Extensions are compared only if at least one entry has sorting type 102. Otherwise the
		// names are compared.
		if (entry1.getSortingType() != 102 && entry2.getSortingType() != 102) {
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
		
		if ((sortOrder & 0xF0) == 16) {
			entry1 = (FileInfo) O1;
			entry2 = (FileInfo) O2;
		} else {
			entry1 = (FileInfo) O2;
			entry2 = (FileInfo) O1;
		}
		long size1 = entry1.mSize;
		long size2 = entry2.mSize;
		
		// entries of type 100 count as size 0
		if (entry1.getType() == 100) {
			size1 = 0;
		}
		if (entry2.getType() == 100) {
			size2 = 0;
		}
        
        // Equal sizes, including two type 100 entries, fall back to comparing names.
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
