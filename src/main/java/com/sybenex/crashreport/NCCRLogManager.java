package com.sybenex.crashreport;

// Logging is disabled in this build; every call returns -1.
public class NCCRLogManager {
	public static String tag = "NCCR";

    /**
     * Arguments are still evaluated, so callers pay for building message strings even though
     * nothing is written.
     */
    public static int v(String log) {
        return -1;
    }

    public static int d(String log) {
        return -1;
    }

    public static int i(String log) {
        return -1;
    }

    public static int w(String log) {
        return -1;
    }

    public static int e(String log) {
        return -1;
    }
}
