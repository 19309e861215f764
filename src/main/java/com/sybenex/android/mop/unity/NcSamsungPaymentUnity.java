/*
 * Exposes NcSamsungPayment store operations to Unity as static methods, each run on the current
 * activity's UI thread. Each one parses the request JSON into SdkParams, forwards the extracted
 * values with the current activity to the SDK, and relays the NcResult to the named Unity object
 * and method with the caller's callbackId. A JSONException instead becomes an INVALID_JSON_DATA
 * error reply, as does a NumberFormatException in purchase and createOrder. getItems, purchase and
 * restore call SDK methods directly with the request metadata. The order-based calls reach SDK
 * methods by name through UnityUtils.invokePrivateMethod and pass no metadata. purchase and
 * createOrder build the same recipient map and echo it in the reply as recipient_info.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcSamsungPayment;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcSamsungPaymentUnity {
    private static final String TAG = NcSamsungPaymentUnity.class.getSimpleName();

    public static void getItems(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    // goodsKeys is read as a list of strings and passed to the SDK with the
                    // current activity as context.
                    List<String> goodsKeys = sdkParams.getStringList("goodsKeys");

                    NcSamsungPayment.getItems(UnityPlayer.currentActivity, goodsKeys, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_GetItems, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void purchase(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    String goodsKey = sdkParams.getString("goodsKey");

                    // recipientInfo is optional. When it is absent, the SDK receives a null map
                    // and the reply carries recipient_info as JSON null.
                    JSONObject recipientInfo = sdkParams.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfoMap_ = null;
                    if (recipientInfo != null) {
                        recipientInfoMap_ = new HashMap<String, Object>();
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // either case leaves the entry out of the map. game_server_id arrives as a
                        // string and is stored as an Integer: "7" becomes 7, while "seven" throws
                        // NumberFormatException, which the catch below reports as
                        // INVALID_JSON_DATA.
                        if (!recipientInfo.isNull("game_server_id")) {
                            recipientInfoMap_.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            recipientInfoMap_.put("char_key", recipientInfo.getString("char_key"));
                        }
                        if (!recipientInfo.isNull("char_name")) {
                            recipientInfoMap_.put("char_name", recipientInfo.getString("char_name"));
                        }
                    }

                    // The reply copy is built from the map, so it holds only the fields kept
                    // above, with game_server_id in integer form. A separate final variable is
                    // needed because recipientInfoMap_ is reassigned and so cannot be captured by
                    // the callback. For example, {"game_server_id":"7","char_name":"A"} is echoed
                    // as {"game_server_id":7,"char_name":"A"}.
                    final JSONObject recipientInfoForReply = recipientInfoMap_ != null ? new JSONObject(recipientInfoMap_) : null;
                    NcSamsungPayment.purchase(UnityPlayer.currentActivity, goodsKey, recipientInfoMap_, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // recipient_info is attached only when the result has a data object;
                            // otherwise the reply goes out unchanged.
                            if (result.getData() != null) {
                                if (recipientInfoForReply != null) {
                                    result.getData().put("recipient_info", recipientInfoForReply);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    // A bad game_server_id number is reported the same way as malformed JSON.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_Purchase, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void restore(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    // Only metadata is read from the request, and the activity is the only other
                    // argument given to the SDK's restore.
                    NcSamsungPayment.restore(UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }, sdkParams.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_Restore, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void createOrder(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    String goodsKey = sdkParams.getString("goodsKey");

                    // recipientInfo is parsed exactly as in purchase, and the result is handed to
                    // the SDK's _createOrder.
                    JSONObject recipientInfo = sdkParams.getJsonObject("recipientInfo");
                    Map<String, Object> recipientInfoMap_ = null;
                    if (recipientInfo != null) {
                        recipientInfoMap_ = new HashMap<String, Object>();
                        if (!recipientInfo.isNull("game_server_id")) {
                            recipientInfoMap_.put("game_server_id", Integer.parseInt(recipientInfo.getString("game_server_id")));
                        }
                        if (!recipientInfo.isNull("char_key")) {
                            recipientInfoMap_.put("char_key", recipientInfo.getString("char_key"));
                        }
                        if (!recipientInfo.isNull("char_name")) {
                            recipientInfoMap_.put("char_name", recipientInfo.getString("char_name"));
                        }
                    }

                    final JSONObject recipientInfoForReply = recipientInfoMap_ != null ? new JSONObject(recipientInfoMap_) : null;
                    // _createOrder is private in the SDK, so it is reached through reflection
                    UnityUtils.invokePrivateMethod(NcSamsungPayment.class, "_createOrder",
                            new Class[]{Context.class, String.class, Map.class, NcCallback.class},
                            new Object[]{UnityPlayer.currentActivity, goodsKey, recipientInfoMap_, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            // This is the same recipient_info echo as in purchase, so replies from
                            // both calls have the same shape.
                            if (result.getData() != null) {
                                if (recipientInfoForReply != null) {
                                    result.getData().put("recipient_info", recipientInfoForReply);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }});
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_CreateOrder, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void purchaseManual(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    // samsungOrderDatum is passed unchanged to the SDK's _purchase, and no
                    // recipient info is read here.
                    JSONObject samsungOrderDatum = sdkParams.getJsonObject("samsungOrderDatum");

                    UnityUtils.invokePrivateMethod(NcSamsungPayment.class, "_purchase",
                            new Class[]{Context.class, JSONObject.class, NcCallback.class},
                            new Object[]{UnityPlayer.currentActivity, samsungOrderDatum, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }});
                } catch (JSONException e) {
                    // Errors here are reported under the NcSamsungPayment_Purchase domain, the
                    // same one purchase uses.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_Purchase, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void getUnfinishedOrders(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // parsed only to validate the request JSON
                    new SdkParams(requestJson_);

                    // Only the activity and the callback are passed, so nothing from the request
                    // reaches the SDK.
                    UnityUtils.invokePrivateMethod(NcSamsungPayment.class, "_getUnfinishedOrders",
                            new Class[]{Context.class, NcCallback.class},
                            new Object[]{UnityPlayer.currentActivity, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }});
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_GetUnfinishedOrders, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }

    public static void finishOrder(final String unityObjectName_, final String unityCallbackName_, final String callbackId, final String requestJson_) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams sdkParams = new SdkParams(requestJson_);
                    // samsungOrderDatum reaches _finishOrder the same way purchaseManual passes it
                    // to _purchase. Errors go under the FinishOrder domain.
                    JSONObject samsungOrderDatum = sdkParams.getJsonObject("samsungOrderDatum");

                    UnityUtils.invokePrivateMethod(NcSamsungPayment.class, "_finishOrder",
                            new Class[]{Context.class, JSONObject.class, NcCallback.class},
                            new Object[]{UnityPlayer.currentActivity, samsungOrderDatum, new NcCallback() {
                        @Override
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName_, unityCallbackName_, result, callbackId);
                        }
                    }});
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName_, unityCallbackName_, NcDomain.NcSamsungPayment_FinishOrder, NcError.Error.INVALID_JSON_DATA, requestJson_, callbackId);
                }
            }
        });
    }
}
