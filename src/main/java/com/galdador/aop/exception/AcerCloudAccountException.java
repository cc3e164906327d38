package com.galdador.aop.exception;

public class AcerCloudAccountException extends AcerCloudException {

    private static final long serialVersionUID = 1L;

    public AcerCloudAccountException(String message) {
        super(message);
    }
}
