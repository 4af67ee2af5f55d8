/*
 * Persistent record type for key–value mappings in the "KeyMapping" table. Its version-0 schema
 * has KEY and VALUE columns, and the two-argument constructor fills both.
 */
package app.resources;

import app.collect.EnumerableMap;

import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class KeyMappingEntry extends Record{
	
	private static final EnumerableMap fieldsByVersion = new EnumerableMap();
	
	static {
		int version = 0;
		fieldsByVersion.put(Integer.toString(version),new Column[] {
			    new Column("KEY", (byte) 7, 1),
			    new Column("VALUE", (byte) 7),			    
		});
	}
	
	public static final ObjectType SCHEMA = new ObjectType( "KeyMapping", fieldsByVersion,KeyMappingEntry.class);
	
	public KeyMappingEntry() {
		super(SCHEMA);
	}
	
	public KeyMappingEntry(String key,String value) {
		super(SCHEMA);
		setObject("KEY",key);
		setObject("VALUE",value);
	}
	
}
