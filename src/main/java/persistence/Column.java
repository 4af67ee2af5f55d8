/*
 * Describes one named, typed field of a stored object type, with a byte type code and a flag
 * bitmask. typeOf maps a runtime value to the same byte codes that getTypeName labels, and Record
 * writes these codes as the tag before each serialized value and checks them when a column is set.
 * sameColumns compares two column layouts for ObjectType.equals.
 */
package persistence;

import app.collect.EnumerableMap;
import app.collect.SortableList;

import java.util.Date;

public class Column {
    public final String name;
    public final byte type;
    public final int flags;

    /**
     * flags is a bitmask; ObjectType treats bit 1 as marking the key column.
     */
    public Column(String name, byte type, int flags) {
        this.name = name;
        this.type = type;
        this.flags = flags;
    }

    /**
     * Flags are 0 here, so a column built this way is never picked as the key column.
     */
    public Column(String name, byte type) {
        this.name = name;
        this.type = type;
        this.flags = 0;
    }

    /**
     * Arrays of different lengths are never the same columns; otherwise each position is compared.
     */
    static boolean sameColumns(Column[] one, Column[] two) {
        if (one == null && two == null)  {
            return true;
        }

        if (one == null || two == null) {
            return false;
        }

        if (one.length != two.length) {
            return false;
        }

        int max = one.length;

        int i;
        for (i = 0; i < max; i++) {
            // Column keeps Object's identity equals, so two non-null entries match only when they
            // are the same instance; two nulls at one position also match.
            if ((one[i] == null) ? (two[i] != null) : (one[i].equals(two[i]) == false)) {
                break;
            }
        }

        if (i < max) {
            return false;
        }

        return true;
    }

    /**
     * The codes returned here are the tags Record.writeValue and readValue use on the stream; -1
     * means the value has no tag and writeValue rejects it.
     */
    public static byte typeOf(Object value) {
        if (value instanceof Long) {
            return 1;
        }
        if (value instanceof Integer) {
            return 2;
        }
        if (value instanceof Boolean) {
            return 6;
        }
        if (value instanceof Date) {
            return 5;
        }
        if (value instanceof String) {
            return 7;
        }
        if (value instanceof Double) {
            return 3;
        }
        if (value instanceof Float) {
            return 4;
        }
        if (value instanceof SortableList) {
            return 9;
        }
        // records are maps too, so they are checked before plain maps
        if (value instanceof Record) {
            return 11;
        }
        if (value instanceof EnumerableMap) {
            return 10;
        }
        if (value instanceof byte[]) {
            return 8;
        }
        // null fails every instanceof test above, so this check can sit last and still return 0.
        if (value == null) {
            return 0;
        }

        return -1;
    }

    public String getTypeName() {
        switch (type) {
            case 6: return "boolean";
            case 5: return "Date";
            case 1: return "long";
            case 2: return "integer";
            case 4: return "float";
            case 3: return "double";
            case 7: return "string";
            case 9: return "list";
            case 10: return "map";
            case 11: return "customObject";
            case 0: return "null";
            case 8: return "byteArray";

            default:
                return "Unknown";
        }
    }
}
