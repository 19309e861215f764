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
    private static final String KEY_GAME_ACCOUNT_ID = "game_account_id";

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

    /** The game account of the signed-in session; null when no one is signed in. */
    static String getGameAccountId() {
        return getPreferences().getString(KEY_GAME_ACCOUNT_ID, null);
    }

    static void setGameAccountId(String gameAccountId) {
        getPreferences().edit().putString(KEY_GAME_ACCOUNT_ID, gameAccountId).apply();
    }

    private static SharedPreferences getPreferences() {
        return NcMobileSdk.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
