package com.sybenex.android.mop;

/**
 * The map (analytics) log of the device.
 */
public class MapManager {
    private static final MapManager mInstance = new MapManager();

    private boolean mEnableMapLog = false;

    public static MapManager get() {
        return mInstance;
    }

    void setEnableMapLog(boolean enabled) {
        mEnableMapLog = enabled;
    }

    /**
     * The id the map log knows this device by: the SDK's device id.
     */
    public String getMapDeviceId() {
        return NcMobileSdk.getApplicationContext() == null ? null : NcMobileSdk.getDeviceIdInternal();
    }
}
