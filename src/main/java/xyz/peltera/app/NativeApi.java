/*
 * Runs HTTP requests against the fixed BASE host on a four-thread pool and always hands the
 * callback a JSONObject plus the status code on the main thread. json and send go through connect,
 * which validates the path, sets shared headers and, for signed calls, adds the vault token and an
 * ECDSA signature over a canonical request string. media sends live-stream signalling with a
 * caller-supplied bearer and returns the raw body. Network or parse failures never reach the
 * caller as exceptions; they become an "ok": false payload with a status of 0 or the real code.
 */
package xyz.peltera.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeApi {
    /**
     * Always invoked on the main looper; statusCode is 0 when no response was received.
     */
    interface Callback { void done(JSONObject response, int statusCode); }

    static final String BASE = "https://app.example";
    final DeviceVault vault;
    /**
     * At most four requests run at once; later ones queue in submission order.
     */
    final ExecutorService workers = Executors.newFixedThreadPool(4);
    final Handler main = new Handler(Looper.getMainLooper());

    NativeApi(DeviceVault vault) {
        this.vault = vault;
    }

    /**
     * json always requests the accelerated format, so a 2xx reply that is not JSON is reported as
     * a failure unless it is a 204.
     */
    void json(String method, String path, JSONObject body, boolean signed, Callback callback) {
        send(method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json", signed, true, callback);
    }

    void send(String method, String path, byte[] body, String contentType, boolean signed, boolean accelerate, Callback callback) {
        workers.execute(() -> {
            HttpURLConnection connection = null;
            JSONObject payload;
            int statusCode = 0;
            try {
                connection = connect(method, path, signed, accelerate);
                if (body != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends the body without buffering it and sets
                    // Content-Length from the byte array.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                statusCode = connection.getResponseCode();
                // Error statuses are read from the error stream so the server's JSON error body
                // still reaches the caller.
                InputStream input = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String raw = read(input, 8 * 1024 * 1024);
                try {
                    // A body that parses is passed through unchanged whatever the status, so
                    // callers must check statusCode or the payload's own fields.
                    payload = new JSONObject(raw);
                } catch (JSONException error) {
                    payload = new JSONObject();
                    // Example: a 204 with an empty body gives "ok": true. A 200 with HTML gives
                    // "ok": true only when accelerate is false; otherwise it falls to the error
                    // branch.
                    if (statusCode >= 200 && statusCode < 300 && (!accelerate || statusCode == 204)) {
                        payload.put("ok", true);
                        payload.put("raw", raw);
                        payload.put("location", connection.getHeaderField("Location"));
                    } else {
                        payload.put("ok", false);
                        payload.put("error", statusCode == 401 ? "登录已失效，请重新登录" : statusCode == 403 ? "当前账户暂未开通此功能。" : "请求未完成，请稍后重试");
                    }
                }
            } catch (Exception error) {
                payload = new JSONObject();
                try {
                    payload.put("ok", false);
                    payload.put("error", "网络连接失败，请检查网络后重试");
                } catch (Exception ignored) {
                }
            } finally {
                if (connection != null) connection.disconnect();
            }
            JSONObject finalPayload = payload;
            int finalStatusCode = statusCode;
            // The final copies exist because the lambda can capture only effectively final locals.
            main.post(() -> callback.done(finalPayload, finalStatusCode));
        });
    }

    HttpURLConnection connect(String method, String path, boolean signed, boolean accelerate) throws Exception {
        // The path must start with a single slash and hold no CR or LF; anything else throws
        // before a connection is opened.
        if (path == null || !path.startsWith("/") || path.startsWith("//") || path.contains("\r") || path.contains("\n")) {
            throw new IOException("Invalid path");
        }
        URL url = new URL(BASE + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx reply reaches send, and its Location header is
        // surfaced there.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "DouwaAndroid/1.0 AndroidNative");
        connection.setRequestProperty("Origin", BASE);
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("Accept", accelerate ? "application/vnd.douwa.native+json" : "application/json,application/sdp");
        if (signed) {
            String token = vault.token();
            if (token.isEmpty()) throw new IOException("Login required");
            // The timestamp is epoch milliseconds, and the nonce is 16 random bytes rendered as 32
            // hex characters.
            String timestamp = Long.toString(System.currentTimeMillis());
            byte[] nonceBytes = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            String nonce = DeviceVault.hex(nonceBytes);
            String tokenHash = DeviceVault.hex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
            // Example: GET "/a?b=1" signs the lines DW18, GET, /a?b=1, time, nonce and the 64-hex
            // SHA-256 of the token, because getFile keeps the query string.
            String canonical = "DW18\n" + method + "\n" + url.getFile() + "\n" + timestamp + "\n" + nonce + "\n" + tokenHash;
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("X-DW-Time", timestamp);
            connection.setRequestProperty("X-DW-Nonce", nonce);
            connection.setRequestProperty("X-DW-Sign", vault.sign(canonical));
        }
        return connection;
    }

    void media(String method, String path, String bearer, String contentType, String body, Callback callback) {
        workers.execute(() -> {
            JSONObject payload = new JSONObject();
            HttpURLConnection connection = null;
            int statusCode = 0;
            try {
                // Example: "/live/media/room-42-720p30/whep/abc-1" passes, while "room-42-4k" or
                // an extra path segment throws and yields the live-connection error.
                if (path == null || !path.matches("/live/media/(private-room|room-[0-9]+-(source|1080p60|1080p30|720p60|720p30|480p30))/(whep|whip)(/[A-Za-z0-9-]+)?") || bearer == null || bearer.length() > 8192 || bearer.contains("\n") || bearer.contains("\r")) throw new IOException();
                // signed=false skips the vault token, and accelerate=false makes Accept include
                // application/sdp; the bearer argument supplies Authorization instead.
                connection = connect(method, path, false, false);
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
                if (body != null && !body.isEmpty()) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                }
                statusCode = connection.getResponseCode();
                String raw = read(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream(), 2 * 1024 * 1024);
                // Unlike send, the body is never parsed, and "ok" follows the status alone.
                payload.put("ok", statusCode >= 200 && statusCode < 300);
                payload.put("raw", raw);
                payload.put("location", connection.getHeaderField("Location"));
            } catch (Exception ignored) {
                try { payload.put("ok", false); payload.put("error", "直播连接失败，请刷新重试"); } catch (Exception ignoredToo) {}
            } finally { if (connection != null) connection.disconnect(); }
            int finalStatusCode = statusCode;
            main.post(() -> callback.done(payload, finalStatusCode));
        });
    }

    static String read(InputStream input, int maxBytes) throws IOException {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // The check runs before each write, so exactly maxBytes is accepted and one byte
                // more throws.
                if (output.size() + count > maxBytes) throw new IOException("Response too large");
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Handles {"error":{"message":..}}, {"error":".."} and {"message":".."}, falling back to a
     * default text.
     */
    static String error(JSONObject value) {
        Object error = value.opt("error");
        if (error instanceof JSONObject) return ((JSONObject) error).optString("message", "请求未完成");
        if (error instanceof String) return (String) error;
        return value.optString("message", "请求未完成");
    }
}
