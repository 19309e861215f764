package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Shop API 요청을 생성하는 유틸리티 클래스입니다.</p>
 *
 */
public class ShopRequest {

    private static final String TAG = ShopRequest.class.getSimpleName();

    /**
     * <p>내 창고 아이템 정보를 조회하는 요청 객체를 생성합니다.</p>
     *
     * @param params 조회용 파라미터를 포함하는 JSONObject 객체
     * @param pageIndex 페이지 인덱스
     * @param pageSize 페이지 사이즈
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getMyWareHouseItems(JSONObject params, int pageIndex, int pageSize, String sessionToken, BaseHttpRequest.Listener listener) {

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject ncJsonObjectParams = null;
        // This builds the same path and body as PaymentRequest.getMyWareHouseItems, so a change to
        // one likely belongs in both.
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
        // The paging fields are always present, whatever params held.
        ncJsonObjectParams.put("page_index", pageIndex);
        ncJsonObjectParams.put("page_size", pageSize);

        return new NcHttpRequest(Method.POST, Apis.MOBILE_WAREHOUSE_GET_MY_ITEMS, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>결제 상품의 주문 가능 여부를 확인하기 위한 요청 객체를 생성합니다.</p>
     *
     * @param goodsKeys 조회할 상품 목록
     * @param params 조회용 파라미터를 포함하는 Map 객체
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getPaymentGoodsQuota(List<String> goodsKeys, Map<String, Object> params, String sessionToken, BaseHttpRequest.Listener listener) {

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // The caller's map is converted first so the required fields can be added on top of it.
        NcJSONObject ncJsonObjectParams = null;
        try {
            ncJsonObjectParams = new NcJSONObject(Utils.mapToJson(params));
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
            ncJsonObjectParams = new NcJSONObject();
        }

        // pg_id is read from the global NcEnvironment when the request is built, not taken from
        // the caller.
        ncJsonObjectParams.put("pg_id", NcEnvironment.get().getPgId());
        // Each list entry becomes one array element in list order, and duplicates are kept.
        ncJsonObjectParams.put("pg_goods_keys", new JSONArray(goodsKeys));

        // getGameGoodsQuota posts to this same purchase_quota path. Only the body keys tell the
        // two apart: pg_id and pg_goods_keys here, goods_ids and currency_group_id there.
        return new NcHttpRequest(Method.POST, Apis.ITEM_PURCHASE_QUOTA, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>파라미터에 포함된 정보를 기준으로 캐시상품의 주문 가능 여부를 확인하기 위한 요청 객체를 생성합니다.</p>
     *
     * @param goodIds 조회할 상품 목록
     * @param currencyGroupId 화폐 그룹 ID
     * @param params 조회용 파라미터를 포함하는 Map 객체
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getGameGoodsQuota(List<String> goodIds, String currencyGroupId, Map<String, Object> params, String sessionToken, BaseHttpRequest.Listener listener) {

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject ncJsonObjectParams = null;
        try {
            ncJsonObjectParams = new NcJSONObject(Utils.mapToJson(params));
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
            ncJsonObjectParams = new NcJSONObject();
        }

        // goods_ids keeps the list order and any duplicate ids.
        ncJsonObjectParams.put("goods_ids", new JSONArray(goodIds));
        ncJsonObjectParams.put("currency_group_id", currencyGroupId);

        return new NcHttpRequest(Method.POST, Apis.ITEM_PURCHASE_QUOTA, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>파라미터에 주어진 정보를 기준으로 유저에게 등록된 제한조건 정보를 요청하기 위한 객체를 생성합니다.</p>
     *
     * @param gameAccountId 게임 계정 ID
     * @param params 추가 요청 파라미터를 포함하는 Map 객체
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체.
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest getMyLimit(String gameAccountId, Map<String, Object> params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject ncJsonObjectParams = null;
        try {
            ncJsonObjectParams = new NcJSONObject(Utils.mapToJson(params));
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
            ncJsonObjectParams = new NcJSONObject();
        }

        // game_account_id is added after the caller's extras have been converted, so it is present
        // even when conversion fails.
        ncJsonObjectParams.put("game_account_id", gameAccountId);

        // This uses the same path as registerMyLimit below. The two differ only in the first
        // constructor argument, GET here and POST there.
        return new NcHttpRequest(Method.GET, Apis.PAYMENT_LIMIT_ME, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>파라미터에 주어진 정보를 기준으로 유저에게 등록된 제한조건 정보를 등록요청하기 위한 객체를 생성합니다.</p>
     *
     * @param gameAccountId 게임 계정 ID
     * @param limitId 등록할 제한 조건 ID
     * @param params 추가 요청 파라미터를 포함하는 Map 객체
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체.
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest registerMyLimit(String gameAccountId, String limitId, Map<String, Object> params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject ncJsonObjectParams = null;
        try {
            ncJsonObjectParams = new NcJSONObject(Utils.mapToJson(params));
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
            ncJsonObjectParams = new NcJSONObject();
        }

        // Both ids are always set, including when the map conversion failed.
        ncJsonObjectParams.put("limit_id", limitId);
        ncJsonObjectParams.put("game_account_id", gameAccountId);

        return new NcHttpRequest(Method.POST, Apis.PAYMENT_LIMIT_ME, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>등록된 결제 제한 조건 정보를 조회합니다.</p>
     *
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체.
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest getLimits(String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // This sends an empty body object rather than null, unlike getRebillingCount.
        NcJSONObject ncJsonObjectParams = new NcJSONObject();

        return new NcHttpRequest(Method.GET, Apis.PAYMENT_LIMIT, ncJsonObjectParams, accessToken, listener);
    }

    /**
     * <p>보유한 rebilling 개수를 조회하기 위한 요청 객체를 생성합니다.</p>
     *
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest getRebillingCount(String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // No body is sent; only the session token goes with this request.
        return new NcHttpRequest(Method.GET, Apis.GET_REBILLING_COUNT, null, accessToken, listener);
    }

    /**
     * 파라미터에 주어진 정보를 기준으로 디스플레이 정책에 따라 화면에 노출해야하는 상품목록을 조회합니다.
     *
     * @param displayKey 정책상품 목록 화면 키
     * @param currencyGroupId 화폐 그룹 ID
     * @param params 추가 요청 파라미터를 포함하는 Map 객체
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체.
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest getGoodsListForDisplay(String displayKey, String currencyGroupId, Map<String, Object> params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        NcJSONObject ncJsonObjectParams = null;
        try {
            ncJsonObjectParams = new NcJSONObject(Utils.mapToJson(params));
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
            ncJsonObjectParams = new NcJSONObject();
        }

        // These two puts must stay before addParameterToUrl. The query string is built from
        // ncJsonObjectParams at that point, and later puts would not reach the URL.
        ncJsonObjectParams.put("display_key", displayKey);
        ncJsonObjectParams.put("currency_group_id", currencyGroupId);

        // The same object is used twice: it is encoded into the query string, and it is also
        // passed as the request body.
        String uri = Utils.addParameterToUrl(Apis.MOBILE_GOODS_LIST_DISPLAY, ncJsonObjectParams);

        return new NcHttpRequest(Method.GET, uri, ncJsonObjectParams, accessToken, listener);
    }
}
