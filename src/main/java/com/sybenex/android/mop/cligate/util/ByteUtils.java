package com.sybenex.android.mop.cligate.util;

/**
 * Byte order of the values the gateway's crypto exchanges: it reads and writes them least significant byte
 * first.
 */
public class ByteUtils
{
    /** A new array with the bytes in reverse order; the given one is left as it is. */
    public static byte[] swap(byte[] bytes)
    {
        byte[] swapped = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            swapped[i] = bytes[bytes.length - 1 - i];
        }
        return swapped;
    }
}
