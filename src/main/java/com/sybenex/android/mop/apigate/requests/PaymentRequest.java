package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Payment API 요청을 생성하는 유틸리티 클래스입니다.</p>
 *
 */
public class PaymentRequest {

    private static final String TAG = PaymentRequest.class.getSimpleName();

    /**
     * <p>내 창고 아이템 정보를 조회하기 위한 요청 객체를 생성합니다.</p>
     *
     * @param params 조회 파라미터를 포함하는 JSONObject 객체
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 사이즈
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getMyWareHouseItems(JSONObject params, int pageIndex, int pageSize, String sessionToken, BaseHttpRequest.Listener listener) {

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject ncJsonObjectParams = null;
        // A null or empty params skips the copy. Either way the body ends up as a fresh
        // NcJSONObject, so the paging fields below can always be added.
        if (params != null && params.length() > 0) {
            try {
                ncJsonObjectParams = new NcJSONObject(params);
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException", e);
                ncJsonObjectParams = new NcJSONObject();
            }
        } else {
            ncJsonObjectParams = new NcJSONObject();
        }
        // page_index and page_size are always in the body, even when params was null or empty.
        ncJsonObjectParams.put("page_index", pageIndex);
        ncJsonObjectParams.put("page_size", pageSize);

        return new NcHttpRequest(Method.POST, Apis.MOBILE_WAREHOUSE_GET_MY_ITEMS, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>상점의 상품 주문 가능 여부를 조회 하기위한 요청 객체를 생성합니다.</p>
     *
     * @param params 조회 파라미터를 포함하는 JSONObject 객체
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getItemQuota(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // params is passed on as given. Unlike getMyWareHouseItems, a null or empty params is not
        // replaced with an empty object here.
        return new NcHttpRequest(Method.POST, Apis.ITEM_QUOTA, params, accessToken, listener);
    }

    /**
     * <p>게임에 등록된 유저의 제한조건 정보를 가져오기 위한 요청 객체를 생성합니다.</p>
     *
     * @param params 조회 파라미터를 포함하는 JSONObject 객체
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getMyLimit(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        // This uses the same path as registerMyLimit. The two differ only in the first constructor
        // argument, GET here and POST there.
        return new NcHttpRequest(Method.GET, Apis.PAYMENT_LIMIT_ME, params, accessToken, listener);
    }

    /**
     *<p>유저에게 등록된 제한조건 정보를 등록 요청합니다.</p>
     *
     * @param params 조회 파라미터를 포함하는 JSONObject 객체.
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest registerMyLimit(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(Method.POST, Apis.PAYMENT_LIMIT_ME, params, accessToken, listener);
    }

    /**
     * <p>등록된 결제 제한 조건 정보를 조회합니다.</p>
     *
     * @param params 조회 파라미터를 포함하는 JSONObject 객체
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체.
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest getLimits(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        // params is passed on as given and may be null.
        return new NcHttpRequest(Method.GET, Apis.PAYMENT_LIMIT, params, accessToken, listener);
    }

    /**
     * <p>Builds the request that creates an order of one goods for the signed-in user.</p>
     *
     * @param goodsKey the store's key of the goods
     * @param goodsType the goods type
     * @param parentPaymentId the refunded payment this order pays again; null for a new purchase
     * @param extraData the game's own fields, sent beside the order's
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest createOrder(String goodsKey, int goodsType, String parentPaymentId, Map<String, Object> extraData, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject params = extraData == null ? new NcJSONObject() : new NcJSONObject(extraData);
        params.put("goods_key", goodsKey);
        params.put("goods_type", goodsType);
        // A null parent payment id leaves the key out.
        params.put("parent_payment_id", parentPaymentId);

        return new NcHttpRequest(Method.POST, Apis.PAY_TRY, params, accessToken, listener);
    }
}
