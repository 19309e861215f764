package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.UserRequest;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Facebook sign-in: Facebook's own login and token, and the platform login through it.
 */
public class NcFacebookAuth {
    private static final String TAG = "NcFacebookAuth";

    /**
     * A Facebook login answered as {access_token, user_id}.
     */
    private static final ProviderLogin.OnAnswer ANSWER_LOGIN = ProviderLogin.answerAs("access_token", "user_id");

    private NcFacebookAuth() {
    }

    /**
     * Answers {access_token}: the current one, or, when there is none, the one of a new login.
     */
    public static void getFacebookAccessToken(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getFacebookAccessToken", NcDomain.NcFacebookAuth_GetFacebookAccessToken);
        answerToken(activity, "access_token", cb, md);
    }

    /**
     * Answers {authn_token}: the Facebook token that the platform login takes (NcAuth.login with "facebook").
     */
    public static void getFacebookAuthnToken(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getFacebookAuthnToken", NcDomain.NcFacebookAuth_GetFacebookAuthnToken);
        answerToken(activity, "authn_token", cb, md);
    }

    private static void answerToken(Activity activity, String key, NcCallback cb, MetaData md) {
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            final ProviderLogin.OnAnswer answer = ProviderLogin.answerAs(key);
            String token = FacebookBridge.get().getAccessToken();
            ProviderLogin.answerSignedIn(token == null ? null : new Object[] {true, token}, c, answer,
                    (a, done, m) -> login(a, false, done, m, answer), activity, md);
        }
    }

    /**
     * Adds the permissions to those the publish login asks for, then logs in with them: {access_token, user_id}.
     */
    public static void addFacebookPublishPermissions(Activity activity, String[] publishPermissions, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "addFacebookPublishPermissions", NcDomain.NcFacebookAuth_AddFacebookPublishPermissions);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity),
                new NotNullValidator("publishPermissions", publishPermissions));
        if (c != null) {
            FacebookBridge.get().addPublishPermissions(publishPermissions);
            login(activity, true, c, md, ANSWER_LOGIN);
        }
    }

    /**
     * Facebook's login with the read permissions: {access_token, user_id}.
     */
    public static void loginFacebook(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginFacebook", NcDomain.NcFacebookAuth_LoginFacebook);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            login(activity, false, c, md, ANSWER_LOGIN);
        }
    }

    /**
     * Facebook's login, then the platform login with its token: the platform session.
     */
    public static void loginViaFacebook(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaFacebook", NcDomain.NcFacebookAuth_LoginViaFacebook);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            login(activity, false, c, md, ProviderLogin.toPlatform(activity, NcAuthProvider.Facebook, md));
        }
    }

    /**
     * Facebook's login, then the link of its account to the signed-in platform user: the user's linked provider.
     */
    public static void linkFacebook(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "linkFacebook", NcDomain.NcFacebookAuth_LinkFacebook);
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            login(activity, false, c, md, new ProviderLogin.OnAnswer() {
                @Override
                public void onSuccess(Object[] answer, NcCallback done) {
                    UserRequest.linkAuthProvider(NcAuthProvider.Facebook.getCode(), (String) answer[1], NcPreference.getSession(), new ApiResultListener(done, md)).execute(md);
                }
            });
        }
    }

    /**
     * Drops the current Facebook token and Facebook's web login.
     */
    public static void logoutFacebook(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logoutFacebook", NcDomain.NcFacebookAuth_LogoutFacebook);
        NcCallback c = ProviderLogin.begin(cb, md);
        if (c != null) {
            FacebookBridge.get().logout();
            c.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * {is_logged_in}: whether there is a Facebook token that has not expired.
     */
    public static void getFacebookLoginState(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getFacebookLoginState", NcDomain.NcFacebookAuth_GetFacebookLoginState);
        NcCallback c = ProviderLogin.begin(cb, md);
        if (c != null) {
            NcJSONObject data = new NcJSONObject();
            data.put("is_logged_in", FacebookBridge.get().getAccessToken() != null);
            c.onCompleted(NcResultBuilder.buildSuccess(data));
        }
    }

    /**
     * Takes back from this app every permission the user gave it on Facebook.
     */
    public static void revokeFacebookAllPermissions(NcCallback cb) {
        MetaData md = MetaData.get().setApiInfo(TAG, "revokeFacebookAllPermissions", NcDomain.NcFacebookAuth_RevokeFacebookAllPermissions);
        NcCallback c = ProviderLogin.begin(cb, md);
        if (c != null) {
            FacebookBridge.get().revokeFacebookAllPermissions(c, md);
        }
    }

    /**
     * Facebook's login screen (hosted by NcActivity); a login hands (true, token, user id) to onLogin, a cancelled
     * or failed one is answered as its error.
     */
    static void login(Activity activity, boolean publish, NcCallback c, MetaData md, ProviderLogin.OnAnswer onLogin) {
        ProviderLogin.receive(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH,
                c, md, onLogin);
        if (publish) {
            FacebookBridge.get().logInWithPublishPermissions(activity);
        } else {
            FacebookBridge.get().logInWithReadPermissions(activity);
        }
    }
}
