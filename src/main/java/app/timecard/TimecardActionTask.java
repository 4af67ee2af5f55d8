package app.timecard;

import app.collect.SortComparator;
import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.AbstractFormComponent;
import app.forms.Form;
import app.resources.TextResources;
import app.sync.SubmitEventTask;
import com.brasatix.device.ApplicationController;
import persistence.Condition;
import app.task.BaseTask;
import app.task.TaskListener;

import java.util.Date;

/**
 * A form component which provides callbacks for the result of a timecard action request.
 */
public class TimecardActionTask extends AbstractFormComponent implements TaskListener {
    /**
     * Listener interface for callbacks on success/failure/completion.
     */
    public interface TimecardActionListener extends SubmitEventTask.StatusListener {
        /**
         * Called when a synchronous submission fails.
         */
        void onFailure();

        /**
         * Called in performRequest() when a pre-existing form is found pending submission.
         *
         * @param existing existing form.
         * @param component current component.
         */
        void onExisting(Form existing, AbstractFormComponent component);

        /**
         * Called when form to fill is prepared.
         *
         * @param form form.
         */
        void onPrepared(Form form);

        /**
         * Called when timecard action request is complete.
         */
        void onComplete();
    }

    /**
     * Time the timecard action is triggered.
     */
    Date actionTime;

    protected SortableList pendingResults = null;

    /**
     * Timecard action which triggers this task.
     */
    TimecardAction timecardAction;

    /**
     * Listener to notify on success/failure/completion of submission request.
     */
    TimecardActionListener listener;

    /**
     * Set to true to skip the prompt about any existing forms.
     */
    boolean skipPrompt;

    /**
     * Standard Constructor.
     *
     * @param timecardAction timecard action to trigger this task.
     * @param listener       listener to notify on success/failure/completion of submission request.
     */

    public TimecardActionTask(TimecardAction timecardAction, TimecardActionListener listener) {
        super(TextResources.getInstance().getText("pleasewait.title"));
        setMessage("Performing Time Card Action");
        this.timecardAction = timecardAction;
        this.listener = listener;
    }

    /**
     * Secondary constructor.
     *
     * @param timecardAction timecard action to trigger this task.
     * @param skipPrompt     true to skip the prompt about any existing forms.
     * @param listener       listener to notify on success/failure/completion of submission request.
     */
    public TimecardActionTask(TimecardAction timecardAction, boolean skipPrompt, TimecardActionListener listener) {
        super(TextResources.getInstance().getText("pleasewait.title"));
        setMessage("Performing Time Card Action");
        this.timecardAction = timecardAction;

        this.skipPrompt = skipPrompt;
        this.listener = listener;
    }

    public void saveResult() {
        TimecardActionManager.getInstance().saveTimeCard(timecardAction.getId(), actionTime);
        // The settings store is written before the history record, so status queries see the new
        // action even if the insert fails.
        recordTimeCard(ApplicationController.getInstance().getSession().getWorkId());
    }

