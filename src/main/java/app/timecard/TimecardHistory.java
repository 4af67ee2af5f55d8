package app.timecard;

import app.collect.EnumerableMap;
import app.util.UserSettings;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

import java.util.Date;

/** Record used to store the history of timecard actions */
public class TimecardHistory extends Record
{
    /** The last unique id assigned to a record */
    private static int lastId;

    /** The EnumerableMap used to store the fields in the AbstractRecord */
    private static final EnumerableMap fieldDefinitions = new EnumerableMap();

    /** A static ObjectType used to keep track of this class */
    public static final ObjectType TABLE;

    /** A Static constructor that defines the column types */
    static {
        // Column ID carries the extra flag 1; the other columns have none.
        Column[] columns0 = new Column[]{
                new Column("ID", (byte) 2, 1),
                new Column("DATE", (byte) 5),
                new Column("NAME", (byte) 7),
                new Column("WORKER_ID", (byte) 2),
        };
        fieldDefinitions.put(Integer.toString(0), columns0);
        TABLE = new ObjectType("TimecardHistory", fieldDefinitions, TimecardHistory.class);
    }

    /** Empty constructor */
    public TimecardHistory() {
        super(TABLE);
    }

    /**
     * Constructor that accepts the parameters used to create a history record to be stored
     * @param workerID     the worker id
     * @param date         the time of the action
     * @param action         the timecard action whose name is stored
     */
    public TimecardHistory(int workerID, Date date, TimecardAction action) {
        super(TABLE);
        // Set a unique id
        setInt("ID", nextId());
        setInt("WORKER_ID",  workerID);
        setObject("DATE", date);
        setObject("NAME", action.getName());
    }

    // Utility Methods

    /** Method to set the next unique id */
    private static int nextId() {
        // The counter lives in the settings store so ids keep increasing across restarts; it is
        // read as int but saved as long.
        int currentID = UserSettings.getInt("TIMECARD_HISTORY_ID", 0 );
        lastId = currentID + 1;
        // The counter is written before the record is inserted, so an id is used up even if the
        // insert fails.
        UserSettings.setLong("TIMECARD_HISTORY_ID", lastId);
        return lastId;
    }

    public String getName2() {
        return this.getString("NAME");
    }

    public Date getDate() {
        return this.getDate("DATE");
    }

}
