/*
 * A persisted timecard action with id, name key, status description and form id, plus an in-memory
 * set of action ids marked as seen.
 */
package app.timecard;

import app.collect.EnumerableMap;
import app.resources.TextResources;
import java.util.Hashtable;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class TimecardAction extends Record {
  private static final EnumerableMap schema = new EnumerableMap();

  public static final ObjectType SCHEMA;

  /**
   * Per-instance set of action ids; only keys matter, the empty string value is a placeholder, and
   * it is not one of the schema columns.
   */
  private Hashtable seenIds = new Hashtable();

  static {
    Column[] columns = new Column[] {new Column("ID", (byte) 2, 1), new Column("NAME", (byte) 7),
        new Column("STATUS_DESCRIPTION", (byte) 7), new Column("FORM_ID", (byte) 2)};
    schema.put(Integer.toString(0), columns);

    SCHEMA = new ObjectType("TimecardAction", schema, TimecardAction.class);
  }

  public TimecardAction() {
    super(SCHEMA);
  }

  public TimecardAction(final int id, final String name, final String statusDescription) {
    super(SCHEMA);
    this.setInt("ID", id);
    this.setObject("NAME", name);
    this.setObject("STATUS_DESCRIPTION", statusDescription);
  }

  /**
   * Marking the same id twice leaves one entry, since the Integer key replaces itself.
   */
  public void markSeen(TimecardAction action) {
    Integer actionId = new Integer(action.getId());

    this.seenIds.put(actionId, "");
  }

  public int getFormId() {
    return this.getInt("FORM_ID");
  }

  public int getId() {
    return this.getInt("ID");
  }

  /**
   * NAME holds a text key that is translated through TextResources on every call.
   */
  public String getName() {
    TextResources resources = TextResources.getInstance();

    return resources.getText(this.getString("NAME"));
  }

  public boolean isSeen(TimecardAction action) {
    return this.seenIds.containsKey(new Integer(action.getId()));
  }
}
