package com.sybenex.android.mop;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Payments in the ONE store (its in-app purchase API v4): the game orders the goods, then buys the order; the
 * purchase is completed with the server and consumed at once.
 */
public class NcOneStorePayment {
    private static final String TAG = "NcOneStorePayment";

    private NcOneStorePayment() {
    }

    public static void getItems(Context context, List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getItems(goodsKeys, callback, api(metaData, "getItems", NcDomain.NcOneStorePayment_GetItems));
    }

    public static void createOrder(Context context, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.createOrder(goodsKey, recipientInfo, callback, api(metaData, "createOrder", NcDomain.NcOneStorePayment_CreateOrder));
    }

    public static void purchase(Context context, JSONObject oneStoreOrderDatum, NcCallback callback, MetaData metaData) {
        purchase(context, oneStoreOrderDatum, false, callback, metaData);
    }

    public static void purchase(Context context, JSONObject oneStoreOrderDatum, boolean promotionApplicable, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.purchase(context, oneStoreOrderDatum, promotionApplicable, true, callback,
                api(metaData, "purchase", NcDomain.NcOneStorePayment_Purchase));
    }

    public static void getUnfinishedOrders(Context context, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getUnfinishedOrders(context, true, callback, api(metaData, "getUnfinishedOrders", NcDomain.NcOneStorePayment_GetUnfinishedOrders));
    }

    public static void getItemQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getItemQuotas(goodsKeys, recipientInfo, callback, api(metaData, "getItemQuotas", NcDomain.NcOneStorePayment_GetItemQuotas));
    }

    private static MetaData api(MetaData metaData, String method, NcDomain domain) {
        return MetaData.get(metaData).setApiInfo(TAG, method, domain);
    }
}
