package com.sybenex.android.mop.cligate.util;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The RSA step of the gateway login, with the JDK's own crypto.
 */
public class SecurityUtils
{
    /** "RSA1", the magic of an RSA public key blob, read as a little-endian int. */
    private static final int RSA1 = 0x31415352;
    private static final int BLOB_HEADER_LENGTH = 20;

    /**
     * The server's public key from the Base64 of its key blob: an 8-byte blob header, "RSA1", the bit length
     * and the public exponent (little-endian ints), then the modulus least significant byte first.
     */
    public static PublicKey reversePublicKey(String publicKey)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
    {
        byte[] blob = Base64.decode(publicKey, Base64.DEFAULT);
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        if (blob.length < BLOB_HEADER_LENGTH || buffer.getInt(8) != RSA1) {
            throw new IOException("Not an RSA public key blob");
        }
        byte[] modulus = ByteUtils.swap(Arrays.copyOfRange(blob, BLOB_HEADER_LENGTH,
                BLOB_HEADER_LENGTH + buffer.getInt(12) / 8));
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus),
                BigInteger.valueOf(buffer.getInt(16) & 0xffffffffL)));
    }

    /** RSA with PKCS#1 v1.5 padding; a key that can't encrypt throws IllegalStateException. */
    public static byte[] encryptRsa(PublicKey publicKey, byte[] data)
    {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
