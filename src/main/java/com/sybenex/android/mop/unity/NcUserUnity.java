package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcAuthProvider;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.NcUser;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

/**
 * Static bridge that Unity calls by name. Synchronous getters return a string; asynchronous ones
 * return at once and deliver the result later to the given Unity object and method, tagged with
 * callbackId.
 */
public class NcUserUnity {

  /**
   * Only static methods are used, so instances are never created.
   */
  private NcUserUnity() {
  }

  /**
   * 사용자가 속한 게임 서비스의 계정 고유키를 획득하는 메소드입니다.
   *
   * @param jsonParams {@link com.sybenex.android.mop.MetaData} 정보를 담은 JSON 문자열
   * @return 게임 계정 고유키, JSON 파싱에 실패하면 빈 문자열
   * @see {@link SdkParams}
   */
  public static String getGameAccountId(String jsonParams) {
    // A JSONException is only logged here, not sent back to Unity, so the caller has to treat the
    // empty string as a failure.
    try {
      SdkParams params = new SdkParams(jsonParams);
      String gameAccountId = NcUser.getGameAccountId(params.getMetaData());
      return UnityUtils.returnStringToUnity(gameAccountId);
    } catch (JSONException e) {
      UnityUtils.printJsonErrorMessage(NcDomain.NcUser_GetGameAccountId, e);
    }

    // Reached only after a JSON parsing failure. A successful call returns whatever
    // returnStringToUnity produces.
    return "";
  }

  /**
   * 사용자의 NC Account User ID를 획득합니다.
   *
   * @param jsonParams {@link com.sybenex.android.mop.MetaData} 정보를 담은 JSON 문자열
   * @return NC Account User ID, JSON 파싱에 실패하면 빈 문자열
   * @see {@link SdkParams}
   */
  public static String getUserId(String jsonParams) {
    try {
      SdkParams params = new SdkParams(jsonParams);
      String userId = NcUser.getUserId(params.getMetaData());
      return UnityUtils.returnStringToUnity(userId);
    } catch (JSONException e) {
      UnityUtils.printJsonErrorMessage(NcDomain.NcUser_GetUserId, e);
    }
    // Unity cannot tell an empty ID from a parsing failure by the return value alone.
    return "";
  }

  /**
   * 연결된 계정의 authToken을 발급받기 위한 authProviderCode 및 accessToken을 받을 수 있도록 제공됩니다.
   * <p>
   *     결과는 {@link com.sybenex.android.mop.NcResult} 로 Unity 오브젝트에 전달됩니다.
   * </p>
   *
   * @param jsonParams {@link com.sybenex.android.mop.MetaData} 정보를 담은 JSON 문자열
   */
  public static void getAssociatedAccountInfo(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    // The SDK call is made on the Android UI thread. This method returns before the work runs, so
    // the outcome only arrives through sendMessage.
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);
          NcUser.getAssociatedAccountInfo(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              // The callbackId is sent back unchanged so Unity can match this reply to its request
              // when several calls are in flight.
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          // A bad payload is reported to the same Unity object, method and callbackId with
          // INVALID_JSON_DATA, so every call gets exactly one reply. Only JSONException is caught
          // here.
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetAssociatedAccountInfo, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * jsonParams must hold an authProviderCode in Params. The result is delivered to Unity like the
   * other asynchronous calls.
   */
  public static void getAssociatedAuthProviders(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);
          String authProviderCode = params.getString("authProviderCode");
          // "all" is mapped to the SDK's code for every provider
          if ("all".equals(authProviderCode)) {
            authProviderCode = NcAuthProvider._All.getCode();
          }
          NcUser.getAssociatedAuthProviders(authProviderCode,new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetAssociatedAuthProviders, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * 유저의 프로필 이미지를 추가 또는 변경하는 메소드 입니다.
   * <p>
   *     결과는 {@link com.sybenex.android.mop.NcResult} 로 Unity 오브젝트에 전달됩니다.
   * </p>
   *
   * @param jsonParams {imageType:'', imageKey:'', extraData:{}, MetaData{}}
   *
   */
  public static void setMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);

          // Missing or JSON-null imageType, imageKey or extraData reach the SDK as null. A
          // non-object extraData throws and is reported as INVALID_JSON_DATA.
          NcUser.setMyProfileImage(params.getString("imageType"), params.getString("imageKey"), params.getObjectMap("extraData"), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_SetMyProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * NC 계정 유저의 프로필 이미지 정보를 찾는 메소드 입니다.
   * <p>
   * 결과는 {@link com.sybenex.android.mop.NcResult} 로 Unity 오브젝트에 전달됩니다.
   * </p>
   *
   * @param jsonParams {gameAccountId:'', extraData:{}, MetaData{}}
   */

  public static void getProfileImage(final String unityObjectName, final String unityCallbackName,
                                     final String callbackId,
                                     final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);

          // A missing or JSON-null gameAccountId is passed on as null.
          NcUser.getProfileImage(params.getString("gameAccountId"), params.getObjectMap("extraData"), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * 메타데이터 없이 NC Account User ID를 반환합니다.
   *
   * @return NC Account User ID
   */
  public static String getUserId() {
    // Unlike the JSON overload, this one never goes through SdkParams, so it has no parsing
    // failure and no empty-string fallback.
    return NcUser.getUserId();
  }

  /**
   * 동일한 Game Code를 사용하는 다른 어플리케이션에서 가입된 동일 고유 계정들을 반환합니다.
   * @param jsonParams {gameCode:'', MetaData{}}
   */
  public static void getAccountsByGameCode(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);
          // A missing or JSON-null gameCode is passed on as null.
          NcUser.getAccountsByGameCode(params.getString("gameCode"), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_GetAccountsByGameCode, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }
  /**
   * 이미지 파일로 유저 프로필을 업로드 하는 메소드 입니다.
   * <p>
   *     결과는 {@link com.sybenex.android.mop.NcResult} 로 Unity 오브젝트에 전달됩니다.
   * </p>
   *
   * @param jsonParams {image:'', extraData:{}, MetaData{}}
   */

  public static void uploadMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);

          // image is passed to the SDK as given, with no check here on its content.
          NcUser.uploadMyProfileImage(params.getString("image"), params.getObjectMap("extraData"), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_UploadMyProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * 유저의 기본 프로필 이미지를 변경 (초기화) 하는 메소드 입니다.
   * <p>
   *     결과는 {@link com.sybenex.android.mop.NcResult} 로 Unity 오브젝트에 전달됩니다.
   * </p>
   *
   * @param jsonParams {extraData:{}, MetaData{}}
   */

  public static void removeMyProfileImage(final String unityObjectName, final String unityCallbackName, final String callbackId, final String jsonParams) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParams);

          // Only extraData and the metadata are read. Any other keys in Params are ignored.
          NcUser.removeMyProfileImage(params.getObjectMap("extraData"), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
              UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
            }
          }, params.getMetaData());
        } catch (JSONException e) {
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcUser_RemoveMyProfileImage, NcError.Error.INVALID_JSON_DATA, jsonParams, callbackId);
        }
      }
    });
  }

  /**
   * Log tag passed with every INVALID_JSON_DATA reply from this class.
   */
  private final static String TAG = "NcUserUnity";

}
