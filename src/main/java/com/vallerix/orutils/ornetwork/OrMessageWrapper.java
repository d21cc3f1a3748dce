package com.vallerix.orutils.ornetwork;

import com.vallerix.orutils.OrArrayUtils;

/**
 * One message inside a length-prefixed frame:
 * u8 message type (0 = Request, 1 = Response), u8 flags, int32 little-endian id, then the payload.
 */
public class OrMessageWrapper {
    public enum MessageType { Request, Response }

    public static final int HEADER_LEN = 6;

    public MessageType messageType;
    public byte flags;
    public int id;
    public byte[] data;
    public int len;

    public OrMessageWrapper(MessageType messageType, byte flags, int id, byte[] data, int len) {
        this.messageType = messageType;
        this.flags = flags;
        this.id = id;
        this.data = data;
        this.len = len;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[HEADER_LEN + len];
        out[0] = (byte) messageType.ordinal();
        out[1] = flags;
        System.arraycopy(OrArrayUtils.intToByteArray(id), 0, out, 2, 4);
        System.arraycopy(data, 0, out, HEADER_LEN, len);
        return out;
    }

    /**
     * Returns null when the bytes are too short for a header or name no known message type.
     */
    public static OrMessageWrapper fromByteArray(byte[] buf, int offset, int len) {
        if (len < HEADER_LEN || buf[offset] < 0 || buf[offset] >= MessageType.values().length)
            return null;
        byte[] data = new byte[len - HEADER_LEN];
        System.arraycopy(buf, offset + HEADER_LEN, data, 0, data.length);
        return new OrMessageWrapper(MessageType.values()[buf[offset]], buf[offset + 1],
                OrArrayUtils.byteArrayToInt(buf, offset + 2), data, data.length);
    }
}
