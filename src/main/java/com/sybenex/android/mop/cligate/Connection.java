/*
 * Keeps the packet listeners, each with an optional filter, and the two lifecycle listeners a
 * subclass calls. dispatch() runs on whatever thread the subclass reads on and calls each
 * accepting listener in the order it was added. The copy-on-write list lets listeners be added or
 * removed, even from inside processPacket, while a dispatch walks its own snapshot.
 */
package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.filter.PacketFilter;
import com.sybenex.android.mop.cligate.packet.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to the gateway: it sends packets and hands those it reads to the listeners whose filter accepts
 * them. A listener may remove itself while it is being called (as IQListener does).
 */
public abstract class Connection
{
    private final List<ListenerWrapper> mListeners = new CopyOnWriteArrayList<>();
    protected ConnectionListener mConnectionListener;
    protected ConnectionCreationListener mConnectionCreationListener;

    private static class ListenerWrapper
    {
        final PacketListener listener;
        final PacketFilter filter;

        ListenerWrapper(PacketListener listener, PacketFilter filter)
        {
            this.listener = listener;
            this.filter = filter;
        }
    }

    public abstract void connect() throws CliGateException;

    public abstract void login(String authnToken) throws CliGateException;

    public abstract void disconnect() throws CliGateException;

    public abstract void sendPacket(Packet packet) throws CliGateException;

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    /** A null filter accepts every packet. */
    public void addPacketListener(PacketListener listener, PacketFilter filter)
    {
        mListeners.add(new ListenerWrapper(listener, filter));
    }

    /**
     * Removes every registration of this instance, compared by identity, so a listener added twice
     * with different filters goes entirely.
     */
    public void removePacketListener(PacketListener listener)
    {
        for (ListenerWrapper wrapper : mListeners) {
            if (wrapper.listener == listener) {
                mListeners.remove(wrapper);
            }
        }
    }

    public void setConnectionListener(ConnectionListener listener)
    {
        mConnectionListener = listener;
    }

    public void setConnectionCreationListener(ConnectionCreationListener listener)
    {
        mConnectionCreationListener = listener;
    }

    protected void dispatch(Packet packet)
    {
        for (ListenerWrapper wrapper : mListeners) {
            // A packet accepted by several filters reaches each listener, and one removed during
            // this loop can still get the current packet, since the loop runs over the snapshot
            // taken when it began.
            if (wrapper.filter == null || wrapper.filter.accept(packet)) {
                wrapper.listener.processPacket(packet);
            }
        }
    }
}
