/*
 * Bridges Unity calls to NcUtil. getAdvertisingId, getDeviceResource and openAppSettings switch to
 * the UI thread of UnityPlayer.currentActivity and parse jsonParams through SdkParams. They then
 * call NcUtil with a callback that sends the NcResult to the named Unity object and method, tagged
 * with callbackId so the Unity side can match it to its request. A JSON failure is reported to
 * that same callback as INVALID_JSON_DATA. getTimeZoneOffset and checkAndroidEmulator return their
 * value directly.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;

/**
 * SDK Utility Class.
 *
 */
public class NcUtilUnity {
  private final static String TAG = "NcUtilUnity";
  /**
   * The work is posted to the UI thread and this method returns at once; the advertising id
   * reaches Unity only through the callback.
   */
  public static void getAdvertisingId(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);
          // read only to validate the parameters; the values are not passed on
          params.getString("gameAccountId");
          // getObjectMap throws when extraData is present but is not a JSON object, so such a
          // payload takes the INVALID_JSON_DATA branch.
          params.getObjectMap("extraData");
          NcUtil.getAdvertisingId(UnityPlayer.currentActivity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          // The original jsonParams and callbackId are echoed back so the pending Unity request
          // still receives an answer.
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_GetAdvertisingId, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * 클라이언트가 설치된 단말의 TimeZone offset 값을 반환합니다.
   */
  public static String getTimeZoneOffset(final String jsonParams){
    try {
      SdkParams params = new SdkParams(jsonParams);
      // Only the metadata is read from the payload; the offset string is passed through
      // returnStringToUnity before it is returned.
      return UnityUtils.returnStringToUnity(NcUtil.getTimeZoneOffset(params.getMetaData()));
    } catch (JSONException e) {
      UnityUtils.printJsonErrorMessage(NcDomain.NcUtil_GetTimeZoneOffset, e);
    }

    // A parse failure is only logged, so the caller cannot tell it apart from an empty offset.
    return "";
  }

  /**
   * 클라이언트가 실행 중인 환경이 안드로이드 에뮬레이터인지 판단하는 메소드입니다.
   *
   * @return 참, 거짓
   */
  public static boolean checkAndroidEmulator() {
    return NcUtil.checkAndroidEmulator();
  }

  public static void getDeviceResource(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);
          // getInt throws when "type" is missing or not numeric, so a missing type is treated as
          // invalid JSON rather than given a default.
          int type = params.getInt("type");

          // options is null when the key is absent or set to JSON null.
          Map<String, Object> options = params.getObjectMap("options");
          NcUtil.getDeviceResource(UnityPlayer.currentActivity, type, options, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_GetDevicelResource, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }
  
  public static void openAppSettings(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // No arguments are read here, but parsing still runs so that a malformed payload is
          // answered with the error callback.
          SdkParams params = new SdkParams(jsonParams);
          NcUtil.openAppSettings(UnityPlayer.currentActivity, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUtil_OpenAppSettings, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }
}
