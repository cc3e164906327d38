/*
 * Orders FragItemObj.DocsFileStruct items either by title or by last-changed time, chosen by a
 * sort type that can be changed between sorts. The only recognised sort types are
 * DocsDef.SORTING_TYPE_NAME and SORTING_TYPE_DATE.
 */
package com.galdador.remotefiles.utility;

import java.util.Comparator;

public class DocsListComparator implements Comparator<Object> {
    /**
     * Any value other than SORTING_TYPE_NAME (1) or SORTING_TYPE_DATE (0) makes compare return 0
     * for every pair.
     */
    int mSortType = 0;
    public DocsListComparator(int sortType) {
        mSortType = sortType;
    }

    public void setSortTypeValue(int sortType){
        mSortType = sortType;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        int result = 0;
        // ORDER_ASC is always passed here. By date this still puts the newest first, because
        // compareByDate returns -1 when its first item is newer.
        switch(mSortType) {
            case DocsDef.SORTING_TYPE_NAME:
                result = compareByName(lhs, rhs, DocsDef.DOCS.ORDER_ASC);
                break;
            case DocsDef.SORTING_TYPE_DATE:
                result = compareByDate(lhs, rhs, DocsDef.DOCS.ORDER_ASC);
                break;
        }
        return result;
    }

    public int compareByName(Object lhs, Object rhs, int order) {
        FragItemObj.DocsFileStruct obj1, obj2;
        if (order == DocsDef.DOCS.ORDER_ASC) {
            // Both casts throw ClassCastException for anything that is not a DocsFileStruct. Any
            // order other than ORDER_ASC swaps the operands, which reverses the result.
            obj1 = (FragItemObj.DocsFileStruct) lhs;
            obj2 = (FragItemObj.DocsFileStruct) rhs;
        } else {
            obj1 = (FragItemObj.DocsFileStruct) rhs;
            obj2 = (FragItemObj.DocsFileStruct) lhs;
        }
        // Uses the title's own compareTo, so a null title on the first operand throws
        // NullPointerException.
        return obj1.title.compareTo(obj2.title);
    }

    public int compareByDate(Object lhs, Object rhs, int order) {
        int result = 0;
        FragItemObj.DocsFileStruct obj1, obj2;
        if (order == DocsDef.DOCS.ORDER_ASC) {
            obj1 = (FragItemObj.DocsFileStruct) lhs;
            obj2 = (FragItemObj.DocsFileStruct) rhs;
        } else {
            obj1 = (FragItemObj.DocsFileStruct) rhs;
            obj2 = (FragItemObj.DocsFileStruct) lhs;
        }
        // Comparing explicitly, instead of subtracting two longs and casting to int, avoids
        // overflow. Example: 2000 against 1000 gives -1, so the newer item comes first.
        if (obj1.lastChangedTime == obj2.lastChangedTime) {
            result = 0;
        } else {
            if (obj1.lastChangedTime > obj2.lastChangedTime) {
                result = -1;
            } else {
                result = 1;
            }
        }
        return result;
    }
}
