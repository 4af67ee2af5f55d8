/*
 * A stored record for one outgoing message, holding a numeric ID, the message type, a time stamp
 * and the raw data bytes. The static block builds its schema once. The data constructor gives each
 * new message the next ID, continuing after the highest ID the polling service has already stored.
 */
package app.comm;

import app.collect.EnumerableMap;
import app.collect.SortComparator;
import app.collect.SortableList;
import app.di.ServiceManager;
import java.util.Date;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class DispatchMessage extends Record {
	/**
	 * While it is 0, numbering has not yet been resumed from storage.
	 */
	private static int nextId;
	private static final EnumerableMap fieldSpecs = new EnumerableMap();
	public static final ObjectType descriptor;
	
	static 
	{
		Column[] columns = 
		{
			new Column("ID", (byte) 2, 1),
			new Column("MESSAGE_TYPE_ID", (byte) 7),
			new Column("TIME_STAMP", (byte) 5),
			new Column("DATA", (byte) 8)
		};
		fieldSpecs.put(Integer.toString(0), columns);
		
		descriptor = new ObjectType(
			"DispatchMessage", 
			fieldSpecs, 
			DispatchMessage.class);
	}
	
	/**
	 * Builds an empty record with no fields set.
	 */
	public DispatchMessage()
	{
		super(descriptor);
	}

	public DispatchMessage(String messageTypeId, Date timeStamp, byte[] data) 
	{
		super(descriptor);
		
		// A stored query runs only while nextId is 0. For example, stored IDs 3, 7 and 5 sort to
		// 3, 5, 7 and give a nextId of 8. With nothing stored, nextId stays 0, the first message
		// gets ID 0, and later messages skip the query.
		if(nextId == 0)
		{//continue numbering after the highest stored ID
			SortableList records = ServiceManager.getInstance().getPollingService().queryAll(descriptor);
			SortableList sortedRecords = records.sortedCopy(
					new SortComparator()
					{
						@Override
						public int compare(Object o1, Object o2) 
						{
							DispatchMessage result1 = (DispatchMessage) o1;
							DispatchMessage result2 = (DispatchMessage) o2;
							int id1 = result1.getInt("ID");
							int id2 = result2.getInt("ID");
							return id1 - id2;
						}
					
					}
					);
			if(sortedRecords != null && sortedRecords.size() > 0)
			{
				int lastId = 0;
				DispatchMessage lastMsg = (DispatchMessage) sortedRecords.get(sortedRecords.size() - 1);
				if(lastMsg != null)
					lastId = lastMsg.getInt("ID");
				else
					lastId = sortedRecords.size();
				nextId = lastId + 1;
			}
		}
		
		setInt("ID", nextId++);
		setObject("MESSAGE_TYPE_ID", messageTypeId);
		setObject("TIME_STAMP", timeStamp);
		setObject("DATA", data);
	}

	public String getMessageTypeId() {
		return getString("MESSAGE_TYPE_ID");
	}
}
