package com.galdador.aop.exception;

/**
 * Base of the SDK's checked exceptions. The error code is 0 unless the thrower gives one (an HTTP
 * status or a CCD error code).
 */
public class AcerCloudException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public AcerCloudException(String message) {
        this(message, 0);
    }

    public AcerCloudException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
