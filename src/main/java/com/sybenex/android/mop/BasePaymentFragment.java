package com.sybenex.android.mop;

import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * The purchase screen of a store, hosted by NcActivity: it runs one order through the store and answers
 * the Payment callback of CallbackHelper once, then closes.
 */
public abstract class BasePaymentFragment extends BaseNcFragment {
    static final String EXTRA_ORDER_DATUM = "extra_order_datum";
    static final String EXTRA_META_DATA = "extra_meta_data";
    static final String EXTRA_GAME_ACCOUNT_ID = "extra_game_account_id";

    protected OrderDatum mOrderDatum;
    protected MetaData mMetaData;
    protected String mGameAccountId;

    protected abstract void onFinishActivityWhenRestoreState();

    protected abstract void initIabHelper();

    protected abstract void destroyIabHelper();

    protected abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract String getItemType();

    protected abstract void startPurchase();

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    /**
     * A screen the system brings back after tearing it down cannot resume the store's purchase: it
     * closes what it started and answers an error.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        mOrderDatum = arguments.getParcelable(EXTRA_ORDER_DATUM);
        mMetaData = MetaData.get((MetaData) arguments.getSerializable(EXTRA_META_DATA));
        mGameAccountId = arguments.getString(EXTRA_GAME_ACCOUNT_ID);

        if (savedInstanceState == null) {
            initIabHelper();
            return;
        }
        onFinishActivityWhenRestoreState();
        sendErrorEventAndFinishActivity(NcJSONObject.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN, "The purchase screen was restored."));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyIabHelper();
    }

    /**
     * The store took no money: the order is answered as canceled, with the error.
     */
    protected void sendErrorEventWhenPurchaseFail(NcJSONObject error) {
        mOrderDatum.setStatus(OrderDatum.Status.CANCELED);
        sendEventAndFinishActivity(mOrderDatum, error);
    }

    protected void sendErrorEventAndFinishActivity(NcJSONObject error) {
        sendEventAndFinishActivity(null, error);
    }

    protected void sendBillingSuccessEventAndFinishActivity(OrderDatum orderDatum) {
        sendEventAndFinishActivity(orderDatum, null);
    }

    /**
     * The callback is unregistered before it is called, so destroyIabHelper finds none left to cancel.
     */
    private void sendEventAndFinishActivity(OrderDatum orderDatum, NcJSONObject error) {
        NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.Payment);
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Payment);
        PaymentUtils.sendOrderDatumWithNcCallback(callback, orderDatum, error);
        finish();
    }
}
