/*
 * Holds the state of one share transfer: identifiers, URLs, local and remote paths, sizes and a
 * status code. The helper methods classify the status by numeric ranges of that code.
 */
package com.galdador.remotefiles.utility;

public class ShareItem {

    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_WAIT = 1;
    public static final int STATUS_CREATED = 2;
    public static final int STATUS_DOWNLOAD = 3;
    public static final int STATUS_UPLOAD = 4;
    public static final int STATUS_SUCCESS = 5;
    public static final int STATUS_CANCEL = 6;
    public static final int STATUS_FAILED = 7;
    public static final int STATUS_NO_CONNECTION = 8;
    public static final int STATUS_NO_SPACE = 9;
    
    public String fileId = "";
    public String requestId = "";
    public String fileName = "";
    public long transferredSize = 0;
    public String createTime = "";
    public String expireTime = "";
    public String url = "";
    public String previewUrl = "";
    public String redirectUrl = "";
    public int status = STATUS_UNKNOWN;
    public int fileHash = 0;
    public String localPath = "";
    public long remoteDriveId = 0;
    public String remotePath = "";
    public long totalSize = 0;

    /**
     * Statuses 7 to 9 (failed, no connection and no space) count as failures; this check depends
     * on those constants staying contiguous.
     */
    public boolean isFailed() {
        return status >= STATUS_FAILED && status <= STATUS_NO_SPACE;
    }

    public boolean isFinish() {
        return status == STATUS_SUCCESS || status == STATUS_CANCEL;
    }

    public boolean isInProgress() {
        return status >= STATUS_WAIT && status <= STATUS_UPLOAD;
    }

    /**
     * Returns a percentage. Without a remote drive the transfer is a single step. With a remote
     * drive, a download fills the first half and an upload the second: with totalSize 200 and 100
     * transferred, download gives 25 and upload gives 75. Waiting yields 0, as do the other
     * statuses when a remote drive is set.
     */
    public int getProgress() {
        int value = 0;

        if (status != STATUS_WAIT) {
            if (remoteDriveId == 0) {
                value = (int) (transferredSize * 100 / totalSize);
            } else if (status == STATUS_DOWNLOAD) {
                value = (int) (transferredSize * 100 / (totalSize * 2));
            } else if (status == STATUS_UPLOAD) {
                value = (int) ((transferredSize + totalSize) * 100 / (totalSize * 2));
            }
        }
        return value;
    }
}
