/*
 * Carries two integer app settings, resolution and enable_audio_track, which Gson maps by the same
 * keys that toJson writes, so both forms share one set of names.
 */
package com.sybenex.android.mop.cligate.model;

import com.google.gson.annotations.SerializedName;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigData {
    private static final String TAG = "AppConfigData";

    /**
     * Both fields stay 0 until set or read from JSON.
     */
    @SerializedName("resolution")
    private int resolution;
    @SerializedName("enable_audio_track")
    private int enableAudio;

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public int getResolution() {
        return resolution;
    }

    public int getEnableAudio() {
        return enableAudio;
    }

    public void setEnableAudio(int enableAudio) {
        this.enableAudio = enableAudio;
    }

    @Override
    public String toString() {
        return "AppConfigData{" +
                "resolution=" + resolution +
                ", enable_audio_track=" + enableAudio +
                '}';
    }

    /**
     * Writes both fields under their serialized names; a JSONException is only logged, and the
     * object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("resolution", resolution);
            jsonObject.put("enable_audio_track", enableAudio);
        } catch (JSONException e) {
            LogUtils.d(TAG, "toJson : %s", e.toString());
        }

        return jsonObject;
    }
}
