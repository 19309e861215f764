/*
 * Forwards a paged friend-list request from Unity to NcFriend.getPlayncFriends on the UI thread of
 * UnityPlayer.currentActivity, and returns the NcResult through UnityUtils.sendMessage tagged with
 * the caller's callbackId.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFriend;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcFriendUnity {
  private static final String TAG = NcFriendUnity.class.getSimpleName();

  /**
   * Private so the class serves only as a holder of static entry points and is never instantiated.
   */
  private NcFriendUnity() {
  }

  public static void getPlayncFriends(final String unityObjectName, final String unityCallbackName,
                                      final String callbackId, final String jsonParamsString) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          SdkParams params = new SdkParams(jsonParamsString);
          // Page index and size are read as ints before the call; parameters holding pageIndex 2
          // and pageSize 20 pass 2 and 20 straight through to NcFriend.
          NcFriend.getPlayncFriends(params.getInt("pageIndex"), params.getInt("pageSize"), new NcCallback() {
                                      @Override
                                      public void onCompleted(NcResult result) {
                                        UnityUtils.sendMessage(unityObjectName, unityCallbackName, result, callbackId);
                                      }
                                    },
              params.getMetaData());
        } catch (JSONException e) {
          // Reached when parsing or either int lookup throws JSONException; NcFriend is then not
          // called and Unity receives INVALID_JSON_DATA with the same callbackId.
          UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName, NcDomain.NcFriend_GetPlayncFriends,
              NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
        }
      }
    });
  }
}
