/*
 * Keeps one client-gateway connection and turns its pushed notifications into JSON callbacks on
 * the main thread. initialize() stores the server address. connect() then builds a configuration,
 * drops any previous connection, and on a background thread connects, registers a notification
 * listener and logs in; the outcome reaches the caller's NcCallback. Notice, user-info and logout
 * events go to the single login listener, and signaling events are routed by their Command field
 * to signaling or app-config listeners. checkConnected() fetches a token, connects through
 * CliGateApiManager and registers the user, but only when the current connection is not both
 * connected and authenticated.
 */
package com.sybenex.android.mop;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.cligate.CliGateConfiguration;
import com.sybenex.android.mop.cligate.CliGateConnection;
import com.sybenex.android.mop.cligate.CliGateException;
import com.sybenex.android.mop.cligate.Connection;
import com.sybenex.android.mop.cligate.ConnectionCreationListener;
import com.sybenex.android.mop.cligate.ConnectionListener;
import com.sybenex.android.mop.cligate.api.listener.NotificationListener;
import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.UserInfo;
import com.sybenex.android.mop.cligate.api.packet.UserLogout;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.common.Environment;
import com.sybenex.android.mop.cligate.model.ErrorData;
import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.Notification;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.packet.PacketTypeFilter;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCliGateManager {
    private static final String TAG = BaseCliGateManager.class.getSimpleName();
    /**
     * Fixed values that connect() passes, together with the caller's appId, into every
     * CliGateConfiguration it builds.
     */
    private static final int GATE_BUILD_ID = 1001;
    private static final int GATE_CONN_TYPE = 400;
    private static final int GATE_PRODUCT_TYPE = 1000;
    private static final int GATE_APP_INDEX = 1;
    /** The domain of the gateway's errors: its system errors and the replies' errors. */
    static final int DOMAIN = 819;
    /**
     * Error code reported in DOMAIN when a connection closes on error; connect() also uses it,
     * with domain 801, when connecting or logging in throws.
     */
    static final int NOT_CONNECTED = 3002;

    /**
     * Single receiver set by setOnLoginListener. It gets notice, user-info and logout payloads,
     * plus system errors for unknown signaling commands and for a connection closed on error.
     */
    public interface OnLoginListener {
        void onUserInfo(JSONObject userInfo);

        void onUserLogout(JSONObject userLogout);

        void onNoticeMessage(JSONObject notice);

        void onSystemError(JSONObject error);
    }

    /**
     * Receives signaling payloads whose Command is one of the nine routed names, and NOT_CONNECTED
     * errors when the connection closes on error.
     */
    public interface OnSignalingListener {
        void onNotifySignaling(JSONObject signaling);

        void onSystemError(JSONObject error);
    }

    /**
     * Receives signaling payloads whose Command is AppData; its onSystemError is not called from
     * this class.
     */
    public interface OnAppConfigListener {
        void onNotifyAppConfig(JSONObject appConfig);

        void onSystemError(JSONObject error);
    }

    /**
     * Outcome of checkConnected: onSuccess when already connected and authenticated, or after a
     * reconnect and user registration; otherwise onConnectFail with the error of the first step
     * that failed.
     */
    public interface CheckCligateConnectCallback {
        void onSuccess();

        void onConnectFail(ErrorData error);
    }

    /**
     * Set by initialize() and copied into the configuration by connect(), so initialize() has to
     * run before connect().
     */
    private String mServerIp;
    private int mPort;
    private ArrayList<OnSignalingListener> mOnSignalingListeners = new ArrayList<>();
    private OnLoginListener mOnLoginListener;
    private ArrayList<OnAppConfigListener> mOnAppConfigListeners = new ArrayList<>();

    /**
     * Null until the first connect(); package-visible so other code in this package can reach the
     * current connection.
     */
    Connection mConnection;

    /**
     * Bound to the main looper, so queued callback results and posted notification runnables both
     * run on the UI thread in the order they were queued.
     */
    private Handler mCallbackHandler = new Handler(Looper.getMainLooper()) {
        /*
         * handleMessage() defines the operations to perform when
         * the Handler receives a new Message to process.
         */
        @Override
        public void handleMessage(Message message) {
            // Only processCallback sends messages here, and it always sets obj to a
            // CallbackWrapper; runnables given to post() are run by the Handler without passing
            // through handleMessage.
            CallbackWrapper wrapper = (CallbackWrapper) message.obj;
            wrapper.onCompleted();
        }
    };

    /**
     * Pairs a callback with its result so that both travel in Message.obj and are invoked together
     * on the main thread.
     */
    class CallbackWrapper {
        private NcCallback callback;
        private NcResult result;

        CallbackWrapper(NcCallback callback, NcResult result) {
            this.callback = callback;
            this.result = result;
        }

        public void onCompleted() {
            callback.onCompleted(result);
        }
    }

    public BaseCliGateManager() {
    }

    public void initialize(String serverIp, int port) {
        mServerIp = serverIp;
        mPort = port;
    }

    /**
     * Adds one listener, filtered to Notification packets. Each handler parses the packet's
     * response data on the receiving thread and posts only the delivery to the main thread.
     */
    private void registerListeners(Connection connection) {
        // Register the listener.
        final NotificationListener listener = new NotificationListener() {
            /**
             * Called for each notice packet received.
             */
            @Override
            public void onNotice(Notice notice) throws JSONException {
                // With no login listener set, the notice is discarded before its data is parsed.
                if (mOnLoginListener == null) return;
                final NcJSONObject data = new NcJSONObject(notice.getResponseData());

                processNotification(new Runnable() {
                    @Override
                    public void run() {
                        // The listener may have been removed since the check above.
                        OnLoginListener loginListener = mOnLoginListener;
                        if (loginListener != null) loginListener.onNoticeMessage(data);
                    }
                });
            }

            /**
             * Called for each UserInfo event received.
             */
            @Override
            public void onUserInfo(UserInfo userInfo) throws JSONException {
                if (mOnLoginListener == null) return;
                final NcJSONObject data = new NcJSONObject(userInfo.getResponseData());

                processNotification(new Runnable() {
                    @Override
                    public void run() {
                        OnLoginListener loginListener = mOnLoginListener;
                        if (loginListener != null) loginListener.onUserInfo(data);
                    }
                });
            }

            /**
             * Called for each UserLogout event received.
             */
            @Override
            public void onUserLogout(UserLogout userLogout) throws JSONException {

                if (mOnLoginListener == null) return;
                final NcJSONObject data = new NcJSONObject(userLogout.getResponseData());
                processNotification(new Runnable() {
                    @Override
                    public void run() {
                        OnLoginListener loginListener = mOnLoginListener;
                        if (loginListener != null) loginListener.onUserLogout(data);
                    }
                });
            }

            /**
             * Called for each NotifySignaling event received.
             */
            @Override
            public void onNotifySignaling(NotifySignaling notifySignaling) throws JSONException {
                if (mOnSignalingListeners == null || mOnAppConfigListeners == null) return;
                final NcJSONObject data = new NcJSONObject(notifySignaling.getResponseData());
                // A missing Command gives optString's default value, which matches no case below
                // and so reaches the default branch.
                final String command = data.optString("Command");
                LogUtils.d(TAG, "onNotifySignaling() Command: " + command);
                processNotification(new Runnable() {
                    @Override
                    public void run() {
                        // The nine call-related commands go to every signaling listener and
                        // AppData goes to every app-config listener. Any other command becomes a
                        // 3003 system error on the login listener, or only a log line when no
                        // login listener is set. Example: "UserJoin" reaches onNotifySignaling,
                        // while "AppData" reaches onNotifyAppConfig.
                        switch (command) {
                            case "Offer":
                            case "Answer":
                            case "Candidate":
                            case "LeaveRoom":
                            case "GameStarted":
                            case "GameStartResult":
                            case "UserJoin":
                            case "StartGame":
                            case "AgentStatus":
                                for (OnSignalingListener onSignalingListener : mOnSignalingListeners) {
                                    onSignalingListener.onNotifySignaling(data);
                                }
                                break;
                            case "AppData":
                                for (OnAppConfigListener onAppConfigListener : mOnAppConfigListeners) {
                                    onAppConfigListener.onNotifyAppConfig(data);
                                }
                                break;
                            default:
                                if (mOnLoginListener != null) {
                                    mOnLoginListener.onSystemError(NcJSONObject.buildError(DOMAIN, 3003, "Undefined signaling command."));
                                } else {
                                    LogUtils.e(TAG, "mOnLoginListener is null");
                                }
                                break;
                        }
                    }
                });

            }
        };
        // Registered after connect() returns and before login(), so events pushed once the login
        // is sent are already caught.
        connection.addPacketListener(listener, new PacketTypeFilter(Notification.class));
    }

    /**
     * Failures while disconnecting are only logged, which lets connect() call this without
     * checking the connection's state.
     */
    public void disconnect() {
        LogUtils.d(TAG, "disconnect call.");
        try {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        } catch (CliGateException e) {
            LogUtils.e(TAG, "disconnect CliGateException : %s", e.toString());
        }
    }

    /**
     * Returns at once; connecting and logging in run on a new thread. The callback receives the
     * connection id on success, a payload built from the CliGateError if creation fails, or a
     * NOT_CONNECTED error in domain 801 when connect, listener setup or login throws.
     */
    public void connect(String userId, final int appId, final String authnToken, final NcCallback callback) {
        LogUtils.d(TAG, "connect call.");

        final CliGateConfiguration configuration
                = new CliGateConfiguration(userId, mServerIp, mPort,
                android.os.Process.myPid(), Utils.getLocalIpAddress(),
                GATE_CONN_TYPE, GATE_BUILD_ID, appId, GATE_PRODUCT_TYPE,
                GATE_APP_INDEX);

        // The ping interval and the timeouts come from the shared Environment, so every connection
        // built here uses the same timing values.
        configuration.setKeepAliveInterval(Environment.get().getTimeIntervalCliGatePing());
        configuration.setConnectionTimeout(Environment.get().getCliGateTimeout());
        configuration.setReadTimeout(Environment.get().getCliGateReadTimeout());

        // Replaces any previous connection object, which is disconnected first. disconnect(),
        // sendPacket() and isConnected() act on this one from now on.
        disconnect();
        final Connection connection = mConnection = new CliGateConnection(configuration);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.connect();
                    registerListeners(connection);

                    connection.setConnectionCreationListener(new ConnectionCreationListener() {
                        @Override
                        public void connectionFailed(CliGateError error) {
                            // Error payload that carries the gateway error's code under "error"
                            // and its text under "text".
                            NcJSONObject result = new NcJSONObject();
                            result.put("error", error.getCode());
                            result.put("text", error.getText());

                            callback.onCompleted(new NcResult(null, result));
                        }

                        @Override
                        public void connectionCreated(String connectionId) {
                            // The success result carries the connection id. The close listener is
                            // attached only after the connection has been created.
                            processCallback(callback, NcResultBuilder.buildSuccess(connectionId));

                            connection.setConnectionListener(new ConnectionListener() {
                                @Override
                                public void connectionClosed() {
                                }

                                @Override
                                public void connectionClosedOnError(Exception e) {
                                    if (mOnSignalingListeners == null && mOnLoginListener == null && mOnAppConfigListeners == null) {
                                        return;
                                    }

                                    processNotification(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each signaling listener and the login listener
                                            // receive a DOMAIN / NOT_CONNECTED error; app-config
                                            // listeners are not notified.
                                            for (OnSignalingListener onSignalingListener : mOnSignalingListeners) {
                                                onSignalingListener.onSystemError(NcJSONObject.buildError(DOMAIN, NOT_CONNECTED, "error"));
                                            }
                                            if (mOnLoginListener != null) {
                                                mOnLoginListener.onSystemError(NcJSONObject.buildError(DOMAIN, NOT_CONNECTED, "error"));
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    });
                    connection.login(authnToken);

                } catch (CliGateException e) {
                    // The half-open connection is closed here. The finally block reports the
                    // failure even if closing the connection also throws.
                    LogUtils.e(TAG, "connect CliGateException : %s", e.toString());
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (CliGateException e1) {
                        LogUtils.e(TAG, "CliGateException error : %s", e1.toString());
                    } finally {
                        LogUtils.d(TAG, "connect CliGateException finally ");
                        // Uses domain 801 rather than DOMAIN, with NOT_CONNECTED as the code.
                        processCallback(callback, NcResultBuilder.buildError(801,
                                NOT_CONNECTED, "error"));
                    }
                }
            }
        }).start();

    }

    public void addOnSignalingListener(OnSignalingListener signalingListener) {
        // Only the first signaling listener is kept; later ones are ignored.
        if (mOnSignalingListeners.size() == 0) {
            mOnSignalingListeners.add(signalingListener);
        }
    }

    /**
     * Replaces any earlier login listener; passing null stops delivery of notice, user-info and
     * logout events.
     */
    public void setOnLoginListener(OnLoginListener loginListener) {
        mOnLoginListener = loginListener;
    }

    /**
     * Unlike signaling listeners, every app-config listener added here is kept, including
     * duplicates.
     */
    public void addOnAppListener(OnAppConfigListener appConfigListener) {
        mOnAppConfigListeners.add(appConfigListener);
    }

    /* Package */
    void sendPacket(Packet packet) {
        // With no connection the packet is dropped, and send failures are only logged, so callers
        // learn of neither case.
        if (mConnection == null) return;
        try {
            mConnection.sendPacket(packet);
        } catch (CliGateException e) {
            LogUtils.e(TAG, "sendPacket CliGateException : %s", e.toString());
        }
    }

    public boolean isConnected() {
        // True only when a connection exists, its socket is connected and it has authenticated;
        // checkConnected tests the same three conditions.
        return !(mConnection == null || !mConnection.isConnected() || !mConnection.isAuthenticated());
    }

    public void checkConnected(final CheckCligateConnectCallback callback) {
        LogUtils.d(TAG, "checkConnected call");
        if (mConnection == null || !mConnection.isConnected() || !mConnection.isAuthenticated()) {
            // Reconnect chain: fetch an auth token, connect through CliGateApiManager with that
            // token, then register the user. The first step that fails ends the chain with
            // onConnectFail, and onSuccess fires only after registration succeeds.
            NcAuth.getAuthnToken("00000000-0000-0000-0000-000000000000", new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    LogUtils.d(TAG, "getAuthnToken onCompleted call. ncResult : %b", ncResult.isSucceed());
                    if (ncResult.hasError()) {
                        LogUtils.e(TAG, "##checkConnected onCompleted error : %s", ncResult.getError().toString());
                        callback.onConnectFail(ErrorData.get(ncResult.getError()));
                    } else {
                        // The token is read from the authn_token field of the result data.
                        String authToken = ncResult.getData().optString("authn_token");

                        CliGateApiManager cli = CliGateApiManager.get();
                        cli.connect(NcMobileSdk.getAppIdInternal(), 2201, authToken, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult ncResult) {
                                if (ncResult.hasError()) {
                                    LogUtils.e(TAG, "cligate connect Fail : %s", ncResult.getError().toString());
                                    callback.onConnectFail(ErrorData.get(ncResult.getError()));
                                } else {
                                    JSONObject result = ncResult.getData();
                                    LogUtils.d(TAG, "connect success result : %s", result.toString());
                                    CliGateApiManager cli = CliGateApiManager.get();
                                    cli.registerUser(new NcCallback() {
                                        @Override
                                        public void onCompleted(NcResult ncResult) {
                                            if (ncResult.hasError()) {
                                                LogUtils.e(TAG, "cligate registerUser Fail : %s", ncResult.getError().toString());
                                                callback.onConnectFail(ErrorData.get(ncResult.getError()));
                                                return;
                                            }
                                            callback.onSuccess();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * A null callback is ignored. Otherwise the result is wrapped and queued, so onCompleted runs
     * on the main thread after everything queued before it.
     */
    void processCallback(NcCallback callback, NcResult ncResult) {
        if (callback == null) return;

        final Message message = mCallbackHandler.obtainMessage();
        message.obj = new CallbackWrapper(callback, ncResult);

        mCallbackHandler.sendMessage(message);
    }

    /**
     * Notifications use the same main-thread handler as callback results, so the two stay in order
     * relative to each other.
     */
    private void processNotification(Runnable callback) {
        mCallbackHandler.post(callback);
    }

    /**
     * Uses the error's text as the message when it is non-empty and falls back to its toString()
     * otherwise. Example: text "timeout" gives the message "timeout", with the error's code and
     * the given domain.
     */
    protected NcResult buildError(int domain, CliGateError error) {
        String message;
        if (!TextUtils.isEmpty(error.getText())) {
            message = error.getText();
        } else {
            message = error.toString();
        }

        return NcResultBuilder.buildError(domain, error.getCode(), message);
    }
}
