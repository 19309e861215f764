/*
 * Builds the three app-configuration requests: the policy key, the configuration itself and
 * maintenance info. Each one targets the configuration server by calling setHost with
 * NcEnvironment's configuration server URL, and each uses an APP token with no value. The two GET
 * requests put their inputs in the URL through Utils.addParameterToUrl, while the maintenance
 * request sends them as a POST JSON body.
 */
package com.sybenex.android.mop.apigate.requests;

import android.text.TextUtils;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequest {

    private static final String TAG = ConfigRequest.class.getSimpleName();
    private static final int PLATFORM_TYPE = 1;

    public static NcHttpRequest getPolicyKey(int appConfigType, BaseHttpRequest.Listener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", NcMobileSdk.getAppIdInternal());
        params.put("app_config_type", String.valueOf(appConfigType));

        String url = Utils.addParameterToUrl(Apis.POLICY_KEY, params);

        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcHttpRequest httpRequest = new NcHttpRequest(Method.GET, url, null, token, listener);
        httpRequest.setHost(NcEnvironment.get().getConfigurationServerUrl());
        return httpRequest;
    }

    public static NcHttpRequest getConfiguration(int appConfigType, String appVersion, BaseHttpRequest.Listener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", NcMobileSdk.getAppIdInternal());
        params.put("app_config_type", String.valueOf(appConfigType));
        // A null or empty appVersion falls back to the SDK's stored app version.
        params.put("app_version", TextUtils.isEmpty(appVersion) ? NcMobileSdk.getAppVersionInternal() : appVersion);

        String url = Utils.addParameterToUrl(Apis.POLICY_CONFIGURATION, params);

        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcHttpRequest httpRequest = new NcHttpRequest(Method.GET, url, null, token, listener);
        httpRequest.setHost(NcEnvironment.get().getConfigurationServerUrl());
        return httpRequest;
    }

    public static NcHttpRequest getMaintenanceInfo(int appConfigType, String appVersion, String languageCode, String appId, BaseHttpRequest.Listener listener) {
        final String macAddress = Utils.getMacAddress(NcMobileSdk.getApplicationContext());

        // Declared as JSONObject, so the compiler demands the JSONException catch, even though the
        // NcJSONObject put overrides already catch and log it themselves.
        JSONObject body = new NcJSONObject();
        try {
            // app_id comes from the SDK, while check_value below uses the appId argument, so the
            // two can differ.
            body.put("app_id", NcMobileSdk.getAppIdInternal());
            body.put("app_version", appVersion);
            body.put("app_config_type", appConfigType);
            body.put("platform_type", PLATFORM_TYPE);
            body.put("language_code", languageCode);
            // Joins appId and the MAC address with a pipe; for example, appId "A" and MAC "m" give
            // "A|m".
            body.put("check_value", String.format("%s|%s", appId, macAddress));
            body.put("time_zone", NcUtil.getTimeZoneOffset());
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
        }

        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcHttpRequest httpRequest = new NcHttpRequest(Method.POST, Apis.POLICY_MAINTENANCE, body, token, 33, null, listener);
        httpRequest.setHost(NcEnvironment.get().getConfigurationServerUrl());
        return httpRequest;
    }

}
