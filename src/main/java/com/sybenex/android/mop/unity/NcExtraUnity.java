/*
 * Bridges Unity calls to NcExtra. Each static method takes four strings: a Unity receiver object
 * name, a callback method name, a callback id and a JSON parameter string. It posts a Runnable to
 * the current Unity activity's UI thread. That Runnable parses the JSON into SdkParams, calls the
 * matching NcExtra operation with the parsed fields and metadata, and hands the NcResult from its
 * callback to UnityUtils.sendMessage, addressed to that object and method. Only JSONException is
 * caught; it is sent to the same receiver as INVALID_JSON_DATA, tagged with the operation's
 * NcDomain value, the raw JSON and the callback id.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcExtra;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcExtraUnity {
    /**
     * Passed as the first argument of every JSON error report, so errors raised in this bridge
     * carry the class's simple name.
     */
    private static final String TAG = NcExtraUnity.class.getSimpleName();

    /**
     * Private and empty, so the class is never instantiated and only serves as a holder of static
     * entry points.
     */
    private NcExtraUnity() {
    }

    /**
     * Only the metadata is read from the parsed JSON. UnityPlayer.currentActivity is used twice:
     * once to reach the UI thread and once as the first argument to NcExtra.showGoodReviews.
     */
    public static void showGoodReviews(final String unityObjectName,
                                       final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // When called off the UI thread, runOnUiThread returns before the work runs, so the result
        // reaches Unity later through sendMessage. The parameters are final so the Runnable and
        // the nested callback can capture them.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcExtra.showGoodReviews(UnityPlayer.currentActivity,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    // The unparsed jsonParamsString and the same callbackId used on success are
                    // sent back, so a failed parse still answers the request that carried that id.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcExtra_ShowGoodReviews,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads three ints (categoryType, actorType, channelId) and three object maps (reporterInfo,
     * abuserInfo, extraData). These go to NcExtra.report positionally, in that order, followed by
     * the callback and the metadata.
     */
    public static void report(final String unityObjectName,
                              final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    // Arguments of the same type sit next to each other here, so reordering these
                    // reads would swap values without any compile error. All six are read before
                    // the call, so a JSONException from any of them skips NcExtra.report entirely.
                    NcExtra.report(params.getInt("categoryType"),
                            params.getInt("actorType"),
                            params.getInt("channelId"),
                            params.getObjectMap("reporterInfo"),
                            params.getObjectMap("abuserInfo"),
                            params.getObjectMap("extraData"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcExtra_Report,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Takes the same six keys as report, in the same order. Only the NcExtra method called and the
     * NcDomain value used on a JSON error differ.
     */
    public static void getReportingState(final String unityObjectName,
                                         final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcExtra.getReportingState(params.getInt("categoryType"),
                            params.getInt("actorType"),
                            params.getInt("channelId"),
                            params.getObjectMap("reporterInfo"),
                            params.getObjectMap("abuserInfo"),
                            params.getObjectMap("extraData"),
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcExtra_GetReportingState,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Besides the metadata, no field is read and no activity is passed. The JSON is still parsed,
     * so malformed input produces an INVALID_JSON_DATA message instead of a call.
     */
    public static void getGeoLocation(final String unityObjectName,
                                      final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    NcExtra.getGeoLocation(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName,
                                    unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcExtra_GetGeoLocation,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same shape as getGeoLocation: only the metadata is taken from jsonParamString, and a parse
     * failure is reported under NcExtra_SendDeviceFactor.
     */
    public static void sendDeviceFactor(final String unityObjectName,
                                        final String unityCallbackName, final String callbackId, final String jsonParamString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamString);
                    NcExtra.sendDeviceFactor(new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, ncResult, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcExtra_SendDeviceFactor,
                            NcError.Error.INVALID_JSON_DATA, jsonParamString, callbackId);
                }
            }
        });
    }
}
