package com.sybenex.android.mop;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Payments in the ONE store (its in-app purchase API v5). purchase orders, buys, completes and consumes in one
 * call, and restore recovers what the store holds. The steps one at a time (createOrder, the manual purchase,
 * getUnfinishedOrders, finishOrder) are not public: the Unity bridge reaches them by reflection, with no metadata.
 */
public class NcOneStorePaymentV2 {
    private static final String TAG = "NcOneStorePaymentV2";

    private NcOneStorePaymentV2() {
    }

    public static void getItems(Context context, List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getItems(goodsKeys, new ServiceCall(TAG, "getItems", NcDomain.NcOneStorePaymentV2_GetItems, callback, metaData));
    }

    public static void purchase(Context context, String goodsKey, boolean promotionApplicable, Map<String, Object> recipientInfo, NcCallback callback,
                                MetaData metaData) {
        StorePaymentManager.ONE_STORE.purchaseGoods(context, goodsKey, promotionApplicable, recipientInfo, new ServiceCall(TAG, "purchase", NcDomain.NcOneStorePaymentV2_Purchase, callback, metaData));
    }

    public static void getItemQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getItemQuotas(goodsKeys, recipientInfo, new ServiceCall(TAG, "getItemQuotas", NcDomain.NcOneStorePaymentV2_GetItemQuotas, callback, metaData));
    }

    public static void restore(Context context, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getUnfinishedOrders(context, true, new ServiceCall(TAG, "restore", NcDomain.NcOneStorePaymentV2_Restore, callback, metaData));
    }

    public static void getMyWareHouseItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        StorePaymentManager.ONE_STORE.getMyWareHouseItems(parameters, pageIndex, pageSize, new ServiceCall(TAG, "getMyWareHouseItems", NcDomain.NcOneStorePaymentV2_GetMyWarehouseItems, callback, metaData));
    }

    private static void createOrder(Context context, String goodsKey, Map recipientInfo, NcCallback callback) {
        StorePaymentManager.ONE_STORE.createOrder(goodsKey, recipientInfo, new ServiceCall(TAG, "createOrder", NcDomain.NcOneStorePaymentV2_CreateOrder, callback, null));
    }

    /** The store's purchase of the order, completed with the server (status 2); finishOrder consumes it. */
    private static void purchase(Context context, JSONObject oneStoreOrderDatum, boolean promotionApplicable, NcCallback callback) {
        StorePaymentManager.ONE_STORE.purchase(context, oneStoreOrderDatum, promotionApplicable, false, new ServiceCall(TAG, "purchase", NcDomain.NcOneStorePaymentV2_Purchase, callback, null));
    }

    private static void getUnfinishedOrders(Context context, NcCallback callback) {
        StorePaymentManager.ONE_STORE.getUnfinishedOrders(context, false, new ServiceCall(TAG, "getUnfinishedOrders", NcDomain.NcOneStorePaymentV2_GetUnfinishedOrders, callback, null));
    }

    private static void finishOrder(Context context, JSONObject oneStoreOrderDatum, NcCallback callback) {
        StorePaymentManager.ONE_STORE.finishOrder(context, oneStoreOrderDatum, new ServiceCall(TAG, "finishOrder", NcDomain.NcOneStorePaymentV2_FinishOrder, callback, null));
    }
}
