package com.sybenex.android.mop;

/**
 * Who a request speaks for: a session (SESSION, with the session or authn token) or the app itself
 * (APP, with an optional value).
 */
public class NcAccessToken {

    public enum Type {
        SESSION,
        APP
    }

    private final Type mType;
    private final String mValue;

    public NcAccessToken(Type type, String value) {
        mType = type;
        mValue = value;
    }

    public Type getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * The Authorization header: "Session <value>", or "App <app id>:<app signature>[:<value>]".
     */
    String toAuthorization() {
        if (mType == Type.SESSION) {
            return "Session " + mValue;
        }
        String app = "App " + NcMobileSdk.getAppIdInternal() + ":" + NcMobileSdk.getAppSignatureInternal();
        return mValue == null ? app : app + ":" + mValue;
    }
}
