/*
 * Persists a job type as a Record whose column layout is chosen by column count, and lazily loads
 * two companion objects keyed by the same ID through the polling service. getJobActions and
 * getJobTypeActions each fetch their object once, cache it and create an empty one when storage
 * has none. The add and enumerate methods all go through these two getters. save registers
 * whichever companions were loaded, then inserts this record, while evictJob removes all three
 * stored objects for an id. Only markModified sets the modified flag, and save clears it.
 */
package app.job;

import java.util.Enumeration;

import app.collect.EnumerableMap;
import app.di.ServiceManager;
import app.resources.TextResources;
import persistence.Column;
import persistence.ObjectType;
import persistence.Record;

/**
 * Job type record; which columns it stores depends on a column-count key from 0 to 3.
 */
public class JobType extends Record {

	/**
	 * Cached JobTypeAttributes, null until getJobActions runs; save registers it only when it is
	 * not null.
	 */
	private JobTypeAttributes jobActions;
	/**
	 * Cached JobTypeActions loaded by getJobTypeActions; null means it was never touched, and save
	 * then skips it.
	 */
	private JobTypeActions jobTypeActions;

	/**
	 * Column layouts under the keys "0" to "3", which are the strings of the values getColumnKey
	 * returns.
	 */
	private static final EnumerableMap FIELD_DESCRIPTORS = new EnumerableMap();
	public static final ObjectType JOB_TYPE;

	public static int VISIBILITY_HIDDEN = 0;
	public static int VISIBILITY_DEFAULT = 1;
	public static int VISIBILITY_ALWAYS = 2;

	private boolean modified = false;
	
	/**
	 * Each key adds columns to the one below it: key 0 has ID, NAME and COMPLEXITY; 1 adds
	 * JOB_NAME_VISIBLE; 2 adds EMAIL_FLAG; 3 adds the public form and customer email flags.
	 */
	static
	{
		Column[] dateTimeColumns=new Column[]
				{
				new Column("ID",(byte) 2,1),new Column("NAME",(byte) 7),
				new Column("COMPLEXITY",(byte) 6),
				new Column("JOB_NAME_VISIBLE", (byte) 2),
				new Column("EMAIL_FLAG", (byte) 6),
				new Column("IS_PUBLIC_FORM_ASSOCIATED", (byte) 6),
				new Column("CAN_UPDATE_CUST_EMAIL", (byte) 6)
				};
		FIELD_DESCRIPTORS.put(Integer.toString(3), dateTimeColumns);
		Column[] dateTimeColumns2=new Column[]
				{
				new Column("ID",(byte) 2,1),new Column("NAME",(byte) 7),
				new Column("COMPLEXITY",(byte) 6),
				new Column("JOB_NAME_VISIBLE", (byte) 2),
				new Column("EMAIL_FLAG", (byte) 6)
				};
		FIELD_DESCRIPTORS.put(Integer.toString(2), dateTimeColumns2);
		Column[] dateTimeColumns3=new Column[]
				{
				new Column("ID",(byte) 2,1),new Column("NAME",(byte) 7),
				new Column("COMPLEXITY",(byte) 6),
				new Column("JOB_NAME_VISIBLE", (byte) 2)
				};
		FIELD_DESCRIPTORS.put(Integer.toString(1), dateTimeColumns3);
		Column[] dateTimeColumns4=new Column[]
				{
				new Column("ID",(byte) 2,1),new Column("NAME",(byte) 7),
				new Column("COMPLEXITY",(byte) 6)
				};
		FIELD_DESCRIPTORS.put(Integer.toString(0), dateTimeColumns4);
		// Built after the four puts, so every layout is already in the map when the ObjectType
		// receives it.
		JOB_TYPE = new ObjectType("JobType",FIELD_DESCRIPTORS,JobType.class)
		{
			@Override
			public int getColumnKey(int columns) {
				// Maps a column count to a layout key: 6 columns give 0, 10 give 1, 21 give 2, and
				// 22 or more give 3.
				if (columns <= 6)
					return 0;
				if (columns <= 13)
					return 1;
				if (columns > 13 && columns <= 21)
					return 2;
				return 3;

			}
		};
	}
	/**
	 * Sets only ID and NAME; the other columns stay unset, so their getters fall back to their
	 * defaults.
	 */
	public JobType(int id, String name)
	{
		super(JOB_TYPE);
		setInt("ID", id);
		setObject("NAME", name);
	}
	public JobType()
	{
		super(JOB_TYPE);
	}

