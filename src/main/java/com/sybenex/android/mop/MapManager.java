package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.requests.PushRequest;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * The map (analytics) log of the device.
 */
public class MapManager {
    private static final MapManager mInstance = new MapManager();
    private static final String TAG = MapManager.class.getSimpleName();

    private boolean mEnableMapLog = false;

    public static MapManager get() {
        return mInstance;
    }

    void setEnableMapLog(boolean enabled) {
        mEnableMapLog = enabled;
    }

    /**
     * The id the map log knows this device by: the SDK's device id.
     */
    public String getMapDeviceId() {
        return NcMobileSdk.getApplicationContext() == null ? null : NcMobileSdk.getDeviceIdInternal();
    }

    /**
     * While the map log is on, sends the map log of the push the user opened.
     */
    void queuePushLog(final String pushId) {
        if (!mEnableMapLog) {
            return;
        }
        PushRequest.sendPushLog(pushId, getMapDeviceId(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "push log sent : " + pushId);
            }

            @Override
            public void onError(HttpResponse response) {
                LogUtils.w(TAG, "push log not sent : " + pushId + " " + response.getError());
            }
        }).execute(MetaData.get().setApiInfo(TAG, "queuePushLog"));
    }
}
