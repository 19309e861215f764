/*
 * Receives FCM messages, logs them, records an API log event when ApiLogManager is active for this
 * call, and shows a notification built from the message data only when the sender matches the
 * configured FCM sender id.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class NcMopFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = NcMopFcmListenerService.class.getSimpleName();

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        LogUtils.d(TAG, "onNewToken : " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> map = message.getData();
        // A HashMap copy of the data goes to showNotification, while the original map goes to the
        // API log.
        HashMap<String, String> datas = new HashMap<String, String>(map);
        LogUtils.d(TAG, "onMessageReceived - from : "+ from +" / " + datas);

        // Stores the application context in the SDK before the managers below are used.
        NcMobileSdk.setApplicationContextInternal(getApplicationContext());

        MetaData metaData = MetaData.get().setApiInfo(TAG, "onMessageReceived");
        if(ApiLogManager.get().isActive(metaData)) {
            ApiLogManager.get().event(metaData, new String[] { "from", "data"}, from, map);
        }

        // 수신한 from 과 등록한 Sender Id 가 일치하는지 검증
        if (validateNotification(from)) {
            NotificationManager.get(getApplicationContext()).showNotification(getApplicationContext(), 1, datas);
        } else {
            LogUtils.d(TAG, "validateNotification Failed, Expected : " + ResourceUtils.getFcmSenderId(this) + "Actual : " + from);
        }
    }

    private boolean validateNotification(String from) {

        String fcmSenderId = ResourceUtils.getFcmSenderId(this);

        // TextUtils.equals handles null, so a null sender fails unless the configured id is also
        // null.
        if (!TextUtils.equals(from, fcmSenderId)) {
            return false;
        }
        return true;
    }
}
