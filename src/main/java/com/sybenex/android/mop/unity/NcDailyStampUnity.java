/*
 * Forwards daily-stamp requests from JSON parameter strings to NcDailyStamp. Every method posts to
 * the UI thread of UnityPlayer.currentActivity and uses SdkParams to turn JSON arrays and objects
 * into Java lists and maps. It then calls the SDK with a callback that sends the NcResult back
 * together with callbackId. A JSONException while parsing or reading fields instead yields an
 * INVALID_JSON_DATA reply tagged with the method's NcDomain value.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDailyStamp;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.List;
import java.util.Map;

/**
 * Unity Callback connector
 */
public class NcDailyStampUnity {

    /**
     * Identifies this class in the error replies built by sendJsonErrorMessage.
     */
    private static final String TAG = NcDailyStampUnity.class.getSimpleName();

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private NcDailyStampUnity() {

    }

    public static void getPolicyInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // isCompact is read as a boolean and dailyDashIds as a list of Integer; for
                    // example, [3, 7] becomes a two-element list that is handed to the SDK.
                    boolean isCompact = p.getBoolean("isCompact");
                    List<Integer> dailyDashIds = p.getIntegerList("dailyDashIds");

                    NcDailyStamp.getPolicyInfo(isCompact, dailyDashIds, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcDailyStamp_GetPolicyInfo, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void getMyDashboards(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // The same dailyDashIds list as in getPolicyInfo, here paired with an
                    // extraData map instead of the compact flag.
                    List<Integer> dailyDashIds = p.getIntegerList("dailyDashIds");
                    // extraData is read as a map, so arbitrary key-value pairs can be forwarded
                    // without this bridge knowing their keys.
                    Map<String, Object> extraData = p.getObjectMap("extraData");


                    NcDailyStamp.getMyDashboards(dailyDashIds, extraData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcDailyStamp_GetMyDashboards, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void takeRewards(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // targetRewards is a list of Object, so its elements keep whatever types
                    // SdkParams builds from the JSON, and the SDK decides how to read them.
                    List<Object> targetRewards = p.getObjectList("targetRewards");
                    Map<String, Object> extraData = p.getObjectMap("extraData");

                    // Uses the same extraData handling as getMyDashboards; both fields are read
                    // before the call, so a JSON failure means no rewards request is made.
                    NcDailyStamp.takeRewards(targetRewards, extraData, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcDailyStamp_TakeRewards, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
