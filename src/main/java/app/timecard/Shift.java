/*
 * A persisted shift record holding date, work and break minutes as strings plus a lazily created
 * list of ShiftAction entries. The convenience constructor takes its id from generateId, which
 * continues from the last id kept in UserSettings and stores the id it picks.
 */
package app.timecard;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.util.UserSettings;
import com.brasatix.device.ApplicationController;
import java.security.SecureRandom;
import java.util.Random;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class Shift extends Record {
  private static final EnumerableMap schema = new EnumerableMap();

  public static final ObjectType SCHEMA;

  static {
    Column[] columns =
        new Column[] {new Column("ID", (byte) 2, 1), new Column("DATE", (byte) 7), new Column("WORK_MINUTES", (byte) 7),
            new Column("BREAK_MINUTES", (byte) 7), new Column("SHIFT_START_DATE", (byte) 7),
            new Column("SHIFT_ACTION_LIST", (byte) 9)};
    schema.put(Integer.toString(0), columns);

    SCHEMA = new ObjectType("Shift", schema, Shift.class);
  }

  public Shift() {
    super(SCHEMA);
  }

  public Shift(String date, String workMin, String breakMin) {
    this();

    // -1 is the default when no shift has been created yet, which sends generateId down the random
    // branch.
    int id = UserSettings.getInt("last.created.shfit.id", -1);
    int newId = generateId(id);
    this.setInt("ID", newId);
    this.setObject("DATE", date);
    this.setObject("WORK_MINUTES", workMin);
    this.setObject("BREAK_MINUTES", breakMin);
  }

  // Picks the next free shift id and remembers it as the last created one
  private int generateId(int lastId) {
    int nextId = -1;

    // With no stored id, starts at the session work id plus a random offset below 1073741823;
    // otherwise tries the id after the last one, e.g. 41 gives 42.
    if (lastId <= 0) {
      Random random = new SecureRandom();
      nextId = ApplicationController.getInstance().getSession().getWorkId() + random.nextInt(1073741823);
    } else {
      nextId = lastId + 1;
    }

    // A taken id recurses with that id as the new last one, so 42 in use leads to 43, and so on
    // until findByKey returns null.
    if (ServiceManager.getInstance().getPollingService().findByKey(Shift.SCHEMA, new Integer(nextId)) != null) {
      nextId = generateId(nextId);
    }

    // Every recursion level stores the same final id, so the setting ends at the returned value.
    UserSettings.setLong("last.created.shfit.id", nextId);
    return nextId;
  }

  /**
   * Creates the list on first use and stores it in the record, so later adds land in the persisted
   * field; getActionList still returns null before that.
   */
  private SortableList getOrCreateActions() {
    SortableList actionList = (SortableList) this.getObject("SHIFT_ACTION_LIST");

    if (actionList == null) {
      actionList = new SortableList();
      this.setObject("SHIFT_ACTION_LIST", actionList);
    }

    return actionList;
  }

  public void addAction(ShiftAction action) {
    this.getOrCreateActions().add(action);
  }

  public String getBreakMinutes() {
    return this.getString("BREAK_MINUTES");
  }

  public String getDate() {
    return this.getString("DATE");
  }

  public int getId() {
    return this.getInt("ID");
  }

  public SortableList getActionList() {
    return (SortableList) this.getObject("SHIFT_ACTION_LIST");
  }

  public String getShiftStartDate() {
    return this.getString("SHIFT_START_DATE");
  }

  public String getWorkMinutes() {
    return this.getString("WORK_MINUTES");
  }

  public void setShiftStartDate(String shiftStartDate) {
    this.setObject("SHIFT_START_DATE", shiftStartDate);
  }
}
