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
        StorePaymentManager.SAMSUNG.getItems(goodsKeys, new ServiceCall(TAG, "getItems", NcDomain.NcSamsungPayment_GetItems, callback, metaData));
    }

    public static void purchase(Context context, String goodsKey, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.SAMSUNG.purchaseGoods(context, goodsKey, false, recipientInfo, new ServiceCall(TAG, "purchase", NcDomain.NcSamsungPayment_Purchase, callback, metaData));
    }

    public static void restore(Context context, NcCallback callback, MetaData metaData) {
        StorePaymentManager.SAMSUNG.getUnfinishedOrders(context, true, new ServiceCall(TAG, "restore", NcDomain.NcSamsungPayment_Restore, callback, metaData));
    }

    private static void _createOrder(Context context, String goodsKey, Map recipientInfo, NcCallback callback) {
        StorePaymentManager.SAMSUNG.createOrder(goodsKey, recipientInfo, new ServiceCall(TAG, "createOrder", NcDomain.NcSamsungPayment_CreateOrder, callback, null));
    }

    /** The store's purchase of the order, completed with the server (status 2); _finishOrder consumes it. */
    private static void _purchase(Context context, JSONObject samsungOrderDatum, NcCallback callback) {
        StorePaymentManager.SAMSUNG.purchase(context, samsungOrderDatum, false, false, new ServiceCall(TAG, "purchase", NcDomain.NcSamsungPayment_Purchase, callback, null));
    }

    private static void _getUnfinishedOrders(Context context, NcCallback callback) {
        StorePaymentManager.SAMSUNG.getUnfinishedOrders(context, false, new ServiceCall(TAG, "getUnfinishedOrders", NcDomain.NcSamsungPayment_GetUnfinishedOrders, callback, null));
    }

    private static void _finishOrder(Context context, JSONObject samsungOrderDatum, NcCallback callback) {
        StorePaymentManager.SAMSUNG.finishOrder(context, samsungOrderDatum, new ServiceCall(TAG, "finishOrder", NcDomain.NcSamsungPayment_FinishOrder, callback, null));
    }
}
