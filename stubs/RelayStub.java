/*
 * Stand-in for the scan relay, a server we can't have: a small working one on this machine.
 *
 *   POST /api/jobs                  checks "Authorization: Bearer TOKEN" (401), needs the body's
 *                                   job_id and slug (400), stores the body as DIR/jobs/<job_id>.json
 *                                   and answers {"job":{"id":...,"status":"queued"}}; the same job
 *                                   again (X-Letzi-Idempotency-Key is its job_id) keeps its first body.
 *   GET  /contracts/releases.json   serves DIR/releases.json
 *   GET  /letzi-digitizer-debug.apk serves that file from DIR
 *
 * Run: java stubs/RelayStub.java PORT DIR [TOKEN]   (JDK only; TOKEN defaults to YOUR_PAIRING_TOKEN)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a small HTTP server bound to the loopback address: main reads the port, the directory and
 * an optional token, and start registers three path handlers before starting it. A job post needs
 * POST, the exact bearer header, and a body whose job_id (3 to 64 lowercase letters, digits or
 * underscores) and slug a regex finds. Only the first body per job_id is written to
 * jobs/<job_id>.json, yet every accepted post gets the same queued answer. The other paths send a
 * file from the directory, or 404.
 */
public final class RelayStub {
    private static final Pattern SAFE_ID = Pattern.compile("^[a-z0-9_]{3,64}$");

    private RelayStub() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args.length > 2 ? args[2] : "YOUR_PAIRING_TOKEN";
        start(port, Paths.get(args[1]), token);
        System.out.println("Relay stand-in on http://127.0.0.1:" + port + " serving " + args[1]);
    }

    public static HttpServer start(int port, Path dir, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/jobs", exchange -> postJob(exchange, dir, token));
        server.createContext("/contracts/releases.json",
                exchange -> serveFile(exchange, dir.resolve("releases.json"), "application/json"));
        server.createContext("/letzi-digitizer-debug.apk",
                exchange -> serveFile(exchange, dir.resolve("letzi-digitizer-debug.apk"), "application/vnd.android.package-archive"));
        server.start();
        return server;
    }

    private static void postJob(HttpExchange exchange, Path dir, String token) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"method_not_allowed\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!("Bearer " + token).equals(authorization)) {
            answer(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String jobId = stringField(body, "job_id");
        String slug = stringField(body, "slug");
        if (jobId == null || slug == null || !SAFE_ID.matcher(jobId).matches()) {
            answer(exchange, 400, "{\"error\":\"job_id and slug are required\"}");
            return;
        }
        Path jobFile = dir.resolve("jobs").resolve(jobId + ".json");
        if (!Files.exists(jobFile)) {
            Files.createDirectories(jobFile.getParent());
            Files.writeString(jobFile, body, StandardCharsets.UTF_8);
        }
        answer(exchange, 200, "{\"job\":{\"id\":\"" + jobId + "\",\"status\":\"queued\"}}");
    }

    /** The first string value under [name] (the job's own keys come before its trace's). */
    private static String stringField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void serveFile(HttpExchange exchange, Path file, String contentType) throws IOException {
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
