/*
 * Keeps released byte arrays for reuse, up to a total byte limit. Each array sits in two lists:
 * lruList in insertion order, for evicting the oldest first, and sizeList sorted by length, for
 * best-fit lookup. currentSize is the sum of the lengths of the arrays held in both lists.
 */
package app.concurrent.pool;

import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ByteArrayPool {

    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {

            // Subtracting lengths cannot overflow, because array lengths are never negative.
            return lhs.length - rhs.length;
        }
    };

    public static final ByteArrayPool INSTANCE = new ByteArrayPool(103669760);


    private List<byte[]> lruList = new LinkedList<>();

    private List<byte[]> sizeList = new ArrayList<>(64);

    private final int sizeLimit;

    private int currentSize = 0;

    public ByteArrayPool(int size) {

        this.sizeLimit = size;
    }

    private synchronized void trimToSize() {

        while (currentSize > sizeLimit) {

            // Evicts the oldest array first. For arrays, List.remove(Object) matches by identity.
            byte[] nextElement = lruList.remove(0);
            sizeList.remove(nextElement);
            currentSize -= nextElement.length;
        }
    }

    public synchronized void clear() {

        lruList.clear();
        sizeList.clear();
        currentSize = 0;
    }

    public synchronized void put(byte[] array) {

        // An array longer than the whole limit is ignored, which guarantees trimToSize can always
        // get back under the limit.
        if (array != null && array.length <= sizeLimit) {

            lruList.add(array);
            int pos = Collections.binarySearch(sizeList, array, SIZE_COMPARATOR);
            // With no equal length present, binarySearch returns minus the insertion point minus
            // one, so -3 becomes index 2.
            if (pos < 0) pos = -pos - 1;
            sizeList.add(pos, array);
            currentSize += array.length;
            trimToSize();
        }
    }

    public synchronized byte[] get(int size) {

        for (int i = 0; i < sizeList.size(); i++) {
            byte[] obj = sizeList.get(i);
            // The scan runs in ascending length, so the first hit is the smallest array that fits.
            // For example, with lengths 100, 500 and 2000, a request for 300 gets the 500 array.
            // When nothing fits, a fresh array is made and is not counted.
            if (obj.length >= size) {

                currentSize -= obj.length;
                sizeList.remove(i);
                lruList.remove(obj);
                return obj;
            }
        }
        return new byte[size];
    }

}
