/*
 * Reads and changes CIFS shares, their ACLs and local users on a backend chosen by host name.
 * Reads go over REST through a RestTemplate built per call from the backend_info row. Changes run
 * as CLI commands through a local sshpass and ssh process. cifsShareList chains ShareService
 * lookups, from share name to volume UUID to SVM UUID, and then lists every share of that SVM.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class CifsAccountService {
    private static final Logger log = LoggerFactory.getLogger(CifsAccountService.class);
    @Autowired
    BackendInfoRepository backendInfoRepository;
    @Autowired
    ShareService shareService;
    @Autowired
    ObjectMapper objectMapper;

    /**
     * Takes the uuid of the first matching record. path() yields a missing node rather than null,
     * so asText(null) returns null when no SVM has that name.
     */
    public String svmUuidGetByName(String svmName, String hostName) {
        return restTemplate(hostName).getForObject("/api/svm/svms?name={name}", JsonNode.class, svmName)
                .path("records").path(0).path("uuid").asText(null);
    }

    public ArrayList<String> cifsShareListBySvmUuid(String svmUuid, String hostName) {
        ArrayList<String> shareNames = new ArrayList<>();
        // Collects the name of every share record in response order; the list is empty when the
        // SVM has no shares.
        restTemplate(hostName).getForObject("/api/protocols/cifs/shares?svm.uuid={uuid}", JsonNode.class, svmUuid)
                .path("records").forEach(share -> shareNames.add(share.path("name").asText()));
        return shareNames;
    }

    public ArrayList<String> cifsShareList(String shareName, String hostName) {
        // Costs three REST calls in all: the volume by name, the volume by UUID, then the share
        // list.
        String svmUuid = shareService.svmIdGetByShareId(shareService.shareIdGetByName(shareName, hostName), hostName);
        return cifsShareListBySvmUuid(svmUuid, hostName);
    }

    public Acls localUserInfo(String shareName, String hostName) throws IOException {
        // The fields=acls query asks the backend to include each share's ACL list. Only the first
        // record is mapped into Acls, so a name shared by several SVMs uses whichever record comes
        // first.
        String shares = restTemplate(hostName).getForObject("/api/protocols/cifs/shares?name={name}&fields=acls", String.class, shareName);
        return objectMapper.treeToValue(objectMapper.readTree(shares).path("records").path(0), Acls.class);
    }

    public String cifsAccountRemoveAll(String svmName, String hostName) throws IOException {
        // The user name * asks the backend CLI to delete every local user of the SVM, not a single
        // user.
        String command = String.format("vserver cifs users-and-groups local-user delete -vserver %s -user-name *", svmName);
        // readAllBytes blocks until the remote command closes its output, so the method returns
        // only after the delete has finished. Standard error is not read.
        return new String(sshpass(command, hostName).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    public void cifsPermissionOperator(String svmName, String shareName, String userId, String hostName) throws IOException, InterruptedException {
        String command = String.format("vserver cifs share access-control create -vserver %s -share %s -user-or-group %s -permission Full_Control", svmName, shareName, userId);
        // waitFor makes the call return only after the ssh process exits. The output is not read.
        sshpass(command, hostName).waitFor();
    }

    /**
     * The backend row is looked up again on every call, so changes to backend_info take effect on
     * the next command. The process starts with the environment from getSshpassEnvironment.
     */
    private Process sshpass(String command, String hostName) throws IOException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        log.debug("ssh to {} : {}", backendInfoObject.getSshBackendDestination(), command);
        // sshpass -e supplies the password from SSHPASS. The two -o options stop ssh from
        // prompting about or recording the host key. The command string is the last argument, so
        // the remote side runs it as one line.
        String[] cmdSet = {"sshpass", "-e", "ssh", "-o", "UserKnownHostsFile=/dev/null",
                "-o", "StrictHostKeyChecking=no", backendInfoObject.getSshBackendDestination(), command};
        return Runtime.getRuntime().exec(cmdSet, backendInfoObject.getSshpassEnvironment());
    }

    private RestTemplate restTemplate(String hostName) {
        // Builds a new RestTemplate per request from the current backend_info row.
        return new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName)).getRestTemplate();
    }
}
