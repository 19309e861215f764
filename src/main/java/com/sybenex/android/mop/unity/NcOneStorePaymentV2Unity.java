/*
 * Bridges Unity script calls to NcOneStorePaymentV2. Each static entry point moves to the UI
 * thread of the current Unity activity, parses jsonParamsString with SdkParams and builds the SDK
 * arguments. It passes an NcCallback that relays the NcResult to UnityUtils.sendMessage with the
 * caller's object, method and callbackId. getItems, purchase, getItemQuotas, restore and
 * getMyWarehouseItems call NcOneStorePaymentV2 directly and pass params.getMetaData().
 * createOrder, purchaseManual, getUnfinishedOrders and finishOrder instead go through
 * UnityUtils.invokePrivateMethod with matching parameter-type and argument arrays, and pass no
 * metadata. Methods that take a recipient turn recipientInfo into a Map for the SDK and echo a
 * JSON copy of it in the result; parse failures return on the same channel as INVALID_JSON_DATA
 * with a per-method NcDomain.
 */
package com.sybenex.android.mop.unity;

import android.content.Context;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcOneStorePaymentV2;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity C# 으로 전달된 원스토어 결제 API 호출 명령을 API 실행 담당자에 전달하는 역할을 수행한다.<br/>
 * 전달받은 Json 형태의 API 파라미터를 Json 객체로 역직렬화하여 API 실행에 필요한 파라미터를 생성한다.
 */
public class NcOneStorePaymentV2Unity {
    /**
     * Passed as the first argument to each sendJsonErrorMessage call below.
     */
    private static final String TAG = NcOneStorePaymentV2Unity.class.getSimpleName();

    /**
     * 콘솔 등록한 내 상품 조회 요청하며 API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString {"goodsKeys":[아이템아이디]} 형식의 파라미터
     */
    public static void getItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Work is posted to the UI thread of UnityPlayer.currentActivity, so a caller on another
        // thread gets its answer only through the Unity callback.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // goodsKeys is read as a string list, for example {"goodsKeys":["a"]} gives
                    // [a], and is passed on unchanged.
                    List<String> goodsKeys = params.getStringList("goodsKeys");

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            // Relays the SDK result as is, tagged with the caller's callbackId.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    // The current activity, the list and params.getMetaData() go to the SDK, and
                    // the reply arrives later through ncCallback.
                    NcOneStorePaymentV2.getItems(UnityPlayer.currentActivity, goodsKeys, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    // A JSONException from parsing or from reading goodsKeys ends here, and
                    // NcOneStorePaymentV2.getItems is not called.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_GetItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 구매 상품 정보(GoodsKey, PromotionApplicable, RecipientInfo)를 받아 구매를 요청한다. API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString {"goodsKey":String, "promotionApplicable":boolean, "recipientInfo":JSONObject} 형식의 파라미터
     */
    public static void purchase(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    String goodsKey = params.getString("goodsKey");
                    // promotionApplicable is read as a primitive boolean and passed straight to
                    // the six-argument purchase.
                    boolean promotionApplicable = params.getBoolean("promotionApplicable");

                    Map<String, Object> recipientInfoMap = null;
                    JSONObject recipientInfoForReply = null;
                    JSONObject recipientInfoObject = params.getJsonObject("recipientInfo");
                    // With no recipientInfo object, purchase receives a null map and the reply
                    // carries JSON null as recipient_info.
                    if(recipientInfoObject != null){
                        recipientInfoMap = new HashMap<String, Object>();
                        // isNull covers both a missing key and a JSON null, so only present,
                        // non-null entries enter the map.
                        if(!recipientInfoObject.isNull("game_server_id")){
                            // getString turns a number into text, so 12 and "12" both end as
                            // Integer 12. A non-numeric string throws NumberFormatException and
                            // takes the error path.
                            recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoObject.getString("game_server_id")));
                        }
                        if(!recipientInfoObject.isNull("char_key")){
                            recipientInfoMap.put("char_key", recipientInfoObject.getString("char_key"));
                        }
                        if(!recipientInfoObject.isNull("char_name")){
                            recipientInfoMap.put("char_name", recipientInfoObject.getString("char_name"));
                        }

                        // This JSON view of the map is built before the SDK call and echoed to
                        // Unity; only keys that passed the checks above appear in it.
                        recipientInfoForReply = new JSONObject(recipientInfoMap);
                    }

