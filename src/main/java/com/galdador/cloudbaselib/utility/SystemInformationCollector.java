/*
 * Gathers device and app attributes into string-keyed maps for three kinds of record: a first-boot
 * record, a full system-information snapshot and a first-app-start record. The collect methods
 * read Build constants, system properties, services from the Context, sysfs files and the camera.
 * They add optional fields only when the value read is non-empty. compareSysInfo rebuilds the
 * snapshot and checks a fixed set of its keys against a stored JSON copy. Sizes pass through
 * getSizeString, and a separate chain derives a key from a model string and signs data with
 * HMAC-SHA1 as lowercase hex.
 */
package com.galdador.cloudbaselib.utility;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.cloudbaselib.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SystemInformationCollector {
    private static final String TAG = SystemInformationCollector.class.getSimpleName();

    /**
     * Binary units: GIGABYTES is 1024^3 = 1073741824, which still fits in int arithmetic before
     * widening to long.
     */
    private static final long GIGABYTES = 1024 * 1024 * 1024;
    private static final long MEGABYTES = 1024 * 1024;
    private static final long KILOBYTES = 1024;

    /**
     * Candidate values for the reportReason argument of collectForFUB, which stores whatever it
     * receives without checking it.
     */
    public static final String FUB_REASON_OOBE = "OOBE";
    public static final String FUB_REASON_UPDATE = "PortalUpdate";

    /**
     * Key names shared by every collect method and by compareSysInfo, which looks up the same
     * names in the stored JSON, so changing a value stops stored copies from matching.
     */
    public static class FubKeys {
        public static final String PARTNER_ID = "partnerId";
        public static final String EVENT_TYPE = "eventType";
        public static final String SERIAL_NUM = "serialNum";
        public static final String MODEL_NUM = "modelNum";
        public static final String EVENT_TIME = "eventTime";
        public static final String DEVICE_CLASS = "deviceClass";
        public static final String REPORT_REASON = "reportReason";
        public static final String COUNTRY = "country";
        public static final String OS_VERSION = "osVersion";
        public static final String BUILD_NUMBER = "buildNumber";
        public static final String IMEI = "imei";
        public static final String HORIZONTAL_PIXELS = "horizontalPixels";  //resolution
        public static final String VERTICAL_PIXELS = "verticalPixels";      //resolution
        public static final String PRODUCT_SKU = "productSku";
        public static final String IMAGE_VERSION = "imageVersion";
        public static final String MANUFACTURER = "manufacturer";
        public static final String CPU_CORE = "cpuCore";
        public static final String CPU_SPEED = "cpuSpeed";
        public static final String RAM_SIZE = "ramSize";
        public static final String ROM_SIZE = "romSize";
        public static final String SNID = "snid";
        public static final String STORAGE_STATE = "storageState";
        public static final String APP_ID = "appId";
        public static final String APP_VERSION = "appVersion";
        public static final String MAC_ADDRESS = "macAddress";
        public static final String CAMERA_PIXELS = "cameraPixels";
    }

    /**
     * Builds the short first-boot record with seven entries, all always present. eventTime is
     * stored as its decimal string, e.g. 1500 becomes "1500", and a null reportReason is stored as
     * null.
     */
    public static HashMap<String, String> collectForFUB(Context context, long time, String reportReason) {
        HashMap<String, String> result = new HashMap<String, String>();

        result.put(FubKeys.PARTNER_ID, PartnerAuthenticator.getPartnerId(context));
        result.put(FubKeys.EVENT_TYPE, "firstBoot");
        result.put(FubKeys.SERIAL_NUM, Build.SERIAL);
        result.put(FubKeys.MODEL_NUM, Build.MODEL);
        result.put(FubKeys.EVENT_TIME, String.valueOf(time));
        result.put(FubKeys.DEVICE_CLASS, Sys.isTablet(context) ? "Tablet" : "Phone");
        result.put(FubKeys.REPORT_REASON, reportReason); // OOBE or PortalUpdate

        return result;
    }

    /**
     * Builds the full snapshot with eventType "sysInfo". Fields whose source may be unavailable
     * (MAC, camera, IMEI, SKU, image version, CPU speed, RAM, snid) are added only when non-empty,
     * so a missing key means the value could not be read.
     */
    public static HashMap<String, String> collectForSysInfo(Context context, long eventTime){
        HashMap<String, String> result = new HashMap<String, String>();
        result.put(FubKeys.PARTNER_ID, PartnerAuthenticator.getPartnerId(context));
        result.put(FubKeys.EVENT_TYPE, "sysInfo");
        result.put(FubKeys.EVENT_TIME, String.valueOf(eventTime));
        result.put(FubKeys.MODEL_NUM, Build.MODEL);
        result.put(FubKeys.SERIAL_NUM, Build.SERIAL);

        // Null unless Wi-Fi is enabled at collection time, so whether this key appears depends on
        // the radio state.
        String macAddress = getWifiMacAddress(context);
        if (!TextUtils.isEmpty(macAddress)) {
            result.put(FubKeys.MAC_ADDRESS, macAddress);
        }
        result.put(FubKeys.DEVICE_CLASS, Sys.isTablet(context) ? "Tablet" : "Phone");
        result.put(FubKeys.COUNTRY, Locale.getDefault().getCountry());
        result.put(FubKeys.OS_VERSION, "Android " + Build.VERSION.RELEASE);
        result.put(FubKeys.BUILD_NUMBER, Build.DISPLAY);

        // Opens and releases the back camera, so it can return null when another client holds the
        // camera.
        String cameraPixels = getCameraPixals();
        if(!TextUtils.isEmpty(cameraPixels)){
            result.put(FubKeys.CAMERA_PIXELS, cameraPixels);
        }

        // Without READ_PHONE_STATE, tm stays null and the IMEI entry is skipped rather than
        // calling getDeviceId unpermitted.
        TelephonyManager tm = null;
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        String imei = (null != tm) ? tm.getDeviceId() : null;
        if (!TextUtils.isEmpty(imei)) {
            result.put(FubKeys.IMEI, imei);
        }

        // Resolution is always present; from API 17 on it is the full panel size including system
        // bars.
        Point point = getDeviceResolution(context);
        result.put(FubKeys.HORIZONTAL_PIXELS, String.valueOf(point.x));
        result.put(FubKeys.VERTICAL_PIXELS, String.valueOf(point.y));

        String sku = SystemProperties.get("ro.build.sku");
        if(!TextUtils.isEmpty(sku)){
            result.put(FubKeys.PRODUCT_SKU, sku);
        }

        String imageVersion = SystemProperties.get("ro.build.pandora.id");
        if(!TextUtils.isEmpty(imageVersion)){
            result.put(FubKeys.IMAGE_VERSION, imageVersion);
        }
        result.put(FubKeys.MANUFACTURER, Build.MANUFACTURER);

        result.put(FubKeys.CPU_CORE, String.valueOf(getNumCores()));

        String cpuMaxFreq = readCpuMaxFrequency();
        if(!TextUtils.isEmpty(cpuMaxFreq)){
            result.put(FubKeys.CPU_SPEED, cpuMaxFreq);
        }

        String ramSize = getTotalMemory(context);
        if (!TextUtils.isEmpty(ramSize)) {
            result.put(FubKeys.RAM_SIZE, ramSize);
        }

        // Added without an emptiness check; getSizeString returns null only for a negative size.
        result.put(FubKeys.ROM_SIZE, getTotalStorageSize());

        String snid = SystemProperties.get("ro.serialno");
        if(!TextUtils.isEmpty(snid)){
            result.put(FubKeys.SNID, snid);
        }

        result.put(FubKeys.STORAGE_STATE, Environment.getExternalStorageState());

        return result;
    }


    /**
     * Returns null, not an empty map, when the title id resource is empty or the version name
     * cannot be read, so callers must null-check. Otherwise it fills the same fields as
     * collectForSysInfo except camera pixels, with eventType "firstAppStart" plus app id and
     * version.
     */
    public static HashMap<String, String> collectForFirstAppStart(Context context, long eventTime){
        HashMap<String, String> result = null;

        String titleId = context.getString(R.string.aop_app_title_id);
        if(TextUtils.isEmpty(titleId)){
            L.e(TAG, "title id is not specified. skip to report FAS");
            return null;
        } else {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = null;
            String versionName = null;

            // A NameNotFoundException is only logged; versionName then stays null and the
            // emptiness check below turns that into the null return.
            try {
                pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
                versionName = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                L.w(TAG, e.getMessage());
            }

            if(TextUtils.isEmpty(versionName)){
                L.e(TAG, "Failed to get the version name of application. skip to report FAS");
                return null;
            } else {
                result = new HashMap<String, String>();
                result.put(FubKeys.PARTNER_ID, PartnerAuthenticator.getPartnerId(context));
                result.put(FubKeys.EVENT_TYPE, "firstAppStart");
                result.put(FubKeys.EVENT_TIME, String.valueOf(eventTime));
                result.put(FubKeys.MODEL_NUM, Build.MODEL);
                result.put(FubKeys.SERIAL_NUM, Build.SERIAL);
                result.put(FubKeys.APP_ID, titleId);
                result.put(FubKeys.APP_VERSION, versionName);

                String macAddress = getWifiMacAddress(context);
                if (!TextUtils.isEmpty(macAddress)) {
                    result.put(FubKeys.MAC_ADDRESS, macAddress);
                }
                result.put(FubKeys.DEVICE_CLASS, Sys.isTablet(context) ? "Tablet" : "Phone");
                result.put(FubKeys.COUNTRY, Locale.getDefault().getCountry());
                result.put(FubKeys.OS_VERSION, "Android " + Build.VERSION.RELEASE);
                result.put(FubKeys.BUILD_NUMBER, Build.DISPLAY);

                TelephonyManager tm = null;
                int result_tm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                if(PackageManager.PERMISSION_GRANTED == result_tm) {
                    tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }

                String imei = (null != tm)? tm.getDeviceId() : null;
                if (!TextUtils.isEmpty(imei)) {
                    result.put(FubKeys.IMEI, imei);
                }

                Point point = getDeviceResolution(context);
                result.put(FubKeys.HORIZONTAL_PIXELS, String.valueOf(point.x));
                result.put(FubKeys.VERTICAL_PIXELS, String.valueOf(point.y));

                String sku = SystemProperties.get("ro.build.sku");
                if(!TextUtils.isEmpty(sku)){
                    result.put(FubKeys.PRODUCT_SKU, sku);
                }

                String imageVersion = SystemProperties.get("ro.build.pandora.id");
                if(!TextUtils.isEmpty(imageVersion)){
                    result.put(FubKeys.IMAGE_VERSION, imageVersion);
                }
                result.put(FubKeys.MANUFACTURER, Build.MANUFACTURER);

                result.put(FubKeys.CPU_CORE, String.valueOf(getNumCores()));

                String cpuMaxFreq = readCpuMaxFrequency();
                if(!TextUtils.isEmpty(cpuMaxFreq)){
                    result.put(FubKeys.CPU_SPEED, cpuMaxFreq);
                }

                String ramSize = getTotalMemory(context);
                if (!TextUtils.isEmpty(ramSize)) {
                    result.put(FubKeys.RAM_SIZE, ramSize);
                }

                result.put(FubKeys.ROM_SIZE, getTotalStorageSize());

                String snid = SystemProperties.get("ro.serialno");
                if(!TextUtils.isEmpty(snid)){
                    result.put(FubKeys.SNID, snid);
                }

                result.put(FubKeys.STORAGE_STATE, Environment.getExternalStorageState());
            }
        }

        return result;
    }


    /**
     * Compares freshly collected system information with a previously stored copy.
     */
    public static boolean compareSysInfo(Context context, JSONObject oldSysInfo, long eventTime){
        // Stays false when oldSysInfo is null, so a missing stored copy always counts as changed.
        boolean equal = false;

        if(null != oldSysInfo){
            // Re-collecting opens the camera and reads sysfs, so each comparison costs a full
            // collection. eventTime only feeds EVENT_TIME, which is not compared.
            HashMap<String, String> newSysInfo = collectForSysInfo(context, eventTime);

            // Short-circuits at the first mismatching key. MAC address, event time, camera pixels,
            // resolution and storage state are not compared, so changes to them never make this
            // false. EVENT_TYPE is always "sysInfo" on the new side, so the stored copy must be a
            // sysInfo record to match.
            if( compareValueByKey(FubKeys.PARTNER_ID, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.EVENT_TYPE, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.MODEL_NUM, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.SERIAL_NUM, newSysInfo, oldSysInfo)

                    && compareValueByKey(FubKeys.DEVICE_CLASS, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.COUNTRY, newSysInfo, oldSysInfo)

                    && compareValueByKey(FubKeys.OS_VERSION, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.BUILD_NUMBER, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.IMEI, newSysInfo, oldSysInfo)

                    && compareValueByKey(FubKeys.PRODUCT_SKU, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.IMAGE_VERSION, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.MANUFACTURER, newSysInfo, oldSysInfo)

                    && compareValueByKey(FubKeys.CPU_CORE, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.CPU_SPEED, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.RAM_SIZE, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.ROM_SIZE, newSysInfo, oldSysInfo)
                    && compareValueByKey(FubKeys.SNID, newSysInfo, oldSysInfo)
            ){
                equal = true;
            }
        }

        return equal;
    }


    /**
     * A missing map entry becomes "", and optString also yields "" for an absent key, so absence
     * on both sides compares equal. Absence on one side also equals "" stored on the other. A
     * non-string JSON value is compared as its string form, e.g. stored number 4 matches "4".
     */
    public static boolean compareValueByKey(String key, HashMap<String, String> map, JSONObject json){
        String mapValue = map.get(key);
        if(null == mapValue){
            mapValue = "";
        }

        return mapValue.equals(json.optString(key));
    }


    /**
     * Chooses among three API-level paths; each yields a width and height in pixels.
     */
    private static Point getDeviceResolution(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int realWidth;
        int realHeight;

        // getRealMetrics (API 17+) includes the area taken by system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            realWidth = realMetrics.widthPixels;
            realHeight = realMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 to 16 the raw size is read by reflection. Any failure, such as a missing
            // method or an invocation error, falls back to getWidth/getHeight, which report the
            // app-usable area instead.
            try {
                Method rawHeightMethod = Display.class.getMethod("getRawHeight");
                Method rawWidthMethod = Display.class.getMethod("getRawWidth");

                realWidth = (Integer) rawWidthMethod.invoke(display);
                realHeight = (Integer) rawHeightMethod.invoke(display);
            } catch (Exception e) {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
                Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
            }

        } else {
            realWidth = display.getWidth();
            realHeight = display.getHeight();
        }

        return new Point(realWidth, realHeight);
    }


    /**
     * Internal helper method to generate the shared key used for the HMAC-SHA1 signature.
     */
    private static String generateSignatureKey(String modelnum) {
        // Key is SHA-1 over appSecret followed by the model, encoded ISO-8859-1, then Base64 with
        // NO_WRAP, so the 20-byte digest becomes a 28-character string with no line break. Returns
        // null if SHA-1 is unavailable.
        String result = null;

        String appSecret = "YOUR_APP_SECRET";
        String preSha1 = appSecret + modelnum;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try {
                // If the encoding is unsupported, the exception is only printed, and digest() then
                // returns the hash of empty input.
                digest.update(preSha1.getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] rawByte = digest.digest();
            result = Base64.encodeToString(rawByte, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            result = null;
        }

        return result;
    }


    /**
     * Signs data with HMAC-SHA1, using the key and data bytes in the platform default charset.
     * Returns 40 lowercase hex characters, or null when the algorithm or key initialisation fails.
     */
    private static String hmacSha1(String data, String key){
        String result = null;

        String type = "HmacSHA1";

        SecretKeySpec secret = new SecretKeySpec(key.getBytes(), type);

        Mac mac = null;
        try {
            mac = Mac.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return result;
        }
        try {
            mac.init(secret);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return result;
        }

        byte[] digest = mac.doFinal(data.getBytes());

        result = convertToHex(digest);

        return result;
    }


    /**
     * Derives the key from the model number, then signs d with it. A null key from
     * generateSignatureKey makes hmacSha1 throw at key.getBytes.
     */
    private static String generateSignature(String modelnum, String d){
        String signatureKey = generateSignatureKey(modelnum);
        return hmacSha1(d, signatureKey);
    }


    /**
     * Emits two lowercase hex digits per byte, high nibble first. The >>> 4 and & 0x0F discard
     * sign extension: byte 0xAF (-81) gives high 10 -> 'a' and low 15 -> 'f'.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop runs exactly twice (two_halfs 0 then 1); the second pass prints the low
            // nibble set at the end of the first.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }


    /**
     * Returns "WIDTHxHEIGHT" of a supported picture size, or null. A size replaces the current
     * maximum only when both width and height are at least as large, e.g. 4000x3000 followed by
     * 3264x2448 yields "4000x3000".
     */
    private static String getCameraPixals() {
        String cameraPx = null;

        try {
            if (Camera.getNumberOfCameras() > 0) {
                // Index 0 is the camera opened; it is the first camera id the platform reports.
                int backCameraIndex = 0;

                Camera camera = Camera.open(backCameraIndex);
                try {
                    Camera.Parameters params = camera.getParameters();
                    List<Camera.Size> sizes = params.getSupportedPictureSizes();
                    if(null != sizes && 0 < sizes.size()){
                        int maxWidth = 0;
                        int maxHeight = 0;
                        for(Camera.Size s : sizes){
                            if(s.width >= maxWidth && s.height >= maxHeight){
                                maxWidth = s.width;
                                maxHeight = s.height;
                            }
                        }

                        StringBuilder sb = new StringBuilder();
                        sb.append(maxWidth);
                        sb.append('x');
                        sb.append(maxHeight);
                        cameraPx = sb.toString();
                    }

                } finally {
                    // Releasing in finally frees the camera even when reading parameters throws,
                    // so other clients can open it afterwards.
                    camera.release();
                }
            }
        } catch (Exception e) {
            // Any failure, including the camera being in use, leaves cameraPx null, and the caller
            // then omits the field.
            e.printStackTrace();
        }

        return cameraPx;
    }

    /**
     * Returns the first line of cpu0's cpufreq maximum, which the kernel reports in kHz,
     * unconverted. Returns null on an IOException.
     */
    private static String readCpuMaxFrequency(){
        String result = null;

        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            result = reader.readLine();
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Counts entries named "cpu" followed by digits, e.g. cpu0 to cpu7 gives 8, while "cpufreq" or
     * "cpuidle" fail the pattern. Any exception, including listFiles returning null for an
     * unreadable directory, yields 1.
     */
    private static int getNumCores() {
        //Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                //Check if filename is "cpu", followed by one or more digits
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            //Return the number of cores (virtual CPU devices)
            return files.length;
        } catch(Exception e) {
            //Default to return 1 core
            return 1;
        }
    }

    /**
     * MemoryInfo.totalMem exists from API 16; on older runtimes the NoSuchFieldError is caught and
     * null is returned, so the RAM field is omitted.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static final String getTotalMemory(Context context) {
        String result = null;
        try {
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            result = getSizeString(memInfo.totalMem);

        } catch (NoSuchFieldError e) {
            L.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Reports the total capacity of the external storage volume, not its free space.
     */
    private static String getTotalStorageSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Casting to long before multiplying avoids int overflow: 4096-byte blocks times
            // 2,000,000 blocks is about 8.2e9, beyond int range.
            return getSizeString((long) stat.getBlockSize() * stat.getBlockCount());
        } else {
            return getSizeString(stat.getBlockSizeLong() * stat.getBlockCountLong());
        }
    }

    /**
     * Picks a unit by range: 1 gives "1 byte", 500 gives "500 bytes", 1536 gives "1.50 KB" and
     * 3221225472 gives "3.00 GB". Negative input returns null. The default locale sets the decimal
     * separator, so the text can differ between locales.
     */
    private static String getSizeString(long sizeLong) {
        String result = null;

        if (sizeLong >= 0 && sizeLong <= 1) {
            result = String.format("%d %s", sizeLong, "byte");
        } else if (sizeLong > 1 && sizeLong < KILOBYTES) {
            result = String.format("%d %s", sizeLong, "bytes");
        } else if (sizeLong >= KILOBYTES && sizeLong < MEGABYTES) {
            result = String.format("%.2f %s", (float) sizeLong / KILOBYTES, "KB");
        } else if (sizeLong >= MEGABYTES && sizeLong < GIGABYTES) {
            result = String.format("%.2f %s", (float) sizeLong / MEGABYTES, "MB");
        } else if (sizeLong >= GIGABYTES) {
            result = String.format("%.2f %s", (float) sizeLong / GIGABYTES, "GB");
        }

        return result;
    }

    /**
     * The result comes solely from CcdSdkDefines, with no check made here.
     */
    public static final boolean isSupportedDevice(){
        boolean isValid = CcdSdkDefines.isAcerDevice();
        return isValid;
    }

    /**
     * Returns null when Wi-Fi is disabled or there is no connection info.
     */
    private static String getWifiMacAddress(Context context){
        String mac = null;

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled()){
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if(null != wInfo){
                mac = wInfo.getMacAddress();
            }
        }

        return mac;
    }
}
