/*
 * Wraps the kanzi Snappy codec to compress and decompress byte arrays, trimming each result to the
 * exact number of bytes the codec wrote. Null input gives null, and a codec failure logs an error
 * and returns null.
 */
package com.vallerix.orutils;

import com.vallerix.logger.OrLogger;

import java.util.Arrays;

import kanzi.IndexedByteArray;
import kanzi.function.SnappyCodec;

public class OrCompression {
    public static final int MAX_DECOMPRESSED_LEN = 50000;

    public static byte[] compress(byte[] byteArray) {
        if (byteArray == null) return null;
        return compress(byteArray, byteArray.length);
    }

    public static byte[] compress(byte[] byteArray, int decompressedSize) {
        if (byteArray == null) return null;
        SnappyCodec codec = new SnappyCodec(decompressedSize);
        // Sized to the codec's worst case, so output that grows beyond the input length still
        // fits.
        byte[] out = new byte[codec.getMaxEncodedLength(decompressedSize)];
        IndexedByteArray src = new IndexedByteArray(byteArray, 0);
        IndexedByteArray dst = new IndexedByteArray(out, 0);
        Arrays.fill(out, (byte) 0xAA);
        if (codec.forward(src, dst) == false) {
            OrLogger.error("Encoding error");
            return null;
        }
        // dst.index is how far the codec wrote, so only those bytes are returned and the fill
        // bytes past it never appear.
        int compDataSize = dst.index;
        byte[] compressedArray = new byte[compDataSize];
        System.arraycopy(dst.array, 0, compressedArray, 0, compDataSize);
        return compressedArray;
    }

    public static byte[] decompress(byte[] byteArray) {
        if (byteArray == null) return null;
        // This overload passes the compressed length as decompressedSize.
        return decompress(byteArray, byteArray.length);
    }

    public static byte[] decompress(byte[] byteArray, int decompressedSize) {
        if (byteArray == null) return null;
        SnappyCodec codec = new SnappyCodec(decompressedSize);

        // The result buffer is fixed at MAX_DECOMPRESSED_LEN bytes whatever decompressedSize is.
        byte[] out = new byte[MAX_DECOMPRESSED_LEN];
        IndexedByteArray src = new IndexedByteArray(byteArray, 0);
        IndexedByteArray dst = new IndexedByteArray(out, 0);
        Arrays.fill(out, (byte) 0xAA);

        if (codec.inverse(src, dst) == false) {
            OrLogger.error("Decoding error");
            return null;
        }
        int decompDataSize = dst.index;
        byte[] decompressedArray = new byte[decompDataSize];
        System.arraycopy(dst.array, 0, decompressedArray, 0, decompDataSize);
        return decompressedArray;
    }
}
