/*
 * Defines the persisted message record: its column layout, its object type and the shared query
 * conditions, all built once in the static initializer. It also provides typed accessors and a
 * save that writes through the polling service's insertRecord, the same call DeleteMessageTask
 * uses.
 */
package app.message;

import app.collect.EnumerableMap;
import app.di.ServiceManager;
import app.util.DateUtil;

import java.util.Date;

import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

public class Message extends Record {
	
	private static final EnumerableMap COLUMNS = new EnumerableMap();
	public static final ObjectType TYPE;

	public static final Condition NOT_DELETED;
	public static final Condition NOT_VIEWED;

	public static final Condition CREATED_TODAY;
	public static final Condition VIEWED;


	static {

		COLUMNS.put(Integer.toString(0),
				(new Column[] { new Column("ID", (byte) 2, 1),
						new Column("AUTHOR", (byte) 7),
						new Column("CREATED_DATE", (byte) 5),
						new Column("SUBJECT", (byte) 7),
						new Column("TEXT", (byte) 7),
						new Column("VIEWED_DATE", (byte) 5),
						new Column("DELETED_DATE", (byte) 5),
						new Column("IS_VIEWED", (byte) 6) }));

		TYPE = new ObjectType("Message", COLUMNS, Message.class);

		NOT_DELETED = new Condition("DELETED_DATE", 1, Condition.MISSING);
		NOT_VIEWED = new Condition("IS_VIEWED", 2, Boolean.TRUE);
		
		// startOfToday is read only once, when the class is initialized. This condition therefore
		// keeps that day's start for the rest of the process and still uses it after midnight.
		CREATED_TODAY = new Condition("CREATED_DATE", 4, new Date(DateUtil.startOfToday()));
		// Every read message, whatever the day it was read on (the Read filter).
		VIEWED = new Condition("IS_VIEWED", 4, Boolean.TRUE);
	}
	
	public Message() {
		super(TYPE);
	}

	public Message(int id) {
		super(TYPE);
		setInt("ID", id);
	}

	public int getId() {
		return getInt("ID");
	}

	public String getSubject() {
		return getString("SUBJECT");
	}

	public int save() {
		return ServiceManager.getInstance().getPollingService().insertRecord(this);
	}
}
