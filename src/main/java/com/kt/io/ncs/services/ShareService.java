/*
 * Looks up volumes and their SVMs over REST on a backend chosen by host name. A share name maps to
 * a volume UUID, and a volume UUID maps to its SVM's name or UUID. shareIdGetByName returns null
 * when no volume has the name. The by-UUID lookups return null for a missing field, while a 404
 * from the backend makes RestTemplate's default error handler throw.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.entity.BackendInfoRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ShareService {
    @Autowired
    BackendInfoRepository backendInfoRepository;

    public String shareIdGetByName(String shareName, String hostName) {
        return restTemplate(hostName).getForObject("/api/storage/volumes?name={name}", JsonNode.class, shareName)
                .path("records").path(0).path("uuid").asText(null);
    }

    public String svmNameGetByShareId(String shareUuid, String hostName) {
        // Each call re-fetches the volume, so asking for both the SVM name and the SVM UUID costs
        // two GET requests.
        return volumeSvm(shareUuid, hostName).path("name").asText(null);
    }

    public String svmIdGetByShareId(String shareUuid, String hostName) {
        return volumeSvm(shareUuid, hostName).path("uuid").asText(null);
    }

    private JsonNode volumeSvm(String shareUuid, String hostName) {
        // Returns the volume's svm object, or a missing node when the record has none, which the
        // callers turn into null.
        return restTemplate(hostName).getForObject("/api/storage/volumes/{uuid}", JsonNode.class, shareUuid).path("svm");
    }

    private RestTemplate restTemplate(String hostName) {
        return new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName)).getRestTemplate();
    }
}
