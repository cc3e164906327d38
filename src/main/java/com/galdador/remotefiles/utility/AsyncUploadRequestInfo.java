package com.galdador.remotefiles.utility;

/*
The structure of POST parms (Async file upload API)
 */
public class AsyncUploadRequestInfo {
  /**
   * Plain holder with public fields; unset strings stay null, numbers zero and active false.
   */
  public int id;
  public long userId;       // user accountId
  public long datasetId;    // computerId
  public String name;       // filename
  public String newName;    /* new filename or missing if no rename */
  public String type;       // effective filename mime type
  public String baseRevision;
  public long lastChanged;
  public String compId;
  public boolean active;
}
