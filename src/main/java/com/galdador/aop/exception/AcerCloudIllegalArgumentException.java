package com.galdador.aop.exception;

public class AcerCloudIllegalArgumentException extends AcerCloudException {

    private static final long serialVersionUID = 1L;

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }
}
