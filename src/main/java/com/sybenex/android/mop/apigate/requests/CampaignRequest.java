package com.sybenex.android.mop.apigate.requests;

import android.net.Uri;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * Campaigns by placement. A campaign is of type "web" (a page at its url) or "native" (data the game shows).
 */
public class CampaignRequest {

    public static NcHttpRequest getCampaign(String placement, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.GET, String.format(Apis.CAMPAIGN, Uri.encode(placement)), null, token, listener);
    }

    /**
     * body: "placements", a list of names. The reply's "campaigns" holds those that have a campaign.
     */
    public static NcHttpRequest getCampaigns(NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.POST, Apis.CAMPAIGNS_LIST, body, token, listener);
    }
}
