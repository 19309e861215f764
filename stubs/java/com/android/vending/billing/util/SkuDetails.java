// Stand-in for the billing helper's product details (see IabHelper): the store's product JSON.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the billing sample's class, it has no type, title or price text.
 */
public class SkuDetails {
    private final String mJson;
    private final JSONObject mDetails;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mDetails = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mDetails.optString("productId");
    }

    public long getPriceAmountMicros() {
        return mDetails.optLong("price_amount_micros");
    }

    public String getOriginalJson() {
        return mJson;
    }
}
