/*
 * Reads the EXIF date-time attribute of an image file and logs the path and the value; a failure
 * to open the file is logged rather than thrown.
 */
package com.belvolia.vpl.android;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifManager {
  // For logging.
  private static final String logTag = "ExifManager";

  // This class only supports static methods.
  private ExifManager() {
  }

  public static String getDateTimeTag(String filepath) {
    Log.i(logTag, "Parsing " + filepath);
    String tag = null;
    try {
      ExifInterface exif = new ExifInterface(filepath);
      tag = exif.getAttribute(ExifInterface.TAG_DATETIME);
      Log.i(logTag, "TAG_DATETIME:" + tag);
    } catch (IOException e) {
      Log.e(logTag, "creating ExifInterface fail");
    }
    // This is null when opening the file throws IOException, and also when the file has no
    // date-time attribute.
    return tag;
  }
}
