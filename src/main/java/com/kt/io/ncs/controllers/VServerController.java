package com.kt.io.ncs.controllers;

import com.jcraft.jsch.JSchException;
import com.kt.io.ncs.services.VolumeConfigService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("ncs")

public class VServerController {

	
	private static final Logger log = LoggerFactory.getLogger(VServerController.class);
    
	@Autowired
	VolumeConfigService volumeConfigService; 
	
	/**
	 * Base64.Decoder is thread-safe, so one instance per controller serves concurrent requests.
	 */
	Base64.Decoder decoder = Base64.getDecoder();

	/**
	 * SVM 의 MsDos Authentication 활성화 가능 여부 확인
	 * 
	 * @param beBase64UrlLocation ONTAP 위치 정보에 대한 인코딩: NONE
	 * @param svmName SMV 이름
	 * 
	 * @return message 가능 여부 문자열
	 * 
	 * @throws JSchException 
	 * @throws IOException
	 */
	@GetMapping("/vserver/{host}/{svm_name}/msdos")
	public String getVserverMsDos(@PathVariable(value = "host") String beBase64UrlLocation, @PathVariable(value = "svm_name") String svmName) throws JSchException, IOException {
	
		// The host segment must be standard Base64, or decode throws IllegalArgumentException
		// before the service is called.
		String backendHost = new String(decoder.decode(beBase64UrlLocation.getBytes()),StandardCharsets.UTF_8); 
		return volumeConfigService.checkMsDosEnable(backendHost, svmName);
	}
	
}
