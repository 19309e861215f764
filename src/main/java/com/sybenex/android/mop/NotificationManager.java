/*
 * Builds and posts the SDK's notifications with NotificationCompat on the channel
 * "ncmop_notification", which is created on API 26 and up. On API 23 and below, push messages are
 * stored in NcPreference and shown together in one inbox notification under id 0; every other case
 * shows big text under the data's notification_id or a time-based id. The tap target is a
 * PendingIntent to NcMopIntentService, whose action follows the type and which carries the whole
 * data map.
 */
package com.sybenex.android.mop;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Shows the SDK's notifications: a push message (type 1) or a local notification that came due (type 2),
 * built from its data (title, message, icon_name, notification_id). A tap hands the data to
 * NcMopIntentService.
 */
public class NotificationManager {
    private static final String TAG = NotificationManager.class.getSimpleName();

    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_ICON_NAME = "icon_name";

    /**
     * Any type other than 2 is handled as a push message.
     */
    static final int TYPE_LOCAL = 2;
    private static final String CHANNEL_ID = "ncmop_notification";
    private static final String DEFAULT_ICON = "ncmop_notification_icon";
    /**
     * Before API 24 the push messages stack up in one notification, under this id.
     */
    private static final int FCM_MESSAGES_ID = 0;

    private static final NotificationManager mInstance = new NotificationManager();

    private NotificationManager() {
    }

    /**
     * Always returns the single shared instance; context is not used.
     */
    public static NotificationManager get(Context context) {
        return mInstance;
    }

    public void showNotification(Context context, int type, Bundle data) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : data.keySet()) {
            // Bundle.getString yields null for a value that is not a String, so that key maps to
            // null.
            map.put(key, data.getString(key));
        }
        showNotification(context, type, map);
    }

    public void showNotification(Context context, int type, HashMap<String, String> data) {
        String message = data.get(KEY_MESSAGE);
        String title = data.get(KEY_TITLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(getIconResId(context, data.get(KEY_ICON_NAME)))
                .setContentTitle(TextUtils.isEmpty(title) ? getAppName(context) : title)
                .setContentText(message)
                .setAutoCancel(true);

        // Computed first; the stacked push case below overrides it with 0.
        int id = getNotificationId(data.get(KEY_NOTIFICATION_ID));
        if (type != TYPE_LOCAL && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // A tap on it clears them (NcMopIntentService).
            NcPreference.addFcmMessage(message);
            // Read back after adding, so the list includes this message, and setNumber shows the
            // stored count.
            JSONArray messages = NcPreference.getFcmMessages();
            NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
            for (int i = 0; i < messages.length(); i++) {
                inbox.addLine(messages.optString(i));
            }
            builder.setStyle(inbox).setNumber(messages.length());
            id = FCM_MESSAGES_ID;
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        Intent intent = new Intent(context, NcMopIntentService.class)
                .setAction(type == TYPE_LOCAL ? NcMopIntentService.ACTION_LOCAL_NOTIFICATION : NcMopIntentService.ACTION_FCM_RECEIVE)
                .putExtra(NcMopIntentService.BUNDLE_EXTRA_DATA, data);
        // The request code is the notification id, so different ids get separate PendingIntents.
        // FLAG_UPDATE_CURRENT replaces the extras of one with the same id, so a tap on the stacked
        // notification carries the latest data.
        builder.setContentIntent(PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        android.app.NotificationManager system = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating a channel with an existing id is allowed by Android, so this can run
            // before every notify.
            system.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getAppName(context), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        LogUtils.d(TAG, "showNotification %d : %s", id, data);
        // Posting with an id already shown replaces that notification.
        system.notify(id, builder.build());
    }

    /**
     * The data's notification id when it is a number, else a new one.
     */
    private static int getNotificationId(String notificationId) {
        try {
            // A null or non-numeric id throws NumberFormatException. The fallback casts the
            // current millis to int, keeping the low 32 bits, which can be negative.
            return Integer.parseInt(notificationId);
        } catch (NumberFormatException e) {
            return (int) System.currentTimeMillis();
        }
    }

    /**
     * The drawable or mipmap of that name, else the SDK's own icon.
     */
    private static int getIconResId(Context context, String iconName) {
        // A null or empty name falls back to the SDK's default icon.
        String name = TextUtils.isEmpty(iconName) ? DEFAULT_ICON : iconName;
        int resId = ResourceUtils.getDrawableResId(context, name);
        // 0 means no drawable of that name, so the mipmap of the same name in the app's package is
        // tried next.
        if (resId == 0) {
            resId = context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        }
        // If neither exists, the default drawable is used.
        return resId != 0 ? resId : ResourceUtils.getDrawableResId(context, DEFAULT_ICON);
    }

    private static String getAppName(Context context) {
        // The app's label, used as the title when none is given and as the channel name.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
