package kanzi;

/**
 * Stand-in for kanzi's IndexedByteArray (not served): a byte array with a cursor.
 */
public class IndexedByteArray {
    public byte[] array;
    public int index;

    public IndexedByteArray(byte[] array, int index) {
        this.array = array;
        this.index = index;
    }
}
