/*
 * A JSONObject whose put methods log a JSONException and return null instead of throwing, plus
 * static factories that build error objects. Every factory ends in buildError(int, int, String,
 * JSONObject), which writes the keys domain, error, message and extras. The buildNpError overloads
 * reshape a server error object: its "error" becomes the code, its "text" the message, and
 * whatever keys remain after six are stripped become extras. The NcDomain overloads mirror the int
 * ones and pass domain.getCode() down.
 */
package com.sybenex.android.mop.apigate;

import android.text.TextUtils;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcJSONObject extends JSONObject {

    private static final String TAG = NcJSONObject.class.getSimpleName();

    /**
     * The value is "_KEY_ARRAY_" followed by the simple class name, that is
     * "_KEY_ARRAY_NcJSONObject".
     */
    public static final String KEY_ARRAY = "_KEY_ARRAY_" + NcJSONObject.class.getSimpleName();

    public NcJSONObject() {
        super();
    }

    /**
     * Serializes the source to text and parses it again, so the new object shares no mutable state
     * with jsonObject; a null jsonObject fails on toString() with a NullPointerException.
     */
    public NcJSONObject(JSONObject jsonObject) throws JSONException {
        this(jsonObject.toString());
    }

    public NcJSONObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    public NcJSONObject(Map copyFrom) {
        super(copyFrom);
    }

    public static NcJSONObject toNcJsonObject(JSONObject jsonObject) throws JSONException {
        return new NcJSONObject(jsonObject);
    }

    public static NcJSONObject buildNpError(int domain, HttpResponse response) {
        return buildNpError(domain, response.getError());
    }

    /**
     * Removes keys from the caller's error object in place, so the caller sees it shrink. A null
     * error leaves code 0 and null message and extras. When "text" is absent, optString gives "",
     * so message is then empty, not null.
     */
    public static NcJSONObject buildNpError(int domain, NcJSONObject error) {
        int code = 0;
        String message = null;
        JSONObject extras = null;

        if (error != null) {
            // optInt gives 0 when "error" is missing or can't be read as a number.
            code = error.optInt("error");
            message = error.optString("text");

            error.remove("error");
            error.remove("text");
            error.remove("line");
            error.remove("module");
            error.remove("product");
            error.remove("server");

            // Copies what is left into a plain JSONObject; if only the six stripped keys were
            // present, this is an empty {} and is still written as extras.
            try {
                extras = new JSONObject(error.toString());
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException : ", e);
            }
        }

        return buildError(domain, code, message, extras);
    }

    public static NcJSONObject buildError(int domain, NcError.Error error) {
        return buildError(domain, error, null);
    }

    /**
     * error must be non-null because getErrorCode() is called on it. A null or empty message
     * becomes "(domain : D, error : E)", with the domain and the error's string form.
     */
    public static NcJSONObject buildError(int domain, NcError.Error error, String message) {
        if (TextUtils.isEmpty(message)) {
            message = String.format("(domain : %s, error : %s)", domain, error);
        }
        return buildError(domain, error.getErrorCode(), message, null);
    }

    public static NcJSONObject buildError(int domain, int code, String message) {
        return buildError(domain, code, message, null);
    }

    /**
     * org.json's put(name, null) removes the key, so a null message or extras leaves that key out
     * rather than writing JSON null. Example: buildError(3, 7, null, null) gives
     * {"domain":3,"error":7}.
     */
    public static NcJSONObject buildError(int domain, int code, String message, JSONObject extras) {
        NcJSONObject errorObject = new NcJSONObject();

        errorObject.put("domain", domain);
        errorObject.put("error", code);
        errorObject.put("message", message);
        errorObject.put("extras", extras);

        return errorObject;
    }

    /**
     * Each put override catches the JSONException that org.json throws, for example for a null
     * name or a NaN or infinite double. It logs the exception and returns null instead of this, so
     * callers chaining on the return value get null in that case.
     */
    @Override
    public JSONObject put(String name, boolean value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return null;
    }

    @Override
    public JSONObject put(String name, double value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return null;
    }

    @Override
    public JSONObject put(String name, int value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return null;
    }

    @Override
    public JSONObject put(String name, long value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return null;
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return null;
    }

    /**
     * Same steps as the int overload above; the only difference is that domain.getCode() is passed
     * down, and a null domain throws there.
     */
    public static NcJSONObject buildNpError(NcDomain domain, NcJSONObject error) {
        int code = 0;
        String message = null;
        JSONObject extras = null;

        if (error != null) {
            code = error.optInt("error");
            message = error.optString("text");

            error.remove("error");
            error.remove("text");
            error.remove("line");
            error.remove("module");
            error.remove("product");
            error.remove("server");

            try {
                extras = new JSONObject(error.toString());
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException : ", e);
            }
        }

        return buildError(domain.getCode(), code, message, extras);
    }

    public static NcJSONObject buildError(NcDomain domain, NcError.Error error) {
        return buildError(domain, error, null);
    }

    /**
     * The default message formats domain through its string form, while the error object itself
     * carries domain.getCode().
     */
    public static NcJSONObject buildError(NcDomain domain, NcError.Error error, String message) {
        if (TextUtils.isEmpty(message)) {
            message = String.format("(domain : %s, error : %s)", domain, error);
        }
        return buildError(domain.getCode(), error.getErrorCode(), message, null);
    }

}
