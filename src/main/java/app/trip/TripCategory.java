/*
 * A persisted trip category record with an id, display name, numeric value and default flag,
 * stored through the schema built once in the static block.
 */
package app.trip;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class TripCategory extends Record {

    private static final EnumerableMap fieldDefs;
    public static final ObjectType schema;

    static {
        fieldDefs = new EnumerableMap();
        fieldDefs.put(Integer.toString(0),
                new Column[] { new Column("ID", (byte) 2, 1), new Column("NAME", (byte) 7),
                        new Column("VALUE", (byte) 3), new Column("SET_DEFAULT",(byte)6) });
        schema = new ObjectType("TripCategory", fieldDefs, TripCategory.class);
    }

    public TripCategory() {
        super(schema);
    }

    /**
     * Sets only id, name and value; SET_DEFAULT is left unset.
     */
    public TripCategory(int id, String name, double value) {
        super(schema);
        setInt("ID", id);
        setObject("NAME", name);
        setDouble("VALUE", value);

    }

    public int getId() {
        // Falls back to -1 when ID is unset, which is the value EditTripTask treats as no
        // category.
        return getIntOr("ID", -1);
    }

    public String getName() {
        return getString("NAME");
    }

    public double getValue() {
        return getDouble("VALUE");
    }
    
    public boolean isSetDefault(){
    	return getBoolean("SET_DEFAULT");
    }

    @Override
    public String toString() {
        return getString("NAME");
    }

}
