/*
 * Writes a zip archive at a target path from an array of paths, an array of File handles, or the
 * direct entries of a folder. Each public zip stores its inputs in fields and calls the shared
 * private zip(), so calls on one instance share that state. Every entry is stored flat under the
 * name after the last '/'. Returns true on success; any exception gives false.
 */
package com.galdador.cloudbaselib.utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {
	private String TAG = "Compressor";
    private static final int BUFFER = 2048;
    private String[] mFiles;
    private String mTargetFile;
    /**
     * Selects whether zip() reads mFileHandles or mFiles.
     */
    private boolean mfromHandle = false;
    private File[] mFileHandles;
    public Compressor(){}
    
    public boolean zip(String[] files, String targetFile){
        mFiles = files;
        mTargetFile = targetFile;
        mfromHandle = false;
        return zip();
    }
    
    public boolean zip(File[] fileHandles ,String targetFile){
        mFileHandles = fileHandles;
        mTargetFile = targetFile;
        mfromHandle = true;
        return zip();
    }
    
    /**
     * Runs only when the path is a directory with at least one entry, archiving each entry's
     * absolute path. Otherwise it returns false without creating the target file.
     */
    public boolean zip( String FolderPath, String targetFile){
        boolean result = false;
        File folder = new File(FolderPath);
        
        if(folder.isDirectory()){            
            File[] infiles = folder.listFiles();
            if(infiles.length >= 1){
                mfromHandle = false;
                mFiles = new String[infiles.length];
                int i = 0;
                for( File inf : infiles){
                    mFiles[i++] = inf.getAbsolutePath();
                    Log.d(TAG," add file:" + mFiles[i - 1]);
                }
                mTargetFile = targetFile;
                result = zip();
                
            }        
        }     
               
        return result;
        
    }
    
    
    /**
     * Copies each input into its own entry in 2048-byte chunks and closes it before the next. Any
     * exception stops the loop and returns false. The finally block closes the zip stream and any
     * input left open by a failure mid-copy.
     */
    private boolean zip() {
        boolean result = true;
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try  {
            FileOutputStream dest = new FileOutputStream(mTargetFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
            String fileName;
            int fileCont = mfromHandle ? mFileHandles.length : mFiles.length;
            
            for(int i = 0; i < fileCont; i++) {
                if(mfromHandle){
                    FileInputStream fi = new FileInputStream(mFileHandles[i]);
                    fileName = mFileHandles[i].getAbsolutePath();
                    origin = new BufferedInputStream(fi, BUFFER);
                }else {
                    FileInputStream fi = new FileInputStream(mFiles[i]);
                    fileName = mFiles[i];
                    origin = new BufferedInputStream(fi, BUFFER);  
                }
                
                Log.v(TAG, "Adding: " + fileName);               
                // For example, "/sdcard/log/a.txt" becomes "a.txt"; a name with no '/' gives index
                // -1 + 1 = 0 and is kept whole.
                ZipEntry entry = new ZipEntry(fileName.substring(fileName
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                // Nulling the finished input keeps the finally block from closing it a second
                // time.
                origin = null;
                
            }
           

        } catch (Exception e) {
            result = false;
            e.printStackTrace();        
        } finally {
            try {          
                if ( out != null ){
                	out.close();
                }
                if ( origin != null ){
                	origin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
