package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.requests.FriendRequest;

/**
 * Friends of the signed-in PLAYNC account.
 */
public class NcFriend {
    private static final String TAG = "NcFriend";

    private NcFriend() {
    }

    /**
     * pageIndex counts from 0; the reply holds the page's "friends" and the "total_count".
     */
    public static void getPlayncFriends(int pageIndex, int pageSize, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getPlayncFriends", NcDomain.NcFriend_GetPlayncFriends, cb, metaData)
                .checkPage("pageIndex", pageIndex, "pageSize", pageSize);
        call.send(FriendRequest.getPlayncFriends(ServiceCall.params("page_index", pageIndex, "page_size", pageSize),
                NcPreference.getSession(), call));
    }
}
