package com.kt.io.ncs.controllers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.client.HttpClientErrorException;

// TODO :외부쪽 에러 핸들링 방법 고려해야함

/**
 * 외부 HTTP 통신 회신에 대한 오류 
 * REST 형식의 에러만 전달하고 내부 실행 에러는 전달 되지 않음
 * 
 */

@ControllerAdvice
@Deprecated
public class ExceptionHandlerController {
	private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerController.class);	
    
    /**
     * 400번대 error 에 대한 예외처리
     * 
     * 
     * @param e 외부 요청 결과에 대한 예외 객체
     * @return 예외 처리한 ResponseEntity 객체
     * 
     */
    @ExceptionHandler(HttpClientErrorException.class)
    ResponseEntity<String> handleHttpClientErrorException(HttpClientErrorException e) {
    	System.out.println("HttpClientErrorException released");
		System.out.println(e.getResponseBodyAsString());
		System.out.println(e.getStatusCode());
		// The body, headers and status of the remote 4xx reply are passed through to the caller
		// unchanged, so the client sees the external error as is.
		ResponseEntity<String> result = new ResponseEntity<String>(e.getResponseBodyAsString(),
				e.getResponseHeaders(), e.getStatusCode());

		log.info(result.getBody());
		
        return result;
    }
    
    /**
     * 에러에 대한 예외처리
     * 
     * 
     * @param e 외부 요청 결과에 대한 예외 객체
     * @return 예외 처리한 ResponseEntity 객체
     * 
     */
    @ExceptionHandler(value = Exception.class)
	ResponseEntity<String> handleException(Exception e) {
    	log.debug(e.getMessage());

		// Every other exception becomes an empty 400 reply; the message reaches only the debug
		// log.
		return new ResponseEntity<String>(HttpStatus.BAD_REQUEST);
		
    }
    
    
}
