package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.LogUtils;

/**
 * The SDK's own event logs, sent with the console's records while the console is active.
 */
class NcLogger {
    private static final String TAG = NcLogger.class.getSimpleName();
    private static final String[] PAYMENT_LOG_KEYS = {"custom_name", "payment_id", "goods_key", "result", "message", "stacktrace"};

    /**
     * A step of a payment (purchase, finish, an exception on the way) and how it ended.
     */
    static void sendSdkCustomPaymentLog(String customName, String paymentId, String goodsKey, boolean result, String message,
                                        String stacktrace, MetaData metaData) {
        LogUtils.d(TAG, "payment log [%s] paymentId=%s, goodsKey=%s, result=%b", customName, paymentId, goodsKey, result);
        ApiLogManager.get().event(MetaData.get(metaData), PAYMENT_LOG_KEYS, customName, paymentId, goodsKey, result, message, stacktrace);
    }
}
