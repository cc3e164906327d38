/*
 * Sends app usage events through the data access service obtained from a CcdiClient. Callers build
 * a HashMap of detail values, keyed by the RemoteFilesEventKey constants, and pass it to sendEvent
 * together with one of the ActionKey action names. sendEvent adds the device brand and reports
 * everything under the "appEventTracking" category. Reporting is best-effort: a missing client or
 * an unavailable service drops the event instead of throwing.
 */
package com.galdador.remotefiles.utility;

import android.os.Build;
import android.util.Log;

import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;

import java.util.HashMap;

public class ReportEvent {
    private static String TAG = "ReportEvent";
    /**
     * Client supplied at construction; when it is null, every sendEvent call only logs an error
     * and returns.
     */
    private CcdiClient mCcdiClient = null;
    
    /** Action Key **/
    public class ActionKey {
        /**
         * Action names passed as the action argument of sendEvent; the string values themselves
         * are what gets reported, so changing one changes the reported data.
         */
        public static final String ACTION_BROWSE        = "browse";
        public static final String ACTION_BROWSE_LOCAL  = "browse_local";
        public static final String ACTION_OPEN          = "open";
        public static final String ACTION_OPEN_LOCAL    = "open_local";
        public static final String ACTION_LAUNCH_AP     = "launch_ap";
        public static final String ACTION_DOWNLOAD      = "download";
        public static final String ACTION_UPLOAD        = "upload";
        public static final String ACTION_DELETE_REMOTE = "delete_remote";
        public static final String ACTION_DELETE_LOCAL  = "delete_local";
        public static final String ACTION_BACK_KEY      = "back_key";
        public static final String ACTION_BREADCRUMB    = "breadcrumb";
        public static final String ACTION_INFO_BTN      = "info_btn";
        public static final String ACTION_SHARE         = "share";
        public static final String ACTION_SHARE_LOCAL   = "share_local";
        public static final String ACTION_MOVE_FILE_REMOTE = "move_file_remote";
        public static final String ACTION_MOVE_FILE_LOCAL  = "move_file_local";
        public static final String ACTION_MOVE_DIRECTORY_REMOTE = "move_directory_remote";
        public static final String ACTION_MOVE_DIRECTORY_LOCAL  = "move_directory_local";
        public static final String ACTION_RENAME_FILE_REMOTE = "rename_file_remote";
        public static final String ACTION_RENAME_FILE_LOCAL  = "rename_file_local";
        public static final String ACTION_RENAME_DIRECTORY_REMOTE = "rename_directory_remote";
        public static final String ACTION_RENAME_DIRECTORY_LOCAL  = "rename_directory_local";
        public static final String ACTION_UPLOAD_FROM_LOCAL_DEVICE = "upload_from_local_device";
        public static final String ACTION_UPLOAD_FROM_3RD_APP      = "upload_from_3rd_app";
        public static final String ACTION_UPLOAD_FROM_SAF          = "upload_from_saf";
        public static final String ACTION_SHARE_IN      = "share_in";
        public static final String ACTION_SHARE_AS_ZIP  = "share_as_zip";
        public static final String ACTION_SHARE_AS_PDF  = "share_as_pdf";
        public static final String ACTION_VIEW_AS_PDF   = "view_as_pdf";
        public static final String ACTION_DOWNLOAD_AS_ZIP = "download_as_zip";
        public static final String ACTION_DOWNLOAD_AS_PDF = "download_as_pdf";
        public static final String ACTION_OPEN_ZIP        = "open_zip";
        public static final String ACTION_ADD_TO_ZIP      = "add_to_zip";
        public static final String ACTION_DELETE_LINK   = "deleteLink";
        public static final String ACTION_SEND_LINK     = "sendLink";
        public static final String ACTION_NO_SRC_DEVICE_BANNER = "nosrcdevice_banner";
        public static final String ACTION_FS_NEW_FEATURE   = "fs_newfeature";
        public static final String ACTION_FS_SRC_DEVICE_OFFLINE_BANNER = "fs_srcdeviceoffline_banner";
        public static final String ACTION_FS_RESEND_LINK   = "fs_resendlink";
        public static final String ACTION_FS_NO_NETWORK_REFRESH = "fs_nonetwork_refresh";
        public static final String ACTION_FS_UPLOAD_CANCEL = "fs_upload_cancel";
        public static final String ACTION_FS_UPLOAD_FAIL_REFRESH = "fs_uploadfail_refresh";
        public static final String ACTION_OPEN_CANCEL = "open_cancel";
    }
    
    public class RemoteFilesEventKey {
        /**
         * Keys for the detail map given to sendEvent; every value in that map is a String, so
         * numbers such as sizes or durations must be converted by the caller.
         */
        public static final String KEY_FILE_FORMAT = "fileFormat";
        public static final String KEY_FILE_SIZE = "fileSize";
        public static final String KEY_TARGET_DEVICE_ID = "targetDeviceId";
        public static final String KEY_DOWNLOAD_DURATION = "downloadDuration";
        public static final String KEY_SHARE_3RD_APP = "share3rdApp";
        public static final String KEY_PATH_DEST = "pathDest";
        public static final String KEY_PATH_ORIG = "pathOrig";
        public static final String KEY_REMARK = "remark";
    }

    
    public ReportEvent(CcdiClient ccdiClient){
        this.mCcdiClient = ccdiClient;
    }
    
    /**
     * Reports one event; action names what happened and event holds optional details. The map
     * passed in is modified, because deviceBrand is written into it.
     */
    public void sendEvent(String action, HashMap<String, String> event){
        DataAccessService dataAccessService = null;
        
        if(mCcdiClient == null) {
            Log.e(TAG, "ccdiClient is null");
            return;
        }

        // A failure to get the service is printed and not rethrown, which leaves dataAccessService
        // null so the event is skipped below.
        try {
            dataAccessService = mCcdiClient.getDataAccessService();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        // A null map is replaced so that the report still carries the device brand.
        if(event == null){
            event = new HashMap<String, String>();
        }
        // Written after the caller's entries, so it overwrites any deviceBrand the caller put in.
        event.put("deviceBrand", Build.BRAND);
        if( dataAccessService !=null ) {
            dataAccessService.reportEvent("appEventTracking",
                    action,
                    event);
        }
    }
}
