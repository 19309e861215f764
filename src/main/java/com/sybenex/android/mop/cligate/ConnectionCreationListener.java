package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.packet.CliGateError;

/**
 * Told once per login() how it ended: the connection id the server gave, or the server's error.
 */
public interface ConnectionCreationListener
{
    void connectionCreated(String connectionId);

    void connectionFailed(CliGateError error);
}
