/*
 * A persisted trip purpose record with an id, display name and default flag, whose schema is built
 * once in the static block. It matches TripCategory without the numeric value.
 */
package app.trip;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class TripPurpose extends Record {
	
	private static final EnumerableMap fieldDefs;
	public static final ObjectType schema;
	
	static {
		fieldDefs = new EnumerableMap();
		fieldDefs.put(Integer.toString(0), 
				new Column[]{new Column("ID", (byte) 2, 1), new Column("NAME", (byte) 7),
				new Column("SET_DEFAULT",(byte)6)});
		schema = new ObjectType("TripPurpose", fieldDefs, TripPurpose.class);
	}

	public TripPurpose() {
		super(schema);
	}

	/**
	 * Sets only id and name; SET_DEFAULT is left unset.
	 */
	public TripPurpose(int id, String name) {
		super(schema);
		
		setInt("ID", id);
		setObject("NAME", name);
		
	}

	public int getId() {
		// Returns -1 when ID is unset, which is the value EditTripTask treats as no purpose.
		return getIntOr("ID", -1);
	}
	
	public String getName() {
		return getString("NAME");
	}
	
	public boolean isSetDefault(){
    	return getBoolean("SET_DEFAULT");
    }
	
	@Override
	public String toString() {
		return getString("NAME");
	}

}
