/*
 * Routes pushed packets by class to one of four abstract handlers, which a subclass implements and
 * registers as a packet listener. Notice, UserInfo, UserLogout and NotifySignaling each reach
 * their own method; replies and any other packet pass through untouched. A JSONException from a
 * handler is logged and swallowed here.
 */
package com.sybenex.android.mop.cligate.api.listener;

import com.sybenex.android.mop.cligate.PacketListener;
import com.sybenex.android.mop.cligate.api.packet.Notice;
import com.sybenex.android.mop.cligate.api.packet.UserInfo;
import com.sybenex.android.mop.cligate.api.packet.UserLogout;
import com.sybenex.android.mop.cligate.api.packet.signaling.NotifySignaling;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;

/**
 * Hands each pushed notification to its method by type. Unlike IQListener it stays registered; other packets
 * are ignored.
 */
public abstract class NotificationListener implements PacketListener {
    private static final String TAG = NotificationListener.class.getSimpleName();

    @Override
    public void processPacket(Packet packet) {
        try {
            if (packet instanceof Notice) {
                onNotice((Notice) packet);
            } else if (packet instanceof UserInfo) {
                onUserInfo((UserInfo) packet);
            } else if (packet instanceof UserLogout) {
                onUserLogout((UserLogout) packet);
            } else if (packet instanceof NotifySignaling) {
                onNotifySignaling((NotifySignaling) packet);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "processPacket JSONException : %s", e.toString());
        }
    }

    /**
     * Handlers run on the dispatching thread, which for CliGateConnection is its reader thread, so
     * a slow handler delays the reading of later frames.
     */
    public abstract void onNotice(Notice notice) throws JSONException;

    public abstract void onUserInfo(UserInfo userInfo) throws JSONException;

    public abstract void onUserLogout(UserLogout userLogout) throws JSONException;

    public abstract void onNotifySignaling(NotifySignaling notifySignaling) throws JSONException;
}
