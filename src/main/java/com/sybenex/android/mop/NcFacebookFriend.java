package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;

/**
 * The Facebook friends of the user who is logged in.
 */
public class NcFacebookFriend {
    private static final String TAG = "NcFacebookFriend";

    private NcFacebookFriend() {
    }

    /**
     * A page of the friends who use this app (pageIndex from 1): {friends:[{id, name, picture_url}]}.
     */
    public static void getFacebookFriends(Activity activity, int pageIndex, int pageSize, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getFacebookFriends", NcDomain.NcFacebookFriend_GetFacebookFriends);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity),
                new RangeValidator("pageIndex", pageIndex).setMin(1), new RangeValidator("pageSize", pageSize).setMin(1));
        if (c != null) {
            FacebookBridge.get().getFriends(pageIndex, pageSize, c, md);
        }
    }

    /**
     * Facebook's game request screen, to invite friends ("app_users", "app_non_users", or all for null):
     * {request_id, recipients}.
     */
    public static void showFacebookFriendsForInvitation(Activity activity, String filter, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showFacebookFriendsForInvitation", NcDomain.NcFacebookFriend_ShowFacebookFriendsForInvitation);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity));
        if (c == null) {
            return;
        }
        ProviderLogin.receive(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS, InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS_FINISH,
                c, md, ProviderLogin.answerAs("request_id", "recipients"));
        FacebookBridge.get().gameRequests(activity, filter);
    }
}
