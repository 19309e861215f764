package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * The platform's web login page (login_web_url of NcMobileSdk.setAddress) in the SDK's web view.
 */
public class NcSimpleAuth {
    private static final String TAG = "NcSimpleAuth";

    private NcSimpleAuth() {
    }

    /**
     * Shows the login page with parameters added to its query; once the page sends the user back signed in,
     * logs in with the authn token it carries and answers the session. Closing the page first answers
     * USER_CANCELED.
     */
    public static void showLogin(Activity activity, Map<String, String> parameters, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showLogin", NcDomain.NcSimpleAuth_ShowLogin);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.setLog("parameters=%s", parameters);
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().webLogin(activity, parameters, c, md);
    }
}
