/*
 * Bridges Unity script calls to NcOneStorePayment. Each public static method receives a Unity game
 * object name, a callback method name, a caller-supplied callbackId and a JSON parameter string.
 * Each one moves its work onto the UI thread of UnityPlayer.currentActivity, parses the string
 * with SdkParams and forwards the extracted values plus params.getMetaData() to the matching
 * NcOneStorePayment call. The SDK answers through an NcCallback that hands the NcResult to
 * UnityUtils.sendMessage with the same object, method and callbackId, so the script can pair each
 * reply with its request. Parse failures go back on that same channel as INVALID_JSON_DATA under
 * the method's own NcDomain value, and no state is kept between calls.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcOneStorePayment;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcOneStorePaymentUnity {
    /**
     * Passed as the first argument to every UnityUtils.sendJsonErrorMessage call in this class.
     */
    private static final String TAG = NcOneStorePaymentUnity.class.getSimpleName();

    /**
     * Reads goodsKeys as a list of strings, for example {"goodsKeys":["a","b"]} yields [a, b]. It
     * forwards that list to NcOneStorePayment.getItems with the current activity and the parameter
     * metadata.
     */
    public static void getItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // queues it. From any other thread, this method returns before parsing starts, and every
        // reply, success or error, arrives later through sendMessage.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    List<String> goodsKeys = params.getStringList("goodsKeys");

                    NcCallback ncCallback = new NcCallback() {
                        // Fires after the SDK finishes. It captures only final method parameters,
                        // so it stays valid after run() has returned, and it relays the result
                        // unchanged.
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePayment.getItems(UnityPlayer.currentActivity, goodsKeys, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    // Any JSONException from parsing or from reading a field lands here, before
                    // NcOneStorePayment is called. The error goes back through the same object,
                    // method and callbackId, so the script can match it to the request.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePayment_GetItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads goodsKey and an optional recipientInfo object. It converts the recipient into a Map
     * for NcOneStorePayment.createOrder and adds a JSON copy of that map to the reply as
     * recipient_info.
     */
    public static void createOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    String goodsKey = params.getString("goodsKey");

                    Map<String, Object> recipientInfoMap = null;
                    JSONObject recipientInfoForReply = null;
                    JSONObject recipientInfoObject = params.getJsonObject("recipientInfo");
                    // When getJsonObject gives null, recipientInfoMap stays null and the order is
                    // created with no recipient.
                    if(recipientInfoObject != null){
                        recipientInfoMap = new HashMap<String, Object>();
                        // isNull is true both for a missing key and for an explicit JSON null, so
                        // such entries are left out of the map rather than stored as null.
                        if(!recipientInfoObject.isNull("game_server_id")){
                            // getString returns numbers as text too, so 7 and "7" both become
                            // Integer 7. A value such as "x" throws NumberFormatException, which
                            // the catch below reports as invalid JSON.
                            recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoObject.getString("game_server_id")));
                        }
                        if(!recipientInfoObject.isNull("char_key")){
                            recipientInfoMap.put("char_key", recipientInfoObject.getString("char_key"));
                        }
                        if(!recipientInfoObject.isNull("char_name")){
                            recipientInfoMap.put("char_name", recipientInfoObject.getString("char_name"));
                        }

                        // For example, {"game_server_id":"7","char_name":null} gives the map
                        // {game_server_id=7} and this reply copy {"game_server_id":7}.
                        recipientInfoForReply = new JSONObject(recipientInfoMap);
                    }

                    // The anonymous callback can only capture final or effectively final locals,
                    // and recipientInfoForReply is assigned twice, hence this copy.
                    final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            // A result without data is passed on untouched. Otherwise
                            // recipient_info is set to the recipient used, or to JSON null when
                            // none was sent, so the key is present either way.
                            if (result.getData() != null) {
                                if(finalRecipientInfoForReply != null){
                                    result.getData().put("recipient_info", finalRecipientInfoForReply);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePayment.createOrder(UnityPlayer.currentActivity, goodsKey, recipientInfoMap, ncCallback, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePayment_CreateOrder, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Forwards the oneStoreOrderDatum object as given, without inspecting it, to the
     * NcOneStorePayment.purchase overload that takes no promotion flag.
     */
    public static void purchase(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject oneStoreOrderDatum = params.getJsonObject("oneStoreOrderDatum");

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePayment.purchase(UnityPlayer.currentActivity, oneStoreOrderDatum, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePayment_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Same flow as purchase, plus a promotionApplicable boolean that selects the purchase overload
     * taking that flag. Errors use the same NcOneStorePayment_Purchase domain as purchase, so the
     * domain alone does not tell the two apart.
     */
    public static void purchaseForV4(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    JSONObject oneStoreOrderDatum = params.getJsonObject("oneStoreOrderDatum");
                    boolean promotionApplicable = params.getBoolean("promotionApplicable");

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePayment.purchase(UnityPlayer.currentActivity, oneStoreOrderDatum, promotionApplicable, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePayment_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Only the parameter metadata reaches NcOneStorePayment.getUnfinishedOrders; no field read
     * from the parameters is forwarded.
     */
    public static void getUnfinishedOrders(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    params.getJsonObject("oneStoreOrderDatum");
                    params.getBoolean("promotionApplicable");

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePayment.getUnfinishedOrders(UnityPlayer.currentActivity, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePayment_GetUnfinishedOrders, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Builds the recipient map and its reply copy exactly as createOrder does, and echoes the
     * copy, or JSON null, as recipient_info in any result that carries data.
     */
    public static void getItemQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    List<String> goodsKeys = params.getStringList("goodsKeys");

                    Map<String, Object> recipientInfoMap = null;
                    JSONObject recipientInfoForReply = null;
                    JSONObject recipientInfoObject = params.getJsonObject("recipientInfo");
                    if(recipientInfoObject != null){
                        recipientInfoMap = new HashMap<String, Object>();
                        if(!recipientInfoObject.isNull("game_server_id")){
                            recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoObject.getString("game_server_id")));
                        }
                        if(!recipientInfoObject.isNull("char_key")){
                            recipientInfoMap.put("char_key", recipientInfoObject.getString("char_key"));
                        }
                        if(!recipientInfoObject.isNull("char_name")){
                            recipientInfoMap.put("char_name", recipientInfoObject.getString("char_name"));
                        }

                        recipientInfoForReply = new JSONObject(recipientInfoMap);
                    }

                    final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            if (result.getData() != null) {
                                if(finalRecipientInfoForReply != null){
                                    result.getData().put("recipient_info", finalRecipientInfoForReply);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    // Unlike the other calls in this class, getItemQuotas is given no activity.
                    NcOneStorePayment.getItemQuotas(goodsKeys, recipientInfoMap, ncCallback, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    // Reported under NcOneStorePayment_GetItemQuotas; a non-numeric game_server_id
                    // also ends here.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePayment_GetItemQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
