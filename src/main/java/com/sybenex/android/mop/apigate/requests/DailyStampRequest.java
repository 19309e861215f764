/*
 * Builds the daily dash requests: policies, the user's boards and reward collection. All three
 * POST a caller-built body with the session id as a SESSION token, and they differ only in path,
 * so what the body holds is left to the caller.
 */
package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

public class DailyStampRequest {

    /**
     * Although it reads policy data, this call is a POST with its inputs in the body.
     */
    public static NcHttpRequest getPolicyInfo(NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        return new NcHttpRequest(Method.POST, Apis.DAILY_DASH_POLICIES, body, token, listener);
    }

    public static NcHttpRequest getMyDashboards(NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        return new NcHttpRequest(Method.POST, Apis.DAILY_DASH_BOARDS, body, token, listener);
    }

    public static NcHttpRequest takeRewards(NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        return new NcHttpRequest(Method.POST, Apis.DAILY_DASH_REWARDS, body, token, listener);
    }

}
