package com.galdador.aop.exception;

public class AcerCloudIllegalStateException extends AcerCloudException {

    private static final long serialVersionUID = 1L;

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }
}
