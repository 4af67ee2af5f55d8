/*
 * Defines a persistable record with an integer ID and four string fields (start date, end date,
 * work minutes, break minutes), registered under one ObjectType schema. The four-argument
 * constructor assigns a new ID through nextId. The first time, nextId starts from the session work
 * id plus a random offset; after that it increments the last stored ID and skips any ID the
 * polling service already finds.
 */
package app.timecard;

import app.di.ServiceManager;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

import java.security.SecureRandom;
import java.util.Random;

public class WeeklySummary extends Record {
    private static final EnumerableMap FIELDS = new EnumerableMap<>();
    public static final ObjectType SCHEMA;
    static {
        FIELDS.put(Integer.toString(0), new Column[] {new Column("ID", (byte) 2, 1), new Column("START_DATE", (byte) 7), new Column("END_DATE", (byte) 7), new Column("WORK_MINUTES", (byte) 7), new Column("BREAK_MINUTES", (byte) 7)});
        SCHEMA = new ObjectType("WeeklySummary", FIELDS, WeeklySummary.class);
    }
    
    public WeeklySummary() {
        super(SCHEMA);
    }
    
    public WeeklySummary(String startDate, String endDate, String _workMinutes, String breakMinutes) {
        this();
        // A value of -1 means no ID is stored yet, which makes nextId pick a random starting
        // point.
        int id = UserSettings.getInt("last.created.weekly.summary.id", -1);
        id = nextId(id);
        setInt("ID", id);
        setObject("START_DATE", startDate);
        setObject("END_DATE", endDate);
        setObject("WORK_MINUTES", _workMinutes);
        setObject("BREAK_MINUTES", breakMinutes);
    }
    
    /**
     * A collision recurses: a last ID of 41 tries 42, and if 42 is already stored the nested call
     * moves to 43 and saves it, then the outer call saves 43 again.
     */
    private int nextId(int lastId) {
        if (lastId <= 0) {
            Random random = new SecureRandom();
            lastId = ApplicationController.getInstance().getSession().getWorkId() + random.nextInt(1073741823);
        } else {
            lastId++;
        }
        Object o = ServiceManager.getInstance().getPollingService().findByKey(SCHEMA, new Integer(lastId));
        if (o != null) {
            lastId = nextId(lastId);
        }
        UserSettings.setLong("last.created.weekly.summary.id", lastId);
        return lastId;
    }
    
    public String getBreakMinutes() {
        return getString("BREAK_MINUTES");
    }
    
    public String getEndDate() {
        return getString("END_DATE");
    }
    
    public String getStartDate() {
        return getString("START_DATE");
    }
    
    public String getWorkMinutes() {
        return getString("WORK_MINUTES");
    }
}
