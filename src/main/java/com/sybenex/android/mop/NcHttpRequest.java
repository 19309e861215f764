/*
 * Sends one JSON request and turns the reply into an HttpResponse holding either data or an error
 * object. execute hands the work to a shared thread pool. There, send builds the URL, connect
 * opens and writes the request, and read and toResponse parse the reply; failed attempts repeat up
 * to mRetry extra times. The result is posted to the main looper and passed to the listener's
 * onError or onResponse. When the API log is active, one start and one end entry bracket all
 * attempts.
 */
package com.sybenex.android.mop;

import android.os.Handler;
import android.os.Looper;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request to the platform API (or to the host set with setHost). It runs off the main thread and
 * answers its listener on the main thread. The option code some builders pass is the API's own and
 * changes nothing in how this client sends.
 */
public class NcHttpRequest extends BaseHttpRequest {
    private static final String TAG = NcHttpRequest.class.getSimpleName();
    private static final String LOG_GROUP = "apigate";
    /**
     * mMethod is used directly as an index into this array, so the Method values must line up with
     * this order.
     */
    private static final String[] METHOD_NAMES = {"GET", "POST", "PUT", "DELETE"};
    /**
     * A cached pool makes threads as needed and reuses idle ones, so requests running at once do
     * not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * A path holding one %s, filled with the token's value when the request is sent.
     */
    public static class UrlFormatWithSession {
        private final String mFormat;

        public UrlFormatWithSession(String format) {
            mFormat = format;
        }

        public String format(String sessionId) {
            // Example: format "/s/%s" with "abc" gives "/s/abc". A null session is written into
            // the path as "null".
            return String.format(mFormat, sessionId);
        }
    }

    private final int mMethod;
    private final String mPath;
    private final UrlFormatWithSession mUrlFormat;
    private final JSONObject mBody;
    private final NcAccessToken mToken;
    private final ResponseType mResponseType;
    private final int mTimeoutMs;
    private final Listener mListener;
    private String mHost;
    /**
     * This counts extra attempts after the first: 0 means one attempt, 2 means at most three.
     */
    private int mRetry = 0;

    public NcHttpRequest(int method, String path, JSONObject body, NcAccessToken token, Listener listener) {
        this(method, path, body, token, null, null, NcEnvironment.get().getApiGateTimeout(), listener);
    }

    public NcHttpRequest(int method, String path, JSONObject body, NcAccessToken token, Integer option, Listener listener) {
        this(method, path, body, token, option, null, NcEnvironment.get().getApiGateTimeout(), listener);
    }

    public NcHttpRequest(int method, String path, JSONObject body, NcAccessToken token, Integer option,
                         ResponseType responseType, Listener listener) {
        this(method, path, body, token, option, responseType, NcEnvironment.get().getApiGateTimeout(), listener);
    }

    public NcHttpRequest(int method, String path, JSONObject body, NcAccessToken token, Integer option,
                         ResponseType responseType, int timeoutMs, Listener listener) {
        this(method, path, null, body, token, option, responseType, timeoutMs, listener);
    }

    public NcHttpRequest(int method, UrlFormatWithSession urlFormat, JSONObject body, NcAccessToken token, Listener listener) {
        this(method, null, urlFormat, body, token, null, null, NcEnvironment.get().getApiGateTimeout(), listener);
    }

    private NcHttpRequest(int method, String path, UrlFormatWithSession urlFormat, JSONObject body, NcAccessToken token,
                          Integer option, ResponseType responseType, int timeoutMs, Listener listener) {
        mMethod = method;
        mPath = path;
        mUrlFormat = urlFormat;
        mBody = body;
        mToken = token;
        mResponseType = responseType;
        mTimeoutMs = timeoutMs;
        mListener = listener;
    }

    /**
     * The base URL to send to in place of the platform API's.
     */
    public void setHost(String host) {
        mHost = host;
    }

    /**
     * How many times more to try after a failed connection or a server failure (5xx).
     */
    public void setRetry(int retry) {
        mRetry = retry;
    }

