/*
 * Exposes three Google achievement actions to Unity: showing the achievement list, unlocking an
 * achievement and increasing its steps. Each entry point posts a Runnable to the UI thread of
 * UnityPlayer.currentActivity, parses the JSON parameter string into SdkParams, and calls
 * NcGoogleAchievement with that activity, the extracted arguments, a callback and the metadata.
 * The NcResult is forwarded to UnityUtils.sendMessage with the caller's callbackId, while parse
 * failures go to the same Unity callback as INVALID_JSON_DATA under a method-specific NcDomain.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcGoogleAchievement;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcGoogleAchievementUnity {
    private static final String TAG = NcGoogleAchievementUnity.class.getSimpleName();

    /**
     * Returns as soon as the Runnable is posted; the outcome arrives later only through the Unity
     * object and callback named by the arguments.
     */
    public static void showAchievements(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // currentActivity is read here, inside the Runnable, so the SDK gets the
                    // activity current when the UI thread runs the task, not when Unity made the
                    // call.
                    NcGoogleAchievement.showAchievements(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // Each method passes its own NcDomain constant here; reusing another method's
                    // constant would label the error with the wrong operation.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAchievement_ShowAchievements, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void unlockAchievement(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // The id is read before the SDK call; any JSONException from this lookup goes
                    // to the catch below and NcGoogleAchievement is not called.
                    final String achievementId = params.getString("achievementId");
                    NcGoogleAchievement.unlockAchievement(UnityPlayer.currentActivity, achievementId, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAchievement_UnlockAchievement, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void increaseStep(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    final String achievementId = params.getString("achievementId");
                    // steps is read as an int, so a count such as 5 is passed unchanged together
                    // with achievementId; a JSONException from either lookup ends in the catch
                    // below.
                    final int steps = params.getInt("steps");
                    NcGoogleAchievement.increaseStep(UnityPlayer.currentActivity, achievementId, steps, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, params.getMetaData());
                } catch (JSONException e) {
                    // Same error path as the other methods, reported under the IncreaseStep
                    // domain.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcGoogleAchievement_IncreaseStep, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
