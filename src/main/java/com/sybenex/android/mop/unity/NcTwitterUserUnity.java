/*
 * Relays a Unity request for the Twitter user ID to NcTwitterUser. The work is posted to the UI
 * thread of UnityPlayer.currentActivity, where the JSON arguments are parsed only for their
 * metadata. The NcResult is sent back through UnityUtils.sendMessage with callbackId, and a
 * JSONException is reported to the same Unity object and method as INVALID_JSON_DATA.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcTwitterUser;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcTwitterUserUnity {
    private static final String TAG = NcTwitterUserUnity.class.getSimpleName();

    /**
     * Returns immediately, and the ID arrives later in the Unity callback tagged with callbackId.
     */
    public static void getTwitterUserId(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcTwitterUser.getTwitterUserId(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcTwitterUser_GetTwitterUserId, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
