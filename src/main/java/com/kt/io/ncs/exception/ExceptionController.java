package com.kt.io.ncs.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ExceptionController extends ResponseEntityExceptionHandler{

	private static final Logger log = LoggerFactory.getLogger(ExceptionController.class);	
	
    /**
     * These handlers return void, so the reply carries no error body; the exception detail is only
     * logged at debug level.
     */
    @ExceptionHandler(CommandFailException.class)
    private void handleCommandFailedException(CommandFailException commandFailException) {
        log.debug("Error : {}", commandFailException.getErrorMessage());
    }
    
    @ExceptionHandler(NormalException.class)
    private void handleNoarmalException(NormalException normalException) {
        log.debug("Error : {}", normalException.getErrorMessage());
    }
	
}
