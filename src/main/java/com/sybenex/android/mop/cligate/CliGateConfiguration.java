/*
 * Holds what a CliGateConnection needs to dial and introduce itself: the address and port it
 * opens, the identity fields it writes into the connect message, and three timings in milliseconds
 * that connect() and request() read.
 */
package com.sybenex.android.mop.cligate;

/**
 * Where and as what a CliGateConnection connects: the server's address, the client's identity (sent in the
 * connect message) and the timings in milliseconds.
 */
public class CliGateConfiguration
{
    final String userId;
    final String serverIp;
    final int port;
    final int pid;
    final String localIp;
    final int connType;
    final int buildId;
    final int appId;
    final int productType;
    final int appIndex;
    /**
     * Zero by default, and connect() schedules no ping unless this is above zero.
     */
    int keepAliveInterval;
    /**
     * Zero, the default, makes Socket.connect wait with no time limit.
     */
    int connectionTimeout;
    /**
     * Serves twice: as the socket's read timeout in the reader thread and as how long request()
     * waits for each reply.
     */
    int readTimeout;

    public CliGateConfiguration(String userId, String serverIp, int port, int pid, String localIp, int connType,
                                int buildId, int appId, int productType, int appIndex)
    {
        this.userId = userId;
        this.serverIp = serverIp;
        this.port = port;
        this.pid = pid;
        this.localIp = localIp;
        this.connType = connType;
        this.buildId = buildId;
        this.appId = appId;
        this.productType = productType;
        this.appIndex = appIndex;
    }

    public void setKeepAliveInterval(int keepAliveInterval)
    {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout)
    {
        this.readTimeout = readTimeout;
    }
}
