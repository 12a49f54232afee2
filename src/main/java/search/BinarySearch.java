/*
 * Binary search over the first size slots of a sorted long array.
 */
package search;

public final class BinarySearch {
    private BinarySearch() {
    }

    // Returns the key's index, or the bitwise complement of its insertion point when it is absent.
    public static int indexOf(int size, long key, long[] keys) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            long value = keys[middle];
            if (value < key) {
                low = middle + 1;
            } else if (value > key) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return ~low;
    }
}
