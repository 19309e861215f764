/*
 * Queues API log records as JSON POSTs to the console server's logs path on a single background
 * thread, so they go out one after another in the order send was called. initialize stores the
 * key, tag and host, and activate turns sending on only once a key is set. While inactive, send
 * drops records. The settings are read under the lock when send is called, so a record already
 * queued keeps the values it was queued with. Failures and non-2xx answers are only logged.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends the API log records to the console server while the console is active, one at a time in the
 * order they come.
 */
public class ConsoleManager {
    private static final String TAG = ConsoleManager.class.getSimpleName();
    private static final String LOGS_PATH = "/console/v1.0/logs";

    private static final ConsoleManager mInstance = new ConsoleManager();

    /**
     * One thread keeps the posts in call order and keeps network I/O off the caller's thread.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private String mApiKey;
    private String mTag;
    private String mServerHost;
    private boolean mActivated = false;

    public static ConsoleManager get() {
        return mInstance;
    }

    synchronized void initialize(String apiKey, String tag, String serverHost) {
        mApiKey = apiKey;
        mTag = tag;
        mServerHost = serverHost;
    }

    /**
     * False when the console has not been initialized.
     */
    synchronized boolean activate() {
        // Calling activate before initialize, or after initialize with a null key, leaves the
        // console inactive.
        mActivated = mApiKey != null;
        return mActivated;
    }

    synchronized void deactivate() {
        mActivated = false;
    }

    public synchronized boolean getActivationStatus() {
        return mActivated;
    }

    public void send(final JSONObject body) {
        final String url;
        final String apiKey;
        final String tag;
        // Copying the settings under the lock gives the posting thread one consistent set, even if
        // initialize or deactivate runs meanwhile.
        synchronized (this) {
            if (!mActivated) {
                return;
            }
            // With no host given, the environment's API URL is used; a host H gives H +
            // "/console/v1.0/logs".
            url = (mServerHost != null ? mServerHost : NcEnvironment.get().getApiUrl()) + LOGS_PATH;
            apiKey = mApiKey;
            tag = mTag;
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                post(url, apiKey, tag, body);
            }
        });
    }

    private static void post(String url, String apiKey, String tag, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-Console-Api-Key", apiKey);
            if (tag != null) {
                connection.setRequestProperty("X-Console-Tag", tag);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Integer division groups status codes: 200 to 299 give 2, while 404 gives 4 and is
            // logged as a warning rather than thrown.
            if (connection.getResponseCode() / 100 != 2) {
                LogUtils.w(TAG, "send : %d from %s", connection.getResponseCode(), url);
            }
        } catch (Exception e) {
            // Every exception is caught here, so one failed post does not stop the sender thread
            // from serving later records.
            LogUtils.e(TAG, "send", e);
        } finally {
            // The connection is released whether the post succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
