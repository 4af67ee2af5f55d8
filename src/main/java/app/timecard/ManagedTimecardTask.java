/*
 * Applies a timecard action to one worker, or to all workers whose current status fits the action,
 * and stores the outcome. performRequest settles the target first: a worker given to the
 * constructor wins, otherwise fetchWorkersForAction queries by a status condition. The worker ids
 * go to pendingResults before the base request runs, and createRequest and createCallbackRequest
 * build the submit task for that target. saveResult writes the action id as STATUS_ID and the
 * action time as TIME_STAMP, then records a time card per worker.
 */
package app.timecard;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.sync.SubmitEventTask;
import app.util.Logger;
import persistence.Condition;

public class ManagedTimecardTask extends TimecardActionTask {
  private static final Logger LOG = Logger.getLogger("NetworkIO");

  public static final Condition ON_DUTY_STATUS;

  public static final Condition ON_BREAK_STATUS;

  public static final Condition OFF_DUTY_STATUS;

  /**
   * Target list used whenever worker is null; fetchWorkersForAction fills it, performRequest may
   * set it to a one-element list, and it stays null if the query returns null.
   */
  SortableList workers;

  /**
   * Single target set by the first constructor; while non-null it wins over workers in saveResult,
   * performRequest and both request builders, and fetchWorkersForAction clears it.
   */
  ManagedWorker worker;

  static {
    // ON_DUTY_STATUS is one condition built from the STATUS_ID conditions for values 1 and 3; the
    // other two statuses each use a single value.
    Condition onDutyStatus1 = new Condition("STATUS_ID", 1, new Integer(1));
    Condition onDutyStatus2 = new Condition("STATUS_ID", 1, new Integer(3));
    ON_DUTY_STATUS = new Condition(onDutyStatus2, 8, onDutyStatus1);

    ON_BREAK_STATUS = new Condition("STATUS_ID", 1, new Integer(2));

    OFF_DUTY_STATUS = new Condition("STATUS_ID", 1, new Integer(4));
  }

  public ManagedTimecardTask(final TimecardAction action, final ManagedWorker worker,
      final TimecardActionListener listener) {
    super(action, listener);
    this.worker = worker;
  }

  public ManagedTimecardTask(final TimecardAction action, final TimecardActionListener listener) {
    super(action, listener);
  }

  public ManagedTimecardTask(final TimecardAction action, final TimecardActionListener listener,
      final boolean skipProcessAction) {
    super(action, skipProcessAction, listener);
  }

  /**
   * Stores the new status and time stamp of the worker, or of all selected workers in one transaction.
   */
  @Override
  public void saveResult() {
    if (worker != null) {
      worker.setInt("STATUS_ID", timecardAction.getId());
      worker.setObject("TIME_STAMP", actionTime);
      ServiceManager.getInstance().getPollingService().insertRecord(worker);
      recordTimeCard(worker.getId());
    } else {
      Integer status = new Integer(timecardAction.getId());
      // The list path brackets every insert between setThreadFlag(false) and endThreadScope so
      // they share one scope; the status is boxed once and set on all workers.
      ServiceManager.getInstance().getPollingService().setThreadFlag(false);

      for (int i = 0; i < workers.size(); i++) {
        ManagedWorker worker = (ManagedWorker) workers.get(i);
        worker.setObject("STATUS_ID", status);
        worker.setObject("TIME_STAMP", actionTime);
        ServiceManager.getInstance().getPollingService().insertRecord(worker);
        recordTimeCard(worker.getId());
      }
      ServiceManager.getInstance().getPollingService().endThreadScope();
    }
  }

