package com.sybenex.android.mop.apigate.requests;

import android.net.Uri;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * Coupons of the session's user: redeeming one, and the history of those redeemed.
 */
public class CouponRequest {

    /**
     * body: game_server_id, character_key and character_name of the character that gets the coupon.
     */
    public static NcHttpRequest consumeCoupon(String couponKey, NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.POST, String.format(Apis.COUPON_CONSUME, Uri.encode(couponKey)), body, token, listener);
    }

    /**
     * params: page_index (from 0) and page_size, which go into the query.
     */
    public static NcHttpRequest getConsumedCoupons(NcJSONObject params, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.GET, Apis.COUPON_CONSUMED, params, token, listener);
    }
}
