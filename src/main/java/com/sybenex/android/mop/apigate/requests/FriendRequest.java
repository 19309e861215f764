/*
 * Builds the session-authenticated GET for a page of the user's friends, with params such as
 * page_index and page_size going into the query.
 */
package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

public class FriendRequest {

    /**
     * params: page_index (from 0) and page_size, which go into the query.
     */
    public static NcHttpRequest getPlayncFriends(NcJSONObject params, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.GET, Apis.PLAYNC_FRIENDS, params, token, listener);
    }
}
