package com.galdador.aop.exception;

public class AcerCloudIOException extends AcerCloudException {

    private static final long serialVersionUID = 1L;

    public AcerCloudIOException(String message) {
        super(message);
    }

    public AcerCloudIOException(String message, int errorCode) {
        super(message, errorCode);
    }
}
