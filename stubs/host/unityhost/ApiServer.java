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

    // Google, Twitter and LINE: the platform's user of the account that the provider says the token was given for;
    // else (and for other codes) the user of an authn token this server issued, null for none.
    static String providerUser(String provider, String token) {
        String id;
        switch (provider) {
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
