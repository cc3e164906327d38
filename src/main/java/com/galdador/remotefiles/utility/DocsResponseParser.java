/*
 * Turns JSON response text from the server into app objects: the file list, the async upload
 * request list, a single upload status, a document's revision metadata, and an upload request id
 * cut from a location path. The list parsers append to a list the caller supplies and return the
 * declared count only when it equals the list size afterwards; otherwise they return 0. The object
 * parsers return null only for null input and otherwise an object that may be partly filled. Every
 * parse error is logged and swallowed. The two methods that show device names fetch the
 * CcdiClient's linked devices once per response and match them by id.
 */
package com.galdador.remotefiles.utility;

import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

import belvolia.gvm.pb.CcdiRpc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocsResponseParser {

    private final static String URL_PREFIX_CREATE_ASYNC_UPLOAD = "/clouddoc/async/";
    private static final String TAG = "DocsResponseParser";

    /**
     * The list is not cleared first. If it already holds entries, the final size check fails and 0
     * is returned even though new items were appended.
     */
    public int getDocumentList(CcdiClient ccdi, long userId, String resultString, ArrayList<FragItemObj.DocsFileStruct> list) {
        int totalNum = 0;
        if(resultString == null) {
            return totalNum;
        }

        try {
            JSONObject obj = new JSONObject(resultString);
            if (obj.has("numOfFiles")) {
                totalNum = Integer.parseInt(obj.getString("numOfFiles"));
            }

            if (obj.has("fileList")) {
                JSONArray temp = obj.getJSONArray("fileList");
                if (temp != null && temp.length() > 0) {
                    // Fetched once, and only when there are entries to process. If this call
                    // throws, the whole parse stops and the exception is caught below.
                    List<CcdiRpc.LinkedDeviceInfo> deviceList = ccdi.getLinkedDevices(userId, false, true);
                    for (int i = 0; i < temp.length(); i++) {
                        // Entries that are not JSON objects are skipped
                        JSONObject item;
                        try {
                            item = temp.getJSONObject(i);
                        } catch (JSONException e) {
                            continue;
                        }
                        FragItemObj.DocsFileStruct info = new FragItemObj.DocsFileStruct();
                        if (item.has("name")) {
                            info.fullPath = item.getString("name");
                        }
                        if (item.has("compId")) {
                            info.compId = item.getString("compId");
                        }
                        if (item.has("numOfRevisions")) {
                            info.numOfRevisions = Integer.parseInt(item.getString("numOfRevisions"));
                        }
                        if (item.has("originDevice")) {
                            info.deviceId = Long.parseLong(item.getString("originDevice"));
                            // The loop does not break, so if several devices share the id, the
                            // last one wins. With no match, deviceName keeps its default.
                            for (CcdiRpc.LinkedDeviceInfo devInfo : deviceList) {
                                if (devInfo.getDeviceId() == info.deviceId) {
                                    info.deviceName = devInfo.getDeviceName();
                                }
                            }
                        }
                        if (item.has("latestRevision")) {
                            JSONObject revision = item.getJSONObject("latestRevision");
                            if (revision.has("revision")) {
                                info.latestRevisionNum = Integer.parseInt(revision.getString("revision"));
                            }
                            if (revision.has("size")) {
                                // Values above Integer.MAX_VALUE throw NumberFormatException here,
                                // which ends parsing. The count check then usually turns the
                                // result into 0.
                                info.size = Integer.parseInt(revision.getString("size"));
                            }
                            if (revision.has("lastChanged")) {
                                //The unit of time is second.
                                String tmpDate = revision.getString("lastChanged");
                                if (tmpDate.length() != 0) {
                                    // Example: "1500" seconds becomes 1,500,000 ms. An empty
                                    // string instead stores -1.
                                    info.lastChangedTime = Long.parseLong(tmpDate);

                                    //Transfer to milliseconds
                                    info.lastChangedTime *= 1000;
                                }else {
                                    info.lastChangedTime = -1;
                                }
                            }
                            if (revision.has("updateDevice")) {
                                info.latestRevisionUpdateDeviceID = Long.parseLong(revision.getString("updateDevice"));
                            }
                            if (revision.has("downloadUrl")) {
                                info.downloadUrl = revision.getString("downloadUrl");
                            }
                            if (revision.has("previewUri")) {
                                info.thumbnailUri = revision.getString("previewUri");
                            }
                        }
                        // Items are added even when fields are missing; absent fields keep their
                        // defaults.
                        list.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error : " + e.getMessage());
        }

        // Example: numOfFiles "3" with one non-object entry skipped leaves 2 items, so 0 is
        // returned. A missing numOfFiles also yields 0, so 0 cannot tell a failure from an empty
        // list.
        if (totalNum != list.size()) {
            return 0;
        } else {
            return totalNum;
        }
    }

    public static int getAsyncUploadRequestId(String location) {
        int requestId = 0;
        if(location == null) {
            return requestId;
        }

        try {
            // Drops as many leading characters as the prefix has, without checking what they are.
            // "/clouddoc/async/42" gives 42. A shorter or non-numeric string throws, and the
            // method returns 0.
            requestId = Integer.parseInt(location.substring(URL_PREFIX_CREATE_ASYNC_UPLOAD.length(), location.length()));
        } catch (Exception e) {
            Log.e(TAG, "getAsyncUploadRequestId Error : " + e.getMessage());
        }

        return requestId;
    }

    public static int getAsyncUploadRequest(String resultString, ArrayList<AsyncUploadRequestInfo> list) {
        int totalNum = 0;
        if(resultString == null) {
            return totalNum;
        }

        try {
            JSONObject obj = new JSONObject(resultString);
            if (obj.has("numOfRequests")) {
                totalNum = Integer.parseInt(obj.getString("numOfRequests"));
            }

            // getJSONArray throws when requestList is absent, so a response without it returns 0.
            JSONArray temp = obj.getJSONArray("requestList");
            if (temp != null && temp.length() > 0) {
                for (int i = 0; i < temp.length(); i++) {
                    // Entries that are not JSON objects are skipped
                    JSONObject item;
                    try {
                        item = temp.getJSONObject(i);
                    } catch (JSONException e) {
                        continue;
                    }
                    AsyncUploadRequestInfo info = new AsyncUploadRequestInfo();
                    if (item.has("id")) {
                        // Typed getters are used here, unlike the string parsing in
                        // getDocumentList. A value of the wrong type throws, which ends the loop,
                        // and the count check then makes the result 0.
                        info.id = item.getInt("id");
                    }
                    if (item.has("active")) {
                        info.active = item.getBoolean("active");
                    }
                    if (item.has("name")) {
                        info.name = item.getString("name");
                    }
                    if (item.has("userId")) {
                        info.userId = item.getLong("userId");
                    }
                    if (item.has("datasetId")) {
                        info.datasetId = item.getLong("datasetId");
                    }
                    if (item.has("type")) {
                        info.type = item.getString("type");
                    }
                    if (item.has("lastChanged")) {
                        info.lastChanged = item.getLong("lastChanged");
                    }
                    if (item.has("newName")) {
                        info.newName = item.getString("newName");
                    }
                    if (item.has("compId")) {
                        info.compId = item.getString("compId");
                    }
                    if (item.has("baseRev")) {
                        info.baseRevision = item.getString("baseRev");
                    }
                    list.add(info);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getAsyncUploadRequest Error : " + e.getMessage());
        }

        if (totalNum != list.size()) {
            return 0;
        } else {
            return totalNum;
        }
    }

    public static AsyncUploadRequestStatus getAsyncUploadRequestStatus(String resultString) {
        AsyncUploadRequestStatus info = null;
        if(resultString == null) {
            return info;
        }

        // Created before parsing, so malformed JSON still returns a non-null object holding only
        // the fields read before the error.
        info = new AsyncUploadRequestStatus();
        try {
            JSONObject obj = new JSONObject(resultString);
            if (obj.has("id")) {
                info.id = obj.getInt("id");
            }
            if (obj.has("status")) {
                info.status = obj.getString("status");
            }
            if (obj.has("totalSize")) {
                info.totalSize = obj.getLong("totalSize");
            }
            if (obj.has("xferedSize")) {
                info.xferedSize = obj.getLong("xferedSize");
            }
        } catch (Exception e) {
            Log.e(TAG, "getAsyncUploadRequestStatus Error : " + e.getMessage());
        }

        return info;
    }

    public static DocsFileMetadataStruct getMetadataOfDocument(CcdiClient ccdi, long userId, String resultString) {
        DocsFileMetadataStruct info = null;
        if(resultString == null) {
            return info;
        }

        info = new DocsFileMetadataStruct();
        try {
            JSONObject obj = new JSONObject(resultString);
            String compId = null;
            if (obj.has("name")) {
                info.name = obj.getString("name");
            }
            if (obj.has("numOfRevisions")) {
                info.numOfRevisions = obj.getInt("numOfRevisions");
            }
            if (obj.has("originDevice")) {
                info.originDevice = obj.getLong("originDevice");
            }
            if (obj.has("compId")) {
                compId = obj.getString("compId");
            }
            // An absent revisionList throws and is caught below. The object is still returned,
            // with the top-level fields already read and an empty revList.
            JSONArray temp = obj.getJSONArray("revisionList");
            if (temp == null) {
                return info;
            }
            if (temp.length() > 0) {
                List<CcdiRpc.LinkedDeviceInfo> deviceList = ccdi.getLinkedDevices(userId, false, true);
                for (int i = 0; i < temp.length(); i++) {
                    // Entries that are not JSON objects are skipped
                    JSONObject item;
                    try {
                        item = temp.getJSONObject(i);
                    } catch (JSONException e) {
                        continue;
                    }
                    FragItemObj.DocsFileStruct s = new FragItemObj.DocsFileStruct();
                    // The revision number is appended to compId: "abc" with revision 3 gives
                    // "abc3". If compId was absent, the prefix is the text "null". An item without
                    // a revision throws here and stops parsing of the remaining revisions.
                    s.compId = compId + item.getInt("revision");
                    if (item.has("revision")) {
                        s.latestRevisionNum = item.getInt("revision");
                    }
                    if (item.has("size")) {
                        s.size = item.getInt("size");
                    }
                    if (item.has("lastChanged")) {
                        // Stored as received, without the seconds-to-milliseconds conversion that
                        // getDocumentList applies.
                        s.lastChangedTime = item.getLong("lastChanged");
                    }
                    if (item.has("updateDevice")) {
                        s.latestRevisionUpdateDeviceID = item.getLong("updateDevice");
                        // Matches on the revision's update device, while getDocumentList matches
                        // on the origin device. The last matching device wins.
                        for(CcdiRpc.LinkedDeviceInfo devInfo : deviceList) {
                            if(devInfo.getDeviceId() == s.latestRevisionUpdateDeviceID) {
                                s.deviceName = devInfo.getDeviceName();
                            }
                        }
                    }
                    if (item.has("previewUri")) {
                        s.thumbnailUri = item.getString("previewUri");
                    }
                    if (item.has("downloadUrl")) {
                        s.downloadUrl = item.getString("downloadUrl");
                    }
                    info.revList.add(s);
                }
            }
        } catch (Exception e) {
            // Revisions parsed before the error stay in revList.
            Log.e(TAG, "getMetadataOfDocument Error : " + e.getMessage());
        }

        return info;
    }
}
