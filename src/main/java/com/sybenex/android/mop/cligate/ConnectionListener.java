package com.sybenex.android.mop.cligate;

/**
 * Told when the connection ends: by disconnect(), or by a read failure or the server closing it.
 */
public interface ConnectionListener
{
    void connectionClosed();

    void connectionClosedOnError(Exception e);
}
