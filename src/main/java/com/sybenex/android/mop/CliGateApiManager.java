package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.cligate.api.listener.IQListener;
import com.sybenex.android.mop.cligate.api.packet.push.GetPushsBadgeCountIQ;
import com.sybenex.android.mop.cligate.api.packet.push.ListPushsIQ;
import com.sybenex.android.mop.cligate.api.packet.push.RemovePushsIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.CreateRoomIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.GetAppDataIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.JoinIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.LeaveRoomIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.RegisterUserIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SendMessageIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SetAppDataIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.SignalingKeepAliveIQ;
import com.sybenex.android.mop.cligate.api.packet.signaling.UpdateRoomIQ;
import com.sybenex.android.mop.cligate.filter.IQTransactionIdFilter;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's requests on the connection BaseCliGateManager logs in: the user's registration, signaling rooms
 * and messages, keep-alive, app data and the push inbox. Each answers its callback on the main thread with the
 * reply as JSON, or with the server's error under the gateway's domain; without a logged-in connection it
 * answers an error at once.
 */
public class CliGateApiManager extends BaseCliGateManager {
    private static final CliGateApiManager sInstance = new CliGateApiManager();
    /** The kind of user the SDK registers and signals as: a player's client. */
    private static final int USER_TYPE = 1;

    public static CliGateApiManager get() {
        return sInstance;
    }

    public void registerUser(NcCallback callback) {
        RegisterUserIQ iq = new RegisterUserIQ();
        iq.setParams(USER_TYPE);
        request(iq, true, callback);
    }

    public void keepAlive(NcCallback callback) {
        SignalingKeepAliveIQ iq = new SignalingKeepAliveIQ();
        iq.setParams(USER_TYPE);
        request(iq, true, callback);
    }

    public void createRoom(String playAppId, NcCallback callback) {
        CreateRoomIQ iq = new CreateRoomIQ();
        iq.setParams(USER_TYPE, playAppId);
        request(iq, true, callback);
    }

    /** errorCode and errorMsg are sent only with createType 0. */
    public void join(String playAppId, int viewportWidth, int viewportHeight, int createType, int errorCode,
                     String errorMsg, NcCallback callback) {
        JoinIQ iq = new JoinIQ();
        iq.setParams(USER_TYPE, playAppId, viewportWidth, viewportHeight, createType, errorCode, errorMsg);
        request(iq, true, callback);
    }

    public void updateRoom(String roomId, int viewportWidth, int viewportHeight, NcCallback callback) {
        UpdateRoomIQ iq = new UpdateRoomIQ();
        iq.setParams(roomId, USER_TYPE, viewportWidth, viewportHeight);
        request(iq, true, callback);
    }

    public void leaveRoom(String roomId, NcCallback callback) {
        LeaveRoomIQ iq = new LeaveRoomIQ();
        iq.setParams(USER_TYPE, roomId);
        request(iq, true, callback);
    }

    /**
     * The options' "Value" (a text, or an object of texts) is the message. With isTxn false the server answers
     * nothing, and the callback succeeds once the message is sent.
     */
    public void sendMessage(String command, String roomId, boolean isTxn, JSONObject options, NcCallback callback) {
        Map<String, Object> map;
        try {
            map = options == null ? null : JsonUtils.toMap(options);
        } catch (JSONException e) {
            processCallback(callback, NcResultBuilder.buildError(DOMAIN, NcError.Error.INVALID_JSON_DATA, e.toString()));
            return;
        }
        SendMessageIQ iq = new SendMessageIQ();
        iq.setParams(command, roomId, USER_TYPE, isTxn, map);
        request(iq, isTxn, callback);
    }

    public void getAppData(String dataKey, NcCallback callback) {
        GetAppDataIQ iq = new GetAppDataIQ();
        iq.setParams(dataKey);
        request(iq, true, callback);
    }

    public void setAppData(String dataKey, String data, NcCallback callback) {
        SetAppDataIQ iq = new SetAppDataIQ();
        iq.setParams(dataKey, data);
        request(iq, true, callback);
    }

    public void listPushs(String playAppId, int page, int size, NcCallback callback) {
        ListPushsIQ iq = new ListPushsIQ();
        iq.setParams(playAppId, page, size);
        request(iq, true, callback);
    }

    public void removePushs(String playAppId, NcCallback callback) {
        RemovePushsIQ iq = new RemovePushsIQ();
        iq.setParams(playAppId);
        request(iq, true, callback);
    }

    public void getPushsBadgeCount(NcCallback callback) {
        request(new GetPushsBadgeCountIQ(), true, callback);
    }

    /**
     * Sends iq. With reply, the reply's listener is added first: building its filter gives iq the transaction id
     * that the frame then carries.
     */
    private void request(IQ iq, boolean reply, final NcCallback callback) {
        if (!isConnected()) {
            processCallback(callback, NcResultBuilder.buildError(DOMAIN, NOT_CONNECTED, "Not connected to the gateway"));
            return;
        }
        if (reply) {
            mConnection.addPacketListener(new IQListener(mConnection) {
                @Override
                public void processPacket(IQ packet) {
                    processCallback(callback, result(packet));
                }
            }, new IQTransactionIdFilter(iq.getTransactionId()));
        }
        sendPacket(iq);
        if (!reply) {
            processCallback(callback, NcResultBuilder.buildSuccess());
        }
    }

    private NcResult result(IQ reply) {
        if (reply.hasError()) {
            return buildError(DOMAIN, reply.getError());
        }
        try {
            return NcResultBuilder.buildSuccess(new NcJSONObject(reply.getResponseData()));
        } catch (JSONException e) {
            return NcResultBuilder.buildError(DOMAIN, NcError.Error.INVALID_RESPONSE_DATA, e.toString());
        }
    }
}
