/*
 * Base type for gateway packets: outbound text comes from toPacket, and inbound data is described
 * by a Header set after construction plus a response body stored through setResponseData. Method
 * supplies the request verb as fixed instances, so POST and GET can be compared by identity.
 * Header is a plain holder for the parsed status, URI, content length, transaction id and sender
 * fields, and does no parsing of its own.
 */
package com.sybenex.android.mop.cligate.packet;

/**
 * 라인게이트 패킷을 나타내는 추상클래스다.
 * <p>
 * 모든 패킷은 outbound를 표현하는 toPacket()과 inbound를 뜻하는 통신 로우 레벨 데이터로 부터 생성된
 * Packet.Header를 가지고 있다.
 * </p>
 */
public abstract class Packet
{
    /**
     * Only the two constants can exist, because the constructor is private.
     */
    public static class Method
    {
        public static final Method POST = new Method("POST");
        public static final Method GET = new Method("GET");

        private String mValue;

        private Method(String value)
        {
            mValue = value;
        }

        /**
         * An instance method that uses none of its own fields; case is ignored, so "post" gives
         * POST, and null or any other verb gives null.
         */
        public Method fromMethod(String method)
        {
            if (method == null) return null;
            method = method.toUpperCase();
            if (POST.toString().equals(method)) {
                return POST;
            } else if (GET.toString().equals(method)) {
                return GET;
            } else {
                return null;
            }
        }

        @Override
        public String toString()
        {
            return mValue;
        }
    }

    private String mName;
    /**
     * Null until setHeader is called, so packets built locally for sending have no header.
     */
    private Header mHeader;
    /**
     * Holds the reply body as text; the IQ providers store XML converted to JSON here.
     */
    private String mResponseData;

    /**
     * Leaves the name null; only the named constructor sets it.
     */
    public Packet()
    { }

    public Packet(String name)
    {
        mName = name;
    }

    public Header getHeader()
    {
        return mHeader;
    }

    public void setHeader(Header header)
    {
        mHeader = header;
    }

    public String getName()
    {
        return mName;
    }

    public abstract String toPacket();

    public void setResponseData(String responseData)
    {
        mResponseData = responseData;
    }

    public String getResponseData()
    {
        return mResponseData;
    }

    public static class Header
    {
        /**
         * All fields stay 0 or null until their setter runs, so a transaction id of 0 marks a
         * header without one, which IQ.isIQ treats as not an IQ.
         */
        private String mUri;
        private int mStatus;
        private int mContentLength;
        private long mTransactionId;
        private int mFromUserCenter;
        private String mFromUserId;
        private String mFromUserAlias;

        public int getStatus()
        {
            return mStatus;
        }

        public void setStatus(int num)
        {
            mStatus = num;
        }

        public void setTransactionId(long transactionId)
        {
            mTransactionId = transactionId;
        }

        public long getTransactionId()
        {
            return mTransactionId;
        }

        public void setContentLength(int contentLength)
        {
            mContentLength = contentLength;
        }

        public int getContentLength()
        {
            return mContentLength;
        }

        public String getUri()
        {
            return mUri;
        }

        public void setUri(String uri)
        {
            mUri = uri;
        }

        public String getFromUserAlias()
        {
            return mFromUserAlias;
        }

        public void setFromUserAlias(String alias)
        {
            mFromUserAlias = alias;
        }

        public String getFromUserId()
        {
            return mFromUserId;
        }

        public void setFromUserId(String userId)
        {
            mFromUserId = userId;
        }

        public int getFromUserCenter()
        {
            return mFromUserCenter;
        }

        public void setFromUserCenter(int userCenter)
        {
            mFromUserCenter = userCenter;
        }

        @Override
        public String toString()
        {
            return "Header{" +
                    "mUri='" + mUri + '\'' +
                    ", mStatus=" + mStatus +
                    ", mContentLength=" + mContentLength +
                    ", mTransactionId=" + mTransactionId +
                    ", mFromUserCenter=" + mFromUserCenter +
                    ", mFromUserId='" + mFromUserId + '\'' +
                    ", mFromUserAlias='" + mFromUserAlias + '\'' +
                    '}';
        }
    }
}
