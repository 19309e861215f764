/*
 * Static wrappers around FacebookBridge. Each wrapper tags a MetaData with its API name and
 * domain, checks its arguments, then calls the bridge. activateApp and deactivateApp share
 * logActivation, which has no callback and ends the API log record itself. logPurchase and
 * logEvent run their checks through ProviderLogin.begin and give the bridge the returned callback
 * together with the MetaData.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;

import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

/**
 * Facebook's app events: the app's activation and the events and purchases it logs.
 */
public class NcFacebookAppEventLogger {
    private static final String TAG = "NcFacebookAppEventLogger";

    private NcFacebookAppEventLogger() {
    }

    public static void activateApp(Activity activity, MetaData metaData) {
        logActivation(activity, true, MetaData.get(metaData).setApiInfo(TAG, "activateApp", NcDomain.NcFacebookAppEventLogger_ActivateApp));
    }

    public static void deactivateApp(Activity activity, MetaData metaData) {
        logActivation(activity, false, MetaData.get(metaData).setApiInfo(TAG, "deactivateApp", NcDomain.NcFacebookAppEventLogger_DeactivateApp));
    }

    /**
     * active chooses between the bridge's activate and deactivate calls; md already carries the
     * calling API's name and domain.
     */
    private static void logActivation(Activity activity, boolean active, MetaData md) {
        Validate validate = new Validate(md);
        validate.addValidator(new NotNullValidator("activity", activity));
        // A null activity returns here, so neither the bridge nor ApiLogManager.end is called.
        if (!validate.isValid()) {
            return;
        }
        if (active) {
            FacebookBridge.get().activateApp(activity);
        } else {
            FacebookBridge.get().deactivateApp(activity);
        }
        // Nothing in this path answers a callback, so the API log record for md is ended here,
        // after the bridge call returns.
        ApiLogManager.get().end(md);
    }

    /**
     * A purchase of purchaseAmount in the ISO 4217 currency; a missing amount or an unknown currency is UNKNOWN.
     */
    public static void logPurchase(Activity activity, Double purchaseAmount, String currencyCode, Bundle parameters, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logPurchase", NcDomain.NcFacebookAppEventLogger_LogPurchase);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity));
        // begin returns null when it will not go on, and the bridge is then not called.
        if (c != null) {
            FacebookBridge.get().logPurchase(activity, purchaseAmount, currencyCode, parameters, c, md);
        }
    }

    /**
     * An event, with a value to sum or none (null).
     */
    public static void logEvent(Activity activity, String eventName, Double valueToSum, Bundle parameters, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logEvent", NcDomain.NcFacebookAppEventLogger_LogEvent);
        // Both the activity and the event name are checked, while valueToSum and parameters may be
        // null.
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity), new NotEmptyValidator("eventName", eventName));
        if (c != null) {
            FacebookBridge.get().logEvent(activity, eventName, valueToSum, parameters, c, md);
        }
    }
}
