// Stand-in for the Facebook SDK's login (the social sign-in service cannot be reached here): Facebook's login
// screen is a dialog that asks the user to log in as the test account with the permissions asked for.
// Continue gives the account's new token as the current one; Cancel or Back cancels; offline the login fails.
package com.facebook.login;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.TestAccount;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        // The Facebook app is not on this device: every behaviour logs in on Facebook's web screen.
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> cb = callback;
        if (!TestAccount.isOnline()) {
            TestAccount.later(() -> cb.onError(new FacebookException("net::ERR_INTERNET_DISCONNECTED")));
            return;
        }
        TestAccount.ask(activity, "Log in with Facebook",
                "Continue as the test user " + TestAccount.USER_ID + "?\nThe app asks for: " + TextUtils.join(", ", permissions)
                        + "\nPosts visible to: " + defaultAudience.name().toLowerCase(), "Continue",
                () -> {
                    AccessToken token = TestAccount.logIn();
                    AccessToken.setCurrentAccessToken(token);
                    cb.onSuccess(new LoginResult(token));
                }, cb::onCancel);
    }
}
