/*
 * Handles the intent sent when a push or local notification is opened, on the IntentService worker
 * thread. It reads the notification's data map, tags it as Local or FCM, and queues a push log for
 * FCM messages that carry a push id. It then opens the first target that works: the landing URL,
 * the click action's activity, or the app's launch activity. Selected entries of the map are
 * copied as extras onto the activity intent.
 */
package com.sybenex.android.mop;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;

public class NcMopIntentService extends IntentService {

    private final static String TAG = NcMopIntentService.class.getSimpleName();

    public static final String ACTION_FCM_RECEIVE = "com.sybenex.android.mop.ACTION_FCM_RECEIVE";
    public static final String ACTION_LOCAL_NOTIFICATION = "com.sybenex.android.mop.ACTION_LOCAL_NOTIFICATION";
    public static final String BUNDLE_EXTRA_DATA = "bundle_extra_data";

    private static final String TYPE_FCM = "FCM";
    private static final String TYPE_LOCAL = "Local";

    private static final String KEY_PUSH_ID = "push_id";
    private static final String KEY_NOTIFICATION_ID = "notification_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_EXTRA_DATA = "extra_data";
    private static final String KEY_CLICK_ACTION = "click_action";
    private static final String KEY_LANDING_URL = "landing_url";

    public NcMopIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtils.d(TAG, "onHandleIntent : " + intent.getAction() + " / " + intent.toString());

        String action = intent.getAction();
        NcMobileSdk.setApplicationContextInternal(getApplicationContext());
        
        // On API 23 and lower, an FCM action also clears the FCM messages stored in NcPreference
        // before the message is handled.
        if (TextUtils.equals(action, ACTION_FCM_RECEIVE) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            NcPreference.removeFcmMessages();
        }

        handleMessage(intent);
    }

    private void handleMessage(Intent intent) {
        // Any exception, such as a missing data map making the put below throw, is logged and the
        // intent is dropped without launching anything.
        try {
            String action = intent.getAction();

            @SuppressWarnings("unchecked")
            HashMap<String, String> extraData = (HashMap<String, String>)intent.getSerializableExtra(BUNDLE_EXTRA_DATA);

            // Any action other than the local one, a null action included, is treated as FCM.
            String type = TextUtils.equals(action, ACTION_LOCAL_NOTIFICATION) ? TYPE_LOCAL : TYPE_FCM;
            extraData.put(KEY_TYPE, type);

            // FCM Action
            String pushId = extraData.get(KEY_PUSH_ID);
            // Only FCM taps with a non-empty push id are queued for logging; local notifications
            // never are.
            if (TextUtils.equals(type, TYPE_FCM) && !TextUtils.isEmpty(pushId)) {
                MapManager.get().queuePushLog(extraData.get(KEY_PUSH_ID));
            }

            // landingUrl 처리
            String landingUrl = extraData.get(KEY_LANDING_URL);
            // A landing URL takes priority over the click action. No extras are attached to it.
            // NEW_TASK is required when starting an activity from a service. When nothing
            // handles it, the click action and then the launcher activity are tried.
            if (!TextUtils.isEmpty(landingUrl)) {
                Intent landingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
                landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(landingIntent);
                    return;
                } catch (ActivityNotFoundException e) {
                    LogUtils.w(TAG, "ActivityNotFoundException : ", e);
                }
            }

            // Activity Action
            String clickAction = extraData.get(KEY_CLICK_ACTION);
            // With no click action the launcher activity is used directly; a false result when the
            // package has no launch intent is not acted on.
            if (TextUtils.isEmpty(clickAction)) {
                startLauncherActivity(extraData);
                return;
            }

            Intent activityIntent = new Intent(clickAction);
            // Falls back when nothing handles the click action; the extras are copied again onto
            // the launcher intent.
            if (!startActivityWithExtraData(activityIntent, extraData)) {
                // 개발자가 설정한 ActivityInfo가 없을 때, LauncherActivity 우선 실행.
                startLauncherActivity(extraData);
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    /**
     * Returns false when the package has no launch intent, otherwise whatever
     * startActivityWithExtraData returns.
     */
    private boolean startLauncherActivity(HashMap<String, String> extraData) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());

        if (launchIntent != null) {
            return startActivityWithExtraData(launchIntent, extraData);
        } else {
            return false;
        }
    }

    private boolean startActivityWithExtraData(Intent intent, HashMap<String, String> extraData) {
        // Only push_id, notification_id, type and extra_data are forwarded; click_action and
        // landing_url are not.
        if (intent != null) {
            sendActivityDataset(intent, extraData, KEY_PUSH_ID);
            sendActivityDataset(intent, extraData, KEY_NOTIFICATION_ID);
            sendActivityDataset(intent, extraData, KEY_TYPE);
            sendActivityDataset(intent, extraData, KEY_EXTRA_DATA);

            // FCM 수신으로 의한 Activity 호출에 따른 설정
            intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK
            );
            // With the flags added above, SINGLE_TOP plus CLEAR_TOP delivers the intent to an
            // existing instance through onNewIntent and closes activities above it, and NEW_TASK
            // allows the start from a service; an unresolved intent returns false so the caller
            // can fall back.
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                LogUtils.w(TAG, "ActivityNotFoundException : ", e);
            }
        }
        return false;
    }

    private void sendActivityDataset(Intent targetIntent, HashMap<String, String> dataset, String key) {
        // Null or empty values are skipped, so the target sees a missing extra rather than an
        // empty string.
        if (!TextUtils.isEmpty(dataset.get(key))) {
            targetIntent.putExtra(key, dataset.get(key));
        }
    }
}
