/*
 * Builds assorted requests: reports, restricted-report lookups, geolocation, device factors and
 * the good-review prompt. Most pair the session id with a SESSION token, but getGeolocations
 * switches its token type and timeout on its flag.
 */
package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONObject;

public class ExtraRequest {

    public static NcHttpRequest report(NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.POST, Apis.REPORT, body, token, listener);
    }

    public static NcHttpRequest getReportRestricted(NcJSONObject params, String sessionId, BaseHttpRequest.Listener listener) {
        // The params are added to the URL through Utils.addParameterToUrl, and the request has no
        // body.
        String url = Utils.addParameterToUrl(Apis.GET_REPORT_RESTRICTED, params);

        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.GET, url, null, token, listener);
    }

    public static NcHttpRequest getGeolocations(boolean isLogsUpload, String sessionId, BaseHttpRequest.Listener listener) {
        // Always appends country and city with empty values.
        String url = new StringBuffer(Apis.GEOLOCATIONS).append("?country=&city=").toString();

        NcHttpRequest httpRequest = null;

        // When isLogsUpload is true, the session id becomes a SESSION token on the default
        // constructor. Otherwise the same id travels as an APP token, and the request takes
        // NcEnvironment's map-log timeout.
        if (isLogsUpload) {
            NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
            httpRequest = new NcHttpRequest(Method.GET, url, null, token, listener);

        } else {
            NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, sessionId);

            httpRequest = new NcHttpRequest(Method.GET, url, null, token, 34, null, NcEnvironment.get().getApiGateMapLogTimeout(), listener);
        }

        return httpRequest;
    }

    /**
     * Unlike the other factories here, it accepts a plain JSONObject body rather than an
     * NcJSONObject.
     */
    public static NcHttpRequest sendDeviceFactor(JSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        return new NcHttpRequest(Method.POST, Apis.DEVICE_ID_SEND_FACTOR, body, token, 33, listener);
    }

    /**
     * The app's good-review prompt: its title, message and store link.
     */
    public static NcHttpRequest getGoodReviews(String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.GET, Apis.GOOD_REVIEWS, null, token, listener);
    }
}
