/*
 * A download-queue entry built on ImageDLItem that holds size, duration and album or track fields
 * and turns them into display strings. calDownloadPercent and createStatus derive progress from
 * downloadSize against fileSize. parseDownloadSize refreshes downloadSize from the length of the
 * local file. createSubtitle joins album, artist, title and formatted duration with " , " in a
 * layout chosen by appType.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.io.File;

/**
 * Download queue entry. Running and failed items show byte progress in createStatus.
 */
public class QueueItem extends ImageDLItem{
    private static final String SEPARATION_SIGN = " , ";

    /**
     * Public mutable fields, set directly by callers. Sizes are in bytes and duration is in
     * milliseconds.
     */
    public int source = 0;
    public int status = DownloadDefines.STATUS_UNKNOWN;
    public long downloadSize = 0;

    public long duration = 0;
    public long fileSize = 0;
    public String albumArtist = null;
    public String albumId = null;
    public String albumName = null;
    public String thumbHash = null;
    public String title = null;

    /**
     * Example: 3725000 ms is 3725 s, giving hour 1, minute 2 and second 5, formatted as
     * "01:02:05". Under an hour, only "mm:ss" is produced. Zero or negative input gives "00:00".
     */
    private String makeShortTimeString(long durationMs) {

        if (durationMs <= 0) {
            return "00:00";
        }

        int totalSec = (int) (durationMs / 1000);
        int hour = totalSec / 3600;
        int minute = totalSec / 60 % 60;
        int second = totalSec % 60;
        StringBuilder builder;
        if (hour > 0) {
            builder = new StringBuilder(11);
            builder.append(String.format("%02d:", hour));
            builder.append(String.format("%02d:", minute));
            builder.append(String.format("%02d", second));
        } else {
            builder = new StringBuilder(5);
            builder.append(String.format("%02d:", minute));
            builder.append(String.format("%02d", second));
        }

        return builder.toString();
    }

    public int calDownloadPercent(){
        // A zero or negative fileSize returns 0 instead of dividing. Example: 512 of 2048 bytes
        // gives 25. The cast truncates, so 99.9% shows as 99.
        return fileSize > 0 ? (int) (((float) downloadSize / fileSize) * 100) : 0;
    }

    public String createStatus(Context context, boolean pauseAll ){
        String strStatus;
        if (status == DownloadDefines.STATUS_RUNNING) {
            // Bytes are converted to MB with one decimal place. For example, 1572864 bytes is
            // shown as 1.5. The formatting uses the default locale.
            float file_size = fileSize / (1024f * 1024f);
            float download_size = downloadSize / (1024f * 1024f);
            strStatus = String.format(" %.1f MB / %.1f MB", download_size, file_size);
        } else if (status == DownloadDefines.STATUS_FAILED) {
            float file_size = fileSize / (1024f * 1024f);
            float download_size = downloadSize / (1024f * 1024f);
            strStatus = String.format("%s %.1f MB / %.1f MB", context.getString(R.string.failed),
                    download_size, file_size);
        } else {
            // Any status other than running or failed shows paused when pauseAll is set, and
            // waiting otherwise.
            if(pauseAll){
                strStatus = context.getString(R.string.queue_paused);
            }
            else{
                strStatus = context.getString(R.string.waiting);
            }
        }
        return strStatus;
    }

    public String createSubtitle(int appType){
        StringBuilder builder = null;
        switch(appType){
            // appType 0 shows album, artist and duration.
            case 0:{
                // An albumName equal to this fixed string is shown as empty, and then no leading
                // separator is added.
                builder = new StringBuilder(albumName.equals("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752") ? ""
                        : albumName);
                if (builder.length() > 0) {
                    builder.append(SEPARATION_SIGN);
                }
                builder.append(albumArtist);
                builder.append(SEPARATION_SIGN);
                builder.append(makeShortTimeString(duration));
            }break;

            // appType 1 shows title, album and duration.
            case 1:{
                builder = new StringBuilder(title);
                if (builder.length() > 0) {
                    builder.append(SEPARATION_SIGN);
                }
                builder.append(albumName.equals("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752") ? ""
                    : albumName);
                builder.append(SEPARATION_SIGN);
                builder.append(makeShortTimeString(duration));
            }break;

            // appType 2 shows the album alone.
            case 2:{
                builder = new StringBuilder(albumName.equals("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752") ? ""
                    : albumName);
            }break;
        }

        return builder.toString();
    }

    public void parseDownloadSize(){
        // If there is no local path or the file does not exist, downloadSize keeps its previous
        // value.
        if(localCopyPath!=null){
            File source = new File(localCopyPath);
            if(source.exists()){
                downloadSize = source.length();
            }
        }
    }

}
