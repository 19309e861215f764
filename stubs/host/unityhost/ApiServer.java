// Stand-in for the game's platform API server and its configuration server (a game's server, not
// rebuilt): a small HTTP server on a loopback port that answers the paths the SDK's request builders send,
// from what was sent. It keeps JSON documents by path (the operator's data is put with ApiServer.put, the
// SDK's writes land there too), issues and checks the tokens of the Authorization header
// ("Session <id>" or "App <app id>:<signature>[:<value>]"), and answers errors in the server's form
// {"error": code, "text": message}. The Unity host runner starts it and names it ${api} and ${config}.
package unityhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static HttpServer server;
    /** JSON documents by path. */
    private static final Map<String, Object> store = new HashMap<>();
    /** Session ids the server has issued. */
    static final Set<String> sessions = new HashSet<>();
    /** The last request seen: method, path with query, Authorization header, body. */
    private static String[] lastRequest;

    /** Starts the server (once) and returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ApiServer::handle);
            server.createContext(UPLOAD, ApiServer::upload);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The operator's part: puts a JSON document at path. */
    public static synchronized void put(String path, String json) throws JSONException {
        store.put(path, json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json));
    }

    /** The last request seen: method, path with query, Authorization header, body. */
    public static synchronized String[] lastRequest() {
        return lastRequest;
    }

    /** The document at path, as JSON text; null when there is none. */
    public static synchronized String get(String path) {
        Object document = store.get(path);
        return document == null ? null : document.toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = read(exchange.getRequestBody());
        synchronized (ApiServer.class) {
            lastRequest = new String[] {method, exchange.getRequestURI().toString(), auth, body};
        }
        int status;
        Object answer;
        try {
            Object[] result = answer(method, path, query, auth, exchange.getRequestHeaders().getFirst("X-Console-Api-Key"),
                    body.isEmpty() ? new JSONObject() : new JSONObject(body));
            status = (Integer) result[0];
            answer = result[1];
        } catch (JSONException e) {
            status = 400;
            answer = error(400, "Malformed JSON: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {status, JSON answer} for a request. */
    static synchronized Object[] answer(String method, String path, Map<String, String> query, String auth, String consoleKey,
                                        JSONObject body) throws JSONException {
        if (path.equals("/console/v1.0/logs")) {
            if (consoleKey == null || consoleKey.isEmpty()) {
                return new Object[] {401, error(401, "No console api key")};
            }
            store.computeIfAbsent(path, k -> new JSONArray());
            ((JSONArray) store.get(path)).put(body);
            return new Object[] {200, new JSONObject()};
        }
        String refused = refusedToken(auth, path.startsWith("/MobileAppConfigSdk/") || path.startsWith("/guardian/"));
        if (refused != null) {
            return new Object[] {401, error(401, refused)};
        }
        if (path.equals("/MobileAppConfigSdk/app/key")) {
            if (!store.containsKey("/MobileAppConfigSdk/app/policy/" + query.get("app_id"))) {
                return new Object[] {404, error(404, "No configuration for app " + query.get("app_id"))};
            }
            String keyPath = "/MobileAppConfigSdk/app/key/" + query.get("app_id") + "/" + query.get("app_config_type");
            if (!store.containsKey(keyPath)) {
                store.put(keyPath, new JSONObject().put("policy_key", UUID.randomUUID().toString()));
            }
            return new Object[] {200, store.get(keyPath)};
        }
        if (path.equals("/MobileAppConfigSdk/app/policy")) {
            path = path + "/" + query.get("app_id");
        } else if (path.equals("/MobileAppConfigSdk/app/policy/maintenance")) {
            Object notice = store.get(path + "/" + body.optString("app_id") + "/" + body.optString("language_code"));
            return new Object[] {200, notice == null ? new JSONObject() : notice};
        }
        // User, profile images and backup authentication: "me" and "my" in a path stand for the session's user
        if (path.matches("/(users|profileimage|backupauth)/.*")) {
            path = mine(path, auth);
            Object[] user = answerUser(method, path, body);
            if (user != null) {
                return user;
            }
        }
        switch (method) {
            case "GET":
                return store.containsKey(path) ? new Object[] {200, store.get(path)} : new Object[] {404, error(404, "Not found: " + path)};
            case "DELETE":
                return store.remove(path) != null ? new Object[] {200, new JSONObject()} : new Object[] {404, error(404, "Not found: " + path)};
            default:
                store.put(path, body);
                return new Object[] {200, body};
        }
    }

    /** Why the Authorization header is refused; null when it is accepted. */
    private static String refusedToken(String auth, boolean appCall) {
        if (auth == null) {
            return "No Authorization";
        }
        if (auth.startsWith("App ")) {
            String[] app = auth.substring(4).split(":");
            return !appCall ? "An app token is not enough here" : app[0].isEmpty() || app[0].equals("null") ? "No app id" : null;
        }
        if (auth.startsWith("Session ")) {
            return sessions.contains(auth.substring(8)) ? null : "Session not valid";
        }
        return "Unknown Authorization";
    }

    static JSONObject error(int code, String text) {
        try {
            return new JSONObject().put("error", code).put("text", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Where a profile image upload token sends the image. */
    private static final String UPLOAD = "/profileimage/v1.0/upload/";
    private static int backupAuthSessions;

    /** The key of the documents of the user a "Session <id>" header speaks for. */
    private static String userOf(String auth) {
        return auth.substring(8);
    }

    /** The game account a "Session <id>" header speaks for. */
    private static String gameAccountOf(String auth) {
        return auth.substring(8);
    }

    /** path with ".../me/" as ".../users/<the session's user>/" and ".../my/x/y" as ".../x/y/<its game account>". */
    private static String mine(String path, String auth) {
        if (path.contains("/v1.0/me/")) {
            return path.replace("/v1.0/me/", "/v1.0/users/" + userOf(auth) + "/");
        }
        return path.contains("/v1.0/my/") ? path.replace("/v1.0/my/", "/v1.0/") + "/" + gameAccountOf(auth) : path;
    }

    /** {status, answer} of the user, profile image and backup authentication paths that the generic store does not answer; else null. */
    private static Object[] answerUser(String method, String path, JSONObject body) throws JSONException {
        String[] p = path.substring(1).split("/");
        if (p.length == 6 && p[0].equals("users") && p[4].equals("auth_providers") && method.equals("GET")) {
            Object links = store.getOrDefault("/users/v1.0/users/" + p[3] + "/auth_providers", new JSONArray());
            JSONArray found = new JSONArray();
            for (int i = 0; i < ((JSONArray) links).length(); i++) {
                JSONObject link = ((JSONArray) links).getJSONObject(i);
                if (p[5].equals("_all") || p[5].equals(link.optString("auth_provider_code"))) {
                    found.put(link);
                }
            }
            return new Object[] {200, new JSONObject().put("auth_providers", found)};
        }
        if (path.equals("/profileimage/v1.0/token")) {
            JSONObject policy = (JSONObject) store.getOrDefault("/profileimage/v1.0/policy", new JSONObject());
            String token = UUID.randomUUID().toString();
            JSONObject grant = new JSONObject().put("token", token)
                    .put("upload_url", "http://127.0.0.1:" + server.getAddress().getPort() + UPLOAD + token)
                    .put("file_size", policy.optString("file_size", "1048576"))
                    .put("file_extensions", policy.optString("file_extensions", "jpg,jpeg,png"));
            store.put(UPLOAD + token, grant);
            return new Object[] {200, grant};
        }
        if (p.length > 3 && p[2].equals("game_profile_images") && !method.equals("POST")) {
            Object image = method.equals("DELETE") ? store.remove(path) : store.get(path);
            return new Object[] {200, image == null || method.equals("DELETE") ? new JSONObject().put("image_type", "default") : image};
        }
        return p[0].equals("backupauth") && p.length > 5 ? answerBackupAuth(path, p, body) : null;
    }

    /**
     * Backup authentication of user p[3]: the kinds offered are the operator's (/backupauth/v1.0/auth_types);
     * a start answers a session, its finish registers the parameters sent, or checks them against the registered.
     */
    private static Object[] answerBackupAuth(String path, String[] p, JSONObject body) throws JSONException {
        String base = "/backupauth/v1.0/users/" + p[3] + "/";
        JSONObject offered = (JSONObject) store.getOrDefault("/backupauth/v1.0/auth_types", new JSONObject());
        String type = p[5];
        if (!String.valueOf(offered.optJSONArray("auth_types")).contains("\"" + type + "\"")) {
            return new Object[] {404, error(404, "Auth type not offered: " + type)};
        }
        JSONObject registered = (JSONObject) store.get(base + "registrations/" + type);
        if (p[4].equals("auth_types")) {
            return new Object[] {200, new JSONObject().put("auth_type", type).put("registered", registered != null)};
        }
        boolean registration = p[4].equals("registrations");
        if (!registration && registered == null) {
            return new Object[] {404, error(404, "Auth type not registered: " + type)};
        }
        if (p.length == 6) {
            String session = "ba-" + (++backupAuthSessions);
            store.put(base + "sessions/" + session, new JSONObject().put("step", p[4]).put("auth_type", type));
            return new Object[] {200, new JSONObject().put("session", session).put("auth_type", type)};
        }
        Object pending = store.remove(base + "sessions/" + p[6]);
        if (pending == null || !pending.toString().equals(new JSONObject().put("step", p[4]).put("auth_type", type).toString())) {
            return new Object[] {400, error(400, "No such backup auth session: " + p[6])};
        }
        if (registration) {
            store.put(path.substring(0, path.lastIndexOf('/')), body);
            return new Object[] {200, new JSONObject().put("auth_type", type).put("registered", true)};
        }
        if (!registered.toString().equals(body.toString())) {
            return new Object[] {401, error(401, "Backup authentication failed")};
        }
        return new Object[] {200, new JSONObject().put("auth_type", type).put("authenticated", true)};
    }

    /** A profile image upload: a multipart POST to the URL a token gave; keeps what the image is and answers its key. */
    private static void upload(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Object answer;
        int status = 200;
        synchronized (ApiServer.class) {
            try {
                JSONObject grant = (JSONObject) store.remove(exchange.getRequestURI().getRawPath());
                String[] image = part(body, contentType, "attachment");
                if (grant == null || image == null) {
                    status = grant == null ? 401 : 400;
                    answer = error(status, grant == null ? "Upload token not valid" : "No attachment");
                } else if (image[0].length() > Long.parseLong(grant.getString("file_size"))) {
                    status = 413;
                    answer = error(413, "Image over " + grant.getString("file_size") + " bytes");
                } else {
                    String key = UUID.randomUUID().toString();
                    answer = new JSONObject().put("image_key", key).put("size", image[0].length()).put("content_type", image[1]);
                    store.put("/profileimage/v1.0/images/" + key, answer);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {content, Content-Type} of the part named name of a multipart body (read as ISO-8859-1); null when there is none. */
    private static String[] part(String body, String contentType, String name) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher type = Pattern.compile("Content-Type: *(\\S+)").matcher(end < 0 ? "" : part.substring(0, end));
            if (end >= 0 && part.substring(0, end).contains("name=\"" + name + "\"")) {
                return new String[] {part.substring(end + 4, part.length() - 2), type.find() ? type.group(1) : null};
            }
        }
        return null;
    }
}
