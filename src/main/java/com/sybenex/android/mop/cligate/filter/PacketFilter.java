package com.sybenex.android.mop.cligate.filter;

import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * Chooses the packets a listener gets.
 */
public interface PacketFilter
{
    boolean accept(Packet packet);
}
