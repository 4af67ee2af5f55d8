/*
 * Describes the persistence layout of a job's location record: two column sets keyed "0" and "1",
 * where set "1" is set "0" plus CUSTOMER_EMAIL_ID, chosen through the ObjectType's getColumnKey.
 * The getters then read the named columns from the Record storage.
 */
package app.job;

import app.collect.EnumerableMap;
import app.location.Address;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;
import app.di.ServiceManager;

public class JobLocation extends Record {

	/**
	 * Column sets stored under "0" and "1", the same values getColumnKey returns; both must list
	 * JOB_ID first with the same definition so either set describes the same record.
	 */
	private static final EnumerableMap COLUMNS = new EnumerableMap<>();

	public static final ObjectType OBJECT_TYPE;

	static {
		COLUMNS.put(Integer.toString(1), new Column[] {
				new Column("JOB_ID", (byte) 2, 1),
				new Column("CONTACT_NAME", (byte) 7),
				new Column("CONTACT_PHONE", (byte) 7),
				new Column("ADDRESS", (byte) 11), new Column("LOCATION_NAME", (byte) 7),
				new Column("CUSTOMER_EMAIL_ID", (byte) 7) });

		COLUMNS.put(Integer.toString(0), new Column[] {
			new Column("JOB_ID", (byte) 2, 1),
			new Column("CONTACT_NAME", (byte) 7),
			new Column("CONTACT_PHONE", (byte) 7),
			new Column("ADDRESS", (byte) 11), new Column("LOCATION_NAME", (byte) 7)
      });

		// Built after both column sets are put, so the ObjectType receives a fully filled map.
		OBJECT_TYPE = new ObjectType("JobLocation", COLUMNS, JobLocation.class) {

			// Column set 0 (without CUSTOMER_EMAIL_ID) for values up to 21, column set 1 above
			@Override
			public int getColumnKey(int i) {

				if (i <= 21) {
					return 0;
				} else {
					return 1;
				}

			}
		};
	}
	
	public JobLocation() {
		super(OBJECT_TYPE);
	}
	
	public Address getAddress(){
		return (Address) getObject("ADDRESS");
	}
	
	public String getContactName(){
		// Contact name and phone fall back to an empty string, while getCustomerEmail and
		// getLocationName return getString's result unchanged.
		return getStringOr("CONTACT_NAME","");
	}
	
	public String getContactPhone(){
		return getStringOr("CONTACT_PHONE","");
	}
	
	public String getCustomerEmail(){
		return getString("CUSTOMER_EMAIL_ID");
	}
	
	public String getLocationName(){
		return getString("LOCATION_NAME");
	}

	/**
	 * Clears the polling service listener, the same call JobSummaryController.onPause makes.
	 */
	public void unregisterListener() {
		ServiceManager.getInstance().getPollingService().setListener(null);
	}
}
