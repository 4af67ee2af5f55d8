/*
 * Persists the attribute list of one job type under its JOB_TYPE_ID, relying on AttributeHolder
 * for sequence-ordered insertion, lookup and registration.
 */
package app.job;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import persistence.Column;
import persistence.ObjectType;

public class JobTypeAttributes extends AttributeHolder
{
    private static final EnumerableMap attributeMap = new EnumerableMap();
    
    static
    {
        // ATTRIBUTE_LIST is the column that AttributeHolder reads and creates on first use.
        attributeMap.put(Integer.toString(0), new Column[]
                { new Column("JOB_TYPE_ID", (byte) 2,      1),
                  new Column("ATTRIBUTE_LIST", (byte) 9) });
    }
    
    public static final ObjectType DESCRIPTOR =
        new ObjectType("JobTypeAttributes", attributeMap, JobTypeAttributes.class);

    private SortableList attributes = null;

    public JobTypeAttributes()
    {
        super(DESCRIPTOR);
    }

    /**
     * Only the id is set here; the list is created on the first attribute access.
     */
    public JobTypeAttributes(int inJobTypeId)
    {
        super(DESCRIPTOR);
        setInt("JOB_TYPE_ID", inJobTypeId);
    }
}