  /**
   * Returns any workers that are applicable to this action
   */
  public SortableList fetchWorkersForAction(final int actionId) {
    Condition criteria = null;

    // Picks the status workers must currently have: action 1 needs off duty, 2 and 4 need on duty,
    // 3 needs on break, and any other id falls back to off duty; for example action 3 selects
    // workers whose STATUS_ID is 2.
    switch (actionId) {
      case 1:
        criteria = OFF_DUTY_STATUS;
        break;

      case 2:
        criteria = ON_DUTY_STATUS;
        break;

      case 3:
        criteria = ON_BREAK_STATUS;
        break;

      case 4:
        criteria = ON_DUTY_STATUS;
        break;

      default:
        criteria = OFF_DUTY_STATUS;
        break;
    }

    if (criteria == ON_DUTY_STATUS) {
      LOG.debug("ManagedTimecardActionTask", "Finding workers who are ON DUTY to perform Action [" + timecardAction.getId() + "] - valid actionIds are 2 and 4");
    } else if (criteria == ON_BREAK_STATUS) {
      LOG.debug("ManagedTimecardActionTask", "Finding workers who are ON BREAK to perform Action [" + timecardAction.getId() + "] - valid actionIds is 3");
    } else if (criteria == OFF_DUTY_STATUS) {
      LOG.debug("ManagedTimecardActionTask", "Finding workers who are OFF DUTY to perform Action [" + timecardAction.getId() + "] - valid actionIds is 1");
    }

    workers = ServiceManager.getInstance().getPollingService().queryAll(ManagedWorker.SCHEMA, criteria);

    // queryAll may return null, which is logged and returned as is; clearing worker makes later
    // calls use this list even if a single worker had been set.
    worker = null;
    if (workers != null) {
      LOG.debug("ManagedTimecardActionTask", "Found [" + workers.size() + "] with this criteria...");
    } else {
      LOG.debug("ManagedTimecardActionTask", "Sorry but NO WORKERS FOUND with this criteria...");
    }
    return workers;
  }

  /**
   * Collects the workers to act on and passes their ids on before performing the request.
   */
  @Override
  protected void performRequest() {
    // A single worker becomes a one-element list so the id loop has one shape; a list is fetched
    // only when none exists yet, so an earlier fetch is reused.
    if (worker != null) {
      workers = new SortableList();
      workers.add(worker);
    } else if (workers == null) {
      fetchWorkersForAction(timecardAction.getId());
    }

    // Ids are collected as strings, e.g. workers 7 and 12 give "7" and "12"; with no workers the
    // list stays empty.
    SortableList ids = new SortableList();
    if (workers != null) {
      for (int i = 0; i < workers.size(); i++) {
        ids.add("" + ((ManagedWorker) workers.get(i)).getId());
      }
    }
    // Must be set before super.performRequest, which stamps these ids on the media.
    pendingResults = ids;
    super.performRequest();
  }

  /**
   * Creates the task that submits the action for the worker or the selected workers.
   */
  @Override
  SubmitEventTask createRequest() {
    Logger log = LOG;
    log.debug("ManagedTimecardActionTask", "About to call getSubmitTimeCardTask.... worker [" + worker + "] and workers [" + workers + "]");
    
    // A single worker gets its own submit task; otherwise the list is passed even when null, which
    // is only logged as an error here.
    if (worker != null) {
      log.debug("ManagedTimecardActionTask", "Performing action for NORMAL worker [" + worker.getDisplayName() + "]");
      return new SubmitEventTask(parentForm, actionTime, timecardAction, worker, listener);
    } else if (workers != null) {
      log.debug("ManagedTimecardActionTask", "Number of workers fetched =" + workers.size());
    } else {
      log.error("ManagedTimecardActionTask", "WE HAVE A SERIOUS ISSUE -- Workers is NULL - and TRYING TO APPLY new TIMECARD action....");
    }

    return new SubmitEventTask(parentForm, actionTime, timecardAction, workers, listener);
  }

  /**
   * Creates the submit task that notifies the listener on failure and finishes the action afterwards.
   */
  @Override
  SubmitEventTask createCallbackRequest() {
    // Both branches share the same overrides and differ only in passing the worker or the list; on
    // failure the listener, read at that moment and skipped if null, gets onFailure before the
    // default handling, and on success finishAction runs before the default onSuccess.
    if (worker != null) {
      return new SubmitEventTask(parentForm, actionTime, timecardAction, worker, listener) {
        @Override
        public void onException(final Exception e) throws Exception {
          TimecardActionTask.TimecardActionListener l = ManagedTimecardTask.this.listener;
          
          if (l != null)  {
            l.onFailure();
          }
          super.onException(e);
        }

        @Override
        public void onSuccess() {
          ManagedTimecardTask.this.finishAction();
          super.onSuccess();
        }
      };
    } else {
      return new SubmitEventTask(parentForm, actionTime, timecardAction, workers, listener) {
        @Override
        public void onException(final Exception e) throws Exception {
          TimecardActionTask.TimecardActionListener l = ManagedTimecardTask.this.listener;
          
          if (l != null)  {
            l.onFailure();
          }
          super.onException(e);
        }

        @Override
        public void onSuccess() {
          ManagedTimecardTask.this.finishAction();
          super.onSuccess();
        }
      };
    }
  }
}
