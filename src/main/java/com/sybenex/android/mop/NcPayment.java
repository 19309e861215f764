/*
 * Static entry points for store payment calls. Each operation tags a MetaData with its own name
 * and NcDomain, wraps the caller's callback through ApiLogHelper, and runs its Validate checks. It
 * then hands the request to GooglePaymentManager when the selected store is Google, or reports an
 * unsupported-store error otherwise. The store choice lives in one static field, set by setStore
 * and read at call time by every store-routed method, so a change affects all later calls in the
 * process. Operations that create, pay for, finish or list orders take a shared PaymentUtils
 * running flag before dispatch and release it in their completion callback, so checkPaymentRunning
 * can turn away an overlapping one. getMyWareHouseItems is not routed by store and always goes to
 * CommonPaymentApiManager.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Deprecated
public class NcPayment {
    private static final String TAG = "NcPayment";
    /**
     * Read at call time by each store-routed method and set only through setStore. It is Google by
     * default, so calls dispatch without any setup, and any other value makes those methods answer
     * with NOT_SUPPORTED_STORE.
     */
    private static Store mCurrentStoreType = Store.Google;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private NcPayment() {
    }

    @Deprecated
    public static void setStore(Store storeType) {
        LogUtils.d(TAG, "setStore[storeType=%s]", storeType);
        // The change applies only to calls made after it; requests already handed to a manager
        // carry on. A null store is stored as given, and since it never equals Store.Google,
        // store-routed methods then report the unsupported-store error.
        mCurrentStoreType = storeType;
    }

    @Deprecated
    public static void getItem(final String goodsKey, final NcCallback callback) {
        // Null metadata is handed to the full overload, which builds its MetaData through
        // MetaData.get before anything else happens.
        getItem(goodsKey, callback, null);
    }

    @Deprecated
    public static void getItem(final String goodsKey, NcCallback callback, MetaData metaData) {
        // The api name and domain are set before wrapping, so ApiLogHelper and Validate see this
        // call's identity. metaData.getApiDomain() later supplies the same domain to the store
        // error.
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItem", NcDomain.NcPayment_GetItem);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // When a check fails, the method stops here, before any store routing or manager call.
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            List<String> goodsKeys = null;
            // The single key becomes a one-element list so the lookup reuses
            // GooglePaymentManager.getItems. For example, "gem_100" is sent as ["gem_100"].
            if (!TextUtils.isEmpty(goodsKey)) {
                goodsKeys = new ArrayList<String>();
                goodsKeys.add(goodsKey);
            }
            GooglePaymentManager.get().getItems(goodsKeys, callback, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(callback, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void getItems(List<String> goodsKeys, final NcCallback callback) {
        getItems(goodsKeys, callback, null);
    }

    @Deprecated
    public static void getItems(List<String> goodsKeys, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItems", NcDomain.NcPayment_GetItems);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().getItems(goodsKeys, c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void createOrder(String goodsKey, int goodsType, final NcCallback callback) {
        createOrder(goodsKey, goodsType, null, callback);
    }

    @Deprecated
    public static void createOrder(String goodsKey, int goodsType, final Map<String, Object> extraData, final NcCallback callback) {
        createOrder(goodsKey, goodsType, extraData, callback, null);
    }

    @Deprecated
    public static void createOrder(String goodsKey, int goodsType, final Map<String, Object> extraData, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "createOrder", NcDomain.NcPayment_CreateOrder);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        // The log context records the current store and extraData. extraData itself is not
        // validated and is passed to the manager as given.
        validate.setLog("currentStoreType=%s, extraData=%s", mCurrentStoreType, extraData);
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // Bounds goodsType to the range 1..4. By contrast, createAbnormalRefundOrder sets only a
        // minimum of 0, so a type such as 7 fails here but passes there.
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(1).setMax(4));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {

            // This check comes before the flag is set. When checkPaymentRunning reports another
            // guarded operation in flight, this call returns here, and c is handed to that check
            // rather than to the manager.
            if (PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), c)) {
                return;
            }

            // The flag is named with this operation's domain and cleared only inside the wrapping
            // callback below. The manager must therefore complete that callback, or later guarded
            // calls keep being turned away.
            PaymentUtils.paymentRunningStart(NcDomain.NcPayment_CreateOrder.toString());
            // parentPaymentId is null for an ordinary order. createAbnormalRefundOrder reaches
            // this same manager method with a real parent id.
            GooglePaymentManager.get().createOrder(goodsKey, goodsType, null, extraData, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    // Release the running flag before handing the result on
                    PaymentUtils.paymentRunningStop();
                    // The running flag is released before this check, so it is cleared whether
                    // or not anyone is notified.
                    if (c != null) {
                        c.onCompleted(ncResult);
                    }
                }
            }, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }


    @Deprecated
    public static void purchase(Context context, JSONObject orderData, final NcCallback callback) {
        purchase(context, orderData, callback, null);
    }

    @Deprecated
    public static void purchase(Context context, JSONObject orderData, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcPayment_Purchase);
        // The JSON is converted to an OrderDatum and passed on with the tagged metadata. The
        // OrderDatum overload sets the same api info again and does the one ApiLogHelper wrap, so
        // the callback is not wrapped twice.
        purchase(context, OrderDatum.create(orderData), callback, metaData);
    }

    @Deprecated
    public static void purchase(Context context, OrderDatum orderDatum, final NcCallback callback) {
        purchase(context, orderDatum, callback, null);
    }

    @Deprecated
    public static void purchase(Context context, OrderDatum orderDatum, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "purchase", NcDomain.NcPayment_Purchase);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        // Both a Context and an OrderDatum are required. Because the JSON overload feeds
        // OrderDatum.create's result here, a JSON that yields null stops at this check.
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotNullValidator("orderDatum", orderDatum));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {

            if (PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), c)) {
                return;
            }

            PaymentUtils.paymentRunningStart(NcDomain.NcPayment_Purchase.toString());
            // This follows the same guard pattern as createOrder: the inner callback releases the
            // running flag first, then forwards the result to c only when c exists.
            GooglePaymentManager.get().purchase(context, orderDatum, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    PaymentUtils.paymentRunningStop();
                    if (c != null) {
                        c.onCompleted(ncResult);
                    }
                }
            }, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void finishOrder(JSONObject orderData, final NcCallback callback) {
        finishOrder(orderData, callback, null);
    }

    @Deprecated
    public static void finishOrder(JSONObject orderData, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "finishOrder", NcDomain.NcPayment_FinishOrder);
        // As with purchase, the JSON is converted before any wrapping. Validation and the single
        // callback wrap happen in the OrderDatum overload.
        finishOrder(OrderDatum.create(orderData), callback, metaData);

    }

    @Deprecated
    public static void finishOrder(OrderDatum orderDatum, final NcCallback callback) {
        finishOrder(orderDatum, callback, null);
    }

    @Deprecated
    public static void finishOrder(OrderDatum orderDatum, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "finishOrder", NcDomain.NcPayment_FinishOrder);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.addValidator(new NotNullValidator("orderDatum", orderDatum));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {

            if (PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), c)) {
                return;
            }

            // Listing unfinished orders also holds the running flag. For that span, purchase,
            // createOrder or finishOrder calls are turned away, and this call is turned away while
            // one of them runs.
            PaymentUtils.paymentRunningStart(NcDomain.NcPayment_FinishOrder.toString());
            GooglePaymentManager.get().finishOrder(orderDatum, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    PaymentUtils.paymentRunningStop();
                    if (c != null) {
                        c.onCompleted(ncResult);
                    }
                }
            }, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void getUnfinishedOrders(final NcCallback callback) {
        getUnfinishedOrders(callback, null);
    }

    @Deprecated
    public static void getUnfinishedOrders(final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getUnfinishedOrders", NcDomain.NcPayment_GetUnfinishedOrders);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        // No validators are added here. The call proceeds only if isValid() still reports true for
        // this callback and metadata.
        if (!new Validate(c, metaData).isValid()) return;

        if (mCurrentStoreType == Store.Google) {

            if (PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), c)) {
                return;
            }

            PaymentUtils.paymentRunningStart(NcDomain.NcPayment_GetUnfinishedOrders.toString());
            GooglePaymentManager.get().getUnfinishedOrders(new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    PaymentUtils.paymentRunningStop();
                    if (c != null) {
                        c.onCompleted(ncResult);
                    }
                }
            }, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void showAbnormalRefund(Context context, final NcCallback callback) {
        showAbnormalRefund(context, callback, null);
    }

    @Deprecated
    public static void showAbnormalRefund(Context context, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefund", NcDomain.NcPayment_ShowAbnormalRefund);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            // The abnormal-refund screens and queries neither check nor take the running flag, so
            // they can be started while an order operation is in flight.
            GooglePaymentManager.get().showAbnormalRefund(context, c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void showAbnormalRefundAlert(Context context, final NcCallback callback) {
        showAbnormalRefundAlert(context, callback, null);
    }

    @Deprecated
    public static void showAbnormalRefundAlert(Context context, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefundAlert", NcDomain.NcPayment_ShowAbnormalRefundAlert);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().showAbnormalRefundAlert(context, c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void showAbnormalRefundRestriction(Context context, final NcCallback callback) {
        showAbnormalRefundRestriction(context, callback, null);
    }

    @Deprecated
    public static void showAbnormalRefundRestriction(Context context, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showAbnormalRefundRestriction", NcDomain.NcPayment_ShowAbnormalRefundRestriction);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().showAbnormalRefundRestriction(context, c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void getAbnormalRefundPolicyInfo(NcCallback callback) {
        getAbnormalRefundPolicyInfo(callback, null);
    }

    @Deprecated
    public static void getAbnormalRefundPolicyInfo(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAbnormalRefundPolicyInfo", NcDomain.NcPayment_GetAbnormalRefundPolicyInfo);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        if (!new Validate(c, metaData).isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            // The policy lookup takes no inputs of its own; only the store type decides whether it
            // reaches GooglePaymentManager.
            GooglePaymentManager.get().getAbnormalRefundPolicyInfo(c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    public static void getItemQuotas(List<String> goodsKeys, Map<String, Object> extraData, final NcCallback callback) {
        getItemQuotas(goodsKeys, extraData, callback, null);
    }

    @Deprecated
    public static void getItemQuotas(List<String> goodsKeys, Map<String, Object> extraData, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getItemQuotas", NcDomain.NcPayment_GetItemQuotas);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        // As in createOrder, extraData is only logged, not validated; goodsKeys is the only
        // argument checked before dispatch.
        validate.setLog("extraData=%s, currentStoreType=%s", extraData, mCurrentStoreType);
        validate.addValidator(new NotEmptyValidator("goodsKeys", goodsKeys));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().getItemQuotas(goodsKeys, extraData, c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }


    @Deprecated
    static void getAbnormalRefunds(final NcCallback callback) {
        getAbnormalRefunds(callback, null);
    }

    @Deprecated
    static void getAbnormalRefunds(final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getAbnormalRefunds", NcDomain.NcPayment_GetAbnormalRefunds);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        if (!new Validate(c, metaData).isValid()) return;

        if (mCurrentStoreType == Store.Google) {
            GooglePaymentManager.get().getAbnormalRefunds(c, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    @Deprecated
    static void createAbnormalRefundOrder(String goodsKey, int goodsType, String parentPaymentId, final Map<String, Object> extraData, final NcCallback callback) {
        createAbnormalRefundOrder(goodsKey, goodsType, parentPaymentId, extraData, callback, null);
    }

    @Deprecated
    static void createAbnormalRefundOrder(String goodsKey, int goodsType, String parentPaymentId, final Map<String, Object> extraData, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "createAbnormalRefundOrder", NcDomain.NcPayment_CreateAbnormalRefundOrder);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.setLog("currentStoreType=%s, extraData=%s", mCurrentStoreType, extraData);
        validate.addValidator(new NotEmptyValidator("goodsKey", goodsKey));
        // Only a lower bound is set, so any goodsType from 0 upward passes. For example, 0 and 7
        // are both accepted here but rejected by createOrder's 1..4 range.
        validate.addValidator(new RangeValidator("goodsType", goodsType).setMin(0));
        // A non-empty parentPaymentId is the input that sets this call apart from an ordinary
        // createOrder when both reach the same manager method.
        validate.addValidator(new NotEmptyValidator("parentPaymentId", parentPaymentId));
        if (!validate.isValid()) return;

        if (mCurrentStoreType == Store.Google) {

            if (PaymentUtils.checkPaymentRunning(metaData.getApiDomain(), c)) {
                return;
            }

            // This uses the same running flag as the ordinary order flow, under its own domain
            // name, so checkPaymentRunning sees either flow as a payment in progress.
            PaymentUtils.paymentRunningStart(NcDomain.NcPayment_CreateAbnormalRefundOrder.toString());
            GooglePaymentManager.get().createOrder(goodsKey, goodsType, parentPaymentId, extraData, new NcCallback() {
                @Override
                public void onCompleted(NcResult ncResult) {
                    PaymentUtils.paymentRunningStop();
                    c.onCompleted(ncResult);
                }
            }, metaData);
        } else {
            executeCallbackWithNotSupportedStoreError(c, metaData.getApiDomain());
        }
    }

    /**
     * Builds a NOT_SUPPORTED_STORE error under the caller's api domain, with the current store
     * named in the message. For example, after setStore(Store.Amazon) the message ends in "[Target
     * store= Amazon]". With a null callback, it neither logs nor reports anything.
     */
    private static void executeCallbackWithNotSupportedStoreError(NcCallback callback, int domain) {
        if (callback != null) {
            LogUtils.e(TAG, "currentStoreType=%s", mCurrentStoreType);
            callback.onCompleted(NcResultBuilder.buildError(domain, NcError.Error.NOT_SUPPORTED_STORE,
                    "This method is not supported. Please check your target store type. [Target store= " + mCurrentStoreType + "]"));
        }
    }

    @Deprecated
    public static void getMyWareHouseItems(JSONObject additional, int page, int size, final NcCallback callback) {
        getMyWareHouseItems(additional, page, size, callback, null);
    }

    @Deprecated
    public static void getMyWareHouseItems(JSONObject additional, int page, int size, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMyWareHouseItems", NcDomain.NcPayment_GetMyWarehouseItems);
        final NcCallback c = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(c, metaData);
        validate.setLog("params=%s", additional);
        // Page index and page size must each be at least 1, so page 0 or size 0 stops the call. No
        // upper bound is set on either value.
        validate.addValidator(new RangeValidator("pageIndex", page).setMin(1));
        validate.addValidator(new RangeValidator("pageSize", size).setMin(1));
        if (!validate.isValid()) return;

        // There is no store check and no running flag here. The request goes to
        // CommonPaymentApiManager whatever setStore chose, even for Amazon or OneStore.
        CommonPaymentApiManager.get().getMyWareHouseItems(additional, page, size, c, metaData);
    }

    /**
     * Store types that NcPayment can target.
     */
    public enum Store {
        /**
         * Google is the default store and the only value that reaches GooglePaymentManager. Amazon
         * and OneStore lead every store-routed method to the unsupported-store error.
         */
        Google,
        Amazon,
        OneStore
    }
}
