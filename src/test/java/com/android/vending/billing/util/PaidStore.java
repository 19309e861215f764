package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play store that takes the money, for tests alone: it keeps each purchase until it is consumed. install()
 * puts it in the billing stand-in; uninstall() makes that unpaid again.
 */
public class PaidStore extends IabHelper.Store {
    private final Inventory mHeld = new Inventory();
    private int mOrders;

    public static PaidStore install() {
        PaidStore store = new PaidStore();
        IabHelper.store = store;
        return store;
    }

    public static void uninstall() {
        IabHelper.store = new IabHelper.Store();
    }

    /** The store's purchase of the product, held until it is consumed. */
    public Purchase own(String sku, String payload) throws JSONException {
        Purchase purchase = new Purchase("inapp", new JSONObject().put("orderId", "GPA." + ++mOrders).put("productId", sku)
                .put("purchaseState", 0).put("developerPayload", payload).toString(), "signature-" + mOrders);
        mHeld.mPurchaseMap.put(sku, purchase);
        return purchase;
    }

    public boolean owns(String sku) {
        return mHeld.getPurchase(sku) != null;
    }

    @Override
    Inventory queryInventory(java.util.List<String> skus) {
        Inventory inventory = super.queryInventory(skus);
        inventory.mPurchaseMap.putAll(mHeld.mPurchaseMap);
        return inventory;
    }

    @Override
    Purchase purchase(String sku, String itemType, String payload) {
        try {
            return own(sku, payload);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    IabResult consume(Purchase purchase) {
        return mHeld.mPurchaseMap.remove(purchase.getSku()) != null ? new IabResult(0, "Successful consume") : super.consume(purchase);
    }
}
