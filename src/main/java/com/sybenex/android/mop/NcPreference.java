package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the SDK keeps on the device between runs.
 */
public class NcPreference {
    private static final String NAME = "ncmop";
    private static final String KEY_DEVICE_ID = "device_id";

    static String getDeviceId() {
        return getPreferences().getString(KEY_DEVICE_ID, null);
    }

    static void setDeviceId(String deviceId) {
        getPreferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    private static SharedPreferences getPreferences() {
        return NcMobileSdk.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
