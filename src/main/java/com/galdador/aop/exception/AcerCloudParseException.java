package com.galdador.aop.exception;

public class AcerCloudParseException extends AcerCloudException {

    private static final long serialVersionUID = 1L;

    public AcerCloudParseException(String message) {
        super(message);
    }
}
