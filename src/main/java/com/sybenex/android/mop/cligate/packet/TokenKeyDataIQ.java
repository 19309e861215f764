/*
 * Builds the token-key-data request: a premaster secret and an authentication token are encrypted
 * with the server's RSA public key and sent in Base64 along with the app id. The public key text
 * is turned into a PublicKey by SecurityUtils.reversePublicKey each time getContent runs. Each
 * byte array passes through ByteUtils.swap both before and after encryption. The nested Provider
 * turns a reply into a new instance holding the reply as JSON text.
 */
package com.sybenex.android.mop.cligate.packet;

import android.util.Base64;

import com.sybenex.android.mop.cligate.parser.XML;
import com.sybenex.android.mop.cligate.provider.IQProvider;
import com.sybenex.android.mop.cligate.util.ByteUtils;
import com.sybenex.android.mop.cligate.util.SecurityUtils;
import com.sybenex.android.mop.cligate.util.StringUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.xmlpull.v1.XmlPullParser;

/**
 * TokenKeyData Request IQ 클래스
 */
public class TokenKeyDataIQ extends IQ
{
    public static final String NAME = "/Auth/TokenKeyData";

    private String mAppId;
    private String mServerPublicKey;
    private String mAuthnToken;
    private byte[] mPremasterBytes;

    public TokenKeyDataIQ()
    {
        super(NAME);
    }

    /**
     * All values must be set before toPacket, because a null authn token throws at getBytes.
     */
    public void setParams(String appId, String serverPublicKey, String authnToken, byte[] premasterKey)
    {
        mAppId = appId;
        mServerPublicKey = serverPublicKey;
        mAuthnToken = authnToken;
        mPremasterBytes = premasterKey;
    }

    @Override
    protected String getContent()
    {
        byte[] premasterSecretSwappedBytes = ByteUtils.swap(mPremasterBytes);
        // The token is turned into bytes with the platform default charset before swapping.
        byte[] authnTokenSwappedBytes = ByteUtils.swap(mAuthnToken.getBytes());
        PublicKey publicKey = null;
        // The checked key-parsing exceptions are rethrown as IllegalStateException, so getContent
        // and toPacket keep their signatures without throws clauses.
        try {
            publicKey = SecurityUtils.reversePublicKey(mServerPublicKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }
        String premasterEncryptedSwappedBase64 = Base64.encodeToString(ByteUtils.swap(SecurityUtils.encryptRsa(
                publicKey, premasterSecretSwappedBytes)), Base64.NO_WRAP);
        String authnBase64 = Base64.encodeToString(ByteUtils.swap(SecurityUtils.encryptRsa(publicKey,
                authnTokenSwappedBytes)), Base64.NO_WRAP);

        // Tags are written in the order PremasterSecret, AuthnToken, AppId; the app id is sent as
        // given, not encrypted.
        StringBuilder sb = new StringBuilder();
        StringUtils.hugToTag(sb, "PremasterSecret", premasterEncryptedSwappedBase64);
        StringUtils.hugToTag(sb, "AuthnToken", authnBase64);
        StringUtils.hugToTag(sb, "AppId", mAppId);

        return sb.toString();
    }

    public static class Provider implements IQProvider
    {
        @Override
        public IQ parseIQ(XmlPullParser parser, String data) throws Exception
        {
            // The reply instance has no params set; it only carries the response data converted
            // from XML to JSON.
            TokenKeyDataIQ iq = new TokenKeyDataIQ();
            iq.setResponseData(XML.toJSONObject(data).toString());
            return iq;
        }
    }
}
