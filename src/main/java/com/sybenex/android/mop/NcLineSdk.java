package com.sybenex.android.mop;

import com.sybenex.android.mop.external.LineBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

/**
 * LINE's set-up: LINE as a way to log in to the platform, reached only through the login picker and login by
 * provider code (its module callback).
 */
public class NcLineSdk {
    private static final String TAG = "NcLineSdk";

    private NcLineSdk() {
    }

    public static void initialize(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcLineSdk_Initialize);
        ProviderLogin.initialize(md, InternalCallbackHelper.CallbackId.MODULE_LINE_AUTH, (activity, c, m) -> {
            ProviderLogin.receive(InternalCallbackHelper.CallbackId.LINE_LOGIN, null, c, m, ProviderLogin.toPlatform(activity, NcAuthProvider.Line, m));
            LineBridge.get().logIn(activity);
        });
    }
}
