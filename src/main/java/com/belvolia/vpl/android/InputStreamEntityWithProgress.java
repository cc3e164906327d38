package com.belvolia.vpl.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * A request body read from a stream that reports its upload progress to the native HTTP peer.
 */
class InputStreamEntityWithProgress extends InputStreamEntity {

  private final long http2ImplPtr;

  InputStreamEntityWithProgress(InputStream in, long length, long http2ImplPtr) {
    super(in, length);
    this.http2ImplPtr = http2ImplPtr;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    InputStream in = getContent();
    long total = getContentLength();
    long sent = 0;
    byte[] tmp = new byte[4096];
    try {
      int n;
      while ((total < 0 || sent < total)
          && (n = in.read(tmp, 0, total < 0 ? tmp.length : (int) Math.min(tmp.length, total - sent))) != -1) {
        out.write(tmp, 0, n);
        sent += n;
        HttpManager2.callCProgressCallback(http2ImplPtr, 0, 0, total, sent);
      }
      out.flush();
    } finally {
      in.close();
    }
  }
}
