/*
 * Forwards a Unity request for the Facebook user id to NcFacebookUser and routes the answer back.
 * Work is posted to the UI thread of UnityPlayer.currentActivity, the JSON parameter string is
 * parsed into SdkParams, and the NcResult given to the callback is passed to
 * UnityUtils.sendMessage with the caller's object name, callback name and callbackId.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookUser;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcFacebookUserUnity {
    private static final String TAG = NcFacebookUserUnity.class.getSimpleName();

    public static void getFacebookUserId(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcFacebookUser.getFacebookUserId(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // A parse failure skips the SDK call and reports INVALID_JSON_DATA under this
                    // method's domain, echoing the raw string and the callbackId.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcFacebookUser_GetFacebookUserId, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
