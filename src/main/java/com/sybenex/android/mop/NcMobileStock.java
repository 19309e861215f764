/*
 * Each public method builds a ServiceCall that carries the log tag, the method name and its
 * NcDomain, then sends the matching MobileStockRequest through that same call. The request is
 * built with the caller's parameters, the session id read from NcPreference and the call itself. A
 * session id is read afresh on every call, and it is null while no one is signed in. The three
 * paged list methods first pass their call through pages, which adds checks on pageIndex and
 * pageSize before anything is sent.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.requests.MobileStockRequest;
import com.sybenex.android.mop.internal.validate.RangeValidator;

import org.json.JSONObject;

/**
 * The players' item market (mobile stock), on the server alone: its policy, whether a sale may be put on it, the
 * character's sales and purchases, and the figures of past sales. Answers are the server's data as it sends it.
 */
public class NcMobileStock {
    private static final String TAG = "NcMobileStock";

    /**
     * No instances: every member is static.
     */
    private NcMobileStock() {
    }

    public static void getPolicyInfo(JSONObject parameters, NcCallback callback, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getPolicyInfo", NcDomain.NcMobileStock_GetPolicyInfo, callback, metaData);
        // The call is handed to the request it then sends, so building and sending use one
        // ServiceCall.
        call.send(MobileStockRequest.getPolicyInfo(parameters, NcPreference.getSession(), call));
    }

    public static void checkSaleLimit(JSONObject parameters, NcCallback callback, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "checkSaleLimit", NcDomain.NcMobileStock_CheckSaleLimit, callback, metaData);
        call.send(MobileStockRequest.checkSaleLimit(parameters, NcPreference.getSession(), call));
    }

    public static void getSalesData(JSONObject parameters, NcCallback callback, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getSalesData", NcDomain.NcMobileStock_GetSalesData, callback, metaData);
        call.send(MobileStockRequest.getSalesData(parameters, NcPreference.getSession(), call));
    }

    public static void getMySellingItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        // pages returns the same call with page validation added, so the later send runs with
        // those checks attached.
        ServiceCall call = pages(new ServiceCall(TAG, "getMySellingItems", NcDomain.NcMobileStock_GetMySellingItems, callback, metaData), pageIndex, pageSize);
        call.send(MobileStockRequest.getMySellingItems(parameters, pageIndex, pageSize, NcPreference.getSession(), call));
    }

    public static void getMyPurchasedItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        ServiceCall call = pages(new ServiceCall(TAG, "getMyPurchasedItems", NcDomain.NcMobileStock_GetMyPurchasedItems, callback, metaData), pageIndex, pageSize);
        call.send(MobileStockRequest.getMyPurchasedItems(parameters, pageIndex, pageSize, NcPreference.getSession(), call));
    }

    public static void getMyUndeliveredItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        ServiceCall call = pages(new ServiceCall(TAG, "getMyUndeliveredItems", NcDomain.NcMobileStock_GetMyUndeliveredItems, callback, metaData), pageIndex, pageSize);
        call.send(MobileStockRequest.getMyUndeliveredItems(parameters, pageIndex, pageSize, NcPreference.getSession(), call));
    }

    /** Pages are numbered from 1. */
    private static ServiceCall pages(ServiceCall call, int pageIndex, int pageSize) {
        // The RangeValidator adds a lower bound on top of checkPage's own rules: pageIndex 0 is
        // out of range, while 1 passes.
        return call.checkPage("pageIndex", pageIndex, "pageSize", pageSize).check(new RangeValidator("pageIndex", pageIndex).setMin(1));
    }
}
