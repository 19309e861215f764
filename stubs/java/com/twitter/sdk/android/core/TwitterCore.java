// Stand-in for Twitter's SDK and servers (the social sign-in service cannot be reached here): one local test account,
// the OAuth tokens it gave this app, the active session, and Twitter's authorize screen that asks its user (Allow
// signs in as the test account, Cancel or Back cancels).
package com.twitter.sdk.android.core;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class TwitterCore {
    public static final String USER_ID = "1200000000000000001";

    /** The answer of the authorize screen: the new session, or null when the user cancelled. */
    public interface Callback {
        void onAuthorize(TwitterSession session);
    }

    private static final Set<String> tokens = new HashSet<>();
    private static TwitterSession activeSession;

    private TwitterCore() {
    }

    public static void authorize(Activity activity, final Callback callback) {
        new AlertDialog.Builder(activity).setTitle("Authorize app?").setMessage("@test_account\nThis app will be able to read your profile.")
                .setPositiveButton("Allow", (d, w) -> callback.onAuthorize(newSession()))
                .setNegativeButton("Cancel", (d, w) -> callback.onAuthorize(null))
                .setOnCancelListener(d -> callback.onAuthorize(null))
                .show();
    }

    private static synchronized TwitterSession newSession() {
        String token = USER_ID + "-" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        activeSession = new TwitterSession(token, UUID.randomUUID().toString().replace("-", ""), USER_ID);
        return activeSession;
    }

    /** The session signed in; null when none is. */
    public static synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    /** Ends the active session: its token is no longer valid. */
    public static synchronized void logOut() {
        if (activeSession != null) {
            tokens.remove(activeSession.getToken());
        }
        activeSession = null;
    }

    /** Twitter's check of a token that a server is given: the user it was given for, null when it is not valid. */
    public static synchronized String userIdOf(String token) {
        return tokens.contains(token) ? USER_ID : null;
    }
}
