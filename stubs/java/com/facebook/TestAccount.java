// Stand-in for Facebook's servers and screens (the social sign-in service cannot be reached here): one local
// test account with its friends, the tokens it has given this app, and the screens that ask its user.
// Nothing works while the device is offline.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class TestAccount {
    public static final String USER_ID = "100000000000001";
    /** The account's friends: id, name, and whether they use this app. */
    private static final String[][] FRIENDS = {
            {"100000000000002", "Ann Test", "true"}, {"100000000000003", "Ben Test", "true"},
            {"100000000000004", "Cat Test", "false"}, {"100000000000005", "Dan Test", "true"}};
    private static final long TOKEN_LIFE_MS = 60L * 24 * 3600 * 1000;

    private static final Set<String> tokens = new HashSet<>();
    private static int posts;
    private static int requests;

    private TestAccount() {
    }

    /** Logs the account in to this app: a new token, valid at the server until the app is revoked. */
    public static synchronized AccessToken logIn() {
        String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return new AccessToken(token, USER_ID, new Date(System.currentTimeMillis() + TOKEN_LIFE_MS));
    }

    static boolean isValid(AccessToken token) {
        return token != null && !token.isExpired() && userIdOf(token.getToken()) != null;
    }

    /** Facebook's check of a token that a server is given: the user it was given for, null when it is not valid. */
    public static synchronized String userIdOf(String token) {
        return tokens.contains(token) ? USER_ID : null;
    }

    /** The user takes all permissions back from this app: none of its tokens is valid any more. */
    static synchronized void revokeApp() {
        tokens.clear();
    }

    /** The friends as {id, name}: those that use this app (usesApp true), those that don't (false), or all (null). */
    public static List<String[]> friends(Boolean usesApp) {
        List<String[]> list = new ArrayList<>();
        for (String[] f : FRIENDS) {
            if (usesApp == null || usesApp == Boolean.parseBoolean(f[2])) {
                list.add(new String[] {f[0], f[1]});
            }
        }
        return list;
    }

    public static synchronized String newPostId() {
        return USER_ID + "_" + (++posts);
    }

    public static synchronized String newRequestId() {
        return String.valueOf(500000000000000L + (++requests));
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) FacebookSdk.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Runs on the main thread later, as the SDK's answers come. */
    public static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A screen of Facebook's asking the user: confirm runs yes; Cancel or Back runs no. */
    public static void ask(Activity activity, String title, String message, String confirm, final Runnable yes, final Runnable no) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(confirm, (d, w) -> yes.run())
                .setNegativeButton("Cancel", (d, w) -> no.run())
                .setOnCancelListener(d -> no.run())
                .show();
    }
}
