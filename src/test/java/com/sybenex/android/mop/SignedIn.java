package com.sybenex.android.mop;

import com.sybenex.android.mop.unity.NcAuthUnity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import unityhost.ApiServer;

/**
 * The game started against the API stand-in, with a new user signed in through NcAuthUnity.tokenLogin.
 */
final class SignedIn {
    private SignedIn() {
    }

    /** Starts the game and signs a new user in; returns the session the login answered. */
    static JSONObject start() throws Exception {
        UnityCalls.startGame();
        Map<String, String> address = new HashMap<>();
        address.put("api_url", ApiServer.start());
        address.put("login_web_url", ApiServer.start() + "/login");
        NcMobileSdk.setAddress(address);
        String token = ApiServer.signIn("u-" + UUID.randomUUID(), "app-1");
        NcAuthUnity.tokenLogin("Obj", "OnLogin", "0", "{\"Params\":{\"authnToken\":\"" + token + "\"}}");
        return UnityCalls.nextResult().getJSONObject("data");
    }
}
