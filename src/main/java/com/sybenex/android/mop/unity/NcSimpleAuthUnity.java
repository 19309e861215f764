/*
 * Bridges a Unity call to NcSimpleAuth.showLogin. On the UI thread of UnityPlayer.currentActivity,
 * it parses the JSON argument string into SdkParams, reads its "parameters" entry as a string map
 * and starts the login on that activity. The NcResult goes back through UnityUtils.sendMessage
 * with callbackId, and a JSONException is sent to the same object and method as INVALID_JSON_DATA.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcSimpleAuth;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

public class NcSimpleAuthUnity {
    private static final String TAG = NcSimpleAuthUnity.class.getSimpleName();

    private NcSimpleAuthUnity() {
    }

    /**
     * Returns before any work runs, because everything is posted to the UI thread, so the caller
     * must wait for the Unity callback tagged with callbackId.
     */
    public static void showLogin(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    final Map<String, String> parameters = params.getStringMap("parameters");

                    NcSimpleAuth.showLogin(UnityPlayer.currentActivity, parameters, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcSimpleAuth_ShowLogin, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
