/*
 * A persisted point-of-interest record with an id, name, address, phone, info text and
 * coordinates. The static block defines the columns and the shared DESCRIPTOR once, under the type
 * name "POI". Each getter and setter reads or writes one of those columns by its literal name.
 */
package app.fleet;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class PointOfInterest extends Record{
	

	/** The descriptor. */
	public static final ObjectType DESCRIPTOR;

	/** The fields. */
	private static final EnumerableMap FIELDS;
	static {
		FIELDS = new EnumerableMap();
		// All seven columns are registered under key "0"; the accessor names below must match
		// these column names exactly.
		FIELDS.put(Integer.toString(0), new Column[] {
				new Column("ID", (byte) 2, 1),
				new Column("NAME", (byte)7),
				new Column("ADDRESS", (byte)7),
				new Column("PHONE", (byte)7),
				new Column("INFO", (byte)7),
				new Column("LATITUDE", (byte)3),
				new Column("LONGITUDE", (byte)3) });
		
        DESCRIPTOR = new ObjectType("POI", FIELDS, PointOfInterest.class);
	}
	
    
	public PointOfInterest()
	{
		super(DESCRIPTOR);
	}
	

	/**
	 * Sets only ID; the other columns stay unset until their setters are called.
	 */
	public PointOfInterest(int id)
	{
		super(DESCRIPTOR);
		setInt("ID", id);
	}



	public String getAddress()
    {
        return getString("ADDRESS");
    }



    public String getInfo()
    {
        return getString("INFO");
    }



    /**
     * Latitude and longitude are stored as doubles through getDouble and setDouble.
     */
    public double getLatitude()
    {
        return getDouble("LATITUDE");
    }


    public double getLongitude()
    {
        return getDouble("LONGITUDE");
    }


    public String getName()
    {
        return getString("NAME");
    }


    public String getPhone()
    {
        return getString("PHONE");
    }


    public void setAddress(String address)
    {
        setObject("ADDRESS",address);
    }



    public void setInfo(String info)
    {
        setObject("INFO",info);
    }



    public void setLatitude(double latitude)
    {
        setDouble("LATITUDE",latitude);
    }



    public void setLongitude(double longitude)
    {
        setDouble("LONGITUDE",longitude);
    }



    public void setName(String name)
    {
    	setObject("NAME",name);
    }



    public void setPhone(String phone)
    {
    	setObject("PHONE",phone);
    }

}
