// Stand-in for the Facebook SDK's share dialog (the social sign-in service cannot be reached here): Facebook's
// share screen is a dialog where the user posts the link as the test account (Post) or cancels (Cancel, Back).
// It can show a link only while the device is online; NATIVE needs the Facebook app, which this device lacks.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.TestAccount;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC,
        NATIVE,
        WEB,
        FEED
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType) && TestAccount.isOnline();
    }

    public void show(ShareContent content, Mode mode) {
        final FacebookCallback<Sharer.Result> cb = callback;
        if (mode == Mode.NATIVE && !facebookAppInstalled()) {
            TestAccount.later(() -> cb.onError(new FacebookException("Unable to show the content: the Facebook app is not installed")));
            return;
        }
        TestAccount.ask(activity, "Share on Facebook", content.getContentUrl() + "\n(" + mode.name().toLowerCase() + " dialog)", "Post",
                () -> cb.onSuccess(new Sharer.Result(TestAccount.newPostId())), cb::onCancel);
    }

    private boolean facebookAppInstalled() {
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
