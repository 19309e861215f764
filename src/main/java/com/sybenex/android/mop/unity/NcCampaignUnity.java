/*
 * Connects campaign requests from JSON parameter strings to NcCampaign, running every call on the
 * UI thread of UnityPlayer.currentActivity. Two methods are one-shot requests whose NcResult is
 * forwarded together with a callbackId. setOnWebViewEventListener instead registers a listener
 * that may send any number of messages and carries no callbackId. A JSON error in the request
 * methods is reported back as INVALID_JSON_DATA, whereas one raised while registering the listener
 * is only printed and nothing is sent.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcCampaign;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

import java.util.List;

public class NcCampaignUnity {

    /**
     * Identifies this class in the error replies from sendJsonErrorMessage.
     */
    private static final String TAG = NcCampaignUnity.class.getSimpleName();

    /**
     * The current activity is passed along with the "placement" field, so the SDK has an activity
     * available for whichever kind of campaign the placement yields.
     */
    public static void showWebTypeCampaignOrGetNativeTypeCampaignData(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String placement = p.getString("placement");

                    NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(UnityPlayer.currentActivity, placement, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcCampaign_ShowWebTypeCampaignOrGetNativeTypeCampaignData, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });

    }

    /**
     * Takes no callbackId because the listener created here may fire repeatedly, and each custom
     * value becomes its own message rather than the reply to one request.
     */
    public static void setOnWebViewEventListener(final String unityObjectName, final String unityCallbackName, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    OnWebViewEventListener listener = new OnWebViewEventListener() {
                        @Override
                        public void onCustomValueEvent(String value) {
                            // The value is wrapped with the event name "custom_value" into a JSON
                            // string, since this overload of sendMessage takes text rather than an
                            // NcResult.
                            String message = UnityUtils.toWebViewEventJsonString("custom_value", value);
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, message);
                        }
                    };

                    NcCampaign.setOnWebViewEventListener(listener, p.getMetaData());
                } catch (JSONException e) {
                    // With no callbackId there is no reply to address, so the failure is only
                    // printed and the caller receives nothing.
                    UnityUtils.printJsonErrorMessage(NcDomain.NcCampaign_SetOnWebViewEventListener, e);
                }
            }
        });

    }

    public static void prefetchCampaigns(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // placements is read as a list of strings; the SDK receives the whole list in
                    // one call and answers through one callback.
                    List<String> placements = p.getStringList("placements");

                    NcCampaign.prefetchCampaigns(placements, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcCampaign_PrefetchCampaigns, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });

    }
}
