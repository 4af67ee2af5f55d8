/*
 * Holds one stored object's field values as a map tied to its ObjectType, and provides the static
 * binary codec and value conversions the package shares. writeObject writes the type name and then
 * each column's value in layout order through writeValue, which tags every value with its
 * Column.typeOf byte and recurses into lists, maps and nested records. readObject and readValue
 * reverse this, finding the type in PersistenceDriver.TABLES and assigning values by position, so
 * writer and reader must agree on the column order. Setters go through setObject, which
 * type-checks declared columns; getters convert stored values and return a default when a field is
 * absent.
 */
package persistence;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;

public class Record extends EnumerableMap {
    public final ObjectType type;

    private static final Logger log = Logger.getLogger("Persistence");

    /**
     * Orders records by their key column values via compareTo2; both records need a key column.
     */
    public static final app.collect.SortComparator COMPARATOR = new app.collect.SortComparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return ((Record)o1).compareTo2((Record)o2);
        }
    };

    /**
     * Records are built through ObjectType.createEntity, which calls this when no entity class is
     * set or instantiating it fails.
     */
    protected Record(ObjectType type) {
        this.type = type;
    }

    /**
     * Only values are written, never column names, so a record can be read back only against a
     * layout with the same columns in the same order.
     */
    public static void writeObject(Record object, DataOutputStream out) throws IOException {
        if (object == null) {
            // marker for a null record
            out.writeUTF("NULL_OBJECT");
            return;
        }

        out.writeUTF(object.type.name);

        Column[] columns = object.type.getColumns();
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            // Absent fields come back as null and are written as the bare tag 0, which keeps each
            // position in the layout filled.
            Object value = object.getObject(c.name);
            writeValue(value, out);
        }
    }

    /**
     * Writes the type byte, then the payload. Example: Integer 7 becomes tag 2 followed by a
     * 4-byte int, 5 bytes in all. For a value without a tag, the byte -1 is written before the
     * IOException is thrown.
     */
    public static void writeValue(Object value, DataOutputStream out) throws IOException {
        byte type = Column.typeOf(value);

        out.writeByte(type);

        switch (type) {
            case 1: // long
                out.writeLong(((Long)value).longValue());
                break;

            case 2: // int
                out.writeInt(((Integer)value).intValue());
                break;

            case 4: // float
                out.writeFloat(((Float)value).floatValue());
                break;

            case 3: // double
                out.writeDouble(((Double)value).doubleValue());
                break;

            case 5: // date
                out.writeLong(((Date)value).getTime());
                break;

            case 6: // boolean
                out.writeBoolean(((Boolean)value).booleanValue());
                break;

            case 7: // string
                // writeUTF carries a 2-byte length prefix and throws UTFDataFormatException when
                // the encoded string exceeds 65535 bytes.
                out.writeUTF((String)value);
                break;

            case 8: // byte array
                byte b[] = (byte[])value;
                // The length prefix lets readValue know how many raw bytes follow.
                out.writeInt(b.length);
                out.write(b);
                break;

            case 9: // list
                SortableList list = (SortableList)value;
                // The element count comes first, then each element with its own tag, so lists may
                // mix types and nest.
                out.writeInt(list.size());
                Enumeration e = list.elements();
                while (e.hasMoreElements()) {
                    writeValue(e.nextElement(), out);
                }
                break;

            case 10: // map
                EnumerableMap hash = (EnumerableMap)value;
                // Count of pairs, then key and value alternately, each tagged, which is the order
                // readValue expects.
                out.writeInt(hash.size());
                e = hash.keys();
                while (e.hasMoreElements()) {
                    Object key = e.nextElement();
                    writeValue(key, out);
                    writeValue(hash.get(key), out);
                }
                break;

            case 11: // record
                // The nested record begins with its type name right after tag 11, exactly as a
                // top-level record does.
                writeObject((Record)value, out);
                break;

            case 0: // null
                break;

            default:
                throw new IOException("Don't know how to save type! " + type);
        }
    }

    /**
     * Strings count as true only for "true" or "1", characters only for 't'. Other values go
     * through toLong, so Double 0.5 truncates to 0 and is false.
     */
    public static boolean isTrue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue();
        }
        if (value instanceof String) {
            return ("true".equals(value) || "1".equals(value));
        }
        if (value instanceof Character) {
            return (((Character)value).charValue() == 't');
        }
        return (toLong(value) != 0);
    }

    /**
     * Non-dates are read as epoch milliseconds; null and unparseable strings become 0, the epoch
     * itself.
     */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date)value;
        }
        return new Date(toLong(value));
    }

    /**
     * Unparseable strings and unhandled types, null among them, give 0.
     */
    public static double toDouble(Object value) {
        if (value instanceof Float) {
            return ((Float)value).doubleValue();
        }

        if (value instanceof Double) {
            return ((Double)value).doubleValue();
        }

        if (value instanceof Integer) {
            return ((Integer)value).doubleValue();
        }

        if (value instanceof Long) {
            return ((Long)value).doubleValue();
        }

        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
        }

        if (value instanceof Character) {
            return ((Character)value).charValue();
        }

        if (value instanceof Date) {
            return new Long(((Date)value).getTime()).doubleValue();
        }

        if (value instanceof String) {
            try {
                return Double.parseDouble((String)value);
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    public static float toFloat(Object value) {
        if (value instanceof Float) {
            return ((Float)value).floatValue();
        }

        return (float)toDouble(value);
    }

    /**
     * Values other than Integer are narrowed from long, keeping the low 32 bits: Long 4294967297
     * becomes 1.
     */
    public static int toInt(Object value) {
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        }

        return (int)toLong(value);
    }

    /**
     * Strings must be whole numbers: "3.5" fails Long.parseLong and gives 0, while Double 3.5
     * gives 3.
     */
    public static long toLong(Object value) {
        if (value instanceof Long) {
            return ((Long)value).longValue();
        }

        if (value instanceof Integer) {
            return ((Integer)value).longValue();
        }

        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }

        if (value instanceof Character) {
            return ((Character)value).charValue();
        }

        if (value instanceof Date) {
            return ((Date)value).getTime();
        }

        if (value instanceof String) {
            try {
                return Long.parseLong((String)value);
            } catch (Exception e) {
                return 0;
            }
        }

        if (value instanceof Double) {
            // Truncates toward zero within the long range.
            return ((Double)value).longValue();
        }

        if (value instanceof Float) {
            return ((Float)value).longValue();
        }

        return 0;
    }

    /**
     * Byte arrays are decoded with the platform default charset, dates become millisecond counts,
     * and null becomes "null".
     */
    public static String toText(Object value) {
        if (value instanceof byte[]) {
            byte b[] = (byte[])value;
            return new String(b);
        } else if (value instanceof Date) {
            return "" + ((Date)value).getTime();
        }

        return "" + value;
    }


    /**
     * Only declared columns are checked; setObject calls this with a non-null value. Example:
     * setInt on a long column gives tag 2 against column type 1 and throws, so numeric setters
     * must match the column type exactly.
     */
    private void checkType(String key, Object value) {
        Column c = this.type.findColumn(key);

        if (c == null) {
            // it's an "extra" object, allow this
            return;
        }

        // this is a column we know about, check to see if the type matches
        byte type = Column.typeOf(value);
        if (type != c.type) {
            throw new RuntimeException("TYPE UNKNOWN!!! Expecting: " + c.getTypeName() +
                " But Received: " + value.getClass().getName());
        }
    }

    /**
     * The branch depends only on o1's type, and o2 is converted to match. For whole numbers the
     * result is the difference: 5 against 8 gives -3. A null o1 counts as 0. Types without an
     * ordering, and values without a tag, compare as equal.
     */
    public static int compareValues(Object o1, Object o2) {
        byte type = Column.typeOf(o1);

        switch (type) {
            case 0: // null
            case 5: // date
            case 1: // long
            case 2: { // int
                // this could potentially overflow! (very improbable)
                long value1 = toLong(o1);
                long value2 = -1 * toLong(o2);
                return (int)((value1 + value2) % Integer.MAX_VALUE);
            }

            case 7: { // string
                String value1 = toText(o1);
                return value1.compareTo(toText(o2));
            }

            case 4: // float
            case 3: { // double
                double value1 = toDouble(o1);
                // compareDoubles gives a total order here, NaN included.
                return compareDoubles(value1, toDouble(o2));
            }

            case 11:
            case 9:
            case 8:
            case 10:
            case 6:
                // no ordering for these types
                break;
        }

        return 0;
    }


    /**
     * version selects the column layout through getColumnsFor and is passed on to nested reads.
     * The type name must be registered in PersistenceDriver.TABLES.
     */
    public static Record readObject(DataInputStream in, int version) throws IOException {
        String typeKey = in.readUTF();

        if (typeKey.equals("NULL_OBJECT")) {
            return null;
        }

        ObjectType ctype = (ObjectType)PersistenceDriver.TABLES.get(typeKey);
        Record object = ctype.createEntity();

        Column[] columns = object.type.getColumnsFor(version);
        for (int i = 0; i < columns.length; i++) {
            Column c = columns[i];
            Object value = readValue(in, version);
            // Each value passes through setObject, so a tag that does not match a declared
            // column's type throws, and a null leaves the field absent.
            object.setObject(c.name, value);
        }

        return object;
    }


    public static Object readValue(DataInputStream in, int version) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case 1: // long
                return new Long(in.readLong());

            case 2: // int
                return new Integer(in.readInt());

            case 4: // float
                return new Float(in.readFloat());

            case 3: // double
                return new Double(in.readDouble());

            case 5: // date
                return new Date(in.readLong());

            case 6: // boolean
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;

            case 7: // string
                return in.readUTF();

            case 8: // byte array
                // A stream that ends early gives a short array that is logged and returned, not
                // thrown.
                int len = readLength(in);
                byte[] b = readBytes(in, len);
                if (b.length != len) {
                    log.warn("CustomObject", "Unable to read byte array. Wanted " + len + ", got" + b.length);
                }
                return b;

            case 9: // list
                len = readLength(in);
                // Initial capacity is capped at 1024, so a large declared length does not allocate
                // up front; the list grows only as elements are actually read.
                SortableList list = new SortableList(Math.min(len, 1024));
                for (int i = 0; i < len; i++) {
                    list.add(readValue(in, version));
                }
                return list;

            case 10: // map
                len = readLength(in);
                EnumerableMap map = new EnumerableMap(Math.min(len, 1024));
                for (int i = 0; i < len; i++) {
                    Object key = readValue(in, version);
                    Object value = readValue(in, version);
                    map.put(key, value);
                }
                return map;

            case 11: // record
                return readObject(in, version);

            case 0: // null
                return null;
        }

        throw new IOException("Unrecognized type loaded: " + type);
    }

    /**
     * A negative count is rejected before any buffer or loop uses it.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("Invalid length loaded: " + len);
        }
        return len;
    }

    /**
     * Reads in chunks of up to 8192 bytes and stops at end of stream, so memory grows with the
     * data actually present, not the declared length. Example: len 20000 takes at least three
     * reads (8192, 8192, 3616), and more if the stream returns fewer bytes.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int total = 0;
        while (total < len) {
            int n = in.read(chunk, 0, Math.min(chunk.length, len - total));
            if (n < 0) {
                break;
            }
            buffer.write(chunk, 0, n);
            total += n;
        }
        return buffer.toByteArray();
    }

    /**
     * Values that are neither less nor greater are ordered by their bit patterns. This puts -0.0
     * below 0.0 (its sign bit makes the long negative) and NaN above positive infinity.
     */
    private static int compareDoubles(double value1, double value2) {
        if (value1 < value2) {
            return -1;
        }

        if (value1 > value2) {
            return 1;
        }

        // get the bits
        long bits1 = Double.doubleToLongBits(value1);
        long bits2 = Double.doubleToLongBits(value2);

        // compare them as longs
        if (bits1 == bits2) {
            return 0;
        } else if (bits1 < bits2) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * A null value removes the key, so stored fields are never null, and absent and null look the
     * same to the getters and the serializer.
     */
    public void setObject(String key, Object value) {
        if (value != null) {
            checkType(key, value);
            super.put(key, value);
        } else {
            if (containsKey(key)) {
                remove(key);
            }
        }
    }

    public void setBoolean(String key, boolean value) {
        setObject(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setInt(String key, int value) {
        setObject(key, new Integer(value));
    }

    public void setLong(String key, long value) {
        setObject(key, new Long(value));
    }

    public void setFloat(String key, float value) {
        setObject(key, new Float(value));
    }

    public void setDouble(String key, double value) {
        setObject(key, new Double(value));
    }

    public String getString(String key) {
        return getStringOr(key, "");
    }

    /**
     * Uses the stored object's toString, so a Date gives Date.toString here rather than the
     * millisecond count that toText produces.
     */
    public String getStringOr(String key, String def) {
        Object obj = get(key);
        if (obj != null) {
            return obj.toString();
        }
        return def;
    }

    public Object getObject(String key) {
        return getObjectOr(key, null);
    }

    public Object getObjectOr(String key, Object def) {
        Object result = get(key);

        return (result != null) ? result : def;
    }

    public boolean getBoolean(String key) {
        return getBooleanOr(key, false);
    }

    /**
     * Absent fields return the given default; present ones go through isTrue, so the string "yes"
     * reads as false.
     */
    public boolean getBooleanOr(String key, boolean value) {
        Object v = get(key);
        return (v != null) ? isTrue(v) : value;
    }

    public int getInt(String key) {
        return getIntOr(key, 0);
    }

    public int getIntOr(String key, int value) {
        Object v = get(key);
        return (v != null) ? toInt(v) : value;
    }

    public long getLong(String key) {
        return getLongOr(key, 0);
    }

    public long getLongOr(String key, long value) {
        Object v = get(key);
        return (v != null) ? toLong(v) : value;
    }

    public float getFloat(String key) {
        return getFloatOr(key, 0);
    }

    public float getFloatOr(String key, float value) {
        Object v = get(key);
        return (v != null) ? toFloat(v) : value;
    }

    public double getDouble(String key) {
        return getDoubleOr(key, (double) 0);
    }

    public double getDoubleOr(String key, double value) {
        Object v = get(key);
        return (v != null) ? toDouble(v) : value;
    }

    public Date getDate(String key) {
        return getDateOr(key, null);
    }

    public Date getDateOr(String key, Date value) {
        Object v = get(key);
        return (v != null) ? toDate(v) : value;
    }

    /**
     * Without a key column the result is "AG" plus the current time, which differs between calls.
     * With a key column that has no value, it throws.
     */
    public String getPrimaryKey() {
        Column c = type.keyColumn;
        if (c == null) {
            return "AG" + System.currentTimeMillis();
        } else {
            Object obj = this.getObject(c.name);
            if (obj == null) {
                throw new NullPointerException("Primary key not populated");
            }
            return toText(obj);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal records have equal map contents and types that match by ObjectType.equals;
        // hashCode uses only the type, which is consistent with this.
        if (super.equals(o) == false) {
            return false;
        }

        if (!(o instanceof Record)) {
            return false;
        }

        Record d = (Record)o;
        if (this.type != null ? (this.type.equals(d.type) == false) : (d.type != null)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = (this.type != null ? this.type.hashCode() : 0);
        return result;
    }

    /**
     * Reads from this record the field named by o's key column, and from o the field named by this
     * record's key column. For records of one type these name the same field.
     */
    public int compareTo2(Record o) {
        return compareValues(getObject(o.type.keyColumn.name), o.getObject(type.keyColumn.name));
    }

    @Override
    public String toString() {
        Column c = type.keyColumn;
        // Checked first so that a record with an empty key column prints instead of hitting the
        // exception in getPrimaryKey.
        if (c != null && getObject(c.name) == null) {
            return "Type: " + type + ", null";
        }
        return "Type: " + type + ", " + getPrimaryKey();
    }
}
