// Stand-in for the Facebook SDK's logging behaviours (the social sign-in service cannot be reached here).
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
