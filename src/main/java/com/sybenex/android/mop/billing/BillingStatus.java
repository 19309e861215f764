package com.sybenex.android.mop.billing;

/**
 * The process-wide mark of the one payment flow that may run at a time, with the name of the method
 * that holds it.
 */
public class BillingStatus {
    private static final BillingStatus mInstance = new BillingStatus();

    private boolean mRunning;
    private String mRunningMethod;

    public static BillingStatus getInstance() {
        return mInstance;
    }

    public synchronized boolean isRunning() {
        return mRunning;
    }

    /**
     * The method holding the mark; "" when none does.
     */
    public synchronized String getRunningMethod() {
        return mRunningMethod == null ? "" : mRunningMethod;
    }

    public synchronized void setRunning(boolean running, String method) {
        mRunning = running;
        mRunningMethod = running ? method : null;
    }

    public synchronized void setRunning(boolean running) {
        setRunning(running, null);
    }
}
