// Stand-in for the game's platform API server and its configuration server (a game's server, not
// rebuilt): a small HTTP server on a loopback port that answers the paths the SDK's request builders send,
// from what was sent. It keeps JSON documents by path (the operator's data is put with ApiServer.put, the
// SDK's writes land there too; the user's storage, consumed coupons, daily dash boards and reports are kept
// for each user), issues and checks the tokens of the Authorization header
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static HttpServer server;
    /** JSON documents by path. */
    private static final Map<String, Object> store = new HashMap<>();
    /** What the server keeps for each user (storage, consumed coupons, daily dash boards, reports): documents by path, by user id. */
    private static final Map<String, Map<String, Object>> kept = new HashMap<>();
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
        exchange.getResponseHeaders().set("Content-Type", (answer instanceof String ? "text/html" : "application/json") + "; charset=utf-8");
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
        // Sign-in: authn, guest and guardian tokens, sessions, game accounts and transfer codes (their own token checks)
        Object[] signIn = answerSignIn(method, path, query, auth, body);
        if (signIn != null) {
            return signIn;
        }
        String refused = refusedToken(auth, path.startsWith("/MobileAppConfigSdk/") || path.startsWith("/guardian/") || path.startsWith("/maplog/"));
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
        // Payments: orders and their completion with Google Play, the ONE store and Samsung, quotas, refunds to pay again, the warehouse
        if (path.startsWith("/mpay/") || path.equals("/mobile_warehouse/v1.0/my/items")) {
            Object[] answer = payments(path, body);
            if (answer != null) {
                return answer;
            }
        }
        // User, profile images and backup authentication: "me" and "my" in a path stand for the session's user
        if (path.matches("/(users|profileimage|backupauth)/.*")) {
            path = mine(path, auth);
            Object[] user = answerUser(method, path, body);
            if (user != null) {
                return user;
            }
        }
        // Platform services: storage, reports, coupons, daily dash, campaigns, friends; the user's own part kept apart
        Map<String, Object> own = auth.startsWith("Session ") ? kept.computeIfAbsent(userOf(auth), u -> new HashMap<>()) : store;
        Object[] service = answerService(method, path, query, body, own);
        if (service != null) {
            return service;
        }
        // Push: device tokens. An update of the options, or a message to the device, needs the token registered.
        if (path.startsWith("/push/v1.0/devices/") && (method.equals("PUT") || method.equals("POST") && path.endsWith("/messages"))) {
            String device = path.replaceFirst("/messages$", "");
            if (!store.containsKey(device)) {
                return new Object[] {404, error(404, "No device token " + device.substring(device.lastIndexOf('/') + 1))};
            }
            if (method.equals("PUT")) {
                ((JSONObject) store.get(device)).put("options", body.opt("options"));
                return new Object[] {200, store.get(device)};
            }
            store.computeIfAbsent(path, k -> new JSONArray());
            ((JSONArray) store.get(path)).put(body);
            return new Object[] {200, body};
        }
        // Stores: the players' item market
        if (path.startsWith("/mobile_trade/v2.0/")) {
            Object[] answer = mobileStock(path, query, body);
            if (answer != null) {
                return answer;
            }
        }
        Map<String, Object> docs = path.startsWith("/storage/") ? own : store;
        switch (method) {
            case "GET":
                return docs.containsKey(path) ? new Object[] {200, docs.get(path)} : new Object[] {404, error(404, "Not found: " + path)};
            case "DELETE":
                return docs.remove(path) != null ? new Object[] {200, new JSONObject()} : new Object[] {404, error(404, "Not found: " + path)};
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

    /** The user a "Session <id>" header speaks for. */
    private static String userOf(String auth) throws JSONException {
        return sessionDocs.get(auth.substring(8)).getString("user_id");
    }

    /** The game account a "Session <id>" header speaks for. */
    private static String gameAccountOf(String auth) throws JSONException {
        return sessionDocs.get(auth.substring(8)).getString("game_account_id");
    }

    /** path with ".../me/" as ".../users/<the session's user>/" and ".../my/x/y" as ".../x/y/<its game account>". */
    private static String mine(String path, String auth) throws JSONException {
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
        if (p.length == 6 && p[0].equals("users") && p[4].equals("auth_providers") && method.equals("POST")) {
            String account = providerUser(p[5], body.optString("token"));
            if (account == null) {
                return new Object[] {401, error(401, "Token of " + p[5] + " not valid")};
            }
            JSONObject link = new JSONObject().put("auth_provider_code", p[5]).put("account", account);
            ((JSONArray) store.computeIfAbsent("/users/v1.0/users/" + p[3] + "/auth_providers", k -> new JSONArray())).put(link);
            return new Object[] {200, link};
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

    // Sign-in: what the server issued. Users, game accounts and tokens are made as they are first needed.
    /** The age under which a login waits for a guardian's consent. */
    static final int GUARDIAN_AGE = 14;
    /** One-shot authn tokens: token → {user_id, app_id}. */
    private static final Map<String, JSONObject> authnTokens = new HashMap<>();
    /** Guest accounts: guest token → user id. */
    private static final Map<String, String> guestTokens = new HashMap<>();
    /** The sessions' documents by session id (the ids are in sessions too). */
    private static final Map<String, JSONObject> sessionDocs = new HashMap<>();
    /** Login sessions by id: {user_id, auth_provider_code, token[, guardian_session, guardian_token]}. */
    private static final Map<String, JSONObject> loginSessions = new HashMap<>();
    /** Guardian sessions by id: {login_session_id, sends, tries[, email_token_id, code, verified_token]}. */
    private static final Map<String, JSONObject> guardianSessions = new HashMap<>();
    /** Game accounts: id → the user who owns it. */
    private static final Map<String, String> gameAccounts = new HashMap<>();
    /** Transfer codes: code → game account id. */
    private static final Map<String, String> transferCodes = new HashMap<>();
    /** Users a guardian agreed for. */
    private static final Set<String> consented = new HashSet<>();

    /** What the web login page does once the user signs in: an authn token for that user in the app. */
    public static synchronized String signIn(String userId, String appId) throws JSONException {
        String token = "authn-" + UUID.randomUUID();
        authnTokens.put(token, new JSONObject().put("user_id", userId).put("app_id", appId));
        return token;
    }

    /** Passwords of the users who signed in on the web login page. */
    private static final Map<String, String> passwords = new HashMap<>();

    /**
     * The web login page (HTML): its form asks for user and password; signed in (a new user is registered), it
     * sends the browser to redirect_uri with an authn token for the user in app_id.
     */
    private static String loginPage(Map<String, String> query) throws JSONException {
        String user = query.get("user");
        String note = "";
        if (user != null && !user.isEmpty() && query.getOrDefault("password", "").equals(passwords.computeIfAbsent(user, u -> query.getOrDefault("password", "")))) {
            String to = query.get("redirect_uri") + "?authn_token=" + signIn(user, query.get("app_id"));
            return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + to + "\"></head><body><a href=\"" + to + "\">Continue</a></body></html>";
        } else if (user != null) {
            note = "<p>Wrong user or password.</p>";
        }
        return "<html><body><h1>Log in</h1>" + note + "<form method=\"get\" action=\"/login\">"
                + "<input type=\"hidden\" name=\"app_id\" value=\"" + query.get("app_id") + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + query.get("redirect_uri") + "\">"
                + "<p>User <input name=\"user\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<p><button type=\"submit\">Log in</button></p></form></body></html>";
    }

    /** {status, answer} of a sign-in route; null for a path of another area. */
    private static Object[] answerSignIn(String method, String path, Map<String, String> query, String auth, JSONObject body)
            throws JSONException {
        if (path.equals("/login")) {
            return new Object[] {200, loginPage(query)};
        } else if (path.startsWith("/guardian/v1.0/sessions/")) {
            return answerGuardian(path, auth, body);
        }
        if (!path.startsWith("/sessions/v1.0/")) {
            return null;
        }
        String[] p = path.substring("/sessions/v1.0/".length()).split("/");
        String token = auth != null && auth.startsWith("Session ") ? auth.substring(8) : "";
        switch (p[0]) {
            case "guest_accounts": {
                String refused = refusedToken(auth, true);
                if (refused != null) {
                    return new Object[] {401, error(401, refused)};
                }
                String guestToken = "guest-" + UUID.randomUUID();
                String user = "guest-" + guestTokens.size() + "-" + UUID.randomUUID().toString().substring(0, 8);
                guestTokens.put(guestToken, user);
                return new Object[] {200, new JSONObject().put("guest_token", guestToken).put("user_id", user)};
            }
            case "sessions;token":
            case "login_sessions;token": {
                String provider = body.optString("auth_provider_code", "plaync");
                String user = provider.equals("guest") ? guestTokens.get(token) : providerUser(provider, token);
                if (user == null || !token.equals(body.optString("authn_token"))) {
                    return new Object[] {401, error(401, "Authn token not valid")};
                }
                boolean guardian = needsGuardian(user);
                if (p[0].equals("sessions;token")) {
                    return guardian ? new Object[] {403, error(403, "A guardian's consent is needed; log in")}
                            : new Object[] {200, newSession(user, provider)};
                }
                String id = "ls-" + UUID.randomUUID();
                JSONObject login = new JSONObject().put("user_id", user).put("auth_provider_code", provider).put("token", token);
                JSONObject answer = new JSONObject().put("login_session_id", id);
                if (guardian) {
                    String gs = "gs-" + UUID.randomUUID();
                    guardianSessions.put(gs, new JSONObject().put("login_session_id", id).put("sends", 0).put("tries", 0));
                    login.put("guardian_session", gs);
                    answer.put("guardian_session", gs).put("guardian_age", String.valueOf(GUARDIAN_AGE));
                }
                loginSessions.put(id, login);
                return new Object[] {200, answer};
            }
            case "sessions": {
                JSONObject login = loginSessions.get(body.optString("login_session_id"));
                if (login == null) {
                    return new Object[] {404, error(404, "No login session " + body.optString("login_session_id"))};
                }
                boolean byGuardian = token.equals(login.optString("guardian_token", null));
                if (!byGuardian && !token.equals(login.getString("token"))) {
                    return new Object[] {401, error(401, "Not the token of this login session")};
                }
                if (login.has("guardian_session") && !byGuardian) {
                    return new Object[] {403, error(403, "A guardian's consent is needed")};
                }
                loginSessions.remove(body.optString("login_session_id"));
                if (byGuardian) {
                    consented.add(login.getString("user_id"));
                }
                return new Object[] {200, newSession(login.getString("user_id"), login.getString("auth_provider_code"))};
            }
            default:
                break;
        }
        // The rest is asked for by a session the server issued.
        String refused = refusedToken(auth, false);
        if (refused != null) {
            return new Object[] {401, error(401, refused)};
        }
        JSONObject session = sessionDocs.get(token);
        String user = session.getString("user_id");
        switch (p[0]) {
            case "authn_token":
                return new Object[] {200, new JSONObject().put("authn_token", signIn(user, body.optString("app_id")))};
            case "users":
                for (JSONObject s : sessionDocs.values().toArray(new JSONObject[0])) {
                    if (s.getString("user_id").equals(user)) {
                        endSession(s.getString("session_id"));
                    }
                }
                return new Object[] {200, new JSONObject()};
            case "game_accounts": {
                if (p[1].equals("me")) {
                    String gameAccount = session.getString("game_account_id");
                    return new Object[] {200, new JSONObject().put("game_account_id", gameAccount)
                            .put("movable", guestTokens.containsValue(gameAccounts.get(gameAccount)))};
                }
                String owner = gameAccounts.get(p[1]);
                if (owner == null) {
                    return new Object[] {404, error(404, "No game account " + p[1])};
                }
                if (!owner.equals(guestTokens.get(body.optString("guest_token")))) {
                    return new Object[] {403, error(403, "Not a game account of this device's guest account")};
                }
                return new Object[] {200, moveGameAccount(p[1], session)};
            }
            case "transfer_codes": {
                if (p.length == 1) {
                    String code = String.format("%08d", new java.util.Random().nextInt(100000000));
                    transferCodes.put(code, session.getString("game_account_id"));
                    return new Object[] {200, new JSONObject().put("transfer_code", code).put("game_account_id", transferCodes.get(code))};
                }
                String gameAccount = transferCodes.get(p[1]);
                if (gameAccount == null) {
                    return new Object[] {404, error(404, "No transfer code " + p[1])};
                } else if (p.length == 2) {
                    return new Object[] {200, new JSONObject().put("transfer_code", p[1]).put("game_account_id", gameAccount)};
                }
                transferCodes.remove(p[1]);
                return new Object[] {200, moveGameAccount(gameAccount, session)};
            }
            default:
                break;
        }
        // /sessions/v1.0/{session id}: the session itself.
        if (!p[0].equals(token)) {
            return new Object[] {403, error(403, "Not this session")};
        }
        switch (method) {
            case "GET":
                return new Object[] {200, session};
            case "PUT":
                if (!user.equals(gameAccounts.get(body.optString("game_account_id")))) {
                    return new Object[] {403, error(403, "Not a game account of this user: " + body.optString("game_account_id"))};
                }
                session.put("game_account_id", body.getString("game_account_id"));
                return new Object[] {200, session};
            case "DELETE":
                endSession(token);
                return new Object[] {200, new JSONObject()};
            default:
                if (!session.getString("session_secret").equals(body.optString("session_secret"))) {
                    return new Object[] {401, error(401, "Session secret not valid")};
                }
                endSession(token);
                return new Object[] {200, newSession(user, session.getString("auth_provider_code"))};
        }
    }

    /** The guardian's steps of a login waiting for consent (app calls). */
    private static Object[] answerGuardian(String path, String auth, JSONObject body) throws JSONException {
        String refused = refusedToken(auth, true);
        if (refused != null) {
            return new Object[] {401, error(401, refused)};
        }
        String[] p = path.substring("/guardian/v1.0/sessions/".length()).split("/");
        JSONObject gs = guardianSessions.get(p[0]);
        if (gs == null) {
            return new Object[] {404, error(404, "No guardian session " + p[0])};
        }
        switch (p[p.length - 1]) {
            case "send":
                if (gs.getInt("sends") >= 5) {
                    return new Object[] {400, error(25908, "Too many e-mails sent")};
                }
                gs.put("sends", gs.getInt("sends") + 1).put("email_token_id", "et-" + UUID.randomUUID())
                        .put("code", String.format("%06d", new java.util.Random().nextInt(1000000))).put("tries", 0);
                // The e-mail to the guardian, where the operator reads it.
                store.put("/guardian/v1.0/mails/" + body.optString("guardian_email"), new JSONObject()
                        .put("locale", body.optString("locale")).put("code", gs.getString("code")));
                return new Object[] {200, new JSONObject().put("email_token_id", gs.getString("email_token_id"))};
            case "verify":
                if (!body.optString("email_token_id").equals(gs.optString("email_token_id"))) {
                    return new Object[] {400, error(400, "E-mail token not valid")};
                } else if (gs.getInt("tries") >= 5) {
                    return new Object[] {400, error(25909, "Too many wrong codes")};
                } else if (!body.optString("email_token_secret").equals(gs.getString("code"))) {
                    gs.put("tries", gs.getInt("tries") + 1);
                    return new Object[] {400, error(3303, "The code does not match")};
                }
                gs.put("verified_token", "vt-" + UUID.randomUUID());
                return new Object[] {200, new JSONObject().put("verified_guardian_email_token", gs.getString("verified_token"))};
            case "agree":
                if (!body.optString("verified_guardian_email_token").equals(gs.optString("verified_token", null))) {
                    return new Object[] {400, error(400, "Guardian e-mail not verified")};
                }
                return new Object[] {200, guardianToken(gs)};
            default: // meet_age_limit: the player says they are of age
                return new Object[] {200, guardianToken(gs)};
        }
    }

    private static JSONObject guardianToken(JSONObject gs) throws JSONException {
        String token = "gt-" + UUID.randomUUID();
        loginSessions.get(gs.getString("login_session_id")).put("guardian_token", token);
        return new JSONObject().put("guardian_token", token);
    }

    /** The user of a one-shot authn token, which is used up; null when the server did not issue it. */
    static String takeAuthnToken(String token) {
        JSONObject issued = authnTokens.remove(token);
        return issued == null ? null : issued.optString("user_id");
    }

    /** A user whose age (operator's data at /users/v1.0/users/{id}) is under GUARDIAN_AGE and no guardian agreed. */
    private static boolean needsGuardian(String user) {
        Object account = store.get("/users/v1.0/users/" + user);
        int age = account instanceof JSONObject ? ((JSONObject) account).optInt("age") : 0;
        return age > 0 && age < GUARDIAN_AGE && !consented.contains(user);
    }

    /** A new session of user, on the user's game account (made when the user has none). */
    private static JSONObject newSession(String user, String provider) throws JSONException {
        String gameAccount = null;
        for (Map.Entry<String, String> e : gameAccounts.entrySet()) {
            if (e.getValue().equals(user) && (gameAccount == null || e.getKey().compareTo(gameAccount) < 0)) {
                gameAccount = e.getKey();
            }
        }
        if (gameAccount == null) {
            gameAccount = "ga-" + UUID.randomUUID().toString().substring(0, 8);
            gameAccounts.put(gameAccount, user);
        }
        String id = "s-" + UUID.randomUUID();
        JSONObject session = new JSONObject().put("session_id", id).put("session_secret", UUID.randomUUID().toString())
                .put("user_id", user).put("game_account_id", gameAccount).put("auth_provider_code", provider);
        sessions.add(id);
        sessionDocs.put(id, session);
        return session;
    }

    private static JSONObject moveGameAccount(String gameAccount, JSONObject session) throws JSONException {
        gameAccounts.put(gameAccount, session.getString("user_id"));
        return session.put("game_account_id", gameAccount);
    }

    private static void endSession(String id) {
        sessions.remove(id);
        sessionDocs.remove(id);
    }

    private static final String ORDERS = "/mpay/v1.0/payment/";

    /**
     * The payment server's part. Goods are the operator's (put at /mpay/v1.0/goods/KEY: goods_name, payment_amount,
     * currency_code, and a purchase limit when there is one). An order is kept at /mpay/v1.0/payment/ID: created
     * with status 1, paid (2) when the store's purchase of it is completed; the operator marks one refunded
     * (is_refund) by putting it, and it is to be paid again until an order with it as parent is paid.
     */
    private static Object[] payments(String path, JSONObject body) throws JSONException {
        JSONObject purchase = new JSONObject(body.optString("purchase_data", "{}"));
        switch (path) {
            case "/mpay/v1.0/payment":
            case "/mpay/v1.0/google/promocode/complete": {
                // An order of goods; a promotion code's purchase is paid already, with no order made before.
                boolean promo = path.endsWith("complete");
                String key = promo ? purchase.optString("productId") : body.optString("goods_key");
                Object goods = store.get("/mpay/v1.0/goods/" + key);
                if (!(goods instanceof JSONObject)) {
                    return new Object[] {404, error(404, "No goods " + key)};
                }
                JSONObject order = new JSONObject(body.toString()).put("goods_key", key)
                        .put("payment_id", String.format("pay-%04d", orders().size() + 1)).put("status", promo ? 2 : 1)
                        .put("is_promo", promo).put("payment_key", promo ? purchase.optString("purchaseToken") : null);
                for (String field : new String[] {"goods_name", "payment_amount", "currency_code"}) {
                    order.put(field, ((JSONObject) goods).opt(field));
                }
                order.remove("purchase_data");
                order.remove("signature");
                store.put(ORDERS + order.getString("payment_id"), order);
                return new Object[] {200, order};
            }
            case "/mpay/v1.0/payment/complete/google":
            case "/mpay/v1.0/payment/complete/onestore/v5":
            case "/mpay/v1.0/payment/complete/samsung": {
                Object order = store.get(ORDERS + body.optString("payment_id"));
                if (!(order instanceof JSONObject)) {
                    return new Object[] {404, error(404, "No order " + body.optString("payment_id"))};
                }
                String payload = purchase.optString("developerPayload");
                if (!purchase.optString("productId").equals(((JSONObject) order).optString("goods_key"))
                        || !body.optString("payment_id").equals(payload.isEmpty() ? "" : new JSONObject(payload).optString("pid"))) {
                    return new Object[] {400, error(400, "The purchase is not of order " + body.optString("payment_id"))};
                }
                if (((JSONObject) order).optInt("status") < 2) {
                    ((JSONObject) order).put("status", 2).put("payment_key", purchase.optString("orderId"));
                }
                return new Object[] {200, order};
            }
            case "/mpay/v1.0/payments/quota": {
                JSONArray keys = body.optJSONArray("pg_goods_keys");
                JSONArray quotas = new JSONArray();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    Object goods = store.get("/mpay/v1.0/goods/" + keys.getString(i));
                    int limit = goods instanceof JSONObject ? ((JSONObject) goods).optInt("limit", -1) : 0;
                    int bought = 0;
                    for (JSONObject order : orders()) {
                        bought += order.optString("goods_key").equals(keys.getString(i)) && order.optInt("status") >= 2 ? 1 : 0;
                    }
                    quotas.put(new JSONObject().put("pg_goods_key", keys.getString(i)).put("quota", limit < 0 ? -1 : Math.max(0, limit - bought)));
                }
                return new Object[] {200, new JSONObject().put("quotas", quotas)};
            }
            case "/mpay/v1.0/payments/rebilling":
            case "/mpay/v1.0/payments/rebilling/count": {
                JSONArray refunds = new JSONArray();
                for (JSONObject order : orders()) {
                    boolean repaid = false;
                    for (JSONObject child : orders()) {
                        repaid |= order.getString("payment_id").equals(child.optString("parent_payment_id")) && child.optInt("status") >= 2;
                    }
                    if (order.optBoolean("is_refund") && !repaid) {
                        refunds.put(order);
                    }
                }
                return new Object[] {200, path.endsWith("count") ? new JSONObject().put("count", refunds.length())
                        : new JSONObject().put("payments", refunds)};
            }
            case "/mobile_warehouse/v1.0/my/items": {
                // The user's paid goods, a page of them.
                List<JSONObject> items = new ArrayList<>();
                for (JSONObject order : orders()) {
                    if (order.optInt("status") >= 2 && !order.optBoolean("is_refund")) {
                        items.add(order);
                    }
                }
                return page(items, body);
            }
            default:
                return null;
        }
    }

    /** The orders kept, by payment id. */
    private static List<JSONObject> orders() {
        List<JSONObject> orders = new ArrayList<>();
        for (Map.Entry<String, Object> e : new TreeMap<>(store).entrySet()) {
            if (e.getKey().startsWith(ORDERS) && e.getValue() instanceof JSONObject && ((JSONObject) e.getValue()).has("payment_id")) {
                orders.add((JSONObject) e.getValue());
            }
        }
        return orders;
    }

    /**
     * Platform services, from what was stored or sent; null for a request the generic store answers (an
     * object's GET and DELETE, the good-review prompt, the geolocation, device factors, one campaign).
     * Storage keeps each object as {bucket_name, object_name, value}; an add of an existing object and an
     * update of a missing one are refused. The operator puts coupons at /coupon/v1.0/coupons/KEY, daily dash
     * policies at /mobile_daily_dash/v1.0/policies/ID, campaigns at /campaign/v1.0/campaigns/PLACEMENT and
     * the friend list (an array) at /friends/v1.0/me/plaync_friends. Pages count from 0. The user's storage,
     * consumed coupons, boards and reports are in own.
     */
    private static Object[] answerService(String method, String path, Map<String, String> query, JSONObject body, Map<String, Object> own)
            throws JSONException {
        String[] part = path.split("/");
        String buckets = "/storage/v1.0/buckets/";
        if (path.startsWith(buckets) && part.length == 7 && (method.equals("POST") || method.equals("PUT"))) {
            if (method.equals("POST") == own.containsKey(path)) {
                return method.equals("POST") ? new Object[] {409, error(409, "Object exists: " + path)} : new Object[] {404, error(404, "Not found: " + path)};
            }
            own.put(path, new JSONObject().put("bucket_name", part[4]).put("object_name", part[6]).put("value", body.opt("value")));
            return new Object[] {200, own.get(path)};
        }
        if (path.equals("/storage/v1.0/objects/multiple")) {
            JSONArray names = body.optJSONArray("objects");
            JSONArray found = new JSONArray();
            for (int i = 0; names != null && i < names.length(); i++) {
                Object object = own.get(buckets + names.getJSONObject(i).optString("bucket_name") + "/objects/" + names.getJSONObject(i).optString("object_name"));
                if (object != null) {
                    found.put(object);
                }
            }
            return new Object[] {200, new JSONObject().put("objects", found)};
        }
        if (path.startsWith("/storage/v1.0/buckets") && method.equals("GET") && part.length <= 6) {
            java.util.TreeMap<String, Integer> counts = new java.util.TreeMap<>();
            java.util.List<Object> objects = new java.util.ArrayList<>();
            for (Map.Entry<String, Object> entry : new java.util.TreeMap<>(own).entrySet()) {
                String[] key = entry.getKey().split("/");
                if (entry.getKey().startsWith(buckets) && key.length == 7 && (part.length < 5 || key[4].equals(part[4]))) {
                    counts.merge(key[4], 1, Integer::sum);
                    objects.add(entry.getValue());
                }
            }
            if (part.length == 5) {
                return counts.isEmpty() ? new Object[] {404, error(404, "No bucket " + part[4])}
                        : new Object[] {200, new JSONObject().put("bucket_name", part[4]).put("object_count", counts.get(part[4]))};
            }
            java.util.List<Object> list = objects;
            if (part.length == 4) {
                list = new java.util.ArrayList<>();
                for (Map.Entry<String, Integer> bucket : counts.entrySet()) {
                    list.add(new JSONObject().put("bucket_name", bucket.getKey()).put("object_count", bucket.getValue()));
                }
            }
            return page(part.length == 4 ? "buckets" : "objects", list, query, "offset", "count", false);
        }
        String reports = "/reports/v1.0/session/reports";
        if (path.startsWith(reports)) {
            boolean post = path.equals(reports);
            JSONObject report = post ? body : new JSONObject();
            if (!post) {
                for (String key : new String[] {"category_type", "reporter_info", "abuser_info"}) {
                    report.put(key, key.endsWith("_info") ? new JSONObject(query.getOrDefault(key, "{}")) : query.get(key));
                }
            }
            String id = report.optString("category_type") + report.optJSONObject("reporter_info") + report.optJSONObject("abuser_info");
            own.putIfAbsent(reports, new JSONArray());
            JSONArray made = (JSONArray) own.get(reports);
            boolean restricted = false;
            for (int i = 0; i < made.length(); i++) {
                JSONObject old = made.getJSONObject(i);
                restricted |= id.equals(old.optString("category_type") + old.optJSONObject("reporter_info") + old.optJSONObject("abuser_info"));
            }
            if (!post) {
                return new Object[] {200, new JSONObject().put("restricted", restricted)};
            }
            if (restricted) {
                return new Object[] {409, error(409, "Already reported")};
            }
            made.put(body.put("report_id", made.length() + 1));
            return new Object[] {200, body};
        }
        String consumed = "/coupon/v1.0/me/coupons";
        if (path.startsWith(consumed + "/") && method.equals("POST")) {
            String key = URLDecoder.decode(part[5], StandardCharsets.UTF_8);
            Object coupon = store.get("/coupon/v1.0/coupons/" + key);
            own.putIfAbsent(consumed, new JSONArray());
            JSONArray done = (JSONArray) own.get(consumed);
            for (int i = 0; i < done.length(); i++) {
                if (key.equals(done.getJSONObject(i).optString("coupon_key"))) {
                    return new Object[] {409, error(409, "Coupon already consumed: " + key)};
                }
            }
            if (coupon == null) {
                return new Object[] {404, error(404, "No such coupon: " + key)};
            }
            JSONObject record = new JSONObject(coupon.toString()).put("coupon_key", key);
            for (java.util.Iterator<String> names = body.keys(); names.hasNext(); ) {
                String name = names.next();
                record.put(name, body.get(name));
            }
            done.put(record);
            return new Object[] {200, record};
        }
        if ((path.equals(consumed) || path.equals("/friends/v1.0/me/plaync_friends")) && method.equals("GET")) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            Map<String, Object> docs = path.equals(consumed) ? own : store;
            JSONArray stored = docs.get(path) instanceof JSONArray ? (JSONArray) docs.get(path) : new JSONArray();
            for (int i = 0; i < stored.length(); i++) {
                list.add(stored.get(i));
            }
            return page(path.equals(consumed) ? "coupons" : "friends", list, query, "page_index", "page_size", true);
        }
        if (path.startsWith("/mobile_daily_dash/v1.0/")) {
            return answerDailyDash(path, body, own);
        }
        if (path.equals("/campaign/v1.0/campaigns/list")) {
            JSONArray placements = body.optJSONArray("placements");
            JSONArray campaigns = new JSONArray();
            for (int i = 0; placements != null && i < placements.length(); i++) {
                Object campaign = store.get("/campaign/v1.0/campaigns/" + placements.getString(i));
                if (campaign != null) {
                    campaigns.put(new JSONObject(campaign.toString()).put("placement", placements.getString(i)));
                }
            }
            return new Object[] {200, new JSONObject().put("campaigns", campaigns)};
        }
        return null;
    }

    /**
     * A page of list under name, with the total count; with pages, the index counts pages of size items, else items.
     */
    private static Object[] page(String name, java.util.List<Object> list, Map<String, String> query, String index, String size, boolean pages)
            throws JSONException {
        int count = Integer.parseInt(query.getOrDefault(size, "10"));
        int from = Integer.parseInt(query.getOrDefault(index, "0")) * (pages ? count : 1);
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + count); i++) {
            page.put(list.get(i));
        }
        return new Object[] {200, new JSONObject().put("total_count", list.size()).put(name, page)};
    }

    /**
     * Daily dash: the policies put by the operator, the user's boards (the first look of a day stamps
     * them) and the rewards of stamped days, each taken once.
     */
    private static Object[] answerDailyDash(String path, JSONObject body, Map<String, Object> own) throws JSONException {
        String policies = "/mobile_daily_dash/v1.0/policies/";
        String boards = "/mobile_daily_dash/v1.0/me/boards";
        if (path.endsWith("/rewards")) {
            JSONArray targets = body.optJSONArray("target_rewards");
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; targets != null && i < targets.length(); i++) {
                    JSONObject target = targets.getJSONObject(i);
                    JSONObject board = (JSONObject) own.get(boards + "/" + target.optInt("daily_dash_id"));
                    int day = target.optInt("day");
                    if (board == null || day < 1 || day > board.getInt("stamp_count")) {
                        return new Object[] {400, error(400, "Day not stamped: " + target)};
                    }
                    if (has(board.getJSONArray("taken_days"), String.valueOf(day))) {
                        return new Object[] {409, error(409, "Reward already taken: " + target)};
                    }
                    if (pass == 1) {
                        board.getJSONArray("taken_days").put(day);
                    }
                }
            }
            return new Object[] {200, new JSONObject().put("rewards", targets)};
        }
        JSONArray ids = body.optJSONArray("daily_dash_ids");
        JSONArray found = new JSONArray();
        for (Map.Entry<String, Object> entry : new java.util.TreeMap<>(store).entrySet()) {
            String id = entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1);
            if (!entry.getKey().startsWith(policies) || !(ids == null || ids.length() == 0 || has(ids, id))) {
                continue;
            }
            if (path.endsWith("/policies/list")) {
                found.put(entry.getValue());
                continue;
            }
            String today = java.time.LocalDate.now().toString();
            JSONObject board = (JSONObject) own.computeIfAbsent(boards + "/" + id, k -> new JSONObject());
            if (!today.equals(board.optString("last_stamp"))) {
                board.put("daily_dash_id", Integer.parseInt(id)).put("stamp_count", board.optInt("stamp_count") + 1).put("last_stamp", today);
                board.put("taken_days", board.optJSONArray("taken_days") == null ? new JSONArray() : board.getJSONArray("taken_days"));
            }
            found.put(board);
        }
        return new Object[] {200, new JSONObject().put(path.endsWith("/policies/list") ? "policies" : "boards", found)};
    }

    private static boolean has(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static {
        // The stores' consoles list the goods the operator registered here.
        com.android.vending.billing.util.IabHelper.console = com.appstore.iap.StoreBilling.console = id -> {
            synchronized (ApiServer.class) {
                Object goods = store.get("/mpay/v1.0/goods/" + id);
                return goods instanceof JSONObject ? (JSONObject) goods : null;
            }
        };
    }

    private static final String TRADES = "/mobile_trade/v2.0/trades/";

    /**
     * The players' item market. The game's server puts each trade at /mobile_trade/v2.0/trades/ID: seller_pk, the
     * server_grp_id and server_id, the item's fields (item_id, item_lv, item_grd, ...), price, and once it is sold
     * buyer_pk and delivered; and a policy per server group at /mobile_trade/v2.0/policies/GROUP (sale_limit: how many
     * items a seller may have on sale at once; price_max). Lists match the request's parameters: a trade's own field
     * by value (one of a list), FIELD_min and FIELD_max as bounds; pk is the seller's or the buyer's.
     */
    private static Object[] mobileStock(String path, Map<String, String> query, JSONObject body) throws JSONException {
        JSONObject params = new JSONObject(query);
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            params.put(key, body.get(key));
        }
        switch (path) {
            case "/mobile_trade/v2.0/policies": {
                Object policy = store.get(path + "/" + params.optString("server_grp_id"));
                return policy == null ? new Object[] {404, error(404, "No policy for server group " + params.optString("server_grp_id"))}
                        : new Object[] {200, policy};
            }
            case "/mobile_trade/v2.0/me/sales/limit": {
                Object policy = store.get("/mobile_trade/v2.0/policies/" + params.optString("seller_server_grp"));
                if (!(policy instanceof JSONObject)) {
                    return new Object[] {404, error(404, "No policy for server group " + params.optString("seller_server_grp"))};
                }
                int selling = trades(new JSONObject().put("pk", params.optString("seller_pk")), "seller_pk", false).size();
                int limit = ((JSONObject) policy).optInt("sale_limit", Integer.MAX_VALUE);
                boolean available = selling < limit && params.optLong("pay_price") <= ((JSONObject) policy).optLong("price_max", Long.MAX_VALUE);
                return new Object[] {200, new JSONObject().put("available", available).put("selling_count", selling).put("sale_limit", limit)};
            }
            case "/mobile_trade/v2.0/me/sales":
                return page(trades(params, "seller_pk", false), params);
            case "/mobile_trade/v2.0/me/purchases":
                return page(trades(params, "buyer_pk", true), params);
            case "/mobile_trade/v2.0/me/purchases/undelivered": {
                List<JSONObject> undelivered = new ArrayList<>();
                for (JSONObject trade : trades(params, "buyer_pk", true)) {
                    if (!trade.optBoolean("delivered")) {
                        undelivered.add(trade);
                    }
                }
                return page(undelivered, params);
            }
            case "/mobile_trade/v2.0/sales/chart": {
                List<JSONObject> sold = trades(params, null, true);
                long total = 0, min = Long.MAX_VALUE, max = 0;
                for (JSONObject trade : sold) {
                    total += trade.optLong("price");
                    min = Math.min(min, trade.optLong("price"));
                    max = Math.max(max, trade.optLong("price"));
                }
                return new Object[] {200, new JSONObject().put("count", sold.size()).put("total_price", total)
                        .put("average_price", sold.isEmpty() ? 0 : total / sold.size()).put("min_price", sold.isEmpty() ? 0 : min).put("max_price", max)};
            }
            default:
                return null;
        }
    }

    /** The trades, sold or on sale, of the character pk as role (any, without a role) that match params. */
    private static List<JSONObject> trades(JSONObject params, String role, boolean sold) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<String, Object> e : new TreeMap<>(store).entrySet()) {
            if (!e.getKey().startsWith(TRADES)) {
                continue;
            }
            JSONObject trade = (JSONObject) e.getValue();
            boolean match = trade.has("buyer_pk") == sold && (role == null || trade.optString(role).equals(params.optString("pk")));
            for (java.util.Iterator<String> keys = params.keys(); match && keys.hasNext(); ) {
                String key = keys.next();
                String value = params.optString(key);
                String field = key.replaceAll("_(min|max)$", "");
                if (trade.has(field)) {
                    match = key.endsWith("_min") ? trade.optDouble(field) >= Double.parseDouble(value)
                            : key.endsWith("_max") ? trade.optDouble(field) <= Double.parseDouble(value)
                            : value.startsWith("[") ? has(new JSONArray(value), trade.optString(field)) : value.equals(trade.optString(field));
                }
            }
            if (match) {
                found.add(trade);
            }
        }
        return found;
    }

    /** {"items": the page of items params ask for, "total_count"}. */
    private static Object[] page(List<JSONObject> items, JSONObject params) throws JSONException {
        int size = Math.max(1, params.optInt("page_size", 1));
        int from = Math.max(0, (params.optInt("page_index", 1) - 1) * size);
        return new Object[] {200, new JSONObject().put("items", new JSONArray(items.subList(Math.min(from, items.size()), Math.min(from + size, items.size()))))
                .put("total_count", items.size())};
    }

    // Facebook, Google, Twitter and LINE: the platform's user of the account that the provider says the token was given for;
    // else (and for other codes) the user of an authn token this server issued, null for none.
    static String providerUser(String provider, String token) {
        String id;
        switch (provider) {
            case "facebook":
                id = com.facebook.TestAccount.userIdOf(token);
                break;
            case "google":
                id = com.google.android.gms.auth.api.signin.GoogleSignIn.userIdOf(token);
                break;
            case "twitter":
                id = com.twitter.sdk.android.core.TwitterCore.userIdOf(token);
                break;
            case "line":
                id = com.linecorp.linesdk.LineLogin.userIdOf(token);
                break;
            default:
                id = null;
        }
        return id == null ? takeAuthnToken(token) : provider + "-" + id;
    }
}
