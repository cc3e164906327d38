package com.galdador.aop.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.galdador.aop.util.internal.Version;

import java.io.File;
import java.util.HashSet;

/**
 * SDK-wide constants and device facts.
 */
public class CcdSdkDefines {

    /** Where the SDK puts downloads; ends with a separator because callers append a file name. */
    public static final String ACER_DOWNLOAD_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/Download/";

    private static final String DEVICE_BRAND = "acer";

    public static String getSdkVersion() {
        return Version.AOP_SDK_VERSION_NAME;
    }

    public static boolean isAcerDevice() {
        return DEVICE_BRAND.equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Mount paths of the removable volumes (SD cards, USB drives) that are mounted now. */
    public static HashSet<String> getExternalMounts(Context context) {
        HashSet<String> mounts = new HashSet<String>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return mounts;
        }
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? volume.getDirectory() : getLegacyVolumeDirectory(context, storageManager, volume);
                if (directory != null) {
                    mounts.add(directory.getPath());
                }
            }
        }
        return mounts;
    }

    private static File getLegacyVolumeDirectory(Context context, StorageManager storageManager, StorageVolume volume) {
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && volume.equals(storageManager.getStorageVolume(dir))) {
                String path = dir.getPath();
                int index = path.indexOf("/Android/data/");
                return index > 0 ? new File(path.substring(0, index)) : null;
            }
        }
        return null;
    }
}
