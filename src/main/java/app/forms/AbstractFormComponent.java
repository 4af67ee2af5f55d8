/*
 * Gathers the parts of one form submission into fields before the task runs: media through
 * addItems, the filled form through applyDate(Form), and addresses through the post methods;
 * subclasses read these fields when execute calls performRequest. applyDateWithOptions stamps and
 * saves the gathered media, and setDraftInfo clears a submitted draft and its cascade snapshots
 * from storage. handleResult records the outcome for getResponse and forwards the status.
 */
package app.forms;

import app.collect.SortableList;
import app.di.ServiceManager;
import app.task.BaseTask;
import app.util.Logger;

import java.util.Date;

/**
 * A task that submits a filled form together with the media captured in its attachment fields.
 * The form screen hands over the media (addItems) and the filled form (applyDate(Form)), and the
 * email screens hand over the typed addresses, before the task runs. Subclasses do their work in
 * performRequest, or override execute.
 */
public abstract class AbstractFormComponent extends BaseTask {
    private static final Logger LOG = Logger.getLogger("UIInfo");

    /**
     * Form this task submits, when it is known up front.
     */
    protected Form form;

    /**
     * Form filled on the form screen for this task; null until one is found or handed over.
     */
    protected Form parentForm;

    /**
     * Email addresses typed on the job email screen, comma-joined.
     */
    protected String name;

    /**
     * Customer email address typed on the custom email screen.
     */
    protected String description;

    /**
     * Media captured in the form's attachment fields.
     */
    protected SortableList items = new SortableList();

    /**
     * Result message of the last request handled, null until one is handled.
     */
    protected String response;

    public AbstractFormComponent(String name) {
        super(name);
    }

    /**
     * Adds the media of one attachment field; a null list (a field without media) adds nothing.
     */
    public void addItems(SortableList list) {
        if (list != null) {
            // Items accumulate across calls and nothing in this class clears them, so each field's
            // list must be added only once.
            this.items.addAll(list);
        }
    }

    /**
     * Takes the form filled on the form screen.
     */
    public void applyDate(Form form) {
        this.parentForm = form;
    }

    /**
     * Stamps the submission time on every media item, which is how the submit event finds the
     * media that belongs to it.
     */
    public void applyDate(Date date) {
        applyDateWithOptions(date, null);
    }

    /**
     * Stamps the submission time, and the worker ids when given, on every media item and saves
     * each item. The items stay not ready to send until the server has accepted the form.
     */
    public void applyDateWithOptions(Date date, SortableList workerIds) {
        for (int i = 0; i < this.items.size(); i++) {
            // Every item must be a MultiMediaMessage; any other record in items fails this cast.
            MultiMediaMessage item = (MultiMediaMessage) this.items.get(i);
            item.setFormSubmissionTime(date);
            if (workerIds != null) {
                item.setWorkerIds(workerIds);
            }
            item.setBoolean("READY_TO_SEND", false);
            // Items are written back one at a time, so an exception partway leaves the earlier
            // items already saved.
            ServiceManager.getInstance().getPollingService().insertRecord(item);
        }
    }

    /**
     * Queue type of this task; null means it is run at once rather than queued.
     */
    public String getTypeCode() {
        return null;
    }

    public void execute() throws Exception {
        // The default run just calls performRequest, which does nothing unless a subclass
        // overrides it.
        performRequest();
    }

    protected void performRequest() throws Exception {
    }

    public String getResponse() {
        return this.response;
    }

    /**
     * After a saved draft is submitted, the draft and its field values are removed and each
     * cascade list snapshot it used loses one user; the last user deletes the snapshot.
     */
    public void setDraftInfo(int draftId, SortableList cascadeVersions) {
        // The field values are deleted before the draft itself, and both are keyed by the same
        // draft id.
        ServiceManager.getInstance().getPollingService().deleteByKey(FormDraftFields.descriptor, new Integer(draftId));
        ServiceManager.getInstance().getPollingService().deleteByKey(FormDraft.descriptor, new Integer(draftId));
        // With no version list the method ends here, so the debug line at the end is not written.
        if (cascadeVersions == null) {
            return;
        }
        for (int i = 0; i < cascadeVersions.size(); i++) {
            Object version = cascadeVersions.get(i);
            if (version == null) {
                continue;
            }
            CascadeListDraftData data = CascadeListDraftData.findByVersion(version.toString());
            if (data == null) {
                continue;
            }
            // The use count is read separately from the record. For example, 3 users leaves 2
            // stored, while 1 user (or fewer) deletes the snapshot.
            int count = CascadeListDraftData.getCountValue(version.toString());
            if (count > 1) {
                data.setInt("COUNT_VALUE", count - 1);
                ServiceManager.getInstance().getPollingService().insertRecord(data);
            } else {
                ServiceManager.getInstance().getPollingService().delete(data);
            }
        }
        LOG.debug("AbstractFormComponent", "Draft " + draftId + " removed after submit");
    }

    /**
     * Sets the addresses the filled form is emailed to.
     */
    public void postFormEmail(String emails) {
        // The form handed over by the form screen takes precedence over the one known up front.
        // With neither set, the addresses are dropped.
        Form target = (this.parentForm != null) ? this.parentForm : this.form;
        if (target != null) {
            target.setEmailFormIds(emails);
        }
    }

    public void postJobEmail(String emails) {
        // Stored in the field called name, which here holds the job addresses.
        this.name = emails;
    }

    public void postCustomEmail(String email) {
        this.description = email;
    }

    /**
     * Keeps the result message of a finished request and passes the status on to the listener.
     */
    public void handleResult(int status, String message) {
        this.response = message;
        // The message is stored before the status is passed on, so getResponse already returns it
        // during that call.
        updateProgress(status, message);
    }
}
