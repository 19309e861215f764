package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps on the device between runs.
 */
public class NcPreference {
    private static final String NAME = "ncmop";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SESSION = "session";
    private static final String KEY_AUTH_PROVIDER_CODE = "auth_provider_code";
    private static final String KEY_SESSION_INFO = "session_info";
    private static final String KEY_GUEST_TOKEN = "guest_token";

    static String getDeviceId() {
        return getPreferences().getString(KEY_DEVICE_ID, null);
    }

    static void setDeviceId(String deviceId) {
        getPreferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /** The signed-in session id; null when no one is signed in. */
    static String getSession() {
        return getPreferences().getString(KEY_SESSION, null);
    }

    static void setSession(String session) {
        getPreferences().edit().putString(KEY_SESSION, session).apply();
    }

    /** The provider code of the last login. */
    static String getAuthProviderCode() {
        return getPreferences().getString(KEY_AUTH_PROVIDER_CODE, null);
    }

    static void setAuthProviderCode(String authProviderCode) {
        getPreferences().edit().putString(KEY_AUTH_PROVIDER_CODE, authProviderCode).apply();
    }

    /** The signed-in session as the server gave it (JSON text); null when no one is signed in. */
    static String getSessionInfo() {
        return getPreferences().getString(KEY_SESSION_INFO, null);
    }

    static void setSessionInfo(String sessionInfo) {
        getPreferences().edit().putString(KEY_SESSION_INFO, sessionInfo).apply();
    }

    /** The token of this device's guest account; null when there is none. */
    static String getGuestToken() {
        return getPreferences().getString(KEY_GUEST_TOKEN, null);
    }

    static void setGuestToken(String guestToken) {
        getPreferences().edit().putString(KEY_GUEST_TOKEN, guestToken).apply();
    }

    private static SharedPreferences getPreferences() {
        return NcMobileSdk.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
