/*
 * Each success builder sets data and leaves error null, and each error builder sets error and
 * leaves data null; only build sets both as given. The error JSON is built by NcJSONObject's
 * buildError and buildNpError.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONObject;

/**
 * Builds the NcResult of an SDK call.
 */
public class NcResultBuilder {

    public static NcResult build(JSONObject data, JSONObject error) {
        return new NcResult(data, error);
    }

    public static NcResult buildSuccess() {
        // Data here is an empty object rather than null.
        return new NcResult(new NcJSONObject(), null);
    }

    public static NcResult buildSuccess(JSONObject data) {
        return new NcResult(data, null);
    }

    /**
     * A plain text result goes under "result".
     */
    public static NcResult buildSuccess(String data) {
        NcJSONObject json = new NcJSONObject();
        // For example, buildSuccess("ok") gives the data {"result":"ok"}.
        json.put("result", data);
        return new NcResult(json, null);
    }

    public static NcResult buildError(JSONObject error) {
        return new NcResult(null, error);
    }

    public static NcResult buildError(int domain, NcError.Error error) {
        return new NcResult(null, NcJSONObject.buildError(domain, error));
    }

    public static NcResult buildError(int domain, NcError.Error error, String message) {
        return new NcResult(null, NcJSONObject.buildError(domain, error, message));
    }

    /**
     * Takes a raw int code, for errors that have no NcError.Error constant.
     */
    public static NcResult buildError(int domain, int code, String message) {
        return new NcResult(null, NcJSONObject.buildError(domain, code, message));
    }

    /**
     * The server's error of response, under domain.
     */
    public static NcResult buildError(int domain, HttpResponse response) {
        return new NcResult(null, NcJSONObject.buildNpError(domain, response));
    }
}
