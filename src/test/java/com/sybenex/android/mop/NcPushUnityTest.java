/*
 * Robolectric tests drive the push bridge the way Unity would. Each call passes an object, a
 * method, a callback id and a JSON string wrapped under Params, and its answer is read back with
 * UnityCalls.nextResult. setUp starts the game, points the SDK at the local ApiServer and logs in
 * as a guest, so every test begins with a session. Pushes are injected straight into the FCM
 * listener service, and local notifications go through the shadow alarm manager. tap follows a
 * shown notification's content intent through NcMopIntentService to the activity it starts.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcMobileSdkUnity;
import com.sybenex.android.mop.unity.NcPushUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcPushUnityTest {
    /**
     * These are set in setUp and shared by the helpers: the application, plus shadows of its
     * notification and alarm managers that record what the code posts and schedules.
     */
    private Application app;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = UnityCalls.startGame().getApplication();
        // The SDK takes its API address from the apiUrl parameter, here the base URL that
        // ApiServer.start returns.
        NcMobileSdkUnity.setAddress("{\"Params\":{\"apiUrl\":\"" + ApiServer.start() + "\"}}");
        NcAuthUnity.loginViaGuest("Obj", "OnLogin", "0", params("{}"));
        // Consumes the guest login's answer, so each test's first nextResult reads the answer to
        // its own call rather than the login's.
        UnityCalls.nextResult();
        notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Wraps a parameter object under Params, the envelope the bridge calls take; {} makes a call
     * with no parameters.
     */
    private static String params(String json) {
        return "{\"Params\":" + json + "}";
    }

    /**
     * Builds an FCM data map from json, copying only the five listed keys, each as a string, so a
     * key absent from json is absent from the message. It then hands the message to a freshly
     * created listener service as if FCM had delivered it from sender from.
     */
    private void pushFrom(String from, String json) throws Exception {
        Map<String, String> data = new HashMap<>();
        JSONObject o = new JSONObject(json);
        for (String key : new String[] {"push_id", "notification_id", "title", "message", "extra_data"}) {
            if (o.has(key)) {
                data.put(key, o.getString(key));
            }
        }
        Robolectric.buildService(NcMopFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(from, data));
    }

    /** The user taps notification id: its service runs and starts the activity, whose intent is answered. */
    private Intent tap(int id) throws Exception {
        PendingIntent tap = notifications.getNotification(id).contentIntent;
        tap.send();
        // Under Robolectric, sending the PendingIntent only records its intent, so the target
        // service is built from the saved intent and its start command is run by hand.
        Robolectric.buildService(NcMopIntentService.class, shadowOf(tap).getSavedIntent()).create().startCommand(0, 1);
        // The activity is started after the service runs, so this waits until a started activity
        // has been recorded before taking it.
        UnityCalls.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void getDeviceTokenAnswersThePushServicesToken() {
        assertEquals(FirebaseInstanceId.getInstance().getToken(), NcPushUnity.getDeviceToken(params("{}")));
        // A malformed parameter string answers an empty token instead of throwing.
        assertEquals("", NcPushUnity.getDeviceToken("{"));
    }

    @Test
    public void theDeviceTokenIsRegisteredUpdatedReadAndUnregistered() throws Exception {
        // Registering with night off and then updating to night on lets getDeviceTokenInfo show
        // that the update reached the server.
        NcPushUnity.registerDeviceToken("Obj", "OnRegister", "1", params("{\"options\":{\"night\":false}}"));
        JSONObject registered = UnityCalls.nextResult().getJSONObject("data");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registered.getString("device_token"));

        NcPushUnity.updateDeviceTokenOptions("Obj", "OnUpdate", "2", params("{\"options\":{\"night\":true}}"));
        UnityCalls.nextResult();
        NcPushUnity.getDeviceTokenInfo("Obj", "OnInfo", "3", params("{}"));
        JSONObject info = UnityCalls.nextResult().getJSONObject("data");
        assertEquals("app-1", info.getString("app_id"));
        assertTrue(info.getJSONObject("options").getBoolean("night"));

        NcPushUnity.unregisterDeviceToken("Obj", "OnUnregister", "4", params("{}"));
        UnityCalls.nextResult();
        // After unregistering, the same options update that worked before now answers an error
        // object instead of data.
        NcPushUnity.updateDeviceTokenOptions("Obj", "OnUpdate", "5", params("{\"options\":{}}"));
        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(3909, error.getInt("domain"));
        assertEquals(404, error.getInt("error"));
    }

    @Test
    public void aLocalNotificationFiresShowsOpensAsLocalAndCanBeCancelled() throws Exception {
        // Two local notifications are registered, id 7 after 60 seconds and id 8 at a calendar
        // time, so cancelling 8 can be checked to leave 7 alone.
        NcPushUnity.registerLocalNotificationWithInterval("Obj", "OnLocal", "1", params("{\"intervalSeconds\":60,\"notificationId\":7,"
                + "\"title\":\"Energy\",\"message\":\"Full\",\"iconName\":\"\",\"options\":{\"extra_data\":\"e\"}}"));
        assertTrue(UnityCalls.nextResult().isNull("error"));
        NcPushUnity.registerLocalNotificationWithCalendar("Obj", "OnLocal", "2", params("{\"notificationId\":8,"
                + "\"scheduledTime\":\"2030-01-01T09:00:00+09:00\",\"title\":\"t\",\"message\":\"m\",\"iconName\":\"\",\"options\":{}}"));
        UnityCalls.nextResult();
        // 2030-01-01T09:00:00+09:00 is 2030-01-01T00:00:00Z, which is 1893456000000 ms since the
        // epoch, so this checks that the offset in scheduledTime is honoured.
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == 1893456000000L));

        NcPushUnity.unregisterLocalNotification("Obj", "OnCancel", "3", params("{\"notificationId\":8}"));
        UnityCalls.nextResult();
        // With id 8 cancelled, the one alarm left is id 7's; it is peeked before the size check
        // and fired below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());

        alarms.fireAlarm(alarm);
        // The notification appears after the alarm fires, not during fireAlarm, hence the wait.
        UnityCalls.waitFor(() -> notifications.getNotification(7) != null);
        Notification shown = notifications.getNotification(7);
        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = tap(7);
        // A tap on a local notification tags the opened intent as Local and carries extra_data
        // from the registration's options.
        assertEquals("Local", opened.getStringExtra("type"));
        assertEquals("e", opened.getStringExtra("extra_data"));
    }

    @Test
    public void aScheduledTimeWithFractionalSecondsIsInvalidJson() throws Exception {
        // The same request with a .500 fraction of a second is refused as invalid JSON data and
        // schedules nothing.
        NcPushUnity.registerLocalNotificationWithCalendar("Obj", "OnLocal", "1", params("{\"notificationId\":8,"
                + "\"scheduledTime\":\"2030-01-01T09:00:00.500Z\",\"title\":\"t\",\"message\":\"m\",\"iconName\":\"\",\"options\":{}}"));
        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(3905, error.getInt("domain"));
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void onlyAPushFromTheConfiguredSenderShows() throws Exception {
        // Sender 999 is dropped and only the push from 100000000001 is shown, so a notification
        // count of one proves the sender filter.
        pushFrom("999", "{\"notification_id\":\"5\",\"message\":\"other\"}");
        pushFrom("100000000001", "{\"notification_id\":\"6\",\"title\":\"Siege\",\"message\":\"Tonight\"}");

        assertEquals(1, notifications.size());
        assertEquals("Siege", notifications.getNotification(6).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aTappedPushOpensTheGameWithItsExtrasHandedOverOnce() throws Exception {
        // Map logging is switched on so that tapping the push reports its push_id to the maplog
        // push_logs endpoint.
        NcMobileSdkUnity.setEnableMapLog("{\"Params\":{\"enabled\":true}}");
        pushFrom("100000000001", "{\"push_id\":\"p-1\",\"notification_id\":\"6\",\"message\":\"m\",\"extra_data\":\"x\"}");

        Intent opened = tap(6);
        // The tap opens the app's launcher activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opened.getComponent());
        UnityCalls.waitFor(() -> ApiServer.get("/maplog/v1.0/push_logs") != null);
        assertEquals("p-1", new JSONObject(ApiServer.get("/maplog/v1.0/push_logs")).getString("push_id"));

        // getNotification reads the current activity's intent, so the opened intent is installed
        // there first. The message is not part of its answer, and the second call answers {},
        // showing the extras are handed over only once.
        com.unity3d.player.UnityPlayer.currentActivity.setIntent(opened);
        assertEquals("{\"push_id\":\"p-1\",\"notification_id\":\"6\",\"type\":\"FCM\",\"extra_data\":\"x\"}", NcPushUnity.getNotification());
        assertEquals("{}", NcPushUnity.getNotification());
    }

    @Test
    public void sendPushMessageAsksTheServerToPushToThisDevice() throws Exception {
        // The device token is registered first, and the push request is then expected at the
        // messages path keyed by that token.
        NcPushUnity.registerDeviceToken("Obj", "OnRegister", "1", params("{}"));
        UnityCalls.nextResult();

        NcPushUnity.sendPushMessage(params("{\"title\":\"Test\",\"message\":\"hello\"}"), "Obj", false);

        String messages = "/push/v1.0/devices/" + FirebaseInstanceId.getInstance().getToken() + "/messages";
        UnityCalls.waitFor(() -> ApiServer.get(messages) != null);
        assertEquals("hello", new org.json.JSONArray(ApiServer.get(messages)).getJSONObject(0).getString("message"));
    }
}
