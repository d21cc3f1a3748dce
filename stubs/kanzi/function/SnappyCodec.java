package kanzi.function;

import kanzi.IndexedByteArray;

import org.iq80.snappy.CorruptionException;
import org.iq80.snappy.Snappy;

/**
 * Stand-in for kanzi's SnappyCodec (not served): hands the work on to org.iq80.snappy.
 * forward and inverse read src from its index to the end of its array and move both indexes.
 */
public class SnappyCodec {
    private final int size;

    public SnappyCodec(int size) {
        this.size = size;
    }

    public int getMaxEncodedLength(int srcLength) {
        return Snappy.maxCompressedLength(srcLength);
    }

    public boolean forward(IndexedByteArray src, IndexedByteArray dst) {
        int len = Math.min(size, src.array.length - src.index);
        if (dst.array.length - dst.index < getMaxEncodedLength(len))
            return false;
        dst.index += Snappy.compress(src.array, src.index, len, dst.array, dst.index);
        src.index += len;
        return true;
    }

    public boolean inverse(IndexedByteArray src, IndexedByteArray dst) {
        int len = Math.min(size, src.array.length - src.index);
        try {
            if (Snappy.getUncompressedLength(src.array, src.index) > dst.array.length - dst.index)
                return false;
            dst.index += Snappy.uncompress(src.array, src.index, len, dst.array, dst.index);
        } catch (CorruptionException e) {
            return false;
        }
        src.index += len;
        return true;
    }
}
