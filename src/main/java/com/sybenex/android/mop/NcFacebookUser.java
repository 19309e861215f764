/*
 * Reports the id of the Facebook user as {user_id}, read at once from the bridge, or an UNKNOWN
 * error when the bridge has none. ProviderLogin.begin runs first and may answer the callback
 * itself, in which case it returns null.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * The Facebook user who is logged in.
 */
public class NcFacebookUser {
    private static final String TAG = "NcFacebookUser";

    private NcFacebookUser() {
    }

    /**
     * {user_id}, or UNKNOWN when nobody is logged in to Facebook.
     */
    public static void getFacebookUserId(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getFacebookUserId", NcDomain.NcFacebookUser_GetFacebookUserId);
        NcCallback c = ProviderLogin.begin(cb, md);
        if (c == null) {
            return;
        }
        String userId = FacebookBridge.get().getUserId();
        // A null id means nobody is logged in. The caller gets an error, not an empty user_id.
        if (userId == null) {
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, "Not logged in to Facebook."));
            return;
        }
        NcJSONObject data = new NcJSONObject();
        data.put("user_id", userId);
        c.onCompleted(NcResultBuilder.buildSuccess(data));
    }
}
