package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONObject;

/**
 * The push server's requests: the device's push token with its options, a push message to the device,
 * and the map log of an opened push.
 */
public class PushRequest {

    /**
     * The device token's registration for the session's user: method POST registers it (body: the token,
     * the app and the options), GET reads it, PUT updates its options, DELETE removes it.
     */
    public static NcHttpRequest deviceToken(int method, String deviceToken, NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(method, String.format(Apis.PUSH_DEVICE_TOKEN, deviceToken), body, token(sessionId), listener);
    }

    /**
     * Asks the push server to send message (its title, message and data) to the device.
     */
    public static NcHttpRequest sendPushMessage(String deviceToken, JSONObject message, String sessionId, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.POST, String.format(Apis.PUSH_DEVICE_MESSAGES, deviceToken), message, token(sessionId), listener);
    }

    /**
     * The map log of a push the user opened; the app speaks for the device, with the map log's timeout.
     */
    public static NcHttpRequest sendPushLog(String pushId, String deviceId, BaseHttpRequest.Listener listener) {
        NcJSONObject body = new NcJSONObject();
        body.put("push_id", pushId);
        body.put("device_id", deviceId);
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, null);
        return new NcHttpRequest(Method.POST, Apis.MAP_PUSH_LOG, body, token, 34, null, NcEnvironment.get().getApiGateMapLogTimeout(), listener);
    }

    private static NcAccessToken token(String sessionId) {
        return new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
    }
}
