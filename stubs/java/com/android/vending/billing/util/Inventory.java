// Stand-in for the billing helper's inventory (see IabHelper): the purchases owned and the product details.
package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    /** The purchase of that product; null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    /** The details of those products the store knows, in the order asked. */
    public List<SkuDetails> getSkuDetailsList(List<String> skus) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : skus) {
            if (mSkuMap.containsKey(sku)) {
                list.add(mSkuMap.get(sku));
            }
        }
        return list;
    }
}
