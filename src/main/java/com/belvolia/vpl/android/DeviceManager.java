package com.belvolia.vpl.android;

import android.os.Environment;

public class DeviceManager {
  // For logging.
  private static final String logTag = "DeviceManager";

  // This class only supports static methods.
  private DeviceManager() {
  }

  /**
   * Always returns null, so callers never get a hardware UUID from here.
   */
  public static String getHwUuid() {
    return null;
  }

  public static String getExternalStorageDirectory() {
    return Environment.getExternalStorageDirectory().toString();
  }
}
