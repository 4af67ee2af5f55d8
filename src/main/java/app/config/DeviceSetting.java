/*
 * Maps one named device setting onto a persisted record with a NAME and a VALUE column, read back
 * through getKey and getValue.
 */
package app.config;

import app.collect.EnumerableMap;

import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

/**
 * A device property downloaded from the server (MDM2018 "P" entries of type 1): a NAME and its
 * VALUE, kept one row per name.
 */
public class DeviceSetting extends Record {

	/**
	 * Column layouts keyed by the schema version as text; only version "0" is defined.
	 */
	private static final EnumerableMap fieldsByVersion = new EnumerableMap();

	static {
		fieldsByVersion.put(Integer.toString(0), new Column[] {
			new Column("NAME", (byte) 7, 1),
			new Column("VALUE", (byte) 7),
		});
	}

	/**
	 * Declared after the static block, so the map is already filled when the schema is built.
	 */
	public static final ObjectType SCHEMA = new ObjectType("DeviceSetting", fieldsByVersion, DeviceSetting.class);

	public DeviceSetting() {
		super(SCHEMA);
	}

	public DeviceSetting(String name, String value) {
		super(SCHEMA);
		setObject("NAME", name);
		setObject("VALUE", value);
	}

	public String getKey() {
		return getString("NAME");
	}

	public String getValue() {
		return getString("VALUE");
	}
}
