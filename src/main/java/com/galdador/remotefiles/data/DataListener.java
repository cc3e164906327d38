package com.galdador.remotefiles.data;

import java.util.ArrayList;

/**
 * Callbacks from data managers; SortingTask reports onQueryComplete with RESPONSE_CONTENT_NORMAL.
 */
public interface DataListener {
    public void onQueryComplete(ArrayList<FileInfo> dataList, int resultCode);

    public void onDownloadComplete(ArrayList<FileInfo> fileList, int errType);

    public void onDownloadProgressUpdate(FileInfo fileItem, long size);
}
