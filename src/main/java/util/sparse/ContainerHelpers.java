/*
 * Static helpers with no state; binarySearch's negative result tells the caller where to insert a
 * key to keep the keys sorted.
 */
package util.sparse;

/**
 * Array helpers SparseArray uses: shared empty arrays, the allocation size for a needed capacity,
 * and a binary search over the first size keys.
 */
class ContainerHelpers {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Rounds a capacity of ints up so the array's byte size is a power of two less 12 bytes of
     * array header (e.g. 10 becomes 13), keeping growth steps cheap to allocate.
     */
    static int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * Tries the sizes 2^4−12 up to 2^31−12 and returns the first that fits; a need beyond them is
     * returned unchanged.
     */
    private static int idealByteArraySize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }
        return need;
    }

    /**
     * Index of value among the first size (sorted) entries of array, or the bitwise complement of
     * the index where it would be inserted.
     */
    static int binarySearch(int[] array, int size, int value) {
        int lo = 0;
        int hi = size - 1;

        while (lo <= hi) {
            // The unsigned shift halves lo+hi correctly even when the sum overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Searching for 6 in [2, 5, 9] ends with lo at 2 and returns ~2, which is -3; an empty
        // range returns -1.
        return ~lo;
    }
}
