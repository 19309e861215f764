/*
 * Reads the app's policy and its maintenance notice from the configuration server, whose URL is
 * kept in NcEnvironment. Each public call forwards to a package overload that takes the api class
 * and domain, so NcMobileSdk can log the same work under its own name. Those overloads wrap the
 * callback with ApiLogHelper, check that the server URL is set, log the arguments and then make
 * the request. Request errors reach the wrapped callback through ApiResultListener.
 * getConfiguration chains two requests, the policy key and then the policy, and may filter the
 * answer. showMaintenanceInfo adds a dialog before it answers.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.ConfigRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.List;

/**
 * The app's configuration and maintenance notice, from the configuration server.
 */
public class NcConfiguration {
    private static final String TAG = "NcConfiguration";
    /**
     * The kind of configuration this SDK asks for: the app's own.
     */
    private static final int APP_CONFIG_TYPE = 1;

    private NcConfiguration() {
    }

    public static String getConfigurationServerUrl(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getConfigurationServerUrl", NcDomain.NcConfiguration_GetConfigurationServerUrl);
        // The result of isValid is not used: the call is only checked and logged, and the stored
        // URL is returned either way.
        new Validate(md, false).isValid();
        return NcEnvironment.get().getConfigurationServerUrl();
    }

    public static void setConfigurationServerUrl(String configurationServerUrl, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setConfigurationServerUrl", NcDomain.NcConfiguration_SetConfigurationServerUrl);
        Validate validate = new Validate(md, false);
        // An empty URL is rejected, and the stored one stays unchanged.
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
        if (!validate.isValid()) {
            return;
        }
        NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
    }

    /**
     * Asks for the app's policy key, then for its policy; answers the policy's fields named in
     * customFieldKeys (all of them when none is named).
     */
    public static void getConfiguration(String appVersion, List<String> customFieldKeys, NcCallback cb, MetaData metaData) {
        getConfiguration(TAG, NcDomain.NcConfiguration_GetConfiguration, appVersion, customFieldKeys, cb, metaData);
    }

    /**
     * The call, logged as apiClass's under domain (NcMobileSdk offers it too).
     */
    static void getConfiguration(String apiClass, NcDomain domain, String appVersion, List<String> customFieldKeys, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(apiClass, "getConfiguration", domain);
        // Every answer below goes to c, the wrapped callback, never to cb directly.
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        // This checks the stored URL, not an argument. Unless a server URL is set, no request is
        // made and the validation error is answered instead.
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", NcEnvironment.get().getConfigurationServerUrl()));
        validate.setLog("appVersion=%s, customFieldKeys=%s", appVersion, customFieldKeys);
        if (!validate.isValid()) {
            return;
        }
        // Only the URL is checked; appVersion and customFieldKeys pass through as given, null
        // included.
        requestConfiguration(appVersion, customFieldKeys, c, md);
    }

