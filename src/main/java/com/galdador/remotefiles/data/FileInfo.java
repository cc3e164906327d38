package com.galdador.remotefiles.data;

import android.util.Log;

import com.galdador.remotefiles.utility.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FileInfo implements Serializable, Cloneable {
    /**
     * Changing this breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = 874939857283267621L;
    private static final String TAG = "FileInfo";

    public int mDBId = 0;
    public long mDriveId;
    private String mDisplayName;
    private String mName;
    public long mSize;
    public long mDownloadedSize;
    public long mDate; // time stamp
    public String mDateStr;
    public boolean checked = false;
    public int mOperStatus = -1;
    public int mOper = 0;
    public int mPlugInErrCode = 0;
    public String mOperPath = null;
    public long mOperHandle = -1;
    public int mDeviceStatus = 2;
    public String mCurrentDir = null;
    public String mTargetPath = null;
    public String mTargetName = null;
    public long mTargetSize = -1;
    public int[] mDbIDZipFileInZip;
    public String mThirdPartyApp;
    /**
     * Items made with the no-argument constructor default to type 102.
     */
    private int mType = 102;
    private String mMimeType;
    private int mThumbnailResId = 0;
    private String mPhysicalPath = null;
    // bit masks for file permission
    private int mPermission = 0;
    private static final int READ_ONLY = 0x1 << 0;
    private static final int HIDDEN = 0x1 << 1;
    private static final int SYSTEM = 0x1 << 2;
    private static final int ARCHIVE = 0x1 << 3;

    public boolean mItemEnable = true;
    public int firstViewPos = 0;
    public boolean mZipEncryption = false;
    public String mZipPassword = "";
    public String mZipDir = "";
    public String mRequestId = "";

    public FileInfo() {

    }

    /**
     * A null currentDir leaves mCurrentDir null; the type goes through setType, so out-of-range
     * values become -1.
     */
    public FileInfo(String title, String currentDir, long date, long size, int type) {
        mDisplayName = title;
        if (currentDir != null)
            mCurrentDir = currentDir;
        mDate = date;
        mSize = size;
        setType(type);
    }

    /**
     * Set data/display type of item; values outside 0..901 are stored as -1
     *
     * @param type data type of the item
     */
    public void setType(int type) {
        if (type >= 0 && type <= 901)
            mType = type;
        else {
            Log.e(TAG, "set type error, type = " + type);
            mType = -1;
        }
    }

    /**
     * Get data/display type of item
     *
     * @return data type of the item
     */
    public int getType() {
        return mType;
    }

    /**
     * check if current item is short cut
     */
    public boolean isShortCut() {
        // Shortcut types are 101, 103 and 104.
        boolean isShortCut = (mType == 101
                || mType == 103 || mType == 104);
        return isShortCut;
    }

    /**
     * Get the type used when sorting the item
     *
     * @return file-like types map to 102, type 124 maps to 100, others keep their type
     */
    public int getSortingType() {
        int sortingType = mType;
        switch (mType) {
            case 101:
            case 103:
            case 104:
            case 120:
            case 121:
            case 122:
            case 123:
            case 125:
                sortingType = 102;
                break;
            case 124:
                sortingType = 100;
                break;
            default:
                break;
        }
        return sortingType;
    }

    public long getDriveId() {
        return mDriveId;
    }

    /**
     * Get category of item's type
     *
     * @return category type, or -1 if the type has no category
     */
    public int getCategoryType() {
        int catType = -1;
        switch (mType) {
            // Category 0 is the one getCurrentDevice in DataManager treats as a device.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                catType = 0;
                break;
            case 20:
            case 21:
            case 22:
                catType = 20;
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                catType = 40;
                break;
            case 60:
            case 61:
            case 62:
            case 63:
                catType = 60;
                break;
            case 81:
            case 82:
            case 83:
                catType = 80;
                break;
            case 100:
            case 101:
                catType = 100;
                break;
            case 102:
            case 103:
            case 104:
                catType = 102;
                break;
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
                catType = 120;
                break;
            case 901:
                catType = 900;
                break;
            default:
                break;
        }

        return catType;
    }

    public String getDisplayName() {
        // Both null and empty give "", so callers never receive null.
        return (mDisplayName != null && mDisplayName.length() > 0) ? mDisplayName
                : "";
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public String getName() {
        return (mName != null && mName.length() > 0) ? mName : "";
    }

    public void setName(String name) {
        mName = name;
    }

    /*
     * get search possible paths
     */
    public ArrayList<String> getSearchPath() {
        ArrayList<String> paths = new ArrayList<String>();
        if (mType == 21) {
            paths.add("/Desktop");
            paths.add("/Public_Desktop");
        } else
            paths.add(getPath());
        return paths;
    }

    /*
     * compose file path
     */
    public String getPath() {
        // Branch order matters. Type 5 with a directory returns the directory itself. A null
        // directory gives "/". The root directory gives "/name". Shortcuts 101 and 103 with a
        // target use the target path with a leading slash. Otherwise the name is joined without
        // doubling a slash: "/a/" or "/a" with "b" both give "/a/b".
        String apath = null;
        String curDir = null, aName = getName();
        if (aName == null || aName.length() <= 0)
            aName = getDisplayName();
        if ((getType() == 5) && mCurrentDir != null)
            // for root folder name
            apath = mCurrentDir;
        else if (mCurrentDir == null)
            // empty path, return "/"
            apath = "/";
        else if (mCurrentDir.equals("/"))
            // need to append the folder name
            apath = "/" + aName;
        else if (mTargetPath != null
                && (mType == 101 || mType == 103)) {
            curDir = mTargetPath;
            if (!curDir.startsWith("/"))
                curDir = "/" + curDir;
            apath = curDir;
        } else {
            curDir = mCurrentDir;
            if (curDir.lastIndexOf("/") + 1 == curDir.length())
                curDir += aName;
            else
                curDir += "/" + aName;
            apath = curDir;
        }
        return apath;
    }

    public long getSize() {
        long aSize = mSize;
        // Shortcuts 101 and 103 with a target report the target's size.
        if (mTargetPath != null
                && (mType == 101 || mType == 103))
            aSize = mTargetSize;
        return aSize;
    }

    public int getThumbnailResId() {
        // 0 means not yet computed; the result is cached, so call refreshThumbnailResId after the
        // type changes.
        if (mThumbnailResId == 0) {
            mThumbnailResId = Utils.getThumbnailResIdByType(this);
        }
        return mThumbnailResId;
    }

    public int refreshThumbnailResId() {
        mThumbnailResId = Utils.getThumbnailResIdByType(this);
        return mThumbnailResId;
    }

    public String getDateString() {
        // Formatted once and cached; later changes to mDate are not reflected. A date of 0 or less
        // leaves the result null.
        if ((mDateStr == null) && (mDate > 0)) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "MM/dd/yyyy hh:mm aaa", Locale.US);
            mDateStr = formatter.format(new Date(mDate));
        }

        return mDateStr;
    }

    public void setPhysicalPath(String path) {
        // Null or blank input is ignored and keeps the previous value.
        if (path != null && path.trim().length() > 0)
            mPhysicalPath = path;
    }

    public String getPhysicalPath() {
        return mPhysicalPath;
    }

    public String getMimeType() {
        String mime = null;
        // Only types 102 and 103 have a MIME type; it is looked up once from the path and then
        // cached.
        if (mType == 102
                || mType == 103) {
            if (mMimeType == null)
                mMimeType = Utils.getFileMimeType(getPath());
            mime = mMimeType;
        }

        return mime;
    }

    /**
     * Only sets bits; passing false never clears a bit already set. Use setPermission(int) to
     * clear.
     */
    public void setPermission(boolean readOnly, boolean hidden, boolean system,
            boolean archive) {
        if (readOnly)
            mPermission = mPermission | READ_ONLY;
        if (hidden)
            mPermission = mPermission | HIDDEN;
        if (system)
            mPermission = mPermission | SYSTEM;
        if (archive)
            mPermission = mPermission | ARCHIVE;
    }

    public void setPermission(int permission) {
        mPermission = permission;
    }

    public int getPermission() {
        return mPermission;
    }

    public boolean isReadOnly() {
        return (mPermission & READ_ONLY) > 0;
    }

    public boolean isHidden() {
        return (mPermission & HIDDEN) > 0;
    }

    public boolean isSystem() {
        return (mPermission & SYSTEM) > 0;
    }

    public boolean isArchive() {
        return (mPermission & ARCHIVE) > 0;
    }

    public boolean isBrowserable() {
        // Types 0 through 101 are browsable, including the 101 shortcut.
        boolean browserable = mType >= 0 && mType <= 101;
        return browserable;
    }

    public boolean isBrowserableZIP() {
        boolean browserable = mType >= 120
                && mType <= 124;
        return browserable;
    }

    public boolean isInZipFile() {
        // Zip category members other than type 124 count as inside a zip.
        boolean isInZip = getCategoryType() == 120
                && mType != 124;
        return isInZip;
    }

    public boolean isSeparator() {
        boolean separator = mType == 20
                || mType == 40
                || mType == 60;
        return separator;
    }

    /**
     * Inside a zip, the path is prefixed with mZipDir and the name prefers mName. Outside a zip,
     * only the display name is used. Type 126 also mixes in the request id.
     */
    public int hashCode() {
        boolean isInZip = mZipDir != null && mZipDir.length() > 0;
        String path, name = "";
        if (isInZip) {
            path = mZipDir;
            if (mCurrentDir == null)
                path += "/";
            else
                path += mCurrentDir;
            if (mName != null && mName.length() > 0)
                name = mName;
            else if (mDisplayName != null && mDisplayName.length() > 0)
                name = mDisplayName;
        } else {
            path = mCurrentDir == null ? "/" : mCurrentDir;
            if (mDisplayName != null && mDisplayName.length() > 0)
                name = mDisplayName;
        }
        String requestId = "";
        if (mType == 126) {
            requestId = mRequestId;
        }
        // mDriveId + mType is summed as numbers before the strings are joined. Drive 5, type 102,
        // path "/" and name "a" hash "107/a".
        return (mDriveId + mType + path + name + requestId).hashCode();
    }

    public String getCacheFileDir() {
        return String.valueOf(mDBId);
    }

    public String getCacheFileName() {
        String cacheFileName = mDisplayName;
        // Shortcuts 101 and 103 cache under the target name; mDBId 7 with name "a.txt" gives
        // "7/a.txt", and an empty name gives "".
        if (mType == 101 || mType == 103)
            cacheFileName = mTargetName;

        if (cacheFileName == null || cacheFileName.length() <= 0)
            return "";

        return getCacheFileDir() + "/" + cacheFileName;
    }

    public String getIdsInZipString() {
        return Utils.intArrayToString(mDbIDZipFileInZip);
    }

    /**
     * Object.clone is shallow, so the clone shares the mDbIDZipFileInZip array.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
