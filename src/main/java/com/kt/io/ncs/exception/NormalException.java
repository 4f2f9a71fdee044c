/*
 * Unchecked exception that pairs an error message with an HttpStatus chosen by whoever throws it;
 * getErrorMessage returns the same text as getMessage.
 */
package com.kt.io.ncs.exception;

import org.springframework.http.HttpStatus;

public class NormalException extends RuntimeException {
    private final HttpStatus httpStatus;

    public NormalException(String errorMessage, HttpStatus httpStatus) {
        super(errorMessage);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
