package com.sybenex.android.mop;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import unityhost.ApiServer;

/**
 * The game started against the API stand-in, with a user signed in the way the stand-in issues a session.
 */
final class SignedIn {
    private SignedIn() {
    }

    /** Starts the game and signs a new user in; returns the session id. */
    @SuppressWarnings("unchecked")
    static String start() throws Exception {
        UnityCalls.startGame();
        Map<String, String> address = new HashMap<>();
        address.put("api_url", ApiServer.start());
        NcMobileSdk.setAddress(address);
        String session = "s-" + UUID.randomUUID();
        Field sessions = ApiServer.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        ((Set<String>) sessions.get(null)).add(session);
        NcPreference.setSession(session);
        return session;
    }
}
