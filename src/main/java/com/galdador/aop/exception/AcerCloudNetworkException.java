package com.galdador.aop.exception;

public class AcerCloudNetworkException extends AcerCloudException {

    private static final long serialVersionUID = 1L;

    public AcerCloudNetworkException(String message) {
        super(message);
    }

    public AcerCloudNetworkException(String message, int errorCode) {
        super(message, errorCode);
    }
}
