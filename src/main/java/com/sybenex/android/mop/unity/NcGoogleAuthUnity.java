/*
 * Bridges Unity to NcGoogleAuth for Google and Google Play Games login and logout, login-state
 * queries and authentication token requests. All nine entry points share one shape: post a
 * Runnable to the UI thread of UnityPlayer.currentActivity, parse the JSON parameter string into
 * SdkParams, call the matching NcGoogleAuth method with the activity, a callback and the parsed
 * metadata, then pass the NcResult to UnityUtils.sendMessage with the caller's object name,
 * callback name and callbackId. None reads any argument beyond the metadata. On JSONException the
 * SDK is skipped and INVALID_JSON_DATA is sent under the method's own NcDomain.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleAuth;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcGoogleAuthUnity {
    /**
     * Simple class name, passed as the first argument of every sendJsonErrorMessage call in this
     * class.
     */
    private static final String TAG = NcGoogleAuthUnity.class.getSimpleName();

    /**
     * Returns as soon as the Runnable is posted; runOnUiThread runs it immediately only if the
     * caller is already on the UI thread, otherwise it is queued, and the login outcome reaches
     * Unity later through the callback.
     */
    public static void loginViaGoogle(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // UnityPlayer.currentActivity is read when the Runnable runs, so the SDK
                    // receives whichever activity is current on the UI thread at that moment.
                    NcGoogleAuth.loginViaGoogle(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // The NcResult is forwarded without inspection; callbackId travels
                            // with it so Unity can pair this reply with its request when several
                            // calls overlap.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // Parsing failed, so NcGoogleAuth is not called; the raw string and callbackId
                    // are echoed in the INVALID_JSON_DATA reply under this method's domain.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_LoginViaGoogle, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same flow as loginViaGoogle but calling NcGoogleAuth.loginViaGooglePlayGame; its errors
     * carry a separate domain constant.
     */
    public static void loginViaGooglePlayGame(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.loginViaGooglePlayGame(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_LoginViaGooglePlayGame, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Distinct from loginViaGooglePlayGame: it calls NcGoogleAuth.loginGooglePlayGame and reports
     * parse errors under NcGoogleAuth_LoginGooglePlayGame.
     */
    public static void loginGooglePlayGame(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.loginGooglePlayGame(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_LoginGooglePlayGame, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Logout takes no arguments besides metadata; its NcResult is sent back through the same
     * object, callback and callbackId as any other request.
     */
    public static void logoutGooglePlayGame(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.logoutGooglePlayGame(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // A parse failure on a logout request is still reported, so the Unity caller
                    // gets a reply for its callbackId instead of none.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_LogoutGooglePlayGame, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Whatever state NcGoogleAuth puts in the NcResult is passed on unchanged; this bridge keeps
     * no login state of its own.
     */
    public static void getGooglePlayGameLoginState(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.getGooglePlayGameLoginState(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Any token produced by NcGoogleAuth.getGooglePlayGameAuthnToken reaches Unity only inside the
     * NcResult given to sendMessage; nothing is cached here.
     */
    public static void getGooglePlayGameAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.getGooglePlayGameAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same token path as getGooglePlayGameAuthnToken but through NcGoogleAuth.getGoogleAuthnToken;
     * errors use NcGoogleAuth_GetGoogleAuthnToken.
     */
    public static void getGoogleAuthnToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.getGoogleAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_GetGoogleAuthnToken, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Calls NcGoogleAuth.loginGoogle, a separate call from loginViaGoogle with its own error
     * domain; the flow is otherwise identical.
     */
    public static void loginGoogle(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.loginGoogle(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_LoginGoogle, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Calls NcGoogleAuth.logoutGoogle; on a parse failure the SDK is never reached and Unity
     * receives only the INVALID_JSON_DATA reply.
     */
    public static void logoutGoogle(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcGoogleAuth.logoutGoogle(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAuth_LogoutGoogle, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
