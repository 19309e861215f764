/*
 * Every level checks NcEnvironment's log switch on each call, so turning it on or off takes effect
 * at once. Messages then go through one formatting helper that does not throw on a bad format.
 */
package com.sybenex.android.mop.utils;

import android.util.Log;

import com.sybenex.android.mop.NcEnvironment;

import java.util.IllegalFormatException;

/**
 * The SDK's log. d, i, w and e write only while logging is enabled (NcMobileSdk.setEnableLog); n
 * always writes. Arguments, when given, fill the message as String.format does.
 */
public class LogUtils {

    public static void d(String tag, String format, Object... args) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            Log.d(tag, format(format, args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            Log.i(tag, format(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            Log.w(tag, format(format, args));
        }
    }

    /**
     * The Throwable overloads pass the message unformatted and let Log append the stack trace.
     */
    public static void w(String tag, String message, Throwable tr) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            Log.w(tag, message, tr);
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            Log.e(tag, format(format, args));
        }
    }

    public static void e(String tag, String message, Throwable tr) {
        if (NcEnvironment.get().getCurrentEnableLog()) {
            Log.e(tag, message, tr);
        }
    }

    public static void n(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the message is logged as given, so a lone '%' in it is harmless; a
        // null format becomes the text "null".
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
