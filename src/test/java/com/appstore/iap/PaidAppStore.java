package com.appstore.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A store that takes the money, for tests alone: each purchase is held until it is consumed. install() puts it in
 * a store's billing stand-in; uninstall() makes that unpaid again.
 */
public class PaidAppStore extends StoreBilling.Store {
    public final List<JSONObject> held = new ArrayList<>();

    public static PaidAppStore install(StoreBilling billing) {
        PaidAppStore store = new PaidAppStore();
        billing.store = store;
        return store;
    }

    public static void uninstall(StoreBilling billing) {
        billing.store = new StoreBilling.Store();
    }

    @Override
    JSONObject purchase(String productId, String developerPayload, boolean promotionApplicable) {
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("orderId", "ORD-" + (held.size() + 1));
        purchase.put("productId", productId);
        purchase.put("developerPayload", developerPayload);
        held.add(new JSONObject(purchase));
        return held.get(held.size() - 1);
    }

    @Override
    List<JSONObject> purchases() {
        return new ArrayList<>(held);
    }

    @Override
    boolean consume(JSONObject purchase) {
        return held.remove(purchase);
    }
}
