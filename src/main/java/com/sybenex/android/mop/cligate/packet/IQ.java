/*
 * Base for request and response packets that carry a transaction id used to pair a request with
 * its reply. Ids come lazily from a shared counter on the first getTransactionId call, or are set
 * from outside with setTransactionId, so a filter can compare an incoming IQ's id with a pending
 * one. Subclasses supply the body through getContent. toPacket trims that body, wraps it in a
 * Request element and prefixes a method line, an optional s: id line and an l: byte-length line.
 */
package com.sybenex.android.mop.cligate.packet;

import com.sybenex.android.mop.cligate.util.StringUtils;

/**
 * 라인게이트 <iq>를 나타내는 추상클래스다.
 * <p>
 * 요청과 응답을 짝짓기 위한 트랜잭션 아이디를 가진다.
 * </p>
 */
public abstract class IQ extends Packet
{
    public static final int RESPONSE_OK = 200;
    public static final String OPTION_KEY_VALUE = "Value";

    private Method mMethod = Method.POST;
    /**
     * Shared by all IQ instances and changed only inside the synchronized generator, so concurrent
     * requests get distinct ids, starting at 1.
     */
    private static long sTransactionId;
    private long mTransactionId = -1;
    private CliGateError mError;

    public IQ(String name)
    {
        super(name);
    }

    public long getTransactionId()
    {
        // Zero or negative means unassigned, so the first call fixes the id and later calls return
        // the same value.
        if (mTransactionId <= 0) {
            mTransactionId = generateTransactionId();
        }
        return mTransactionId;
    }

    public void setTransactionId(long id)
    {
        mTransactionId = id;
    }

    private static synchronized long generateTransactionId()
    {
        return ++sTransactionId;
    }

    protected abstract String getContent();

    public CliGateError getError()
    {
        return mError;
    }

    public void setError(CliGateError error)
    {
        mError = error;
    }

    public boolean hasError()
    {
        return (mError != null);
    }

    /**
     * A header counts as an IQ only when it carries a positive transaction id.
     */
    public static boolean isIQ(Header header)
    {
        if (header == null) {
            return false;
        }
        return (header.getTransactionId() > 0);
    }

    @Override
    public String toString()
    {
        return "IQ{" +
                "mTransactionId=" + mTransactionId +
                '}';
    }

    /*
     * 패킷 형식:
     *
     * POST /Auth/LoginTokenStart STS/1.0
     * s:9999
     * l:bytes
     *
     * <Request />
     */
    @Override
    public String toPacket()
    {
        String content = getContent();
        if (content != null) content = content.trim();
        if (StringUtils.isEmpty(content)) {
            content = "<Request />\r\n";
        } else {
            content = "<Request>" + content + "</Request>\r\n";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(mMethod.toString());
        sb.append(" ");
        sb.append(getName());
        sb.append(" STS/1.0\r\n");
        // The s: line appears only when an id was already assigned by an earlier getTransactionId
        // or setTransactionId; toPacket itself never creates one.
        if (mTransactionId > 0) {
            sb.append("s:");
            sb.append(getTransactionId());
            sb.append("\r\n");
        }
        sb.append("l:");
        // The length counts bytes in the platform default charset, not characters; the empty body
        // "<Request />\r\n" gives l:13.
        sb.append(content.getBytes().length);
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append(content);

        return sb.toString();
    }
}
