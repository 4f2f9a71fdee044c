package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfo;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

public class BackendInfoObject {
    private final BackendInfo backendInfo;

    public BackendInfoObject(BackendInfo backendInfo) {
        this.backendInfo = backendInfo;
    }

    public String getSshPassword() {
        return backendInfo.getPassword();
    }

    public String getSshBackendDestination() {
        return String.format("ssh://%s@%s:%d", backendInfo.getUserName(), backendInfo.getAddress(), backendInfo.getSshPort());
    }

    public RestTemplate getRestTemplate() {
        return new RestTemplateBuilder().rootUri(backendInfo.getRestUrl())
                .basicAuthentication(backendInfo.getUserName(), backendInfo.getPassword()).build();
    }
}
