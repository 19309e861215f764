/*
 * Builds the guardian-consent requests: fetching policies, sending and verifying a guardian email,
 * agreeing, and confirming the age limit. Every request uses the one shared APP token with no
 * value, and the session id travels only inside the URL path. Optional inputs decide whether a
 * body is sent at all.
 */
package com.sybenex.android.mop.apigate.requests;

import android.text.TextUtils;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

public class GuardianRequest {

    /**
     * Created once and reused by every request this class builds.
     */
    private static final NcAccessToken ACCESS_TOKEN = new NcAccessToken(NcAccessToken.Type.APP, null);

    public static NcHttpRequest getPolicies(BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.GET, Apis.GUARDIAN_POLICIES, null, ACCESS_TOKEN, listener);
    }

    public static NcHttpRequest agree(String sessionId, String verifiedGuardianEmailToken, BaseHttpRequest.Listener listener) {
        String url = String.format(Apis.GUARDIAN_AGREE, sessionId);

        NcJSONObject body = null;
        // A null or empty token sends the POST with no body instead of an empty object.
        if (!TextUtils.isEmpty(verifiedGuardianEmailToken)) {
            body = new NcJSONObject();
            body.put("verified_guardian_email_token", verifiedGuardianEmailToken);
        }

        return new NcHttpRequest(Method.POST, url, body, ACCESS_TOKEN, listener);
    }

    public static NcHttpRequest sendEmail(String sessionId, String locale, String guardianEmail, BaseHttpRequest.Listener listener) {
        String url = String.format(Apis.GUARDIAN_SEND_EMAIL, sessionId);

        NcJSONObject body = new NcJSONObject();
        body.put("locale", locale);
        body.put("guardian_email", guardianEmail);

        return new NcHttpRequest(Method.POST, url, body, ACCESS_TOKEN, listener);
    }

    public static NcHttpRequest verifyEmail(String sessionId, String emailTokenId, String emailTokenSecret, BaseHttpRequest.Listener listener) {
        String url = String.format(Apis.GUARDIAN_VERIFY_EMAIL, sessionId);

        NcJSONObject body = null;
        // A body is sent only when both id and secret are non-empty; if either is missing, the
        // POST goes out without one.
        if (!TextUtils.isEmpty(emailTokenId) && !TextUtils.isEmpty(emailTokenSecret)) {
            body = new NcJSONObject();
            body.put("email_token_id", emailTokenId);
            body.put("email_token_secret", emailTokenSecret);
        }

        return new NcHttpRequest(Method.POST, url, body, ACCESS_TOKEN, listener);
    }

    public static NcHttpRequest meetAgeLimit(String sessionId, BaseHttpRequest.Listener listener) {
        String url = String.format(Apis.GUARDIAN_MEET_AGE_LIMIT, sessionId);
        return new NcHttpRequest(Method.POST, url, null, ACCESS_TOKEN, listener);
    }

}
