package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.appstore.iap.StoreBilling;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.StorePaymentRequest;
import com.sybenex.android.mop.internal.validate.AbstractValidator;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payments of a store other than Google Play (the ONE store, Samsung's): the store's billing SDK for its
 * products, the purchase and its consumption; the payment server for the orders, their completion, quotas and the
 * warehouse. Each call gets its metadata with the API's name set, and answers under its domain.
 */
class StorePaymentManager {
    static final StorePaymentManager ONE_STORE = new StorePaymentManager(StoreBilling.ONE_STORE, StorePaymentRequest::completeOneStorePayment);
    static final StorePaymentManager SAMSUNG = new StorePaymentManager(StoreBilling.SAMSUNG, StorePaymentRequest::completeSamsungPayment);

    /** The goods type of a store's in-app goods, bought and consumed. */
    private static final int GOODS_TYPE = 1;

    interface Completion {
        NcHttpRequest build(JSONObject params, String sessionToken, BaseHttpRequest.Listener listener);
    }

    private final StoreBilling mBilling;
    private final Completion mCompletion;

    private StorePaymentManager(StoreBilling billing, Completion completion) {
        mBilling = billing;
        mCompletion = completion;
    }

    /**
     * The call's callback when its arguments pass and no other payment runs; else null, the error (TOO_BUSY while
     * another runs) answered. The callback lets the one-payment-at-a-time flag go.
     */
    static NcCallback begin(final ServiceCall call, AbstractValidator... validators) {
        for (AbstractValidator validator : validators) {
            call.check(validator);
        }
        if (!call.isValid() || PaymentUtils.checkPaymentRunning(call.mMetaData.getApiDomain(), call.mCallback)) {
            return null;
        }
        PaymentUtils.paymentRunningStart(call.mMetaData.getApiClass() + "." + call.mMetaData.getApiMethod());
        return result -> {
            PaymentUtils.paymentRunningStop();
            call.mCallback.onCompleted(result);
        };
    }

    /**
     * {"item_list": [{"pg_goods_key", "details": the store's product with display_price}]}.
     */
    void getItems(List<String> goodsKeys, ServiceCall call) {
        if (!call.check(new NotEmptyValidator("goodsKeys", goodsKeys)).isValid()) {
            return;
        }
        final NcCallback c = call.mCallback;
        final MetaData meta = call.mMetaData;
        mBilling.queryProducts(goodsKeys, (code, products) -> {
            JSONArray items = new JSONArray();
            try {
                for (JSONObject product : products) {
                    product.put("display_price", product.optLong("price_amount_micros") / 1e6);
                    items.put(new JSONObject().put("pg_goods_key", product.optString("productId")).put("details", product));
                }
            } catch (JSONException e) {
                c.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_ITEM_INFO, e.getMessage()));
                return;
            }
            NcJSONObject data = new NcJSONObject();
            data.put("item_list", items);
            c.onCompleted(NcResultBuilder.buildSuccess(data));
        });
    }

    /**
     * An order on the server; recipientInfo (a gift's recipient) goes with it. {"order_datum": order}.
     */
    void createOrder(String goodsKey, Map<String, Object> recipientInfo, ServiceCall call) {
        NcCallback c = begin(call, new NotEmptyValidator("goodsKey", goodsKey));
        if (c != null) {
            CommonPaymentApiManager.get().createOrder(goodsKey, GOODS_TYPE, null, recipientInfo, c, call.mMetaData);
        }
    }

    /**
     * The store's purchase of an order, completed with the server (status 2) and, when finish, consumed (4).
     */
    void purchase(Context context, JSONObject orderDatum, boolean promotionApplicable, boolean finish, ServiceCall call) {
        NcCallback c = begin(call, new NotNullValidator("context", context), new NotNullValidator("orderDatum", orderDatum));
        if (c != null) {
            buy(OrderDatum.create(orderDatum), promotionApplicable, finish, c, call.mMetaData);
        }
    }

    /**
     * Orders the goods, buys them in the store, completes and consumes the purchase, in one call.
     */
    void purchaseGoods(Context context, String goodsKey, boolean promotionApplicable, Map<String, Object> recipientInfo, ServiceCall call) {
        final NcCallback c = begin(call, new NotNullValidator("context", context), new NotEmptyValidator("goodsKey", goodsKey));
        if (c == null) {
            return;
        }
        final MetaData meta = call.mMetaData;
        CommonPaymentApiManager.get().createOrder(goodsKey, GOODS_TYPE, null, recipientInfo, order -> {
            if (order.hasError()) {
                c.onCompleted(order);
            } else {
                buy(OrderDatum.create(order.getData().optJSONObject("order_datum")), promotionApplicable, true, c, meta);
            }
        }, meta);
    }

    private void buy(final OrderDatum order, boolean promotionApplicable, final boolean finish, final NcCallback c, final MetaData meta) {
        mBilling.launchPurchase(order.getGoodsKey(), order.getDeveloperPayload(), promotionApplicable, (code, purchase) -> {
            if (code == StoreBilling.RESULT_OK) {
                complete(purchase, finish, c, meta);
                return;
            }
            order.setStatus(OrderDatum.Status.CANCELED);
            PaymentUtils.sendOrderDatumWithNcCallback(c, order, meta.getApiDomain(),
                    code == StoreBilling.RESULT_USER_CANCELED ? NcError.Error.USER_CANCELED : NcError.Error.IAB_PURCHASE_FAIL, "store result " + code);
        });
    }

    /**
     * Tells the server of the store's purchase; done gets {"order_datum"} as the server has it (paid), consumed
     * first when finish, or the server's error. A purchase not completed stays in the store, for a restore.
     */
    private void complete(final JSONObject purchase, final boolean finish, final NcCallback done, final MetaData meta) {
        NcJSONObject params = new NcJSONObject();
        params.put("payment_id", PaymentUtils.getPaymentIdByDeveloperPayload(purchase.optString("developerPayload")));
        params.put("purchase_data", purchase.toString());
        mCompletion.build(params, NcPreference.getSession(), CommonPaymentApiManager.get().resultListener(result -> {
            if (result.hasError()) {
                done.onCompleted(result);
            } else if (finish) {
                consume(purchase, OrderDatum.create(result.getData()), done, meta);
            } else {
                PaymentUtils.sendOrderDatumWithNcCallback(done, OrderDatum.create(result.getData()));
            }
        }, meta)).execute(meta);
    }

    private void consume(JSONObject purchase, final OrderDatum order, final NcCallback done, final MetaData meta) {
        mBilling.consume(purchase, (code, consumed) -> {
            if (code == StoreBilling.RESULT_OK) {
                order.setStatus(OrderDatum.Status.FINISHED);
                PaymentUtils.sendOrderDatumWithNcCallback(done, order);
            } else {
                PaymentUtils.sendOrderDatumWithNcCallback(done, order, meta.getApiDomain(), NcError.Error.IAB_CONSUMING_ITEM, "store result " + code);
            }
        });
    }

    /**
     * The purchases the store holds, each completed with the server again (and consumed when finish):
     * {"order_data": [order…]} of those the server accepts.
     */
    void getUnfinishedOrders(Context context, final boolean finish, final ServiceCall call) {
        final NcCallback c = begin(call, new NotNullValidator("context", context));
        if (c != null) {
            mBilling.queryPurchases((code, purchases) -> recover(purchases, new JSONArray(), finish, c, call.mMetaData));
        }
    }

    private void recover(final List<JSONObject> purchases, final JSONArray orderData, final boolean finish, final NcCallback c, final MetaData meta) {
        if (purchases.isEmpty()) {
            PaymentUtils.sendUnfinishedOrderDataWithNcCallback(c, orderData);
            return;
        }
        complete(purchases.remove(0), finish, result -> {
            if (!result.hasError()) {
                OrderDatum order = OrderDatum.create(result.getData().optJSONObject("order_datum"));
                order.setIsNewOrder(false);
                orderData.put(order.toJsonObject());
            }
            recover(purchases, orderData, finish, c, meta);
        }, meta);
    }

    /**
     * Consumes the store's purchase of a completed order: status 4.
     */
    void finishOrder(Context context, JSONObject orderDatum, ServiceCall call) {
        final NcCallback c = begin(call, new NotNullValidator("context", context), new NotNullValidator("orderDatum", orderDatum));
        if (c == null) {
            return;
        }
        final MetaData meta = call.mMetaData;
        final OrderDatum order = OrderDatum.create(orderDatum);
        mBilling.queryPurchases((code, purchases) -> {
            for (JSONObject purchase : purchases) {
                if (TextUtils.equals(PaymentUtils.getPaymentIdByDeveloperPayload(purchase.optString("developerPayload")), order.getPaymentId())) {
                    consume(purchase, order, c, meta);
                    return;
                }
            }
            PaymentUtils.sendOrderDatumWithNcCallback(c, null, meta.getApiDomain(), NcError.Error.IAB_CONSUMING_ITEM, "Purchase is null.");
        });
    }

    void getItemQuotas(List<String> goodsKeys, Map<String, Object> recipientInfo, ServiceCall call) {
        if (call.check(new NotEmptyValidator("goodsKeys", goodsKeys)).isValid()) {
            CommonPaymentApiManager.get().getItemQuotas(goodsKeys, recipientInfo, call.mCallback, call.mMetaData);
        }
    }

    /** Pages are numbered from 1. */
    void getMyWareHouseItems(JSONObject params, int pageIndex, int pageSize, ServiceCall call) {
        if (call.checkPage("pageIndex", pageIndex, "pageSize", pageSize).check(new RangeValidator("pageIndex", pageIndex).setMin(1)).isValid()) {
            CommonPaymentApiManager.get().getMyWareHouseItems(params, pageIndex, pageSize, call.mCallback, call.mMetaData);
        }
    }
}
