package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Google sign-in and the Play Games sign-in: their own logins and tokens, and the platform login through them.
 */
public class NcGoogleAuth {
    private static final String TAG = "NcGoogleAuth";

    /**
     * A Google or Play Games login answered as {authn_token, user_id}.
     */
    private static final ProviderLogin.OnAnswer ANSWER_LOGIN = ProviderLogin.answerAs("authn_token", "user_id");

    private NcGoogleAuth() {
    }

    public static void loginGoogle(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginGoogle", NcDomain.NcGoogleAuth_LoginGoogle);
        start(activity, false, cb, md, ANSWER_LOGIN);
    }

    public static void loginGooglePlayGame(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginGooglePlayGame", NcDomain.NcGoogleAuth_LoginGooglePlayGame);
        start(activity, true, cb, md, ANSWER_LOGIN);
    }

    /**
     * Google's sign-in, then the platform login with its token: the platform session.
     */
    public static void loginViaGoogle(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaGoogle", NcDomain.NcGoogleAuth_LoginViaGoogle);
        start(activity, false, cb, md, ProviderLogin.toPlatform(activity, NcAuthProvider.Google, md));
    }

    /**
     * The Play Games sign-in, then the platform login (as Google) with its token: the platform session.
     */
    public static void loginViaGooglePlayGame(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaGooglePlayGame", NcDomain.NcGoogleAuth_LoginViaGooglePlayGame);
        start(activity, true, cb, md, ProviderLogin.toPlatform(activity, NcAuthProvider.Google, md));
    }

    /**
     * {authn_token}: the Google token that the platform login takes; the current one, or a new login's.
     */
    public static void getGoogleAuthnToken(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGoogleAuthnToken", NcDomain.NcGoogleAuth_GetGoogleAuthnToken);
        authnToken(activity, false, cb, md);
    }

    public static void getGooglePlayGameAuthnToken(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameAuthnToken", NcDomain.NcGoogleAuth_GetGooglePlayGameAuthnToken);
        authnToken(activity, true, cb, md);
    }

    public static void logoutGoogle(Activity activity, NcCallback cb, MetaData metaData) {
        logout(false, cb, MetaData.get(metaData).setApiInfo(TAG, "logoutGoogle", NcDomain.NcGoogleAuth_LogoutGoogle));
    }

    public static void logoutGooglePlayGame(Activity activity, NcCallback cb, MetaData metaData) {
        logout(true, cb, MetaData.get(metaData).setApiInfo(TAG, "logoutGooglePlayGame", NcDomain.NcGoogleAuth_LogoutGooglePlayGame));
    }

    private static void logout(boolean games, NcCallback cb, MetaData md) {
        NcCallback c = NcGoogleSdk.begin(cb, md);
        if (c == null) {
            return;
        }
        if (games) {
            GoogleBridge.get().logoutGames();
        } else {
            GoogleBridge.get().logout();
        }
        c.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * {is_logged_in}: whether someone is signed in to Play Games.
     */
    public static void getGooglePlayGameLoginState(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGooglePlayGameLoginState", NcDomain.NcGoogleAuth_GetGooglePlayGameLoginState);
        NcCallback c = NcGoogleSdk.begin(cb, md);
        if (c != null) {
            NcJSONObject data = new NcJSONObject();
            data.put("is_logged_in", GoogleBridge.get().getAccount(true) != null);
            c.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    private static void authnToken(final Activity activity, final boolean games, NcCallback cb, MetaData md) {
        NcCallback c = NcGoogleSdk.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            final ProviderLogin.OnAnswer answer = ProviderLogin.answerAs("authn_token");
            ProviderLogin.answerSignedIn(GoogleBridge.get().getAccount(games), c, answer,
                    (a, done, m) -> login(a, games, done, m, answer), activity, md);
        }
    }

    private static void start(Activity activity, boolean games, NcCallback cb, MetaData md, ProviderLogin.OnAnswer onLogin) {
        NcCallback c = NcGoogleSdk.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            login(activity, games, c, md, onLogin);
        }
    }

    /**
     * Google's (or with games the Play Games) sign-in screen; a sign-in hands (true, token, user id) to onLogin, a
     * cancelled one answers USER_CANCELED.
     */
    static void login(Activity activity, boolean games, NcCallback c, MetaData md, ProviderLogin.OnAnswer onLogin) {
        ProviderLogin.receive(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, null, c, md, onLogin);
        GoogleBridge.get().logIn(activity, games);
    }
}
