package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.requests.MobileStockRequest;
import com.sybenex.android.mop.internal.validate.AbstractValidator;

import org.json.JSONObject;

/**
 * The players' item market (mobile stock), on the server alone: its policy, whether a sale may be put on it, the
 * character's sales and purchases, and the figures of past sales. Answers are the server's data as it sends it.
 */
public class NcMobileStock {
    private static final String TAG = "NcMobileStock";

    private interface Request {
        NcHttpRequest build(String sessionToken, BaseHttpRequest.Listener listener);
    }

    private NcMobileStock() {
    }

    public static void getPolicyInfo(JSONObject parameters, NcCallback callback, MetaData metaData) {
        send("getPolicyInfo", NcDomain.NcMobileStock_GetPolicyInfo, callback, metaData,
                (session, listener) -> MobileStockRequest.getPolicyInfo(parameters, session, listener));
    }

    public static void checkSaleLimit(JSONObject parameters, NcCallback callback, MetaData metaData) {
        send("checkSaleLimit", NcDomain.NcMobileStock_CheckSaleLimit, callback, metaData,
                (session, listener) -> MobileStockRequest.checkSaleLimit(parameters, session, listener));
    }

    public static void getSalesData(JSONObject parameters, NcCallback callback, MetaData metaData) {
        send("getSalesData", NcDomain.NcMobileStock_GetSalesData, callback, metaData,
                (session, listener) -> MobileStockRequest.getSalesData(parameters, session, listener));
    }

    public static void getMySellingItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        send("getMySellingItems", NcDomain.NcMobileStock_GetMySellingItems, callback, metaData,
                (session, listener) -> MobileStockRequest.getMySellingItems(parameters, pageIndex, pageSize, session, listener), StorePaymentManager.pages(pageIndex, pageSize));
    }

    public static void getMyPurchasedItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        send("getMyPurchasedItems", NcDomain.NcMobileStock_GetMyPurchasedItems, callback, metaData,
                (session, listener) -> MobileStockRequest.getMyPurchasedItems(parameters, pageIndex, pageSize, session, listener), StorePaymentManager.pages(pageIndex, pageSize));
    }

    public static void getMyUndeliveredItems(JSONObject parameters, int pageIndex, int pageSize, NcCallback callback, MetaData metaData) {
        send("getMyUndeliveredItems", NcDomain.NcMobileStock_GetMyUndeliveredItems, callback, metaData,
                (session, listener) -> MobileStockRequest.getMyUndeliveredItems(parameters, pageIndex, pageSize, session, listener), StorePaymentManager.pages(pageIndex, pageSize));
    }

    private static void send(String method, NcDomain domain, NcCallback callback, MetaData metaData, Request request, AbstractValidator... validators) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, method, domain);
        NcCallback c = StorePaymentManager.begin(callback, meta, false, validators);
        if (c != null) {
            request.build(NcPreference.getSession(), CommonPaymentApiManager.get().resultListener(c, meta)).execute(meta);
        }
    }
}
