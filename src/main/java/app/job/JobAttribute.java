/*
 * Persistence record for one job attribute. It registers its column layout as object type
 * JobAttribute and exposes typed getters that read the ID, NAME, SEQUENCE_NUMBER and VALUE columns
 * from the underlying record.
 */
package app.job;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

public class JobAttribute extends Record {
    private static final EnumerableMap fieldDescriptors;
    public static final ObjectType descriptor;

    static {
        fieldDescriptors = new EnumerableMap();
        fieldDescriptors.put(Integer.toString(0), new Column[]{
                new Column("ID", (byte) 2, 1),
                new Column("JOB_ID", (byte) 2), new Column("SEQUENCE_NUMBER", (byte) 2), new Column("NAME", (byte) 7),
                new Column("VALUE", (byte) 7), new Column("DATA_TYPE", (byte) 2), new Column("HIDDEN_FLAG", (byte) 6),
                new Column("JOB_ATTRIBUTE_ID", (byte) 2), new Column("REQUIRED", (byte) 6)});
        descriptor = new ObjectType("JobAttribute", fieldDescriptors, JobAttribute.class);
    }

    public JobAttribute() {
        super(descriptor);
    }

    public int getId() {
        return this.getInt("ID");
    }

    public String getName() {
        return this.getString("NAME");
    }

    public int getSequenceNumber() {
        return this.getInt("SEQUENCE_NUMBER");
    }

    public String getValue() {
        return this.getString("VALUE");
    }
}
