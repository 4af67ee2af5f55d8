/*
 * Performs a job action as a form component that can pause and be run again. performRequest checks
 * the job lock and the follow-up actions parsed from the action string. It may then stop to let
 * the listener open the action's form, show the email screen or show the customer email dialog.
 * Each pause returns early and records that it happened, so a later run moves past it. Submission
 * goes through the UI provider for a synchronous form, with completeJob on success, or is queued
 * on the GPS service with completeJob called right away. completeJob then saves the job, runs the
 * follow-up tasks and reports how the job ended.
 */
package app.job;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.AbstractFormComponent;
import app.forms.Form;
import app.sync.SubmitEventTask;
import app.task.BaseTask;
import app.task.TaskListener;
import app.util.Logger;
import app.util.StringUtil;
import app.util.UserSettings;

import java.util.Date;

/**
 *
 *  JobActionTask, this task performs a job action: it checks the job lock, opens the action's
 *  form if there is one, submits the action and then runs the configured follow-up actions.
 *
**/
public class JobActionTask extends AbstractFormComponent implements TaskListener {
    private static final Logger LOG = Logger.getLogger("UIInfo");
    /**
     * Set only once a run gets past every pause. completeJob writes it to EXECUTION_DATE and, for
     * timer option three, to the job's ACTUAL_END.
     */
    Date executionDate;
    /**
     * Follow-up tasks parsed by loadActions; null until the first precondition check.
     */
    private SortableList actions;
    /**
     * Each flag lets its screen appear once per task, so the next performRequest moves past it.
     * completeJob also copies the flags onto the job.
     */
    private boolean emailScreenShown = false;
    private boolean custEmailScreenShown = false;
    Job job;
    JobAction jobRecord;
    JobActionListener listener;

    /**
     * Callbacks through which the task hands control to the UI at each pause, rejection and
     * outcome. Every call is skipped when the listener is null.
     */
    public static interface JobActionListener extends SubmitEventTask.StatusListener {
        public void onFailure();
        public void onJobStarted(Form form, AbstractFormComponent parentFormComponent);
        public void onFormReady(Form form);
        public void onFinished();
        public void onEmailScreenShown();
        public void onDuplicate();
        public void onLockRequested(AbstractFormComponent component);
        public void onWebBlocked(String url);
        public void onShowDialog(AbstractFormComponent parentComponent, String text);
        public void onPrintBlocked();
        public void onLockRejected();
        public void onPurge();
    }

    public JobActionTask(Job job, JobAction jobRecord, JobActionListener listener) {
        super("Performing Job Action");
        this.job = job;
        this.jobRecord = jobRecord;
        this.listener = listener;
    }

    private String resolveValue(Job job, String value) {
        if (value.startsWith("@")) {
            // A value starting with @ refers to a job attribute by its id
            int dataTypeId = Integer.parseInt(value.substring(1));
            JobAttribute actionJobAttribute = job.getDetail(dataTypeId);
            value = actionJobAttribute.getValue();
        }
        return value;
    }

    /**
     * True when locking is off or this job holds the lock. The stored LockingJobId defaults to
     * this job's id, so with locking on and no id stored the lock counts as available. With 7
     * stored, job 9 is rejected.
     */
    private boolean isLockAvailable() {
        return !UserSettings.getBoolean("job.allowlocking",false) || (job.getId() == UserSettings.getInt("LockingJobId",job.getId()));
    }

