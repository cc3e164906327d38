/*
 * Turns JSON responses describing zip archive contents into FileInfo objects. readZipFile builds
 * one FileInfo per element of the response's fileList array. readFileInZip and parseZipFileInZip
 * instead clone an existing FileInfo and rewrite its name and directory from the first fileList
 * element. JSON errors are logged rather than thrown, and each method returns whatever it has
 * built so far.
 */
package com.galdador.remotefiles.utility;

import com.galdador.aop.debug.L;
import com.galdador.remotefiles.data.FileInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    private static final String TAG = "ResponseParser";

    public static ArrayList<FileInfo> readZipFile(String str) {
        // Result list; it is returned even when parsing fails partway, holding the entries read
        // before the failure.
        ArrayList<FileInfo> fileListInZip = new ArrayList<FileInfo>();
        FileInfo fi = null;
        JSONObject json_dataset = null, datasetObject = null;
        JSONArray datasetObjects = null;
        String tmp = null;
        Boolean isDir = false;
        int pos;

        try {
            json_dataset = new JSONObject(str);
            datasetObjects = json_dataset.getJSONArray("fileList");
            if (datasetObjects != null && datasetObjects.length() > 0) {
                for (int i = 0; i < datasetObjects.length(); i++) {
                    fi = new FileInfo();
                    try {
                        // An element that is not a JSON object is skipped instead of ending the
                        // whole parse.
                        datasetObject = datasetObjects.getJSONObject(i);
                    } catch (JSONException e) {
                        continue;
                    }
                    // Reset so that a value left over from the previous element, such as its
                    // LastModified string, is not taken as this element's file name.
                    tmp = null;

                    // set mFileName, mDisplayName
                    if (datasetObject.has("FileName")) {
                        tmp = datasetObject.getString("FileName");
                    }
                    if (tmp != null) {
                        fi.setName(tmp);
                        fi.setDisplayName(Utils.getNameFromPath(tmp));//get the displayName from filePath
                    }
                    // set mIsDirectory
                    if (datasetObject.has("IsDirectory")) {
                        // FileName must be read first, because the type of a non-directory comes
                        // from its extension.
                        isDir = datasetObject.getBoolean("IsDirectory");
                        if(isDir){
                            fi.setType(Def.TYPE_FOLDER_IN_ZIP);
                        }else{
                            // A non-directory entry whose extension equals "zip" gets the
                            // nested-archive type; any other file gets the plain in-zip file type.
                            if(Utils.getFileExtension(tmp).equals("zip")){
                                fi.setType(Def.TYPE_ZIP_IN_ZIP);
                            }else{
                                fi.setType(Def.TYPE_FILE_IN_ZIP);
                            }
                        }
                    }

                    // set mDate
                    if (datasetObject.has("LastModified")) {
                        tmp = datasetObject.getString("LastModified");
                        // LastModified is treated as seconds, possibly with a fraction. The
                        // fraction is cut off before parsing and the result is scaled to
                        // milliseconds, so "12.5" becomes 12 and then 12000.
                        pos = tmp.indexOf(".");
                        if(pos>0){
                            tmp = tmp.substring(0, pos);
                        }
                        fi.mDate = (Long.parseLong(tmp) * 1000L);
                    }
                    // set mSize
                    if (datasetObject.has("UncompressedSize")) {
                        // UncompressedSize is read as a string and parsed; a non-numeric value
                        // throws, which ends the parse and keeps only the earlier entries.
                        fi.mSize = Long.parseLong(datasetObject.getString("UncompressedSize"));
                    }

                    // set mZipEncryption
                    if (datasetObject.has("UsesEncryption")) {
                        fi.mZipEncryption = datasetObject.getBoolean("UsesEncryption");
                    }
                    
                    // set mZipPath
                    if (datasetObject.has("SourceZipPath")) {
                        fi.mZipDir = datasetObject.getString("SourceZipPath");
                    }

                    fi.mDBId = fi.hashCode();

                    fileListInZip.add(fi);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "Error : " + e.getMessage());
        }
        return fileListInZip;
    }
    
    /**
     * Returns a clone of fileSource renamed after the first fileList element, with mCurrentDir set
     * to "/" plus the directory part of its DownloadPath. When the list is empty, or the element
     * lacks FileName or DownloadPath, the clone is returned unchanged. When cloning fails, the
     * result is null.
     */
    public static FileInfo readFileInZip(FileInfo fileSource, String str) {
        FileInfo fileDest = null;
        JSONArray datasetObjects = null;
        JSONObject json_dataset = null, datasetObject = null;
        
        try {
            fileDest = (FileInfo) fileSource.clone();
            json_dataset = new JSONObject(str);
            datasetObjects = json_dataset.getJSONArray("fileList");
            if(datasetObjects.length() <= 0) {
                L.e(TAG, "readFileInZip Error : JSONObject size <= 0");
            } else {
                datasetObject = datasetObjects.getJSONObject(0);
                if(!datasetObject.has("FileName")) {
                    L.e(TAG, "readFileInZip Error : JSONObject has no FileName");
                } else if(!datasetObject.has("DownloadPath")) {
                    L.e(TAG, "readFileInZip Error : JSONObject has no DownloadPath");
                } else {
                    String fileName = datasetObject.getString("FileName");
                    fileDest.setName(fileName);
                    // The display name is the raw FileName here, unlike readZipFile, which passes
                    // it through Utils.getNameFromPath.
                    fileDest.setDisplayName(fileName);
                    fileDest.mCurrentDir = "/" + Utils.getDirFromPath(datasetObject.getString("DownloadPath"));
                }
            }
        } catch (CloneNotSupportedException e) {
            L.e(TAG,"readFileInZip Error : " + e.getMessage());
        } catch(JSONException e){
            L.e(TAG,"readFileInZip Error : " + e.getMessage());
        }
        
        return fileDest;
    }
    
    /**
     * Works like readFileInZip, except that the name and display name both come from the name part
     * of DownloadPath. The size comes from a top-level fileSize field of the same response rather
     * than from the element.
     */
    public static FileInfo parseZipFileInZip(FileInfo fileSource, String str) {
        FileInfo fileDest = null;
        JSONArray datasetObjects = null;
        JSONObject json_dataset = null, datasetObject = null, datasetObjectsFileSize = null;
        
        try {
            fileDest = (FileInfo) fileSource.clone();
            json_dataset = new JSONObject(str);
            datasetObjects = json_dataset.getJSONArray("fileList");
            if (datasetObjects.length() <= 0) {
                L.e(TAG,"readFileInZip Error : JSONObject size <= 0");
            } else {
                datasetObject = datasetObjects.getJSONObject(0);
                if (!datasetObject.has("FileName")) {
                    L.e(TAG,"readFileInZip Error : JSONObject has no FileName");
                } else if (!datasetObject.has("DownloadPath")) {
                    L.e(TAG,"readFileInZip Error : JSONObject has no DownloadPath");
                } else {
                    // The response is parsed a second time to read fileSize at the top level. If
                    // that field is missing, the JSONException is logged and the clone keeps the
                    // name and directory already set.
                    datasetObjectsFileSize = new JSONObject(str); 
                    fileDest.setDisplayName(Utils.getNameFromPath(datasetObject.getString("DownloadPath")));
                    fileDest.setName(Utils.getNameFromPath(datasetObject.getString("DownloadPath")));
                    fileDest.mCurrentDir = "/" + Utils.getDirFromPath(datasetObject.getString("DownloadPath"));
                    fileDest.mSize = datasetObjectsFileSize.getLong("fileSize");
                }
            }
        } catch (CloneNotSupportedException e) {
            L.e(TAG,"readFileInZip Error : " + e.getMessage());
        } catch (JSONException e) {
            L.e(TAG,"readFileInZip Error : " + e.getMessage());
        }

        return fileDest;
    }
}
