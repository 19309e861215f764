package com.sybenex.android.mop.cligate.api.packet;

import com.sybenex.android.mop.cligate.packet.Notification;

/**
 * Pushed when the server logs this user out (another login of the same user took over). The connection
 * fills its response data with the push's XML as JSON.
 */
public class UserLogout extends Notification {
    public static final String NAME = "/Presence/UserLogout";

    public UserLogout() {
        super(NAME);
    }
}
