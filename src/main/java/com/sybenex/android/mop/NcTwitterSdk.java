package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.AbstractValidator;

/**
 * Twitter's set-up: Twitter as a way to log in to the platform (the login picker and login by provider code reach
 * it through its module callback).
 */
public class NcTwitterSdk {
    private static final String TAG = "NcTwitterSdk";

    private NcTwitterSdk() {
    }

    public static void initialize(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcTwitterSdk_Initialize);
        ProviderLogin.initialize(md, InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH, (activity, c, m) ->
                NcTwitterAuth.login(activity, c, m, ProviderLogin.toPlatform(activity, NcAuthProvider.Twitter, m)));
    }

    /**
     * The callback of a Twitter call, or null when it has been answered already (not valid, or Twitter not set up).
     */
    static NcCallback begin(NcCallback cb, MetaData md, AbstractValidator... validators) {
        return ProviderLogin.begin(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH, TAG, cb, md, validators);
    }
}
