package util.sparse;

/**
 * SparseArrays map integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices.
 *
 * <p>Note that this container keeps its mappings in an array data structure,
 * using a binary search to find keys. Removed entries are marked and only
 * compacted when the arrays are next read by index, grown or measured.
 * </p>
 */
public class SparseArray<E> implements Cloneable {
    /**
     * Sentinel stored in values to mark a removed slot; compared by identity only, so no caller
     * value can ever match it.
     */
    private static final Object TOMBSTONE = new Object();

    /**
     * Set when a slot is tombstoned; every index-based read, size() and growth compacts first so
     * indices stay dense.
     */
    private boolean needsGc = false;

    private int[] keys;
    private Object[] values;
    private int size;

    /**
     * Creates a new SparseArray containing no mappings with room for
     * 10 mappings.
     */
    public SparseArray() {
        this(10);
    }

    /**
     * Creates a new SparseArray containing no mappings that will not
     * require any additional memory allocation to store the specified
     * number of mappings.  If you supply an initial capacity of 0, the
     * sparse array will be initialized with a light-weight representation
     * not requiring any additional array allocations.
     */
    public SparseArray(int initialCapacity) {
        if (initialCapacity == 0) {
            this.keys = ContainerHelpers.EMPTY_INTS;
            this.values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            this.keys = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
        this.size = 0;
    }

    /**
     * Compacts live entries to the front in key order, keeping keys sorted; vacated value slots
     * are nulled so removed objects are not retained.
     */
    private void gc() {
        int n = size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;

                    // Cleared after moving so the old slot holds no stale reference past the new
                    // size.
                    values[i] = null;
                }

                o++;
            }
        }

        this.needsGc = false;
        this.size = o;
    }

    /**
     * Removes all key-value mappings from this SparseArray.
     */
    public void clear() {
        // Only the values are nulled; keys past size are never read, so they can keep stale
        // numbers.
        int n = this.size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        this.size = 0;
        this.needsGc = false;
    }

    /**
     * Creates and returns a copy of this SparseArray. 
     * The elements themselves are not copied.
     */
    @Override
    @SuppressWarnings("unchecked")
    public SparseArray<E> clone() {
        // Arrays are copied so the clone can be changed independently, while both share the same
        // element objects.
        SparseArray<E> clone = null;
        try {
            clone = (SparseArray<E>)super.clone();
            clone.keys = this.keys.clone();
            clone.values = this.values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    public void remove(int key) {
        // Searches including tombstoned slots; their keys stay in place, so sorted order still
        // holds.
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            // Removing an already removed key leaves needsGc unchanged and does nothing.
            if (values[i] != TOMBSTONE) {
                values[i] = TOMBSTONE;
                needsGc = true;
            }
        }
    }

    /**
     * Gets the Object mapped from the specified key, or null
     * if there is no such mapping.
     */
    public E get(int key) {
        return getOrDefault(key, null);
    }

    /**
     * like get(int), but return the specified valueIfKeyNotFound if there is no
     * mapping for the key.
     */
    @SuppressWarnings("unchecked")
    public E getOrDefault(int key, E valueIfKeyNotFound) {
        // No gc here: a tombstoned slot is found by key and treated as absent.
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E)values[i];
        }
    }

    /**
     * Returns the index for which {@link #keyAt} would return the
     * specified key, or a negative number if the specified
     * key is not mapped.
     */
    public int indexOfKey(int key) {
        // Compacts first so the returned index matches what keyAt and valueAt see.
        if (this.needsGc) {
            this.gc();
        }
        return ContainerHelpers.binarySearch(keys, size, key);
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the key from the <code>index</code>th key-value mapping that this
     * SparseArray stores.
     *
     * <p>The keys corresponding to indices in ascending order are guaranteed to
     * be in ascending order, e.g., <code>keyAt(0)</code> will return the
     * smallest key and <code>keyAt(size()-1)</code> will return the largest
     * key.</p>
     */
    public int keyAt(int index) {
        if (this.needsGc) {
            this.gc();
        }
        return this.keys[index];
    }

    /**
     * Adds a mapping from the specified key to the specified value,
     * replacing the previous mapping from the specified key if there
     * was one.
     */
    public void put(int key, E value) {
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is the bitwise complement of the insertion point, e.g. -3
            // means insert at 2.
            i = ~i;

            // Reuses a tombstone exactly at the insertion point, which keeps order without
            // shifting or growing.
            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacting only when full avoids an allocation; the insertion point must be searched
            // again because entries moved.
            if (needsGc && size >= keys.length) {
                gc();

                i = ~ContainerHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                // Grows only when every slot is used; the new capacity comes from
                // idealIntArraySize.
                int n = ContainerHelpers.idealIntArraySize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i; order matters, since the overlapping
            // copy is handled by arraycopy.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Alias for {@link #remove(int)}: removes the mapping from the specified key.
     */
    public void delete(int key) {
        remove(key);
    }

    /**
     * Returns the number of key-value mappings that this SparseArray
     * currently stores.
     */
    public int size() {
        if (this.needsGc) {
            this.gc();
        }
        return this.size;
    }

    /**
     * Given an index in the range <code>0...size()-1</code>, returns
     * the value from the <code>index</code>th key-value mapping that this
     * SparseArray stores.
     *
     * <p>The values corresponding to indices in ascending order are guaranteed
     * to be associated with keys in ascending order, e.g.,
     * <code>valueAt(0)</code> will return the value associated with the
     * smallest key and <code>valueAt(size()-1)</code> will return the value
     * associated with the largest key.</p>
     */
    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (this.needsGc) {
            this.gc();
        }
        return (E)this.values[index];
    }


    /**
     * Provides a representational string of the contents of the SparseArray. 
     */
    @Override
    public String toString() {
        // size() compacts first, so this.size below counts only live entries.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i=0; i<this.size; i++) {
            if (i > 0) buffer.append(", ");
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // Prints a placeholder instead of recursing when the array contains itself.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
