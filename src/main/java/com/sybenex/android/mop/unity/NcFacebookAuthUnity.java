/*
 * Bridges Unity calls to NcFacebookAuth. Every method posts work to the current Unity activity's
 * UI thread and routes the NcResult from its callback to UnityUtils.sendMessage, with the Unity
 * object name, callback method name and callback id. All but revokeFacebookAllPermissions first
 * parse the JSON string into SdkParams and pass its metadata as the last argument; several also
 * pass UnityPlayer.currentActivity as the first argument. Parse failures are reported as
 * INVALID_JSON_DATA with the operation's NcDomain value. The exception is getFacebookAccessToken,
 * which catches any Exception and sends an unknown error.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookAuth;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcFacebookAuthUnity {
    /**
     * Passed as the first argument of every JSON or unknown-error report sent from this bridge.
     */
    private static final String TAG = NcFacebookAuthUnity.class.getSimpleName();

    /**
     * Catches Exception rather than JSONException, so a synchronous failure from
     * NcFacebookAuth.getFacebookAccessToken is also turned into an unknown-error message for this
     * callbackId.
     */
    public static void getFacebookAccessToken(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.getFacebookAccessToken(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // The callback may fire after run() has returned; it still passes
                            // callbackId, so Unity receives the same id it sent with the request.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (Exception e) {
                    UnityUtils.sendUnknownErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcFacebookAuth_GetFacebookAccessToken,
                            e,
                            callbackId);
                }
            }
        });
    }

    /**
     * Besides the metadata, this is the only method here that reads a field: a publishPermissions
     * string array passed between the activity and the callback.
     */
    public static void addFacebookPublishPermissions(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    // Read before the SDK call, so if reading publishPermissions throws
                    // JSONException, NcFacebookAuth.addFacebookPublishPermissions never runs and
                    // INVALID_JSON_DATA is sent with the raw JSON.
                    String[] publishPermissions = params.getStringArray("publishPermissions");

                    NcFacebookAuth.addFacebookPublishPermissions(UnityPlayer.currentActivity, publishPermissions, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_AddFacebookPublishPermissions,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads only the metadata from the JSON and passes the activity, a callback and that metadata.
     * loginViaFacebook, getFacebookAuthnToken and linkFacebook follow the same pattern and differ
     * only in the NcFacebookAuth method called and the NcDomain value on error.
     */
    public static void loginFacebook(final String unityObjectName,
                                     final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.loginFacebook(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // Only JSONException is caught here; the error goes to the same Unity object
                    // and method that would receive a successful result.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_LoginFacebook,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void loginViaFacebook(final String unityObjectName,
                                        final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.loginViaFacebook(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_LoginViaFacebook,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getFacebookAuthnToken(final String unityObjectName,
                                             final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.getFacebookAuthnToken(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_GetFacebookAuthnToken,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void linkFacebook(final String unityObjectName,
                                    final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.linkFacebook(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_LinkFacebook,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Unlike the login calls, no activity is passed; only the callback and the metadata reach
     * NcFacebookAuth.logoutFacebook.
     */
    public static void logoutFacebook(final String unityObjectName,
                                      final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.logoutFacebook(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_LogoutFacebook,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same shape as logoutFacebook, with no activity passed; only the NcFacebookAuth method and
     * the NcDomain value on error differ.
     */
    public static void getFacebookLoginState(final String unityObjectName,
                                             final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAuth.getFacebookLoginState(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAuth_GetFacebookLoginState,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * jsonParamsString is accepted but never parsed. No metadata is passed and there is no error
     * path, while the four-string Unity signature stays the same as in the other methods.
     */
    public static void revokeFacebookAllPermissions(final String unityObjectName,
                                                    final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NcFacebookAuth.revokeFacebookAllPermissions(new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                    }
                });
            }
        });
    }
}
