package com.sybenex.android.mop.cligate.common;

/**
 * The gateway connection's timings, in milliseconds. The read timeout is longer than the ping interval, so a
 * live connection always hears from the server before it.
 */
public class Environment
{
    private static final Environment sInstance = new Environment();

    private static final int CLIGATE_PING_INTERVAL_MS = 30000;
    private static final int CLIGATE_CONNECT_TIMEOUT_MS = 10000;
    private static final int CLIGATE_READ_TIMEOUT_MS = 90000;

    public static Environment get()
    {
        return sInstance;
    }

    public int getTimeIntervalCliGatePing()
    {
        return CLIGATE_PING_INTERVAL_MS;
    }

    public int getCliGateTimeout()
    {
        return CLIGATE_CONNECT_TIMEOUT_MS;
    }

    public int getCliGateReadTimeout()
    {
        return CLIGATE_READ_TIMEOUT_MS;
    }
}
