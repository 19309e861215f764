package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;

import org.json.JSONObject;

/**
 * <p>Backup authentication API 요청을 생성하는 유틸리티 클래스입니다.</p>
 * A backup authentication is a second way for the signed-in user to prove who they are: it is
 * registered once (start, then finish with the session the start answered) and then authenticated
 * the same way. Every request speaks for the user's session.
 */
public class BackupAuthRequest {

    /**
     * <p>앱에서 사용할 수 있는 backup authentication 종류를 조회합니다.</p>
     */
    public static NcHttpRequest getAuthTypes(String sessionToken, BaseHttpRequest.Listener listener) {
        return request(Method.GET, "/backupauth/v1.0/auth_types", null, sessionToken, listener);
    }

    /**
     * <p>사용자의 authType 등록 정보를 조회합니다.</p>
     */
    public static NcHttpRequest getAuthTypeInfo(String authType, String sessionToken, BaseHttpRequest.Listener listener) {
        return request(Method.GET, String.format("/backupauth/v1.0/me/auth_types/%s", authType), null, sessionToken, listener);
    }

    /**
     * <p>등록(registrations) 또는 인증(authentications)을 시작합니다. authParams 가 body 가 됩니다.</p>
     *
     * @param step "registrations" or "authentications"
     */
    public static NcHttpRequest start(String step, String authType, JSONObject authParams, String sessionToken, BaseHttpRequest.Listener listener) {
        return request(Method.POST, String.format("/backupauth/v1.0/me/%s/%s", step, authType), authParams, sessionToken, listener);
    }

    /**
     * <p>start 가 돌려준 session 으로 등록 또는 인증을 마칩니다.</p>
     *
     * @param step "registrations" or "authentications"
     */
    public static NcHttpRequest finish(String step, String authType, JSONObject authParams, String session, String sessionToken, BaseHttpRequest.Listener listener) {
        return request(Method.POST, String.format("/backupauth/v1.0/me/%s/%s/%s", step, authType, session), authParams, sessionToken, listener);
    }

    private static NcHttpRequest request(int method, String uri, JSONObject body, String sessionToken, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(method, uri, body, new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken), listener);
    }
}
