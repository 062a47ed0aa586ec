// Stand-in for AppAuth's AuthorizationService, written for this app.
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** HTTP runs on a background thread; callbacks come on the main thread. */
public class AuthorizationService {

    public interface RegistrationResponseCallback {
        void onRegistrationRequestCompleted(RegistrationResponse response, AuthorizationException ex);
    }

    public interface TokenResponseCallback {
        void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex);
    }

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AuthorizationService");
        t.setDaemon(true);
        return t;
    });

    private final String authorizationHeader;

    /** authorizationHeader: the Authorization header value sent with the registration request. */
    public AuthorizationService(Context context, String authorizationHeader) {
        // The context is ignored here, unlike AppAuth, whose service keeps it to open the browser.
        this.authorizationHeader = authorizationHeader;
    }

    /**
     * POSTs {"redirect_uris": [...], plus the additional parameters} as JSON to the registration
     * endpoint; the answer must hold client_id (or clientId) and client_secret (or clientSecret).
     */
    public void performRegistrationRequest(final RegistrationRequest request, final RegistrationResponseCallback callback) {
        EXECUTOR.execute(() -> {
            RegistrationResponse response = null;
            AuthorizationException error = null;
            try {
                // The body holds only redirect_uris and the additional parameters, unlike AppAuth,
                // which also sends fields such as application_type.
                JSONObject body = new JSONObject();
                JSONArray redirectUris = new JSONArray();
                for (Uri uri : request.redirectUris) {
                    redirectUris.put(uri.toString());
                }
                body.put("redirect_uris", redirectUris);
                for (Map.Entry<String, String> parameter : request.additionalParameters.entrySet()) {
                    body.put(parameter.getKey(), parameter.getValue());
                }
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Content-Type", "application/json");
                if (authorizationHeader != null) {
                    headers.put("Authorization", authorizationHeader);
                }
                headers.putAll(request.additionalHeaders);
                JSONObject json = post(request.configuration.registrationEndpoint, headers, body.toString());
                // The camelCase clientId key is also accepted here, unlike AppAuth, which reads
                // only client_id.
                String clientId = string(json, "client_id", "clientId");
                if (clientId == null) {
                    throw new AuthorizationException("invalid_registration_response", "no client_id");
                }
                response = new RegistrationResponse(clientId, string(json, "client_secret", "clientSecret"));
            } catch (AuthorizationException e) {
                error = e;
            } catch (JSONException e) {
                error = new AuthorizationException("invalid_registration_response", e.getMessage());
            }
            final RegistrationResponse result = response;
            final AuthorizationException failure = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.onRegistrationRequestCompleted(result, failure));
        });
    }

    /**
     * An intent that opens the authorization endpoint in the browser. Its result is expected to
     * carry, as data, the redirect URI the browser came back to (see AuthorizationResponse and
     * AuthorizationException fromIntent).
     */
    public Intent getAuthorizationRequestIntent(AuthorizationRequest request) {
        Uri.Builder uri = request.configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("response_type", request.responseType)
                .appendQueryParameter("client_id", request.clientId)
                .appendQueryParameter("redirect_uri", request.redirectUri.toString());
        if (request.scope != null) {
            uri.appendQueryParameter("scope", request.scope);
        }
        if (request.codeVerifierChallenge != null) {
            uri.appendQueryParameter("code_challenge", request.codeVerifierChallenge)
                    .appendQueryParameter("code_challenge_method", request.codeVerifierChallengeMethod);
        }
        uri.appendQueryParameter("state", request.state);
        // This is a plain ACTION_VIEW intent for the URL, unlike AppAuth, whose intent targets its
        // own management activity, which then opens a custom tab or the browser.
        return new Intent(Intent.ACTION_VIEW, uri.build());
    }

    /** Form POST to the token endpoint, authenticated by clientAuthentication; the answer must hold access_token. */
    public void performTokenRequest(final TokenRequest request, final ClientAuthentication clientAuthentication,
                                    final TokenResponseCallback callback) {
        EXECUTOR.execute(() -> {
            TokenResponse response = null;
            AuthorizationException error = null;
            try {
                Uri.Builder form = new Uri.Builder()
                        .appendQueryParameter("grant_type", request.grantType)
                        .appendQueryParameter("code", request.authorizationCode)
                        .appendQueryParameter("redirect_uri", request.redirectUri.toString())
                        .appendQueryParameter("code_verifier", request.codeVerifier)
                        .appendQueryParameter("client_id", request.clientId);
                Map<String, String> headers = new LinkedHashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.putAll(clientAuthentication.getRequestHeaders(request.clientId));
                JSONObject json = post(request.configuration.tokenEndpoint, headers, form.build().getEncodedQuery());
                response = new TokenResponse(string(json, "access_token"));
            } catch (AuthorizationException e) {
                error = e;
            }
            final TokenResponse result = response;
            final AuthorizationException failure = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.onTokenRequestCompleted(result, failure));
        });
    }

    /** Releases the browser connection; this stand-in holds none, so there is nothing to release. */
    public void dispose() {
    }

    /** The first of the keys that has a value, null when none has. */
    private static String string(JSONObject json, String... keys) {
        for (String key : keys) {
            if (!json.isNull(key)) {
                return json.optString(key);
            }
        }
        return null;
    }

    /** The JSON answer of a 2xx status; anything else is an AuthorizationException. */
    private static JSONObject post(Uri endpoint, Map<String, String> headers, String body) throws AuthorizationException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint.toString()).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            connection.disconnect();
            JSONObject json;
            try {
                json = new JSONObject(text.toString("UTF-8"));
            } catch (JSONException e) {
                json = new JSONObject();
            }
            if (code < 200 || code > 299) {
                throw new AuthorizationException(json.optString("error", "http_" + code), json.optString("error_description", null));
            }
            return json;
        } catch (IOException e) {
            throw new AuthorizationException("network_error", e.toString());
        }
    }
}
