/*
 * Wraps one job row and lazily joins the three records stored under its id: the JobLocation, the
 * JobAttributesRequest and the JobActionsRequest. The getters load each of them on first use and
 * cache it in a field, and save writes whichever were loaded or set before writing the job row
 * itself. Status, timer and lock state are all derived from the actions' completion flags, timer
 * options and execution dates. The static helpers scan the whole job table for searches, the lock
 * and purges, while sync code sets needsSync or actualEndPending before save to change how stored
 * lists and ACTUAL_END are treated.
 */
package app.job;

import java.util.Date;
import java.util.Enumeration;

import app.collect.EnumerableMap;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.StringUtil;
import app.util.UserSettings;
import persistence.Column;
import persistence.Condition;
import persistence.ObjectType;
import persistence.Record;

/**
 * A job of the worker, synced from the server ("J" tags) or created on the device. Its location
 * (JobLocation), attributes (JobAttributesRequest) and actions (JobActionsRequest) are stored in
 * their own tables under the job's ID and loaded on first use.
 */
public class Job extends Record {

	private static final EnumerableMap FIELD_DESCRIPTORS = new EnumerableMap();
	public static final ObjectType JOB_TABLE;

	/** Counts or lists every job: the job table has no soft-delete column. */
	public static final Condition NO_FILTER = null;

	static
	{
		Column[] columns = new Column[]
				{
				new Column("ID", (byte) 2, 1),
				new Column("REFERENCE_NUMBER", (byte) 7),
				new Column("NAME", (byte) 7),
				new Column("PRIORITY_ID", (byte) 2),
				new Column("PRIORITY_DESCRIPTION", (byte) 7),
				new Column("DURATION", (byte) 2),
				new Column("SCHEDULED_START", (byte) 5),
				new Column("SCHEDULED_END", (byte) 5),
				new Column("CREATED_DATE", (byte) 5),
				new Column("ACTUAL_END", (byte) 5),
				new Column("EMAIL_FLAG", (byte) 6),
				new Column("SERVICE_ORGANIZATION_ID", (byte) 7),
				new Column("JOB_DESCRIPTION", (byte) 7),
				new Column("JOB_TYPE_ID", (byte) 2),
				new Column("IS_JOB_ATTACH_TO_INVOICE", (byte) 6),
				new Column("IS_PUBLIC_FORM_ASSOCIATED", (byte) 6),
				new Column("CAN_UPDATE_CUST_EMAIL", (byte) 6),
				new Column("IS_VIEWED", (byte) 6),
				new Column("EMAIL_SCREEN_SHOWN", (byte) 6),
				new Column("CUST_EMAIL_SCREEN_SHOWN", (byte) 6)
				};
		FIELD_DESCRIPTORS.put(Integer.toString(0), columns);
		JOB_TABLE = new ObjectType("Job", FIELD_DESCRIPTORS, Job.class);
	}

	/**
	 * Each field is null until it is loaded or set; a job with no stored location keeps this field
	 * null, so getLocation queries the store again on every call.
	 */
	private JobLocation location;
	private JobAttributesRequest attributes;
	private JobActionsRequest actions;

	// set by a sync "U" (update): the lists in the reply replace the stored ones instead of merging
	private boolean needsSync = false;

	// set while a sync reply lists the actions: ACTUAL_END then follows the parsed actions only
	private boolean actualEndPending = false;

	public Job()
	{
		super(JOB_TABLE);
	}

	/**
	 * CreateJobController builds jobs through this constructor with negative client ids.
	 */
	public Job(int id)
	{
		super(JOB_TABLE);
		setInt("ID", id);
	}

	public int getId() {
		return getInt("ID");
	}

	/**
	 * The reference number, or the "not available" text while the job has none.
	 */
	public String getDisplayId() {
		String ref = getString("REFERENCE_NUMBER");
		if (StringUtil.isBlank(ref))
			return TextResources.getInstance().getText("job.reference.num.not.available");
		return ref;
	}

