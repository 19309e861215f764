/*
 * Builds the login-token-start request, whose body is the client random bytes in Base64, and
 * parses the server reply into JSON text.
 */
package com.sybenex.android.mop.cligate.packet;

import android.util.Base64;

import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.StringUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * LoginTokenStart Request IQ 클래스
 */
public class LoginTokenStartIQ extends IQ
{
    public static final String NAME = "/Auth/LoginTokenStart";
    private byte[] mClientRandBytes;

    public LoginTokenStartIQ()
    {
        super(NAME);
    }

    /**
     * Must be called before toPacket, since getContent encodes these bytes.
     */
    public void setParams(byte[] clientRandBytes)
    {
        mClientRandBytes = clientRandBytes;
    }

    @Override
    protected String getContent()
    {
        StringBuilder sb = new StringBuilder();
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside the tag.
        StringUtils.hugToTag(sb, "ClientRand",
                Base64.encodeToString(mClientRandBytes, Base64.NO_WRAP));
        return sb.toString();
    }

    public static class Provider implements IQProvider
    {
        @Override
        public IQ parseIQ(XmlPullParser parser, String data) throws Exception
        {
            // The reply is stored as response data converted from XML to JSON; the new instance
            // has no params and no transaction id.
            LoginTokenStartIQ iq = new LoginTokenStartIQ();
            iq.setResponseData(XML.toJSONObject(data).toString());
            return iq;
        }
    }
}
