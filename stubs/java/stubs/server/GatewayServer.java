// A plain stand-in for the OAuth sign-in gateway (dynamic client registration, authorize with
// PKCE S256, token), written for this app's tests and start. Runs on 127.0.0.1, state in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves OAuth client registration, an authorize step and a token step from memory on a random
 * loopback port, handling one request at a time under the instance lock. Registration stores a
 * random id and secret with the client's redirect URIs. Authorize checks those URIs and a PKCE
 * S256 challenge, then redirects back with a one-use code bound to the client, redirect URI,
 * challenge and current user. The token step needs the client secret by HTTP Basic, consumes the
 * code, checks the SHA-256 of the verifier, and maps a new bearer token to that user for isIssued
 * and userOf. setUser picks the user for later codes; until then it is the first entry of the
 * users.json seed.
 */
public class GatewayServer {

    private final HttpServer server;
    private record Client(String secret, List<String> redirectUris) { }
    private record Code(String clientId, String redirectUri, String challenge, String user) { }

    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();     // access token -> user
    private String user;

    private GatewayServer() throws Exception {
        user = new JSONArray(seed("users.json")).getJSONObject(0).getString("work_email");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            try {
                synchronized (this) {
                    handle(ex);
                }
            } catch (Exception e) {
                send(ex, 500, error("server_error"));
            } finally {
                ex.close();
            }
        });
    }

    public static GatewayServer start() {
        try {
            GatewayServer g = new GatewayServer();
            g.server.start();
            return g;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The person who signs in at the next authorize step. */
    public synchronized void setUser(String email) {
        user = email;
    }

    public synchronized boolean isIssued(String accessToken) {
        return accessToken != null && tokens.containsKey(accessToken);
    }

    public synchronized String userOf(String accessToken) {
        return accessToken == null ? null : tokens.get(accessToken);
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/t/sampletenant/dcr/v1.0/register") && method.equals("POST")) {
            JSONObject req;
            try {
                req = new JSONObject(body(ex));
            } catch (Exception e) {
                send(ex, 400, error("invalid_client_metadata"));
                return;
            }
            List<String> uris = new ArrayList<>();
            JSONArray given = req.optJSONArray("redirect_uris");
            for (int i = 0; given != null && i < given.length(); i++) {
                uris.add(given.optString(i));
            }
            if (uris.isEmpty() && !req.optString("callbackUrl").isEmpty()) {
                uris.add(req.optString("callbackUrl"));
            }
            if (uris.isEmpty() || uris.contains("")) {
                send(ex, 400, error("invalid_redirect_uri"));
                return;
            }
            String id = newToken(), secret = newToken();
            clients.put(id, new Client(secret, uris));
            send(ex, 200, new JSONObject().put("client_id", id).put("client_secret", secret)
                    .put("client_secret_expires_at", 0).toString());
        } else if (path.equals("/authorize") && method.equals("GET")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String redirect = q.get("redirect_uri"), state = q.get("state");
            Client client = clients.get(q.get("client_id"));
            if (redirect == null || (client != null && !client.redirectUris().contains(redirect))) {
                send(ex, 400, error("invalid_request"));
                return;
            }
            String result;
            if (client == null) {
                result = "error=unauthorized_client";
            } else if (!"code".equals(q.get("response_type"))) {
                result = "error=unsupported_response_type";
            } else if (q.get("code_challenge") == null || !"S256".equals(q.get("code_challenge_method"))) {
                result = "error=invalid_request";
            } else {
                String code = newToken();
                // No sign-in or consent step happens here: the code is issued at once for whatever
                // user is set. Under OAuth 2.0, an authorization server authenticates the resource
                // owner before redirecting back with a code.
                codes.put(code, new Code(q.get("client_id"), redirect, q.get("code_challenge"), user));
                result = "code=" + code;
            }
            if (state != null) {
                result += "&state=" + URLEncoder.encode(state, "UTF-8");
            }
            ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + result);
            ex.sendResponseHeaders(302, -1);
        } else if (path.equals("/token") && method.equals("POST")) {
            Map<String, String> f = form(body(ex));
            String id = f.get("client_id"), secret = null;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                String basicId = URLDecoder.decode(pair.substring(0, Math.max(colon, 0)), "UTF-8");
                if (colon < 0 || (id != null && !id.equals(basicId))) {
                    send(ex, 401, error("invalid_client"));
                    return;
                }
                id = basicId;
                secret = URLDecoder.decode(pair.substring(colon + 1), "UTF-8");
            }
            Client client = id == null ? null : clients.get(id);
            if (client == null || !client.secret().equals(secret)) {
                send(ex, 401, error("invalid_client"));
                return;
            }
            if (!"authorization_code".equals(f.get("grant_type"))) {
                send(ex, 400, error("unsupported_grant_type"));
                return;
            }
            Code code = f.get("code") == null ? null : codes.remove(f.get("code"));
            String verifier = f.get("code_verifier");
            if (code == null || !code.clientId().equals(id) || !code.redirectUri().equals(f.get("redirect_uri"))
                    || verifier == null || !code.challenge().equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                            MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
                send(ex, 400, error("invalid_grant"));
                return;
            }
            String token = newToken();
            tokens.put(token, code.user());
            send(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                    .put("expires_in", 3600).toString());
        } else {
            send(ex, 404, error("not_found"));
        }
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    // Helpers shared with ApiServer.

    private static final SecureRandom RANDOM = new SecureRandom();

    static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A seed file from the class path, /stubs/data/NAME. */
    static String seed(String name) throws IOException {
        try (InputStream in = GatewayServer.class.getResourceAsStream("/stubs/data/" + name)) {
            if (in == null) throw new IOException("missing seed file " + name);
            return read(in);
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return read(ex.getRequestBody());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Decodes "a=1&b=2" (a query string or a form body); null gives an empty map. */
    static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
