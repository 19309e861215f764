package com.sybenex.android.mop;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.AbstractValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Google's set-up: the scopes its sign-in asks for, and Google as a way to log in to the platform (the login picker
 * and login by provider code reach it through its module callback).
 */
public class NcGoogleSdk {
    private static final String TAG = "NcGoogleSdk";

    private NcGoogleSdk() {
    }

    /**
     * readPermissions: the scopes of Google's sign-in (null: the profile).
     */
    public static void initialize(String[] readPermissions, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcGoogleSdk_Initialize);
        GoogleBridge.get().setScopes(readPermissions);
        ProviderLogin.initialize(md, InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, (activity, c, m) ->
                NcGoogleAuth.login(activity, false, c, m, ProviderLogin.toPlatform(activity, NcAuthProvider.Google, m)));
    }

    /**
     * The callback of a Google call, or null when it has been answered already (not valid, or Google not set up).
     */
    static NcCallback begin(NcCallback cb, MetaData md, AbstractValidator... validators) {
        return ProviderLogin.begin(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, TAG, cb, md, validators);
    }

    /**
     * The callback of a Play Games call, or null when it has been answered already: as begin, or nobody is signed
     * in to Play Games.
     */
    static NcCallback beginGames(NcCallback cb, MetaData md, AbstractValidator... validators) {
        NcCallback c = begin(cb, md, validators);
        if (c != null && GoogleBridge.get().getAccount(true) == null) {
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, "Not logged in to Play Games."));
            return null;
        }
        return c;
    }
}
