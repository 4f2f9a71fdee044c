/*
 * Unchecked exception carrying a command's failure text; getErrorMessage returns the same text as
 * getMessage.
 */
package com.kt.io.ncs.exception;

public class CommandFailException extends RuntimeException {

    public CommandFailException(String errorMessage) {
        super(errorMessage);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
