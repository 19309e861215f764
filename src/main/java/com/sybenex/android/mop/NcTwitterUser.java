/*
 * Answers the Twitter user id of the active Twitter session through the callback, after
 * NcTwitterSdk.begin has accepted the call.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.TwitterBridge;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * The Twitter user who is logged in.
 */
public class NcTwitterUser {
    private static final String TAG = "NcTwitterUser";

    private NcTwitterUser() {
    }

    /**
     * {user_id}, or UNKNOWN when nobody is logged in to Twitter.
     */
    public static void getTwitterUserId(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getTwitterUserId", NcDomain.NcTwitterUser_GetTwitterUserId);
        NcCallback c = NcTwitterSdk.begin(cb, md);
        // begin gives null when the call is not to go on; nothing more is answered here.
        if (c == null) {
            return;
        }
        Object[] session = TwitterBridge.get().getSession();
        if (session == null) {
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, "Not logged in to Twitter."));
            return;
        }
        NcJSONObject data = new NcJSONObject();
        // The id is the session array's element at index 3, put as it stands without conversion.
        data.put("user_id", session[3]);
        c.onCompleted(NcResultBuilder.buildSuccess(data));
    }
}