	/**
	 * Evicts the attributes, the actions and the job type record stored under the same id.
	 */
	public static void evictJob(int id){
		// One boxed id serves all three deletes; the cached companion fields of instances already
		// loaded are not changed.
		Integer jobId = new Integer(id);
		ServiceManager.getInstance().getPollingService().deleteByKey(JobTypeAttributes.DESCRIPTOR,jobId );
		ServiceManager.getInstance().getPollingService().deleteByKey(JobTypeActions.DESCRIPTOR,jobId);
		ServiceManager.getInstance().getPollingService().deleteByKey(JOB_TYPE,jobId);
	}

	/**
	 * Loads or creates the attributes object first; the addition reaches storage only when save
	 * registers it.
	 */
	public void addJobActionHandler(JobAttribute a) {
		getJobActions().addAttribute(a);
	}

	public void evictJobActions() {
		int id= getInt("ID");

		// Deletes only the stored attributes; the jobActions field keeps its cached object, so
		// this instance still returns it afterwards.
		ServiceManager.getInstance().getPollingService().deleteByKey(JobTypeAttributes.DESCRIPTOR,new Integer(id));
	}

	public Enumeration getJobAttributeNames() {
		return getJobActions().enumerateAttributes();
	}

	/**
	 * Returns the stored JobTypeAttributes for the id of this job type,
	 * or a new JobTypeAttributes object if none is stored.
	 */
	public JobTypeAttributes getJobActions() {
		int jobId = getInt("ID");
		// Loaded once and then cached; later changes in storage are not seen by this instance.
		if (jobActions == null ) {
			jobActions = (JobTypeAttributes) ServiceManager.getInstance().getPollingService().findByKey(JobTypeAttributes.DESCRIPTOR,new Integer(jobId) );
			if (jobActions == null)
				jobActions = new JobTypeAttributes(jobId);
		}
		return jobActions;
	}
	public void addJobTypeChangeListener(JobAction attribute)
	{
		getJobTypeActions().addAttribute(attribute);
	}
	public void evictJobTypeActions()
	{
		// Deletes the stored JobTypeActions, but the jobTypeActions field stays cached on this
		// instance.
		ServiceManager.getInstance().getPollingService().deleteByKey(JobTypeActions.DESCRIPTOR,new Integer(getInt("ID")) );
	}

	public Enumeration getJobTypeAttributeNames() {
		return getJobTypeActions().enumerateAttributes();
	}

	/**
	 * Returns the stored JobTypeActions for the id of this job type,
	 * or a new JobTypeActions object if none is stored.
	 */
	private JobTypeActions getJobTypeActions() {

		
		if(jobTypeActions ==null )
		{
			// getId reads the same ID column that getJobActions uses, so both companions share one
			// key.
			jobTypeActions =(JobTypeActions) ServiceManager.getInstance().getPollingService().findByKey(JobTypeActions.DESCRIPTOR,new Integer(getId()) );
			if(jobTypeActions==null )
				jobTypeActions = new JobTypeActions(getId());
		}
		return jobTypeActions;
	}
	/**
	 * A record without a COMPLEXITY value reads as false.
	 */
	public boolean isComplexityEnabled() {
		return getBooleanOr("COMPLEXITY",false);
	}

	public int getId() {
		return getInt("ID");
	}

	/**
	 * The label is the same resource text for every job type; only the name visibility changes the
	 * suffix.
	 */
	public String getDisplayName() {
		String name=null;
		// Names that are always visible get a "(*)" suffix.
		if(getNameVisibility() == VISIBILITY_ALWAYS)
			name = TextResources.getInstance().getText("jobs.create.job.name") + "(*)";
		else
			name = TextResources.getInstance().getText("jobs.create.job.name");
		return name;
	}

	public int getNameVisibility() {
		// Without a stored value the visibility is VISIBILITY_DEFAULT.
		return getIntOr("JOB_NAME_VISIBLE", VISIBILITY_DEFAULT);
	}

	public int save()
	{
		// Only companion objects that were loaded or created through the getters are saved.
		if(jobTypeActions!=null)
			jobTypeActions.register();

		if(jobActions!=null)
			jobActions.register();


		// The companions are registered before the record is inserted, and insertRecord's result
		// is returned unchanged.
		int ret = ServiceManager.getInstance().getPollingService().insertRecord(this);
		// The modified flag is cleared regardless of the value save returns.
		modified = false;
		return ret;
	}


	public boolean isModified() {
		return modified;
	}


	public void markModified() {
		modified = true;
	}

}
