/*
 * Describes an error as a numeric code, a text and an optional exception, built directly or read
 * from JSON by Gson through the serialized names.
 */
package com.sybenex.android.mop.cligate.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorData {
    @SerializedName("error")
    private int code;
    /**
     * When reading, "text" is the primary key and "message" an accepted alternative; writing uses
     * "text".
     */
    @SerializedName(value = "text", alternate = {"message"})
    private String message;
    @SerializedName("exception")
    private Exception exception;

    public ErrorData(int code, String message, Exception e) {
        this.code = code;
        this.message = message;
        this.exception = e;
    }

    /**
     * Leaves exception null.
     */
    public ErrorData(int code, String text) {
        this.code = code;
        this.message = text;
    }

    /**
     * Reads the "error" and "text" (or "message") keys. Missing keys leave code at 0 and message null.
     */
    public static ErrorData get(JSONObject jsonObject) {
        return new Gson().fromJson(jsonObject.toString(), ErrorData.class);
    }

    /**
     * Wraps a JSON parsing failure with the fixed code 1006 and the text "Json Exception", keeping
     * the exception for later inspection.
     */
    public static ErrorData makeJsonError(JSONException exception) {
        return new ErrorData(1006, "Json Exception", exception);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "ErrorData{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", exception=" + exception +
                '}';
    }
}
