/*
 * A persisted worker record with id, display name, status id and time stamp, offering an id-only
 * identity check and a full field equality.
 */
package app.timecard;

import app.collect.EnumerableMap;
import app.util.DateUtil;
import java.util.Date;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class ManagedWorker extends Record {
  private static final EnumerableMap schema = new EnumerableMap();

  public static final ObjectType SCHEMA;

  static {
    // The four columns sit under schema key "0"; ID is the only one given a third argument.
    Column[] columns =
        new Column[] {new Column("ID", (byte) 2, 1), new Column("DISPLAY_NAME", (byte) 7),
            new Column("STATUS_ID", (byte) 2), new Column("TIME_STAMP", (byte) 5)};
    schema.put(Integer.toString(0), columns);

    SCHEMA = new ObjectType("ManagedWorker", schema, ManagedWorker.class);
  }

  public ManagedWorker() {
    super(SCHEMA);
  }

  public ManagedWorker(final int id, final String name, final Integer statusId, final Date timeStamp) {
    super(SCHEMA);
    this.setInt("ID", id);
    this.setObject("DISPLAY_NAME", name);
    this.setObject("STATUS_ID", statusId);
    this.setObject("TIME_STAMP", timeStamp);
  }

  /**
   * Dates match when both are null, or when both are set and agree after truncation to whole
   * seconds, so 10:00:00.250 and 10:00:00.900 are equal; one null never matches.
   */
  private boolean datesEqual(final Date date1, final Date date2) {
    if (date1 != null && date2 != null) {
      Date lstDate1 = DateUtil.truncateToSeconds(date1);
      Date lstDate2 = DateUtil.truncateToSeconds(date2);

      return lstDate1.equals(lstDate2);
    } else {
      return (date1 == null) && (date2 == null);
    }
  }

  /**
   * Compares ids only, so the same worker with a newer status or time stamp still matches, unlike
   * equals.
   */
  public boolean isSameWorker(final Object object) {
    boolean res = false;

    if (object != null) {
      if (object instanceof ManagedWorker) {
        ManagedWorker worker2 = (ManagedWorker) object;

        if (this.getId() == worker2.getId()) {
          res = true;
        }
      }
    }

    return res;
  }

  public String getDisplayName() {
    return this.getString("DISPLAY_NAME");
  }

  public int getStatusId() {
    return this.getInt("STATUS_ID");
  }

  public Date getTimeStamp() {
    return this.getDate("TIME_STAMP");
  }

  public int getId() {
    return this.getInt("ID");
  }

  /**
   * Equal only when id, status id, display name and time stamp to the second all agree; the same
   * object short-cuts to true.
   */
  @Override
  public boolean equals(final Object object) {
    boolean res = false;

    if (object != null) {
      if (object instanceof ManagedWorker) {
        if (object == this) {
          return true;
        }

        ManagedWorker worker2 = (ManagedWorker) object;

        if (this.getId() == worker2.getId()) {
          if (this.getStatusId() == worker2.getStatusId()) {
            if (this.getDisplayName().equals(worker2.getDisplayName())) {
              if (this.datesEqual(this.getTimeStamp(), worker2.getTimeStamp())) {
                res = true;
              }
            }
          }
        }
      }
    }

    return res;
  }
}
