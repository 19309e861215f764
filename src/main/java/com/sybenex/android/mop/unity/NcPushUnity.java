/*
 * Exposes NcPush push-notification operations to Unity as static methods. Each asynchronous method
 * moves onto the current activity's UI thread and parses the request JSON into SdkParams. It then
 * calls the matching NcPush method with the parsed values and metadata, and relays the NcResult to
 * the named Unity object and method along with the caller's callbackId. A JSONException instead
 * sends an INVALID_JSON_DATA error under that operation's NcDomain value. getDeviceToken and
 * getNotification answer synchronously with a string, and getNotification consumes the push fields
 * on the launching intent. Every method dereferences UnityPlayer.currentActivity, so it must be
 * set before any call.
 */
package com.sybenex.android.mop.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPush;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcPushUnity {
    private static final String TAG = NcPushUnity.class.getSimpleName();

    /**
     * These are the intent extra keys read by getNotification, and the same strings become the
     * keys of the JSON it returns. Unity therefore sees each field under the name it had on the
     * intent.
     */
    private static final String KEY_PUSH_ID = "push_id";
    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_EXTRA_DATA = "extra_data";

    private NcPushUnity() {
    }

    /**
     * This call runs synchronously on the caller's thread and returns the token through
     * UnityUtils.returnStringToUnity. A request that fails to parse returns an empty string, and
     * no error message is sent to Unity.
     */
    public static String getDeviceToken(String requestJson_) {
        try {
            SdkParams sdkParams = new SdkParams(requestJson_);
            return UnityUtils.returnStringToUnity(NcPush.getDeviceToken(sdkParams.getMetaData()));
        } catch (JSONException e) {
            return "";
        }
    }

    public static void registerDeviceToken(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        // runOnUiThread defers the work, so this method can return before the request is even
        // parsed. All feedback, including parse errors, reaches Unity only through
        // unityCallbackName_ on unityObjectName_.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    // The request's options object is handed to NcPush as a map, and the
                    // registration result arrives later in onCompleted.
                    NcPush.registerDeviceToken(sdkParams.getObjectMap("options"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // callbackId is sent back unchanged with the result, so replies can be
                            // told apart when several calls are outstanding.
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Only a JSONException from reading the request lands here. The raw
                    // requestJson_ is echoed in the error together with the domain constant for
                    // this operation.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_RegisterDeviceToken, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    /**
     * This follows the registerDeviceToken pattern, but the request supplies only metadata and no
     * options are read.
     */
    public static void unregisterDeviceToken(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    NcPush.unregisterDeviceToken(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_UnregisterDeviceToken, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    /**
     * This fetches token details asynchronously and, like unregisterDeviceToken, reads only
     * metadata from the request.
     */
    public static void getDeviceTokenInfo(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    NcPush.getDeviceTokenInfo(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_GetDeviceTokenInfo, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    /**
     * It reads an options object the same way registerDeviceToken does and passes it to
     * NcPush.updateDeviceTokenOptions.
     */
    public static void updateDeviceTokenOptions(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    NcPush.updateDeviceTokenOptions(sdkParams.getObjectMap("options"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_UpdateDeviceTokenOptions, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void registerLocalNotificationWithInterval(final String unityObjectName_, final String unityCallbackName_, final String callbackId,
                                                             final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    // All fields are read before NcPush is called. A JSONException from any of
                    // them sends the error reply, and no notification is scheduled.
                    int intervalSeconds = sdkParams.getInt("intervalSeconds");
                    int notificationId = sdkParams.getInt("notificationId");
                    String title = sdkParams.getString("title");
                    String message = sdkParams.getString("message");
                    String iconName = sdkParams.getString("iconName");
                    // The option values are converted to strings because the NcPush call takes a
                    // Map<String, String>.
                    Map<String, String> options = UnityUtils.convertObjectMapToStringMap(sdkParams.getObjectMap("options"));
                    // The current activity is passed as the context, and intervalSeconds is
                    // forwarded unchanged.
                    NcPush.registerLocalNotificationWithInterval(UnityPlayer.currentActivity, intervalSeconds, notificationId, title, message, iconName, options, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_RegisterLocalNotificationWithInterval, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void registerLocalNotificationWithCalendar(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    int notificationId = sdkParams.getInt("notificationId");
                    // scheduledTime arrives as an ISO 8601 string and is turned into a Calendar
                    // only after every other field has been read.
                    String scheduledTime = sdkParams.getString("scheduledTime");
                    String title = sdkParams.getString("title");
                    String message = sdkParams.getString("message");
                    String iconName = sdkParams.getString("iconName");
                    Map<String, String> options = UnityUtils.convertObjectMapToStringMap(sdkParams.getObjectMap("options"));

                    // The catch below handles JSONException only. Any other exception from this
                    // conversion is not turned into an error reply to Unity.
                    Calendar calendar = UnityUtils.convertISO8601ToCalender(scheduledTime);
                    NcPush.registerLocalNotificationWithCalendar(UnityPlayer.currentActivity, calendar, notificationId, title, message, iconName, options, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_RegisterLocalNotificationWithCalendar, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    /**
     * Apart from the metadata, notificationId is the only value read from the request.
     */
    public static void unregisterLocalNotification(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    int notificationId = sdkParams.getInt("notificationId");
                    NcPush.unregisterLocalNotification(UnityPlayer.currentActivity, notificationId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcPush_UnregisterLocalNotification, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    /**
     * This call is not dispatched to the UI thread and has no Unity callback. The arguments go
     * straight to NcPush's sendPushMessage, looked up by name with String, String and Boolean
     * parameter types, and showMessage is boxed into the Object array.
     */
    public static void sendPushMessage(final String requestJson_, final String unityObjectName_, final boolean showMessage) {
        UnityUtils.invokePrivateMethod(NcPush.class, "sendPushMessage",
                new Class[]{String.class, String.class, Boolean.class}, new Object[]{requestJson_, unityObjectName_, showMessage});
    }

    /**
     * Reads push fields left on the activity's launching intent and returns them as a JSON string,
     * or "{}" when there is nothing to report.
     */
    public static String getNotification() {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = activity.getIntent();

        Bundle bundle = intent.getExtras();
        // With no extras there is nothing to read or remove, so the method returns early without
        // touching the intent.
        if (bundle == null || bundle.keySet().size() <= 0) {
            return "{}";
        }

        String pushId = null;
        if (intent.hasExtra(KEY_PUSH_ID)) {
            pushId = intent.getStringExtra(KEY_PUSH_ID);
            // Each key is removed after it is read, so a later call on the same intent does not
            // report the same notification again.
            intent.removeExtra(KEY_PUSH_ID);
        }

        String notificationId = null;
        if (intent.hasExtra(KEY_NOTIFICATION_ID)) {
            notificationId = intent.getStringExtra(KEY_NOTIFICATION_ID);
            intent.removeExtra(KEY_NOTIFICATION_ID);
        }

        String type = null;
        if (intent.hasExtra(KEY_TYPE)) {
            type = intent.getStringExtra(KEY_TYPE);
            intent.removeExtra(KEY_TYPE);
        }

        String extraData = null;
        if (intent.hasExtra(KEY_EXTRA_DATA)) {
            extraData = intent.getStringExtra(KEY_EXTRA_DATA);
            intent.removeExtra(KEY_EXTRA_DATA);
        }

        // The stripped intent is stored back on the activity, so later getIntent calls see it
        // without the consumed keys.
        activity.setIntent(intent);

        // type and extra_data alone are not enough: without push_id or notification_id the result
        // is "{}", even though all four keys have already been removed. For example, extras
        // push_id="p1" and type="t" give {"push_id":"p1","type":"t"}, and a second call then gives
        // "{}".
        if (pushId == null && notificationId == null) {
            return "{}";
        } else {
            try {
                JSONObject notificationData = new JSONObject();
                if (pushId != null) {
                    notificationData.put(KEY_PUSH_ID, pushId);
                }
                if (notificationId != null) {
                    notificationData.put(KEY_NOTIFICATION_ID, notificationId);
                }
                if (type != null) {
                    notificationData.put(KEY_TYPE, type);
                }
                if (extraData != null) {
                    notificationData.put(KEY_EXTRA_DATA, extraData);
                }

                return notificationData.toString();
            } catch (JSONException je) {
                // A failure to build the JSON is logged at debug level and reported to the caller
                // as an empty object.
                Log.d(TAG, je.getMessage());
                return "{}";
            }
        }
    }
}
