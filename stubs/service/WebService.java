/*
 * Stand-in for the app's web service (https://app.example, with images under portal.example and
 * community.example), which is not part of this project and can't be had: an HTTPS server on
 * 127.0.0.1:443 that keeps its data in memory, from seed.json, and computes every answer from it.
 * It checks the mobile token and the DW18 request signature of every signed call as the app makes
 * them (NativeApi.connect), and "mails" login codes by printing them. The names reach it through
 * the JVM hosts file stubs/hosts, and its certificate is trusted through the trust store setting.
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebService {
    interface Handler { Object handle(Call call) throws Exception; }

    /** An answer the handler gives up with: its status and its error text. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A body that is not JSON: an image, a file or an SDP text. */
    static final class Raw {
        final int status;
        final String type, location;
        final byte[] body;

        Raw(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }

    /** One uploaded or seeded file part of a multipart body. */
    static final class Part {
        String name, filename, type;
        byte[] data;

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    private record Route(String method, Pattern pattern, boolean signed, Handler handler) {}

    /** A signed-in Android device: its account and its public key. */
    record Device(long user, PublicKey key) {}

    static final SecureRandom RANDOM = new SecureRandom();
    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpsServer server;
    static JSONObject db;
    static final Map<String, byte[]> FILES = new HashMap<>();
    static final Map<String, Device> TOKENS = new HashMap<>();
    private static final Set<String> NONCES = new HashSet<>();
    static String lastCode = "", lastQrLink = "";

    static {
        Accounts.register();
        Content.register();
        Tools.register();
        Media.register();
        Social.register();
        open("GET", "/uploads/([A-Za-z0-9._-]+)", call -> {
            byte[] data = FILES.get(call.group(1));
            if (data == null) throw new Fail(404, "文件不存在");
            return new Raw(200, java.net.URLConnection.guessContentTypeFromName(call.group(1)), data, null);
        });
    }

    private WebService() {}

    /** Starts the service once per JVM and loads its seed data afresh. */
    public static synchronized void start() {
        try {
            if (server == null) {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                    keys.load(input, password);
                }
                KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                managers.init(keys, password);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(managers.getKeyManagers(), null, null);
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", WebService::exchange);
                server.setExecutor(Executors.newFixedThreadPool(4));
                server.start();
            }
            reset();
        } catch (Exception e) {
            throw new IllegalStateException("the web service stand-in could not start", e);
        }
    }

    private static void reset() throws Exception {
        try (InputStream input = WebService.class.getResourceAsStream("seed.json")) {
            db = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        FILES.clear();
        TOKENS.clear();
        for (String name : strings(db.getJSONArray("files"))) {
            try (InputStream input = WebService.class.getResourceAsStream("files/" + name)) {
                FILES.put(name, input.readAllBytes());
            }
        }
        Accounts.reset();
        Media.reset();
        Accounts.webLogin("Chrome · Windows");
    }

    /** The code that the service mailed last. */
    public static synchronized String lastCode() { return lastCode; }

    /** The approval link of the newest pending web login, as its QR code shows it. */
    public static synchronized String lastQrLink() { return lastQrLink; }

    /** The service's data as it stands, for a look at what the app changed. */
    public static synchronized JSONObject data() { return db; }

    /** Whether the account has a signed-in Android device. */
    public static synchronized boolean signedIn(String email) {
        for (Device device : TOKENS.values()) if (find("users", device.user).optString("email").equals(email)) return true;
        return false;
    }

    /** A browser asks to log in; answers the link that its QR code shows. */
    public static synchronized String newWebLogin(String browserName) throws Exception { return Accounts.webLogin(browserName); }

    static void route(String method, String pattern, Handler handler) { ROUTES.add(new Route(method, Pattern.compile(pattern), true, handler)); }

    static void open(String method, String pattern, Handler handler) { ROUTES.add(new Route(method, Pattern.compile(pattern), false, handler)); }

    private static void exchange(HttpExchange exchange) {
        Object answer;
        try {
            answer = answer(new Call(exchange));
        } catch (Fail fail) {
            answer = new Raw(fail.status, "application/json", json("ok", false, "error", fail.getMessage()).toString().getBytes(StandardCharsets.UTF_8), null);
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Raw(500, "application/json", "{\"ok\":false,\"error\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8), null);
        }
        try (OutputStream output = exchange.getResponseBody()) {
            Raw raw = answer instanceof Raw ? (Raw) answer : new Raw(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), null);
            if (raw.type != null) exchange.getResponseHeaders().set("Content-Type", raw.type);
            if (raw.location != null) exchange.getResponseHeaders().set("Location", raw.location);
            exchange.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
            output.write(raw.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Object answer(Call call) throws Exception {
        for (Route route : ROUTES) {
            Matcher matcher = route.pattern.matcher(call.path);
            if (!route.method.equals(call.method) || !matcher.matches()) continue;
            call.matcher = matcher;
            synchronized (WebService.class) {
                if (route.signed) call.user = authenticate(call);
                Object answer = route.handler.handle(call);
                if (answer instanceof JSONObject && !((JSONObject) answer).has("ok")) ((JSONObject) answer).put("ok", true);
                return answer;
            }
        }
        throw new Fail(404, "页面不存在");
    }

    /** Checks the token and the DW18 signature that NativeApi.connect adds; any fault is a 401. */
    private static JSONObject authenticate(Call call) throws Exception {
        Fail expired = new Fail(401, "登录已失效，请重新登录");
        String authorization = call.header("Authorization"), time = call.header("X-DW-Time"), nonce = call.header("X-DW-Nonce");
        if (!authorization.startsWith("Bearer ")) throw expired;
        String token = authorization.substring(7);
        Device device = TOKENS.get(token);
        if (device == null || !time.matches("[0-9]{1,15}") || Math.abs(System.currentTimeMillis() - Long.parseLong(time)) > 300_000
                || !nonce.matches("[0-9a-f]{32}") || !NONCES.add(nonce)) throw expired;
        String canonical = "DW18\n" + call.method + "\n" + call.target + "\n" + time + "\n" + nonce + "\n" + sha256(token);
        if (!verify(device.key, canonical, call.header("X-DW-Sign"))) throw expired;
        return find("users", device.user);
    }

    static boolean verify(PublicKey key, String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    static PublicKey publicKey(String base64) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new Fail(400, "DEVICE_KEY_INVALID");
        }
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    static String randomId(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    // ---- the data ----

    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static List<JSONObject> rows(String table) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = db.optJSONArray(table);
        for (int i = 0; array != null && i < array.length(); i++) rows.add(array.optJSONObject(i));
        return rows;
    }

    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) values.add(array.optString(i));
        return values;
    }

    static JSONObject find(String table, long id) {
        for (JSONObject row : rows(table)) if (row.optLong("id") == id) return row;
        return null;
    }

    static JSONObject need(String table, long id, String missing) {
        JSONObject row = find(table, id);
        if (row == null) throw new Fail(404, missing);
        return row;
    }

    /** Adds a row with the next id of its table. */
    static JSONObject insert(String table, JSONObject row) throws Exception {
        long next = 1;
        for (JSONObject other : rows(table)) next = Math.max(next, other.optLong("id") + 1);
        row.put("id", next);
        if (!db.has(table)) db.put(table, new JSONArray());
        db.getJSONArray(table).put(row);
        return row;
    }

    static void delete(String table, JSONObject row) {
        JSONArray array = db.optJSONArray(table);
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) == row) { array.remove(i); return; }
    }

    static JSONArray list(List<JSONObject> rows) { return new JSONArray(rows); }

    static JSONObject userByUid(String uid) {
        for (JSONObject user : rows("users")) if (user.optString("publicUid").equals(uid)) return user;
        throw new Fail(404, "用户不存在");
    }

    /** Keeps an uploaded image and answers its path; anything that is not an image is refused. */
    static String store(Part part, boolean image) throws Exception {
        if (part == null || part.data.length == 0) throw new Fail(400, "请选择文件");
        if (image && ImageIO.read(new java.io.ByteArrayInputStream(part.data)) == null) throw new Fail(400, "请上传图片文件");
        String name = "u" + (FILES.size() + 1) + "-" + part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        FILES.put(name, part.data);
        return "/uploads/" + name;
    }

    static String required(String value, String message) {
        if (value == null || value.trim().isEmpty()) throw new Fail(400, message);
        return value.trim();
    }

    // ---- one request ----

    static final class Call {
        final String method, path, target;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        private final HttpExchange exchange;
        Matcher matcher;
        JSONObject user;
        private JSONObject json;

        Call(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            URI uri = exchange.getRequestURI();
            method = exchange.getRequestMethod();
            path = uri.getRawPath();
            target = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
            if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            try (InputStream input = exchange.getRequestBody()) {
                body = input.readAllBytes();
            }
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String group(int index) { return matcher.group(index); }

        long id(int index) { return Long.parseLong(matcher.group(index)); }

        String query(String name) { return query.getOrDefault(name, ""); }

        JSONObject json() throws Exception {
            if (json == null) json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            return json;
        }

        String text(String key) throws Exception { return json().optString(key, "").trim(); }

        /** The parts of a multipart/form-data body, by field name. */
        Map<String, Part> parts() {
            Map<String, Part> parts = new HashMap<>();
            Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(header("Content-Type"));
            if (!boundary.find()) throw new Fail(400, "请求格式不正确");
            byte[] marker = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, marker, 0);
            while (start >= 0) {
                int headersStart = start + marker.length + 2, next = indexOf(body, marker, headersStart);
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (next < 0 || headersEnd < 0) break;
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Part part = new Part();
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
                part.name = name.find() ? name.group(1) : "";
                part.filename = file.find() ? file.group(1) : null;
                part.type = type.find() ? type.group(1) : null;
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                parts.put(part.name, part);
                start = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] marker, int from) {
            outer:
            for (int i = from; i <= data.length - marker.length; i++) {
                for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
