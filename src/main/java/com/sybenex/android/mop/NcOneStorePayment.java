/*
 * Every method hands its arguments to the shared StorePaymentManager.ONE_STORE, together with a
 * new ServiceCall that names this class, the method and its domain. The manager does the store
 * work and reports back through that call. Only purchase and getUnfinishedOrders pass the Context
 * on; getItems and createOrder accept it but never use it.
 */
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
        StorePaymentManager.ONE_STORE.getItems(goodsKeys, new ServiceCall(TAG, "getItems", NcDomain.NcOneStorePayment_GetItems, callback, metaData));
    }

    public static void createOrder(Context context, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.createOrder(goodsKey, recipientInfo, new ServiceCall(TAG, "createOrder", NcDomain.NcOneStorePayment_CreateOrder, callback, metaData));
    }

    public static void purchase(Context context, JSONObject oneStoreOrderDatum, NcCallback callback, MetaData metaData) {
        // Without the flag, a purchase is made with promotionApplicable set to false.
        purchase(context, oneStoreOrderDatum, false, callback, metaData);
    }

    public static void purchase(Context context, JSONObject oneStoreOrderDatum, boolean promotionApplicable, NcCallback callback, MetaData metaData) {
        // The fourth argument is true here. NcOneStorePaymentV2's step-by-step purchase passes
        // false there instead, and leaves consuming the order to finishOrder.
        StorePaymentManager.ONE_STORE.purchase(context, oneStoreOrderDatum, promotionApplicable, true, new ServiceCall(TAG, "purchase", NcDomain.NcOneStorePayment_Purchase, callback, metaData));
    }

    public static void getUnfinishedOrders(Context context, NcCallback callback, MetaData metaData) {
        // This passes true, as NcOneStorePaymentV2.restore does, whereas V2's step-by-step
        // getUnfinishedOrders passes false.
        StorePaymentManager.ONE_STORE.getUnfinishedOrders(context, true, new ServiceCall(TAG, "getUnfinishedOrders", NcDomain.NcOneStorePayment_GetUnfinishedOrders, callback, metaData));
    }

    public static void getItemQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getItemQuotas(goodsKeys, recipientInfo, new ServiceCall(TAG, "getItemQuotas", NcDomain.NcOneStorePayment_GetItemQuotas, callback, metaData));
    }
}
