package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.AbstractValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;

/**
 * What the Facebook, Google, Twitter and LINE facades share: an SDK's set-up, which registers its login module (the
 * login picker and the login by provider code call it), a call's validation, and the answer of a provider's screen.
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
     * The callback that ends the API log of a call, or null when the call is not valid: then it has been answered
     * already.
     */
    static NcCallback begin(NcCallback cb, MetaData md, AbstractValidator... validators) {
        NcCallback c = ApiLogHelper.wrap(cb, md);
        Validate validate = new Validate(c, md);
        for (AbstractValidator validator : validators) {
            validate.addValidator(validator);
        }
        return validate.isValid() ? c : null;
    }

    /**
     * The callback that ends the API log of a call, or null when the call has been answered already: it is not
     * valid, or the SDK (named sdk, its login module registered under module) is not initialized.
     */
    static NcCallback begin(InternalCallbackHelper.CallbackId module, String sdk, NcCallback cb, MetaData md,
                            AbstractValidator... validators) {
        NcCallback c = begin(cb, md, validators);
        if (c != null && InternalCallbackHelper.get().getCallback(module) == null) {
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, sdk + " is not initialized"));
            return null;
        }
        return c;
    }

    /**
     * What a provider screen's success answer becomes; it answers through done.
     */
    interface OnAnswer {
        void onSuccess(Object[] answer, NcCallback done);
    }

    /**
     * A success answer (true, values...) answered as data that holds the values under these keys.
     */
    static OnAnswer answerAs(final String... keys) {
        return (answer, done) -> {
            NcJSONObject data = new NcJSONObject();
            for (int i = 0; i < keys.length; i++) {
                data.put(keys[i], JSONObject.wrap(answer[i + 1]));
            }
            done.onCompleted(NcResultBuilder.buildSuccess(data));
        };
    }

    /**
     * Takes the answer of the provider's screen that reports under id: (true, values...) goes to onAnswer,
     * (false, error code[, message]), a failed or cancelled one, is answered as that error. Either answer closes
     * the screen (finishId, when there is one), then reaches c.
     */
    static void receive(InternalCallbackHelper.CallbackId id, final InternalCallbackHelper.CallbackId finishId,
                        final NcCallback c, final MetaData md, final OnAnswer onAnswer) {
        InternalCallbackHelper.get().registerCallback(id, new InternalCallback() {
            @Override
            public Object callback(Object... answer) {
                NcCallback done = new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (finishId != null) {
                            InternalCallbackHelper.get().executeCallback(finishId);
                        }
                        c.onCompleted(result);
                    }
                };
                if ((Boolean) answer[0]) {
                    onAnswer.onSuccess(answer, done);
                } else {
                    done.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), (Integer) answer[1],
                            answer.length > 2 ? (String) answer[2] : null));
                }
                return null;
            }
        });
    }

    /**
     * A login answer (true, token, ...) taken on to the platform login with the token: the platform session.
     */
    static OnAnswer toPlatform(final Activity activity, final NcAuthProvider provider, final MetaData md) {
        return (answer, done) -> AuthManager.get().login(activity, (String) answer[1], provider, done, md);
    }

    /**
     * Answers at once when signedIn (a login answer) is there, else after a login through start.
     */
    static void answerSignedIn(Object[] signedIn, NcCallback c, OnAnswer onAnswer, Flow start,
                               Activity activity, MetaData md) {
        if (signedIn != null) {
            onAnswer.onSuccess(signedIn, c);
        } else {
            start.login(activity, c, md);
        }
    }
}
