/*
 * Bridges backup-authentication requests from a JSON parameter string to the NcBackupAuth SDK and
 * sends each answer back to the caller by name. Every public method posts its work to the UI
 * thread of UnityPlayer.currentActivity and returns, so results arrive later and only through the
 * callback. Inside the posted task the string is parsed into SdkParams and the named fields are
 * read. The SDK is then called with a callback that forwards its NcResult to
 * UnityUtils.sendMessage together with callbackId. A JSONException during parsing or reading is
 * answered instead with an INVALID_JSON_DATA error that carries the method's own NcDomain value,
 * the raw string and the same callbackId.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcBackupAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.Map;

public class NcBackupAuthUnity {

    /**
     * Identifies this class in the error reports built by sendJsonErrorMessage in every catch
     * block below.
     */
    private static final String TAG = NcBackupAuthUnity.class.getSimpleName();

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private NcBackupAuthUnity() {

    }

    /**
     * Asks NcBackupAuth for the available authentication types; apart from the callback, only the
     * metadata parsed from jsonParamsString is passed to the SDK.
     */
    public static void getAuthTypes(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // runOnUiThread queues the Runnable when called from another thread, so this method
        // returns before the SDK is reached; if the caller is already on the UI thread the task
        // runs immediately instead.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    p.getString("authType");

                    NcBackupAuth.getAuthTypes(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // callbackId goes back unchanged with the result, so several pending
                            // requests can share one object and callback name and still be told
                            // apart.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    // The NcDomain constant names the bridge method that failed, and
                    // jsonParamsString is passed exactly as received so the error can carry the
                    // input that could not be read.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcBackupAuth_GetAuthTypes, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Looks up details for the single authentication type named by the "authType" field.
     */
    public static void getAuthTypeInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String authType = p.getString("authType");

                    NcBackupAuth.getAuthTypeInfo(authType, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcBackupAuth_GetAuthTypeInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads "authType" and the "authParams" object and hands both to the SDK to begin an
     * authentication.
     */
    public static void startBackupAuthAuthentication(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String authType = p.getString("authType");
                    // authParams is read as a Map<String, Object>, so nested JSON values can be
                    // forwarded without a fixed set of keys.
                    Map<String, Object> authParams = p.getObjectMap("authParams");

                    NcBackupAuth.startBackupAuthAuthentication(authType, authParams, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcBackupAuth_StartBackupAuthAuthentication, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes the same authType and authParams as the start call, plus a "session" string.
     */
    public static void finishBackupAuthAuthentication(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String authType = p.getString("authType");
                    Map<String, Object> authParams = p.getObjectMap("authParams");
                    // All three fields are read before the SDK call, so a JSON failure on any one
                    // of them means the SDK is never reached and only the error reply is sent.
                    String session = p.getString("session");

                    NcBackupAuth.finishBackupAuthAuthentication(authType, authParams, session, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcBackupAuth_FinishBackupAuthAuthentication, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same inputs and reply path as startBackupAuthAuthentication, but the SDK is asked to begin a
     * registration.
     */
    public static void startBackupAuthRegistration(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String authType = p.getString("authType");
                    Map<String, Object> authParams = p.getObjectMap("authParams");

                    NcBackupAuth.startBackupAuthRegistration(authType, authParams, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcBackupAuth_StartBackupAuthRegistration, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Completes a registration with authType, authParams and a "session" string, mirroring
     * finishBackupAuthAuthentication field for field.
     */
    public static void finishBackupAuthRegistration(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String authType = p.getString("authType");
                    Map<String, Object> authParams = p.getObjectMap("authParams");
                    String session = p.getString("session");

                    NcBackupAuth.finishBackupAuthRegistration(authType, authParams, session, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcBackupAuth_FinishBackupAuthRegistration, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
