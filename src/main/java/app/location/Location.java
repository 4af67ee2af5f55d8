/*
 * Defines the stored Location record type with a single column layout and wraps its columns in
 * typed getters. The static block fills the layout map before the ObjectType is built. The two
 * Condition constants are shared filters on DELETED_DATE and IS_VIEWED. Getters look columns up by
 * name, so each name must match the layout exactly.
 */
package app.location;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

/**
 * Persisted location record with one layout under key "0"; ADDRESS holds a nested Address.
 */
public class Location extends Record {
	/**
	 * Only key "0" is filled, so every Location record uses this one column set.
	 */
	private static final EnumerableMap definitions = new EnumerableMap();

	static {
		definitions.put(Integer.toString(0), new Column[] {
				new Column("GUID", (byte) 7, 1),
				new Column("NAME", (byte) 7),
				new Column("REFERENCE_NUMBER", (byte) 7),
				new Column("CREATED_DATE", (byte) 5),
				new Column("DELETED_DATE", (byte) 5),
				new Column("IS_VIEWED", (byte) 6),
				new Column("ADDRESS", (byte) 11),
				new Column("SEQUENCE_NUMBER", (byte) 2),
				new Column("CONTACT_NAME", (byte) 7),
				new Column("CONTACT_PHONE", (byte) 7)});
	}

	/**
	 * Declared after the static block, and static initializers run in textual order, so key "0" is
	 * already in the map when this ObjectType is built.
	 */
	public static final ObjectType schema = new ObjectType("Location",
			definitions, Location.class); 
	/**
	 * Matches records whose DELETED_DATE is missing, which selects locations not yet deleted.
	 */
	public static final Condition deletedDateField = new Condition(
			"DELETED_DATE", 1, Condition.MISSING);
	/**
	 * Matches records whose IS_VIEWED is TRUE.
	 */
	public static final Condition isViewedField = new Condition("IS_VIEWED",
			2, Boolean.TRUE);

	public Location() {
		super(schema);
	}

	public Address getAddress()
	{
		// The cast assumes ADDRESS holds an Address; a missing value gives whatever getObject
		// returns for an absent key.
		return (Address) getObject("ADDRESS");
	}

	public String getContactName()
	{
		return getString("CONTACT_NAME");
	}

	public String getContactPhone()
	{
		return getString("CONTACT_PHONE");
	}

	public String getGuid()
	{
		return getString("GUID");
	}

	public String getLocationName()
	{
		return getString("NAME");
	}

	public String getReferenceNumber()
	{
		return getString("REFERENCE_NUMBER");
	}

}
