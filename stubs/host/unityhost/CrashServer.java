// Stand-in for the crash reporter's server (NCCR): HTTPS on a loopback port, with the certificate that the
// build makes (app/pom.xml, keytool) and that the JVM of the start and the tests trusts. It answers the
// properties GET with its own properties and keeps each report POSTed (gzip JSON) by endpoint; a body that
// is not gzip JSON is a bad report (400). The Unity host runner starts it and names its address ${crash}.
package unityhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CrashServer {
    static final Pattern PROPERTIES = Pattern.compile("/cr/v1\\.0/[^/]+:1/properties");
    static final Pattern REPORT = Pattern.compile("/cr/v1\\.0/(run-info|crash|crash-sync|net-log)/");

    /** The sampling rate its properties give (100: every report in full). */
    public volatile int samplingRate = 100;
    final Map<String, BlockingQueue<JSONObject>> reports = new ConcurrentHashMap<>();
    final HttpsServer server;
    final boolean print;

    /** Starts it; with print, each request is printed with the server's answer. */
    public CrashServer(boolean print) throws Exception {
        this.print = print;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The reports received at an endpoint ("run-info", "crash", "net-log"), oldest first. */
    public BlockingQueue<JSONObject> reports(String endpoint) {
        return reports.computeIfAbsent(endpoint, e -> new LinkedBlockingQueue<>());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher report = REPORT.matcher(path);
        int status = 404;
        String answer = "";
        String shown = "";
        try {
            if (method.equals("GET") && PROPERTIES.matcher(path).matches()) {
                status = 200;
                answer = new JSONObject().put("samplingRate", samplingRate).put("isLive", false)
                        .put("enableNetLog", false).toString();
            } else if (method.equals("POST") && report.matches()) {
                status = 400;
                JSONObject json = new JSONObject(new String(readAll(new GZIPInputStream(exchange.getRequestBody())),
                        StandardCharsets.UTF_8));
                reports(report.group(1)).add(json);
                status = 200;
                answer = new JSONObject().put("crashId", UUID.randomUUID().toString()).toString();
                shown = json.has("crash") ? "crash " + json.get("crash") : json.toString();
            }
        } catch (IOException | JSONException e) {
            answer = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
        }
        if (print) {
            System.out.println("  crash server: " + method + " " + path + " -> " + status + " " + answer + " "
                    + (shown.length() > 600 ? shown.substring(0, 600) + "..." : shown));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
