package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.AbstractValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * What the Google, Twitter and LINE facades share: an SDK's set-up, which registers its login module (the login
 * picker and the login by provider code call it), calls that need it set up, and the answer of a provider's login
 * screen.
 */
final class ProviderLogin {

    private ProviderLogin() {
    }

    /**
     * A login through the provider that answers c (a platform login: with the session).
     */
    interface Flow {
        void login(Activity activity, NcCallback c, MetaData md);
    }

    /**
     * Registers the provider's login module under module. It is called (action, activity, callback, entry,
     * metadata): by the login picker with entry 3, whose login ends through AuthManager.completeShowLoginByNc, and
     * by the login by provider code with entry 1.
     */
    static void initialize(MetaData md, InternalCallbackHelper.CallbackId module, final Flow flow) {
        if (!new Validate(md).isValid()) {
            return;
        }
        InternalCallbackHelper.get().registerCallback(module, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                final Activity activity = (Activity) params[1];
                final NcCallback cb = (NcCallback) params[2];
                flow.login(activity, (Integer) params[3] != 3 ? cb : new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        AuthManager.get().completeShowLoginByNc(activity, cb, result);
                    }
                }, (MetaData) params[4]);
                return null;
            }
        });
        ApiLogManager.get().end(md);
    }

    /**
     * The callback that ends the API log of a call, or null when the call has been answered already: it is not
     * valid, or the SDK (named sdk, its login module registered under module) is not initialized.
     */
    static NcCallback begin(InternalCallbackHelper.CallbackId module, String sdk, NcCallback cb, MetaData md,
                            AbstractValidator... validators) {
        NcCallback c = NcFacebookSdk.begin(cb, md, validators);
        if (c != null && InternalCallbackHelper.get().getCallback(module) == null) {
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, sdk + " is not initialized"));
            return null;
        }
        return c;
    }

    /**
     * Takes the answer of the provider's login screen that reports under id: (true, values...) goes to onLogin,
     * (false, USER_CANCELED code), a cancelled login, answers c with USER_CANCELED.
     */
    static void receive(InternalCallbackHelper.CallbackId id, final NcCallback c, final MetaData md,
                        final NcFacebookSdk.OnAnswer onLogin) {
        InternalCallbackHelper.get().registerCallback(id, new InternalCallback() {
            @Override
            public Object callback(Object... answer) {
                if ((Boolean) answer[0]) {
                    onLogin.onSuccess(answer, c);
                } else {
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.USER_CANCELED));
                }
                return null;
            }
        });
    }

    /**
     * A login answer (true, token, ...) taken on to the platform login with the token: the platform session.
     */
    static NcFacebookSdk.OnAnswer toPlatform(final Activity activity, final NcAuthProvider provider, final MetaData md) {
        return (answer, done) -> AuthManager.get().login(activity, (String) answer[1], provider, done, md);
    }

    /**
     * Answers at once when signedIn (a login answer) is there, else after a login through start.
     */
    static void answerSignedIn(Object[] signedIn, NcCallback c, NcFacebookSdk.OnAnswer onAnswer, Flow start,
                               Activity activity, MetaData md) {
        if (signedIn != null) {
            onAnswer.onSuccess(signedIn, c);
        } else {
            start.login(activity, c, md);
        }
    }
}
