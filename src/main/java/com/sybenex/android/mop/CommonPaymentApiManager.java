package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.PaymentRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment server's calls that are the same whatever the store: orders, quotas and the warehouse.
 */
class CommonPaymentApiManager extends BaseManager {
    private static final CommonPaymentApiManager mInstance = new CommonPaymentApiManager();

    static CommonPaymentApiManager get() {
        return mInstance;
    }

    /**
     * Creates the order on the server; the callback gets {"order_datum": order}.
     */
    void createOrder(String goodsKey, int goodsType, String parentPaymentId, Map<String, Object> extraData, final NcCallback callback, final MetaData meta) {
        PaymentRequest.createOrder(goodsKey, goodsType, parentPaymentId, extraData, NcPreference.getSession(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                PaymentUtils.sendOrderDatumWithNcCallback(callback, OrderDatum.create(response.getData()));
            }

            @Override
            public void onError(HttpResponse response) {
                resultListener(callback, meta).onError(response);
            }
        }).execute(meta);
    }

    /**
     * How many more of each goods the user may buy, as the server answers it.
     */
    void getItemQuotas(List<String> goodsKeys, Map<String, Object> extraData, NcCallback callback, MetaData meta) {
        NcJSONObject params = extraData == null ? new NcJSONObject() : new NcJSONObject(extraData);
        params.put("pg_goods_keys", new JSONArray(goodsKeys));
        PaymentRequest.getItemQuota(params, NcPreference.getSession(), resultListener(callback, meta)).execute(meta);
    }

    void getMyWareHouseItems(JSONObject params, int pageIndex, int pageSize, NcCallback callback, MetaData meta) {
        PaymentRequest.getMyWareHouseItems(params, pageIndex, pageSize, NcPreference.getSession(), resultListener(callback, meta)).execute(meta);
    }

    /**
     * Hands the server's data on as it is; an error, once the session is checked, under the call's domain.
     */
    BaseHttpRequest.Listener resultListener(NcCallback callback, final MetaData meta) {
        return new ApiResultListener(callback, meta) {
            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, null, meta);
                super.onError(response);
            }
        };
    }
}
