package com.sybenex.android.mop;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Payments in Samsung's store. purchase orders, buys, completes and consumes in one call, and restore recovers
 * what the store holds. The steps one at a time (_createOrder, _purchase, _getUnfinishedOrders, _finishOrder)
 * are not public: the Unity bridge reaches them by reflection, with no metadata.
 */
public class NcSamsungPayment {
    private static final String TAG = "NcSamsungPayment";

    private NcSamsungPayment() {
    }

    public static void getItems(Context context, List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        StorePaymentManager.SAMSUNG.getItems(goodsKeys, callback, api(metaData, "getItems", NcDomain.NcSamsungPayment_GetItems));
    }

    public static void purchase(Context context, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.SAMSUNG.purchaseGoods(context, goodsKey, false, recipientInfo, callback, api(metaData, "purchase", NcDomain.NcSamsungPayment_Purchase));
    }

    public static void restore(Context context, NcCallback callback, MetaData metaData) {
        StorePaymentManager.SAMSUNG.getUnfinishedOrders(context, true, callback, api(metaData, "restore", NcDomain.NcSamsungPayment_Restore));
    }

    private static void _createOrder(Context context, String goodsKey, Map recipientInfo, NcCallback callback) {
        StorePaymentManager.SAMSUNG.createOrder(goodsKey, recipientInfo, callback, api(null, "createOrder", NcDomain.NcSamsungPayment_CreateOrder));
    }

    /** The store's purchase of the order, completed with the server (status 2); _finishOrder consumes it. */
    private static void _purchase(Context context, JSONObject samsungOrderDatum, NcCallback callback) {
        StorePaymentManager.SAMSUNG.purchase(context, samsungOrderDatum, false, false, callback, api(null, "purchase", NcDomain.NcSamsungPayment_Purchase));
    }

    private static void _getUnfinishedOrders(Context context, NcCallback callback) {
        StorePaymentManager.SAMSUNG.getUnfinishedOrders(context, false, callback, api(null, "getUnfinishedOrders", NcDomain.NcSamsungPayment_GetUnfinishedOrders));
    }

    private static void _finishOrder(Context context, JSONObject samsungOrderDatum, NcCallback callback) {
        StorePaymentManager.SAMSUNG.finishOrder(context, samsungOrderDatum, callback, api(null, "finishOrder", NcDomain.NcSamsungPayment_FinishOrder));
    }

    private static MetaData api(MetaData metaData, String method, NcDomain domain) {
        return MetaData.get(metaData).setApiInfo(TAG, method, domain);
    }
}
