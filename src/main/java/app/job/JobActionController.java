package app.job;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.forms.AbstractFormComponent;
import app.forms.CustomEmailController;
import app.forms.Form;
import app.forms.FormController;
import app.forms.JobEmailController;
import app.resources.TextResources;
import app.util.DateUtil;
import app.util.StringUtil;
import app.util.UiUtil;
import app.util.UserSettings;
import com.brasatix.device.NativeActivity;
import com.brasatix.device.ui.BaseViewController;
import com.brasatix.device.ui.ConfirmDialog;
import com.brasatix.device.ui.PageNavigator;
import com.brasatix.ffm.R;
import persistence.PersistenceListener;
import app.sync.SyncTask;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * Super class that provides the base functionality to retrieve the information from
 * the job action tables. Other job action screen classes should derive this class to make
 * use of the base functionality like fetching the job actions, status, etc.
 */
public class JobActionController extends BaseViewController implements
            PersistenceListener, SyncTask.ResultCallback {

    //Job for which this job actions are being executed.
    protected Job job;

    //Index of the first pending job action.
    protected static int selectedIndex = -1;

    //Indicates from where job action screen is called.
    protected static Origin origin = Origin.IS_DEFAULT;

    //List of job actions with their enabled state.
    protected SortableList<JobActionEntry> jobActions;

    /**
     * Constructor.
     * @param job
     */
    public JobActionController(Job job) {
        super("JobActionController");
        this.job = job;
    }

    /**
     * Opens job actions screen based on the job action view mode setting.
     * 
     * @param job include job actions
     * @param autostart true if action are to be executed automatically, false otherwise.
     * @param origin
     */
    public static void openJobActions(Job job, boolean autostart, Origin origin) {
        PageNavigator dialogManager;
        JobActionController jobActionController;
        JobActionsListScreen jobActionsListScreen;
        // View mode 2 opens the flip screen, 3 the flipper, and any other value, including the
        // default 1, the list screen. onShow uses the same setting and default to decide whether
        // to lock orientation.
        int jobActionView = UserSettings.getInt("device.jobaction.viewmode", 1);
        // origin is static, so the most recent open call sets it for every controller instance;
        // handleTimesheetNavigation reads it later.
        JobActionController.origin = origin;
        switch (jobActionView) {
            case 2:
                dialogManager = PageNavigator.getInstance();
                jobActionController = new JobActionsFlipScreen(job);
                break;
            case 3:
                dialogManager = PageNavigator.getInstance();
                jobActionController = new JobActionFlipper(job);
                break;
            default:
                jobActionsListScreen = new JobActionsListScreen(job);
                PageNavigator.getInstance().push(jobActionsListScreen);
                // Auto-start runs only in list mode and needs both the caller's flag and the user
                // setting, which defaults to off.
                if (!autostart || !UserSettings.getBoolean("job.auto.start.enabled", false)) {
                    return;
                }
                // Reads only the first execution. nextElement throws if the job has no executions,
                // so this expects at least one.
                JobAction firstJobAction = (JobAction) job.getExecutions().nextElement();
                if (job.isLockingAllowed()) {
                    // Auto-start fires only when the first execution has sequence number 1;
                    // otherwise the list is just shown.
                    if (firstJobAction.getSequenceNumber() == 1) {
                        jobActionsListScreen.executeAction(job.findExecution(firstJobAction
                                    .getId()));
                    }
                } else {
                    jobActionsListScreen.showMessage("job.actions.locked.title",
                                TextResources.getInstance().getText("job.actions.locked.message"),
                                true);
                }
                return;
        }
        dialogManager.push(jobActionController);
    }

    /**
     * Method to fetch the job actions and checks if any job actions are completed or not and updates
     * the same.
     * @return the index of the first pending action
     */
    protected int findFirstPendingIndex() {
        int firstPendingIndex = -1;
        JobAction action;
        boolean noCompletedActionsBefore = true;
        boolean firstPending = false;
        // Actions after an uncompleted required action are disabled
        Enumeration enumeration = job.getExecutions();
        if (!enumeration.hasMoreElements()) {
            return firstPendingIndex;
        }
        int index = 0;
        while (enumeration.hasMoreElements()) {
            action = (JobAction) enumeration.nextElement();
            boolean isActionCompleted = action.isCompleted();
            boolean isActionRepeatable = action.isRepeatable();
            // An action is enabled only while no earlier required action is still open, and only
            // if it is not completed or is repeatable. Example: with A (required, open), B (open),
            // A is enabled and B is disabled.
            boolean isEnabled = noCompletedActionsBefore && (!isActionCompleted || isActionRepeatable);
            // This check runs after isEnabled is computed, so the blocking required action itself
            // stays enabled; only the actions after it become disabled.
            if(action.isRequired() && !isActionCompleted) {
                noCompletedActionsBefore = false;
            }
            // The first pending index skips completed repeatable actions, even though they count
            // as enabled.
            if (!firstPending && isEnabled && !isActionCompleted) {
                firstPendingIndex = index;
                firstPending = true;
            }
            // Appends to jobActions, which getView resets first; calling this twice without a
            // reset would duplicate entries.
            jobActions.add(new JobActionEntry(action, isEnabled));
            ++index;
        }
        return firstPendingIndex;

    }

    /**
     * Returns index of the given action.
     * 
     * @param action job action.
     * @return index
     */
    protected int indexOfAction(JobAction action) {
        int index = 0;
        Enumeration enumeration = job.getExecutions();
        while (enumeration.hasMoreElements()) {
            if (action.getId() == ((JobAction) enumeration.nextElement()).getId()) {
                return index;
            }
            index++;
        }
        // When no ID matches, this returns the number of executions, one past the last index, not
        // -1.
        return index;
    }

    /**
     * Returns next action following the given action.
     * 
     * @param action job action.
     * @return index
     */
    protected int nextActionIndex(JobAction action) {
        int count = indexOfAction(action);
        // Clamps to the last entry, so the last action, or one that is not found, maps to the last
        // index. This relies on jobActions matching job.getExecutions() in length.
        if (count < jobActions.size() - 1) {
            ++count;
        }
        return count;
    }

    /**
     * Method to start the execution of the action.
     * @param jobAction performed the action on
     */
    protected void executeAction(JobAction jobAction) {
        // Plays the click sound (-2) before starting the task.
        ServiceManager.getInstance().getStateProvider().beep(-2);
        try {
            JobActionTask jobActionTask = new JobActionTask(job, jobAction,
                        new JobActionTask.JobActionListener() {

                            @Override
                            public void onFailure() {
                                DialogInterface.OnClickListener buttonListenner = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                };
                                ConfirmDialog dlg = new ConfirmDialog("error.title",
                                            TextResources.getInstance()
                                                        .getText("error.serverError.message"), "confirm.ok",
                                            buttonListenner);
                                dlg.setScrollable(true);
                                dlg.setErrorIcon();
                                PageNavigator.getInstance().showDialog(dlg);
                            }

                            @Override
                            public void onJobStarted(Form form, AbstractFormComponent component) {
                                FormController formController = new FormController(
                                            form, job.getDisplayName(), jobAction.getName(), component, false,
                                            true);
                                PageNavigator.getInstance().push(
                                            formController);
                            }

                            @Override
                            public void onFormReady(Form form) {
                                PageNavigator.getInstance().back();
                            }

                            @Override
                            public void onFinished() {
                                // Both a finished action and a purge take the same navigation path
                                // back to the jobs screen.
                                handleTimesheetNavigation();
                            }

                            @Override
                            public void onEmailScreenShown() {
                                PageNavigator.getInstance().back();
                            }

                            @Override
                            public void setStatus(String message) {
                                showMessage("Info", message, false);
                            }

                            @Override
                            public void onDuplicate() {
                                PageNavigator.getInstance().refresh();
                            }

                            @Override
                            public void onLockRequested(AbstractFormComponent component) {
                                PageNavigator.getInstance().push(new JobEmailController(component));
                            }

                            @Override
                            public void onWebBlocked(String webAddress) {
                                showMessage("url.invalid.title", TextResources.getInstance().getText("url.invalid.message_part1") + webAddress, true);
                            }

                            @Override
                            public void onShowDialog(AbstractFormComponent component, String jobActionMode) {
                                PageNavigator.getInstance().push(new CustomEmailController(component, jobActionMode));
                            }

                            @Override
                            public void onPrintBlocked() {
                                showMessage("printer.nostring.title",
                                			TextResources.getInstance().getText("printer.nostring.message"), true);
                            }

                            @Override
                            public void onLockRejected() {
                                showMessage("job.actions.locked.title", TextResources.getInstance()
                                            .getText("job.actions.locked.message"), true);
                            }

                            @Override
                            public void onPurge() {
                                handleTimesheetNavigation();
                            }

                        });
            jobActionTask.execute();
        } catch (Exception e) {
        	log2.errorWithThrowable("JobActionController", "Error in executing the JobActionTask.", e);
        }
    }

    /**
     * Navigates back to the jobs screen after a job action has finished.
     */
    protected void handleTimesheetNavigation() {
    	// Without a touchscreen, the current screen is popped first, before the jobs screen is
    	// found or pushed.
    	if (!NativeActivity.instance.hasTouchscreen()) {
            PageNavigator.getInstance().back();
    	}

        // return to the jobs screen, or open it if it is not present
        if (!PageNavigator.getInstance().popToIfPresent(JobsSplitScreen.class)) {
            PageNavigator.getInstance().push(new JobsSplitScreen());
        }

        // if launched from timesheet, pop job action screen
        if (origin == Origin.ISFROM_TIMESHEET && !Job.hasRunningTimer()) {

        	// if map is shown, pop map fragment before popping job actions
        	if (JobsSplitScreen.isJobMapEnabled() && NativeActivity.instance.hasTouchscreen()) {
        		FragmentManager manager = NativeActivity.instance.getFragmentManager();
        		if (manager.findFragmentByTag("JobMapFragment") != null) {
        			// The map fragment lives on the fragment back stack, not the dialog stack, so
        			// it is popped separately and at once, before the dialog pop.
        			manager.popBackStackImmediate();
        		}
        	}

        	PageNavigator.getInstance().back();
        }
    }

    /**
     * Wrapper class to get the boolean option for the actions list item.
     */
    class JobActionEntry {
        JobAction action;
        boolean selected;

        JobActionEntry(JobAction jobAction, boolean selected) {
            action = jobAction;
            this.selected = selected;
        }

        public JobAction getAction() {
            return action;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Returns the keys of the key=value pairs separated by ';' in the action string
     * of a job action, or null if the action string is blank.
     *
     * @param jobAction JobAction job action.
     * @return a list with the keys of this action.
     */
    protected SortableList<String> parseActionKeys(JobAction jobAction) {
        SortableList<String> actionsList = null;
        String actionsString = jobAction.getActionString();
        if (!StringUtil.isBlank(actionsString)) {
            actionsList = new SortableList<String>();
            // A single trailing ';' is removed so the split does not yield an empty last element.
            // An input of only ";" returns an empty list, not null.
            if (actionsString.endsWith(";")) {
                actionsString = actionsString.substring(0, actionsString.length() - 1);
                if (StringUtil.isBlank(actionsString)) {
                    return actionsList;
                }
            }

            for (String actionPair : (SortableList<String>) StringUtil.splitByChar(actionsString, ';')) {
                // Blank segments, such as those from ";;", are skipped.
                if (StringUtil.isBlank(actionPair)) {
                    continue;
                }

                // Each segment must contain '='; without one, indexOf returns -1 and substring
                // throws StringIndexOutOfBoundsException.
                String cleanPair = actionPair.substring(0, actionPair.indexOf('='));
                actionsList.add(cleanPair);
            }
        }
        return actionsList;
    }


    @Override
    public View createView(Context containerActivity) {
        // Validation must come before findFirstPendingIndex, and jobActions must be recreated
        // before it, because that method appends into it.
        validateJob(job);
        jobActions = new SortableList<>();
        // selectedIndex is static and set whenever a view is built, so all controllers share the
        // last computed value; it is -1 when nothing is pending.
        selectedIndex = findFirstPendingIndex();
        return buildView(containerActivity);
    }

    /**
     * Create job action view; subclasses provide it.
     *
     * @param context
     * @return the job action view
     */
    protected View buildView(Context context) {
        // Throwing null raises a NullPointerException, so a subclass that does not override this
        // fails when its view is built.
        throw null;
    }

    @Override
	public void onHide() {
		super.onHide();
		// Clearing the listener with null removes whichever listener is registered, not only this
		// one; onShow registers it again.
		ServiceManager.getInstance().getPollingService().setListener(null);
		ServiceManager.getInstance().getGpsService().removeResultListener(this);
		// On a tablet, orientation is left alone when hiding, while onShow still locks portrait
		// for non-list modes.
		if (!UiUtil.isTablet()) {
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		ServiceManager.getInstance().getPollingService().setListener(this);
		ServiceManager.getInstance().getGpsService().addResultListener(this);
		//Lock the orientation mode to portrait when job actions are not shown as a list
		if (UserSettings.getInt("device.jobaction.viewmode", 1) != 1) {
			NativeActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PageNavigator.getInstance().refresh();
    }

    /**
     * Validate that a job is set and has at least one job action.
     *
     * @param jobObj job object.
     * @throws IllegalArgumentException If the job is null or has no job actions.
     */
    protected void validateJob(Object jobObj) {
        if (jobObj == null) {
            throw new IllegalArgumentException("JobPage was invoked without setting a Job.");
        }
        Job job = (Job) jobObj;
        // Uses the job argument rather than the field, so the caller decides which job is checked.
        if (!job.getExecutions().hasMoreElements())
        {
            throw new IllegalArgumentException("Job doesn't have any job actions..");
        }
    }

    @Override
    public void onDataChanged() {

        // the job no longer exists
        if(ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(job.getId())) == null) {
            handleTimesheetNavigation();
        }

    }

    @Override
    public void onSyncResult(SyncTask.SyncResult result) {
    	if (result != null && result.isJobsChanged()) {
    		// If the job has been changed, reload it and refresh the page
            if (ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(job.getId())) != null) {
    			// Replaces the job field with the stored copy before the refresh, so the new view
    			// reads the current executions.
    			job = (Job) ServiceManager.getInstance().getPollingService().findByKey(Job.JOB_TABLE, new Integer(job.getId()));
                PageNavigator.getInstance().refresh();
            }
    	}
    }

    /**
     * Return the timer image based on the job action option.
     * @param option job action timer options.
     * @param enabled timer option status.
     * @return timer icon.
     */
    protected int getTimerIconRes(int option, boolean enabled){
        switch (option) {
            case 0:
                return enabled ? R.drawable.job_action_notimer :  R.drawable.job_action_notimer_disable;
            case 1:
                return enabled ? R.drawable.common_start_small : R.drawable.common_start_small_disable;
            case 2:
                return enabled ? R.drawable.common_pause : R.drawable.common_pause_disable;
            case 3:
                return enabled ? R.drawable.common_stop : R.drawable.common_stop_disable;
            default:
                // Any option outside 0 to 3 returns -1, which is not a valid drawable resource.
                return -1;
        }
    }

    /**
     * Returns the job action description based on the job status and action status.
     * @param jobAction job virtual action.
     * @param noExecutions job action execution status.
     * @return action description.
     */
    protected String getActionDescription(JobAction jobAction, boolean noExecutions) {

        if(jobAction == null) {
            BaseViewController.log2.error("JobActionFlipperController", "getJobActionDescription : JobAction is null. "+noExecutions);
            return "";
        }

        String action;
        // Elapsed time is shown only for a completed action that is also the job's active
        // execution and has a date. Other completed actions show the completed text, and an action
        // that is not completed shows the not-started or locked text depending on noExecutions.
        if(jobAction.isCompleted()){
            Date executionDate = jobAction.getExecutionDate();
            //The active job action shows the elapsed time
            if(job.getActiveAction() != null && jobAction.getId() == job.getActiveAction().getId() && executionDate != null){
                // Example: an execution date 90,000 ms ago gives timeElapsed 90000, which is
                // formatted as a duration.
                long timeElapsed = Calendar.getInstance().getTimeInMillis()
                                    - executionDate.getTime();
                action = DateUtil.formatDuration(timeElapsed, false);
            } else {
                action = TextResources.getInstance().getText("job.actions.completed");
            }
        } else {
            action = TextResources.getInstance().getText(
                                noExecutions ?
                                            "job.actions.not.started" :
                                            "job.actions.locked.title");
        }

        return action;
    }

    /**
     * Shows a message dialog.
     *
     * @param title              title for the dialog
     * @param message            message to show
     * @param isErrorMessage whether the dialog has an error icon or not
     */
    protected void showMessage(String title, String message, boolean isErrorMessage) {
        DialogInterface.OnClickListener buttonListenner = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        ConfirmDialog dlg = new ConfirmDialog(title,
                    message, "confirm.ok",
                    buttonListenner);
        if (isErrorMessage) {
            dlg.setErrorIcon();
        }        
        dlg.setFullWidth(true);
        dlg.setDismissOnTouchOutside(true);
        PageNavigator.getInstance().showDialog(dlg);
    }
}