    @Override
    public void execute(final MetaData metaData) {
        // The handler is created on the calling thread but bound to the main looper, so the
        // listener runs on the main thread whichever thread called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = send(metaData);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener does not stop the request; only the answer is dropped.
                        if (mListener == null) {
                            return;
                        }
                        if (response.hasError()) {
                            mListener.onError(response);
                        } else {
                            mListener.onResponse(response);
                        }
                    }
                });
            }
        });
    }

    private HttpResponse send(MetaData metaData) {
        // A session format takes precedence over mPath. Without a token, the format is filled with
        // null.
        String path = mUrlFormat != null ? mUrlFormat.format(mToken == null ? null : mToken.getValue()) : mPath;
        String url = (mHost != null ? mHost : NcEnvironment.get().getApiUrl()) + path;
        // A GET has no body: its parameters go into the query, unless the path already has one.
        if (mMethod == Method.GET && mBody != null && mBody.length() > 0 && path.indexOf('?') < 0) {
            url = Utils.addParameterToUrl(url, mBody);
        }

        // Logging is decided once per request, so the start and end entries share one sequence id
        // however many attempts run.
        boolean logged = ApiLogManager.get().isActive(metaData);
        int sid = logged ? metaData.nextLogSequenceId() : 0;
        if (logged) {
            ApiLogManager.get().npLogStart(sid, LOG_GROUP, path, mBody, metaData);
        }

        HttpResponse response;
        // Each pass is one attempt, and response holds the last attempt's result. Example: with
        // mRetry 1 and two 503 replies, two attempts run and the caller gets the second 503.
        for (int attempt = 0; ; attempt++) {
            boolean failed;
            HttpURLConnection connection = null;
            try {
                connection = connect(url);
                int status = connection.getResponseCode();
                // Statuses of 400 and up carry their body on the error stream; getInputStream
                // throws for them.
                String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                LogUtils.d(TAG, "%s %s -> %d %s", METHOD_NAMES[mMethod], url, status, text);
                response = toResponse(status, text);
                // Only 5xx counts as failed here, so a 4xx reply is returned without a retry.
                failed = status >= 500;
            } catch (IOException e) {
                LogUtils.e(TAG, "%s %s : %s", METHOD_NAMES[mMethod], url, e.toString());
                // A connection or read error becomes an UNAVAILABLE_SERVER error holding the
                // exception text, and it always counts as failed.
                response = new HttpResponse(this, null, NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, e.toString()));
                failed = true;
            } finally {
                if (connection != null) {
                    // The connection is closed after every attempt, success or not, so a retry
                    // opens a new one.
                    connection.disconnect();
                }
            }
            // attempt counts from 0, so at most mRetry + 1 attempts run. A negative mRetry behaves
            // like 0.
            if (!failed || attempt >= mRetry) {
                break;
            }
        }

        if (logged) {
            ApiLogManager.get().npLogEnd(sid, LOG_GROUP, path, !response.hasError(),
                    response.hasError() ? response.getError() : response.getData(), metaData);
        }
        return response;
    }

    private HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // One timeout, in milliseconds, bounds both the connect and each read.
        connection.setConnectTimeout(mTimeoutMs);
        connection.setReadTimeout(mTimeoutMs);
        connection.setRequestMethod(METHOD_NAMES[mMethod]);
        connection.setRequestProperty("Accept", "application/json");
        // Every request carries the SDK's language: the code the game set, or else the device's.
        connection.setRequestProperty("Accept-Language", NcMobileSdk.getLanguageCodeInternal());
        if (mToken != null) {
            connection.setRequestProperty("Authorization", mToken.toAuthorization());
        }
        // Only POST and PUT write a body. A GET's parameters were already moved into the query in
        // send.
        if ((mMethod == Method.POST || mMethod == Method.PUT) && mBody != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(mBody.toString().getBytes("UTF-8"));
            }
        }
        return connection;
    }

    /**
     * 2xx: the reply's data; otherwise the server's error object, or one made here when it sent none.
     */
    private HttpResponse toResponse(int status, String text) {
        try {
            // Example: a 204 with empty text gives empty data; a 404 with empty text gives
            // UNAVAILABLE_SERVER "HTTP 404". A 500 with a JSON object gives that object as the
            // error, and a non-JSON body gives INVALID_RESPONSE_DATA.
            if (status / 100 == 2) {
                return new HttpResponse(this, toData(text), null);
            } else if (text.trim().isEmpty()) {
                return new HttpResponse(this, null, NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "HTTP " + status));
            }
            return new HttpResponse(this, null, new NcJSONObject(text));
        } catch (JSONException e) {
            return new HttpResponse(this, null, NcError.buildErrorJsonObject(NcError.Error.INVALID_RESPONSE_DATA, e.toString()));
        }
    }

    private NcJSONObject toData(String text) throws JSONException {
        if (text.trim().isEmpty()) {
            return new NcJSONObject();
        }
        // An array reply is wrapped under NcJSONObject.KEY_ARRAY because the response's data is an
        // object. With this type, a top-level object body throws and ends as
        // INVALID_RESPONSE_DATA.
        if (mResponseType == ResponseType.array) {
            NcJSONObject data = new NcJSONObject();
            data.put(NcJSONObject.KEY_ARRAY, new JSONArray(text));
            return data;
        }
        return new NcJSONObject(text);
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can be null when the server sent no body, so null reads as empty text.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading a non-empty buffer never returns 0, so the loop ends only at end of stream,
            // when read returns -1.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole reply is decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
