package app.fleet;

import app.collect.EnumerableMap;

import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

/**
 * Persisted vehicle record with a number, a description and a paired flag. The flag is stored in
 * the STATUS column.
 */
public class Vehicle extends Record {

    private static final EnumerableMap columnMap = new EnumerableMap();
    public static final ObjectType DESCRIPTOR;

    static {
        // Column set registered under key "0"; the descriptor built from it is shared by every
        // Vehicle instance.
        columnMap.put(Integer.toString(0), new Column[]{
                new Column("NUMBER", (byte) 7, 1), new Column("DESCRIPTION", (byte) 7),
                new Column("STATUS", (byte) 6)
        });
        DESCRIPTOR = new ObjectType("Vehicle", columnMap, Vehicle.class);
    }

    public Vehicle() {
        super(DESCRIPTOR);
    }

    public Vehicle(String number, String description, boolean isPaired) {
        super(DESCRIPTOR);
        setObject("NUMBER", number);
        setObject("DESCRIPTION", description);
        setBoolean("STATUS", isPaired);
    }

    public String getNumber() {
        return getString("NUMBER");
    }

    public boolean isPaired() {
        return getBoolean("STATUS");
    }

}
