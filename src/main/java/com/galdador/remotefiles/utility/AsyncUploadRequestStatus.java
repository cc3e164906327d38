package com.galdador.remotefiles.utility;

/*
The structure of return parms (Async file upload status request API)
 */
public class AsyncUploadRequestStatus {
  /**
   * Progress is xferedSize over totalSize, e.g. 512 of 2048 bytes is 25%.
   */
  public int id;
  public String status;     /* Upload status */
  public long totalSize;    /* File size of original uploaded file */
  public long xferedSize;   /* Number of bytes transferred so far */
}
