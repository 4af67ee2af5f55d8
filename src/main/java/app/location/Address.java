/*
 * Defines an address record stored through the persistence layer, with street, suite, city, state,
 * ZIP, country and coordinate columns. Two column layouts are registered under the keys "0" and
 * "1", the second adding IS_OVERRIDDEN_COORDINATE, and the schema's getColumnKey chooses between
 * them by index. Both constructors bind the record to that shared schema, the accessors read
 * columns by name, and format and hasAddress combine the text parts.
 */
package app.location;

import app.collect.EnumerableMap;
import app.resources.TextResources;
import app.util.StringUtil;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class Address extends Record {
    public Address()
    {
        super(schema);
    }
	
	/**
	 * Layouts are keyed by the strings "0" and "1". This map and its static block must stay above
	 * the schema block, because static initializers run in textual order and ObjectType must
	 * receive the map already filled.
	 */
	private static final EnumerableMap definitions = new EnumerableMap();
	//1 = AddressWithCoordinate - 9 Columns
	//0 = Address - 8 Columns
	static
	{
		definitions.put(Integer.toString(1), new Column [] { 
			new Column("STREET", (byte) 7),
			new Column("SUITE", (byte) 7),
			new Column("CITY", (byte) 7),
			new Column("STATE", (byte) 7),
			new Column("ZIP", (byte) 7),
			new Column("COUNTRY", (byte) 7),
			new Column("LATITUDE", (byte) 3),
			new Column("LONGITUDE", (byte) 3),
			new Column("IS_OVERRIDDEN_COORDINATE", (byte) 6)});
		definitions.put(Integer.toString(0), new Column [] { 
			new Column("STREET", (byte) 7),
			new Column("SUITE", (byte) 7),
			new Column("CITY", (byte) 7),
			new Column("STATE", (byte) 7),
			new Column("ZIP", (byte) 7),
			new Column("COUNTRY", (byte) 7),
			new Column("LATITUDE", (byte) 3),
			new Column("LONGITUDE", (byte) 3)});
	}
    
	/**
	 * Shared by every Address instance; both constructors pass it to Record.
	 */
	public static final ObjectType schema;
	
	static
	{
		schema = new ObjectType("Address", definitions, Address.class){
			@Override
			public int getColumnKey(int index) {
				// Indexes above 21 select layout "1", which has the override flag, and all others
				// select layout "0". For example, 22 gives 1 and 21 gives 0.
				return (index > 21) ? 1 : 0;
			}
		};
	}
	
	/**
	 * Sets only the six text columns; latitude, longitude and the override flag are not set here.
	 */
	public Address(String street, String suite, String city, String state, String zip, String country)
	{
		super(schema);
		setObject("STREET", street);
		setObject("SUITE", suite);
		setObject("CITY", city);
		setObject("STATE", state);
		setObject("ZIP", zip);
		setObject("COUNTRY", country);
	}

	/**
	 * Format address in a human-readable string.
	 */
	public String format(boolean multiLine)
	{
		TextResources resources = TextResources.getInstance();
		String noAddress = resources.getText("address.noaddress");

		StringBuffer addressBuffer = new StringBuffer();
		// COUNTRY is never added. Only the suite and city separators depend on multiLine: a
		// newline in multi-line mode, otherwise ", " before suite and a space before city.
		StringUtil.appendIfNotEmpty(addressBuffer, getString("STREET"), "");
		StringUtil.appendIfNotEmpty(addressBuffer, getString("SUITE"), (multiLine) ? "\n" : ", ");
		StringUtil.appendIfNotEmpty(addressBuffer, getString("CITY"), (multiLine) ? "\n" : " ");
		StringUtil.appendIfNotEmpty(addressBuffer, getString("STATE"), ", ");
		StringUtil.appendIfNotEmpty(addressBuffer, getString("ZIP"), " ");

		// An empty buffer, meaning no part was appended, yields the localized address.noaddress
		// text instead.
		return (addressBuffer.length() > 0) ? addressBuffer.toString() : noAddress;
	}

	/**
	 * Return suite #
	 */
	public String getSuite()
	{
		return getString("SUITE");
	}

	/**
	 * Return city name
	 */
	public String getCity()
	{
		return getString("CITY");
	}
	
	/**
	 * Return country name
	 */
	public String getCountry()
	{
		return getString("COUNTRY");
	}

	/**
	 * Return latitude
	 */
	public double getLatitude()
	{
		return getDouble("LATITUDE");
	}

	/**
	 * Return longitude 
	 */
	public double getLongitude()
	{
		return getDouble("LONGITUDE");
	}

	/**
	 * Return state name
	 */
	public String getState()
	{
		return getString("STATE");
	}

	/**
	 * Return street
	 */
	public String getStreet()
	{
		return getString("STREET");
	}

	/**
	 * Return ZIP
	 */
	public String getZip()
	{
		return getString("ZIP");
	}

	/**
	 * Check whether address is available
	 */
	public boolean hasAddress()
	{
		// COUNTRY is left out, so a country alone does not count as an address; missing parts
		// count as blank.
		return !StringUtil.isBlank(getStreet()) ||
			   !StringUtil.isBlank(getSuite()) ||
			   !StringUtil.isBlank(getCity()) ||
			   !StringUtil.isBlank(getState()) ||
			   !StringUtil.isBlank(getZip()); 
	}

	/**
	 * Check whether GPS coordinates are available
	 */
	public boolean hasCoordinates()
	{
		// Checks that both keys are present rather than what they hold, so a stored 0.0 coordinate
		// still counts.
		return containsKey("LATITUDE") &&  containsKey("LONGITUDE");
	}
	
	/** 
	 * Check whether coordinates are overridden
	 */
	public boolean isOverridden()
	{
		return getBoolean("IS_OVERRIDDEN_COORDINATE");
	}	
}
