// Stand-in for a Twitter session: the OAuth token and secret of the signed-in user (see TwitterCore).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final String token;
    private final String secret;
    private final String userId;

    TwitterSession(String token, String secret, String userId) {
        this.token = token;
        this.secret = secret;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getUserId() {
        return userId;
    }
}
