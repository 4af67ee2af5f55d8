package app.job;

import app.collect.EnumerableMap;
import persistence.Column;
import persistence.ObjectType;

/**
 * Stores the action attribute list for one job type, keyed by JOB_TYPE_ID.
 */
public class JobTypeActions extends ListedAttributes
{
	private static final EnumerableMap FIELD_DESCRIPTORS = new EnumerableMap();
	public static final ObjectType DESCRIPTOR;

	static
	{
		Column[] descriptors=new Column[]
				{
				new Column("JOB_TYPE_ID",(byte) 2,1), new Column("ATTRIBUTE_LIST",(byte) 9)
				};
		FIELD_DESCRIPTORS.put(Integer.toString(0), descriptors);
		// There is a single layout, under key 0, made of the id and the attribute list.
		DESCRIPTOR = new ObjectType("JobTypeActions",FIELD_DESCRIPTORS, JobTypeActions.class);
	}


	/**
	 * The default constructor
	 */
	public JobTypeActions()
	{
		super(DESCRIPTOR);
	}

	/**
	 * 
	 * @param id		The Job Type ID for these set of attributes
	 */
	public JobTypeActions(int id)
	{
		super(DESCRIPTOR);

		// Need to set the Job Type ID of the job type for this set of attributes
		setInt("JOB_TYPE_ID", id);
	}

}