    /**
     * Stops at the first problem and reports it: the lock first, then each parsed action in order,
     * rejecting a print with blank text or a web address that is blank or contains a space.
     * loadActions must run here because completeJob later iterates the list without loading it.
     */
    private boolean checkPreconditions() {
        if (!isLockAvailable()) {
            if (listener != null) {
                listener.onLockRejected();
            }
            return false;
        }

        loadActions();

        for (int i = 0; i < actions.size(); i++) {
            Object o = actions.get(i);
            if (o instanceof PrintAction && StringUtil.isBlank(((PrintAction) o).text)) {
                if (listener != null) {
                    listener.onPrintBlocked();
                }
                return false;
            } else if (o instanceof UrlAction && StringUtil.isBlankOrHasSpace(((UrlAction)o).url)) {
                if (listener != null) {
                    listener.onWebBlocked(((UrlAction)o).url);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Parses only once; the null check keeps repeated runs from adding duplicate tasks. A blank
     * action string leaves an empty list.
     */
    private void loadActions() {
        if (actions == null) {
            actions = new SortableList();
            String actionString = jobRecord.getActionString();

            if (StringUtil.isBlank(actionString)) {
                return;
            }

            // Drops one trailing ; so the split does not produce an empty last pair.
            if (actionString.endsWith(";")) {
                actionString = actionString.substring(0, actionString.length() - 1);
            }

            // Each pair is split at its first =, so "DELETE=;CALL=@3" gives a DeleteAction and a
            // CallAction for the resolved value of @3. Unknown keys are skipped. List order is
            // kept, and it is the order in which completeJob runs the tasks.
            SortableList pairs = StringUtil.splitByChar(actionString,';');
            for (int i = 0; i < pairs.size(); i++) {
                String pair = (String)pairs.get(i);
                int eqIndex = pair.indexOf('=');
                String key = pair.substring(0,eqIndex);
                String value = pair.substring(eqIndex + 1);

                if ("DELETE".equals(key)) {
                    actions.add(new DeleteAction(job));
                } else if ("CALL".equals(key)) {
                    actions.add(new CallAction(resolveValue(job, value)));
                } else if ("PRINT".equals(key)) {
                    actions.add(new PrintAction(resolveValue(job, value)));
                } else if ("WEB".equals(key)) {
                    actions.add(new UrlAction(resolveValue(job, value)));
                }
            }
        }
    }

    /**
     * Order matters: record and job flags are set and the form is handed over before job.save, and
     * the follow-up tasks run only after saving. Each task gets this object as its listener so its
     * progress is forwarded.
     */
    private void completeJob() {
        jobRecord.setBoolean("COMPLETED", true);
        jobRecord.setObject("EXECUTION_DATE", executionDate);
        if (jobRecord.isTimerOptionThree()) {
            job.setObject("ACTUAL_END", executionDate);
        }

        if (emailScreenShown) {
            //Sync Email Screen flag
            job.setBoolean("EMAIL_SCREEN_SHOWN", true);
            if(listener!=null) {
                listener.onEmailScreenShown();
            }
        }
        if (custEmailScreenShown) {
            //Sync Email Screen flag
            job.setBoolean("CUST_EMAIL_SCREEN_SHOWN", true);
            if(listener!=null) {
                listener.onEmailScreenShown();
            }
        }

        if (jobRecord.getFormId() != 0 && parentForm != null) {
            if (listener != null) {
                listener.onFormReady(parentForm);
            }
        }

        job.save();

        for (int i = 0; i < actions.size(); i++) {
            BaseTask action = (BaseTask) actions.get(i);
            action.setListener(this);

            // A failing follow-up task is logged and the remaining tasks still run.
            try {
                action.run();
            } catch (Exception e) {
                LOG.errorWithThrowable("JobActionTask","Error in executing job action task.",e);
            }
        }
        Job.updateLockingJob();

        // For timer option three, a job.purge.age of 0 evicts the job at once and reports it
        // finished. Any other age, with a default of 1, leaves the purge to the listener.
        if (jobRecord.isTimerOptionThree()) {
            if (UserSettings.getInt("job.purge.age", 1) == 0) {
                Job.evictFromCaches(new Integer(job.getId()));
                if (listener != null) {
                    listener.onFinished();
                }
            } else if (listener != null) {
                listener.onPurge();
            }
        }
        else {
            // Otherwise, if the polling service still holds a row under Job.JOB_TABLE for this job
            // id, the listener gets onDuplicate instead of onFinished.
            if (ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(jobRecord.getJobId())) != null) {
                if (listener!=null) {
                    listener.onDuplicate();
                }
            } else {
                if (!jobRecord.isTimerOptionTwo()) {
                    LOG.debug("JobActionTask", "Job is deleted on the device.. Lets update the job lock...");
                    //Update locking job if job is not found anywhere on the device...
                    Job.updateLockingJob();
                }
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }
    }

    /**
     * Forwards a follow-up task's status to this task's progress, labelled with the task's name,
     * such as Printing.
     */
    public void onProgress(BaseTask sender, int status) {
        updateProgress(status, sender.getName());
    }

    /**
     * The early returns depend on state kept across runs: parentForm and the two email flags. Each
     * pause hands control to the listener and leaves the rest for the next run.
     */
    protected void performRequest() {
        if (!checkPreconditions()) {
            return;
        }

        // When the form is found, the listener opens it and this run stops. When the id matches no
        // form, execution continues without one.
        if (parentForm==null && jobRecord.getFormId() != 0) {
            parentForm = Form.findById(jobRecord.getFormId());
            if (parentForm != null) {
                if (listener != null) {
                    listener.onJobStarted(parentForm, this);
                }
                return;
            }
        }

        if (!emailScreenShown && jobRecord.isTimerOptionThree() && job.isEmailFlagSet() &&
                !job.isEmailScreenShown() && job.getActualEnd() == null) {
            if (listener != null) {
                listener.onLockRequested(this);
            }
            emailScreenShown = true;
            return;
        }

        // The date is taken only after every pause, so it belongs to the run that actually
        // submits.
        executionDate = new Date();
        applyDate(executionDate);

        jobRecord.setEmailIds(name);

        if (job.isLinkedToForm() && jobRecord.isTimerOptionThree()) {
            //Job is linked to a public form - Customer email capture
            //If email and public flag are configured and not yet applied then show dialog and stop here...
            if (!custEmailScreenShown && job.isPublicFormAssociated() && !job.isCustomerEmailScreenShown() && job.getActualEnd() == null ) {
                if (listener != null) {
                    JobLocation jobLocation = job.getLocation();
                    String text = jobLocation!=null ? jobLocation.getCustomerEmail() : "";
                    listener.onShowDialog(this,text);
                }
                custEmailScreenShown = true;
                return;
            }
            else {
                // Reached when the dialog has already been shown or is not needed; the inherited
                // description is stored as the customer email.
                jobRecord.setCustomerEmailId(description);
            }
        }

        // A synchronous form is submitted through the UI provider, and completeJob waits for
        // success. Otherwise the event is queued on the GPS service and the job completes at once,
        // without waiting for the submission.
        if (parentForm != null && parentForm.isSynchronousSubmit()) {
            SubmitEventTask task = new SubmitEventTask(parentForm, executionDate, jobRecord, listener) {
                // When a listener is set, it is told of the failure and the base handling then
                // runs.
                public void onException(Exception e) throws Exception {
                    if (JobActionTask.this.listener != null) {
                        JobActionTask.this.listener.onFailure();
                        super.onException(e);
                    }
                }

                public void onSuccess() {
                    // completeJob runs before the base success handling.
                    completeJob();
                    super.onSuccess();
                }
            };
            ServiceManager.getInstance().getUiProvider().submit(task);
        } else {
            SubmitEventTask task = new SubmitEventTask(parentForm, executionDate, jobRecord, listener);
            ServiceManager.getInstance().getGpsService().queueTask(task);

            completeJob();
        }
    }

    public String getTypeCode() {
        return "J";
    }

    // INNER CLASSES

    private static class PrintAction extends BaseTask {
        /**
         * Public so that checkPreconditions can reject blank text before anything runs.
         */
        public final String text;

        public PrintAction(String text) {
            super("Printing");
            this.text = text;
        }

        public void execute() {
            ServiceManager.getInstance().getSyncProvider().print(text);
        }
    }

    private static class CallAction extends BaseTask {
        private final String phone;

        public CallAction(String phone) {
            super("Calling " + phone);
            this.phone = phone;
        }

        public void execute() {
            ServiceManager.getInstance().getStateProvider().placeCall(phone, true);
        }
    }

    private static class UrlAction extends BaseTask {
        /**
         * Public so that checkPreconditions can reject a blank address, or one containing a space,
         * before launching.
         */
        public final String url;

        public UrlAction(String url) {
            super("Launching URL");
            this.url = url;
        }

        public void execute() {
            ServiceManager.getInstance().getStateProvider().openUrl(url);
        }
    }

    private static class DeleteAction extends BaseTask {
        private final Job job;

        public DeleteAction(Job job) {
            super("Deleting Job");
            this.job = job;
        }

        /**
         * Removes the job from the caches by id, as the purge path of completeJob does.
         */
        public void execute() {
            Job.evictFromCaches(new Integer(job.getId()));
        }
    }
}
