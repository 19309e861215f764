package com.sybenex.android.mop.cligate.api.packet.signaling;

import com.sybenex.android.mop.cligate.packet.Notification;

/**
 * A signaling message of another room member, or a change of the room; its JSON has a top-level Command.
 * The connection fills its response data with the push's XML as JSON.
 */
public class NotifySignaling extends Notification {
    public static final String NAME = "/MplayerSignaling/NotifySignaling";

    public NotifySignaling() {
        super(NAME);
    }
}
