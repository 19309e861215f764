package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.internal.GuardianDialog;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in and sessions on the platform API. A login turns a token (an authn token, or the guest token of the
 * guest account kept on this device) into a login session, then into the signed-in session, which is kept
 * with its provider code in NcPreference. When the server holds a login for a guardian's consent, the
 * guardian dialog runs and the login finishes with the guardian's token.
 */
class AuthManager extends BaseManager {
    private static final String TAG = AuthManager.class.getSimpleName();

    private static final AuthManager mInstance = new AuthManager();

    private AuthManager() {
    }

    static AuthManager get() {
        return mInstance;
    }

    void showLogin(Activity activity, List<String> authProviderCodes, boolean cancelable, boolean assignGuest,
                   NcCallback cb, MetaData md) {
        reply(cb, NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, "No login picker"));
    }

    void completeShowLoginByNc(Activity activity, NcCallback loginCallback, NcResult result) {
        reply(loginCallback, result);
    }

    void loginViaPlaync(Activity activity, int type, NcCallback cb, int entry, MetaData md) {
        reply(cb, NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, "No web login"));
    }

    void loginPlaync(Activity activity, int type, NcCallback cb, int entry, MetaData md) {
        loginViaPlaync(activity, type, cb, entry, md);
    }

    void loginViaAuthProviderCode(Activity activity, String authProviderCode, NcCallback cb, MetaData md) {
        reply(cb, NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, "No login by provider code"));
    }

    void loginForTransferAccount(Activity activity, String targetAuthProviderCode, NcCallback cb, MetaData md) {
        loginViaAuthProviderCode(activity, targetAuthProviderCode, cb, md);
    }

    /**
     * An authn token for the signed-in user in the app targetAppId (data authn_token).
     */
    void authnToken(String targetAppId, NcCallback cb, MetaData md) {
        AuthRequest.getAuthnToken(targetAppId, NcPreference.getSession(), new Answer(cb, md)).execute(md);
    }

    void login(Activity activity, String authnToken, NcAuthProvider provider, NcCallback cb, MetaData md) {
        startLogin(activity, authnToken, provider, cb, md);
    }

    /**
     * A session straight from the token, without a login session (so without guardian consent).
     */
    void createSession(Activity activity, String authnToken, NcAuthProvider provider, NcCallback cb, MetaData md) {
        AuthRequest.sessionToken(authnToken, provider, true, new SignedIn(cb, md)).execute(md);
    }

    /**
     * Logs in with the guest account kept on this device, made first when there is none.
     */
    void loginViaGuest(final Activity activity, final NcCallback cb, final MetaData md) {
        String guestToken = NcPreference.getGuestToken();
        if (guestToken != null) {
            startLogin(activity, guestToken, NcAuthProvider.Guest, cb, md);
            return;
        }
        AuthRequest.createGuestAccount(new Answer(cb, md) {
            @Override
            public void onResponse(HttpResponse response) {
                String token = response.getData().optString("guest_token");
                NcPreference.setGuestToken(token);
                startLogin(activity, token, NcAuthProvider.Guest, cb, md);
            }
        }).execute(md);
    }

    /**
     * Forgets the guest account kept on this device; false when there was none.
     */
    boolean removeGuestToken() {
        boolean kept = NcPreference.getGuestToken() != null;
        NcPreference.setGuestToken(null);
        return kept;
    }

    private void startLogin(final Activity activity, final String token, NcAuthProvider provider, final NcCallback cb,
                            final MetaData md) {
        AuthRequest.loginSessionToken(token, provider, true, new Answer(cb, md) {
            @Override
            public void onResponse(HttpResponse response) {
                String loginSessionId = response.getData().optString("login_session_id");
                String guardianSession = response.getData().optString("guardian_session");
                if (TextUtils.isEmpty(guardianSession)) {
                    finishLogin(token, loginSessionId, cb, md);
                } else {
                    askGuardian(activity, guardianSession, response.getData().optString("guardian_age"), loginSessionId, cb, md);
                }
            }
        }).execute(md);
    }

    private void finishLogin(String token, String loginSessionId, NcCallback cb, MetaData md) {
        AuthRequest.loginFinish(token, loginSessionId, new SignedIn(cb, md)).execute(md);
    }

    /**
     * The guardian dialog answers once through SHOW_GUARDIAN: (true, guardian token) finishes the login;
     * (false, code, error or server error) answers the login's error.
     */
    private void askGuardian(Activity activity, String guardianSession, String age, final String loginSessionId,
                             final NcCallback cb, final MetaData md) {
        LogUtils.d(TAG, "askGuardian{guardianSession=%s, age=%s}", guardianSession, age);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, null);
                if (Boolean.TRUE.equals(params[0])) {
                    finishLogin((String) params[1], loginSessionId, cb, md);
                } else if (params[1] instanceof NcError.Error) {
                    reply(cb, NcResultBuilder.buildError(md.getApiDomain(), (NcError.Error) params[1]));
                } else if (params[1] instanceof JSONObject) {
                    JSONObject error = (JSONObject) params[1];
                    reply(cb, NcResultBuilder.buildError(md.getApiDomain(), error.optInt("error"), error.optString("message")));
                } else {
                    reply(cb, NcResultBuilder.buildError(md.getApiDomain(), (Integer) params[1], "Guardian consent failed"));
                }
                return null;
            }
        });
        GuardianDialog.build(activity, guardianSession, age, md).show();
    }

    void verifySession(NcCallback cb, MetaData md) {
        AuthRequest.verifySession(NcPreference.getSession(), new SignedIn(cb, md)).execute(md);
    }

    void updateSession(String gameAccountId, NcCallback cb, MetaData md) {
        AuthRequest.updateSession(NcPreference.getSession(), gameAccountId, new SignedIn(cb, md)).execute(md);
    }

    void refreshSession(NcCallback cb, MetaData md) {
        String secret = null;
        try {
            secret = new JSONObject(NcPreference.getSessionInfo()).optString("session_secret");
        } catch (JSONException | NullPointerException e) {
            LogUtils.w(TAG, "refreshSession : no session kept");
        }
        AuthRequest.refreshSession(NcPreference.getSession(), secret, new SignedIn(cb, md)).execute(md);
    }

    /**
     * The platform API has no OAuth token service; the listener hears so.
     */
    void oauthToken(BaseHttpRequest.Listener listener, MetaData md) {
        if (listener != null) {
            listener.onError(new HttpResponse(null, null, NcError.buildErrorJsonObject(NcError.Error.UNKNOWN, "No OAuth token service")));
        }
    }

    /**
     * Signs out here whatever the server answers.
     */
    void logout(NcCallback cb, MetaData md) {
        AuthRequest.logout(NcPreference.getSession(), new SignedOut(cb, md)).execute(md);
    }

    void logoutAll(Activity activity, NcCallback cb, MetaData md) {
        AuthRequest.logoutAll(NcPreference.getSession(), new SignedOut(cb, md)).execute(md);
    }

    /**
     * Moves the game account targetGameAccountId of this device's guest account to the signed-in user.
     */
    void moveGameAccountId(String targetGameAccountId, NcCallback cb, MetaData md) {
        AuthRequest.moveGameAccountId(NcPreference.getSession(), targetGameAccountId, NcPreference.getGuestToken(),
                new SignedIn(cb, md)).execute(md);
    }

    void getGameAccountIdMovableState(NcCallback cb, MetaData md) {
        AuthRequest.getGameAccountIdMovableState(NcPreference.getSession(), new Answer(cb, md)).execute(md);
    }

    void createTransferCode(NcCallback cb, MetaData md) {
        AuthRequest.createTransferCode(NcPreference.getSession(), new Answer(cb, md)).execute(md);
    }

    void getGameAccountInfoByTransferCode(String transferCode, NcCallback cb, MetaData md) {
        AuthRequest.getGameAccountInfoByTransferCode(NcPreference.getSession(), transferCode, new Answer(cb, md)).execute(md);
    }

    void moveGameAccountIdByTransferCode(String transferCode, NcCallback cb, MetaData md) {
        AuthRequest.moveGameAccountIdByTransferCode(NcPreference.getSession(), transferCode, new SignedIn(cb, md)).execute(md);
    }

    /**
     * The signed-in session (without its secret); null when no one is signed in.
     */
    JSONObject getCurrentSession() {
        String info = NcPreference.getSessionInfo();
        try {
            return info == null ? null : withoutSecret(new JSONObject(info));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject withoutSecret(JSONObject session) {
        session.remove("session_secret");
        return session;
    }

    private static void reply(NcCallback cb, NcResult result) {
        if (cb != null) {
            cb.onCompleted(result);
        }
    }

    /**
     * Answers the reply's data, or the server's error under the call's domain.
     */
    private static class Answer implements BaseHttpRequest.Listener {
        final NcCallback mCallback;
        final MetaData mMetaData;

        Answer(NcCallback cb, MetaData md) {
            mCallback = cb;
            mMetaData = md;
        }

        @Override
        public void onResponse(HttpResponse response) {
            reply(mCallback, NcResultBuilder.buildSuccess(response.getData()));
        }

        @Override
        public void onError(HttpResponse response) {
            reply(mCallback, NcResultBuilder.buildError(mMetaData.getApiDomain(), response));
        }
    }

    /**
     * Keeps the session of the reply as the signed-in one, and its provider code as the last one.
     */
    private static class SignedIn extends Answer {
        SignedIn(NcCallback cb, MetaData md) {
            super(cb, md);
        }

        @Override
        public void onResponse(HttpResponse response) {
            JSONObject session = response.getData();
            NcPreference.setSession(session.optString("session_id"));
            NcPreference.setSessionInfo(session.toString());
            NcPreference.setAuthProviderCode(session.optString("auth_provider_code"));
            reply(mCallback, NcResultBuilder.buildSuccess(withoutSecret(session)));
        }
    }

    private static class SignedOut extends Answer {
        SignedOut(NcCallback cb, MetaData md) {
            super(cb, md);
        }

        @Override
        public void onResponse(HttpResponse response) {
            signOut();
            super.onResponse(response);
        }

        @Override
        public void onError(HttpResponse response) {
            signOut();
            super.onError(response);
        }

        private static void signOut() {
            NcPreference.setSession(null);
            NcPreference.setSessionInfo(null);
        }
    }
}
