/*
 * Opens Facebook's share dialog for a link and turns its outcome into a platform result. The
 * arguments are checked first. The receivers for the share callbacks are then registered, and only
 * after that does the bridge show the dialog, so whatever the dialog reports finds a waiting
 * receiver.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;

/**
 * Sharing on Facebook.
 */
public class NcFacebookShare {
    private static final String TAG = "NcFacebookShare";

    private NcFacebookShare() {
    }

    /**
     * Facebook's share screen for the link, in the dialog mode given: {post_id} (none when Facebook gives none).
     */
    public static void showFacebookShareLink(Activity activity, String contentUrl, ShareDialog.Mode mode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showFacebookShareLink", NcDomain.NcFacebookShare_ShowFacebookShareLink);
        // The validators run in the order given: activity, contentUrl, mode. When one fails, begin
        // answers cb itself and hands back null.
        NcCallback c = ProviderLogin.begin(cb, md, new NotNullValidator("activity", activity),
                new NotEmptyValidator("contentUrl", contentUrl), new NotNullValidator("mode", mode));
        if (c == null) {
            return;
        }
        // This is registered before showShareLink so the dialog's answer has a receiver. answerAs
        // turns it into {post_id}.
        ProviderLogin.receive(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK_FINISH,
                c, md, ProviderLogin.answerAs("post_id"));
        FacebookBridge.get().showShareLink(activity, contentUrl, mode);
    }
}
