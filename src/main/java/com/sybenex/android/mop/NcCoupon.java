package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.requests.CouponRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;

/**
 * Coupons: redeeming one for a game character, and the list of those the user redeemed.
 */
public class NcCoupon {
    private static final String TAG = "NcCoupon";

    private NcCoupon() {
    }

    /**
     * gameServerId is null when the game has no servers. A coupon is redeemed once; it then shows in
     * getConsumedCoupons.
     */
    public static void consumeCoupon(String couponKey, Short gameServerId, String characterKey, String characterName,
                                     NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "consumeCoupon", NcDomain.NcCoupon_ConsumeCoupon, cb, metaData)
                .check(new NotEmptyValidator("couponKey", couponKey));
        call.send(CouponRequest.consumeCoupon(couponKey, ServiceCall.params("game_server_id", gameServerId,
                "character_key", characterKey, "character_name", characterName), NcPreference.getSession(), call));
    }

    /**
     * pageIndex counts from 0; the reply holds the page's "coupons" and the "total_count".
     */
    public static void getConsumedCoupons(int pageIndex, int pageSize, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getConsumedCoupons", NcDomain.NcCoupon_GetConsumedCoupons, cb, metaData)
                .checkPage("pageIndex", pageIndex, "pageSize", pageSize);
        call.send(CouponRequest.getConsumedCoupons(ServiceCall.params("page_index", pageIndex, "page_size", pageSize),
                NcPreference.getSession(), call));
    }
}
