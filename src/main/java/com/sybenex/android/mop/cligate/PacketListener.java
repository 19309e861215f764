package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * Receives the packets the connection reads, when its filter accepts them.
 */
public interface PacketListener
{
    void processPacket(Packet packet);
}
