/*
 * Stand-in server. It stands in for the app's two servers, which cannot be had here, on one HTTPS
 * port, telling them apart by the Host header:
 *
 * - updates.example, the signature database update server (UpdateDatabaseTask): serves the files of
 *   a feed folder that holds database files in the Database format (hash, logical). On each request
 *   it builds /manifest.json from what the folder holds: "timestamp" is the newest timestamp of the
 *   files' headers (first 8 bytes, big-endian long), "minimum_version" the highest version of their
 *   headers (next 4 bytes, int; the app installs a feed only when its versionCode reaches it), and
 *   "files" lists each file's "name", "url" (https://updates.example/<name>) and "md5" (lowercase
 *   hex) of the deflated bytes it serves. GET /<name> answers the file deflated (zlib format).
 *
 * - cloud.mobilesecurity.example, the cloud (CloudProxy): parameters come from the query string and
 *   from a form body (application/x-www-form-urlencoded); answers are JSON {"success":1} or
 *   {"success":0}.
 *     /?page=register  login, password[, token]: a new e-mail with a password creates the account;
 *                      the same e-mail with the same password signs in; a different password, an
 *                      empty e-mail or an empty password is refused. A token sent along is recorded.
 *     /?page=token     login, password, token: records the device token of that account.
 *     /?page=locate    login, password, latitude, longitude: records the device's location.
 *     /?page=privacy_policy  a small HTML page.
 *   Accounts, tokens and locations are kept in memory; tests read them back (accounts(), tokens(),
 *   locations()), as well as the requests served (requests()).
 *
 * Keys: stubs/server/make-keys.sh OUTDIR makes OUTDIR/keystore.p12 (the server's key pair for both
 * names), OUTDIR/truststore.p12 and OUTDIR/standin.crt (its certificate, for the client) and
 * OUTDIR/hosts (both names on 127.0.0.1); password "changeit". The server reads the key store
 * named by the system property standin.keystore (default target/stand-in/keystore.p12).
 *
 * Run from a shell (JDK 17, single-file source launch; port 443 needs root):
 *   bash stubs/server/make-keys.sh target/stand-in
 *   java -Dstandin.keystore=target/stand-in/keystore.p12 stubs/server/standin/StandInServer.java FEED_DIR [PORT]
 *   curl --cacert target/stand-in/standin.crt --resolve updates.example:PORT:127.0.0.1 \
 *        https://updates.example:PORT/manifest.json
 * A client JVM reaches it with -Djdk.net.hosts.file=target/stand-in/hosts
 *   -Djavax.net.ssl.trustStore=target/stand-in/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
 *
 * From a test (same JVM): StandInServer server = StandInServer.start(feedDir, 443); ... server.stop();
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static final String UPDATES_HOST = "updates.example";
    public static final String CLOUD_HOST = "cloud.mobilesecurity.example";
    public static final String PASSWORD = "changeit";

    /** A location the cloud was sent. */
    public record Location(String login, double latitude, double longitude) {
    }

    /** A device token the cloud was sent. */
    public record Token(String login, String token) {
    }

    private final File mFeedDir;
    private final HttpsServer mServer;
    private final Map<String, String> mAccounts = new ConcurrentHashMap<>();
    private final List<Location> mLocations = new CopyOnWriteArrayList<>();
    private final List<Token> mTokens = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile Consumer<String> mAfterServed;

    private StandInServer(File feedDir, int port) throws Exception {
        mFeedDir = feedDir;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stand-in/keystore.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // No executor: requests are handled one after the other on the server's own thread.
        mServer.createContext("/", this::handle);
    }

    /** Starts serving feedDir (updates.example) and the cloud on 127.0.0.1:port. */
    public static StandInServer start(File feedDir, int port) throws Exception {
        StandInServer server = new StandInServer(feedDir, port);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The cloud's accounts: e-mail to password. */
    public Map<String, String> accounts() {
        return new HashMap<>(mAccounts);
    }

    public List<Location> locations() {
        return new ArrayList<>(mLocations);
    }

    public List<Token> tokens() {
        return new ArrayList<>(mTokens);
    }

    /** Each request served, as "host path[?query]", e.g. "updates.example /manifest.json". */
    public List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    /**
     * Called with "host path[?query]" after each answer is sent and before the next request is read, so a
     * test can change the feed between the manifest and a file's download.
     */
    public void setAfterServed(Consumer<String> afterServed) {
        mAfterServed = afterServed;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java [-Dstandin.keystore=KEYSTORE.p12] StandInServer.java FEED_DIR [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(new File(args[0]), port);
        System.out.println("Stand-in server for " + UPDATES_HOST + " and " + CLOUD_HOST + " on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String request = host + " " + exchange.getRequestURI();
        mRequests.add(request);
        try {
            if (host.equals(UPDATES_HOST)) {
                handleUpdates(exchange, path);
            } else if (host.equals(CLOUD_HOST) && path.equals("/")) {
                handleCloud(exchange);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
        Consumer<String> afterServed = mAfterServed;
        if (afterServed != null) {
            afterServed.accept(request);
        }
    }

    // updates.example

    private void handleUpdates(HttpExchange exchange, String path) throws IOException {
        List<File> files = feedFiles();
        if (path.equals("/manifest.json")) {
            send(exchange, 200, "application/json", manifest(files).getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (File file : files) {
            if (path.equals("/" + file.getName())) {
                send(exchange, 200, "application/octet-stream", deflate(file));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    // The feed's database files: regular files with a whole header, by name.
    private List<File> feedFiles() {
        List<File> files = new ArrayList<>();
        File[] listed = mFeedDir.listFiles();
        if (listed != null) {
            Arrays.sort(listed);
            for (File file : listed) {
                if (file.isFile() && file.length() >= 12) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private String manifest(List<File> files) throws IOException {
        long timestamp = 0;
        int minimumVersion = 0;
        StringBuilder entries = new StringBuilder();
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                timestamp = Math.max(timestamp, in.readLong());
                minimumVersion = Math.max(minimumVersion, in.readInt());
            }
            if (entries.length() > 0) {
                entries.append(",");
            }
            entries.append("{\"name\":\"").append(jsonEscape(file.getName()))
                    .append("\",\"url\":\"https://").append(UPDATES_HOST).append("/").append(jsonEscape(file.getName()))
                    .append("\",\"md5\":\"").append(md5(deflate(file))).append("\"}");
        }
        return "{\"timestamp\":" + timestamp + ",\"minimum_version\":" + minimumVersion
                + ",\"files\":[" + entries + "]}";
    }

    private static byte[] deflate(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // cloud.mobilesecurity.example

    private void handleCloud(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String page = params.getOrDefault("page", "");
        String login = params.getOrDefault("login", "");
        String password = params.getOrDefault("password", "");
        String token = params.getOrDefault("token", "");
        boolean success;

        switch (page) {
            case "register":
                if (login.isEmpty() || password.isEmpty()) {
                    success = false;
                } else {
                    // Creates the account when the e-mail is new, else the passwords must match.
                    success = mAccounts.computeIfAbsent(login, key -> password).equals(password);
                }
                if (success && !token.isEmpty()) {
                    mTokens.add(new Token(login, token));
                }
                break;
            case "token":
                success = signedIn(login, password) && !token.isEmpty();
                if (success) {
                    mTokens.add(new Token(login, token));
                }
                break;
            case "locate":
                success = signedIn(login, password);
                if (success) {
                    try {
                        mLocations.add(new Location(login, Double.parseDouble(params.get("latitude")),
                                Double.parseDouble(params.get("longitude"))));
                    } catch (RuntimeException e) {
                        success = false;
                    }
                }
                break;
            case "privacy_policy":
                send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><body><h1>Privacy policy</h1><p>The cloud keeps your e-mail, your password,"
                                + " your device's token and the locations your device sends when you ask"
                                + " to locate it.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            default:
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, "application/json",
                ("{\"success\":" + (success ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private boolean signedIn(String login, String password) {
        return !password.isEmpty() && password.equals(mAccounts.get(login));
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
