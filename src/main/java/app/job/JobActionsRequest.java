/*
 * Persistence record requesting a job's action list. It has one layout keyed "0" with a JOB_ID
 * column and an ATTRIBUTE_LIST column, registered as object type JobActions.
 */
package app.job;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;

public class JobActionsRequest extends ListedAttributes {
    private static final EnumerableMap fieldDescriptors;
    public static final ObjectType descriptor;

    static {
        fieldDescriptors = new EnumerableMap();
        fieldDescriptors.put(Integer.toString(0), new Column[]{new Column("JOB_ID", (byte) 2, 1), new Column("ATTRIBUTE_LIST", (byte) 9)});
        descriptor = new ObjectType("JobActions", fieldDescriptors, JobActionsRequest.class);
    }

    public JobActionsRequest() {
        super(descriptor);
    }

    /**
     * Sets which job the request is for; the no-argument constructor leaves JOB_ID unset.
     */
    public JobActionsRequest(int jobId) {
        super(descriptor);
        this.setInt("JOB_ID", jobId);
    }
}
