// Stand-in for the Facebook SDK's app events (the social analytics service cannot be reached here): each event
// is kept as the JSON it would be sent as, and written to the log while APP_EVENTS logging is on.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Nothing is sent: each event becomes a JSON object of _eventName, an optional _valueToSum and the
 * bundle's entries, appended to an in-memory list that only grows and that getKeptEvents copies, a
 * method the SDK lacks; the context and application id are ignored.
 */
public class AppEventsLogger {
    private static final List<JSONObject> kept = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        keep("fb_mobile_activate_app", null, null);
    }

    public static void deactivateApp(Context context, String applicationId) {
        keep("fb_mobile_deactivate_app", null, null);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        keep(eventName, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle b = parameters == null ? new Bundle() : new Bundle(parameters);
        b.putString("fb_currency", currency.getCurrencyCode());
        keep("fb_mobile_purchase", purchaseAmount.doubleValue(), b);
    }

    /** The events kept so far, oldest first. */
    public static synchronized List<JSONObject> getKeptEvents() {
        return new ArrayList<>(kept);
    }

    private static synchronized void keep(String eventName, Double valueToSum, Bundle parameters) {
        try {
            JSONObject event = new JSONObject().put("_eventName", eventName);
            if (valueToSum != null) {
                event.put("_valueToSum", valueToSum);
            }
            for (String key : parameters == null ? new ArrayList<String>() : parameters.keySet()) {
                event.put(key, JSONObject.wrap(parameters.get(key)));
            }
            kept.add(event);
            if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS)) {
                Log.d("AppEvents", "Event: " + event);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
