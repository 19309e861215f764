/*
 * Exposes NcConfiguration to JSON-driven callers in two styles. The server URL getter and setter
 * run synchronously on the calling thread; the getter returns its value directly, and both only
 * print JSON errors. The other three methods post to the UI thread of UnityPlayer.currentActivity
 * and answer later through UnityUtils.sendMessage with the caller's callbackId. If the JSON cannot
 * be read, they send an INVALID_JSON_DATA error tagged with the matching NcDomain value.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcConfiguration;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcConfigurationUnity {

    private static final String TAG = NcConfigurationUnity.class.getSimpleName();

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private NcConfigurationUnity() {

    }

    /**
     * Runs on the calling thread and returns the SDK value after UnityUtils.returnStringToUnity
     * has converted it.
     */
    public static String getConfigurationServerUrl(String jsonParamsString) {
        try {
            SdkParams p = new SdkParams(jsonParamsString);
            return UnityUtils.returnStringToUnity(NcConfiguration.getConfigurationServerUrl(p.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcConfiguration_GetConfigurationServerUrl, e);
        }

        // Reached only after a JSONException, so the caller gets an empty string rather than an
        // exception.
        return "";
    }

    /**
     * Reads "configurationServerUrl" and passes it to the SDK; nothing is returned. When the JSON
     * is malformed the SDK setter is not called, and the error is only printed.
     */
    public static void setConfigurationServerUrl(String jsonParamsString) {
        try {
            SdkParams p = new SdkParams(jsonParamsString);

            NcConfiguration.setConfigurationServerUrl(p.getString("configurationServerUrl"), p.getMetaData());

        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcConfiguration_SetConfigurationServerUrl, e);
        }
    }

    public static void getConfiguration(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // appVersion and the customFieldKeys list are both read before the SDK call
                    // starts, so a JSON failure on either one stops the request and only the error
                    // reply is sent.
                    NcConfiguration.getConfiguration(p.getString("appVersion"), p.getStringList("customFieldKeys"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcConfiguration_GetConfiguration, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getMaintenanceInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // Needs appVersion and languageCode; unlike showMaintenanceInfo it passes no
                    // activity to the SDK.
                    NcConfiguration.getMaintenanceInfo(p.getString("appVersion"), p.getString("languageCode"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcConfiguration_GetMaintenanceInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void showMaintenanceInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String appVersion = p.getString("appVersion");
                    String languageCode = p.getString("languageCode");

                    // Same two inputs as getMaintenanceInfo, plus the current activity as the
                    // first argument.
                    NcConfiguration.showMaintenanceInfo(UnityPlayer.currentActivity, appVersion, languageCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcConfiguration_ShowMaintenanceInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);

                }
            }
        });
    }
}
