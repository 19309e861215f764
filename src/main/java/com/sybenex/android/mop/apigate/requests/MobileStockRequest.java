package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Builds the requests of the players' item market (mobile stock). A GET's parameters go into its query.</p>
 */
public class MobileStockRequest {

    private static final String TAG = MobileStockRequest.class.getSimpleName();

    /**
     * <p>The market's policy of a server group.</p>
     *
     * @param params server_grp_id, server_id, pk
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getPolicyInfo(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.GET, Apis.MOBILE_TRADE_GET_POLICY_INFO, params, token(sessionToken), listener);
    }

    /**
     * <p>Whether the seller may put the sale described by params on the market.</p>
     *
     * @param params buyer and seller, the price and the items
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest checkSaleLimit(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.POST, Apis.MOBILE_TRADE_CHECK_SALE_LIMIT, params, token(sessionToken), listener);
    }

    /**
     * <p>The figures of the sales that match params.</p>
     *
     * @param params the sales' fields to match
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getSalesData(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.GET, Apis.MOBILE_TRADE_CHART, params, token(sessionToken), listener);
    }

    /**
     * <p>A page of the items the character pk has on sale.</p>
     *
     * @param params pk, its server, and the items' fields to match
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 사이즈
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getMySellingItems(JSONObject params, int pageIndex, int pageSize, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.GET, Apis.MOBILE_TRADE_GET_MY_SELLING_ITEMS, page(params, pageIndex, pageSize), token(sessionToken), listener);
    }

    /**
     * <p>A page of the items the character pk bought.</p>
     *
     * @param params pk, its server, and the items' fields to match
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 사이즈
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getMyPurchasedItems(JSONObject params, int pageIndex, int pageSize, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.GET, Apis.MOBILE_TRADE_GET_MY_PURCHASED_ITEMS, page(params, pageIndex, pageSize), token(sessionToken), listener);
    }

    /**
     * <p>A page of the items the character pk bought that the game has not handed over yet.</p>
     *
     * @param params pk, its server, and the items' fields to match
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 사이즈
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getMyUndeliveredItems(JSONObject params, int pageIndex, int pageSize, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.GET, Apis.MOBILE_TRADE_GET_MY_UNDELIVERED_ITEMS, page(params, pageIndex, pageSize), token(sessionToken), listener);
    }

    private static NcAccessToken token(String sessionToken) {
        return new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
    }

    /** A copy of params (none: empty) with page_index and page_size. */
    private static NcJSONObject page(JSONObject params, int pageIndex, int pageSize) {
        NcJSONObject page = new NcJSONObject();
        try {
            if (params != null) {
                page = new NcJSONObject(params);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
        }
        page.put("page_index", pageIndex);
        page.put("page_size", pageSize);
        return page;
    }
}
