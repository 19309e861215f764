/*
 * Bridges a Unity request to NcFacebookShare.showFacebookShareLink on the current Unity activity's
 * UI thread. It reads contentUrl and a dialogMode name from the JSON, converts the name to a
 * ShareDialog.Mode, and forwards the NcResult to the named Unity object and method with the
 * callback id. Errors are split: JSON failures are reported as INVALID_JSON_DATA, while
 * IllegalArgumentException or NullPointerException are reported as INVALID_PARAMETER.
 */
package com.sybenex.android.mop.unity;

import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookShare;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.Locale;

public class NcFacebookShareUnity {
    private static final String TAG = NcFacebookShareUnity.class.getSimpleName();

    public static void showFacebookShareLink(final String unityObjectName,
                                             final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    // contentUrl is passed to the SDK as the raw string read from the JSON.
                    String contentUrl = params.getString("contentUrl");
                    // Locale-independent upper-casing so the value matches the enum constant names
                    ShareDialog.Mode dialogMode = ShareDialog.Mode.valueOf(params.getString("dialogMode").toUpperCase(Locale.ROOT));

                    // dialogMode is resolved before this call. For example, "web" upper-cases to
                    // "WEB" and maps to ShareDialog.Mode.WEB, while a name matching no constant
                    // makes valueOf throw IllegalArgumentException, so showFacebookShareLink never
                    // runs.
                    NcFacebookShare.showFacebookShareLink(
                            UnityPlayer.currentActivity, contentUrl, dialogMode,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookShare_ShowFacebookShareLink,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // Reported as INVALID_PARAMETER rather than INVALID_JSON_DATA, so a JSON that
                    // parses but holds an unusable mode value gets a different error code from
                    // unreadable JSON.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookShare_ShowFacebookShareLink,
                            NcError.Error.INVALID_PARAMETER, jsonParamsString, callbackId);
                }
            }
        });
    }
}
