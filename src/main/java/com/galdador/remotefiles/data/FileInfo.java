package com.galdador.remotefiles.data;

import android.util.Log;

import com.galdador.remotefiles.utility.Def;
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
    public int mOperStatus = Def.STATUS_UNKNOWN;
    public int mOper = Def.OPERATION_NONE;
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
     * Items made with the no-argument constructor default to Def.TYPE_FILE.
     */
    private int mType = Def.TYPE_FILE;
    private String mMimeType;
    private int mThumbnailResId = 0;
    private String mPhysicalPath = null;
    // bit masks for file permission
    private int mPermission = Def.PERMISSION_NORMAL;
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
     * values become TYPE_UNKNOWN.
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
     * Set data/display type of item; values outside 0..TYPE_THE_LAST are stored as TYPE_UNKNOWN
     *
     * @param type data type of the item
     */
    public void setType(int type) {
        if (type >= 0 && type <= Def.TYPE_THE_LAST)
            mType = type;
        else {
            Log.e(TAG, "set type error, type = " + type);
            mType = Def.TYPE_UNKNOWN;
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
        return (mType == Def.TYPE_FOLDER_SHORTCUT
                || mType == Def.TYPE_FILE_SHORTCUT || mType == Def.TYPE_UNKNOWN_SHORTCUT);
    }

    /**
     * Get the type used when sorting the item
     *
     * @return file-like types map to TYPE_FILE, TYPE_FOLDER_IN_ZIP maps to TYPE_FOLDER, others
     *         keep their type
     */
    public int getSortingType() {
        int sortingType = mType;
        switch (mType) {
            case Def.TYPE_FOLDER_SHORTCUT:
            case Def.TYPE_FILE_SHORTCUT:
            case Def.TYPE_UNKNOWN_SHORTCUT:
            case Def.TYPE_ZIP:
            case Def.TYPE_ZIP_FILE:
            case Def.TYPE_ZIP_SHORTCUT:
            case Def.TYPE_ZIP_IN_ZIP:
            case Def.TYPE_FILE_IN_ZIP:
                sortingType = Def.TYPE_FILE;
                break;
            case Def.TYPE_FOLDER_IN_ZIP:
                sortingType = Def.TYPE_FOLDER;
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
     * @return category type, or TYPE_UNKNOWN if the type has no category
     */
    public int getCategoryType() {
        int catType = Def.TYPE_UNKNOWN;
        switch (mType) {
            // Category TYPE_DEVICE_ROOT is the one getCurrentDevice in DataManager treats as a
            // device.
            case Def.TYPE_DEVICE_ROOT:
            case Def.TYPE_DEVICE_DESKTOP:
            case Def.TYPE_DEVICE_NOTEBOOK:
            case Def.TYPE_DEVICE_CLOUDNODE:
            case Def.TYPE_DEVICE_WINDOWSRT:
            case Def.TYPE_DEVICE_SYNCBOX:
            case Def.TYPE_DEVICE_IOTSTORAGE:
                catType = Def.TYPE_DEVICE_ROOT;
                break;
            case Def.TYPE_FAVORITE_ROOT:
            case Def.TYPE_FAVORITE_DESKTOP:
            case Def.TYPE_FAVORITE_UPLOAD:
                catType = Def.TYPE_FAVORITE_ROOT;
                break;
            case Def.TYPE_LIBRARY_ROOT:
            case Def.TYPE_LIBRARY_DOCUMENTS:
            case Def.TYPE_LIBRARY_MUSIC:
            case Def.TYPE_LIBRARY_PICTURES:
            case Def.TYPE_LIBRARY_VIDEOS:
            case Def.TYPE_LIBRARY_DEFAULT:
                catType = Def.TYPE_LIBRARY_ROOT;
                break;
            case Def.TYPE_DRIVE_ROOT:
            case Def.TYPE_DRIVE:
            case Def.TYPE_DRIVE_CDROM:
            case Def.TYPE_DRIVE_REMOVALE:
                catType = Def.TYPE_DRIVE_ROOT;
                break;
            case Def.TYPE_INTERNAL_PHONE:
            case Def.TYPE_INTERNAL_TABLET:
            case Def.TYPE_DEVICE_EXTERNAL:
                catType = Def.TYPE_LOCAL_DEVICE;
                break;
            case Def.TYPE_FOLDER:
            case Def.TYPE_FOLDER_SHORTCUT:
                catType = Def.TYPE_FOLDER;
                break;
            case Def.TYPE_FILE:
            case Def.TYPE_FILE_SHORTCUT:
            case Def.TYPE_UNKNOWN_SHORTCUT:
                catType = Def.TYPE_FILE;
                break;
            case Def.TYPE_ZIP:
            case Def.TYPE_ZIP_FILE:
            case Def.TYPE_ZIP_SHORTCUT:
            case Def.TYPE_ZIP_IN_ZIP:
            case Def.TYPE_FOLDER_IN_ZIP:
            case Def.TYPE_FILE_IN_ZIP:
                catType = Def.TYPE_ZIP;
                break;
            case Def.TYPE_SHARED_HISTORY:
                catType = Def.TYPE_OTHER;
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
        if (mType == Def.TYPE_FAVORITE_DESKTOP) {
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
        // Branch order matters. TYPE_DEVICE_SYNCBOX with a directory returns the directory itself.
        // A null directory gives "/". The root directory gives "/name". Folder and file shortcuts
        // with a target use the target path with a leading slash. Otherwise the name is joined
        // without doubling a slash: "/a/" or "/a" with "b" both give "/a/b".
        String apath = null;
        String curDir = null, aName = getName();
        if (aName == null || aName.length() <= 0)
            aName = getDisplayName();
        if ((getType() == Def.TYPE_DEVICE_SYNCBOX) && mCurrentDir != null)
            // for root folder name
            apath = mCurrentDir;
        else if (mCurrentDir == null)
            // empty path, return "/"
            apath = "/";
        else if (mCurrentDir.equals("/"))
            // need to append the folder name
            apath = "/" + aName;
        else if (mTargetPath != null
                && (mType == Def.TYPE_FOLDER_SHORTCUT || mType == Def.TYPE_FILE_SHORTCUT)) {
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
        // Folder and file shortcuts with a target report the target's size.
        if (mTargetPath != null
                && (mType == Def.TYPE_FOLDER_SHORTCUT || mType == Def.TYPE_FILE_SHORTCUT))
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
        // Only files and file shortcuts have a MIME type; it is looked up once from the path and
        // then cached.
        if (mType == Def.TYPE_FILE
                || mType == Def.TYPE_FILE_SHORTCUT) {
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
        // Types 0 through TYPE_FOLDER_SHORTCUT are browsable, including that shortcut.
        return mType >= 0 && mType <= Def.TYPE_FOLDER_SHORTCUT;
    }

    public boolean isBrowserableZIP() {
        return mType >= Def.TYPE_ZIP
                && mType <= Def.TYPE_FOLDER_IN_ZIP;
    }

    public boolean isInZipFile() {
        // Zip category members other than TYPE_FOLDER_IN_ZIP count as inside a zip.
        return getCategoryType() == Def.TYPE_ZIP
                && mType != Def.TYPE_FOLDER_IN_ZIP;
    }

    public boolean isSeparator() {
        return mType == Def.TYPE_FAVORITE_ROOT
                || mType == Def.TYPE_LIBRARY_ROOT
                || mType == Def.TYPE_DRIVE_ROOT;
    }

    /**
     * Inside a zip, the path is prefixed with mZipDir and the name prefers mName. Outside a zip,
     * only the display name is used. TYPE_FAKE_FILE_IN_ZIP also mixes in the request id.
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
        if (mType == Def.TYPE_FAKE_FILE_IN_ZIP) {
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
        // Folder and file shortcuts cache under the target name; mDBId 7 with name "a.txt" gives
        // "7/a.txt", and an empty name gives "".
        if (mType == Def.TYPE_FOLDER_SHORTCUT || mType == Def.TYPE_FILE_SHORTCUT)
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
