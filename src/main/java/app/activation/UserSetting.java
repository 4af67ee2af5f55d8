/*
 * Describes a persisted name/value setting record: a static schema registers the KEY and VALUE
 * columns under entry "0" and builds the UserSetting ObjectType, which both constructors pass to
 * Record; the two-argument form fills both columns.
 */
package app.activation;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class UserSetting extends Record {
    private static final EnumerableMap SCHEMA_FIELDS = new EnumerableMap<>();
    public static final ObjectType DESCRIPTOR;

    static {
        Column[] cols = new Column[]{
                new Column("KEY", (byte) 7, 1),
                new Column("VALUE", (byte) 7)
        };
        SCHEMA_FIELDS.put(Integer.toString(0), cols);
        DESCRIPTOR = new ObjectType("UserSetting", SCHEMA_FIELDS, UserSetting.class);
    }

    public UserSetting() {
        super(DESCRIPTOR);
    }

    public UserSetting(String name, String value) {
        super(DESCRIPTOR);
        setObject("KEY", name);
        setObject("VALUE", value);
    }
}
