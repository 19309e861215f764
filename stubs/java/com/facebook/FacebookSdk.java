// Stand-in for the Facebook SDK's set-up (the social sign-in service cannot be reached here): it keeps the
// application context, the app id from the manifest's meta-data (none is needed), the debug flag and the
// logging behaviours.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    private static Context context;
    private static boolean debug;
    private static final Set<LoggingBehavior> behaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context c) {
        context = c.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return context;
    }

    public static String getSdkVersion() {
        return "4.42.0";
    }

    public static String getApplicationId() {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        behaviors.add(behavior);
    }

    public static synchronized void removeLoggingBehavior(LoggingBehavior behavior) {
        behaviors.remove(behavior);
    }

    /** Logs of a behaviour are written only in debug mode. */
    public static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return debug && behaviors.contains(behavior);
    }
}
