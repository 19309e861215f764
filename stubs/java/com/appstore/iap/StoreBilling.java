// Stand-in for the in-app purchase SDKs of two app stores, the ONE store and Samsung's (billing services: the store
// apps and their billing services are not on this device). One instance stands for each store. It answers unpaid:
// it lists the goods registered in the store's console (`console`), its purchase screen comes back cancelled
// whatever the user does there, it holds no purchases, and a consume finds nothing owned. Each listener is called
// once, on the main thread. The store's side is `store`, the unpaid one; only a test may put another there.
package com.appstore.iap;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final StoreBilling ONE_STORE = new StoreBilling();
    public static final StoreBilling SAMSUNG = new StoreBilling();

    /**
     * The goods the developer registered in the stores' consoles, by product id: {goods_name, payment_amount
     * (micros), currency_code}; null for one not registered. The platform API stand-in points it at its own goods.
     */
    public static Function<String, JSONObject> console = id -> null;

    /** The store's side: this one takes no money and holds nothing. */
    static class Store {
        /** The purchase the user made on the purchase screen; null when none was made. */
        JSONObject purchase(String productId, String developerPayload, boolean promotionApplicable) {
            return null;
        }

        List<JSONObject> purchases() {
            return new ArrayList<>();
        }

        boolean consume(JSONObject purchase) {
            return false;
        }
    }

    Store store = new Store();

    public interface Listener<T> {
        void onResult(int code, T result);
    }

    private StoreBilling() {
    }

    /** The console's products among productIds: {productId, title, price_amount_micros, price_currency_code}. */
    public void queryProducts(List<String> productIds, Listener<List<JSONObject>> listener) {
        List<JSONObject> products = new ArrayList<>();
        try {
            for (String id : productIds) {
                JSONObject goods = console.apply(id);
                if (goods != null) {
                    products.add(new JSONObject().put("productId", id).put("title", goods.opt("goods_name"))
                            .put("price_amount_micros", goods.optLong("payment_amount")).put("price_currency_code", goods.opt("currency_code")));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, RESULT_OK, products);
    }

    /** The store's purchase screen for the product; the purchase carries the developer payload. */
    public void launchPurchase(String productId, String developerPayload, boolean promotionApplicable, Listener<JSONObject> listener) {
        JSONObject purchase = store.purchase(productId, developerPayload, promotionApplicable);
        answer(listener, purchase == null ? RESULT_USER_CANCELED : RESULT_OK, purchase);
    }

    /** The purchases the store holds, not consumed yet. */
    public void queryPurchases(Listener<List<JSONObject>> listener) {
        answer(listener, RESULT_OK, store.purchases());
    }

    public void consume(JSONObject purchase, Listener<JSONObject> listener) {
        answer(listener, store.consume(purchase) ? RESULT_OK : RESULT_ITEM_NOT_OWNED, purchase);
    }

    private <T> void answer(final Listener<T> listener, final int code, final T result) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(code, result));
    }
}
