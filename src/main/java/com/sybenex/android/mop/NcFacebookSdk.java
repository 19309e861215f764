package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.AbstractValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Facebook's set-up: the read permissions its login asks for, and Facebook as a way to log in to the platform
 * (the login picker and login by provider code reach it through its module callback).
 */
public class NcFacebookSdk {
    private static final String TAG = "NcFacebookSdk";

    private NcFacebookSdk() {
    }

    /**
     * public_profile is always asked for; email only when listed.
     */
    public static void initialize(String[] readPermissions, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcFacebookSdk_Initialize);
        Validate validate = new Validate(md);
        validate.setLog("readPermissions=%s", Arrays.toString(readPermissions));
        if (!validate.isValid()) {
            return;
        }
        FacebookBridge.get().setReadPermissions(readPermissions);
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, LOGIN_MODULE);
        ApiLogManager.get().end(md);
    }

    /**
     * Facebook as a way to log in to the platform, called (10001, activity, callback, entry, metadata) by the
     * login picker (entry 3, whose login ends through AuthManager) and the login by provider code (entry 1).
     */
    private static final InternalCallback LOGIN_MODULE = new InternalCallback() {
        @Override
        public Object callback(Object... params) {
            final Activity activity = (Activity) params[1];
            final NcCallback cb = (NcCallback) params[2];
            NcCallback c = cb;
            if ((Integer) params[3] == 3) {
                c = new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        AuthManager.get().completeShowLoginByNc(activity, cb, result);
                    }
                };
            }
            NcFacebookAuth.loginToPlatform(activity, c, (MetaData) params[4]);
            return null;
        }
    };

    /**
     * The callback that ends the API log of a Facebook call, or null when the call is not valid: then it has
     * been answered already.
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
     * What a Facebook screen's success answer becomes; it answers through done.
     */
    interface OnAnswer {
        void onSuccess(Object[] answer, NcCallback done);
    }

    /**
     * A success answer (true, values...) answered as data that holds the values under these keys.
     */
    static OnAnswer answerAs(final String... keys) {
        return new OnAnswer() {
            @Override
            public void onSuccess(Object[] answer, NcCallback done) {
                NcJSONObject data = new NcJSONObject();
                for (int i = 0; i < keys.length; i++) {
                    data.put(keys[i], JSONObject.wrap(answer[i + 1]));
                }
                done.onCompleted(NcResultBuilder.buildSuccess(data));
            }
        };
    }

    /**
     * Takes the answer of the Facebook screen that reports under id: (true, values...) goes to onAnswer,
     * (false, error code[, message]) is answered as that error. Either answer closes the screen (finishId), then
     * reaches c.
     */
    static void receive(InternalCallbackHelper.CallbackId id, final InternalCallbackHelper.CallbackId finishId,
                        final NcCallback c, final MetaData md, final OnAnswer onAnswer) {
        InternalCallbackHelper.get().registerCallback(id, new InternalCallback() {
            @Override
            public Object callback(Object... answer) {
                NcCallback done = new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        InternalCallbackHelper.get().executeCallback(finishId);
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
}
