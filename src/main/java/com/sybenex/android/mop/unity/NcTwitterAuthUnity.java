/*
 * Forwards Unity requests for Twitter login, logout, tokens and login state to NcTwitterAuth.
 * Every method has the same shape: it posts work to the UI thread of UnityPlayer.currentActivity,
 * builds SdkParams from the JSON string only to get its metadata, and calls the matching
 * NcTwitterAuth method. The NcResult is relayed to the caller's Unity object and method with
 * callbackId attached. If building SdkParams or reading its metadata throws, an INVALID_JSON_DATA
 * error with that method's own NcDomain constant goes to the same target instead.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcTwitterAuth;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcTwitterAuthUnity {
    private static final String TAG = NcTwitterAuthUnity.class.getSimpleName();

    /**
     * Starts a Twitter login with the current activity passed in, whereas logoutTwitter and
     * getTwitterLoginState call NcTwitterAuth without one.
     */
    public static void loginTwitter(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No request fields are read here. Even so, a JSONException from SdkParams or
                // getMetaData still stops the call and produces an INVALID_JSON_DATA reply.
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterAuth.loginTwitter(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterAuth_LoginTwitter, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Logs out of Twitter, handing NcTwitterAuth only the callback and metadata, with no activity.
     */
    public static void logoutTwitter(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterAuth.logoutTwitter(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterAuth_LogoutTwitter, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Requests the Twitter auth token through the current activity. The token comes back only in
     * the Unity callback keyed by callbackId, never as a return value.
     */
    public static void getTwitterAuthToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterAuth.getTwitterAuthToken(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterAuth_GetTwitterAuthToken, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Follows the same pattern as getTwitterAuthToken but calls
     * NcTwitterAuth.getTwitterAuthnToken. Errors carry a separate NcDomain constant, so Unity can
     * tell the two failures apart.
     */
    public static void getTwitterAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterAuth.getTwitterAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterAuth_GetTwitterAuthnToken, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Queries the login state without an activity. The reply reaches Unity only through the
     * callback.
     */
    public static void getTwitterLoginState(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterAuth.getTwitterLoginState(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterAuth_GetTwitterLoginState, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Runs NcTwitterAuth.loginViaTwitter with the current activity. It differs from loginTwitter
     * here only in the NcTwitterAuth method and NcDomain constant it uses.
     */
    public static void loginViaTwitter(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterAuth.loginViaTwitter(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterAuth_LoginViaTwitter, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
