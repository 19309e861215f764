/*
 * Exposes Google leaderboard actions to Unity: showing all leaderboards, showing one by id and
 * submitting a score. Each method hops to the UI thread of UnityPlayer.currentActivity, parses the
 * JSON parameter string into SdkParams, pulls any method-specific arguments, and calls
 * NcGoogleLeaderboard with the activity, a callback and the metadata. The NcResult is relayed to
 * UnityUtils.sendMessage with the caller's callbackId, and JSON errors are reported back as
 * INVALID_JSON_DATA.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleLeaderboard;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcGoogleLeaderboardUnity {
    /**
     * Simple class name, passed first to every sendJsonErrorMessage call here.
     */
    private static final String TAG = NcGoogleLeaderboardUnity.class.getSimpleName();

    /**
     * Takes no arguments beyond metadata; returns before the SDK call runs, with the outcome
     * arriving only through the Unity callback.
     */
    public static void showLeaderboards(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The activity is read inside the Runnable, at the moment the UI thread runs
                    // it.
                    NcGoogleLeaderboard.showLeaderboards(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleLeaderboard_ShowLeaderboards, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void showLeaderboard(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // leaderboardId is read before the SDK call; a JSONException from this lookup
                    // skips NcGoogleLeaderboard and takes the error path with the ShowLeaderboard
                    // domain.
                    final String leaderboardId = params.getString("leaderboardId");
                    NcGoogleLeaderboard.showLeaderboard(UnityPlayer.currentActivity, leaderboardId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleLeaderboard_ShowLeaderboard, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void submitScore(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    final String leaderboardId = params.getString("leaderboardId");
                    // score is read as a long, so a value past the int range, such as 3000000000,
                    // reaches submitScore intact; it is paired with leaderboardId from the same
                    // parameters.
                    final long score = params.getLong("score");
                    NcGoogleLeaderboard.submitScore(UnityPlayer.currentActivity, leaderboardId, score, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // Covers failures in parsing and in both lookups alike; the reply carries the
                    // raw string and callbackId rather than naming the failing key.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleLeaderboard_SubmitScore, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
