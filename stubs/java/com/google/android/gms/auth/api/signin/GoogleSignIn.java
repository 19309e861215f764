// Stand-in for Google Sign-In and the Play Games sign-in (Google's sign-in service cannot be reached here): one local
// test account, the tokens it gave this app, and Google's account screen that asks its user (Continue signs in as
// the test account, Cancel or Back cancels).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
    public static final String USER_ID = "110000000000000000001";

    /** The answer of the account screen: the account signed in, or null when the user cancelled. */
    public interface Callback {
        void onSignIn(GoogleSignInAccount account);
    }

    private static final Set<String> tokens = new HashSet<>();
    private static GoogleSignInAccount account;
    private static GoogleSignInAccount player;

    private GoogleSignIn() {
    }

    /** The account screen; games signs in to Play Games, else to Google with the scopes asked for. */
    public static void signIn(Activity activity, final boolean games, String[] scopes, final Callback callback) {
        String asks = games ? "Play Games: your profile and game activity" : "Google: " + (scopes == null || scopes.length == 0 ? "profile" : TextUtils.join(", ", scopes));
        new AlertDialog.Builder(activity).setTitle("Choose an account").setMessage("Test Account (test@example.com)\n" + asks)
                .setPositiveButton("Continue", (d, w) -> callback.onSignIn(signedIn(games)))
                .setNegativeButton("Cancel", (d, w) -> callback.onSignIn(null))
                .setOnCancelListener(d -> callback.onSignIn(null))
                .show();
    }

    private static synchronized GoogleSignInAccount signedIn(boolean games) {
        String token = (games ? "games-" : "id-") + UUID.randomUUID();
        tokens.add(token);
        GoogleSignInAccount signedIn = new GoogleSignInAccount(USER_ID, token);
        if (games) {
            player = signedIn;
        } else {
            account = signedIn;
        }
        return signedIn;
    }

    /** The account signed in to Play Games (games) or to Google; null when none is. */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(boolean games) {
        return games ? player : account;
    }

    /** Signs out of Play Games (games) or of Google: that sign-in's token is no longer valid. */
    public static synchronized void signOut(boolean games) {
        GoogleSignInAccount out = games ? player : account;
        if (out != null) {
            tokens.remove(out.getIdToken());
        }
        if (games) {
            player = null;
        } else {
            account = null;
        }
    }

    /** Google's check of a token that a server is given: the user it was given for, null when it is not valid. */
    public static synchronized String userIdOf(String token) {
        return tokens.contains(token) ? USER_ID : null;
    }
}
