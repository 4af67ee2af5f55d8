/*
 * A persisted record tying one action to a shift by SHIFT_ID, with its action id, a GUID string
 * and the action date kept as a string.
 */
package app.timecard;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class ShiftAction extends Record {
  private static final EnumerableMap schema = new EnumerableMap();

  public static final ObjectType SCHEMA;

  static {
    // ACTION_DATE comes first and is the column given the extra argument 1, in the place ID takes
    // in the other record types here.
    Column[] columnsSet = new Column[] {new Column("ACTION_DATE", (byte) 7, 1), new Column("SHIFT_ID", (byte) 2),
        new Column("ACTION_GUID", (byte) 7), new Column("ACTION_ID", (byte) 2),};
    schema.put(Integer.toString(0), columnsSet);

    SCHEMA = new ObjectType("ShiftAction", schema, ShiftAction.class);
  }

  public ShiftAction() {
    super(SCHEMA);
  }

  public ShiftAction(int shiftId, String actionGuid, int actionId, String actionDate) {
    this();
    this.setInt("SHIFT_ID", shiftId);
    this.setObject("ACTION_GUID", actionGuid);
    this.setInt("ACTION_ID", actionId);
    this.setObject("ACTION_DATE", actionDate);
  }

  public String getActionDate() {
    return this.getString("ACTION_DATE");
  }

  public int getActionId() {
    return this.getInt("ACTION_ID");
  }

  public int getShiftId() {
    return this.getInt("SHIFT_ID");
  }
}
