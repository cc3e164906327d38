package com.galdador.remotefiles.utility;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

/**
 * FileObserver watches only one directory, so one SingleFileObserver is kept per directory in the
 * tree. This outer observer never calls super.startWatching; it only handles the events they
 * forward.
 */
public class CloudDocsFileObserver extends FileObserver {

    private static final String TAG = "CloudDocsFileObserver";

    /*
    FileObserver.CREATE : A new file or subdirectory was created under the monitored directory.
    FileObserver.CLOSE_WRITE : A file opened for writing was closed.
    FileObserver.MOVED_TO : a file or subdirectory was moved to the monitored directory
    FileObserver.DELETE_SELF : the monitored directory itself was deleted
     */
    static int mMask = FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.DELETE_SELF;

    private String mAbsolutePath = null;

    ArrayList<SingleFileObserver> mObservers = null;

    private Context mParentContext = null;

    public CloudDocsFileObserver(String path, Context context) {
        super(path, mMask);
        mAbsolutePath = path;
        mParentContext = context;
    }

    @Override
    public void startWatching() {
        //check if mAbsolutePath exists
        File f = new File(mAbsolutePath);
        // With a missing root nothing is watched and mObservers stays null.
        if(!f.exists()) {
            Log.w(TAG, mAbsolutePath + " not exists");
            return;
        }

        // Calling again while watching does nothing; call stopWatching first to rescan the tree.
        if(mObservers == null) {
            mObservers = new ArrayList<SingleFileObserver>();
            // Depth-first walk with an explicit stack instead of recursion.
            Stack<String> stack = new Stack<String>();
            stack.push(mAbsolutePath);
            while (!stack.isEmpty()) {
                String parent = String.valueOf(stack.pop());
                mObservers.add(new SingleFileObserver(parent, mMask));
                Log.i(TAG, "Start monitor path: " + parent);
                File path = new File(parent);
                File[] files = path.listFiles();
                // listFiles returns null for unreadable entries or non-directories; such a
                // directory is still watched.
                if (null == files)
                    continue;
                for (File file : files) {
                    if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
                        stack.push(file.getPath());
                    }
                }
            }

            // Watching starts only after the whole tree has been collected.
            for (SingleFileObserver sfo : mObservers) {
                sfo.startWatching();
            }
        }
    }

    @Override
    public void stopWatching() {
        if (mObservers != null) {
            for (SingleFileObserver sfo : mObservers) {
                sfo.stopWatching();
            }
            mObservers.clear();
            mObservers = null;
            // The path is cleared, so call setMonitorPath before startWatching again.
            mAbsolutePath = "";
        }
    }

    @Override
    public void onEvent(int event, String path) {

        String evName = null;

        if(path == null || TextUtils.isEmpty(path)) {
            return;
        }

        // A new subdirectory gets its own watcher so that files created inside it are also
        // reported.
        if((event & FileObserver.CREATE) != 0) {
            File f = new File(path);
            if(f.isDirectory() && !f.getName().equals(".") && !f.getName().equals("..")) {
                SingleFileObserver newObs = new SingleFileObserver(f.getPath(), mMask);
                mObservers.add(newObs);
                newObs.startWatching();
                Log.i(TAG, "New monitor path " + f.getPath());
            }
        }

        if((event & FileObserver.DELETE_SELF) != 0) {
            // If no watcher matches, i ends equal to the size and nothing is removed.
            int i = 0;
            for (SingleFileObserver sfo : mObservers) {
                if(path.equals(sfo.mPath)) {

                    Log.i(TAG, "Remove monitor path " + path);
                    sfo.stopWatching();
                    break;
                }
                i += 1;
            }

            if(mObservers.size() > 0 && i < mObservers.size()) {
                mObservers.remove(i);
            }

            // When the last watched directory is gone, the state is reset as in stopWatching.
            if(mObservers.size() == 0) {
                Log.i(TAG, "No folders are monitored");
                mObservers = null;
                mAbsolutePath = "";
            }
        }

        if((event & FileObserver.CLOSE_WRITE) != 0) {
            evName = "CLOSE_WRITE";
            Log.i(TAG, path + " is written and closed.");
        }

        if((event & FileObserver.MOVED_TO) != 0) {
            evName = "MOVED_TO";
            Log.i(TAG, "File is moved to " + path);
        }

        // Only CLOSE_WRITE and MOVED_TO are forwarded; if both bits are set, MOVED_TO is reported.
        if(evName != null) {

            // Case-insensitive match, e.g. "Report.PDF" is sent on.
            if(path.toLowerCase().endsWith(".doc") || path.toLowerCase().endsWith(".docx")
                    || path.toLowerCase().endsWith(".ppt") || path.toLowerCase().endsWith(".pptx")
                    || path.toLowerCase().endsWith(".xls") || path.toLowerCase().endsWith(".xlsx")
                    || path.toLowerCase().endsWith(".pdf")) {

                try {

                    // Explicit intent to DocsUploadService carrying the event name and the full
                    // path.
                    Intent intent = new Intent("com.galdador.ccd.action.ACTION_DOCS_FILE_CHANGED");
                    intent.setClassName("com.galdador.remotefiles", "com.galdador.remotefiles.service.DocsUploadService");

                    intent.putExtra("com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_TYPE", evName);
                    intent.putExtra("com.galdador.ccd.action.EXTRA_DOCS_FILE_CHANGED_PATH", path);
                    mParentContext.startService(intent);
                    Log.i(TAG, "Send intent");
                } catch (Exception ex) {
                    Log.w(TAG, ex.toString());
                }
            }
        }
    }

    public void setMonitorPath(String path) {
        mAbsolutePath = path;
    }

    public String getMonitorPath() {
        return mAbsolutePath;
    }

    class SingleFileObserver extends FileObserver {

        public String mPath = null;

        public SingleFileObserver(String path) {
            this(path, CloudDocsFileObserver.mMask);
            mPath = path;
        }

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // The path from FileObserver is relative to the watched directory, e.g. "/a/b" plus
            // "x.doc" gives "/a/b/x.doc".
            String newPath = mPath + "/" + path;
            //The watched directory itself was deleted, report its own path
            if(event == FileObserver.DELETE_SELF) {
                CloudDocsFileObserver.this.onEvent(event, mPath);
            } else {
                CloudDocsFileObserver.this.onEvent(event, newPath);
            }
        }
    }
}
