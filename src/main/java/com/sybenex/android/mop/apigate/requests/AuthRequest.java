/*
 * Builds NcHttpRequest objects for the session life cycle. This covers obtaining an authn token,
 * turning it into a session and finishing a login; refreshing, checking, updating and deleting
 * sessions; creating guest accounts; and moving game accounts by guest token or transfer code.
 * Each factory assembles a method, a path, an optional JSON body and an NcAccessToken with the
 * listener, and returns the request to its caller. All but createGuestAccount wrap a
 * caller-supplied string as a SESSION token, while createGuestAccount uses an APP token with no
 * value.
 */
package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcAuthProvider;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

public class AuthRequest {

    /**
     * The access token is sent as a SESSION-type token, while the body carries only app_id.
     */
    public static NcHttpRequest getAuthnToken(String appId, String accessToken, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject body = new NcJSONObject();
        body.put("app_id", appId);

        return new NcHttpRequest(Method.POST, Apis.AUTHN_TOKEN, body, token, listener);
    }

    /**
     * sessionToken and loginSessionToken differ only in their path; both go through login.
     */
    public static NcHttpRequest sessionToken(String authnToken, NcAuthProvider provider, boolean persistent, BaseHttpRequest.Listener listener) {
        return login(Apis.SESSION_TOKEN, authnToken, provider, persistent, listener);
    }

    public static NcHttpRequest loginSessionToken(String loginSessionToken, NcAuthProvider provider, boolean persistent, BaseHttpRequest.Listener listener) {
        return login(Apis.LOGIN_SESSION_TOKEN, loginSessionToken, provider, persistent, listener);
    }

    private static NcHttpRequest login(String url, String authnToken, NcAuthProvider provider, boolean persistent, BaseHttpRequest.Listener listener) {
        // A null provider becomes Np, which falls into the default branch and so sends no
        // auth_provider_code.
        if (provider == null) {
            provider = NcAuthProvider.Np;
        }

        NcJSONObject body = new NcJSONObject();
        // Only the seven listed providers add auth_provider_code; any other value, Np included,
        // leaves it out. Example: Google with persistent true gives a body of auth_provider_code,
        // authn_token and persistent 1.
        switch (provider) {
            case NpAccount:
            case Facebook:
            case Google:
            case Beanfun:
            case Guest:
            case Twitter:
            case Line:
                body.put("auth_provider_code", provider.getCode());
                break;
            default:
                break;
        }
        body.put("authn_token", authnToken);
        // The server receives persistent as the integer 1 or 0, not as a JSON boolean.
        body.put("persistent", persistent ? 1 : 0);

        // The same token string is sent twice: once in the body and once as the request's SESSION
        // token.
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, authnToken);
        return new NcHttpRequest(Method.POST, url, body, token, listener);
    }

    public static NcHttpRequest loginFinish(String authnToken, String loginSessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, authnToken);

        NcJSONObject body = new NcJSONObject();
        body.put("login_session_id", loginSessionId);

        return new NcHttpRequest(Method.POST, Apis.LOGIN_SESSIONS, body, token, listener);
    }

    public static NcHttpRequest logout(String sessionId, final BaseHttpRequest.Listener listener) {
        // The path keeps its %s here because UrlFormatWithSession carries the unformatted SESSIONS
        // string. refreshSession differs: it formats the session id in itself.
        NcHttpRequest.UrlFormatWithSession url = new NcHttpRequest.UrlFormatWithSession(Apis.SESSIONS);
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.DELETE, url, null, token, listener);
    }

    public static NcHttpRequest refreshSession(String sessionId, String sessionSecret, BaseHttpRequest.Listener listener) {
        // Puts the session id into the path directly and proves the session with session_secret in
        // the body.
        String url = String.format(Apis.SESSIONS, sessionId);
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        NcJSONObject body = new NcJSONObject();
        body.put("session_secret", sessionSecret);

        return new NcHttpRequest(Method.POST, url, body, token, listener);
    }

    /**
     * A new guest account, asked for by the app; the reply holds its guest_token, which logs in as provider
     * Guest.
     */
    public static NcHttpRequest createGuestAccount(BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(Method.POST, Apis.GUEST_ACCOUNTS, null, new NcAccessToken(NcAccessToken.Type.APP, null), listener);
    }

    public static NcHttpRequest verifySession(String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(Method.GET, new NcHttpRequest.UrlFormatWithSession(Apis.SESSIONS), null, token, listener);
    }

    public static NcHttpRequest updateSession(String sessionId, String gameAccountId, BaseHttpRequest.Listener listener) {
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);

        NcJSONObject body = new NcJSONObject();
        body.put("game_account_id", gameAccountId);

        return new NcHttpRequest(Method.PUT, new NcHttpRequest.UrlFormatWithSession(Apis.SESSIONS), body, token, listener);
    }

    /**
     * Ends every session of the signed-in user.
     */
    public static NcHttpRequest logoutAll(String sessionId, BaseHttpRequest.Listener listener) {
        return withSession(Method.DELETE, Apis.USER_SESSIONS, null, sessionId, listener);
    }

    public static NcHttpRequest getGameAccountIdMovableState(String sessionId, BaseHttpRequest.Listener listener) {
        return withSession(Method.GET, Apis.GAME_ACCOUNT_MOVABLE, null, sessionId, listener);
    }

    /**
     * Moves the game account of the guest account kept on this device (guestToken proves it) to the
     * signed-in user.
     */
    public static NcHttpRequest moveGameAccountId(String sessionId, String targetGameAccountId, String guestToken, BaseHttpRequest.Listener listener) {
        NcJSONObject body = new NcJSONObject();
        body.put("guest_token", guestToken);

        return withSession(Method.POST, String.format(Apis.GAME_ACCOUNT_MOVE, targetGameAccountId), body, sessionId, listener);
    }

    public static NcHttpRequest createTransferCode(String sessionId, BaseHttpRequest.Listener listener) {
        return withSession(Method.POST, Apis.TRANSFER_CODES, null, sessionId, listener);
    }

    public static NcHttpRequest getGameAccountInfoByTransferCode(String sessionId, String transferCode, BaseHttpRequest.Listener listener) {
        return withSession(Method.GET, String.format(Apis.TRANSFER_CODE, transferCode), null, sessionId, listener);
    }

    public static NcHttpRequest moveGameAccountIdByTransferCode(String sessionId, String transferCode, BaseHttpRequest.Listener listener) {
        return withSession(Method.POST, String.format(Apis.TRANSFER_CODE_MOVE, transferCode), null, sessionId, listener);
    }

    /**
     * Shared by the later methods. method is one of the int constants of BaseHttpRequest.Method,
     * sessionId becomes the SESSION token, and body may be null, as most callers pass.
     */
    private static NcHttpRequest withSession(int method, String url, NcJSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(method, url, body, new NcAccessToken(NcAccessToken.Type.SESSION, sessionId), listener);
    }

}
