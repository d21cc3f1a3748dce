/*
 * Encodes bytes to Base64 text and decodes it back, using an alphabet whose last two symbols are
 * '-' and '_' and padding with '='. The static block fills map1 (value to char) and map2 (char to
 * value, -1 for any char outside the alphabet) before any method runs. Every overload passes its
 * work to the offset-and-length encode or decode.
 */
package com.vallerix.orutils;

public class OrBase64 {
    private static final byte[] map2 = new byte[128];
    static final char[] map1 = new char[64];

    static final char emptyChar = '=';

    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) map1[i++] = c;
        for (char c = 'a'; c <= 'z'; c++) map1[i++] = c;
        for (char c = '0'; c <= '9'; c++) map1[i++] = c;
        map1[i++] = '-';
        map1[i++] = '_';

        for (i = 0; i < map2.length; i++) map2[i] = -1;
        for (i = 0; i < 64; i++) map2[map1[i]] = (byte) i;
    }

    public static String encodeToString(byte[] in) { return new String(encode(in, 0, in.length)); }

    public static char[] encode(byte[] in){ return encode(in, 0, in.length); }

    public static char[] encode(byte[] in, int iLen) { return encode(in, 0, iLen); }

    public static char[] encode(byte[] in, int iOff, int iLen) {
        // For iLen 1, oDataLen is 2 and out holds 4 chars, so the last two are '='; for iLen 2,
        // oDataLen is 3 and one '=' follows.
        int oDataLen = (iLen * 4 + 2) / 3; // output length without padding
        char[] out = new char[((iLen + 2) / 3) * 4]; // output length including padding
        int ip = iOff;
        int iEnd = iOff + iLen;
        int op = 0;
        while (ip < iEnd) {
            int i0 = in[ip++] & 0xff;
            // Missing second and third bytes read as zero, and the oDataLen test below replaces
            // the chars they produce with '='.
            int i1 = ip < iEnd ? in[ip++] & 0xff : 0;
            int i2 = ip < iEnd ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3F;
            out[op++] = map1[o0];
            out[op++] = map1[o1];
            out[op] = op < oDataLen ? map1[o2] : emptyChar;
            op++;
            out[op] = op < oDataLen ? map1[o3] : emptyChar;
            op++;
        }
        return out;
    }

    public static byte[] decode(String s) { return decode(s.toCharArray()); }

    public static byte[] decode(char[] in) { return decode(in, 0, in.length); }

    public static byte[] decode(char[] in, int iOff, int iLen) {
        // Only padded input is accepted; unpadded text whose length is not a multiple of 4 is
        // rejected.
        if (iLen % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (iLen > 0 && in[iOff + iLen - 1] == emptyChar) iLen--;
        // After the '=' are stripped, 2 chars give 1 byte and 3 chars give 2, since each char
        // carries 6 bits.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = iOff;
        int iEnd = iOff + iLen;
        int op = 0;
        while (ip < iEnd) {
            int i0 = in[ip++];
            int i1 = in[ip++];
            // Missing trailing chars are read as 'A', which maps to 0, and the op < oLen checks
            // keep their bytes out of the output.
            int i2 = ip < iEnd ? in[ip++] : 'A';
            int i3 = ip < iEnd ? in[ip++] : 'A';
            // map2 has only 128 entries, so chars above 127 must be rejected before they are used
            // as an index.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            int b0 = map2[i0];
            int b1 = map2[i1];
            int b2 = map2[i2];
            int b3 = map2[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0)
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");

            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte) o0;
            if (op < oLen) out[op++] = (byte) o1;
            if (op < oLen) out[op++] = (byte) o2;
        }
        return out;
    }
}
