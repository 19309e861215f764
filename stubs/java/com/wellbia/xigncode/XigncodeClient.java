// Stand-in for the anti-cheat vendor SDK's client (the vendor's jar and native libraries are not
// served). initialize is a licence check that this stand-in never passes: it returns a nonzero code,
// so the game's own failure path runs. With no licence accepted there is no session, so no cookie.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
    /** What initialize returns: the licence was not accepted. */
    public static final int E_LICENSE_REFUSED = 0xE0190304;

    private static final XigncodeClient instance = new XigncodeClient();

    private boolean paused;
    private String userInfo;

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
        return E_LICENSE_REFUSED;
    }

    public void cleanup() {
        userInfo = null;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    /** The session cookie for key; null, since no licence was accepted and no session exists. */
    public String getCookie2(String key) {
        return null;
    }
}
