// Stand-in for the Facebook SDK's audience of the app's posts (the social sign-in service cannot be reached here).
package com.facebook.login;

public enum DefaultAudience {
    FRIENDS
}
