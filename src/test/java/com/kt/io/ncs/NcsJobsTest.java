/*
 * Integration tests that start the whole application on a random port, with an in-memory H2
 * database and the Spring Cloud Stream test binder. Before each test they point it at a new
 * OntapStandIn loaded from stubs/ontap-seed.json. Each test pushes an event with a type header
 * onto share-events and then polls or waits on the in-memory cluster JSON, because the handlers
 * act asynchronously. The cluster is rebuilt from the seed for every test, so record names and
 * counts refer to that seed.
 */
package com.kt.io.ncs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.messaging.support.MessageBuilder;

import standin.OntapStandIn;

/**
 * The H2 URL overrides the configured datasource. The imported test binder lets InputDestination
 * inject messages without a real broker.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:ncs")
@Import(TestChannelBinderConfiguration.class)
class NcsJobsTest {
    @Autowired
    TestRestTemplate restTemplate;
    @Autowired
    InputDestination input;
    @Autowired
    JdbcTemplate jdbcTemplate;

    OntapStandIn ontap;

    @BeforeEach
    void startOntap() throws IOException {
        // Ports 0 and 0 let the OS pick free SSH and HTTP ports, read back through sshPort() and
        // httpPort(). The seed path is relative to the working directory.
        ontap = new OntapStandIn(new File("stubs/ontap-seed.json"), 0, 0);
        jdbcTemplate.update("DELETE FROM backend_info");
        // The values are positional, so they must follow the generated table's column order. The
        // user name admin must equal the seed's user, or SSH and REST logins fail.
        jdbcTemplate.update("INSERT INTO backend_info VALUES (?, ?, ?, ?, ?, ?)", "ontap1", "localhost", ontap.sshPort(),
                "http://localhost:" + ontap.httpPort(), "admin", ontap.cluster.path("password").asText());
    }

    @AfterEach
    void stopOntap() throws IOException {
        ontap.stop();
    }

    void send(String type, String payload) {
        // The event kind travels only in the "type" header; the payload is the JSON body as UTF-8
        // bytes.
        input.send(MessageBuilder.withPayload(payload.getBytes(StandardCharsets.UTF_8)).setHeader("type", type).build(), "share-events");
    }

    void awaitUntil(Callable<Boolean> condition) {
        // ignoreExceptions keeps polling while a lookup such as find still throws because the
        // record is not there yet.
        await().atMost(Duration.ofSeconds(90)).ignoreExceptions().until(condition);
    }

    @Test
    void msDosCheckAnswersStateOfSvmAnd400ForHostThatIsNotBase64() {
        // The host path segment is the Base64 form of "ontap1", which is the host name stored in
        // backend_info.
        String url = "/ncs/vserver/" + Base64.getEncoder().encodeToString("ontap1".getBytes()) + "/os_svm1/msdos";
        assertThat(restTemplate.getForObject(url, String.class)).isEqualTo("{ \"result\":\"disable\"}");
        // Changing the shared cluster node in place is enough, since the next request reads the
        // same in-memory JSON.
        ontap.find("svms", null, "os_svm1").put("v3_ms_dos_client", "enabled");
        assertThat(restTemplate.getForObject(url, String.class)).isEqualTo("{ \"result\":\"enable\"}");
        // *** is not valid Base64, so the host cannot be decoded and a 400 is expected.
        assertThat(restTemplate.getForEntity("/ncs/vserver/***/os_svm1/msdos", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void volumePlacedMakesQosPolicyEnablesMsDosAndThickProvisions() throws InterruptedException {
        send("VolumePlaced", "{\"shareName\":\"share1\",\"shareType\":\"NFS\",\"backendHost\":\"ontap1\",\"size\":100}");
        // The volume must already exist in the seed, because this find runs outside awaitUntil and
        // would throw at once.
        ObjectNode volume = ontap.find("volumes", "os_svm1", "share1");
        awaitUntil(() -> volume.at("/guarantee/type").asText().equals("volume"));
        // Fetched without retry, so the test relies on the policy existing by the time the
        // guarantee becomes "volume". An expected 1000 for size 100 matches fixedLimit only when
        // the NFS rate resolves to 10.
        JsonNode policy = ontap.find("qos_policies", null, "share1");
        assertThat(policy.at("/fixed/max_throughput_iops").asInt()).isEqualTo(1000);
        assertThat(policy.at("/svm/uuid").asText()).isEqualTo(volume.at("/svm/uuid").asText());
        assertThat(volume.at("/qos/policy/uuid").asText()).isEqualTo(policy.path("uuid").asText());
        assertThat(ontap.find("svms", null, "os_svm1").path("v3_ms_dos_client").asText()).isEqualTo("enabled");
        // 핸들러의 마지막 확인(5초 뒤)이 이 stand-in 에서 끝나도록 대기
        Thread.sleep(6000);
    }

    @Test
    void qosModifiedRecomputesPolicyLimit() {
        send("QosModified", "{\"shareName\":\"share2\",\"shareType\":\"CIFS\",\"backendHost\":\"ontap1\",\"size\":300}");
        // The seed must already hold share2's policy. A PATCH merges into this same node, so
        // polling the held reference sees the update.
        JsonNode policy = ontap.find("qos_policies", null, "share2");
        // For size 300 this expects 3000, which matches fixedLimit only when the CIFS rate
        // resolves to 10.
        awaitUntil(() -> policy.at("/fixed/max_throughput_iops").asInt() == 3000);
    }

    @Test
    void volumeRemovedDeletesPolicyAndLocalUsersOfSvmWithNoOtherShare() {
        send("VolumeRemoved", "{\"shareName\":\"share3\",\"shareType\":\"CIFS\",\"backendHost\":\"ontap1\",\"svmName\":\"svm2\"}");
        JsonNode svm = ontap.find("svms", null, "os_svm2");
        awaitUntil(() -> svm.path("local_users").isEmpty());
        // After share3's removal, exactly one policy name is expected to remain.
        assertThat(ontap.cluster.path("qos_policies").findValuesAsText("name")).containsExactly("share2");
    }

    @Test
    void volumeRemovedKeepsLocalUsersWhileAnotherShareRemains() throws InterruptedException {
        send("VolumeRemoved", "{\"shareName\":\"share2\",\"shareType\":\"CIFS\",\"backendHost\":\"ontap1\",\"svmName\":\"svm1\"}");
        awaitUntil(() -> ontap.cluster.path("qos_policies").size() == 1);
        // This sleep gives the handler time to act after the policy count drops, so a wrong
        // deletion of local users would show up in the assertion below.
        Thread.sleep(3000);
        assertThat(ontap.find("svms", null, "os_svm1").path("local_users").size()).isEqualTo(2);
    }

    @Test
    void cifsAccountPermittedCopiesUsersOfAnotherShareOfTheSvm() throws InterruptedException {
        send("CifsAccountPermitted", "{\"shareName\":\"share1\",\"shareType\":\"CIFS\",\"backendHost\":\"ontap1\"}");
        // Two events go out back to back. share1 should gain userA and userB in that order, while
        // share3 on os_svm2 should keep only userC.
        send("CifsAccountPermitted", "{\"shareName\":\"share3\",\"shareType\":\"CIFS\",\"backendHost\":\"ontap1\"}");
        JsonNode share = ontap.find("cifs_shares", "os_svm1", "share1");
        awaitUntil(() -> share.path("acls").findValuesAsText("user_or_group").equals(List.of("userA", "userB")));
        Thread.sleep(2000);
        assertThat(ontap.find("cifs_shares", "os_svm2", "share3").path("acls").findValuesAsText("user_or_group")).containsExactly("userC");
    }

    @Test
    void otherEventsAreIgnored() throws InterruptedException {
        String before = ontap.cluster.toString();
        // VolumeResized is not among the types the other tests send. After two seconds the whole
        // cluster JSON must be byte-for-byte unchanged.
        send("VolumeResized", "{\"shareName\":\"share2\",\"shareType\":\"NFS\",\"backendHost\":\"ontap1\",\"size\":500,\"svmName\":\"svm1\"}");
        Thread.sleep(2000);
        assertThat(ontap.cluster.toString()).isEqualTo(before);
    }
}
