/*
 * Uploads files as a multipart/form-data POST on one shared background thread and reports the
 * outcome on the main thread. executeMultiPartRequest parses the URL on the caller's thread, then
 * queues a task that opens the connection, has send write each file part and the closing boundary,
 * reads the status and body with read, and posts the result back through a main-looper Handler.
 * Every call shares the one executor, so uploads run one after another in the order they were
 * queued.
 */
package com.sybenex.android.mop.apigate;

import android.os.Handler;
import android.os.Looper;

import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A multipart/form-data POST (a file upload), sent off the main thread; the handler hears the answer on
 * the main thread.
 */
public class MultiPartClient {
    private static final String TAG = MultiPartClient.class.getSimpleName();
    private static final String CRLF = "\r\n";
    /**
     * A single worker means a slow upload delays every later one, whoever queued it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface IResponseHandler {
        /** A 2xx answer and its body. */
        void onSuccess(int statusCode, String body);

        /** Any other answer (statusCode and body), or no answer at all (statusCode 0, the exception). */
        void onFailure(int statusCode, String body, Exception e);
    }

    private MultiPartClient() {
    }

    /**
     * Posts fields as text parts and each file as a part named by its key; headers are added to the
     * request. Throws when url is not a URL.
     */
    public static void executeMultiPartRequest(String url, final Map<String, String> headers, final Map<String, String> fields,
                                               final Map<String, File> files, final IResponseHandler handler) throws Exception {
        // Parsing here makes a malformed url throw to the caller instead of failing inside the
        // queued task.
        final URL target = new URL(url);
        // Bound to the main looper, so the handler's callbacks run on the main thread whichever
        // thread calls this method.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Stays 0 when no response code was read, which onFailure reports as no answer at
                // all.
                int status = 0;
                String body = null;
                Exception failure = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                    try {
                        send(connection, files);
                        status = connection.getResponseCode();
                        // From 400 up, HttpURLConnection gives the body through getErrorStream,
                        // and getInputStream would throw; a 404 page, for example, lands in body
                        // with status 404.
                        body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    } finally {
                        // Runs even when sending or reading throws, so the connection is released
                        // on every path.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    failure = e;
                }
                LogUtils.d(TAG, "POST %s -> %d %s", target, status, failure != null ? failure : body);
                // Final copies, because the inner Runnable can only capture effectively final
                // locals.
                final int statusCode = status;
                final String text = body;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a 2xx with no exception counts as success: 204 / 100 is 2, so
                        // onSuccess; 302 / 100 is 3, so onFailure with that body.
                        if (error == null && statusCode / 100 == 2) {
                            handler.onSuccess(statusCode, text);
                        } else {
                            handler.onFailure(statusCode, text, error);
                        }
                    }
                });
            }
        });
    }

    private static void send(HttpURLConnection connection, Map<String, File> files) throws IOException {
        // A random UUID as the boundary is unlikely to appear inside the uploaded bytes.
        String boundary = UUID.randomUUID().toString();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            if (files != null) {
                for (Map.Entry<String, File> file : files.entrySet()) {
                    String name = file.getValue().getName();
                    String type = Utils.getMimeType(name);
                    // Each part is the boundary line, headers naming the field by the map key and
                    // the file by its name, the type guessed from the extension or
                    // application/octet-stream, a blank line, then the raw bytes.
                    write(out, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + name + "\"" + CRLF
                            + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF);
                    try (InputStream in = new FileInputStream(file.getValue())) {
                        copy(in, out);
                    }
                    write(out, CRLF);
                }
            }
            // The closing boundary ends with two dashes; it is written even when there are no
            // files, giving an empty multipart body.
            write(out, "--" + boundary + "--" + CRLF);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String read(InputStream in) {
        if (in == null) {
            return "";
        }
        // \A matches only the start of input, so one next() returns the whole stream; an empty
        // stream makes hasNext false and gives "".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }
}
