// Stand-in for the Facebook SDK's login behaviours (the social sign-in service cannot be reached here).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
