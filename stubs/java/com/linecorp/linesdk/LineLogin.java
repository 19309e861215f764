// Stand-in for the LINE SDK and LINE's login server (the social sign-in service cannot be reached here): one local
// test account, the access tokens it gave this app, and LINE's login screen that asks its user (Log in signs in as
// the test account, Cancel or Back cancels).
package com.linecorp.linesdk;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class LineLogin {
    public static final String USER_ID = "U00000000000000000000000000000001";

    /** The answer of the login screen: the access token and user id, or nulls when the user cancelled. */
    public interface Callback {
        void onLogin(String accessToken, String userId);
    }

    private static final Set<String> tokens = new HashSet<>();

    private LineLogin() {
    }

    public static void login(Activity activity, final Callback callback) {
        new AlertDialog.Builder(activity).setTitle("LINE Login").setMessage("Test Account\nThis app will get your profile.")
                .setPositiveButton("Log in", (d, w) -> callback.onLogin(newToken(), USER_ID))
                .setNegativeButton("Cancel", (d, w) -> callback.onLogin(null, null))
                .setOnCancelListener(d -> callback.onLogin(null, null))
                .show();
    }

    private static synchronized String newToken() {
        String token = "line-" + UUID.randomUUID();
        tokens.add(token);
        return token;
    }

    /** LINE's check of a token that a server is given: the user it was given for, null when it is not valid. */
    public static synchronized String userIdOf(String token) {
        return tokens.contains(token) ? USER_ID : null;
    }
}