	/**
	 * Reference number and name, e.g. "J-1001 - Boiler repair"; just one of them when the other is
	 * blank.
	 */
	public String getDisplayName() {
		// Example: reference "J-1001" with a blank name gives "J-1001"; a blank reference with the
		// name "Boiler repair" gives "Boiler repair"; both blank give the not-available text.
		String name = getString("NAME");
		if (StringUtil.isBlank(name))
			return getDisplayId();
		if (StringUtil.isBlank(getString("REFERENCE_NUMBER")))
			return name;
		return getString("REFERENCE_NUMBER") + " - " + name;
	}

	/**
	 * Page title of the job screens: "Job" followed by the display id.
	 */
	public String getTitle() {
		return TextResources.getInstance().getText("jobs.singular") + " " + getDisplayId();
	}

	public String getPriorityId() {
		return getString("PRIORITY_ID");
	}

	public String getServiceOrganizationId() {
		return getString("SERVICE_ORGANIZATION_ID");
	}

	public Date getActualEnd() {
		return getDate("ACTUAL_END");
	}

	/**
	 * Status from the job's progress: completed once it has an actual end, in progress once an
	 * action is done, new until it is opened, then viewed.
	 */
	public String getStatusKey() {
		// The checks run in this order, so a job with an actual end counts as completed even if it
		// was never viewed.
		if (getActualEnd() != null)
			return "job_status_completed";
		if (getActiveAction() != null)
			return "job_status_inprogress";
		if (!getBoolean("IS_VIEWED"))
			return "job_status_new";
		return "job_status_viewed";
	}

	/**
	 * The text of getStatusKey: jobs.status.completed, .inprogress, .new or .viewed.
	 */
	public String getStatusText() {
		String key = getStatusKey();
		// Example: "job_status_inprogress" loses its 11-character prefix, giving the key
		// "jobs.status.inprogress".
		return TextResources.getInstance().getText("jobs.status." + key.substring("job_status_".length()));
	}

	public boolean isAttachedToInvoice() {
		return getBoolean("IS_JOB_ATTACH_TO_INVOICE");
	}

	public boolean isEmailFlagSet() {
		return getBoolean("EMAIL_FLAG");
	}

	public boolean isEmailScreenShown() {
		return getBoolean("EMAIL_SCREEN_SHOWN");
	}

	public boolean isCustomerEmailScreenShown() {
		return getBoolean("CUST_EMAIL_SCREEN_SHOWN");
	}

	public boolean isPublicFormAssociated() {
		return getBoolean("IS_PUBLIC_FORM_ASSOCIATED");
	}

	/**
	 * The customer's email may be captured for this job (CAN_UPDATE_CUST_EMAIL).
	 */
	public boolean isLinkedToForm() {
		return getBoolean("CAN_UPDATE_CUST_EMAIL");
	}

	/**
	 * Jobs created on the device carry the id of the job type they were made from.
	 */
	public boolean hasJobType() {
		// A zero or negative JOB_TYPE_ID counts as having no type.
		return getInt("JOB_TYPE_ID") > 0;
	}

	/**
	 * With job.allowlocking on, only the job holding the lock (LockingJobId) may run actions; no
	 * stored lock allows every job.
	 */
	public boolean isLockingAllowed() {
		// LockingJobId defaults to this job's own id, so with no lock stored the comparison is
		// always equal; with 42 stored, only job 42 passes.
		return !UserSettings.getBoolean("job.allowlocking", false) || (getId() == UserSettings.getInt("LockingJobId", getId()));
	}

	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	public void setActualEndPending(boolean pending) {
		this.actualEndPending = pending;
	}

	// ---------------------------------------------------------------- location

	public JobLocation getLocation() {
		if (location == null)
			location = (JobLocation) ServiceManager.getInstance().getPollingService().findByKey(JobLocation.OBJECT_TYPE, new Integer(getId()));
		return location;
	}

	public void setJobPart(JobLocation part) {
		// JOB_ID is forced to this job's id, so a location built for any id is re-keyed to this
		// job; it reaches the store only when save runs.
		part.setInt("JOB_ID", getId());
		location = part;
	}

	// ---------------------------------------------------------------- attributes

	public JobAttributesRequest getAttributes() {
		if (attributes == null) {
			// With needsSync set, the stored record is skipped and a fresh empty request collects
			// only the attributes added afterwards.
			if (!needsSync)
				attributes = (JobAttributesRequest) ServiceManager.getInstance().getPollingService().findByKey(JobAttributesRequest.descriptor, new Integer(getId()));
			// This also covers a job with nothing stored yet, such as one just created on the
			// device, so callers never receive null.
			if (attributes == null)
				attributes = new JobAttributesRequest(getId());
		}
		return attributes;
	}

