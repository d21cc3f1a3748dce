package com.vallerix.orutils.ornetwork;

import com.vallerix.orutils.OrArrayUtils;

import java.util.Vector;

/**
 * Frames: a 4-byte little-endian length, then that many bytes.
 */
public class OrPrefixLengthEncapsulation {
    public static final int PREFIX_LEN = 4;

    public static byte[] encapsulate(byte[] data, int offset, int len) {
        byte[] out = new byte[PREFIX_LEN + len];
        System.arraycopy(OrArrayUtils.intToByteArray(len), 0, out, 0, PREFIX_LEN);
        System.arraycopy(data, offset, out, PREFIX_LEN, len);
        return out;
    }

    /**
     * Moves every complete frame of buffer[0..filled) into out, shifts the partial rest to the
     * front and returns its length. A length that could never fit the buffer drops what was read.
     */
    public static int packetsToMessages(Vector<byte[]> out, byte[] buffer, int filled) {
        int pos = 0;
        while (filled - pos >= PREFIX_LEN) {
            int len = OrArrayUtils.byteArrayToInt(buffer, pos);
            if (len < 0 || len > buffer.length - PREFIX_LEN)
                return 0;
            if (filled - pos - PREFIX_LEN < len)
                break;
            byte[] message = new byte[len];
            System.arraycopy(buffer, pos + PREFIX_LEN, message, 0, len);
            out.add(message);
            pos += PREFIX_LEN + len;
        }
        System.arraycopy(buffer, pos, buffer, 0, filled - pos);
        return filled - pos;
    }
}
