/*
 * Holds one SDK call's outcome as a data object and an error object, and serializes both into one
 * JSON wrapper. The constructor turns plain JSONObject data into an NcJSONObject, so getData
 * returns that type or null. toJsonString, and toString through it, build the wrapper afresh from
 * the current fields on each call, so later puts into getData show up in the string.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outcome of an SDK call: data on success, an error object ({domain, error, message, extras}) on
 * failure. toJsonString is what Unity receives.
 */
public class NcResult {
    private static final String TAG = NcResult.class.getSimpleName();

    private final NcJSONObject data;
    private final JSONObject error;

    public NcResult(JSONObject data, JSONObject error) {
        this.data = toNcJsonObject(data);
        this.error = error;
    }

    /**
     * The live data object: what is put into it is part of toJsonString.
     */
    public NcJSONObject getData() {
        return data;
    }

    public JSONObject getError() {
        return error;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isSucceed() {
        return error == null;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    public String toJsonStringAdditional(String key, String value) {
        NcJSONObject json = toJsonObject();
        // The extra key goes into the wrapper beside data and error, not inside data.
        json.put(key, value);
        return json.toString();
    }

    private NcJSONObject toJsonObject() {
        NcJSONObject json = new NcJSONObject();
        // JSONObject.NULL keeps both keys present when a side has no value, so a success
        // serializes with "error": null and a failure with "data": null.
        json.put("data", data == null ? JSONObject.NULL : data);
        json.put("error", error == null ? JSONObject.NULL : error);
        return json;
    }

    private static NcJSONObject toNcJsonObject(JSONObject jsonObject) {
        if (jsonObject == null || jsonObject instanceof NcJSONObject) {
            // null and an existing NcJSONObject are returned as they are, so the caller's own
            // instance becomes this result's data; only other JSONObjects are copied key by key.
            return (NcJSONObject) jsonObject;
        }
        NcJSONObject ncJsonObject = new NcJSONObject();
        for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ncJsonObject.put(key, jsonObject.opt(key));
        }
        return ncJsonObject;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
