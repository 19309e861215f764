package com.sybenex.android.mop.cligate;

/**
 * A failure of the gateway connection: the socket, the login handshake or a send.
 */
public class CliGateException extends Exception
{
    public CliGateException(String message)
    {
        super(message);
    }

    public CliGateException(Throwable cause)
    {
        super(cause);
    }
}
