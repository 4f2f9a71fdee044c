// Stand-in for an ONTAP cluster, for running and testing ncs here; it is not ONTAP. One in-memory cluster loaded
// from a JSON seed, served over SSH (the CLI commands that ncs sends) and HTTP (the REST calls that ncs makes).
package standin;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.slf4j.LoggerFactory;

/**
 * Serves one JSON cluster read from a seed file to both the REST handler and each SSH command, and
 * both lock on the cluster node. Unlike ONTAP, it knows only the four collections in COLLECTIONS
 * and the CLI verbs in the switch. Its list filters compare exact text, whereas ONTAP REST filters
 * also accept patterns such as name=share*. Anything else answers 404 or a one-line error.
 */
public class OntapStandIn {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, String> COLLECTIONS = Map.of("/api/svm/svms", "svms", "/api/storage/volumes", "volumes",
            "/api/storage/qos/policies", "qos_policies", "/api/protocols/cifs/shares", "cifs_shares");

    public final ObjectNode cluster;
    private final SshServer sshServer = SshServer.setUpDefaultServer();
    private final HttpServer httpServer;

    public OntapStandIn(File seed, int sshPort, int httpPort) throws IOException {
        cluster = (ObjectNode) MAPPER.readTree(seed);
        String user = cluster.path("user").asText();
        String password = cluster.path("password").asText();
        sshServer.setHost("localhost");
        sshServer.setPort(sshPort);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((u, p, session) -> u.equals(user) && p.equals(password));
        sshServer.setCommandFactory((channel, command) -> new Cli(command));
        sshServer.setShellFactory(channel -> new Cli(null));
        sshServer.start();
        httpServer = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        httpServer.createContext("/api/", this::rest).setAuthenticator(new BasicAuthenticator("ontap") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return u.equals(user) && p.equals(password);
            }
        });
        httpServer.start();
    }

    public static void main(String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        OntapStandIn standIn = new OntapStandIn(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.printf("ONTAP stand-in: ssh on localhost:%d, REST on http://localhost:%d%n", standIn.sshPort(), standIn.httpPort());
        Thread.currentThread().join();
    }

    public int sshPort() {
        return sshServer.getPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() throws IOException {
        sshServer.stop(true);
        httpServer.stop(0);
    }

    public ObjectNode find(String collection, String svmName, String name) {
        for (JsonNode record : cluster.withArray(collection)) {
            if (record.path("name").asText().equals(name) && (svmName == null || record.at("/svm/name").asText().equals(svmName))) {
                return (ObjectNode) record;
            }
        }
        throw new IllegalArgumentException(String.format("Error: entry \"%s\" doesn't exist", name));
    }

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String base = COLLECTIONS.keySet().stream().filter(path::startsWith).findFirst().orElse("");
        String uuid = path.substring(base.length()).replaceFirst("^/", "");
        JsonNode body = null;
        int status = 200;
        synchronized (cluster) {
            ArrayNode records = base.isEmpty() ? null : cluster.withArray(COLLECTIONS.get(base));
            if (records == null) {
                status = 404;
            } else if (uuid.isEmpty() && method.equals("GET")) {
                ArrayNode found = MAPPER.createArrayNode();
                records.forEach(record -> {
                    if (matches(record, exchange.getRequestURI().getRawQuery())) {
                        found.add(record);
                    }
                });
                body = MAPPER.createObjectNode().put("num_records", found.size()).set("records", found);
            } else if (uuid.isEmpty() && method.equals("POST")) {
                body = ((ObjectNode) MAPPER.readTree(exchange.getRequestBody())).put("uuid", UUID.randomUUID().toString());
                records.add(body);
                status = 201;
            } else {
                status = 404;
                for (int i = 0; i < records.size(); i++) {
                    if (records.get(i).path("uuid").asText().equals(uuid)) {
                        body = method.equals("DELETE") ? records.remove(i)
                                : method.equals("PATCH") ? MAPPER.readerForUpdating(records.get(i)).readValue(exchange.getRequestBody())
                                : records.get(i);
                        status = 200;
                        break;
                    }
                }
            }
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body == null ? MAPPER.createObjectNode() : body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // query 의 각 field(fields 제외)가 record 의 값과 같은지
    private static boolean matches(JsonNode record, String query) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] field = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
            if (!field[0].equals("fields") && !record.at("/" + field[0].replace('.', '/')).asText().equals(field[1])) {
                return false;
            }
        }
        return true;
    }

    // exec 채널은 command 하나, shell 채널(command == null)은 exit 까지 한 줄씩 실행
    private class Cli implements Command, Runnable {
        private final String command;
        private BufferedReader reader;
        private PrintStream out;
        private ExitCallback exitCallback;
        private boolean advanced;

        Cli(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            int status = 0;
            try {
                if (command != null) {
                    status = execute(command);
                } else {
                    for (String line = reader.readLine(); line != null && !line.trim().equals("exit"); line = reader.readLine()) {
                        execute(line);
                    }
                }
            } catch (IOException e) {
                status = 1;
            }
            out.flush();
            exitCallback.onExit(status);
        }

        private int execute(String line) throws IOException {
            List<String> words = new ArrayList<>();
            Map<String, String> options = new HashMap<>();
            String[] tokens = line.trim().split("\\s+");
            for (int i = 0; i < tokens.length; i++) {
                // Each option takes exactly the next whitespace-separated token as its value, and
                // words after the first option are dropped. So a quoted value with spaces, which
                // the ONTAP CLI accepts as one value, is split here.
                if (tokens[i].startsWith("-") && i + 1 < tokens.length) {
                    options.put(tokens[i].substring(1), tokens[++i]);
                } else if (options.isEmpty()) {
                    words.add(tokens[i]);
                }
            }
            String verb = String.join(" ", words);
            if (verb.equals("set")) {
                out.print("Do you want to continue? {y|n}: ");
                out.flush();
                String answer = reader.readLine();
                advanced = "advanced".equals(options.get("privilege")) && answer != null && answer.trim().equals("y");
                out.println();
                return 0;
            }
            String svmName = options.get("vserver");
            synchronized (cluster) {
                try {
                    return execute(verb, options, svmName == null ? null : find("svms", null, svmName));
                } catch (IllegalArgumentException e) {
                    out.println(e.getMessage());
                    return 1;
                }
            }
        }

        private int execute(String verb, Map<String, String> options, ObjectNode svm) {
            String svmName = options.get("vserver");
            switch (verb) {
                case "vserver show":
                    out.println("Vserver: " + svmName);
                    out.println("Vserver UUID: " + svm.path("uuid").asText());
                    return 0;
                case "vserver nfs show":
                    out.println("vserver v3-ms-dos-client");
                    out.println(svmName + " " + svm.path("v3_ms_dos_client").asText());
                    return 0;
                case "vserver nfs modify":
                    svm.put("v3_ms_dos_client", options.get("v3-ms-dos-client") + "d");
                    return 0;
                case "volume show":
                    out.println("Space Guarantee Style: " + find("volumes", svmName, options.get("volume")).at("/guarantee/type").asText());
                    return 0;
                case "volume modify":
                    find("volumes", svmName, options.get("volume")).with("guarantee").put("type", options.get("space-guarantee"));
                    return 0;
                case "volume efficiency undo":
                    if (!advanced) {
                        throw new IllegalArgumentException("Error: command requires the advanced privilege level");
                    }
                    String volumeName = find("volumes", svmName, options.get("volume")).path("name").asText();
                    if (options.containsKey("cross-volume-dedupe")) {
                        cluster.withArray("events").addObject()
                                .put("time", DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss").format(LocalDateTime.now()))
                                .put("severity", "INFORMATIONAL")
                                .put("message", String.format("Redirect scan on volume %s@vserver:%s is complete", volumeName, svm.path("uuid").asText()));
                    }
                    return 0;
                case "event log show":
                    cluster.withArray("events").forEach(event ->
                            out.println(event.path("time").asText() + " " + event.path("severity").asText() + " " + event.path("message").asText()));
                    return 0;
                case "vserver cifs users-and-groups local-user delete":
                    String userName = options.get("user-name");
                    for (Iterator<JsonNode> users = svm.withArray("local_users").elements(); users.hasNext(); ) {
                        String user = users.next().asText();
                        // Only a bare * or an exact name matches here. The ONTAP CLI also accepts
                        // patterns such as user*, which this code treats as a literal user name.
                        if (userName.equals("*") || user.equals(userName)) {
                            users.remove();
                        }
                    }
                    return 0;
                case "vserver cifs share access-control create":
                    find("cifs_shares", svmName, options.get("share")).withArray("acls").addObject()
                            .put("user_or_group", options.get("user-or-group"))
                            .put("permission", options.get("permission").toLowerCase());
                    return 0;
                default:
                    throw new IllegalArgumentException(String.format("Error: \"%s\" is not a recognized command", verb));
            }
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this).start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void setInputStream(InputStream in) {
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        @Override
        public void setOutputStream(OutputStream outputStream) {
            out = new PrintStream(outputStream, true, StandardCharsets.UTF_8);
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            exitCallback = callback;
        }
    }
}
