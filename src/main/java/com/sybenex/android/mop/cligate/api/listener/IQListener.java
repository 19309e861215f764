/*
 * Turns the generic packet callback into a one-shot IQ callback. Each packet is cast to IQ and
 * handed to the subclass's processPacket(IQ), and then the listener removes itself from the
 * connection it was given at construction.
 */
package com.sybenex.android.mop.cligate.api.listener;

import com.sybenex.android.mop.cligate.Connection;
import com.sybenex.android.mop.cligate.PacketListener;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * IQ 전용 추상화 PacketListener
 *
 */
public abstract class IQListener implements PacketListener {
    private Connection mConnection;

    protected IQListener(Connection connection) {
        mConnection = connection;
    }

    @Override
    public void processPacket(Packet packet) {

        processPacket((IQ) packet);

        // With a null connection nothing is removed, and if the IQ handler throws, this removal
        // step is never reached.
        if (mConnection != null) {
            mConnection.removePacketListener(IQListener.this);
        }
    }

    /**
     * processPacket (IQ) method
     *
     * @param packet
     */
    public abstract void processPacket(IQ packet);
}
