/*
 * Groups four compile-time boolean flags, all false, that other code can branch on.
 */
package com.sybenex.crashreport;

public final class DevMode {
    public final static boolean ON = false;
    public final static boolean APPLY_NCCR_LOG = false ;
    public final static boolean FOR_AUTO_TEST = false;
    public final static boolean WITHOUT_JNI = false;
}
