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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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
        // Payments: orders and their completion with Google Play, quotas, refunds to pay again, the warehouse
        if (path.startsWith("/mpay/") || path.equals("/mobile_warehouse/v1.0/my/items")) {
            Object[] answer = payments(path, body);
            if (answer != null) {
                return answer;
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
            case "/mpay/v1.0/payment/complete/google": {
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
                JSONArray items = new JSONArray();
                for (JSONObject order : orders()) {
                    if (order.optInt("status") >= 2 && !order.optBoolean("is_refund")) {
                        items.put(order);
                    }
                }
                int size = body.optInt("page_size", 1);
                JSONArray page = new JSONArray();
                for (int i = (body.optInt("page_index", 1) - 1) * size; i >= 0 && i < items.length() && page.length() < size; i++) {
                    page.put(items.get(i));
                }
                return new Object[] {200, new JSONObject().put("items", page).put("total_count", items.length())};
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
}
