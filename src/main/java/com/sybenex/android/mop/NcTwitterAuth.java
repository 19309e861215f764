package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.TwitterBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Twitter sign-in: Twitter's own login and OAuth token, and the platform login through it.
 */
public class NcTwitterAuth {
    private static final String TAG = "NcTwitterAuth";

    private NcTwitterAuth() {
    }

    /**
     * Twitter's login: {token, secret, user_id}.
     */
    public static void loginTwitter(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginTwitter", NcDomain.NcTwitterAuth_LoginTwitter);
        NcCallback c = NcTwitterSdk.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            login(activity, c, md, ProviderLogin.answerAs("token", "secret", "user_id"));
        }
    }

    /**
     * Twitter's login, then the platform login with its token: the platform session.
     */
    public static void loginViaTwitter(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaTwitter", NcDomain.NcTwitterAuth_LoginViaTwitter);
        NcCallback c = NcTwitterSdk.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            login(activity, c, md, ProviderLogin.toPlatform(activity, NcAuthProvider.Twitter, md));
        }
    }

    /**
     * {token, secret}: the OAuth token of the active session, or of a new login when there is none.
     */
    public static void getTwitterAuthToken(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getTwitterAuthToken", NcDomain.NcTwitterAuth_GetTwitterAuthToken);
        answerSession(activity, cb, md, ProviderLogin.answerAs("token", "secret"));
    }

    /**
     * {authn_token}: the Twitter token that the platform login takes; the active one, or a new login's.
     */
    public static void getTwitterAuthnToken(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getTwitterAuthnToken", NcDomain.NcTwitterAuth_GetTwitterAuthnToken);
        answerSession(activity, cb, md, ProviderLogin.answerAs("authn_token"));
    }

    public static void logoutTwitter(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logoutTwitter", NcDomain.NcTwitterAuth_LogoutTwitter);
        NcCallback c = NcTwitterSdk.begin(cb, md);
        if (c != null) {
            TwitterBridge.get().logout();
            c.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * {is_logged_in}: whether there is an active Twitter session.
     */
    public static void getTwitterLoginState(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getTwitterLoginState", NcDomain.NcTwitterAuth_GetTwitterLoginState);
        NcCallback c = NcTwitterSdk.begin(cb, md);
        if (c != null) {
            NcJSONObject data = new NcJSONObject();
            data.put("is_logged_in", TwitterBridge.get().getSession() != null);
            c.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    private static void answerSession(Activity activity, NcCallback cb, MetaData md, final ProviderLogin.OnAnswer answer) {
        NcCallback c = NcTwitterSdk.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            ProviderLogin.answerSignedIn(TwitterBridge.get().getSession(), c, answer,
                    (a, done, m) -> login(a, done, m, answer), activity, md);
        }
    }

    /**
     * Twitter's authorize screen; a login hands (true, token, secret, user id) to onLogin, a cancelled one answers
     * USER_CANCELED.
     */
    static void login(Activity activity, NcCallback c, MetaData md, ProviderLogin.OnAnswer onLogin) {
        ProviderLogin.receive(InternalCallbackHelper.CallbackId.TWITTER_LOGIN, null, c, md, onLogin);
        TwitterBridge.get().logIn(activity);
    }
}
