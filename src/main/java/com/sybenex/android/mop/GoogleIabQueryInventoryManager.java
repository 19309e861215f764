/*
 * Fetches Google Play in-app product details and owned purchases, and consumes purchases, through
 * the IabHelper held in mHelper by the base class. Each operation first builds an
 * OnIabSetupFinishedListener and hands it to startIabHelperSetup, so every billing call runs only
 * inside that setup callback. Results go out one of two ways: raw IabHelper listener calls made
 * from inside the OnDestroyListener passed to destroy, or NcJSONObject success and error events
 * sent through the base class's send helpers. Most paths end by calling destroy or a
 * send-and-destroy helper, so one manager serves one request.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class GoogleIabQueryInventoryManager extends BaseGoogleIabHelperManager {
    private static final String TAG = GoogleIabQueryInventoryManager.class.getSimpleName();

    /**
     * Both constructors are private, so instances come only from the create factories; the
     * callback and domain go straight to BaseGoogleIabHelperManager.
     */
    private GoogleIabQueryInventoryManager(NcCallback callback) {
        super(callback);
    }

    private GoogleIabQueryInventoryManager(int domain, NcCallback callback) {
        super(domain, callback);
    }

    /**
     * Gives a manager with a null NcCallback, for callers that only use the listener-based
     * methods.
     */
    public static GoogleIabQueryInventoryManager create() {
        return create(null);
    }

    public static GoogleIabQueryInventoryManager create(NcCallback callback) {
        return new GoogleIabQueryInventoryManager(callback);
    }

    public static GoogleIabQueryInventoryManager create(int domain, NcCallback callback) {
        return new GoogleIabQueryInventoryManager(domain, callback);
    }

    /**
     * 특정 Item (SKU)의 정보를 요청합니다.
     *
     * @param skuList SKU 정보를 담은 List
     * @param meta    사용자 정보
     **/
    void getItemsWithNcCallback(final List<String> skuList, final MetaData meta) {
        // Turns the raw inventory result from getItems into an NcCallback event, so the caller
        // gets JSON instead of IabHelper types.
        getItems(skuList, new IabHelper.QueryInventoryFinishedListener() {

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                // A null result comes from the catch block in getItems, which passes (null, null)
                // when queryInventoryAsync throws; that is why the message names an exception
                // rather than an IAB failure.
                if (result == null) {
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.UNKNOWN, "IabAsyncInProgressException"));
                    return;
                }

                // The IabResult text becomes the error message, so the billing response code
                // reaches the caller inside an INVALID_ITEM_INFO error.
                if (result.isFailure()) {
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.INVALID_ITEM_INFO, result.toString()));
                    return;
                }

                // Details are looked up only for the SKUs that were requested, so the event lists
                // just those products.
                List<SkuDetails> skuDetailsList = inv.getSkuDetailsList(skuList);
                sendInAppItemsInfoEvent(skuDetailsList, meta);
            }

        }, meta);
    }

    /**
     * 특정 상품 정보를 찾기 위하여 {@link IabHelper#queryInventoryAsync} 를 호출합니다.<br/>
     * {@link IabHelper.OnIabSetupFinishedListener} 를 통하여 설정이 완료된 이후 {@link IabHelper#queryInventoryAsync} 를 호출합니다.<br/>
     * {@link IabHelper#queryInventoryAsync}의 결과는 {@link IabHelper.QueryInventoryFinishedListener}를 통해 전달됩니다.
     *
     * @param goodsKey 조회할 상품의 key
     * @param onQueryInventoryFinishedListener {@link IabHelper#queryInventoryAsync}의 결과를 받기 위한 리스너
     * @param meta IabHelper 가 설정될 때 Exception 로깅을 위한 데이터입니다.
     */
    void getItem(final String goodsKey, final IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener, MetaData meta) {
        // A single key is wrapped in a one-element list, for example "gem_100" becomes
        // ["gem_100"], so that one query path serves both single and multiple products.
        List<String> skuList = new ArrayList<>();
        skuList.add(goodsKey);
        getItems(skuList, onQueryInventoryFinishedListener, meta);
    }

    void getItems(
        final List<String> skuList,
        final IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener,
        final MetaData meta) {

        // The query must wait until setup has finished, so it is issued inside the setup callback.
        // The setup result is not checked here, and the query is attempted whatever it reports.
        IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                try {
                    // With true, product details are queried as well as purchases; skuList names
                    // the in-app products to detail, and null asks for no subscription products.
                    mHelper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // The raw result and inventory are forwarded unchanged; the caller's
                            // listener is reached through destroy.
                            sendQueryInventoryFinishedListener(result, inventory, onQueryInventoryFinishedListener);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : %s", e);
                    // The caller's listener still gets a call, with a null result and a null
                    // inventory, so every listener passed here must handle a null IabResult.
                    sendQueryInventoryFinishedListener(null, null, onQueryInventoryFinishedListener);
                    PaymentUtils.sendPaymentExceptionLog("get_item_query_inventory_async_exception", null, null, e.toString(), null, meta);
                }
            }
        };

        startIabHelperSetup(onIabSetupFinishedListener, meta);
    }

    /**
     * 특정 상품의 구매 정보를 가져와 소비합니다.
     *
     * @param orderDatum 상품을 구매하기 위해 생성했던 구매 정보
     * @param meta       사용자 정보
     */
    void consumeItem(final OrderDatum orderDatum, final MetaData meta) {
        // Runs setup, then a full inventory query, looks up the purchase for the order's goods
        // key, checks its payment id, consumes it, and finally reports the finished order. Each
        // failure stops the chain with an error event that also destroys the manager.
        IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    // No SKU list is given, so the query covers the purchases the account already
                    // owns, which is all that is needed to find the one to consume.
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (!result.isSuccess()) {
                                sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.INVALID_ITEM_INFO, "IabHelper.queryInventoryAsync is fail."));
                                return;
                            }

                            // A null purchase means the goods key is not among the owned
                            // purchases, so there is nothing to consume and IAB_CONSUMING_ITEM is
                            // reported.
                            Purchase purchase = inventory.getPurchase(orderDatum.getGoodsKey());
                            if (purchase == null) {
                                sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.IAB_CONSUMING_ITEM, "Purchase is null."));
                                return;
                            }

                            String paymentId = PaymentUtils.getPaymentIdByDeveloperPayload(purchase.getDeveloperPayload());
                            // A non-promo order must carry the payment id it was created with; for
                            // example, an id of "P1" taken from the payload against an order id of
                            // "P2" gives INVALID_PAYMENT_ID. Promo orders skip this check.
                            if (!orderDatum.isPromo() && !TextUtils.equals(paymentId, orderDatum.getPaymentId())) {
                                sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.INVALID_PAYMENT_ID));
                                return;
                            }

                            try {
                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        // The "finish" log is sent before the branch, so both
                                        // successful and failed consumes are logged, with an error
                                        // code of 0.
                                        PaymentUtils.sendPaymentLog("finish", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), result, 0, meta);
                                        if (result.isSuccess()) {
                                            // The status is set before the order is serialized, so
                                            // the reported order_datum already shows FINISHED.
                                            orderDatum.setStatus(OrderDatum.Status.FINISHED);
                                            sendConsumedItemResultAndDestroyManager(orderDatum);
                                        } else {
                                            sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.IAB_CONSUMING_ITEM, "IabHelper.consumeAsync is fail."));
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                LogUtils.e(TAG, "Exception : %s", e);
                                sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.UNKNOWN, "IIabAsyncInProgressException"));
                                PaymentUtils.sendPaymentExceptionLog("consume_item_consume_async_exception", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null, meta);
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : %s", e);
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.UNKNOWN, "IIabAsyncInProgressException"));
                    PaymentUtils.sendPaymentExceptionLog("consume_item_query_inventory_async_exception", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null, meta);
                }
            }
        };

        startIabHelperSetup(onIabSetupFinishedListener, meta);
    }

    /**
     * 상품의 구매가 완료된 후 구매 완료 정보를 결과로 전달합니다.
     *
     * @param orderDatum 상품을 구매하기 위해 생성했던 구매 정보
     */
    private void sendConsumedItemResultAndDestroyManager(OrderDatum orderDatum) {
        NcJSONObject body = new NcJSONObject();
        // The success body has the form {"order_datum": {...}}, wrapped by
        // NcResultBuilder.buildSuccess.
        body.put("order_datum", orderDatum.toJsonObject());

        sendEventAndDestroyManager(NcResultBuilder.buildSuccess(body));
    }

    /**
     * 미처리 queryInventory 호출
     */
    void getUnfinishedOrders(final IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener, MetaData meta) {
        // The inventory query runs without a SKU list, and the raw result goes to the caller,
        // which decides which owned purchases count as unfinished orders.
        startIabHelperSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            sendQueryInventoryFinishedListener(result, inv, onQueryInventoryFinishedListener);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : %s", e);
                    // As in getItems, a failure to start the query reaches the listener as (null,
                    // null).
                    sendQueryInventoryFinishedListener(null, null, onQueryInventoryFinishedListener);
                    PaymentUtils.sendPaymentExceptionLog("get_unfinished_orders_query_inventory_async_exception", null, null, e.toString(), null, meta);
                }
            }
        }, meta);
    }

    private void sendQueryInventoryFinishedListener(final IabResult result, final Inventory inv, final IabHelper.QueryInventoryFinishedListener onQueryInventoryFinishedListener) {
        // The caller's listener is invoked from the OnDestroyListener passed to destroy. A null
        // listener only triggers destroy.
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                if (onQueryInventoryFinishedListener != null) {
                    onQueryInventoryFinishedListener.onQueryInventoryFinished(result, inv);
                }
            }
        });
    }

    /**
     * {@link IabHelper} 가 설정이 완료된 후, {@link IabHelper#consumeAsync} 를 호출합니다.<br/>
     * {@link IabHelper#consumeAsync}의 결과는 {@link IabHelper.OnConsumeFinishedListener}를 통해 전달됩니다.
     *
     * @param purchase                     소비할 상품의 구매 정보
     * @param onConsumeFinishedListener    {@link IabHelper#consumeAsync}의 결과를 받기 위한 리스너
     */
    void consumeItemForUnfinishedOrders(final Purchase purchase, final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener, MetaData meta) {
        IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    // The given Purchase is consumed directly, without an inventory query or a
                    // payment id check, and the consume result is passed on to the caller as is.
                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            sendOnConsumeFinishedListener(purchase, result, onConsumeFinishedListener);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception : %s", e);
                    sendOnConsumeFinishedListener(null, null, onConsumeFinishedListener);
                    // The purchase's string form goes into the exception log as extra data, so the
                    // failed purchase can be identified.
                    PaymentUtils.sendPaymentExceptionLog("consume_item_for_unfinish_orders_consume_async_exception", null, null, e.toString(), purchase.toString(), meta);
                }
            }
        };

        startIabHelperSetup(onIabSetupFinishedListener, meta);
    }

    /**
     * Consumes the purchase for an order whose purchase failed. No NcCallback event is sent on any
     * path; npErrorCode is used only in the payment log.
     */
    void consumeItemForPurchaseError(final OrderDatum orderDatum, final int npErrorCode, final MetaData meta) {
        IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                try {
                    mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            // A failed query only logs a warning and returns, without reporting to
                            // any caller.
                            if (result.isFailure()) {
                                LogUtils.w(TAG, "consumeItemForPurchaseError onQueryInventoryFinished error");
                                return;
                            }

                            // The purchase is looked up by the order's goods key and passed to
                            // consumeAsync without a null check.
                            final Purchase purchase = inventory.getPurchase(orderDatum.getGoodsKey());
                            try {
                                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        // 로그는 구매 오류 정보가 담긴 purchase_error_finish 를 전송
                                        PaymentUtils.sendPaymentLog("purchase_error_finish", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), result, npErrorCode, meta);
                                        LogUtils.i(TAG, "consumeItemForPurchaseError result : %s", result.isSuccess());
                                        // With a null listener this only triggers destroy; the
                                        // consume result goes no further than the logs.
                                        sendOnConsumeFinishedListener(null, null, null);
                                    }
                                });
                            } catch (Exception e) {
                                LogUtils.w(TAG, "Exception : %s", e);
                                sendOnConsumeFinishedListener(null, null, null);
                                PaymentUtils.sendPaymentExceptionLog("consume_item_for_purchase_consume_async_exception", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null, meta);
                            }
                        }
                    });
                } catch (Exception e) {
                    // If the query cannot be started, the exception is logged and reported, and no
                    // other action is taken.
                    LogUtils.w(TAG, "Exception : %s", e);
                    PaymentUtils.sendPaymentExceptionLog("consume_item_for_purchase_query_inventory_async_exception", orderDatum.getPaymentId(), orderDatum.getGoodsKey(), e.toString(), null, meta);
                }
            }
        };

        startIabHelperSetup(onIabSetupFinishedListener, meta);
    }

    private void sendOnConsumeFinishedListener(final Purchase purchase, final IabResult result, final IabHelper.OnConsumeFinishedListener onConsumeFinishedListener) {
        // Follows the same destroy-then-notify pattern as sendQueryInventoryFinishedListener; a
        // null listener only triggers destroy.
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                if (onConsumeFinishedListener != null) {
                    onConsumeFinishedListener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /**
     * Builds one {"pg_goods_key": sku, "details": {...}} entry per SkuDetails; details is the
     * product's original JSON from Play with display_price added.
     */
    private void sendInAppItemsInfoEvent(final List<SkuDetails> skuDetailsList, final MetaData meta) {
        Log.w(TAG, "sendInAppItemsInfoEvent ");
        final List<NcJSONObject> itemList = new ArrayList<>();
        for (SkuDetails details : skuDetailsList) {
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                NcJSONObject object = new NcJSONObject();
                object.put("pg_goods_key", details.getSku());
                try {
                    NcJSONObject detailsObject = new NcJSONObject(details.getOriginalJson());
                    // Play prices are in micros, so dividing by 1e6 gives the unit price; for
                    // example, 1990000 micros becomes 1.99.
                    detailsObject.put("display_price", details.getPriceAmountMicros() / 1e6);
                    object.put("details", detailsObject);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException : ", e);
                    // The error event is sent and the method returns before destroy, so no success
                    // event follows for this request.
                    sendErrorEvent(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                    return;
                }
                itemList.add(object);
            }
        }
        // The success event is sent from the OnDestroyListener passed to destroy, after the item
        // list has been fully built.
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                NcJSONObject body = new NcJSONObject();
                // An empty item list gives an empty JSONArray, so "item_list" is always present in
                // the success body, even when it is empty.
                JSONArray jsonArray = itemList.size() == 0 ? new JSONArray() : new JSONArray(itemList);
                body.put("item_list", jsonArray);
                sendEvent(NcResultBuilder.buildSuccess(body));
            }
        });
    }
}
