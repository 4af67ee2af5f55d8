/*
 * A persisted record for one route step, holding its sequence number and instruction text. The
 * static block builds the column table and the shared DESCRIPTOR once. Both constructors bind to
 * it, and only the two-argument one fills the columns.
 */
package app.directions;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class DrivingDirectionStep extends Record {

	public static final ObjectType DESCRIPTOR;
	private static final EnumerableMap FIELDS;
	static {
		FIELDS = new EnumerableMap();
		FIELDS
				.put(
						Integer.toString(0),
						new Column[] {
								new Column("SEQUENCE_NUMBER", (byte) 2,
										1),
								new Column("DIRECTION_STRING", (byte) 7) });

        DESCRIPTOR = new ObjectType("DrivingDirectionStep", FIELDS, DrivingDirectionStep.class);
	}

	public DrivingDirectionStep() {
		super(DESCRIPTOR);
	}

	public DrivingDirectionStep(int sequenceNumber, String direction) {
		super(DESCRIPTOR);
		this.setInt("SEQUENCE_NUMBER", sequenceNumber);
		this.setObject("DIRECTION_STRING", direction);
	}

	public String getDirectionString() {
		return this.getString("DIRECTION_STRING");
	}

}