	public Enumeration getDetails() {
		return getAttributes().enumerateAttributes();
	}

	/**
	 * The attribute with the given id, or null.
	 */
	public JobAttribute getDetail(int attributeId) {
		// A linear scan, which loads the attributes from the store on the first call.
		for (Enumeration e = getDetails(); e.hasMoreElements();) {
			JobAttribute attribute = (JobAttribute) e.nextElement();
			if (attribute.getId() == attributeId)
				return attribute;
		}
		return null;
	}

	public void addDetail(JobAttribute attribute) {
		getAttributes().addAttribute(attribute);
	}

	// ---------------------------------------------------------------- actions

	public JobActionsRequest getExecutionList() {
		if (actions == null) {
			// Same rule as getAttributes: with needsSync set, the actions start empty instead of
			// coming from the store.
			if (!needsSync)
				actions = (JobActionsRequest) ServiceManager.getInstance().getPollingService().findByKey(JobActionsRequest.descriptor, new Integer(getId()));
			if (actions == null)
				actions = new JobActionsRequest(getId());
		}
		return actions;
	}

	/**
	 * The job's actions in sequence order.
	 */
	public Enumeration getExecutions() {
		return getExecutionList().enumerateAttributes();
	}

	public void addExecution(JobAction action) {
		getExecutionList().addAttribute(action);
	}

	/**
	 * The action with the given id, or null.
	 */
	public JobAction findExecution(int actionId) {
		for (Enumeration e = getExecutions(); e.hasMoreElements();) {
			JobAction action = (JobAction) e.nextElement();
			if (action.getId() == actionId)
				return action;
		}
		return null;
	}

	/**
	 * The action performed last (the completed action with the latest execution date), or null
	 * when none has been performed.
	 */
	public JobAction getActiveAction() {
		JobAction active = null;
		for (Enumeration e = getExecutions(); e.hasMoreElements();) {
			JobAction action = (JobAction) e.nextElement();
			// Because of !before, an equal date replaces the earlier pick, so of two actions
			// executed at the same moment the later one in enumeration order wins.
			if (action.isCompleted() && action.getExecutionDate() != null
					&& (active == null || !action.getExecutionDate().before(active.getExecutionDate())))
				active = action;
		}
		return active;
	}

	/**
	 * True when the last performed timer action of this job started the timer (timer option one),
	 * so it was neither paused (two) nor stopped (three) since.
	 */
	public boolean isTimerRunning() {
		JobAction last = null;
		for (Enumeration e = getExecutions(); e.hasMoreElements();) {
			JobAction action = (JobAction) e.nextElement();
			// Only completed timer actions (options one to three) with a date count; the latest
			// execution date decides, and ties go to the later action.
			if (action.isCompleted() && action.getExecutionDate() != null
					&& (action.isTimerOptionOne() || action.isTimerOptionTwo() || action.isTimerOptionThree())
					&& (last == null || !action.getExecutionDate().before(last.getExecutionDate())))
				last = action;
		}
		// A stored ACTUAL_END stops the timer from counting as running even when the last timer
		// action started it.
		return last != null && last.isTimerOptionOne() && getActualEnd() == null;
	}

	// ---------------------------------------------------------------- storage

	/**
	 * Saves the job with its location, attributes and actions.
	 *
	 * @return 1 when the job was inserted, 2 when it was updated
	 */
	public int save() {
		if (actualEndPending) {
			// the reply listed the actions: an actual end only stays while a completed stop action has one
			Date end = null;
			for (Enumeration e = getExecutions(); e.hasMoreElements();) {
				JobAction action = (JobAction) e.nextElement();
				// There is no date comparison here: the last qualifying action in enumeration
				// order sets end, and with none at all ACTUAL_END is cleared to null.
				if (action.isCompleted() && action.isTimerOptionThree() && action.getExecutionDate() != null)
					end = action.getExecutionDate();
			}
			setObject("ACTUAL_END", end);
			// Reset so that a later save keeps ACTUAL_END as it was set elsewhere.
			actualEndPending = false;
		}
		// Only the records that were loaded or set are written; an untouched location or list
		// keeps its stored version.
		if (location != null)
			ServiceManager.getInstance().getPollingService().insertRecord(location);
		if (attributes != null)
			attributes.register();
		if (actions != null)
			actions.register();
		// Cleared so that a list loaded after this save comes from the store again.
		needsSync = false;
		return ServiceManager.getInstance().getPollingService().insertRecord(this);
	}

