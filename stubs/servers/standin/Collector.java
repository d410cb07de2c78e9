/*
 * Stand-in for the session collector that the SDK (com.lanviza.sdk) reports to: a plain HTTP server
 * on 127.0.0.1 that answers the client's calls (POST /<call>, form parameters; /upload takes the
 * image as the body and its fields as headers) the way the SDK's callbacks read them. It keeps the
 * builds it knows, the testers and sessions it creates, and per session the events, feedback,
 * crash reports, correlations and screenshots it receives; tests read them back through the
 * getters. Replies are JSON with "status" "ok" or "fail" (and a "message").
 *
 * Start: main() serves on port 8087 (or the port given as the first argument) and knows the build
 * in src/main/assets/lanviza_session.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Collector {

    public static final int DEFAULT_PORT = 8087;

    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();

    /** by "project-build" */
    private final Map<String, Build> builds = new LinkedHashMap<>();
    private final List<Tester> testers = new ArrayList<>();
    /** by session token */
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private Collector(HttpServer server) {
        this.server = server;
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new Calls());
    }

    /** Serves on 127.0.0.1:port; port 0 takes a free one. */
    public static Collector start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Collector collector = new Collector(server);
        server.start();
        return collector;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Collector collector = start(port);
        Build build = collector.addBuild(new File("src/main/assets/lanviza_session.json"));
        System.out.println("Collector on http://127.0.0.1:" + collector.getPort() + " for project " + build.project
                + " build " + build.build);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- what the collector knows ----

    /** Registers a build; sessions and testers are accepted only for known builds. */
    public synchronized Build addBuild(int project, int build, String secret) {
        Build b = new Build(project, build, secret);
        builds.put(project + "-" + build, b);
        return b;
    }

    /** Registers the build a lanviza_session.json describes (project, build, secret). */
    public Build addBuild(File sessionConfig) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(sessionConfig.toPath())).getAsJsonObject();
        return addBuild(json.get("project").getAsInt(), json.get("build").getAsInt(), json.get("secret").getAsString());
    }

    /** The time (ms since the epoch) from which the build no longer runs; 0 for none. */
    public synchronized void setExpiry(Build build, long expiresAt) {
        build.expiresAt = expiresAt;
    }

    /** The options (comma-separated, as in lanviza_session.json) that the build's sessions get at their start; null for none. */
    public synchronized void setOptions(Build build, String options) {
        build.options = options;
    }

    /** Offers a newer version to the build's sessions; the file is served at GET /upgrade/<project>-<build>.apk. */
    public synchronized void setUpgrade(Build build, String appName, String newVersion, byte[] apk) {
        build.appName = appName;
        build.newVersion = newVersion;
        build.apk = apk;
    }

    /** A tester known before the app asks, e.g. one who signed up elsewhere. */
    public synchronized Tester addTester(int project, String email) {
        Tester tester = findTester(project, email);
        if (tester == null) {
            tester = new Tester(testers.size() + 1, project, email.toLowerCase(Locale.ROOT), newSecret());
            testers.add(tester);
        }
        return tester;
    }

    public synchronized List<Build> getBuilds() {
        return new ArrayList<>(builds.values());
    }

    public synchronized List<Tester> getTesters() {
        return new ArrayList<>(testers);
    }

    public synchronized List<Session> getSessions() {
        return new ArrayList<>(sessions.values());
    }

    public synchronized Session getSession(String token) {
        return sessions.get(token);
    }

    // ---- the calls ----

    private class Calls implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                byte[] body = readAll(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                String call = path.substring(path.lastIndexOf('/') + 1);
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                JsonObject reply;
                if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/upgrade/")) {
                    sendUpgrade(exchange, call);
                    return;
                }
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, fail("POST only"));
                    return;
                }
                if (call.equals("upload")) {
                    reply = upload(exchange.getRequestHeaders().getFirst("sessionToken"),
                            exchange.getRequestHeaders().getFirst("timestamp"),
                            exchange.getRequestHeaders().getFirst("type"),
                            exchange.getRequestHeaders().getFirst("seq"), body);
                } else {
                    Map<String, String> p = parseForm(new String(body, StandardCharsets.UTF_8));
                    switch (call) {
                        case "startSession": reply = startSession(p, base); break;
                        case "resumeSession": reply = resumeSession(p, base); break;
                        case "sendEvents": reply = sendEvents(p); break;
                        case "sendFeedback": reply = sendFeedback(p); break;
                        case "verifyTester": reply = verifyTester(p); break;
                        case "createTester": reply = createTester(p); break;
                        case "sendCrashReport": reply = sendCrashReport(p); break;
                        case "sendCorrelation": reply = sendCorrelation(p); break;
                        default:
                            send(exchange, 404, fail("no call " + call));
                            return;
                    }
                }
                send(exchange, 200, reply);
            } catch (RuntimeException e) {
                send(exchange, 400, fail("bad request: " + e));
            }
        }
    }

    /**
     * token = "testerId-projectId-buildId-secret". Tester 0 signs with the build's secret, a known
     * tester with their own.
     */
    private synchronized JsonObject startSession(Map<String, String> p, String base) {
        String[] parts = require(p, "token").split("-", 4);
        if (parts.length != 4) {
            return fail("malformed token");
        }
        Build build = builds.get(parts[1] + "-" + parts[2]);
        if (build == null) {
            return fail("unknown build");
        }
        int testerId = Integer.parseInt(parts[0]);
        Tester tester = null;
        if (testerId == 0) {
            if (!build.secret.equals(parts[3])) {
                return fail("wrong secret");
            }
        } else {
            tester = testerById(testerId);
            if (tester == null || tester.project != build.project || !tester.secret.equals(parts[3])) {
                return fail("unknown tester");
            }
        }

        Session session = new Session(newToken(), build, tester, "1".equals(p.get("isOffline")),
                Long.parseLong(require(p, "startTime")), p.containsKey("duration") ? Long.parseLong(p.get("duration")) : -1,
                JsonParser.parseString(require(p, "deviceData")).getAsJsonObject(), p.get("agentVersion"));
        sessions.put(session.token, session);

        JsonObject reply = ok();
        reply.addProperty("sessionToken", session.token);
        reply.addProperty("endpointAddress", base);
        if (build.expiresAt != 0) {
            reply.addProperty("expiresAt", build.expiresAt);
        }
        if (build.options != null) {
            reply.addProperty("options", build.options);
        }
        if (build.apk != null) {
            reply.addProperty("appName", build.appName);
            reply.addProperty("newVersion", build.newVersion);
            reply.addProperty("upgradeUrl", base + "/upgrade/" + build.project + "-" + build.build + ".apk");
        }
        return reply;
    }

    /** GET /upgrade/<project>-<build>.apk: the file setUpgrade gave for the build. */
    private void sendUpgrade(HttpExchange exchange, String file) throws IOException {
        byte[] apk;
        synchronized (this) {
            Build build = builds.get(file.replace(".apk", ""));
            apk = build == null ? null : build.apk;
        }
        if (apk == null) {
            send(exchange, 404, fail("no upgrade " + file));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, apk.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(apk);
        }
    }

    private synchronized JsonObject resumeSession(Map<String, String> p, String base) {
        if (!sessions.containsKey(require(p, "sessionToken"))) {
            return fail("unknown session");
        }
        JsonObject reply = ok();
        reply.addProperty("endpointAddress", base);
        return reply;
    }

    /** data = {"events":[...]}, kept in order, one batch per call. */
    private synchronized JsonObject sendEvents(Map<String, String> p) {
        Session session = sessions.get(require(p, "sessionToken"));
        if (session == null) {
            return fail("unknown session");
        }
        JsonArray events = JsonParser.parseString(require(p, "data")).getAsJsonObject().getAsJsonArray("events");
        List<JsonObject> batch = new ArrayList<>();
        for (JsonElement e : events) {
            batch.add(e.getAsJsonObject());
        }
        session.batches.add(batch);
        JsonObject reply = ok();
        reply.addProperty("received", batch.size());
        return reply;
    }

    private synchronized JsonObject sendFeedback(Map<String, String> p) {
        Session session = sessions.get(require(p, "sessionToken"));
        if (session == null) {
            return fail("unknown session");
        }
        session.feedback.add(new Feedback(require(p, "text"), Float.parseFloat(require(p, "timestamp"))));
        return ok();
    }

    /** hashedEmails = comma-joined md5 hex of the lower-cased e-mails on the device. */
    private synchronized JsonObject verifyTester(Map<String, String> p) {
        Build build = builds.get(require(p, "projectId") + "-" + require(p, "buildId"));
        if (build == null) {
            return fail("unknown build");
        }
        List<String> hashes = new ArrayList<>();
        Collections.addAll(hashes, require(p, "hashedEmails").split(","));
        for (Tester tester : testers) {
            if (tester.project == build.project && hashes.contains(md5Hex(tester.email))) {
                return testerReply(tester);
            }
        }
        return fail("None of this device's accounts is a tester of this app.");
    }

    /** token = "testerId-projectId-buildId-secret" of the app's config; the build's secret. */
    private synchronized JsonObject createTester(Map<String, String> p) {
        String[] parts = require(p, "token").split("-", 4);
        Build build = parts.length == 4 ? builds.get(parts[1] + "-" + parts[2]) : null;
        if (build == null || !build.secret.equals(parts[3])) {
            return fail("unknown build");
        }
        String email = require(p, "email");
        if (email.indexOf('@') < 1) {
            return fail("not an e-mail address");
        }
        return testerReply(addTester(build.project, email));
    }

    private synchronized JsonObject sendCrashReport(Map<String, String> p) {
        Session session = sessions.get(require(p, "sessionToken"));
        if (session == null) {
            return fail("unknown session");
        }
        session.crashReports.add(require(p, "data"));
        return ok();
    }

    private synchronized JsonObject sendCorrelation(Map<String, String> p) {
        Session session = sessions.get(require(p, "sessionToken"));
        if (session == null) {
            return fail("unknown session");
        }
        session.correlations.add(require(p, "data"));
        return ok();
    }

    private synchronized JsonObject upload(String token, String timestamp, String type, String seq, byte[] body) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            return fail("unknown session");
        }
        session.screenshots.add(new Screenshot(Long.parseLong(timestamp), type == null ? 0 : Integer.parseInt(type),
                seq == null ? -1 : Integer.parseInt(seq), body));
        return ok();
    }

    // ---- helpers ----

    private Tester findTester(int project, String email) {
        for (Tester tester : testers) {
            if (tester.project == project && tester.email.equalsIgnoreCase(email)) {
                return tester;
            }
        }
        return null;
    }

    private Tester testerById(int id) {
        return id >= 1 && id <= testers.size() ? testers.get(id - 1) : null;
    }

    private static JsonObject testerReply(Tester tester) {
        JsonObject reply = ok();
        reply.addProperty("testerId", tester.id);
        reply.addProperty("secret", tester.secret);
        return reply;
    }

    /** hex without '-' or '.', which the SDK uses to split tokens and file names */
    private String newToken() {
        return new BigInteger(80, random).toString(16);
    }

    private String newSecret() {
        return new BigInteger(48, random).toString(16);
    }

    private static String require(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        return reply;
    }

    private static JsonObject fail(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "fail");
        reply.addProperty("message", message);
        return reply;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- records ----

    public static class Build {
        public final int project;
        public final int build;
        public final String secret;
        /** see setExpiry, setOptions and setUpgrade */
        long expiresAt = 0;
        String options;
        String appName;
        String newVersion;
        byte[] apk;

        Build(int project, int build, String secret) {
            this.project = project;
            this.build = build;
            this.secret = secret;
        }
    }

    public static class Tester {
        public final int id;
        public final int project;
        public final String email;
        public final String secret;

        Tester(int id, int project, String email, String secret) {
            this.id = id;
            this.project = project;
            this.email = email;
            this.secret = secret;
        }
    }

    public static class Session {
        public final String token;
        public final Build build;
        /** null for an anonymous session */
        public final Tester tester;
        /** started by the BackgroundUploader for events recorded without a session */
        public final boolean offline;
        public final long startTime;
        /** -1 for a live session */
        public final long duration;
        public final JsonObject deviceData;
        public final String agentVersion;
        final List<List<JsonObject>> batches = Collections.synchronizedList(new ArrayList<>());
        final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<>());
        final List<String> crashReports = Collections.synchronizedList(new ArrayList<>());
        final List<String> correlations = Collections.synchronizedList(new ArrayList<>());
        final List<Screenshot> screenshots = Collections.synchronizedList(new ArrayList<>());

        Session(String token, Build build, Tester tester, boolean offline, long startTime, long duration,
                JsonObject deviceData, String agentVersion) {
            this.token = token;
            this.build = build;
            this.tester = tester;
            this.offline = offline;
            this.startTime = startTime;
            this.duration = duration;
            this.deviceData = deviceData;
            this.agentVersion = agentVersion;
        }

        /** The event batches in the order they arrived. */
        public List<List<JsonObject>> getBatches() {
            synchronized (batches) {
                return new ArrayList<>(batches);
            }
        }

        /** All events of all batches, in order. */
        public List<JsonObject> getEvents() {
            List<JsonObject> all = new ArrayList<>();
            for (List<JsonObject> batch : getBatches()) {
                all.addAll(batch);
            }
            return all;
        }

        public List<Feedback> getFeedback() {
            synchronized (feedback) {
                return new ArrayList<>(feedback);
            }
        }

        /** The "data" of each crash report. */
        public List<String> getCrashReports() {
            synchronized (crashReports) {
                return new ArrayList<>(crashReports);
            }
        }

        /** The "data" of each correlation, e.g. {"correlationId":"..."}. */
        public List<String> getCorrelations() {
            synchronized (correlations) {
                return new ArrayList<>(correlations);
            }
        }

        public List<Screenshot> getScreenshots() {
            synchronized (screenshots) {
                return new ArrayList<>(screenshots);
            }
        }
    }

    public static class Feedback {
        public final String text;
        /** seconds since the session start */
        public final float timestamp;

        Feedback(String text, float timestamp) {
            this.text = text;
            this.timestamp = timestamp;
        }
    }

    public static class Screenshot {
        public final long timestamp;
        /** 1 = front camera frame */
        public final int type;
        public final int seq;
        public final byte[] image;

        Screenshot(long timestamp, int type, int seq, byte[] image) {
            this.timestamp = timestamp;
            this.type = type;
            this.seq = seq;
            this.image = image;
        }
    }
}
