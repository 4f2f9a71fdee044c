/*
 * Creates, finds, changes and deletes QoS policies over REST on a backend chosen by host name, and
 * attaches a policy to a volume by UUID. Every created or modified policy gets its fixed IOPS
 * ceiling from fixedLimit. fixedLimit multiplies the size by a per-share-type rate read from the
 * Spring Environment, so each share type needs its own property.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.entity.BackendInfoRepository;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class QosPolicyService {
    @Autowired
    BackendInfoRepository backendInfoRepository;
    @Autowired
    Environment environment;

    public String policyMaker(String svmUuid, String shareName, String shareType, int size, String hostName) {
        // The body looks like
        // {"name":"share1","svm":{"uuid":"…"},"fixed":{"max_throughput_iops":1000}}. Map.of
        // rejects null values, so a null svmUuid or shareName throws NullPointerException before
        // any request is sent. The raw response text is returned.
        Map<String, Object> policy = Map.of("name", shareName, "svm", Map.of("uuid", svmUuid), "fixed", fixedLimit(shareType, size));
        return restTemplate(hostName).postForObject("/api/storage/qos/policies", policy, String.class);
    }

    public String policyIdGet(String shareName, String hostName) {
        // Only delegates, so both names give the same result.
        return policyIdGetByName(shareName, hostName);
    }

    public String policyIdGetByName(String shareName, String hostName) {
        // Returns the uuid of the first policy with that name, or null when none matches.
        return restTemplate(hostName).getForObject("/api/storage/qos/policies?name={name}", JsonNode.class, shareName)
                .path("records").path(0).path("uuid").asText(null);
    }

    public void patchQosVolume(String shareUuid, String policyUuid, String hostName) {
        // The PATCH body {"qos":{"policy":{"uuid":…}}} points the volume at the policy and changes
        // nothing else on it.
        Map<String, Object> volume = Map.of("qos", Map.of("policy", Map.of("uuid", policyUuid)));
        restTemplate(hostName).patchForObject("/api/storage/volumes/{uuid}", volume, String.class, shareUuid);
    }

    public void policyModify(String policyUuid, String shareType, int size, String hostName) {
        // Only "fixed" is sent, so the policy's name and SVM stay as they are.
        restTemplate(hostName).patchForObject("/api/storage/qos/policies/{uuid}", Map.of("fixed", fixedLimit(shareType, size)), String.class, policyUuid);
    }

    public void policyRemove(String policyUuid, String hostName) {
        restTemplate(hostName).delete("/api/storage/qos/policies/{uuid}", policyUuid);
    }

    // size(GiB) x share type 별 GiB 당 IOPS
    private Map<String, Integer> fixedLimit(String shareType, int size) {
        // The key is built from shareType verbatim, for example "ncs.qos.iops-per-gib.NFS".
        // getRequiredProperty throws IllegalStateException when the key is missing, so an
        // unconfigured share type fails before any request is made.
        int iopsPerGib = environment.getRequiredProperty("ncs.qos.iops-per-gib." + shareType, Integer.class);
        // For example, size 100 at 10 IOPS per GiB gives 1000. The product is int arithmetic and
        // wraps if it exceeds Integer.MAX_VALUE.
        return Map.of("max_throughput_iops", size * iopsPerGib);
    }

    private RestTemplate restTemplate(String hostName) {
        return new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName)).getRestTemplate();
    }
}