	/**
	 * Deletes the job and the location, attributes and actions stored under its id.
	 */
	public static void evictFromCaches(Integer jobId) {
		// The child records are deleted before the job row, each by the job id used as its key.
		ServiceManager.getInstance().getPollingService().deleteByKey(JobLocation.OBJECT_TYPE, jobId);
		ServiceManager.getInstance().getPollingService().deleteByKey(JobAttributesRequest.descriptor, jobId);
		ServiceManager.getInstance().getPollingService().deleteByKey(JobActionsRequest.descriptor, jobId);
		ServiceManager.getInstance().getPollingService().deleteByKey(JOB_TABLE, jobId);
	}

	/**
	 * Jobs whose reference number or name contains the text (ignoring case); every job for a
	 * blank text.
	 */
	public static SortableList<Job> searchJobs(String text) {
		SortableList all = ServiceManager.getInstance().getPollingService().queryAll(JOB_TABLE);
		SortableList<Job> jobs = new SortableList<Job>();
		// A null or whitespace-only text becomes "" and returns every job, while " Boiler "
		// searches for "boiler".
		String needle = text == null ? "" : text.trim().toLowerCase();
		for (int i = 0; i < all.size(); i++) {
			Job job = (Job) all.get(i);
			if (needle.length() == 0 || job.getString("REFERENCE_NUMBER").toLowerCase().indexOf(needle) >= 0
					|| job.getString("NAME").toLowerCase().indexOf(needle) >= 0)
				jobs.add(job);
		}
		return jobs;
	}

	/**
	 * True when any job has a running timer.
	 */
	public static boolean hasRunningTimer() {
		SortableList jobs = ServiceManager.getInstance().getPollingService().queryAll(JOB_TABLE);
		for (int i = 0; i < jobs.size(); i++) {
			// Stops at the first running timer, loading each job's actions until it gets there.
			if (((Job) jobs.get(i)).isTimerRunning())
				return true;
		}
		return false;
	}

	/**
	 * Stores the job that holds the lock (the one with a running timer) as LockingJobId, or removes
	 * the setting when no job holds it.
	 */
	public static void updateLockingJob() {
		SortableList jobs = ServiceManager.getInstance().getPollingService().queryAll(JOB_TABLE);
		for (int i = 0; i < jobs.size(); i++) {
			Job job = (Job) jobs.get(i);
			if (job.isTimerRunning()) {
				// The first job in query order with a running timer takes the lock; the jobs after
				// it are not checked.
				UserSettings.setLong("LockingJobId", job.getId());
				return;
			}
		}
		// The setting is removed only when one is present.
		if (UserSettings.getString("LockingJobId") != null)
			UserSettings.removeSetting("LockingJobId");
	}

	/**
	 * Deletes the jobs that ended more than the given number of days ago (job.purge.age).
	 */
	public static void refreshJobsEndedWithin(int days) {
		// 24L makes the product a long: 30 days is 2592000000 ms, which is beyond the int range.
		Date limit = new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
		SortableList ended = ServiceManager.getInstance().getPollingService().queryAll(JOB_TABLE, new Condition("ACTUAL_END", 5, limit));
		for (int i = 0; i < ended.size(); i++) {
			Job job = (Job) ended.get(i);
			// Jobs without an actual end are skipped even if the query returned them.
			if (job.getActualEnd() != null)
				evictFromCaches(new Integer(job.getId()));
		}
	}

	/**
	 * The estimated duration (minutes, as the DURATION column holds it) as hours and minutes.
	 */
	public static String formatDuration(int minutes) {
		// Example: 90 minutes become 5400000 ms before formatting.
		return DateUtil.formatDuration(minutes * 60L * 1000L, false);
	}
}
