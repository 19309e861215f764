package com.sybenex.android.mop.cligate.api.packet;

import com.sybenex.android.mop.cligate.packet.Notification;

/**
 * A notice the server pushes to the logged-in users (the operator's message). The connection fills its
 * response data with the push's XML as JSON.
 */
public class Notice extends Notification {
    public static final String NAME = "/Presence/Notice";

    public Notice() {
        super(NAME);
    }
}
