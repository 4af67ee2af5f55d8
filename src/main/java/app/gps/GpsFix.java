/*
 * Record whose schema declares two column layouts, keyed "0" and "1"; the second repeats the ten
 * columns of the first and adds satellite count, GPS mode and a cell-site flag. The static block
 * builds both layouts and the schema before any instance exists, and every constructor hands that
 * schema to Record. All field access then goes through Record's named setters and getters. The
 * getters read position, accuracy, status and time, while distanceMiles and hasValidPosition
 * derive values from those columns.
 */
package app.gps;

import app.collect.EnumerableMap;
import app.util.Trig;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

import java.util.Date;

public class GpsFix extends Record {
	/**
	 * Holds both layouts under string keys, so layout 0 is stored under Integer.toString(0) and
	 * layout 1 under Integer.toString(1).
	 */
	private static final EnumerableMap fieldDefinitions = new EnumerableMap();

	public static final ObjectType schema;
	static {
		fieldDefinitions.put(Integer.toString(0), new Column[] {
			new Column("TIME_STAMP", (byte) 5, 1), 
			new Column("STATUS_CODE", (byte) 2), 
			new Column("STATUS_MESSAGE", (byte) 7), 
			new Column("HORIZONTAL_ACCURACY", (byte) 3), 
			new Column("VERTICAL_ACCURACY", (byte) 3),
			new Column("LATITUDE", (byte) 3), 
			new Column("LONGITUDE", (byte) 3),
			new Column("ALTITUDE", (byte) 3), 
			new Column("SPEED", (byte) 3),
			new Column("DIRECTION", (byte) 3) });

		// Layout 1 keeps the same first ten columns in the same order as layout 0, so those
		// positions line up across both layouts.
		fieldDefinitions.put(Integer.toString(1), new Column[] {
			new Column("TIME_STAMP", (byte) 5, 1), 
			new Column("STATUS_CODE", (byte) 2), 
			new Column("STATUS_MESSAGE", (byte) 7), 
			new Column("HORIZONTAL_ACCURACY", (byte) 3), 
			new Column("VERTICAL_ACCURACY", (byte) 3),
			new Column("LATITUDE", (byte) 3), 
			new Column("LONGITUDE", (byte) 3),
			new Column("ALTITUDE", (byte) 3), 
			new Column("SPEED", (byte) 3),
			new Column("DIRECTION", (byte) 3),
			new Column("SATELLITE_COUNT", (byte) 2),
			new Column("GPS_MODE", (byte) 2),
			new Column("IS_CELL_SITE_FIX", (byte) 6)});

		// The anonymous subclass fixes which layout key a field position resolves to.
		schema = new ObjectType("GpsFix", fieldDefinitions, GpsFix.class) {
			@Override
			public int getColumnKey(int fieldPosition) {
				// Positions 6 and 7 resolve to key 0 and every other position resolves to key 1;
				// for example, position 3 gives 1 and position 7 gives 0.
				return ((fieldPosition == 6) || (fieldPosition == 7)) ? 0 : 1;
			}
		};
	}
	
	/**
	 * Leaves every column unset; buildFix in GpsProvider fills one in field by field.
	 */
	public GpsFix() {
		super(schema);
	}

	/**
	 * Sets only status and time, so position columns stay unset for status-only fixes.
	 */
	public GpsFix(int status, long timestamp) {
		super(schema);
		setInt("STATUS_CODE", status);
		setObject("TIME_STAMP", new Date(timestamp));
	}

	public GpsFix(int status, String message, long timestamp) {
		super(schema);
		setInt("STATUS_CODE", status);
		setObject("STATUS_MESSAGE", message);
		setObject("TIME_STAMP", new Date(timestamp));
	}

	/**
	 * Computes the great circle distance in miles to the specified coordinate.
	 * @return distance in miles.
	 */
	public double distanceMiles(double latitude, double longitude) {
		// Both points are converted to radians before the spherical law of cosines is applied; the
		// Javadoc's "specified coordinate" is the argument pair and the other point is this fix's
		// own latitude and longitude.
		latitude = Math.toRadians(latitude);
		longitude = Math.toRadians(longitude);
		double lat1 = Math.toRadians(getLatitude());
		double lon1 = Math.toRadians(getLongitude());
		// 3963 is the Earth radius in miles that the result is scaled by; for two points one
		// degree of latitude apart on the same meridian the sum reduces to cos(1°), its arc cosine
		// is about 0.01745 radians, and 3963 × 0.01745 gives about 69.2 miles.
		return 3963 * Trig.acos(Math.sin(lat1) * Math.sin(latitude)
			+ Math.cos(lat1) * Math.cos(latitude)
			* Math.cos(longitude - lon1));
	}

	public float getDirection() {
		return getFloat("DIRECTION");
	}

	/**
	 * The result is negative when the stored timestamp is ahead of the device clock.
	 */
	public long getAgeMillis() {
		return System.currentTimeMillis() - getLong("TIME_STAMP");
	}

	/**
	 * -1 is passed as the fallback to getDoubleOr for a fix whose accuracy column was never set.
	 */
	public double getHorizontalAccuracy() {
		return getDoubleOr("HORIZONTAL_ACCURACY", -1);
	}

	public double getLatitude() {
		return getDouble("LATITUDE");
	}

	public double getLongitude() {
		return getDouble("LONGITUDE");
	}

	public double getSpeed() {
		return getDouble("SPEED");
	}

	public int getStatusCode() {
		return getInt("STATUS_CODE");
	}

	public String getStatusMessage() {
		return getString("STATUS_MESSAGE");
	}

	public long getTimestamp() {
		return getLong("TIME_STAMP");
	}

	/**
	 * A position counts as valid only with status 0 and a nonzero latitude, so a status-0 fix
	 * lying exactly on the equator is reported as invalid.
	 */
	public boolean hasValidPosition() {
		return (getInt("STATUS_CODE") == 0) && (getDouble("LATITUDE") != 0);
	}

	/**
	 * Prints status, raw timestamp and message only; coordinates are left out.
	 */
	@Override
	public String toString() {
		return "GpsFix: " + "SC: " + getStatusCode() + ", TS: "
			+ getLong("TIME_STAMP") + ", SM: " + getString("STATUS_MESSAGE");
	}
}
