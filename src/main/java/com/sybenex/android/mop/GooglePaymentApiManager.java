/*
 * Sends requests to the payment server's Google payment endpoints: completing orders left
 * unfinished, completing promo code purchases, and listing and counting recurring billing
 * payments. Each method builds an NcHttpRequest that carries a session token from
 * makeNcAccessToken and wraps the caller's listener. Successful responses are passed straight to
 * that listener; error responses first go through checkSessionError, and the listener's onError
 * receives whatever response its callback is given. A null listener is allowed on every path.
 */
package com.sybenex.android.mop;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Iterator;

class GooglePaymentApiManager extends BaseManager {
    private static final String TAG = GooglePaymentApiManager.class.getSimpleName();

    private GooglePaymentApiManager() {
    }

    /**
     * The instance is created lazily on first use; the null check is repeated inside the class
     * lock so that racing callers create only one instance.
     */
    static GooglePaymentApiManager get() {
        if (mInstance == null) {
            synchronized (GooglePaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new GooglePaymentApiManager();
                }
            }
        }

        return mInstance;
    }

    private static GooglePaymentApiManager mInstance;

    /**
     * Returns null when no session is stored, whether it is empty or null; that null token is then
     * passed as is into each NcHttpRequest.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            return null;
        }
        return new NcAccessToken(NcAccessToken.Type.SESSION, session);
    }

    /**
     * <pre>
     * PC에 Google Payment 완료를 알리기 위한 request를 전송한다.
     * </pre>
     *
     * @param jsonObject post data
     * @param listener   결과를 받을 BaseHttpRequest.Listener
     * @param meta       사용자 정보
     */
    void requestPayCompleteUnfinishedOrders(NcJSONObject jsonObject, final BaseHttpRequest.Listener listener, final MetaData meta) {
        // POSTs the caller's JSON as the request body to the Google payment-complete endpoint.
        NcHttpRequest baseHttpRequest = new NcHttpRequest(BaseHttpRequest.Method.POST, "/mpay/v1.0/payment/complete/google", jsonObject, makeNcAccessToken(), new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // The error is not forwarded at once: checkSessionError runs first, and the
                // listener gets the response handed to onCompleted.
                checkSessionError(response, new CheckSessionCallback() {

                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, meta);
            }
        });

        // This is the only request in this class that calls setRetry; it is set to 2.
        baseHttpRequest.setRetry(2);

        // Unfinished Order 결제 Complete 실패 테스트
        try {
            // When the forced-error switch is on, the request is never executed; the listener gets
            // a locally built UNAVAILABLE_SERVER error wrapped in an HttpResponse.
            if (NcMobileSdk.isForceErrorPayComplete()) {
                if (listener != null) {
                    NcJSONObject error = NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    listener.onError(new HttpResponse(baseHttpRequest, null, error));
                }
                return;
            }
        } catch (Exception e) {
            // If the switch check throws, it is only logged, and the request then runs normally.
            LogUtils.w(TAG, "ForceErrorPayComplete error.");
        }

        baseHttpRequest.execute(meta);
    }


    /**
     * 프로모션 코드를 입력하여 구매를 하는 경우, 구매 완료를 알리기 위한 request 를 전송합니다.
     *
     * @param jsonObject post data
     * @param listener   결과를 받을 BaseHttpRequest.Listener
     * @param meta       사용자 정보
     */
    void requestPayPromoComplete(NcJSONObject jsonObject, final BaseHttpRequest.Listener listener, final MetaData meta) {
        // Built and executed in a single expression, with no retry setting and no forced-error
        // check.
        new NcHttpRequest(BaseHttpRequest.Method.POST, "/mpay/v1.0/google/promocode/complete", jsonObject, makeNcAccessToken(), new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {

                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }


    /**
     * 정기결제 가능한 상품의 리스트를 가져오는 API 입니다.
     *
     * @param jsonObject request data
     * @param listener   결과를 받을 BaseHttpRequest.Listener
     * @param meta       사용자 정보
     */
    void getRebillingList(NcJSONObject jsonObject, final BaseHttpRequest.Listener listener, final MetaData meta) {
        // Each non-empty key becomes key=value, in the order jsonObject.keys() returns them. For
        // example, {"a":1,"b":"x"} gives "...rebilling?a=1&b=x". Values are appended with their
        // string form URL-encoded. An empty object leaves the path ending in "?".
        StringBuilder pathAndQuerySb = new StringBuilder("/mpay/v1.0/payments/rebilling");
        pathAndQuerySb.append("?");
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          if (!TextUtils.isEmpty(key)) {
            pathAndQuerySb.append(key);
            pathAndQuerySb.append("=");
            pathAndQuerySb.append(Uri.encode(String.valueOf(jsonObject.opt(key))));
            if (keys.hasNext()) {
              pathAndQuerySb.append("&");
            }
          }
        }
        // A GET request has no body, so the parameters travel only in the query string built
        // above.
        new NcHttpRequest(BaseHttpRequest.Method.GET, pathAndQuerySb.toString(), null, makeNcAccessToken(), new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {

                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * 정기결제 개수를 조회하는 API 입니다.
     *
     * @param listener   결과를 받을 BaseHttpRequest.Listener
     * @param meta       사용자 정보
     */
    void getRebillingCount(final BaseHttpRequest.Listener listener, final MetaData meta) {
        // Takes no parameters, so a fixed path is used and the request body is null.
        new NcHttpRequest(BaseHttpRequest.Method.GET, "/mpay/v1.0/payments/rebilling/count", null, makeNcAccessToken(), new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {

                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }
}
