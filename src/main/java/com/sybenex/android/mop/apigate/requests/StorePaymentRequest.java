package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;

import org.json.JSONObject;

/**
 * <p>Builds the payment server's requests that complete a purchase made in the ONE store or Samsung's store.</p>
 */
public class StorePaymentRequest {

    /**
     * <p>Completes the order that a ONE store purchase paid.</p>
     *
     * @param params the order's payment_id and the store's purchase as purchase_data
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest completeOneStorePayment(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        return complete(Apis.ONESTORE_PAY_COMPLETE_V2, params, sessionToken, listener);
    }

    /**
     * <p>Completes the order that a Samsung store purchase paid.</p>
     *
     * @param params the order's payment_id and the store's purchase as purchase_data
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest completeSamsungPayment(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        return complete(Apis.SAMSUNG_PAY_COMPLETE, params, sessionToken, listener);
    }

    private static NcHttpRequest complete(String path, JSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcHttpRequest request = new NcHttpRequest(Method.POST, path, params, new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken), listener);
        // As Google Play's completion: a purchase the store took money for is worth a second try.
        request.setRetry(2);
        return request;
    }
}
