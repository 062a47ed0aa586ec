// Stand-in for Fast Android Networking (AndroidNetworking and its request builder), written for this app.
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests run on a background thread with HttpURLConnection; the answer (or the ANError) is
 * posted to the main thread.
 */
public class AndroidNetworking {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AndroidNetworking");
        t.setDaemon(true);
        return t;
    });

    /**
     * Does nothing in this stub, unlike the library, whose initialize sets up its networking
     * client.
     */
    public static void initialize(Context context) {
    }

    public static Request get(String url) {
        return new Request("GET", url);
    }

    public static Request post(String url) {
        return new Request("POST", url);
    }

    /** Builder and request in one: build() returns the same object. */
    public static class Request {
        private final String method;
        private final StringBuilder url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private JSONObject body;
        private String contentType;

        Request(String method, String url) {
            this.method = method;
            this.url = new StringBuilder(url);
        }

        public Request addQueryParameter(String key, String value) {
            try {
                url.append(url.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public Request addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Request setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Request addJSONObjectBody(JSONObject body) {
            this.body = body;
            return this;
        }

        /**
         * The tag is ignored here; the library keeps it so requests can be cancelled by tag.
         */
        public Request setTag(Object tag) {
            return this;
        }

        /**
         * Ignored here; in the library the priority orders requests waiting in its queue.
         */
        public Request setPriority(Priority priority) {
            return this;
        }

        public Request build() {
            return this;
        }

        public void getAsJSONObject(final JSONObjectRequestListener listener) {
            EXECUTOR.execute(() -> {
                JSONObject response = null;
                ANError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    connection.setRequestMethod(method);
                    if (contentType != null) {
                        connection.setRequestProperty("Content-Type", contentType);
                    }
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if ("POST".equals(method)) {
                        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    int code = connection.getResponseCode();
                    String text = read(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    connection.disconnect();
                    if (code < 200 || code > 299) {
                        error = new ANError("HTTP " + code, code, text);
                    } else {
                        try {
                            response = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                        } catch (JSONException e) {
                            error = new ANError("parseError", 0, text);
                        }
                    }
                } catch (IOException e) {
                    error = new ANError(e.toString(), 0, null);
                }
                final JSONObject result = response;
                final ANError failure = error;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (failure != null) {
                        listener.onError(failure);
                    } else {
                        listener.onResponse(result);
                    }
                });
            });
        }
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