    private static void requestConfiguration(final String appVersion, final List<String> customFieldKeys, final NcCallback c, final MetaData md) {
        // The policy key's answer is not read. It only gates the second request, and a failure of
        // either request reaches c through ApiResultListener.
        ConfigRequest.getPolicyKey(APP_CONFIG_TYPE, new ApiResultListener(c, md) {
            @Override
            public void onResponse(HttpResponse response) {
                // The policy is requested only after the policy-key request succeeds, so the two
                // run strictly in this order.
                ConfigRequest.getConfiguration(APP_CONFIG_TYPE, appVersion, new ApiResultListener(c, md) {
                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject policy = response.getData();
                        // A null or empty key list answers the whole policy unfiltered.
                        if (customFieldKeys == null || customFieldKeys.isEmpty()) {
                            c.onCompleted(NcResultBuilder.buildSuccess(policy));
                            return;
                        }
                        NcJSONObject fields = new NcJSONObject();
                        // With keys ["a","z"] and policy {"a":1,"b":2}, the answer is {"a":1}:
                        // keys the policy lacks are skipped, and a repeated key just writes the
                        // same value again.
                        for (String key : customFieldKeys) {
                            if (policy.has(key)) {
                                fields.put(key, policy.opt(key));
                            }
                        }
                        c.onCompleted(NcResultBuilder.buildSuccess(fields));
                    }
                }).execute(md);
            }
        }).execute(md);
    }

    public static void getMaintenanceInfo(String appVersion, String languageCode, NcCallback cb, MetaData metaData) {
        getMaintenanceInfo(TAG, NcDomain.NcConfiguration_GetMaintenanceInfo, appVersion, languageCode, cb, metaData);
    }

    /**
     * This mirrors the getConfiguration overload: wrap, check the URL, log the arguments, then
     * request.
     */
    static void getMaintenanceInfo(String apiClass, NcDomain domain, String appVersion, String languageCode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(apiClass, "getMaintenanceInfo", domain);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", NcEnvironment.get().getConfigurationServerUrl()));
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        if (!validate.isValid()) {
            return;
        }
        requestMaintenanceInfo(appVersion, languageCode, c, md);
    }

    /**
     * Gets the maintenance info and, when there is a notice, shows it; answers once the notice is closed.
     */
    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode, NcCallback cb, MetaData metaData) {
        showMaintenanceInfo(TAG, NcDomain.NcConfiguration_ShowMaintenanceInfo, activity, appVersion, languageCode, cb, metaData);
    }

    static void showMaintenanceInfo(String apiClass, NcDomain domain, Activity activity, String appVersion, String languageCode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(apiClass, "showMaintenanceInfo", domain);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        // The activity is checked here because the notice dialog is built on it.
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", NcEnvironment.get().getConfigurationServerUrl()));
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        if (!validate.isValid()) {
            return;
        }
        requestAndShowMaintenanceInfo(activity, appVersion, languageCode, c, md);
    }

    /**
     * This shares the request with getMaintenanceInfo and adds only the dialog step before the
     * answer.
     */
    private static void requestAndShowMaintenanceInfo(final Activity activity, String appVersion, String languageCode, final NcCallback c, MetaData md) {
        requestMaintenanceInfo(appVersion, languageCode, new NcCallback() {
            @Override
            public void onCompleted(final NcResult result) {
                // A failed result has no message, so it is passed on at once. The same happens
                // when the message is empty or the activity is finishing, and no dialog is shown.
                String message = result.isSucceed() ? result.getData().optString("message") : null;
                if (TextUtils.isEmpty(message) || activity.isFinishing()) {
                    c.onCompleted(result);
                    return;
                }
                NcAlertDialog dialog = NcAlertDialog.build(activity);
                String title = result.getData().optString("title");
                // When the answer has no title, the title falls back to the SDK's notice string
                // resource.
                dialog.setTitle(TextUtils.isEmpty(title) ? ResourceUtils.getString(activity, "ncmop_common_notice") : title);
                dialog.setMessage(message);
                // The confirm button has no listener of its own, so pressing it just closes the
                // dialog and triggers the dismiss listener below.
                dialog.setPositiveButton(ResourceUtils.getString(activity, "ncmop_common_confirm"), null);
                // The answer waits for dismissal, so the caller hears back, with the same result,
                // only after the user closes the notice.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        c.onCompleted(result);
                    }
                });
                dialog.show();
            }
        }, md);
    }

    private static void requestMaintenanceInfo(String appVersion, String languageCode, final NcCallback c, MetaData md) {
        // The app id goes with the app version and language. On success, the server's data is
        // answered unchanged.
        ConfigRequest.getMaintenanceInfo(APP_CONFIG_TYPE, appVersion, languageCode, NcMobileSdk.getAppIdInternal(), new ApiResultListener(c, md) {
            @Override
            public void onResponse(HttpResponse response) {
                c.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
            }
        }).execute(md);
    }
}
