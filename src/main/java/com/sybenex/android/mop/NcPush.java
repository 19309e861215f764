package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.PushRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push: the device's FCM token on the push server, local notifications (an alarm that NcAlarmReceiver
 * turns into a notification), and a test push to this device.
 */
public class NcPush {
    private static final String TAG = "NcPush";
    private static final String EXTRA_DATA = "data";

    /**
     * Only the private test push makes an instance (NcPushUnity finds it by reflection).
     */
    private NcPush() {
    }

    /**
     * The token the push service knows this device by; null while it has none.
     */
    public static String getDeviceToken(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getDeviceToken", NcDomain.NcPush_GetDeviceToken);
        if (!new Validate(md).isValid()) {
            return null;
        }
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Registers the device's token for the signed-in user, with options the push server keeps.
     */
    public static void registerDeviceToken(Map<String, Object> options, NcCallback cb, MetaData metaData) {
        NcJSONObject body = new NcJSONObject();
        body.put("device_type", "android");
        body.put("app_id", NcMobileSdk.getAppIdInternal());
        body.put("options", options == null ? null : new NcJSONObject(options));
        requestDeviceToken(BaseHttpRequest.Method.POST, "registerDeviceToken", NcDomain.NcPush_RegisterDeviceToken, body, cb, metaData);
    }

    public static void unregisterDeviceToken(NcCallback cb, MetaData metaData) {
        requestDeviceToken(BaseHttpRequest.Method.DELETE, "unregisterDeviceToken", NcDomain.NcPush_UnregisterDeviceToken, null, cb, metaData);
    }

    /**
     * The registration the push server keeps for the device's token, with its options.
     */
    public static void getDeviceTokenInfo(NcCallback cb, MetaData metaData) {
        requestDeviceToken(BaseHttpRequest.Method.GET, "getDeviceTokenInfo", NcDomain.NcPush_GetDeviceTokenInfo, null, cb, metaData);
    }

    public static void updateDeviceTokenOptions(Map<String, Object> options, NcCallback cb, MetaData metaData) {
        NcJSONObject body = new NcJSONObject();
        body.put("options", options == null ? null : new NcJSONObject(options));
        requestDeviceToken(BaseHttpRequest.Method.PUT, "updateDeviceTokenOptions", NcDomain.NcPush_UpdateDeviceTokenOptions, body, cb, metaData);
    }

    /**
     * Sends the device token's request (GET reads, POST registers, PUT updates, DELETE removes) for the session.
     */
    private static void requestDeviceToken(int method, String apiMethod, NcDomain domain, NcJSONObject body, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, apiMethod, domain);
        NcCallback c = ApiLogHelper.wrap(cb, md);
        String token = validToken(c, md);
        if (token == null) {
            return;
        }
        if (body != null) {
            body.put("device_token", token);
        }
        PushRequest.deviceToken(method, token, body, NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    /**
     * Shows the notification intervalSeconds from now.
     */
    public static void registerLocalNotificationWithInterval(Activity activity, int intervalSeconds, int notificationId, String title, String message,
                                                             String iconName, Map<String, String> options, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "registerLocalNotificationWithInterval", NcDomain.NcPush_RegisterLocalNotificationWithInterval);
        registerLocalNotification(activity, System.currentTimeMillis() + intervalSeconds * 1000L, notificationId, title, message, iconName, options, cb, md);
    }

    /**
     * Shows the notification at the calendar's time.
     */
    public static void registerLocalNotificationWithCalendar(Activity activity, Calendar calendar, int notificationId, String title, String message,
                                                             String iconName, Map<String, String> options, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "registerLocalNotificationWithCalendar", NcDomain.NcPush_RegisterLocalNotificationWithCalendar);
        registerLocalNotification(activity, calendar.getTimeInMillis(), notificationId, title, message, iconName, options, cb, md);
    }

    /**
     * Cancels the local notification registered under notificationId (a later one takes its place).
     */
    public static void unregisterLocalNotification(Activity activity, int notificationId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "unregisterLocalNotification", NcDomain.NcPush_UnregisterLocalNotification);
        NcCallback c = ApiLogHelper.wrap(cb, md);
        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.setLog("notificationId=%d", notificationId);
        if (!validate.isValid()) {
            return;
        }
        PendingIntent alarm = alarmIntent(activity, notificationId, new Intent(activity, NcAlarmReceiver.class));
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        alarm.cancel();
        c.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * The alarm carries the notification's data (the id as a String, title, message, icon and the
     * options, as a push message would) to NcAlarmReceiver; its request code is the notification id.
     */
    private static void registerLocalNotification(Activity activity, long triggerAtMillis, int notificationId, String title, String message,
                                                  String iconName, Map<String, String> options, NcCallback cb, MetaData md) {
        NcCallback c = ApiLogHelper.wrap(cb, md);
        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.setLog("triggerAtMillis=%d, notificationId=%d, title=%s, message=%s, iconName=%s, options=%s",
                triggerAtMillis, notificationId, title, message, iconName, options);
        if (!validate.isValid()) {
            return;
        }
        Bundle data = new Bundle();
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                data.putString(option.getKey(), option.getValue());
            }
        }
        data.putString(NotificationManager.KEY_NOTIFICATION_ID, String.valueOf(notificationId));
        data.putString(NotificationManager.KEY_TITLE, title);
        data.putString(NotificationManager.KEY_MESSAGE, message);
        data.putString(NotificationManager.KEY_ICON_NAME, iconName);
        Intent intent = new Intent(activity, NcAlarmReceiver.class).putExtra(EXTRA_DATA, data);
        ((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                alarmIntent(activity, notificationId, intent));
        c.onCompleted(NcResultBuilder.buildSuccess());
    }

    private static PendingIntent alarmIntent(Context context, int notificationId, Intent intent) {
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The device's token once the call is valid, else null (the callback has had the error).
     */
    private static String validToken(NcCallback c, MetaData md) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("deviceToken", token));
        return validate.isValid() ? token : null;
    }

    /**
     * A test push: asks the push server to send the request's Params (title, message, data) to this device,
     * and shows the outcome over the game when showMessage is true.
     */
    private void sendPushMessage(String requestJson, String unityObjectName, final Boolean showMessage) {
        JSONObject params;
        try {
            params = new JSONObject(requestJson).getJSONObject("Params");
        } catch (JSONException e) {
            LogUtils.w(TAG, "sendPushMessage : " + requestJson, e);
            return;
        }
        MetaData md = MetaData.get(MetaData.fromJson((JSONObject) params.remove("_transactionInfo")))
                .setApiInfo(TAG, "sendPushMessage", NcDomain.NcPush_SendPushMessage);
        NcCallback c = ApiLogHelper.wrap(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, "sendPushMessage : " + result.toJsonString());
                if (Boolean.TRUE.equals(showMessage)) {
                    UnityUtils.showAlertDialog(UnityPlayer.currentActivity, TAG, result.toJsonString());
                }
            }
        }, md);
        LogUtils.d(TAG, "sendPushMessage for " + unityObjectName);
        String token = validToken(c, md);
        if (token != null) {
            PushRequest.sendPushMessage(token, params, NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
        }
    }
}
