/*
 * Persistence record requesting a job's attributes. Its JOB_ID and ATTRIBUTE_LIST layout matches
 * JobActionsRequest, but it is registered as object type JobAttributes.
 */
package app.job;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import persistence.Column;
import persistence.ObjectType;

public class JobAttributesRequest extends AttributeHolder {
    private static final EnumerableMap fieldDescriptors;
    public static final ObjectType descriptor;
    private SortableList attributes = null;

    static {
        fieldDescriptors = new EnumerableMap();
        fieldDescriptors.put(Integer.toString(0), new Column[]{new Column("JOB_ID", (byte) 2, 1), new Column("ATTRIBUTE_LIST", (byte) 9)});
        descriptor = new ObjectType("JobAttributes", fieldDescriptors, JobAttributesRequest.class);
    }

    public JobAttributesRequest() {
        super(descriptor);
    }

    /**
     * Fills JOB_ID; the no-argument constructor leaves it unset.
     */
    public JobAttributesRequest(int jobIdNumber) {
        super(descriptor);
        this.setInt("JOB_ID", jobIdNumber);
    }
}
