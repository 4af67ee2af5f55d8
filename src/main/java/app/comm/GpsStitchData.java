/*
 * A stored record that links an event's execution time with GPS fixes: the fix for the event, the
 * last valid fix and an approximate fix. A flag marks when the record can be sent. The static
 * block builds its schema once, the accessors read and write the named columns, and deleteById
 * removes a stored record through the polling service.
 */
package app.comm;

import app.collect.EnumerableMap;
import app.di.ServiceManager;
import app.gps.GpsFix;
import java.util.Date;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class GpsStitchData extends Record 
{
	private static final EnumerableMap fieldSpecs = new EnumerableMap();
	
	public static final ObjectType descriptor;
	
	static 
	{
		Column[] columns = 
		{
			new Column("ID", (byte) 1, 1),
			new Column("READY_TO_SEND", (byte) 6),
			new Column("EVENT_GPS", (byte) 11),
			new Column("LAST_VALID_GPS", (byte) 11),
			new Column("APPROX_GPS", (byte) 11),
			new Column("EVENT_EXECUTION_TIME", (byte) 5)
		};
		fieldSpecs.put(Integer.toString(0), columns);
		
		descriptor = new ObjectType(
				"GpsStitchData", 
				fieldSpecs, 
				GpsStitchData.class);
	}
	
	public GpsStitchData()
	{
		super(descriptor);
	}

	/**
	 * Leaves the three GPS fields unset, to be filled later through their setters.
	 */
	public GpsStitchData(boolean readyToSend, Date eventExecutionTime) 
	{
		super(descriptor);
		// The ID is the construction time in milliseconds.
		setLong("ID", System.currentTimeMillis());
		setBoolean("READY_TO_SEND", readyToSend);
		setObject("EVENT_EXECUTION_TIME", eventExecutionTime);
	}

	/**
	 * Deletes the stored record with that id; this record's ID field does not change.
	 */
	public void deleteById(long id) 
	{
		// The id is boxed as a Long, the same type as the millisecond value the constructor stores
		// in ID.
		ServiceManager.getInstance().getPollingService().deleteByKey(descriptor, new Long(id));
	}
	
	/**
	 * Each GPS getter casts the stored column object to GpsFix.
	 */
	public GpsFix getApproxGps() {
		return (GpsFix) getObject("APPROX_GPS");
	}

	public long getEventExecutionTime() {
		return getLong("EVENT_EXECUTION_TIME");
	}
	
	public GpsFix getEventGps()
	{
		return (GpsFix) getObject("EVENT_GPS");
	}
	
	public long getId()
	{
		return getLong("ID");
	}
	
	public GpsFix getLastValidGps() {
		return (GpsFix) getObject("LAST_VALID_GPS");
	}

	public boolean isReadyToSend()
	{
		return getBoolean("READY_TO_SEND");
	}

	public void setApproxGps(GpsFix approxGps) {
		setObject("APPROX_GPS", approxGps);
	}

	public void setEventGps(GpsFix eventGps) {
		setObject("EVENT_GPS", eventGps);
	}
	
	public void setLastValidGps(GpsFix lastValidGps) {
		setObject("LAST_VALID_GPS", lastValidGps);
	}

	public void setReadyToSend(boolean isReadyToSend) {
		setBoolean("READY_TO_SEND", isReadyToSend);
	}
}
