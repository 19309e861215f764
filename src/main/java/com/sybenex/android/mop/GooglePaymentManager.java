package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.CommonRefundAlertDialog;
import com.sybenex.android.mop.internal.CommonRefundRestrictionDialog;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * NcPayment's work on Google Play: the store through the IabHelper managers and the purchase screen, the
 * payment server through GooglePaymentApiManager and CommonPaymentApiManager.
 */
class GooglePaymentManager {
    private static final GooglePaymentManager mInstance = new GooglePaymentManager();

    static GooglePaymentManager get() {
        return mInstance;
    }

    void getItems(List<String> goodsKeys, NcCallback callback, MetaData meta) {
        GoogleIabQueryInventoryManager.create(callback).getItemsWithNcCallback(goodsKeys, meta);
    }

    void createOrder(String goodsKey, int goodsType, String parentPaymentId, Map<String, Object> extraData, NcCallback callback, MetaData meta) {
        CommonPaymentApiManager.get().createOrder(goodsKey, goodsType, parentPaymentId, extraData, callback, meta);
    }

    /**
     * Opens the purchase screen (NcActivity with GooglePaymentFragment), which answers the callback.
     */
    void purchase(Context context, OrderDatum orderDatum, NcCallback callback, MetaData meta) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Payment, callback);

        Bundle data = new Bundle();
        data.putParcelable(BasePaymentFragment.EXTRA_ORDER_DATUM, orderDatum);
        data.putSerializable(BasePaymentFragment.EXTRA_META_DATA, meta);
        JSONObject session = AuthManager.get().getCurrentSession();
        data.putString(BasePaymentFragment.EXTRA_GAME_ACCOUNT_ID, session == null ? null : session.optString("game_account_id"));

        Intent intent = new Intent(context, NcActivity.class);
        intent.putExtra(NcActivity.EXTRA_FRAGMENT_NAME, GooglePaymentFragment.class.getName());
        intent.putExtra(NcActivity.EXTRA_FRAGMENT_DATA, data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Tells the server of a purchase the store made; the callback gets the server's answer, an error too. A
     * purchase the server refuses is consumed, so the store holds it no more.
     */
    void requestCompletePayment(final OrderDatum orderDatum, String signature, String originalJson, final PurchaseCallback callback, final MetaData meta) {
        sendCompletion(orderDatum, signature, originalJson, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                callback.onComplete(response);
            }

            @Override
            public void onError(HttpResponse response) {
                if (refused(response)) {
                    GoogleIabQueryInventoryManager.create().consumeItemForPurchaseError(orderDatum, response.getError().optInt("error"), meta);
                }
                callback.onComplete(response);
            }
        }, meta);
    }

    /**
     * The server answered and refused the purchase itself: it was reached, and took the session.
     */
    private static boolean refused(HttpResponse response) {
        int code = response.getError().optInt("error");
        return code != NcError.Error.UNAVAILABLE_SERVER.getErrorCode() && code != NcError.Error.INVALID_RESPONSE_DATA.getErrorCode()
                && code != BaseManager.SESSION_ERROR;
    }

    private void sendCompletion(OrderDatum orderDatum, String signature, String originalJson, BaseHttpRequest.Listener listener, MetaData meta) {
        NcJSONObject body = new NcJSONObject();
        body.put("payment_id", orderDatum.getPaymentId());
        body.put("signature", signature);
        body.put("purchase_data", originalJson);
        if (orderDatum.isPromo()) {
            GooglePaymentApiManager.get().requestPayPromoComplete(body, listener, meta);
        } else {
            GooglePaymentApiManager.get().requestPayCompleteUnfinishedOrders(body, listener, meta);
        }
    }

    void finishOrder(OrderDatum orderDatum, NcCallback callback, MetaData meta) {
        GoogleIabQueryInventoryManager.create(callback).consumeItem(orderDatum, meta);
    }

    /**
     * The purchases the store holds unconsumed, each completed with the server again; the callback gets
     * {"order_data": [order…]} of those the server accepts.
     */
    void getUnfinishedOrders(final NcCallback callback, final MetaData meta) {
        GoogleIabQueryInventoryManager.create(callback).getUnfinishedOrders(new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result == null || result.isFailure()) {
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), result == null ? NcError.Error.UNKNOWN : NcError.Error.INVALID_ITEM_INFO,
                            String.valueOf(result)));
                    return;
                }
                completeUnfinishedOrders(inventory.getAllPurchases(), new JSONArray(), callback, meta);
            }
        }, meta);
    }

    private void completeUnfinishedOrders(final List<Purchase> purchases, final JSONArray orderData, final NcCallback callback, final MetaData meta) {
        if (purchases.isEmpty()) {
            PaymentUtils.sendUnfinishedOrderDataWithNcCallback(callback, orderData);
            return;
        }
        final Purchase purchase = purchases.remove(0);
        final String payload = purchase.getDeveloperPayload();
        OrderDatum orderDatum = new OrderDatum();
        orderDatum.setPaymentId(PaymentUtils.getPaymentIdByDeveloperPayload(payload));
        orderDatum.setGoodsKey(purchase.getSku());
        orderDatum.setPaymentKey(purchase.getOrderId());
        orderDatum.setIsPromo(purchase.getOrderId().isEmpty() && payload.isEmpty());

        sendCompletion(orderDatum, purchase.getSignature(), purchase.getOriginalJson(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                OrderDatum completed = OrderDatum.create(response.getData());
                completed.setIsNewOrder(false);
                completed.setIsRefund(PaymentUtils.checkRefund(payload));
                orderData.put(completed.toJsonObject());
                completeUnfinishedOrders(purchases, orderData, callback, meta);
            }

            @Override
            public void onError(HttpResponse response) {
                // One the server refuses is consumed, so it is not offered again; the order data leave it out.
                if (refused(response)) {
                    GoogleIabQueryInventoryManager.create().consumeItemForUnfinishedOrders(purchase, null, meta);
                }
                completeUnfinishedOrders(purchases, orderData, callback, meta);
            }
        }, meta);
    }

    void getItemQuotas(List<String> goodsKeys, Map<String, Object> extraData, NcCallback callback, MetaData meta) {
        CommonPaymentApiManager.get().getItemQuotas(goodsKeys, extraData, callback, meta);
    }

    /**
     * How many refunded purchases the user has still to pay again.
     */
    void getAbnormalRefundPolicyInfo(NcCallback callback, MetaData meta) {
        GooglePaymentApiManager.get().getRebillingCount(new ApiResultListener(callback, meta), meta);
    }

    /**
     * The refunded purchases the user has still to pay again: {"payments": [order…]}.
     */
    void getAbnormalRefunds(NcCallback callback, MetaData meta) {
        GooglePaymentApiManager.get().getRebillingList(new NcJSONObject(), new ApiResultListener(callback, meta), meta);
    }

    /**
     * Pays again the first refunded purchase: the user agrees in the refund alert, then an order with that
     * purchase as its parent goes through the purchase screen, each as NcPayment's own money flow. With none
     * left, it answers success at once.
     */
    void showAbnormalRefund(final Context context, final NcCallback callback, final MetaData meta) {
        getAbnormalRefunds(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                JSONArray refunds = result.hasError() ? null : result.getData().optJSONArray("payments");
                if (refunds == null || refunds.length() == 0) {
                    callback.onCompleted(result.hasError() ? result : NcResultBuilder.buildSuccess());
                    return;
                }
                final OrderDatum refund = OrderDatum.create(refunds.optJSONObject(0));
                showAbnormalRefundAlert(context, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult agreed) {
                        if (agreed.hasError()) {
                            callback.onCompleted(agreed);
                            return;
                        }
                        NcPayment.createAbnormalRefundOrder(refund.getGoodsKey(), refund.getGoodsType(), refund.getPaymentId(), null, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult order) {
                                if (order.hasError()) {
                                    callback.onCompleted(order);
                                    return;
                                }
                                NcPayment.purchase(context, OrderDatum.create(order.getData().optJSONObject("order_datum")), callback);
                            }
                        });
                    }
                }, meta);
            }
        }, meta);
    }

    /**
     * Asks whether to pay the refunded purchases again: Yes answers success, No USER_CANCELED.
     */
    void showAbnormalRefundAlert(Context context, final NcCallback callback, final MetaData meta) {
        final CommonRefundAlertDialog dialog = CommonRefundAlertDialog.build(context);
        dialog.setDisplayType(CommonRefundAlertDialog.DISPLAY_TYPE_REBILLING);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog.getResult() == CommonRefundAlertDialog.USER_YES) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                } else {
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.USER_CANCELED));
                }
            }
        });
        dialog.show();
    }

    /**
     * Tells the user that buying is held back until the refunded purchases are paid; answers once it is closed.
     */
    void showAbnormalRefundRestriction(Context context, final NcCallback callback, MetaData meta) {
        CommonRefundRestrictionDialog dialog = CommonRefundRestrictionDialog.build(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
        });
        dialog.show();
    }
}
