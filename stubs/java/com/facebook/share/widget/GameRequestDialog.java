// Stand-in for the Facebook SDK's game request dialog (the social sign-in service cannot be reached here):
// Facebook's screen is a dialog that shows the request to the test account's friends the filter picks;
// Send sends it to them all, Cancel or Back cancels; offline it fails.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.TestAccount;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Activity activity;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        final FacebookCallback<Result> cb = callback;
        if (!TestAccount.isOnline()) {
            TestAccount.later(() -> cb.onError(new FacebookException("net::ERR_INTERNET_DISCONNECTED")));
            return;
        }
        GameRequestContent.Filters filters = content.getFilters();
        final List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String[] f : TestAccount.friends(filters == null ? null : filters == GameRequestContent.Filters.APP_USERS)) {
            ids.add(f[0]);
            names.add(f[1]);
        }
        TestAccount.ask(activity, content.getTitle(), content.getMessage() + "\nTo: " + names, "Send",
                () -> cb.onSuccess(new Result(TestAccount.newRequestId(), ids)), cb::onCancel);
    }
}
