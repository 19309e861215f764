package com.sybenex.android.mop.cligate.filter;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * 해당 패킷이 주어진 TransactionId 를 가진 IQ 패킷인지 확인하는 PacketFilter 구현 클래스
 */
public class IQTransactionIdFilter implements PacketFilter
{
    private long mTransactionId;

    public IQTransactionIdFilter(long transactionId)
    {
        mTransactionId = transactionId;
    }

    @Override
    public boolean accept(Packet packet)
    {
        // Only IQ packets can match. Reading the id of an IQ that has none assigns it a fresh one.
        if (packet instanceof IQ) {
            IQ iq = (IQ) packet;
            return mTransactionId == iq.getTransactionId();
        }
        return false;
    }
}