    protected void recordTimeCard(int workerId) {
        TimecardHistory newLog;
        // Only start-shift (id 1) does the extra history pass before the new record is written.
        if(timecardAction.getId()!= 1) {
            newLog = new TimecardHistory(workerId, actionTime, timecardAction);
        }
        else {
            Condition isWorkerCondition = new Condition("WORKER_ID", 1, new Integer(workerId));
            Condition timecardActionCondition = new Condition("NAME", 1, TextResources.getInstance().getText("timecardaction.endshift.name"));
            // Condition code 7 joins the worker and end-shift name conditions into one query.
            Condition checkEndShiftCondition = new Condition(isWorkerCondition, 7, timecardActionCondition);
                //With two or more end shifts recorded, update the worker's history records up to the first end shift
                if(ServiceManager.getInstance().getPollingService().queryAll(TimecardHistory.TABLE, checkEndShiftCondition).size()>=2) {
                    SortableList timecardActions = ServiceManager.getInstance().getPollingService().queryAll(TimecardHistory.TABLE, isWorkerCondition).sortedCopy(new SortComparator() {
                        @Override
                        public int compare(Object o, Object o1) {
                            TimecardHistory ts1 = (TimecardHistory) o;
                            TimecardHistory ts2 = (TimecardHistory) o1;

                            long o1Time = ts1.getDate("DATE").getTime();
                            long o2Time = ts2.getDate("DATE").getTime();

                            long timeDiff = o1Time - o2Time;

                            if (timeDiff < 0) {
                                return -1;
                            } else if (timeDiff > 0) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    // Records are updated oldest first until the first end-shift record, which is
                    // included.
                    for (int i = 0; i < timecardActions.size(); i++) {
                        TimecardHistory timecardHistory = (TimecardHistory) timecardActions.get(i);
                        ServiceManager.getInstance().getPollingService().delete(timecardHistory);
                        if (timecardHistory.getName2().equals(TextResources.getInstance().getText("timecardaction.endshift.name"))) {
                            break;
                        }

                    }
                }
                        newLog = new TimecardHistory(workerId, actionTime, timecardAction);

        }


            ServiceManager.getInstance().getPollingService().insertRecord(newLog);
    }

    @Override
    public void onProgress(BaseTask tkBase, int tkResult){
        handleResult(tkResult, tkBase.getMessage());
    }

    /**
     * @see AbstractFormComponent#performRequest()
     */
    @Override
    protected void performRequest() {
        /*
         * Look for existing form when specified timecard action requires a form.
         * Fill form to submit when no existing form is found.
         */
        if( (timecardAction.getFormId() != 0) && (parentForm == null) && !this.skipPrompt) {
            this.parentForm = Form.findById(timecardAction.getFormId());

            // Provide notification of existing form when found
            if(parentForm != null) {
                if(listener != null) {
                    listener.onExisting(parentForm, this);
                }
                return;
            }
        }

        // The time is taken only after the existing-form check, so a halted request leaves
        // actionTime unset.
        this.actionTime = new Date();

        applyDateWithOptions(actionTime,pendingResults);

        // Synchronous forms finish in the callback after the submit succeeds; others are queued
        // and finished at once.
        if((parentForm != null) && parentForm.isSynchronousSubmit()) {
            ServiceManager.getInstance().getUiProvider().submit(createCallbackRequest());
        }
        else {
            ServiceManager.getInstance().getGpsService().queueTask(createRequest());

            finishAction();
        }
    }


    protected void finishAction() {

        if( (timecardAction.getFormId() != 0) && (parentForm != null) && (listener != null) ) {
            listener.onPrepared(parentForm);
        }

        saveResult();

        if(listener != null) {
            listener.onComplete();
        }
    }


    /**
     * Factory method to instantiate request-processing object for failure or success callbacks.
     *
     * @return SubmitEventTask instance.
     */
    SubmitEventTask createRequest() {
        return new SubmitEventTask(parentForm, actionTime, timecardAction, listener);
    }

    /**
     * Factory method to instantiate request-processing object for success callbacks.
     *
     * @return SubmitEventTask instance.
     */
    SubmitEventTask createCallbackRequest() {
        return new SubmitEventTask(parentForm, actionTime, timecardAction, listener) {
            /**
             * @see SubmitEventTask#onException(java.lang.Exception)
             */
            @Override
            public void onException(Exception e) throws Exception {
                // Provide callback notification if failure occurs
                TimecardActionListener currentListener = TimecardActionTask.this.listener;
                if(currentListener != null) {
                    currentListener.onFailure();
                }

                super.onException(e);
            }

            /**
             * @see SubmitEventTask#onSuccess()
             */
            @Override
            public void onSuccess() {
                // The result is saved and listeners told before the base post-execute step runs.
                TimecardActionTask.this.finishAction();

                super.onSuccess();
            }
        };
    }
}
