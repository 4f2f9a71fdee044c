package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfo;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

public class BackendInfoObject {
    private final BackendInfo backendInfo;

    public BackendInfoObject(BackendInfo backendInfo) {
        this.backendInfo = backendInfo;
    }

    public String[] getSshpassEnvironment() {
        // The whole process environment is copied so the child process keeps PATH and the rest.
        // SSHPASS is added because sshpass -e reads the password from that variable, keeping it
        // off the command line.
        Map<String, String> environment = new HashMap<>(System.getenv());
        environment.put("SSHPASS", backendInfo.getPassword());
        return environment.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).toArray(String[]::new);
    }

    public String getSshBackendDestination() {
        return String.format("ssh://%s@%s:%d", backendInfo.getUserName(), backendInfo.getAddress(), backendInfo.getSshPort());
    }

    public RestTemplate getRestTemplate() {
        // rootUri lets callers pass relative paths such as "/api/svm/svms", which resolve against
        // restUrl. Every request sends the row's user name and password as basic auth.
        return new RestTemplateBuilder().rootUri(backendInfo.getRestUrl())
                .basicAuthentication(backendInfo.getUserName(), backendInfo.getPassword()).build();
    }
}
