package com.sybenex.android.mop.cligate.packet;

/**
 * A packet the server pushes unasked (a start line with its name, no transaction id). Only read, never sent.
 */
public abstract class Notification extends Packet
{
    public Notification(String name)
    {
        super(name);
    }

    @Override
    public String toPacket()
    {
        return null;
    }
}
