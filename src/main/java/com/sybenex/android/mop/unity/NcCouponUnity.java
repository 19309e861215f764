/*
 * Bridges coupon requests from JSON parameter strings to NcCoupon, running both of them on the UI
 * thread of UnityPlayer.currentActivity and returning before the result exists. Each reply goes
 * through UnityUtils.sendMessage with the caller's callbackId. consumeCoupon has two failure
 * replies. Malformed JSON gives INVALID_JSON_DATA, while a game server id that cannot become a
 * Short gives an unknown error that carries the exception.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcCoupon;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcCouponUnity {

    /**
     * Identifies this class in both the JSON and the unknown-error replies.
     */
    private static final String TAG = NcCouponUnity.class.getSimpleName();

    private NcCouponUnity() {

    }

    /**
     * All four string fields are read before the number conversion, so a JSON failure on any of
     * them is reported as INVALID_JSON_DATA even when gameServerId would also be invalid.
     */
    public static void consumeCoupon(final String unityObjectName, final String unityCallbackName,
            final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    String couponKey = p.getString("couponKey");
                    String gameServerIdStr = p.getString("gameServerId");
                    String characterKey = p.getString("characterKey");
                    String characterName = p.getString("characterName");
                    // gameServerId arrives as text and is converted to Short, so "12" becomes 12.
                    // A null string passes null to the SDK. Text that is not a number, or is
                    // outside -32768 to 32767, is answered as an unknown error.
                    Short gameServerId = gameServerIdStr != null ? Short.valueOf(Short.parseShort(gameServerIdStr)) : null;

                    NcCoupon.consumeCoupon(couponKey, gameServerId, characterKey, characterName, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcCoupon_ConsumeCoupon, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                } catch (NumberFormatException e) {
                    UnityUtils.sendUnknownErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcCoupon_ConsumeCoupon, e, callbackId);
                }
            }
        });
    }

    /**
     * Fetches one page of consumed coupons for the page described by pageIndex and pageSize.
     */
    public static void getConsumedCoupons(final String unityObjectName, final String unityCallbackName,
            final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams p = new SdkParams(jsonParamsString);

                    // Both values are read as ints and passed through unchanged; no range check
                    // happens here, so zero or negative numbers reach the SDK as given.
                    int pageIndex = p.getInt("pageIndex");
                    int pageSize = p.getInt("pageSize");

                    NcCoupon.getConsumedCoupons(pageIndex, pageSize, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    }, p.getMetaData());
                } catch (JSONException e) {
                    UnityUtils
                            .sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain
                                    .NcCoupon_GetConsumedCoupons, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
