/*
 * Plain stand-in for Supabase sign-in (a sign-in service, not rebuilt): Google OAuth with PKCE
 * for one account given on the command line.
 *
 *   GET  /auth/v1/authorize?redirect_to=...&code_challenge=...   keeps the challenge under a new
 *                                    code and redirects (302) to redirect_to?code=<code>
 *   POST /auth/v1/token?grant_type=pkce  {"auth_code","code_verifier"}: the code is used once and
 *                                    base64url(SHA-256(verifier)) must equal its challenge (400
 *                                    otherwise); answers access_token and the user (id, email,
 *                                    app_metadata.apps, a google identity with identity_data.sub)
 *
 * Run: java stubs/SupabaseAuthStub.java PORT EMAIL GOOGLE_SUB [APP ...]   (JDK only)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SupabaseAuthStub {
    private SupabaseAuthStub() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, args[1], args[2], List.of(args).subList(3, args.length));
        System.out.println("Sign-in stand-in on http://127.0.0.1:" + port + " for " + args[1]);
    }

    public static HttpServer start(int port, String email, String googleSub, List<String> apps) throws IOException {
        Map<String, String> challenges = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Answers at once with a 302 back to redirect_to and ignores any provider parameter, while
        // Supabase's authorize endpoint first sends the browser on to the provider's sign-in page.
        server.createContext("/auth/v1/authorize", exchange -> {
            String redirectTo = queryParameter(exchange, "redirect_to");
            String challenge = queryParameter(exchange, "code_challenge");
            if (redirectTo == null || challenge == null) {
                answer(exchange, 400, "{\"error\":\"redirect_to and code_challenge are required\"}");
                return;
            }
            String code = UUID.randomUUID().toString();
            challenges.put(code, challenge);
            exchange.getResponseHeaders().set("Location", redirectTo + "?code=" + code);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // Accepts any HTTP method and never checks an apikey header, whereas Supabase's token
        // endpoint expects a POST carrying the project key.
        server.createContext("/auth/v1/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String code = stringField(body, "auth_code");
            String verifier = stringField(body, "code_verifier");
            String challenge = code == null ? null : challenges.remove(code);
            // The verifier is always checked as S256 and code_challenge_method is never read,
            // whereas Supabase also accepts the plain method.
            if (!"pkce".equals(queryParameter(exchange, "grant_type")) || challenge == null || verifier == null
                    || !challenge.equals(s256(verifier))) {
                answer(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String userId = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
            StringBuilder appList = new StringBuilder();
            for (String app : apps) {
                appList.append(appList.length() == 0 ? "" : ",").append('"').append(app).append('"');
            }
            // Supabase also returns refresh_token and expires_in with the session; this stub sends
            // neither.
            answer(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\","
                    + "\"user\":{\"id\":\"" + userId + "\",\"email\":\"" + email + "\","
                    + "\"app_metadata\":{\"provider\":\"google\",\"apps\":[" + appList + "]},"
                    + "\"identities\":[{\"provider\":\"google\",\"id\":\"" + googleSub + "\","
                    + "\"identity_data\":{\"sub\":\"" + googleSub + "\",\"email\":\"" + email + "\"}}]}}");
        });
        server.start();
        return server;
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String stringField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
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
