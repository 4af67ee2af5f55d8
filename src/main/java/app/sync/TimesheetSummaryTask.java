/*
 * Fetches the timesheet summary: writeBody sends the timed request built by the base class, and
 * readBody walks the response tags in order, building weekly summaries, shifts and shift actions,
 * then saves them through the polling service. A DLY tag sets the date applied to the SFT shifts
 * after it, and each ACTN is attached to the most recently read shift, so tag order matters. When
 * the response carries DTM, that value is stored as the last sync time and all three stored record
 * kinds are deleted before the new ones are saved. Failures inside readBody are logged rather than
 * thrown, and onSuccess and onException forward to the TaskListener.
 */
package app.sync;

import app.collect.SortableList;
import app.di.ServiceManager;
import xml.MessageReader;
import app.resources.TextResources;
import app.timecard.Shift;
import app.timecard.ShiftAction;
import app.timecard.WeeklySummary;
import app.util.UserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;

public class TimesheetSummaryTask extends CommTask {

    public interface TaskListener {
        void onComplete();
        void onFailure(Exception e);
    }
    
    /**
     * Accumulators filled by readBody and saved at its end; they belong to each instance, so a
     * task holds only its own response.
     */
    SortableList windows = new SortableList();

    SortableList shifts = new SortableList();

    SortableList actions = new SortableList();

    /**
     * Must be non-null, because both callbacks are forwarded to it without a check.
     */
    private TaskListener listener;

    public TimesheetSummaryTask(String baseUrl, TaskListener listener) {
        super(baseUrl, "MDM2049",
                "MDM2050");
        setMessage(TextResources.getInstance().getText(
                "timesheets.summary.update"));
        this.listener = listener;
    }

    @Override
    protected void onException(Exception error) {
        listener.onFailure(error);
    }

    @Override
    protected void onSuccess() {
        listener.onComplete();
    }

    @Override
    protected void writeBody(OutputStream postData) throws IOException {
        buildTimedRequest().write(postData);
    }

    @Override
    protected void readBody(InputStream responseData) throws IOException {
        MessageReader reader = parseResponse(responseData);
        // Read before the first tag; it is null when absent, and that decides below whether old
        // records are replaced.
        String lastUpdate = (String) reader.getAttributes().get("DTM");
        
        String shiftDate = null;
        
        boolean breakFlag = false;
        try {
            for(String tag = reader.readTag(); tag != null; tag = reader.readTag()) {
                if ("WLY".equals(tag)) {
                    
                    AbstractMap fields = reader.getAttributes();
                    WeeklySummary window = new WeeklySummary(
                            (String) fields.get("SDTM"),
                            (String) fields.get("EDTM"),
                            (String) fields.get("WWH"),
                            (String) fields.get("WBH"));
                    windows.add(window);
                } else if("DLY".equals(tag)) {
                  
                  // A DLY without a value leaves the previous date in place, so its shifts inherit
                  // the earlier day; before any DLY the date is null.
                  if (reader.hasValue()) {
                      // get the shift date for subsequent shifts.
                      shiftDate = (String) reader.getAttributes().get(
                              "SFTDTM");
                  }
                } else if("SFT".equals(tag)) {
                    
                    if (reader.hasValue()) {
                        AbstractMap fields = reader.getAttributes();

                        Shift shift = new Shift(shiftDate, (String) fields
                                .get("SH"),
                                (String) fields.get("BH"));

                        shifts.add(shift);
                        breakFlag = false;
                    }

                    if (reader.isLast()) {
                        breakFlag = false;
                    }
                } else if("BRK".equals(tag)) {
                    
                    if (!breakFlag) {
                        breakFlag = true;
                    }
                } else if("ACTN".equals(tag)) {
                    
                    if (reader.hasValue()) {
                        AbstractMap fields = reader.getAttributes();
                        // Takes the last shift read. An ACTN before any SFT gives index -1, and
                        // the exception goes to the catch below, so nothing is saved; a
                        // non-numeric ANID fails the same way.
                        Shift current = (Shift)shifts.get(shifts.size()-1);
                        ShiftAction action = new ShiftAction(current.getId(), 
                                (String) fields.get("AGUID"), 
                                Integer.parseInt((String) fields.get("ANID")),
                                (String) fields.get("ADTM"));
                        
                        actions.add(action);
                        // An action with id 1 also overwrites the shift's start date with the
                        // action's date.
                        if (action.getActionId() == 1) {
                            current.setShiftStartDate(action.getActionDate());
                        }
                        
                        current.addAction(action);
                    }
                }
            }
            
            // Deletion happens only when DTM is present, so a response without it adds its records
            // without removing the stored ones.
            if (lastUpdate != null) {
                UserSettings.setString(
                        "timesheetSummarySyncDateTime", 
                        lastUpdate);
                // Delete the previously stored records.
                ServiceManager.getInstance().getPollingService().
                    deleteAll(WeeklySummary.SCHEMA);
                ServiceManager.getInstance().getPollingService().
                    deleteAll(Shift.SCHEMA);
                ServiceManager.getInstance().getPollingService().
                    deleteAll(ShiftAction.SCHEMA);
            }
            ServiceManager.getInstance().getPollingService().saveAll(WeeklySummary.SCHEMA, windows);
            ServiceManager.getInstance().getPollingService().saveAll(Shift.SCHEMA, shifts);
            ServiceManager.getInstance().getPollingService().saveAll(ShiftAction.SCHEMA, actions);
        } catch (Exception e) {
            // Only logged: onException is not called from here, so this method does not report the
            // failure to the listener.
            LOG.error("TimesheetSummaryTask", "Could not unmarshal data");
        }
    }

}