                    // Needed because the anonymous callback may only capture effectively final
                    // locals, and the variable above is reassigned.
                    final JSONObject finalRecipientInfoForReply = recipientInfoForReply;
                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            // When the result has data, recipient_info is added to it; when it has
                            // none, the result is relayed without the key.
                            if (result.getData() != null) {
                                if(finalRecipientInfoForReply != null){
                                    result.getData().put("recipient_info", finalRecipientInfoForReply);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            // Sent whether or not recipient_info was added.
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePaymentV2.purchase(UnityPlayer.currentActivity, goodsKey, promotionApplicable, recipientInfoMap, ncCallback, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 선물 수령자의 구매 제한 상태를 체크하는 API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString {"goodsKeys":[아이템아이디], "recipientInfo":JSONObject} 형식의 파라미터
     */
    public static void getItemQuotas(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // goodsKeys is read first, so a bad list stops the method before recipientInfo
                    // is examined.
                    List<String> goodsKeys = params.getStringList("goodsKeys");

                    Map<String, Object> recipientInfoMap = null;
                    JSONObject recipientInfoForReply = null;
                    // Recipient handling matches purchase: the map goes to the SDK, and its JSON
                    // copy, or JSON null, comes back as recipient_info.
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

                    // getItemQuotas takes no activity, unlike the other direct NcOneStorePaymentV2
                    // calls here.
                    NcOneStorePaymentV2.getItemQuotas(goodsKeys, recipientInfoMap, ncCallback, params.getMetaData());
                } catch (JSONException | NumberFormatException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_GetItemQuotas, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 구매 복원을 요청하며 API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString 메타데이터만 사용하는 파라미터
     */
    public static void restore(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Parsed only for getMetaData, and no other field is read. A malformed string
                    // still goes to the error path instead of starting a restore.
                    SdkParams params = new SdkParams(jsonParamsString);

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    NcOneStorePaymentV2.restore(UnityPlayer.currentActivity, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_Restore, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 내 계정의 구매 목록을 페이지 단위로 조회한다. API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString {"pageIndex":int, "pageSize":int, "parameters":JSONObject} 형식의 파라미터
     */
    public static void getMyWarehouseItems(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    // pageIndex and pageSize are read as ints and passed without range checks, so
                    // their meaning and limits are those of getMyWareHouseItems.
                    int pageIndex = params.getInt("pageIndex");
                    int pageSize = params.getInt("pageSize");

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    // The parameters object is read inside the argument list, after both page
                    // values; a JSONException from any of these reads stops the call before the
                    // SDK runs.
                    NcOneStorePaymentV2.getMyWareHouseItems(params.getJsonObject("parameters"), pageIndex, pageSize, ncCallback, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_GetMyWarehouseItems, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }


    // 아래 메소드들은 NcOneStorePaymentV2의 비공개 메소드를 리플렉션으로 호출한다.
    /**
     * 구매 상품 정보(GoodsKey, RecipientInfo)를 받아 주문을 생성한다. API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString {"goodsKey":String, "recipientInfo":JSONObject} 형식의 파라미터
     */
    public static void createOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        // Differs from purchase in two ways: no promotion flag is read, and the SDK method is
        // reached through invokePrivateMethod rather than called directly.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);
                    String goodsKey = params.getString("goodsKey");

                    Map<String, Object> recipientInfoMap = null;
                    JSONObject recipientInfoObject = params.getJsonObject("recipientInfo");
                    JSONObject recipientInfoReplyObject = null;
                    if(recipientInfoObject != null){
                        recipientInfoMap = new HashMap<String, Object>();
                        // Same recipient conversion as purchase: absent or null keys are skipped,
                        // and game_server_id becomes an Integer.
                        if(!recipientInfoObject.isNull("game_server_id")){
                            recipientInfoMap.put("game_server_id", Integer.parseInt(recipientInfoObject.getString("game_server_id")));
                        }
                        if(!recipientInfoObject.isNull("char_key")){
                            recipientInfoMap.put("char_key", recipientInfoObject.getString("char_key"));
                        }
                        if(!recipientInfoObject.isNull("char_name")){
                            recipientInfoMap.put("char_name", recipientInfoObject.getString("char_name"));
                        }

                        recipientInfoReplyObject = new JSONObject(recipientInfoMap);
                    }

                    // Final copy for capture by the callback below, because
                    // recipientInfoReplyObject itself is reassigned.
                    final JSONObject recipientInfoForReply = recipientInfoReplyObject;
                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            // recipient_info is set to the JSON copy or to JSON null, and only
                            // when the result carries data.
                            if (result.getData() != null) {
                                if(recipientInfoForReply != null){
                                    result.getData().put("recipient_info", recipientInfoForReply);
                                } else {
                                    result.getData().put("recipient_info", JSONObject.NULL);
                                }
                            }
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    // The private method is looked up by name and exact parameter types. These
                    // types must match its declared signature in order, and args must list the
                    // values in that same order. No metadata is part of this signature.
                    Class<?>[] parameterTypes = { Context.class, String.class, Map.class, NcCallback.class };
                    // recipientInfoMap may be null here; it is then passed as a null element of
                    // args.
                    Object[] args = { UnityPlayer.currentActivity, goodsKey, recipientInfoMap, ncCallback };
                    // invokePrivateMethod throws no checked exception that this code must catch,
                    // so failures in the lookup or the call are dealt with inside it. The catch
                    // below only covers parsing and number conversion.
                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "createOrder", parameterTypes, args);

                } catch (JSONException | NumberFormatException e) {
                    // Reported under NcOneStorePaymentV2_CreateOrder; nothing has been sent to the
                    // SDK at this point.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_CreateOrder, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Reads the oneStoreOrderDatum object and promotionApplicable and hands them to the
     * four-argument purchase through reflection, without metadata. Parse errors are reported under
     * the same NcOneStorePaymentV2_Purchase domain that purchase uses.
     */
    public static void purchaseManual(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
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

                    // boolean.class, not Boolean.class, selects the primitive parameter.
                    // Reflection unboxes the boxed promotionApplicable held in args.
                    Class<?>[] parameterTypes = { Context.class, JSONObject.class, boolean.class, NcCallback.class };
                    Object[] args = { UnityPlayer.currentActivity, oneStoreOrderDatum, promotionApplicable, ncCallback };
                    // The name alone is not enough here. These four types pick a different
                    // purchase than the six-argument one that the purchase method above calls
                    // directly.
                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "purchase", parameterTypes, args);

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_Purchase, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * 완료되지 않은 주문 목록을 조회하며 API 파라미터는 다음과 같다.
     * @param unityObjectName 유니티 콜백 게임 오브젝트
     * @param unityCallbackName 유니티 콜백 함수
     * @param callbackId API 실행을 위해 호출자가 전달한 ID
     * @param jsonParamsString Json 형식의 파라미터 (유효성만 검사한다)
     */
    public static void getUnfinishedOrders(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Constructing SdkParams is what raises JSONException for a malformed string;
                    // the object itself is not kept.
                    new SdkParams(jsonParamsString);

                    NcCallback ncCallback = new NcCallback() {
                        public void onCompleted(NcResult result) {
                            UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                        }
                    };

                    // Nothing from the parameters is forwarded, not even metadata; only the
                    // activity and the callback are passed.
                    Class<?>[] parameterTypes = { Context.class, NcCallback.class };
                    Object[] args = { UnityPlayer.currentActivity, ncCallback };
                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "getUnfinishedOrders", parameterTypes, args);

                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_GetUnfinishedOrders, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    /**
     * Hands the oneStoreOrderDatum object unchanged to finishOrder through reflection and relays
     * its result. Parse errors are reported under NcOneStorePaymentV2_FinishOrder.
     */
    public static void finishOrder(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParamsString) {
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

                    // The types must match the declared signature exactly, and args must follow
                    // the same order.
                    Class<?>[] parameterTypes = { Context.class, JSONObject.class, NcCallback.class };
                    Object[] args = { UnityPlayer.currentActivity, oneStoreOrderDatum, ncCallback };
                    // Only parsing errors are caught below; whatever invokePrivateMethod does on a
                    // failed lookup or call happens inside it.
                    UnityUtils.invokePrivateMethod(NcOneStorePaymentV2.class, "finishOrder", parameterTypes, args);

                } catch (JSONException e) {
                    // The error path never reaches finishOrder, so an order whose parameters
                    // failed to parse is not finished.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcOneStorePaymentV2_FinishOrder, NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
