/*
 * Exposes the NcMobileSdk static API to Unity scripts as static methods that take their arguments
 * as one JSON string. Each method wraps that string in SdkParams and reads its named keys. It adds
 * UnityPlayer.currentActivity where the SDK wants an activity or context, and passes the parsed
 * metaData map last. Methods that return a value return it directly, falling back to "" or false
 * when a JSONException occurs. Asynchronous calls instead take a Unity object name, method name
 * and tag, and send each NcResult or JSON error to that Unity method through UnityUtils. Five
 * methods run their SDK call on the activity's UI thread; the rest run on the caller's thread.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;
import android.util.Log;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance or mutable static state; every method is static and forwards to NcMobileSdk,
 * or to NcUtil for the time zone offset.
 */
public class NcMobileSdkUnity {
    /**
     * Identifies this bridge as the first argument of each sendJsonErrorMessage call and in the
     * Log.d call in setEnvironment.
     */
    private static final String TAG = "NcMobileSdkUnity";

    /**
     * Private, so the class cannot be instantiated from outside and is used only through its
     * static methods.
     */
    private NcMobileSdkUnity() {
    }


    /**
     * NcMobileSdk.initialize(Context context, String targetAppId, String appSignature, String appVersion, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {
     *            "targetAppId":"0001", "appSignature":"12345", "appVersion":"1.0", "metaData": {}
     *        }
     */
    public synchronized static void initialize(final String jsonParams) {
        // Being synchronized static, this locks on the class object, so concurrent initialize
        // calls run one after another; no other method here takes that lock. All three strings are
        // read before the SDK call. If parsing or a read throws JSONException,
        // NcMobileSdk.initialize is not reached and the failure goes only to
        // printJsonErrorMessage, with nothing sent back to Unity.
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            String targetAppId = sdkParams.getString("targetAppId");
            String appSignature = sdkParams.getString("appSignature");
            String appVersion = sdkParams.getString("appVersion");

            // The current Unity activity is passed as the SDK's context, since Unity supplies no
            // Context of its own in jsonParams.
            NcMobileSdk.initialize(UnityPlayer.currentActivity, targetAppId, appSignature, appVersion, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_Initialize, e);
        }
    }


    /**
     * NcMobileSdk.getApplicationContext() -> Context
     */
    public static Context getApplicationContext() {
        // Takes no JSON and returns NcMobileSdk's context object directly. setApplicationContext,
        // getLanguageCode and getCountryCode each hand the current Unity activity to
        // setApplicationContextInternal.
        return NcMobileSdk.getApplicationContext();
    }


    /**
     * NcMobileSdk.setApplicationContextInternal(Context context)
     */
    public static void setApplicationContext() {
        // Uses the activity current at call time. getLanguageCode and getCountryCode repeat this
        // same call before their lookups.
        NcMobileSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
    }


    /**
     * NcMobileSdk.setEnableLog(boolean isShow, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"isShow":false, "metaData": {}}
     */
    public static void setEnableLog(final String jsonParams) {
        // If the JSON cannot be parsed, setEnableLog is never called, so this call leaves the
        // logging flag as it was and Unity receives no result.
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            NcMobileSdk.setEnableLog(sdkParams.getBoolean("isShow"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetEnableLog, e);
        }
    }


    /**
     * NcMobileSdk.setAddress(Map<String, String> address, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"apiUrl":"<url>",
     *        "loginWebUrl":"<url>", "metaData": {}}
     */
    public static void setAddress(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            String apiUrl = sdkParams.getString("apiUrl");
            String loginWebUrl = sdkParams.getString("loginWebUrl");

            // Renames the Unity-side camelCase keys to the snake_case keys the SDK map uses, e.g.
            // {"apiUrl":"A","loginWebUrl":"B"} becomes {"api_url":"A","login_web_url":"B"}. Both
            // reads happen before the map is built, so a failed read means setAddress is never
            // called with a partial map.
            Map<String, String> address = new HashMap<String, String>();
            address.put("api_url", apiUrl);
            address.put("login_web_url", loginWebUrl);

            NcMobileSdk.setAddress(address, sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetAddress, e);
        }
    }


    /**
     * NcMobileSdk.getSdkVersion(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getSdkVersion(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // The SDK's string goes through UnityUtils.returnStringToUnity before it is returned.
            // The other String getters here do the same, except getEnvironment, which builds its
            // own JSON text.
            return UnityUtils.returnStringToUnity(NcMobileSdk.getSdkVersion(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetSdkVersion, e);
        }

        // Reached only after a JSONException: Unity gets "" instead of an error, so a parse
        // failure is visible only through printJsonErrorMessage.
        return "";
    }


    /**
     * NcMobileSdk.updateAppVersion(String appVersion, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"appVersion":"1.0", "metaData": {}}
     */
    public static void updateAppVersion(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // The version is read from "appVersion". If parsing or the read fails,
            // updateAppVersion is not called and this call changes nothing.
            NcMobileSdk.updateAppVersion(sdkParams.getString("appVersion"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_UpdateAppVersion, e);
        }
    }


    /**
     * NcMobileSdk.getAppVersion(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getAppVersion(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getAppVersion(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetAppVersion, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.getAppId(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getAppId(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Same shape as getAppVersion: parse, query with metaData, pass the string through
            // returnStringToUnity, and fall back to "" on a JSON error.
            return UnityUtils.returnStringToUnity(NcMobileSdk.getAppId(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetAppId, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.getAppSignature(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getAppSignature(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getAppSignature(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetAppSignature, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.openWebView(Activity activity, String url, boolean authRequired, NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "url":"<url>",
     *            "authRequired":false, "metaData": {}
     *        }
     */
    public static void openWebView(final String unityObjectName, final String unityCallbackName,
                                   final String unityCallbackTag, final String jsonParams) {
        // Parsing and the SDK call both run on the caller's thread, unlike showMaintenanceInfo and
        // showAgreement, which post to the UI thread. The anonymous callback captures the three
        // final Unity arguments, so whenever the SDK completes, the result goes to
        // unityCallbackName on unityObjectName along with unityCallbackTag.
        try {
            final SdkParams sdkParams = new SdkParams(jsonParams);
            String url = sdkParams.getString("url");
            boolean authRequired = sdkParams.getBoolean("authRequired");

            NcMobileSdk.openWebView(UnityPlayer.currentActivity, url, authRequired, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException e) {
            // A malformed request is still answered through the same Unity method and tag, with
            // INVALID_JSON_DATA and the raw jsonParams, so Unity gets a message on both the
            // success and parse-failure paths.
            UnityUtils.sendJsonErrorMessage(TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcMobileSdk_OpenWebView,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParams,
                    unityCallbackTag);
        }
    }


    /**
     * NcMobileSdk.setOnWebViewEventListener(OnWebViewEventListener listener, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, message)
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static void setOnWebViewEventListener(final String unityObjectName, final String unityCallbackName,
                                                 final String jsonParams) {
        try {
            // Only the JSON is parsed on the calling thread; registration is posted to the UI
            // thread. So a JSON error is reported before this method returns, while the listener
            // is set some time after it returns.
            final SdkParams sdkParams = new SdkParams(jsonParams);

            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getMetaData() is called inside run(), which cannot throw checked exceptions,
                    // so it does not declare JSONException. The listener wraps each custom value
                    // with toWebViewEventJsonString under the "custom_value" key.
                    NcMobileSdk.setOnWebViewEventListener(new OnWebViewEventListener() {
                        @Override
                        public void onCustomValueEvent(String customValue) {
                            String message = UnityUtils.toWebViewEventJsonString("custom_value", customValue);
                            // Unlike the result callbacks, this sendMessage takes a ready-made
                            // string and no tag. Unity receives one message per event for as long
                            // as the SDK keeps this listener.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, message);
                        }
                    }, sdkParams.getMetaData());
                }
            });
        } catch (JSONException e) {
            // The error call also omits the tag argument, matching the tagless event messages
            // above.
            UnityUtils.sendJsonErrorMessage(TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcMobileSdk_SetOnWebViewEventListener,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParams);
        }
    }


    /**
     * NcMobileSdk.isSmsAvailable(Map<String, Object> metaData) -> boolean
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static boolean isSmsAvailable(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Returns the SDK's answer as is. After a JSON error, the fallback below returns
            // false, the same value as a negative answer, so Unity cannot tell the two apart.
            return NcMobileSdk.isSmsAvailable(sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_IsSmsAvailable, e);
        }

        return false;
    }


    /**
     * NcMobileSdk.setSmsReceptionEnabled(boolean enable, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"enable":false, "metaData": {}}
     */
    public static void setSmsReceptionEnabled(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // The flag is read from "enable", whereas setEnableMapLog reads "enabled", so each
            // method's key must be matched exactly on the Unity side.
            NcMobileSdk.setSmsReceptionEnabled(sdkParams.getBoolean("enable"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetSmsReceptionEnabled, e);
        }
    }


    /**
     * NcMobileSdk.getDeviceId(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getDeviceId(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // A JSON error yields "" here, so callers should not treat an empty device id as a
            // real value without checking the log.
            return UnityUtils.returnStringToUnity(NcMobileSdk.getDeviceId(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetDeviceId, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.checkRuntimePermissions(Activity activity, String[] permissions,
     *                 NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "permissions": ["android.Manifest.permission.ACCESS_FINE_LOCATION"],
     *            "metaData": {}
     *        }
     */
    public static void checkRuntimePermissions(final String unityObjectName, final String unityCallbackName,
                                               final String unityCallbackTag, final String jsonParams) {
        try {
            final SdkParams sdkParams = new SdkParams(jsonParams);
            // The permissions are read as a String array; e.g. a one-element JSON array becomes a
            // one-element array passed with the current activity.
            String[] permissions = sdkParams.getStringArray("permissions");

            NcMobileSdk.checkRuntimePermissions(UnityPlayer.currentActivity, permissions, new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                }
            }, sdkParams.getMetaData());
        } catch (JSONException e) {
            // Same error path as openWebView, under the CheckRuntimePermissions domain.
            UnityUtils.sendJsonErrorMessage(TAG,
                    unityObjectName,
                    unityCallbackName,
                    NcDomain.NcMobileSdk_CheckRuntimePermissions,
                    NcError.Error.INVALID_JSON_DATA,
                    jsonParams,
                    unityCallbackTag);
        }
    }


    /**
     * NcMobileSdk.getDeviceLanguageCode(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getDeviceLanguageCode(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getDeviceLanguageCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetDeviceLanguageCode, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.getMobileCountryCode(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getMobileCountryCode(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getMobileCountryCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetMobileCountryCode, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.getSimCountryCode(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getSimCountryCode(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getSimCountryCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetSimCountryCode, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.setLanguageCode(String languageCode, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"languageCode":"ko", "metaData": {}}
     */
    public static void setLanguageCode(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // The code is read from "languageCode"; getLanguageCode below is the matching read.
            NcMobileSdk.setLanguageCode(sdkParams.getString("languageCode"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetLanguageCode, e);
        }
    }


    /**
     * NcMobileSdk.getLanguageCode(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getLanguageCode(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Hands the current activity to the SDK before the lookup, as setApplicationContext
            // does. This way NcMobileSdk holds that activity as its context when getLanguageCode
            // runs, whether or not setApplicationContext was called earlier.
            NcMobileSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getLanguageCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetLanguageCode, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.setRegion(String region, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"region":"KOR", "metaData": {}}
     */
    public static void setRegion(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            NcMobileSdk.setRegion(sdkParams.getString("region"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetRegion, e);
        }
    }


    /**
     * NcMobileSdk.getCountryCode(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getCountryCode(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Sets the context first for the same reason as getLanguageCode. refreshCountryCode
            // below does not do this.
            NcMobileSdk.setApplicationContextInternal(UnityPlayer.currentActivity);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getCountryCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetCountryCode, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.refreshCountryCode(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String refreshCountryCode(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Unlike getCountryCode, this does not set the application context before calling the
            // SDK.
            return UnityUtils.returnStringToUnity(NcMobileSdk.refreshCountryCode(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_RefreshCountryCode, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.setConfigurationServerUrl(String configurationServerUrl, String bucketName, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {
     *            "configurationServerUrl":"<url>",
     *            "bucketName": "bucketName", "metaData": {}
     *        }
     */
    public static void setConfigurationServerUrl(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Both strings are read as arguments before the call, so a failed read of either skips
            // the update entirely.
            NcMobileSdk.setConfigurationServerUrl(sdkParams.getString("configurationServerUrl"),
                    sdkParams.getString("bucketName"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetConfigurationServerUrl, e);
        }
    }


    /**
     * NcMobileSdk.getConfigurationServerUrl(Map<String, Object> metaData) -> String
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getConfigurationServerUrl(String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            return UnityUtils.returnStringToUnity(NcMobileSdk.getConfigurationServerUrl(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetConfigurationServerUrl, e);
        }

        return "";
    }


    /**
     * NcMobileSdk.getConfiguration(final String appVersion, final List<String> customFieldKeys,
     *          final NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "appVersion":"1.0",
     *            "customFieldKeys": ["critical_patch_tuple"],
     *            "metaData": {}
     *        }
     */
    public static void getConfiguration(final String unityObjectName, final String unityCallbackName,
                                        final String unityCallbackTag, final String jsonParams) {
        // The whole body, parsing included, is posted to the UI thread. So this returns to Unity
        // at once, and even a JSON error reaches the Unity callback later, from the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);
                    String appVersion = sdkParams.getString("appVersion");
                    // customFieldKeys is read as a List<String>, while checkRuntimePermissions
                    // reads its list as an array; each matches the SDK parameter type it feeds.
                    List<String> customFieldKeys = sdkParams.getStringList("customFieldKeys");

                    NcMobileSdk.getConfiguration(appVersion, customFieldKeys, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileSdk_GetConfiguration,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileSdk.getMaintenanceInfo(String appVersion, String languageCode,
     *          NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {"appVersion":"1.0", "languageCode":"ko", "metaData": {}}
     */
    public static void getMaintenanceInfo(final String unityObjectName, final String unityCallbackName,
                                          final String unityCallbackTag, final String jsonParams) {
        // Same UI-thread pattern as getConfiguration, but no activity is passed, unlike
        // showMaintenanceInfo.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);
                    String appVersion = sdkParams.getString("appVersion");
                    String languageCode = sdkParams.getString("languageCode");

                    NcMobileSdk.getMaintenanceInfo(appVersion, languageCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileSdk_GetMaintenanceInfo,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileSdk.showMaintenanceInfo(Activity activity, String appVersion, String languageCode,
     *                 NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {"appVersion":"1.0", "languageCode":"ko", "metaData": {}}
     */
    public static void showMaintenanceInfo(final String unityObjectName, final String unityCallbackName,
                                           final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);
                    String appVersion = sdkParams.getString("appVersion");
                    String languageCode = sdkParams.getString("languageCode");

                    // currentActivity is read when run() executes on the UI thread, not when Unity
                    // made the call.
                    NcMobileSdk.showMaintenanceInfo(UnityPlayer.currentActivity, appVersion, languageCode, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileSdk_ShowMaintenanceInfo,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileSdk.showAgreement(Activity activity, int displayType, Map<String, String> urls,
     *                 NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "displayType": 0x01, "urls": {"ko":"http://terms_url_ko"}, "metaData": {}
     *        }
     */
    public static void showAgreement(final String unityObjectName, final String unityCallbackName,
                                     final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // displayType is read as an int and urls as a string-to-string map; e.g.
                    // {"ko":"U"} gives one entry keyed "ko". Both are passed to the SDK as parsed.
                    int displayType = sdkParams.getInt("displayType");
                    Map<String, String> urls = sdkParams.getStringMap("urls");

                    NcMobileSdk.showAgreement(UnityPlayer.currentActivity, displayType, urls, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileSdk_ShowAgreement,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileSdk.setEnableMapLog(boolean enabled, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"enabled":false, "metaData": {}}
     */
    public static void setEnableMapLog(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // The flag key here is "enabled", not the "enable" used by setSmsReceptionEnabled.
            NcMobileSdk.setEnableMapLog(sdkParams.getBoolean("enabled"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetEnableMapLog, e);
        }
    }


    /**
     * NcMobileSdk.setEnvironment(Map<String, String> environment, Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {
     *            "environment": {"adid":"0000-1234-abcd-zzzz"}, "metaData": {}
     *        }
     */
    public static boolean setEnvironment(final String jsonParams) {
        try {
            // Logs the raw JSON at debug level before parsing, so the text appears in the log even
            // when parsing then fails.
            Log.d(TAG, "setEnvironment jsonParamsString : " + jsonParams);
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Returns the SDK's boolean. false also comes from the fallback after a JSON error, so
            // false alone does not show which happened.
            return NcMobileSdk.setEnvironment(sdkParams.getStringMap("environment"), sdkParams.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_SetEnvironment, e);
        }

        return false;
    }


    /**
     * NcMobileSdk.getEnvironment(Map<String, Object> metaData) -> Map<String, String>
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getEnvironment(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Serializes the SDK's map with JSONObject, e.g. a map with adid=A becomes
            // {"adid":"A"}. Unlike the other getters, the result does not go through
            // returnStringToUnity.
            Map<String, String> environment = NcMobileSdk.getEnvironment(sdkParams.getMetaData());
            return (new JSONObject(environment)).toString();
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetEnvironment, e);
        }

        return "";
    }


    /**
     * NcUtil.getTimeZoneOffset(Map<String, Object> metaData)
     *
     * @param jsonParams jsonParams = {"metaData": {}}
     */
    public static String getTimeZoneOffset(final String jsonParams) {
        try {
            SdkParams sdkParams = new SdkParams(jsonParams);
            // Calls NcUtil rather than NcMobileSdk, but reports errors under the
            // NcMobileSdk_GetTimeZoneOffset domain.
            return UnityUtils.returnStringToUnity(NcUtil.getTimeZoneOffset(sdkParams.getMetaData()));
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcMobileSdk_GetTimeZoneOffset, e);
        }

        return "";
    }

    public static void setForceErrorPayComplete(boolean force) {
        // Takes a plain boolean from Unity with no JSON or metaData, so there is no parse step and
        // no error path here.
        NcMobileSdk.setForceErrorPayComplete(force);
    }
}
