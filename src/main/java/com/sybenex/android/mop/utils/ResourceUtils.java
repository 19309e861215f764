package com.sybenex.android.mop.utils;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the app's package.
 */
public class ResourceUtils {

    public static int getLayoutResId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getIdResId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getDrawableResId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getStringResId(Context context, String name) {
        return getResId(context, name, "string");
    }

    /**
     * The string with that name, filled with the format arguments when given; null when there is none.
     */
    public static String getString(Context context, String name, Object... formatArgs) {
        int resId = getStringResId(context, name);
        if (resId == 0) {
            return null;
        }
        return formatArgs == null || formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
    }

    /**
     * The FCM sender id the push messages must come from (the string gcm_defaultSenderId).
     */
    public static String getFcmSenderId(Context context) {
        return getString(context, "gcm_defaultSenderId");
    }

    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
