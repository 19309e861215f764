/*
 * Bridges Unity calls to NcFacebookFriend on the current Unity activity's UI thread. Both methods
 * parse the JSON into SdkParams and read their own fields. Each then passes the activity, those
 * fields, a callback and the metadata to NcFacebookFriend, and forwards the resulting NcResult to
 * the named Unity object and method with the callback id. A JSONException produces an
 * INVALID_JSON_DATA message instead.
 */
package com.sybenex.android.mop.unity;

import android.text.TextUtils;

import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcFacebookFriend;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;

public class NcFacebookFriendUnity {
    private static final String TAG = NcFacebookFriendUnity.class.getSimpleName();

    public static void getFacebookFriends(final String unityObjectName,
                                          final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    // pageIndex and pageSize are passed through exactly as read, with no range
                    // check here. A JSONException from either read skips the SDK call.
                    int pageIndex = params.getInt("pageIndex");
                    int pageSize = params.getInt("pageSize");

                    NcFacebookFriend.getFacebookFriends(
                            UnityPlayer.currentActivity, pageIndex, pageSize,
                            new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookFriend_GetFacebookFriends,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }

    public static void showFacebookFriendsForInvitation(final String unityObjectName,
                                                        final String unityCallbackName, final String callbackId, final String jsonParamsString) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkParams params = new SdkParams(jsonParamsString);

                    // filter is read as the Unity-side name and translated below before anything
                    // is passed on.
                    String filter = params.getString("filter");
                    String requestFilter = null;

                    // Maps Unity names to lowercase underscore names: for example "AppUsers"
                    // becomes "app_users" and "AppNonUsers" becomes "app_non_users".
                    // TextUtils.equals lets a null filter be compared without throwing, and the
                    // match is case-sensitive, so "appusers" matches neither branch.
                    if (TextUtils.equals(filter, "AppUsers")) {
                        requestFilter = "app_users";
                    } else if (TextUtils.equals(filter, "AppNonUsers")) {
                        requestFilter = "app_non_users";
                    }

                    // requestFilter is null here when no known filter name was given.
                    NcFacebookFriend.showFacebookFriendsForInvitation(
                            UnityPlayer.currentActivity, requestFilter, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult result) {
                                    UnityUtils.sendMessage(unityObjectName,
                                            unityCallbackName, result, callbackId);
                                }
                            }, params.getMetaData());
                } catch (JSONException e) {
                    // Only JSON read failures reach this branch; an unrecognised filter name does
                    // not, because it just leaves requestFilter null.
                    UnityUtils.sendJsonErrorMessage(TAG, unityObjectName, unityCallbackName,
                            NcDomain.NcFacebookFriend_ShowFacebookFriendsForInvitation,
                            NcError.Error.INVALID_JSON_DATA, jsonParamsString, callbackId);
                }
            }
        });
    }
}
