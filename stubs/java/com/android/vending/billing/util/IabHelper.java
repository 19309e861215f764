// Stand-in for the Google Play in-app billing helper (com.android.vending.billing.util; a billing service:
// the Play store app and its billing service are not on this device). It answers unpaid: setup succeeds, the
// inventory holds no purchases and the details of the asked products registered in the Play console (`console`),
// the Play purchase screen it starts comes back cancelled whatever the user does there, and a consume finds
// nothing owned. Each listener is called once, on the main thread, as the real helper does. The store's answers
// come from IabHelper.store, the unpaid one; only a test may put another there.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
    /** The action of the Play store's purchase screen that launchPurchaseFlow starts. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    /**
     * The goods the developer registered in the Play console, by product id: {goods_name, payment_amount (micros),
     * currency_code}; null for one not registered. The platform API stand-in points it at its own goods.
     */
    public static Function<String, JSONObject> console = id -> null;

    /** The Play store's side: this one holds nothing and takes no money. */
    static class Store {
        /** The console's details of the asked products, and no purchases. */
        Inventory queryInventory(List<String> skus) {
            Inventory inventory = new Inventory();
            try {
                for (String sku : skus == null ? Collections.<String>emptyList() : skus) {
                    JSONObject goods = console.apply(sku);
                    if (goods != null) {
                        inventory.mSkuMap.put(sku, new SkuDetails("inapp", new JSONObject().put("productId", sku).put("title", goods.opt("goods_name"))
                                .put("price_amount_micros", goods.optLong("payment_amount")).put("price_currency_code", goods.opt("currency_code")).toString()));
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return inventory;
        }

        /** The purchase the user made on the purchase screen; null when none was made. */
        Purchase purchase(String sku, String itemType, String payload) {
            return null;
        }

        IabResult consume(Purchase purchase) {
            return new IabResult(8, "Item not owned");
        }
    }

    static Store store = new Store();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mRequestCode = -1;
    private String mSku;
    private String mItemType;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void disposeWhenFinished() {
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = store.queryInventory(moreItemSkus);
        mHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, null, listener);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = store.consume(purchase);
        mHandler.post(() -> listener.onConsumeFinished(purchase, result));
    }

    /** Starts the Play store's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData, Bundle extraParams) {
        mRequestCode = requestCode;
        mSku = sku;
        mItemType = itemType;
        mPayload = extraData;
        mPurchaseListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku),
                requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        Purchase purchase = resultCode == Activity.RESULT_OK ? store.purchase(mSku, mItemType, mPayload) : null;
        listener.onIabPurchaseFinished(purchase == null ? new IabResult(-1005, "User canceled.") : new IabResult(0, "Success"),
                purchase);
        return true;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
