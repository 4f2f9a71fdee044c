/*
 * Turns two application exception types thrown from controllers into plain-text HTTP responses
 * whose body is the exception's error message, logging that message at debug level first. Because
 * it extends Spring's ResponseEntityExceptionHandler, the standard Spring MVC exceptions keep that
 * base class's handling, and only these two types get the answers defined here.
 */
package com.kt.io.ncs.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class ExceptionController extends ResponseEntityExceptionHandler{

	private static final Logger log = LoggerFactory.getLogger(ExceptionController.class);	
	
    /**
     * These handlers answer with the exception's message: a NormalException with its own status,
     * a CommandFailException with 500.
     */
    @ExceptionHandler(CommandFailException.class)
    private ResponseEntity<String> handleCommandFailedException(CommandFailException commandFailException) {
        log.debug("Error : {}", commandFailException.getErrorMessage());
        return new ResponseEntity<String>(commandFailException.getErrorMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
    }
    
    @ExceptionHandler(NormalException.class)
    private ResponseEntity<String> handleNoarmalException(NormalException normalException) {
        log.debug("Error : {}", normalException.getErrorMessage());
        // The status is taken from the exception rather than fixed, so whoever throws a
        // NormalException decides the HTTP code the client sees.
        return new ResponseEntity<String>(normalException.getErrorMessage(), normalException.getHttpStatus());
    }
	
}
