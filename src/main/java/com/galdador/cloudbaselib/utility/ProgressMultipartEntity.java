/*
 * A multipart HTTP entity that reports upload progress. addPart adds each part's body content
 * length to a running total. writeTo wraps the output stream in a CountingOutputStream that holds
 * a snapshot of that total. After every write, the listener gets the bytes written so far, the
 * expected total and the notifyId it was created with. All parts must therefore be added before
 * writeTo, or they are missing from the reported total.
 */
package com.galdador.cloudbaselib.utility;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener mListener;
    private final int mNotifyId;
    /**
     * Sum of body lengths only. Boundaries and part headers are not counted, so the bytes actually
     * written exceed it.
     */
    private long mTotalSize = 0;

    public ProgressMultipartEntity(ProgressListener listener, int notifyId) {
        super();
        mListener = listener;
        mNotifyId = notifyId;
    }

    public ProgressMultipartEntity(HttpMultipartMode mode
            , ProgressListener listener, int notifyId) {
        super(mode);
        mListener = listener;
        mNotifyId = notifyId;
    }

    public ProgressMultipartEntity(HttpMultipartMode mode,
                                   final String boundary, final Charset charset
            , ProgressListener listener, int notifyId) {
        super(mode, boundary, charset);
        mListener = listener;
        mNotifyId = notifyId;
    }

    @Override
    public void writeTo(OutputStream outStream) throws IOException {
        // The current total is copied in here, so parts added later do not change the total for
        // this write.
        super.writeTo(new CountingOutputStream(outStream, this.mListener, mTotalSize, mNotifyId));
    }

    /**
     * Overridden to sum content length of parts.
     */
    @Override
    public void addPart(final FormBodyPart bodyPart) {
        // A part reporting a negative (unknown) length lowers the sum.
        mTotalSize += bodyPart.getBody().getContentLength();
        super.addPart(bodyPart);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener mListener;
        private long mTransferred;
        private final int mNotifyId;
        private final long mTotalSize;

        public CountingOutputStream(final OutputStream out,
                                    final ProgressListener listener, long totalSize, int notifyId) {
            super(out);
            mListener = listener;
            this.mTransferred = 0;
            mNotifyId = notifyId;
            mTotalSize = totalSize;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // The write goes straight to the wrapped stream instead of through super.write.
            // FilterOutputStream's array write would loop through write(int), counting the bytes
            // twice and calling the listener once per byte.
            out.write(b, off, len);
            this.mTransferred += len;
            // The reported total is never below the count. For example, with a 1000-byte total and
            // 1200 bytes written, counting the multipart framing, the listener gets 1200 of 1200.
            mListener.transferred(this.mTransferred
                    , this.mTotalSize > this.mTransferred ? this.mTotalSize : this.mTransferred
                    , mNotifyId);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.mTransferred++;
            mListener.transferred(this.mTransferred
                    , this.mTotalSize > this.mTransferred ? this.mTotalSize : this.mTransferred
                    , mNotifyId);
        }
    }

    public interface ProgressListener {
        void transferred(long num, long total, int notifyId);
    }
}
