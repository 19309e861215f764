/*
 * Bridges Unity to six asynchronous NcMobileStock calls. Each method posts a Runnable to the Unity
 * activity's UI thread and returns to Unity at once. The Runnable parses jsonParams with SdkParams
 * and passes the "parameters" sub-object to NcMobileStock, together with the metaData map and, for
 * the three paged list calls, "pageIndex" and "pageSize". Each NcResult goes back to
 * unityCallbackName on unityObjectName with unityCallbackTag through UnityUtils.sendMessage. A
 * JSONException goes to that same method as INVALID_JSON_DATA, under the call's own NcDomain
 * constant.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileStock;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Holds no state beyond TAG; every entry point is static.
 */
public class NcMobileStockUnity {
    /**
     * Passed as the first argument of each sendJsonErrorMessage call in this class.
     */
    private static final String TAG = "NcMobileStockUnity";

    /**
     * Private, so the class is used only through its static methods.
     */
    private NcMobileStockUnity() {
    }


    /**
     * NcMobileStock.getPolicyInfo(JSONObject parameters, NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "parameters": {
     *                "server_grp_id": 1,
     *                "server_id": 123,
     *                "pk": "101"
     *            },
     *            "metaData": {}
     *        }
     */
    public static void getPolicyInfo(final String unityObjectName, final String unityCallbackName,
                                     final String unityCallbackTag, final String jsonParams) {
        // Because parsing happens inside the posted Runnable, a JSONException is reported later
        // through the Unity callback rather than to the Unity caller. Nothing here runs until the
        // UI thread processes the post.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // Only the "parameters" object and metaData are forwarded; any other top-level
                    // keys in jsonParams are not read by this method.
                    NcMobileStock.getPolicyInfo(sdkParams.getJsonObject("parameters"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // The callback captures only the final Unity arguments, so it can run
                            // whenever NcMobileStock completes, without touching any state of this
                            // class.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileStock_GetPolicyInfo,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileStock.checkSaleLimit(JSONObject parameters, NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "parameters": {
     *                "buyer_id": "id_1",
     *                "buyer_server": 1234,
     *                "buyer_server_grp": 1,
     *                "buyer_pk": "101",
     *                "buyer_lv": 10,
     *                "seller_id": "id_2",
     *                "seller_lv": 20,
     *                "seller_pk": "102",
     *                "seller_server_grp": 1,
     *                "seller_server": 5678,
     *                "pay_product_desc": "10000",
     *                "pay_price": 9900,
     *                "if_type": 1,
     *                "shop_slct": 1,
     *                "pay_product_cd": 30,
     *                "price_base": 0,
     *                "item_list": []
     *            },
     *            "metaData": {}
     *        }
     */
    public static void checkSaleLimit(final String unityObjectName, final String unityCallbackName,
                                      final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // The parameters object, such as the buyer and seller fields in the example
                    // above, is passed as one JSONObject. This bridge checks none of its fields.
                    NcMobileStock.checkSaleLimit(sdkParams.getJsonObject("parameters"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Each catch names its own NcDomain constant; a method copied from a sibling
                    // must change it, or errors are reported under the wrong call.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileStock_CheckSaleLimit,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileStock.getMySellingItems(JSONObject parameters, int pageIndex, int pageSize,
                             NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "parameters": {
     *                "server_grp_id": 1,
     *                "server_id": 1234,
     *                "pk": "101",
     *                "item_lv_min": 10,
     *                "item_lv_max": 20,
     *                "item_grd_min": 5,
     *                "item_grd_max": 7,
     *                "item_small_cat_id": [1, 2, 3],
     *                "item_mid_cat_id": 1234,
     *                "country": "KOR",
     *                "language": "ko"
     *            },
     *            "pageIndex": 1, "pageSize": 20, "metaData": {}
     *        }
     */
    public static void getMySellingItems(final String unityObjectName, final String unityCallbackName,
                                         final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // Arguments are evaluated left to right before the call. So if "parameters",
                    // "pageIndex" or "pageSize" cannot be read, the request is never made and only
                    // the INVALID_JSON_DATA message reaches Unity. Page values go through as
                    // parsed, e.g. pageIndex 1 and pageSize 20, with no range check here.
                    NcMobileStock.getMySellingItems(sdkParams.getJsonObject("parameters"),
                            sdkParams.getInt("pageIndex"), sdkParams.getInt("pageSize"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileStock_GetMySellingItems,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileStock.getSalesData(JSONObject parameters, NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "parameters": {
     *                "server_grp_id": 1,
     *                "server_id": 1234,
     *                "pk": "101"
     *            },
     *            "metaData": {}
     *        }
     */
    public static void getSalesData(final String unityObjectName, final String unityCallbackName,
                                    final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // Same shape as getPolicyInfo: no paging arguments, just the parameters
                    // object, the callback and metaData.
                    NcMobileStock.getSalesData(sdkParams.getJsonObject("parameters"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileStock_GetSalesData,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileStock.getMyPurchasedItems(JSONObject parameters, int pageIndex, int pageSize,
                             NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "parameters": {
     *                "server_grp_id": 1,
     *                "server_id": 1234,
     *                "pk": "101"
     *            },
     *            "pageIndex": 1, "pageSize": 20, "metaData": {}
     *        }
     */
    public static void getMyPurchasedItems(final String unityObjectName, final String unityCallbackName,
                                           final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // Uses the same paging reads as getMySellingItems, so the same
                    // evaluation-order rule applies: any failed read means no request is made.
                    NcMobileStock.getMyPurchasedItems(sdkParams.getJsonObject("parameters"),
                            sdkParams.getInt("pageIndex"), sdkParams.getInt("pageSize"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileStock_GetMyPurchasedItems,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }


    /**
     * NcMobileStock.getMyUndeliveredItems(JSONObject parameters, int pageIndex, int pageSize,
                           NcCallback callback, Map<String, Object> metaData)
     * (callback) UnityUtils.sendMessage(unityObjectName, unityCallbackName, NcResult, unityCallbackTag)
     *
     * @param jsonParams jsonParams = {
     *            "parameters": {
     *                "server_grp_id": 1,
     *                "server_id": 1234,
     *                "pk": "101"
     *            },
     *            "pageIndex": 1, "pageSize": 20, "metaData": {}
     *        }
     */
    public static void getMyUndeliveredItems(final String unityObjectName, final String unityCallbackName,
                                             final String unityCallbackTag, final String jsonParams) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(jsonParams);

                    // Third paged call. Its parameters, pageIndex and pageSize are read exactly as
                    // in getMyPurchasedItems, and only the SDK method and error domain differ.
                    NcMobileStock.getMyUndeliveredItems(sdkParams.getJsonObject("parameters"),
                            sdkParams.getInt("pageIndex"), sdkParams.getInt("pageSize"), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, unityCallbackTag);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    // Reported under NcMobileStock_GetMyUndeliveredItems with the raw jsonParams
                    // and the tag, so Unity gets the failure on the same method it named for the
                    // result.
                    UnityUtils.sendJsonErrorMessage(TAG,
                            unityObjectName,
                            unityCallbackName,
                            NcDomain.NcMobileStock_GetMyUndeliveredItems,
                            NcError.Error.INVALID_JSON_DATA,
                            jsonParams,
                            unityCallbackTag);
                }
            }
        });
    }
}
