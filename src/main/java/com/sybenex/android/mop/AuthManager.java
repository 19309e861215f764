package com.sybenex.android.mop;

import android.app.Activity;
import android.app.DialogFragment;
import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.internal.GuardianDialog;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.WebViewFragment;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

    /** Where the web login page sends the web view once the user signed in, with authn_token. */
    static final String LOGIN_REDIRECT = "ncmop://login";
    /**
     * The social login modules by provider code: their callback and login action, as the login picker calls them
     * (this tree has no Beanfun module, so "gamania" never gets past NcAuth's check).
     */
    private static final Map<String, Object[]> MODULES = new HashMap<>();

    static {
        MODULES.put("google", new Object[] {InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, 20001});
        MODULES.put("facebook", new Object[] {InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, 10001});
        MODULES.put("twitter", new Object[] {InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH, 40001});
        MODULES.put("line", new Object[] {InternalCallbackHelper.CallbackId.MODULE_LINE_AUTH, 50001});
    }

    private static final AuthManager mInstance = new AuthManager();

    private AuthManager() {
    }

    static AuthManager get() {
        return mInstance;
    }

    /**
     * The login picker over activity: a login through it answers cb (CallbackHelper's Login); closing it
     * answers USER_CANCELED.
     */
    void showLogin(Activity activity, List<String> authProviderCodes, boolean cancelable, boolean handleable,
                   final NcCallback cb, final MetaData md) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, cb);
        final NcLoginDialogFragment dialog = NcLoginDialogFragment.newInstance(authProviderCodes, cancelable, handleable, md);
        dialog.setOnCloseListener(new NcLoginDialogFragment.OnCloseListener() {
            @Override
            public void onClose() {
                if (dialog.isCancelled()) {
                    CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Login);
                    reply(cb, NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.USER_CANCELED));
                }
            }
        });
        dialog.show(activity.getFragmentManager(), NcLoginDialogFragment.NC_DIALOG_FRAGMENT_KEY);
    }

    /**
     * A login of the picker ends: a success, or an error when the caller handles errors, closes the picker
     * and answers; other errors show the failure and leave the picker for another try.
     */
    void completeShowLoginByNc(Activity activity, NcCallback loginCallback, NcResult result) {
        if (result.hasError() && !NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandleable()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
            DialogUtils.showLoginFailView(activity, result.getError().optInt("error"));
            return;
        }
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.Login);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(NcLoginDialogFragment.NC_DIALOG_FRAGMENT_KEY);
        if (dialog != null) {
            dialog.dismiss();
        }
        reply(loginCallback, result);
    }

    void loginViaPlaync(final Activity activity, int type, final NcCallback cb, int entry, final MetaData md) {
        webLogin(activity, null, cb, md);
    }

    /**
     * The web login page (login_web_url, with parameters added to its query) in the SDK's web view; when the
     * user signs in, the page sends the web view to LOGIN_REDIRECT with an authn token, which logs in. Closing
     * the page answers USER_CANCELED.
     */
    void webLogin(final Activity activity, Map<String, String> parameters, final NcCallback cb, final MetaData md) {
        String page = NcEnvironment.get().getLoginWebUrl();
        if (TextUtils.isEmpty(page)) {
            reply(cb, NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "No login_web_url: call setAddress"));
            return;
        }
        page = Uri.parse(Utils.addParameterToUrl(page, parameters)).buildUpon().appendQueryParameter("app_id", NcMobileSdk.getAppIdInternal())
                .appendQueryParameter("redirect_uri", LOGIN_REDIRECT).build().toString();
        WebViewFragment.open(activity, page, null, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                String token = result.getData().optString("authn_token");
                if (TextUtils.isEmpty(token)) {
                    reply(cb, NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.USER_CANCELED));
                } else {
                    startLogin(activity, token, NcAuthProvider.Plaync, cb, md);
                }
            }
        });
    }

    void loginPlaync(Activity activity, int type, NcCallback cb, int entry, MetaData md) {
        loginViaPlaync(activity, type, cb, entry, md);
    }

    /**
     * plaync: the web login; guest: this device's guest account; a social provider: its module (registered,
     * as NcAuth checked).
     */
    void loginViaAuthProviderCode(Activity activity, String authProviderCode, NcCallback cb, MetaData md) {
        switch (authProviderCode) {
            case "plaync":
                loginViaPlaync(activity, 1, cb, 1, md);
                break;
            case "guest":
                loginViaGuest(activity, cb, md);
                break;
            default:
                Object[] module = MODULES.get(authProviderCode);
                InternalCallbackHelper.get().executeCallback((InternalCallbackHelper.CallbackId) module[0], module[1], activity, cb, 1, md);
                break;
        }
    }

    /**
     * A login with the account the game account is to move to (then moveGameAccountId or transferAccount).
     */
    void loginForTransferAccount(Activity activity, String targetAuthProviderCode, NcCallback cb, MetaData md) {
        loginViaAuthProviderCode(activity, targetAuthProviderCode, cb, md);
    }

    /**
     * An authn token for the signed-in user in the app targetAppId (data authn_token).
     */
    void authnToken(String targetAppId, NcCallback cb, MetaData md) {
        AuthRequest.getAuthnToken(targetAppId, NcPreference.getSession(), new ApiResultListener(cb, md)).execute(md);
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
        AuthRequest.createGuestAccount(new ApiResultListener(cb, md) {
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
        AuthRequest.loginSessionToken(token, provider, true, new ApiResultListener(cb, md) {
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
        AuthRequest.getGameAccountIdMovableState(NcPreference.getSession(), new ApiResultListener(cb, md)).execute(md);
    }

    void createTransferCode(NcCallback cb, MetaData md) {
        AuthRequest.createTransferCode(NcPreference.getSession(), new ApiResultListener(cb, md)).execute(md);
    }

    void getGameAccountInfoByTransferCode(String transferCode, NcCallback cb, MetaData md) {
        AuthRequest.getGameAccountInfoByTransferCode(NcPreference.getSession(), transferCode, new ApiResultListener(cb, md)).execute(md);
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
     * Keeps the session of the reply as the signed-in one, and its provider code as the last one.
     */
    private static class SignedIn extends ApiResultListener {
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

    private static class SignedOut extends ApiResultListener {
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
