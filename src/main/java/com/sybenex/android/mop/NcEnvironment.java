/*
 * Holds the SDK's settings in one process-wide instance. Package-private setters fill in the log
 * flag, the API and login web URLs, the configuration server URL and the environment map, and the
 * public getters read them back. The two timeouts are fixed constants. Only the environment map's
 * accessors take the instance lock.
 */
package com.sybenex.android.mop;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings for this run: logging, the server addresses and the environment map the game sets.
 */
public class NcEnvironment {
    private static final NcEnvironment mInstance = new NcEnvironment();

    /**
     * Both values are in milliseconds (15 s and 5 s) and are returned as they are by the two
     * timeout getters; nothing changes them.
     */
    private static final int API_GATE_TIMEOUT_MS = 15000;
    private static final int API_GATE_MAP_LOG_TIMEOUT_MS = 5000;

    /**
     * Stays false until setEnableLog runs; the URLs stay null until their setters run, and mPgId
     * stays 0.
     */
    private boolean mEnableLog = false;
    private String mApiUrl;
    private String mLoginWebUrl;
    private String mConfigurationServerUrl;
    private int mPgId;
    private final Map<String, String> mEnvironment = new HashMap<>();

    public static NcEnvironment get() {
        return mInstance;
    }

    public boolean getCurrentEnableLog() {
        return mEnableLog;
    }

    void setEnableLog(boolean enableLog) {
        mEnableLog = enableLog;
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    public int getApiGateTimeout() {
        return API_GATE_TIMEOUT_MS;
    }

    public int getApiGateMapLogTimeout() {
        return API_GATE_MAP_LOG_TIMEOUT_MS;
    }

    public String getLoginWebUrl() {
        return mLoginWebUrl;
    }

    void setAddress(String apiUrl, String loginWebUrl) {
        mApiUrl = apiUrl;
        mLoginWebUrl = loginWebUrl;
    }

    public String getConfigurationServerUrl() {
        return mConfigurationServerUrl;
    }

    void setConfigurationServerUrl(String configurationServerUrl) {
        mConfigurationServerUrl = configurationServerUrl;
    }

    /** The payment gateway's id; nothing sets one in this build. */
    public int getPgId() {
        return mPgId;
    }

    /**
     * Returns a copy, so a caller can change the result without touching the stored map.
     */
    synchronized Map<String, String> getEnvironment() {
        return new HashMap<>(mEnvironment);
    }

    /**
     * Merges rather than replaces: given keys overwrite earlier values, other keys stay, and
     * nothing removes an entry; a null map makes putAll throw NullPointerException.
     */
    synchronized void setEnvironment(Map<String, String> environment) {
        mEnvironment.putAll(environment);
    }
}
