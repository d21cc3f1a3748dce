package com.vallerix.orutils;

import com.vallerix.logger.OrLogger;

public class OrArrayUtils {

    /**
     * Converts Byte Array with variable size, given offset where the data starts,
     * into unicode string assuming that the array is null terminated.
     *
     * @param array is an byte array containing null terminated array with data
     * @param offset is an offset where the data starts
     * @return String with null removed
     */
    public static String byteArrayNullTerminatedToUtf8String(byte[] array, int offset) {
        int index;
        String ret = "";
        // An offset equal to length still passes and yields "". Any larger offset returns "" here.
        if (array.length < offset) {
            return ret;
        }
        // Stops at the first zero byte or at the array end, so an unterminated array is decoded in
        // full.
        for (index = offset; index < array.length; ++index) {
            if (array[index] == 0x00) {
                break;
            }
        }
        // For example, offset 2 with the first zero at index 7 decodes 5 bytes.
        int count = index - offset;
        try {
            ret = new String(array, offset, count, "utf-8");
        } catch (Exception e) { OrLogger.exception(e); }
        return ret;
    }

    /**
     * Converts Byte Array with variable size into unicode String assuming that the Byte Array is
     * null terminated.
     *
     * @param array is an byte array containing null terminated array with data
     * @return String with null removed
     */
    public static String byteArrayNullTerminatedToUtf8String(byte[] array) {
        int index;
        for (index = 0; index < array.length; ++index) {
            if (array[index] == 0x00) {
                break;
            }
        }
        String ret;
        try {
            ret = new String(array, 0, index, "utf-8");
        } catch (Exception e) {
            OrLogger.exception(e);
            ret = "";
        }
        return ret;
    }

    /**
     * Converts Byte Array into String.
     *
     * @param array is an byte array to parse into utf8 string
     * @param size is a size of a byte array
     * @return converted String
     */
    public static String byteArrayToUtf8String(byte[] array, int size) {
        // size must not exceed array.length, or arraycopy throws. The whole copy is decoded.
        byte[] copy = new byte[size];
        System.arraycopy(array, 0, copy, 0, size);
        String res;
        try {
            res = new String(copy, "utf-8");
        } catch (Exception e) {
            OrLogger.exception(e);
            res = "";
        }
        return res;
    }

    /**
     * Converts Byte Array into String.
     *
     * @param array is an byte array to parse into utf8 string
     * @param offset where data starts in the array
     * @param size is a size of a byte array
     * @return converted String
     */
    public static String byteArrayToUtf8String(byte[] array, int offset, int size) {
        byte[] copy = new byte[size];
        System.arraycopy(array, offset, copy, 0, size);
        String res;
        try {
            res = new String(copy, "utf-8");
        } catch (Exception e) {
            OrLogger.exception(e);
            res = "";
        }
        return res;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /*
     * Converts ByteArray into hex string representation
     */
    public static String byteArrayToHexString(byte[] bytes, int offset, int size, boolean separate) {
        // A null array or a zero size gives "".
        if (bytes == null || size == 0) return "";
        char[] hexChars;
        if (separate) {
            // Each byte takes three chars, two hex digits and a comma, so the output ends in a
            // comma. For example, {0x1F, 0xA0} gives "1F,A0,".
            hexChars = new char[size * 3];
            for (int j = 0; j < size && j < bytes.length; ++j) {
                // & 0xFF maps the signed byte to 0..255, so >>> 4 yields the high nibble.
                int v = bytes[offset + j] & 0xFF;
                hexChars[j * 3] = hexArray[v >>> 4];
                hexChars[j * 3 + 1] = hexArray[v & 0x0F];
                hexChars[j * 3 + 2] = ',';
            }
        } else {
            hexChars = new char[size * 2];
            for (int j = 0; j < size && j < bytes.length; ++j) {
                int v = bytes[offset + j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
        }
        return new String(hexChars);
    }

    /*
     * Converts Hex string into byte array
     */
    public static byte[] hexStringToByteArray(String s) {
        // Odd lengths round up, and the lone last digit becomes a high nibble. For example, "ABC"
        // gives {0xAB, 0xC0}.
        int len = (s.length() / 2) + (s.length() % 2);
        byte[] b = new byte[len];
        for (int i = 0; i < s.length() / 2; ++i) {
            b[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
                             + (Character.digit(s.charAt(i * 2 + 1), 16)));
        }
        if (s.length() % 2 == 1) {
            b[b.length - 1] = (byte) (Character.digit(s.charAt(s.length() - 1), 16) << 4);
        }
        return b;
    }

    /*
     * Converts int to little endian byte array
     */
    public static byte[] intToByteArray(int val) {
        byte[] bytes = new byte[4];
        // Least significant byte first. For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
        for (int i = 0; i < 4; ++i) bytes[i] = (byte) ((val >> (i * 8)) & 0xff);
        return bytes;
    }

    /*
     * Converts int little endian byte array into an int
     */
    public static int byteArrayToInt(byte[] array, int offset) {
        int rv = 0;
        // The mask stops sign extension. Shifting the top byte by 24 can set the sign bit, so
        // negative values round-trip.
        for (int i = 0; i < 4; ++i) rv += ((array[offset + i] & 0xFF)) << (i * 8);
        return rv;
    }

    /*
     * Converts long to little endian byte array
     */
    public static byte[] longToByteArray(long val) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; ++i) bytes[i] = (byte) ((val >> (i * 8)) & 0xFF);
        return bytes;
    }

    /*
     * Converts long little endian byte array into an long
     */
    public static long byteArrayToLong(byte[] array, int offset) {
        long rv = 0;
        // The cast to long comes before the shift, because int shifts use only the low 5 bits of
        // the distance and 32+ would wrap.
        for (int i = 0; i < 8; ++i) rv += ((long) (array[offset + i] & 0xFF)) << (i * 8);
        return rv;
    }

    /*
     * Compares arrays
     */
    public static boolean arrayCompare(byte[] a, int aOffset, byte[] b, int bOffset, int size) {
        // No bounds check is done. Both ranges must lie inside their arrays.
        for (int i = 0; i < size; ++i) if (a[i + aOffset] != b[i + bOffset]) return false;
        return true;
    }
}
