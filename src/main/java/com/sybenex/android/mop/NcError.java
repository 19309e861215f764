package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * The SDK's own error codes. Server errors keep the server's codes; these mark what the SDK itself
 * found wrong.
 */
public class NcError {

    public enum Error {
        UNKNOWN(9000),
        INVALID_PARAMETER(9001),
        NOT_INITIALIZED(9002),
        INVALID_JSON_DATA(9003),
        USER_CANCELED(9004),
        INVALID_RESPONSE_DATA(9005),
        UNAVAILABLE_SERVER(9006),
        TOO_BUSY(9007),
        RESOURCE_DENY(9008),
        FAILED_GUARDIAN_POLICY(9009),
        INVALID_ITEM_INFO(9101),
        INVALID_PAYMENT_ID(9102),
        ITEM_ALREADY_OWNED(9103),
        NOT_SUPPORTED_STORE(9104),
        IAB_SETUP(9111),
        IAB_PURCHASE_FAIL(9112),
        IAB_CONSUMING_ITEM(9113),
        IAB_INVALID_GOODS_KEY(9114),
        IAB_INVALID_PURCHASE_STATE(9115),
        FACEBOOK_LOGIN_FAIL(9201),
        FACEBOOK_GRAPH_REQUEST_FAIL(9202),
        FACEBOOK_GAME_REQUESTS_FAIL(9203),
        FACEBOOK_SHARE_LINK_FAIL(9204);

        private final int errorCode;

        Error(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * An error in the server's form ({error, text}), for a reply the SDK makes up in place of the server's.
     */
    public static NcJSONObject buildErrorJsonObject(Error error, String message) {
        NcJSONObject errorObject = new NcJSONObject();
        errorObject.put("error", error.getErrorCode());
        errorObject.put("text", message);
        return errorObject;
    }
}
