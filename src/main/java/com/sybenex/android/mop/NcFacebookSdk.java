package com.sybenex.android.mop;

import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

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
        FacebookBridge.get().setReadPermissions(readPermissions);
        ProviderLogin.initialize(md, InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, (activity, c, m) ->
                NcFacebookAuth.login(activity, false, c, m, ProviderLogin.toPlatform(activity, NcAuthProvider.Facebook, m)));
    }
}
