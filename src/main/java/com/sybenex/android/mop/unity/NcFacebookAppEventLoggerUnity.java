/*
 * Bridges Unity calls to NcFacebookAppEventLogger, running each one on the current Unity
 * activity's UI thread after parsing a JSON parameter string into SdkParams. activateApp and
 * deactivateApp take only the JSON and have no Unity receiver, so their JSON errors are only
 * printed through printJsonErrorMessage. logPurchase and logEvent forward the NcResult to a named
 * Unity object and method together with the caller's callback id. Those two catch any Exception
 * and report it through sendUnknownErrorMessage rather than as a JSON error.
 */
package com.sybenex.android.mop.unity;

import android.os.Bundle;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcFacebookAppEventLogger;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcFacebookAppEventLoggerUnity {
    /**
     * Used only as the first argument of sendUnknownErrorMessage in logPurchase and logEvent.
     */
    private static final String TAG = NcFacebookAppEventLoggerUnity.class.getSimpleName();

    /**
     * Passes the activity and the metadata, with no callback. Because no Unity object or method
     * name is given, a JSONException can only be printed, never sent back.
     */
    public static void activateApp(final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAppEventLogger.activateApp(
                            UnityPlayer.currentActivity, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.printJsonErrorMessage(
                            NcDomain.NcFacebookAppEventLogger_ActivateApp, e);
                }
            }
        });
    }

    /**
     * Mirrors activateApp and differs only in the NcFacebookAppEventLogger method called and the
     * NcDomain value printed on error.
     */
    public static void deactivateApp(final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookAppEventLogger.deactivateApp(
                            UnityPlayer.currentActivity, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.printJsonErrorMessage(
                            NcDomain.NcFacebookAppEventLogger_DeactivateApp, e);
                }
            }
        });
    }

    public static void logPurchase(final String unityObjectName,
                                   final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    // All three values are read before the SDK call, so a failure reading
                    // purchaseAmount, currencyCode or parameters skips logPurchase altogether. The
                    // boxed Double from getDouble is passed straight through.
                    Double purchaseAmount = params.getDouble("purchaseAmount");
                    String currencyCode = params.getString("currencyCode");
                    Bundle parameters = params.getBundle("parameters");

                    NcFacebookAppEventLogger.logPurchase(UnityPlayer.currentActivity,
                            purchaseAmount, currencyCode, parameters,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, ncResult, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // Because Exception is caught rather than JSONException, an exception thrown
                    // synchronously by logPurchase itself is also sent to Unity as an unknown
                    // error with this call's domain and callbackId.
                    UnityUtils.sendUnknownErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAppEventLogger_LogPurchase, e, callbackId);
                }
            }
        });
    }

    public static void logEvent(final String unityObjectName,
                                final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    String eventName = params.getString("eventName");
                    // valueToSum is read with optDouble, while eventName and parameters use get
                    // accessors. The Double it returns goes to logEvent unchanged.
                    Double valueToSum = params.optDouble("valueToSum");
                    Bundle parameters = params.getBundle("parameters");

                    NcFacebookAppEventLogger.logEvent(UnityPlayer.currentActivity,
                            eventName, valueToSum, parameters, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, ncResult, callbackId);
                                }
                            }, params.getMetaData());
                } catch (Exception e) {
                    // As in logPurchase, any Exception, including one thrown synchronously by
                    // logEvent, is reported as an unknown error rather than INVALID_JSON_DATA.
                    UnityUtils.sendUnknownErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookAppEventLogger_LogEvent, e, callbackId);
                }
            }
        });
    }
}
