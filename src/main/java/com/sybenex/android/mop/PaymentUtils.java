/*
 * Package-level helpers for the payment flow. They wrap an OrderDatum or an array of unfinished
 * orders into an NcJSONObject result and hand it, with an optional error, to an NcCallback; they
 * read back the developer payload that OrderDatum.getDeveloperPayload builds; and they forward
 * payment outcomes to NcLogger. They also guard against overlapping payment work through the
 * running flag on the BillingStatus singleton, checked with checkPaymentRunning, set with
 * paymentRunningStart and cleared with paymentRunningStop.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.android.vending.billing.util.IabResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.billing.BillingStatus;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PaymentUtils {

    private static final String TAG = PaymentUtils.class.getSimpleName();

    static void sendOrderDatumWithNcCallback(final NcCallback callback, final OrderDatum orderDatum) {
        sendOrderDatumWithNcCallback(callback, orderDatum, null);
    }

    static void sendOrderDatumWithNcCallback(final NcCallback callback, final OrderDatum orderDatum, final int apiCode, final NcError.Error ncError) {
        sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildError(apiCode, ncError));
    }

    static void sendOrderDatumWithNcCallback(final NcCallback callback, final OrderDatum orderDatum, final int apiCode, final NcError.Error ncError, final String message) {
        sendOrderDatumWithNcCallback(callback, orderDatum, NcJSONObject.buildError(apiCode, ncError, message));
    }

    /**
     * A null orderDatum gives a null result, so a pure error is reported by passing null with an
     * error; a null error marks success.
     */
    static void sendOrderDatumWithNcCallback(final NcCallback callback, final OrderDatum orderDatum, final NcJSONObject error) {
        NcJSONObject result = null;
        if (orderDatum != null) {
            result = new NcJSONObject();
            result.put("order_datum", orderDatum.toJsonObject());
        }
        executeCallbackInternal(callback, result, error);
    }

    static void sendUnfinishedOrderDataWithNcCallback(final NcCallback callback, final JSONArray unfinishedOrderData) {

        final NcJSONObject result = new NcJSONObject();
        result.put("order_data", unfinishedOrderData);

        executeCallbackInternal(callback, result, null);
    }

    /**
     * A null callback drops the result silently; otherwise the callback runs directly on the
     * calling thread.
     */
    private static void executeCallbackInternal(final NcCallback callback, final NcJSONObject result, final NcJSONObject error) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.build(result, error));
        }
    }



    /**
     * Examples: {"pid":"a","ppid":"b"} gives true; {"pid":"a"} gives false because optString
     * returns an empty string for a missing key; text that is not JSON is caught and gives false.
     */
    public static boolean checkRefund(String developerPayload) {
        boolean isRefund = false;
        if (TextUtils.isEmpty(developerPayload)) {
            return false;
        }

        // A refund payload carries both a non-empty "pid" and a non-empty "ppid"
        try {
            JSONObject devPayload = new JSONObject(developerPayload);
            String pid = devPayload.optString("pid");
            String ppid = devPayload.optString("ppid");

            if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(ppid)) {
                isRefund = true;
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "JSON Exception");
        }

        LogUtils.d(TAG, "check refund : result=[%s], payload=[%s]", isRefund, developerPayload);
        return isRefund;
    }

    /**
     * For {"pid":"p1","ppid":"p0"} the result is "p1"; a JSON object without pid gives an empty
     * string, and an empty or null payload gives null.
     */
    public static String getPaymentIdByDeveloperPayload(String developerPayload) {

        LogUtils.d(TAG, "developer payload : %s", developerPayload);

        if (TextUtils.isEmpty(developerPayload)) {
            return null;
        }

        // A payload that is not JSON is returned unchanged
        try {
            developerPayload = new JSONObject(developerPayload).optString("pid");
        } catch (JSONException e) {
            LogUtils.w(TAG, "getPaymentIdByDeveloperPayload JSON Exception");
        }
        return developerPayload;
    }

    /**
     * The message is the result text plus the error code when non-zero; with a null result and
     * errorCode 5 it is " : NP errorCode[5]" and the success flag sent is false.
     */
    static void sendPaymentLog(String customName, String paymentId, String referenceKey, IabResult result, int errorCode, MetaData metaData) {

        StringBuilder message = new StringBuilder();

        boolean resultStatus = false;
        if (result != null) {
            message.append(result.toString());
            resultStatus = result.isSuccess();
        }

        if (errorCode != 0) {
            message.append(" : NP errorCode[").append(errorCode).append("]");
        }

        LogUtils.d(TAG, "customName=%s, paymentId=%s, goodsKey=%s, result=%s, message=%s", customName, paymentId, referenceKey, resultStatus, message.toString());
        NcLogger.sendSdkCustomPaymentLog(customName, paymentId, referenceKey, resultStatus, message.toString(), null, metaData);
    }

    static void sendPaymentExceptionLog(String customName, String paymentId, String referenceKey, String message, String exceptionStacktrace, MetaData metaData) {
        LogUtils.d(TAG, "customName=%s, paymentId=%s, goodsKey=%s, message=%s, purchase=%s", customName, paymentId, referenceKey, message, exceptionStacktrace);
        NcLogger.sendSdkCustomPaymentLog(customName, paymentId, referenceKey, false, message, exceptionStacktrace, metaData);
    }

    /**
     * When an operation is already marked running, the callback, if any, gets TOO_BUSY with the
     * running method's name followed by " is too busy.", and true is returned; when idle nothing
     * is sent and false is returned.
     */
    static boolean checkPaymentRunning(int apiCode, final NcCallback callback) {

        boolean isAlreadyPaymentRunning = false;

        if (BillingStatus.getInstance().isRunning()) {
            isAlreadyPaymentRunning = true;

            LogUtils.w(TAG, "checkPaymentRunning Warning : NcPayment is running.");

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(apiCode, NcError.Error.TOO_BUSY, BillingStatus.getInstance().getRunningMethod().concat(" is too busy.")));
            }
        }

        return isAlreadyPaymentRunning;
    }

    /**
     * Sets the flag unconditionally, replacing any recorded method name even while another
     * operation runs, so checkPaymentRunning has to come first.
     */
    static void paymentRunningStart(String method) {
        LogUtils.d(TAG, "paymentRunningStart isRunning=%b, domain=%s", BillingStatus.getInstance().isRunning(), method);
        BillingStatus.getInstance().setRunning(true, method);
    }

    /**
     * Clears the flag only when it is set, so repeated stop calls change nothing.
     */
    static void paymentRunningStop() {
        LogUtils.d(TAG, "paymentRunningStop isRunning=%b", BillingStatus.getInstance().isRunning());
        if (BillingStatus.getInstance().isRunning()) {
            BillingStatus.getInstance().setRunning(false);
        }
    }



}
